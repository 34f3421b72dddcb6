/* Glide on Android: the transport to the app (the GlideBridge object that the app's web message
   listener installs) and the page buttons for share, save music, new-video notices and settings. */
(function () {
  var G = window.Glide, port = window.GlideBridge; if (!G || !port) return;
  G.send = function (m) { port.postMessage(JSON.stringify(m)); };
  port.onmessage = function (e) { G.receive(e.data); };
  var s = G.boot.settings || {};
  function vid() { return new URLSearchParams(location.search).get('v') || ''; }
  function title() { return (document.title || '').replace(/ - YouTube$/, ''); }
  function channelId() { var a = document.querySelector('a[href^="/channel/UC"]'); return a ? a.getAttribute('href').split('/')[2] : ''; }
  function channelName() { var a = document.querySelector('a[href^="/channel/UC"]'); return a ? a.textContent.trim() : ''; }
  var actions = [
    ['공유', function () { G.send({ type: 'share', title: title(), text: title(), url: 'https://youtu.be/' + vid() }); }],
    ['음악 저장', function () { G.send({ type: 'saveMusic', id: vid(), title: title(), artist: channelName() }); }],
    ['새 영상 알림', function () { G.send({ type: 'notifyChannel', id: channelId(), name: channelName() }); }],
    ['설정', function () { G.send({ type: 'openSettings' }); }]
  ];
  G.handlers.notifyChannel = function (m) { alert(m.on ? '새 영상 알림을 켰어요' : '새 영상 알림을 껐어요'); };
  function bar() {
    if (document.getElementById('glide-bar') || !vid() || s.enabled === false) return;
    var d = document.createElement('div');
    d.id = 'glide-bar';
    d.style.cssText = 'display:flex;gap:8px;padding:8px 12px;overflow-x:auto';
    actions.forEach(function (a) {
      var b = document.createElement('button');
      b.textContent = a[0];
      b.style.cssText = 'flex:none;border:0;border-radius:16px;padding:6px 12px;background:#2f5bd3;color:#fff;font-size:13px';
      b.onclick = a[1];
      d.appendChild(b);
    });
    var anchor = document.querySelector('ytm-slim-video-metadata-section-renderer, .slim-video-information-renderer');
    if (anchor) anchor.parentNode.insertBefore(d, anchor.nextSibling);
  }
  setInterval(bar, 2000);
})();
