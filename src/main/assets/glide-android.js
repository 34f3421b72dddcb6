/* Glide on Android: the transport to the app (the GlideBridge object that the app's web message
   listener installs; bytes go as binary frames where the page can post them, else as base64), the
   page buttons under a video (share, save music, save the video, play next or later, new-video
   notices, settings) and the offline save of a video. */
(function () {
  var G = window.Glide, port = window.GlideBridge; if (!G || !port) return;
  var s = G.boot.settings || {};
  G.send = function (m) { port.postMessage(JSON.stringify(m)); };
  /* head: the frame's first bytes ([3] music cache, [4, stream] offline); b64: the message used instead. */
  G.sendBytes = function (head, bytes, b64) {
    if (s.binary) {
      var buf = new Uint8Array(head.length + bytes.length);
      buf.set(head); buf.set(bytes, head.length);
      port.postMessage(buf.buffer);
      return;
    }
    var bin = '';
    for (var i = 0; i < bytes.length; i += 32768) bin += String.fromCharCode.apply(null, bytes.subarray(i, i + 32768));
    b64.d = btoa(bin);
    G.send(b64);
  };
  G.queued.forEach(G.send); G.queued = [];
  port.onmessage = function (e) { G.receive(e.data); };
  var vid = G.vid, title = G.title;
  function channelId() { var a = document.querySelector('a[href^="/channel/UC"]'); return a ? a.getAttribute('href').split('/')[2] : ''; }
  function channelName() { var a = document.querySelector('a[href^="/channel/UC"]'); return a ? a.textContent.trim() : ''; }
  function queue(front, b) {
    G.send({ type: 'queue:add', id: vid(), title: title(), ch: G.channel(), front: front, music: G.music });
    var t = b.glideLabel || (b.glideLabel = b.textContent);
    b.textContent = '대기열에 넣었어요'; setTimeout(function () { b.textContent = t; }, 1500);
  }
  var actions = [
    ['공유', function () { var url = 'https://youtu.be/' + vid(); G.send({ type: 'share', title: title(), text: title() + '\n' + url, url: url }); }],
    ['음악 저장', function () { G.send({ type: 'saveMusic', id: vid(), title: title(), artist: channelName() }); }],
    ['⬇ 저장', saveVideo],
    ['다음에 재생', function (b) { queue(true, b); }],
    ['나중에 재생', function (b) { queue(false, b); }],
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
      b.onclick = function () { a[1](b); };
      d.appendChild(b);
    });
    var anchor = document.querySelector('ytm-slim-video-metadata-section-renderer, .slim-video-information-renderer');
    if (anchor) anchor.parentNode.insertBefore(d, anchor.nextSibling);
  }

  /* Offline save. The button reloads the video from its start; the reloaded page plays it through
     muted and sends off:begin, every chunk the player appends as [4, stream, bytes…] (stream: the
     buffer's place in its MediaSource), then off:end once every buffer has the whole video, or
     off:cancel when it fails or the user leaves the video; then the sound comes back. */
  function saveVideo() {
    sessionStorage.glideSave = JSON.stringify({ id: vid(), title: title(), ch: channelName() || G.channel() });
    location.replace('/watch?v=' + vid());
  }
  var save = null, started = false, got = [];
  try { save = JSON.parse(sessionStorage.glideSave || 'null'); } catch (e) {}
  sessionStorage.removeItem('glideSave');
  if (save && save.id !== vid()) save = null;
  function stop(type) {
    if (!save) return;
    if (started) G.send({ type: type, id: save.id });
    G.log('plus', (type === 'off:end' ? '영상 저장 끝: ' : '영상 저장 취소: ') + save.title);
    save = null; G.saving = false; G.mp4Only = G.music;
    var v = G.video(); if (v) v.muted = false;
  }
  if (save) {
    G.saving = true; G.mp4Only = true;
    G.bufHooks.push(function (sb, bytes) {
      if (!save) return;
      var ms = sb.glide.ms, i = sb.glide.index;
      if (!started) {
        started = true;
        G.send({ type: 'off:begin', id: save.id, title: save.title, ch: save.ch, streams: ms.sourceBuffers.length });
        G.log('plus', '영상 저장 시작: ' + save.title);
      }
      if (bytes) { G.sendBytes([4, i], bytes, { type: 'offb64', s: i }); return; }
      got[i] = G.cover(got[i] || [], sb.buffered);
      for (var k = 0; k < ms.sourceBuffers.length; k++) if (!G.whole(got[k] || [], ms)) return;
      stop('off:end');
    });
    ['loadedmetadata', 'playing'].forEach(function (e) {
      document.addEventListener(e, function (ev) {
        var v = ev.target; if (!save || v !== G.video()) return;
        v.muted = true;
        if (e === 'loadedmetadata') { v.currentTime = 0; v.play(); }
      }, true);
    });
    document.addEventListener('ended', function (ev) { if (ev.target === G.video()) stop('off:end'); }, true);
    document.addEventListener('error', function (ev) { if (ev.target === G.video()) stop('off:cancel'); }, true);
    window.addEventListener('pagehide', function () { stop('off:cancel'); });
  }
  setInterval(function () {
    if (save && vid() !== save.id) stop('off:cancel');
    bar();
  }, 2000);
})();
