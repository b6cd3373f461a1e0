// User server ("userServer" endpoint of the remote config), geofencing part: GET /user?appId=..&userId=..&geofencing=1
// answers {"geofencing": {"geofences": [{id, name, latitude, longitude, radius}]}} (what GeofenceParseCoroutine reads),
// the fences of data/geofence-<appId>.json open to every user plus those of the segments listing the userId; no
// section when geofencing is not asked for (0) or the app has no data file. Other areas add their own sections to
// the same answer through backend.userServerParts (each a function (url) => object of sections;
// server.js joins them into one answer).
module.exports = function (backend) {
  backend.userServerParts.push((url) => {
    const fences = backend.userItems(url, 'geofencing', 'geofence', 'geofences');
    if (!fences) return {};
    const geofences = fences.map((g) => ({ id: g.id, name: g.name, latitude: g.latitude, longitude: g.longitude, radius: g.radius }));
    return { geofencing: { geofences } };
  });
};
