/* Glide plus: skips SponsorBlock segments. For each video it asks the app for the segments of the
   sbCategories setting ({type:"sb"}), then jumps over each one as playback enters it and counts it. */
(function () {
  var G = window.Glide; if (!G) return;
  var s = G.boot.settings || {}, segs = [], asked = '', done = {};
  if (s.enabled === false || s.sponsorBlock === false) return;
  G.handlers.sb = function (m) { if (m.id === asked) { segs = m.segments || []; done = {}; } };
  document.addEventListener('timeupdate', function (ev) {
    var v = ev.target, id = new URLSearchParams(location.search).get('v') || '';
    if (!(v instanceof HTMLVideoElement) || !id) return;
    if (id !== asked) { asked = id; segs = []; G.send({ type: 'sb', id: id }); return; }
    segs.forEach(function (g, i) {
      var a = g.segment[0], b = g.segment[1];
      if (v.currentTime >= a && v.currentTime < b - 0.5 && !done[i]) {
        done[i] = true; v.currentTime = b;
        G.send({ type: 'stat', kind: 'sponsor', count: 1, seconds: b - a });
      }
    });
  }, true);
})();
