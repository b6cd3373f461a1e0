// User server ("userServer" endpoint of the remote config), inbox part: GET /user?appId=..&userId=..&inapp=1
// answers {"inapp": {"campaigns": [...]}} with the inbox campaigns (type 4) of data/inbox-<appId>.json that are
// open to every user or to a segment listing the userId (what InboxMessage's fetch and InAppManager read); no
// section when in-app is not asked for (0) or the app has no data file. The time windows are the SDK's to apply.
// Shares the GET /user answer with the other areas through backend.userServerParts (see geofence.js; the
// in-app part's campaigns are joined with these under "inapp").
module.exports = function (backend) {
  backend.userServerParts.push((url) => {
    const open = backend.userItems(url, 'inapp', 'inbox', 'campaigns');
    if (!open) return {};
    const campaigns = open.map((c) => Object.fromEntries(Object.entries(c).filter(([k]) => k !== 'segments')));
    return { inapp: { campaigns } };
  });
};
