/* Glide core: reads window.__GLIDE_BOOT__ and filters.json, removes the ad entries from the video
   data before the player reads it (prune), hides screen ads and the feed items that the settings
   leave out, watches the page's <video>, reports media state and progress to the app, sets quality
   and rate when a video opens, plays the queue when a track ends, hands a whole music track's audio
   to the app's music cache and plays a cached one from the app, and runs the commands the app
   sends. Glide.send is the transport that glide-android.js installs; until then messages wait. */
(function () {
  var boot = window.__GLIDE_BOOT__ || {}, s = boot.settings || {}, f = boot.filters || {}, p = f.player || {};
  var sel = f.selectors || {}, words = f.words || {};
  var G = window.Glide = { boot: boot, handlers: {}, queued: [], bufHooks: [], openHooks: [], itemHooks: [] };
  G.send = function (m) { G.queued.push(m); };
  G.sendBytes = function () {};
  G.log = function (area, msg, level) { G.send({ type: 'log', level: level || 'info', area: area, msg: msg, page: location.pathname }); };
  var on = s.enabled !== false;
  function vid() { return new URLSearchParams(location.search).get('v') || ''; }
  function video() { return document.querySelector('video'); }
  function isAd() { return !!(p.adSelector && document.querySelector(p.adSelector)); }
  function text(sel) { var e = document.querySelector(sel); return e ? e.textContent.trim() : ''; }
  function title() { return (document.title || '').replace(/ - YouTube$/, ''); }
  function channel() { return text('.slim-owner-channel-name, ytm-slim-owner-renderer .yt-core-attributed-string'); }
  function has(t, list) { t = (t || '').toLowerCase(); return (list || []).some(function (w) { return w && t.indexOf(String(w).toLowerCase()) >= 0; }); }
  var music = /glide_music=1/.test(location.search) || location.host === 'music.youtube.com';
  G.vid = vid; G.video = video; G.isAd = isAd; G.title = title; G.channel = channel; G.has = has; G.music = music;
  G.log('start', '페이지 시작 · 필터 ' + (f.version || '?') + (music ? ' · 음악' : ''));

  /* At document start the page may have no root yet: the style goes in as soon as it has one. */
  G.css = function (t) {
    var st = document.createElement('style');
    st.textContent = t;
    if (document.documentElement) { (document.head || document.documentElement).appendChild(st); return; }
    new MutationObserver(function (m, o) { if (document.documentElement) { o.disconnect(); document.documentElement.appendChild(st); } })
      .observe(document, { childList: true });
  };
  var css = G.css;
  if (on && s.cosmetic !== false && (f.cosmetic || []).length) css(f.cosmetic.join(',') + '{display:none!important}');
  if (on && s.hideShorts && (sel.shorts || []).length) css(sel.shorts.join(',') + '{display:none!important}');

  /* prune: ad entries leave the video data (the page's first player data, JSON.parse and fetch's
     json) before the player reads them; each removed entry counts as kind "pruned". */
  function prune(o) {
    if (!on || s.prune === false || !o || typeof o !== 'object') return o;
    var n = 0;
    [o, o.playerResponse].forEach(function (r) {
      if (r && typeof r === 'object') (f.prune || []).forEach(function (k) {
        if (r[k] !== undefined) { n += Array.isArray(r[k]) ? r[k].length : 1; delete r[k]; }
      });
    });
    if (n) { G.send({ type: 'stat', kind: 'pruned', count: n }); G.log('data', '영상 정보에서 광고 항목 ' + n + '개를 지움'); }
    return o;
  }
  var parse = JSON.parse;
  JSON.parse = function () { return prune(parse.apply(this, arguments)); };
  if (window.Response) { var rjson = Response.prototype.json; Response.prototype.json = function () { return rjson.call(this).then(prune); }; }
  var initial;
  try {
    Object.defineProperty(window, 'ytInitialPlayerResponse', { configurable: true,
      get: function () { return initial; }, set: function (v) { initial = prune(v); } });
  } catch (e) {}

  /* Every chunk the player appends to a MediaSource buffer goes to the buffer hooks (music cache,
     offline save) with its bytes, and again with null once the append is done and when the player
     ends the stream (it has appended the last bytes). The app can only
     keep MP4, so while G.mp4Only holds the player is told WebM and AV1 won't play. */
  G.mp4Only = music;
  if (window.MediaSource) {
    var supported = MediaSource.isTypeSupported;
    MediaSource.isTypeSupported = function (t) { return !(G.mp4Only && /webm|av01/i.test(t)) && supported.call(MediaSource, t); };
    var hooks = function (sb, b) { G.bufHooks.forEach(function (h) { try { h(sb, b); } catch (e) {} }); };
    var addBuffer = MediaSource.prototype.addSourceBuffer, append = SourceBuffer.prototype.appendBuffer;
    MediaSource.prototype.addSourceBuffer = function (mime) {
      var sb = addBuffer.call(this, mime);
      sb.glide = { mime: mime, ms: this, index: this.sourceBuffers.length - 1 };
      sb.addEventListener('updateend', function () { hooks(sb, null); });
      this.addEventListener('sourceended', function () { hooks(sb, null); });
      return sb;
    };
    SourceBuffer.prototype.appendBuffer = function (data) {
      var sb = this;
      if (sb.glide && G.bufHooks.length) {
        var b = data.buffer ? new Uint8Array(data.buffer.slice(data.byteOffset, data.byteOffset + data.byteLength)) : new Uint8Array(data.slice(0));
        hooks(sb, b);
      }
      return append.apply(this, arguments);
    };
  }
  /* Time ranges seen so far, merged with a buffer's present ones; whole when they span 0..duration
     of a MediaSource whose stream the player has ended. */
  G.cover = function (list, b) {
    for (var i = 0; i < b.length; i++) list.push([b.start(i), b.end(i)]);
    list.sort(function (x, y) { return x[0] - y[0]; });
    var out = [];
    list.forEach(function (r) { var l = out[out.length - 1]; if (l && r[0] <= l[1] + 0.3) l[1] = Math.max(l[1], r[1]); else out.push([r[0], r[1]]); });
    return out;
  };
  G.whole = function (list, ms) {
    return ms.readyState === 'ended' && ms.duration > 0 && list.length === 1 && list[0][0] < 0.5 && list[0][1] >= ms.duration - 0.5;
  };

  /* Music cache: a music track's audio (audio/mp4) is kept while it arrives and handed to the app
     once the whole track is there: mc:begin, the chunks as frames [3, bytes…], mc:end. */
  var mc = null, local = '';
  G.bufHooks.push(function (sb, bytes) {
    var id = vid();
    if (!music || !id || local === id || sb.glide.mime.indexOf('audio/mp4') !== 0) return;
    if (!mc || mc.vid !== id || mc.sb !== sb) mc = { vid: id, sb: sb, chunks: [], size: 0, got: [] };
    if (!mc.chunks) return;
    if (bytes) { mc.chunks.push(bytes); mc.size += bytes.length; if (mc.size > 40 * 1048576) mc.chunks = null; return; }
    mc.got = G.cover(mc.got, sb.buffered);
    var d = sb.glide.ms.duration;
    if (!G.whole(mc.got, sb.glide.ms)) return;
    G.send({ type: 'mc:begin', vid: id, title: title(), artist: channel(), duration: d });
    mc.chunks.forEach(function (c) { G.sendBytes([3], c, { type: 'mcb64' }); });
    G.send({ type: 'mc:end', vid: id });
    G.log('plus', '음악 저장으로 보냄: ' + title());
    mc.chunks = null;
  });
  /* A track the app has cached plays from /glide-local/<vid>.m4a (musicLocal in the boot object). */
  function playLocal(v, id) {
    var url = '/glide-local/' + id + '.m4a';
    if (local === id && v.getAttribute('src') !== url) { v.src = url; v.play(); }
  }
  document.addEventListener('loadstart', function (ev) {
    var v = ev.target, id = vid();
    if (!music || !s.musicLocal || v !== video() || !id) return;
    if (local === id) { playLocal(v, id); return; }
    fetch('/glide-local/' + id + '.m4a', { headers: { Range: 'bytes=0-0' } }).then(function (r) {
      if (!r.ok || vid() !== id) return;
      local = id; playLocal(video(), id);
      G.send({ type: 'mc:touch', vid: id });
      G.log('plus', '저장된 노래로 재생: ' + id);
    }).catch(function () {});
  }, true);

  function main() { return location.pathname === '/watch'; }
  function report() {
    var v = video(); if (!v) return;
    var id = vid(), ad = isAd();
    G.send({ type: 'media', state: v.ended ? 'ended' : (v.paused ? 'paused' : 'playing'), playing: !v.paused && !v.ended,
      music: music, title: title(), artist: channel(),
      duration: v.duration || 0, position: v.currentTime || 0, rate: v.playbackRate || 1, videoId: id,
      artwork: id ? 'https://i.ytimg.com/vi/' + id + '/hqdefault.jpg' : '', repeat: v.loop ? 'one' : 'off',
      liked: false, ad: ad, main: main() });
    if (ad && on && s.skip !== false) skipAd(v);
  }
  var skipped = false;
  function skipAd(v) {
    var b = p.skipButton && document.querySelector(p.skipButton);
    if (b) b.click(); else { v.muted = true; v.playbackRate = 16; }
    if (!skipped) { skipped = true; G.send({ type: 'stat', kind: 'skip', count: 1, seconds: v.duration || 0 }); G.log('skip', '광고를 넘김'); }
  }
  function progress() {
    var v = video(), id = vid();
    if (!v || !id || isAd() || !(v.duration > 0)) return;
    G.send({ type: 'progress', id: id, t: v.currentTime, d: v.duration, title: title(), ch: channel() });
  }
  ['play', 'pause', 'ended', 'ratechange', 'loadedmetadata'].forEach(function (e) {
    document.addEventListener(e, function (ev) { if (ev.target === video()) { if (e === 'play') skipped = false; report(); if (e !== 'play') progress(); } }, true);
  });
  setInterval(function () { var v = video(); if (v && !v.paused) { report(); progress(); } }, 10000);

  /* When a video opens (its first real playback): quality by connection, the channel's rate. */
  function player() { return document.querySelector(p.api || '#movie_player'); }
  var LEVELS = { tiny: 144, small: 240, medium: 360, large: 480, hd720: 720, hd1080: 1080, hd1440: 1440, hd2160: 2160 };
  function quality() {
    var mp = player();
    if (!mp || !mp.getAvailableQualityLevels) return;
    var cell = navigator.connection && navigator.connection.type === 'cellular';
    var want = music ? '144' : s.listenSaver && document.hidden ? '240' : String((cell ? s.qualityData : s.qualityWifi) || 'auto');
    if (want === 'auto') return;
    var q = mp.getAvailableQualityLevels().filter(function (l) { return LEVELS[l] && (want === 'highest' || LEVELS[l] <= +want); })[0];
    if (q && mp.setPlaybackQualityRange) { mp.setPlaybackQualityRange(q, q); G.log('plus', '화질 ' + LEVELS[q] + 'p' + (cell ? ' (모바일 데이터)' : '')); }
  }
  var rates = s.channelRates || {}, opened = '', openedAt = 0, setRate = 0;
  function channelKey() {
    var a = p.owner && document.querySelector(p.owner), m = /^\/(?:channel\/)?([^\/?#]+)/.exec(a ? a.getAttribute('href') : '');
    return m ? m[1] : channel();
  }
  document.addEventListener('playing', function (ev) {
    var v = ev.target, id = vid();
    if (v !== video() || !id || id === opened || isAd()) return;
    opened = id; openedAt = Date.now();
    if (!on) return;
    quality();
    if (s.channelSpeed) {
      var r = rates[channelKey()], want = r ? r.rate : +(s.defaultRate || 1);
      setRate = want;
      var mp = player();
      if (want && v.playbackRate !== want) { if (mp && mp.setPlaybackRate) mp.setPlaybackRate(want); else v.playbackRate = want; G.log('plus', '배속 ' + want + 'x' + (r ? ' (채널 기억)' : '')); }
    }
    G.openHooks.forEach(function (h) { h(v, id); });
  }, true);
  document.addEventListener('ratechange', function (ev) {
    var v = ev.target, key = channelKey();
    // A new source resets the rate before it has data (readyState 0): that is not the user's pick.
    if (!on || !s.channelSpeed || v !== video() || !v.readyState || isAd() || opened !== vid() || Date.now() - openedAt < 1500 || v.playbackRate === setRate || !key) return;
    setRate = v.playbackRate;
    rates[key] = { name: channel() || key, rate: v.playbackRate, t: Date.now() };
    G.send({ type: 'set', key: 'channelRates', value: rates });
  }, true);
  /* feedPreviews off: home and subscriptions play no muted inline previews. */
  document.addEventListener('play', function (ev) {
    if (on && !s.feedPreviews && ev.target.tagName === 'VIDEO' && /^\/(feed\/subscriptions)?$/.test(location.pathname)) ev.target.pause();
  }, true);

  /* The queue: at the end of a track (unless held) its first item plays, in the headless player
     through the app, in a visible page as its watch page. Without one, plus may play a similar song. */
  var Q = { v: s.queue || [], m: s.musicQueue || [] }, hold = false, headless = false, ended = '';
  G.watch = function (id, m) { location.href = '/watch?v=' + id + (m ? '&glide_music=1' : ''); };
  G.play = function (id, m) { if (headless) G.send({ type: 'queue:play', id: id, music: m }); else G.watch(id, m); };
  G.next = function (early) {
    var v = video(), id = vid(), it = Q[music ? 'm' : 'v'][0];
    if (!v || v.loop || hold || G.saving || ended === id) return false;
    if (it) {
      ended = id;
      G.log('plus', '대기열 다음: ' + (it.title || it.id));
      if (!headless) G.send({ type: 'queue:remove', id: it.id, music: music });
      G.play(it.id, music);
      return true;
    }
    if (G.radio && G.radio(early)) { ended = id; return true; }
    return false;
  };
  document.addEventListener('ended', function (ev) { if (ev.target === video() && main()) G.next(false); }, true);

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
      // Only the headless player's pushes carry hold (Headless.pushQueue).
      case 'queue': Q[a.music ? 'm' : 'v'] = a.items || []; hold = !!a.hold; headless = 'hold' in a; break;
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
  G.handlers.resume = function (m) { var v = video(); if (v && !G.saving && m.id === vid() && m.t > 0 && v.currentTime < 5) v.currentTime = m.t; };
  document.addEventListener('loadedmetadata', function (ev) {
    if (ev.target === video() && s.resume !== false && vid()) G.send({ type: 'resume', id: vid() });
  }, true);
  document.addEventListener('DOMContentLoaded', function () { G.send({ type: 'hello' }); });

  /* Feed items: what the settings leave out is hidden (shorts, watched, music on home, blocked
     channels and keywords, hidden topics); ads that cosmetic hides count as kind "feed". */
  var watched = {};
  (s.watched || []).forEach(function (id) { watched[id] = 1; });
  function where() {
    var path = location.pathname;
    return path === '/' ? 'home' : path === '/feed/subscriptions' ? 'subs' : path === '/watch' ? 'watch' : path === '/results' ? 'search' : 'other';
  }
  /* Whether an item {id, title, ch, chKey, short, list, done} stays where it is listed ("rec" for Glide's own lists). */
  G.keep = function (it, at) {
    var rec = at === 'home' || at === 'watch' || at === 'rec';
    if (s.hideShorts && it.short && (at === 'home' || at === 'search' || at === 'rec')) return false;
    if (s.hideWatched && it.done >= 90 && (at === 'home' || at === 'subs' || at === 'watch')) return false;
    if (s.hideHomeMusic && at === 'home' && (it.list || has(it.title, words.music))) return false;
    if ((rec || at === 'search') && ((s.blockChannels || []).some(function (c) {
      c = String(c).toLowerCase(); return c && (c === (it.ch || '').toLowerCase() || c === (it.chKey || '').toLowerCase());
    }) || has(it.title, s.blockKeywords))) return false;
    if (rec && (f.topicPacks || []).some(function (t) { return (s.hideTopics || []).indexOf(t.id) >= 0 && has(it.title, t.words); })) return false;
    if (s.glideHome && at === 'home' && it.id && watched[it.id]) return false;
    return true;
  };
  G.item = item;
  function item(el) {
    var a = el.querySelector('a[href*="/watch?v="], a[href^="/shorts/"]'), href = a ? a.getAttribute('href') : '';
    var m = /(?:v=|shorts\/)([\w-]{11})/.exec(href), t = sel.title && el.querySelector(sel.title), b = sel.byline && el.querySelector(sel.byline);
    var c = sel.channelLink && el.querySelector(sel.channelLink), bar = sel.progress && el.querySelector(sel.progress);
    return { id: m ? m[1] : '', titleEl: t, title: t ? t.textContent.trim() : '', ch: b ? b.textContent.split('·')[0].trim() : '',
      chKey: c ? c.getAttribute('href').replace(/^\/(channel\/)?/, '') : '', img: el.querySelector('img'),
      short: /REEL|SHORTS/.test(el.tagName) || href.indexOf('/shorts/') === 0, list: /[?&]list=/.test(href) || /PLAYLIST|RADIO/.test(el.tagName),
      done: bar ? parseFloat(bar.style.width) || 0 : 0 };
  }
  function scan() {
    if (!on) return;
    var short = /^\/shorts\/([\w-]{11})/.exec(location.pathname);
    if (s.shortsAsVideo && short) { G.log('plus', '쇼츠를 일반 플레이어로'); location.replace('/watch?v=' + short[1]); return; }
    var at = where(), gone = 0, feed = 0;
    if (sel.item) Array.prototype.forEach.call(document.querySelectorAll(sel.item), function (el) {
      if (el.glideSeen === location.href) return;
      var it = item(el);
      if (!it.title) return;
      el.glideSeen = location.href;
      if (!G.keep(it, at)) { el.style.display = 'none'; gone++; return; }
      G.itemHooks.forEach(function (h) { h(el, it, at); });
    });
    if (s.cosmetic !== false && (f.cosmetic || []).length) Array.prototype.forEach.call(document.querySelectorAll(f.cosmetic.join(',')), function (el) {
      if (!el.glideCounted) { el.glideCounted = 1; feed++; }
    });
    if (gone) G.log('plus', '목록에서 ' + gone + '개를 뺌');
    if (feed) { G.send({ type: 'stat', kind: 'feed', count: feed }); G.log('data', '화면 광고 ' + feed + '개를 숨김'); }
  }
  setInterval(scan, 1000);
  /* shortsAsVideo: a tapped shorts link opens as a plain watch page. */
  document.addEventListener('click', function (ev) {
    var a = on && s.shortsAsVideo && ev.target.closest && ev.target.closest('a[href^="/shorts/"]');
    var m = a && /^\/shorts\/([\w-]{11})/.exec(a.getAttribute('href'));
    if (m) { ev.preventDefault(); ev.stopPropagation(); location.href = '/watch?v=' + m[1]; }
  }, true);
})();
