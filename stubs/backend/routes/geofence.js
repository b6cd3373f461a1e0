// User server ("userServer" endpoint of the remote config), geofencing part: GET /user?appId=..&userId=..&geofencing=1
// answers {"geofencing": {"geofences": [{id, name, latitude, longitude, radius}]}} (what GeofenceParseCoroutine reads),
// the fences of data/geofence-<appId>.json open to every user plus those of the segments listing the userId; no
// section when geofencing is not asked for (0) or the app has no data file. Other areas add their own sections to
// the same answer through backend.userServerParts (each a function (url) => object of sections).
const fs = require('fs');
const path = require('path');

module.exports = function (backend) {
  if (!backend.userServerParts) {
    backend.userServerParts = [];
    backend.route('GET', /^\/user$/, (req, res, m, body, url) => {
      const answer = {};
      for (const part of backend.userServerParts) for (const [k, v] of Object.entries(part(url))) answer[k] = answer[k] && v.campaigns ? { ...answer[k], campaigns: answer[k].campaigns.concat(v.campaigns) } : v;
      res.writeHead(200, { 'Content-Type': 'application/json' });
      res.end(JSON.stringify(answer));
    });
  }
  backend.userServerParts.push((url) => {
    const file = 'geofence-' + url.searchParams.get('appId') + '.json';
    if (url.searchParams.get('geofencing') !== '1' || !fs.existsSync(path.join(__dirname, '..', 'data', file))) return {};
    const data = backend.data(file);
    const user = url.searchParams.get('userId');
    const geofences = data.geofences
      .filter((g) => g.segments.length === 0 || g.segments.some((s) => (data.segments[s] || []).includes(user)))
      .map((g) => ({ id: g.id, name: g.name, latitude: g.latitude, longitude: g.longitude, radius: g.radius }));
    return { geofencing: { geofences } };
  });
};
