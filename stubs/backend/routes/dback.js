// Device backend ("dback" endpoint of the remote config): takes the event batches EventTracker
// builds ({userId, device, events, profiles, user_details[, aaid, os_version]}) and keeps them.
//   POST /dback       a batch; 200 {"accepted": <events>} when it has the shape, else 400 (the SDK keeps it)
//   GET  /dback       the kept batches, oldest first
module.exports = function (backend) {
  const batches = [];
  backend.route('POST', /^\/dback$/, (req, res, m, body) => {
    const ok = body && typeof body === 'object' && body.userId != null && Array.isArray(body.events)
      && typeof body.profiles === 'object' && typeof body.user_details === 'object';
    res.writeHead(ok ? 200 : 400, { 'Content-Type': 'application/json' });
    if (!ok) return res.end(JSON.stringify({ error: 'not a batch' }));
    batches.push(body);
    res.end(JSON.stringify({ accepted: body.events.length }));
  });
  backend.route('GET', /^\/dback$/, (req, res) => {
    res.writeHead(200, { 'Content-Type': 'application/json' });
    res.end(JSON.stringify(batches));
  });
};
