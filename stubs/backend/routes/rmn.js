// Retail-media proxy (the remote config's retailMediaNetwork: api {{base}}/rmn, event {{base}}/rmn-events).
// POST /rmn/v0/proxy/ads answers each requested placement from data/rmn-ads.json: ads of that
// placement matching the request's category (path prefix) or search keyword, without the products
// the request names, at most max_ads of them, positions from 1; the request id goes back in the
// X-Request-Id header. POST /rmn-events/v0/proxy/events takes {"events": [...]}.
let served = 0;

function lower(s) { return String(s == null ? '' : s).trim().toLowerCase(); }
function segments(path) { return lower(path).split('>').map((s) => s.trim()).filter((s) => s); }
function underCategory(adCategory, category) {
  const want = segments(category);
  const have = segments(adCategory);
  return want.every((s, i) => have[i] === s);
}
function matchesSearch(ad, search) {
  const q = lower(search);
  return lower(ad.name).includes(q) || (ad.keywords || []).some((k) => lower(k).includes(q));
}

module.exports = function (backend) {
  backend.route('POST', /^\/rmn\/v0\/proxy\/ads$/, (req, res, m, body) => {
    const send = (status, json, headers) => {
      res.writeHead(status, Object.assign({ 'Content-Type': 'application/json' }, headers || {}));
      res.end(JSON.stringify(json));
    };
    const data = backend.data('rmn-ads.json');
    if (!body || typeof body !== 'object' || !Array.isArray(body.placements)) return send(400, { error: 'placements required' });
    if (body.marketplace_id !== data.marketplaceId) return send(403, { error: 'unknown marketplace ' + body.marketplace_id });
    const excluded = new Set((body.products || []).map((p) => String(p.id)));
    const placements = [];
    for (const requested of body.placements) {
      const placement = data.placements[String(requested.placement_id)];
      if (!placement) continue;
      let ads = placement.ads.filter((ad) => !excluded.has(String(ad.product_id)));
      if (body.category) ads = ads.filter((ad) => underCategory(ad.category, body.category));
      if (body.search) ads = ads.filter((ad) => matchesSearch(ad, body.search));
      if (body.max_ads > 0) ads = ads.slice(0, body.max_ads);
      placements.push({
        placement_id: requested.placement_id,
        ads: ads.map((ad, i) => {
          const out = Object.assign({}, ad, { position: i + 1 });
          delete out.category; delete out.keywords; delete out.name;
          return out;
        }),
      });
    }
    if (placements.length === 0) return send(404, { error: 'no such placement' });
    served += 1;
    send(200, { response_id: 'rmn-resp-' + served, placements }, { 'X-Request-Id': 'rmn-req-' + served });
  });

  backend.route('POST', /^\/rmn-events\/v0\/proxy\/events$/, (req, res, m, body) => {
    const ok = body && Array.isArray(body.events) && body.events.every((e) => e && e.event_type);
    res.writeHead(ok ? 200 : 400, { 'Content-Type': 'application/json' });
    res.end(JSON.stringify(ok ? { accepted: body.events.length } : { error: 'events with event_type required' }));
  });
};
