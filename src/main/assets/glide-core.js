/* Glide core: reads window.__GLIDE_BOOT__, applies filters.json (prune selectors hidden, player
   rules), watches the page's <video>, reports media state and progress to the app and runs the
   commands the app sends. Glide.send is the transport that glide-android.js installs. */
(function () {
  var boot = window.__GLIDE_BOOT__ || {}, s = boot.settings || {}, f = boot.filters || {}, p = f.player || {};
  var G = window.Glide = { boot: boot, handlers: {}, send: function () {} };
  var on = s.enabled !== false;
  function vid() { return new URLSearchParams(location.search).get('v') || ''; }
  function video() { return document.querySelector('video'); }
  function isAd() { return !!(p.adSelector && document.querySelector(p.adSelector)); }
  function text(sel) { var e = document.querySelector(sel); return e ? e.textContent.trim() : ''; }
  function channel() { return text('.slim-owner-channel-name, ytm-slim-owner-renderer .yt-core-attributed-string'); }
  var music = /glide_music=1/.test(location.search) || location.host === 'music.youtube.com';

  if (on && s.cosmetic !== false && (f.prune || []).length) {
    var st = document.createElement('style');
    st.textContent = f.prune.join(',') + '{display:none!important}';
    (document.head || document.documentElement).appendChild(st);
  }

  function report() {
    var v = video(); if (!v) return;
    var id = vid(), ad = isAd();
    G.send({ type: 'media', state: v.ended ? 'ended' : (v.paused ? 'paused' : 'playing'), playing: !v.paused && !v.ended,
      music: music, title: (document.title || '').replace(/ - YouTube$/, ''), artist: channel(),
      duration: v.duration || 0, position: v.currentTime || 0, rate: v.playbackRate || 1, videoId: id,
      artwork: id ? 'https://i.ytimg.com/vi/' + id + '/hqdefault.jpg' : '', repeat: v.loop ? 'one' : 'off',
      liked: false, ad: ad, main: true });
    if (ad && on && s.skip !== false) skipAd(v);
  }
  var skipped = false;
  function skipAd(v) {
    var b = p.skipButton && document.querySelector(p.skipButton);
    if (b) b.click(); else { v.muted = true; v.playbackRate = 16; }
    if (!skipped) { skipped = true; G.send({ type: 'stat', kind: 'skip', count: 1, seconds: v.duration || 0 }); }
  }
  function progress() {
    var v = video(), id = vid();
    if (!v || !id || isAd() || !(v.duration > 0)) return;
    G.send({ type: 'progress', id: id, t: v.currentTime, d: v.duration, title: (document.title || '').replace(/ - YouTube$/, ''), ch: channel() });
  }
  ['play', 'pause', 'ended', 'ratechange', 'loadedmetadata'].forEach(function (e) {
    document.addEventListener(e, function (ev) { if (ev.target === video()) { if (e === 'play') skipped = false; report(); if (e !== 'play') progress(); } }, true);
  });
  setInterval(function () { var v = video(); if (v && !v.paused) { report(); progress(); } }, 10000);

  G.handlers.cmd = function (m) {
    var v = video(), a = m.arg;
    switch (m.cmd) {
      case 'play': if (v) v.play(); break;
      case 'pause': if (v) v.pause(); break;
      case 'toggle': if (v) { if (v.paused) v.play(); else v.pause(); } break;
      case 'seek': if (v) v.currentTime = a; break;
      case 'seekBy': if (v) v.currentTime = Math.max(0, v.currentTime + a); break;
      case 'prev': if (v && v.currentTime > 5) v.currentTime = 0; else history.back(); break;
      case 'next': var n = p.next && document.querySelector(p.next); if (n) n.click(); break;
      case 'musicRepeat': if (v) { v.loop = !v.loop; report(); } break;
      case 'musicLike': var l = document.querySelector('like-button-view-model button, ytm-like-button-renderer button'); if (l) l.click(); break;
      case 'queue': G.queue = a; break;
      case 'localDump':
        var o = {}; for (var i = 0; i < localStorage.length; i++) { var k = localStorage.key(i); if (k.indexOf('glide') === 0) o[k] = localStorage.getItem(k); }
        G.send({ type: 'local', local: o }); break;
      case 'localRestore': for (var k2 in a) localStorage.setItem(k2, a[k2]); break;
    }
  };
  G.receive = function (data) {
    var m; try { m = JSON.parse(data); } catch (e) { return; }
    var h = m.cmd ? G.handlers.cmd : G.handlers[m.type];
    if (h) h(m);
  };
  G.handlers.resume = function (m) { var v = video(); if (v && m.id === vid() && m.t > 0 && v.currentTime < 5) v.currentTime = m.t; };
  document.addEventListener('loadedmetadata', function (ev) {
    if (ev.target === video() && s.resume !== false && vid()) G.send({ type: 'resume', id: vid() });
  }, true);
  document.addEventListener('DOMContentLoaded', function () { G.send({ type: 'hello' }); });
})();
