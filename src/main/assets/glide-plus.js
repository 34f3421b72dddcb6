/* Glide plus: the convenience features, each behind its setting in the boot object. SponsorBlock
   segments (asked through the app), DeArrow titles and thumbnails, LRCLIB lyrics on the music
   player, the 추천 and Glide Music entries in the bottom menu, the mixed home feed, a similar song
   when music ends, fades between songs, wider list spacing and the fullscreen touch lock. Lists come
   from the site's own API (youtubei) through the page. */
(function () {
  var G = window.Glide; if (!G) return;
  var s = G.boot.settings || {}, f = G.boot.filters || {}, sel = f.selectors || {}, words = f.words || {};
  if (s.enabled === false) return;

  /* SponsorBlock: for each video the app is asked for the segments of the sbCategories setting
     ({type:"sb"}); playback jumps over each one as it enters it and counts it. */
  var segs = [], asked = '', done = {};
  G.handlers.sb = function (m) { if (m.id === asked) { segs = m.segments || []; done = {}; } };
  if (s.sponsorBlock !== false) document.addEventListener('timeupdate', function (ev) {
    var v = ev.target, id = G.vid();
    if (!(v instanceof HTMLVideoElement) || !id) return;
    if (id !== asked) { asked = id; segs = []; G.send({ type: 'sb', id: id }); return; }
    segs.forEach(function (g, i) {
      var a = g.segment[0], b = g.segment[1];
      if (v.currentTime >= a && v.currentTime < b - 0.5 && !done[i]) {
        done[i] = true; v.currentTime = b;
        G.send({ type: 'stat', kind: 'sponsor', count: 1, seconds: b - a });
        G.log('skip', (g.category || '') + ' 구간 ' + Math.round(b - a) + '초를 건너뜀');
      }
    });
  }, true);

  function el(tag, css, text) { var e = document.createElement(tag); if (css) e.style.cssText = css; if (text) e.textContent = text; return e; }
  function txt(t) { return !t ? '' : typeof t === 'string' ? t : t.simpleText || t.content || (t.runs || []).map(function (r) { return r.text; }).join(''); }
  /* Videos {id, title, ch, short} and playlists {list, title, first} anywhere in an API answer. */
  function items(o) {
    var out = [], seen = {};
    (function walk(x, key) {
      if (!x || typeof x !== 'object') return;
      var meta = x.metadata && x.metadata.lockupMetadataViewModel;
      if (typeof x.videoId === 'string' && (x.headline || x.title) && !seen[x.videoId]) {
        seen[x.videoId] = 1;
        out.push({ id: x.videoId, title: txt(x.headline || x.title), ch: txt(x.shortBylineText || x.ownerText || x.longBylineText), short: /reel|short/i.test(key) });
      } else if (typeof x.playlistId === 'string' && x.title && !seen[x.playlistId]) {
        seen[x.playlistId] = 1;
        var first = /"videoId":"([\w-]{11})"/.exec(JSON.stringify(x));
        out.push({ list: x.playlistId, title: txt(x.title), first: first ? first[1] : '' });
      } else if (/PLAYLIST/.test(x.contentType || '') && meta && !seen[x.contentId]) {
        seen[x.contentId] = 1;
        out.push({ list: x.contentId, title: txt(meta.title), first: '' });
      }
      for (var k in x) walk(x[k], k);
    })(o, '');
    return out;
  }
  /* One call to the site's API (search, browse, next); done gets the items, [] on a failure. */
  function api(ep, body, done) {
    var cfg = window.ytcfg && window.ytcfg.get ? window.ytcfg : null;
    if (!cfg) { done([]); return; }
    body.context = cfg.get('INNERTUBE_CONTEXT');
    var key = cfg.get('INNERTUBE_API_KEY');
    fetch('/youtubei/v1/' + ep + '?prettyPrint=false' + (key ? '&key=' + key : ''), { method: 'POST', credentials: 'same-origin',
      headers: { 'Content-Type': 'application/json' }, body: JSON.stringify(body) })
      .then(function (r) { return r.json(); }).then(function (o) { done(items(o)); })
      .catch(function (e) { G.log('net', ep + ' 목록을 받지 못함: ' + e.message, 'warn'); done([]); });
  }
  /* Music lists: musicPure leaves out live, concert, stage, cover and remix; musicOfficial keeps only
     the official upload where one song is there several times. */
  function songKey(t) { return t.toLowerCase().replace(/[\(\[][^\)\]]*[\)\]]/g, '').replace(/official|video|audio|m\/v|mv|lyrics?/g, '').replace(/[\s!-\/:-@\[-`{-~\u2010-\u2027\u3000-\u303f]+/g, ''); }
  G.musicList = function (its) {
    its = its.filter(function (it) { return !(s.musicPure && G.has(it.title, words.impure)); });
    if (!s.musicOfficial) return its;
    var official = {};
    its.forEach(function (it) { if (G.has(it.ch, words.official)) official[songKey(it.title)] = 1; });
    return its.filter(function (it) { return !official[songKey(it.title)] || G.has(it.ch, words.official); });
  };

  /* DeArrow (off / title / both): crowd-sourced titles, and for "both" thumbnails, on listed videos. */
  var mode = s.deArrow || 'title';
  function deArrow(e, it) {
    if (mode === 'off' || !it.id || e.glideDa === it.id) return;
    e.glideDa = it.id;
    fetch('https://sponsor.ajay.app/api/branding?videoID=' + it.id).then(function (r) { return r.ok ? r.json() : null; }).then(function (b) {
      if (!b || e.glideDa !== it.id) return;
      var t = (b.titles || []).filter(function (x) { return !x.original && (x.locked || x.votes >= 0); })[0];
      var th = (b.thumbnails || []).filter(function (x) { return !x.original && x.timestamp != null; })[0];
      if (t && it.titleEl) it.titleEl.textContent = t.title.replace(/(^|\s)>(?=\S)/g, '$1');
      if (mode === 'both' && th && it.img) it.img.src = 'https://dearrow-thumb.ajay.app/api/v1/getThumbnail?videoID=' + it.id + '&time=' + th.timestamp;
    }).catch(function () {});
  }
  G.itemHooks.push(deArrow);

  /* Glide's own lists: a panel over the page with sections of links. */
  function card(it, music) {
    var a = el('a', 'display:flex;gap:10px;padding:8px 0;color:inherit;text-decoration:none');
    a.href = it.list ? (it.first ? '/watch?v=' + it.first + '&list=' + it.list : '/playlist?list=' + it.list) + (music ? '&glide_music=1' : '')
      : '/watch?v=' + it.id + (music ? '&glide_music=1' : '');
    var img = el('img', 'width:120px;height:68px;object-fit:cover;border-radius:8px;flex:none;background:#8884');
    if (it.id || it.first) img.src = 'https://i.ytimg.com/vi/' + (it.id || it.first) + '/mqdefault.jpg';
    var col = el('div', 'min-width:0'), t = el('div', 'font-size:14px;font-weight:600', it.title);
    col.appendChild(t); col.appendChild(el('div', 'font-size:12px;opacity:.7', it.ch || (it.list ? '재생목록' : '')));
    a.appendChild(img); a.appendChild(col);
    if (it.id) deArrow(a, { id: it.id, titleEl: t, img: img });
    return a;
  }
  function panel(name, gear) {
    var old = document.getElementById('glide-panel'); if (old) old.parentNode.removeChild(old);
    var box = el('div', 'position:fixed;inset:0;z-index:99999;overflow-y:auto;padding:0 16px 80px;background:#fff;color:#0f0f0f;font-family:sans-serif');
    if (matchMedia('(prefers-color-scheme: dark)').matches) { box.style.background = '#0f0f0f'; box.style.color = '#f1f1f1'; }
    box.id = 'glide-panel';
    var head = el('div', 'display:flex;align-items:center;gap:8px;padding:14px 0;position:sticky;top:0;background:inherit');
    head.appendChild(el('div', 'flex:1;font-size:20px;font-weight:700', name));
    if (gear) { var g = el('button', 'border:0;background:none;font-size:20px;color:inherit', '⚙'); g.onclick = gear; head.appendChild(g); }
    var x = el('button', 'border:0;background:none;font-size:20px;color:inherit', '✕');
    x.onclick = function () { box.parentNode.removeChild(box); };
    head.appendChild(x); box.appendChild(head);
    document.body.appendChild(box);
    return box;
  }
  function heading(box, t) { box.appendChild(el('div', 'font-size:16px;font-weight:700;margin:16px 0 4px', t)); }
  function section(box, head, ep, req, music, lists) {
    var part = el('div'); box.appendChild(part);
    if (head) heading(part, head);
    var wait = el('div', 'font-size:13px;opacity:.7', '불러오는 중…'); part.appendChild(wait);
    api(ep, req, function (its) {
      its = its.filter(function (it) { return lists ? it.list : it.id && G.keep(it, 'rec'); });
      if (music && !lists) its = G.musicList(its);
      its = its.slice(0, lists ? 50 : (f.rec || {}).perSection || 8);
      wait.textContent = its.length ? '' : '보여 줄 영상이 없어요';
      its.forEach(function (it) { part.appendChild(card(it, music)); });
    });
  }
  /* The most-watched channels of the rec history, most first. */
  function topChannels(n) {
    var count = {};
    (s.recHistory || []).forEach(function (e) { if (e.ch) count[e.ch] = (count[e.ch] || 0) + 1; });
    return Object.keys(count).sort(function (a, b) { return count[b] - count[a]; }).slice(0, n);
  }
  /* The rec tab's sources, [heading, endpoint, request]: the chosen topics, the most-watched channels, trends. */
  function sources() {
    var out = [], topics = s.recTopics || [];
    (f.topicPacks || []).forEach(function (t) { if (topics.indexOf(t.id) >= 0) out.push([t.name, 'search', { query: t.q || t.name }]); });
    topChannels(3).forEach(function (ch) { out.push([ch + ' 채널과 비슷한 영상', 'search', { query: ch }]); });
    out.push(['지금 인기', 'browse', { browseId: (f.rec || {}).trends || 'FEtrending' }]);
    return out;
  }

  /* recTab: 추천 lists the chosen topics, the most-watched channels and trends; ⚙ picks the topics. */
  function recOpen() {
    var box = panel('추천', recTopics), topics = s.recTopics || [];
    if (!topics.length) box.appendChild(el('div', 'font-size:13px;opacity:.7;margin-top:8px', '⚙에서 보고 싶은 주제를 골라 주세요'));
    sources().forEach(function (r) { section(box, r[0], r[1], r[2]); });
  }
  function recTopics() {
    var box = panel('추천 주제'), topics = (s.recTopics || []).slice();
    (f.topicPacks || []).forEach(function (t) {
      var row = el('label', 'display:flex;gap:10px;align-items:center;padding:10px 0;font-size:15px'), c = el('input');
      c.type = 'checkbox'; c.checked = topics.indexOf(t.id) >= 0;
      c.onchange = function () {
        topics = topics.filter(function (x) { return x !== t.id; }).concat(c.checked ? [t.id] : []);
        s.recTopics = topics;
        G.send({ type: 'set', key: 'recTopics', value: topics });
      };
      row.appendChild(c); row.appendChild(el('span', '', t.name + (t.desc ? ' · ' + t.desc : ''))); box.appendChild(row);
    });
    var ok = el('button', 'margin-top:16px;border:0;border-radius:16px;padding:8px 16px;background:#2f5bd3;color:#fff', '추천 보기');
    ok.onclick = recOpen; box.appendChild(ok);
  }

  /* musicTab: Glide Music with charts, eras, genres and my playlists; every link plays in music mode. */
  function musicOpen() {
    var box = panel('Glide Music'), m = f.music || {};
    [['차트', m.charts], ['시대별', m.eras], ['장르', m.genres]].forEach(function (g) {
      heading(box, g[0]);
      var row = el('div', 'display:flex;flex-wrap:wrap;gap:8px'); box.appendChild(row);
      (g[1] || []).forEach(function (e) {
        var b = el('button', 'border:0;border-radius:16px;padding:6px 12px;background:#2f5bd3;color:#fff;font-size:13px', e.name);
        b.onclick = function () { section(panel(e.name), '', 'search', { query: e.q || e.name }, true); };
        row.appendChild(b);
      });
    });
    section(box, '내 플레이리스트', 'browse', { browseId: m.playlists || 'FEplaylist_aggregation' }, true, true);
  }

  /* The two entries in the page's bottom menu; the quick widget opens them with ?glide=rec|music. */
  function tab(id, label, open) {
    var bar = sel.pivotBar && document.querySelector(sel.pivotBar);
    if (!bar || document.getElementById(id)) return;
    var b = el('div', 'flex:1;display:flex;align-items:center;justify-content:center;font-size:11px;font-weight:600;min-height:48px', label);
    b.id = id; b.onclick = open; bar.appendChild(b);
  }
  var wanted = new URLSearchParams(location.search).get('glide');
  setInterval(function () {
    if (s.recTab) tab('glide-tab-rec', '추천', recOpen);
    if (s.musicTab) tab('glide-tab-music', 'Glide Music', musicOpen);
    if (wanted && document.body) {
      if (wanted === 'rec' && s.recTab) recOpen();
      if (wanted === 'music' && s.musicTab) musicOpen();
      wanted = null;
    }
    mixHome();
  }, 1000);

  /* glideHome: the home feed gets one of Glide's picks after each of its own items, from the rec
     tab's sources; a pick shares no channel with the items on either side or the previous pick, and
     is judged as a home item (G.keep: watched videos, music on home). */
  var pool = null, lastCh = '';
  function mixHome() {
    if (!s.glideHome || location.pathname !== '/' || !sel.homeItem) return;
    if (!pool) {
      pool = [];
      var add = function (its) {
        its.forEach(function (it) { if (it.id && G.keep(it, 'home')) pool.splice(Math.floor(Math.random() * (pool.length + 1)), 0, it); });
      };
      sources().forEach(function (r) { api(r[1], r[2], add); });
      return;
    }
    var mixed = 0;
    var list = Array.prototype.filter.call(document.querySelectorAll(sel.homeItem), function (e) { return e.style.display !== 'none'; });
    list.forEach(function (e, k) {
      var next = list[k + 1];
      // The item after it must be there and judged already, or the pick waits.
      if (e.glideMixed || !e.glideSeen || !next || !next.glideSeen) return;
      var ch = G.item(e).ch, nextCh = G.item(next).ch;
      var i = 0; while (i < pool.length && (pool[i].ch === ch || pool[i].ch === nextCh || pool[i].ch === lastCh)) i++;
      if (i >= pool.length) return;
      e.glideMixed = 1;
      var it = pool.splice(i, 1)[0], c = card(it, false);
      c.style.padding = '8px 12px';
      e.parentNode.insertBefore(c, e.nextSibling);
      lastCh = it.ch; mixed++;
    });
    if (mixed) G.log('plus', '새 홈: ' + mixed + '개를 섞음');
  }

  /* musicLyrics: LRCLIB's time-synced lyrics for the title and artist; the current line on the player. */
  var lyrics = null, line = null;
  G.openHooks.push(function (v, id) {
    lyrics = null; if (line) line.textContent = '';
    if (!s.musicLyrics || !G.music) return;
    var t = G.title().replace(/[\(\[][^\)\]]*[\)\]]/g, '').trim(), a = G.channel().replace(/ - Topic$/, '');
    fetch('https://lrclib.net/api/search?q=' + encodeURIComponent(t + ' ' + a)).then(function (r) { return r.ok ? r.json() : []; }).then(function (list) {
      var hit = (list || []).filter(function (x) { return x.syncedLyrics; })[0];
      if (!hit || G.vid() !== id) return;
      lyrics = hit.syncedLyrics.split('\n').map(function (l) {
        var m = /^\[(\d+):(\d+(?:\.\d+)?)\]\s*(.*)$/.exec(l); return m && { t: m[1] * 60 + +m[2], text: m[3] };
      }).filter(Boolean);
      G.log('plus', '가사를 찾음: ' + t);
    }).catch(function (e) { G.log('net', '가사를 받지 못함: ' + e.message, 'warn'); });
  });
  document.addEventListener('timeupdate', function (ev) {
    var v = ev.target, boxEl = document.querySelector((f.player || {}).box || 'body');
    if (!lyrics || v !== G.video() || !boxEl) return;
    if (!line || !line.isConnected) {
      line = el('div', 'position:absolute;left:8px;right:8px;bottom:40px;z-index:50;text-align:center;font-size:16px;font-weight:700;color:#fff;text-shadow:0 1px 3px #000;pointer-events:none');
      boxEl.appendChild(line);
    }
    var cur = ''; lyrics.forEach(function (x) { if (x.t <= v.currentTime) cur = x.text; });
    if (line.textContent !== cur) line.textContent = cur;
  }, true);

  /* musicRadio: when a song or list ends with repeat off and nothing queued (G.next), a similar song
     from the site's "up next" plays. In a list the site goes on by itself, so it waits for that. */
  G.radio = function (early) {
    var id = G.vid(), inList = /[?&]list=/.test(location.search);
    if (!s.musicRadio || !G.music || (early && inList)) return false;
    setTimeout(function () {
      if (G.vid() !== id) return;
      api('next', { videoId: id }, function (its) {
        var recent = []; try { recent = JSON.parse(sessionStorage.glideRadio || '[]'); } catch (e) {}
        var it = G.musicList(its).filter(function (x) { return x.id && x.id !== id && !x.short && recent.indexOf(x.id) < 0; })[0];
        if (!it || G.vid() !== id) return;
        sessionStorage.glideRadio = JSON.stringify([id].concat(recent).slice(0, 30));
        G.log('plus', '비슷한 곡 이어 듣기: ' + it.title);
        G.play(it.id, true);
      });
    }, inList ? 3000 : 0);
    return true;
  };

  /* musicFade: the last 4 s fade out and the next song starts 1.5 s early; the new one fades in over 1.5 s. */
  if (s.musicFade && G.music) {
    document.addEventListener('timeupdate', function (ev) {
      var v = ev.target; if (v !== G.video() || !(v.duration > 8) || v.loop) return;
      var left = v.duration - v.currentTime;
      if (left < 4) { v.volume = Math.max(0, left / 4); v.glideFaded = 1; } else if (v.glideFaded) { v.volume = 1; v.glideFaded = 0; }
      if (left < 1.5 && G.next(true)) sessionStorage.glideFadeIn = '1';
    }, true);
    document.addEventListener('playing', function (ev) {
      var v = ev.target; if (v !== G.video() || !sessionStorage.glideFadeIn) return;
      sessionStorage.removeItem('glideFadeIn');
      var t0 = Date.now(); v.volume = 0;
      var up = setInterval(function () { var k = (Date.now() - t0) / 1500; v.volume = Math.min(1, k); if (k >= 1) clearInterval(up); }, 100);
    }, true);
  }

  /* appStyle: wider spacing in video lists. */
  if (s.appStyle && sel.item) G.css(sel.item + '{margin-bottom:16px!important}');

  /* expLock: in fullscreen a lock button; while locked a cover takes every touch until it is tapped again. */
  if (s.expLock) document.addEventListener('fullscreenchange', function () {
    var fs = document.fullscreenElement;
    ['glide-lock', 'glide-lock-cover'].forEach(function (id) { var o = document.getElementById(id); if (o) o.parentNode.removeChild(o); });
    if (!fs || fs.tagName === 'VIDEO') return;
    var b = el('button', 'position:absolute;top:12px;right:12px;z-index:2147483647;border:0;border-radius:20px;width:40px;height:40px;background:#0008;color:#fff;font-size:18px', '🔓');
    var cover = el('div', 'position:absolute;inset:0;z-index:2147483646;display:none');
    b.id = 'glide-lock'; cover.id = 'glide-lock-cover';
    ['touchstart', 'touchmove', 'touchend', 'pointerdown', 'pointerup', 'click', 'dblclick'].forEach(function (t) {
      cover.addEventListener(t, function (e) { e.stopPropagation(); if (e.cancelable) e.preventDefault(); }, { passive: false });
    });
    b.onclick = function (e) {
      e.stopPropagation();
      var lock = cover.style.display === 'none';
      cover.style.display = lock ? 'block' : 'none'; b.textContent = lock ? '🔒' : '🔓';
      if (lock) G.log('plus', '전체화면 화면 잠금');
    };
    fs.appendChild(b); fs.appendChild(cover);
  });
})();
