// User server ("userServer" endpoint of the remote config), in-app part: GET /user?appId=..&userId=..&inapp=1&exitPush=1
// adds {"inapp": {"campaigns": [...]}} (what InAppManager.receiveCampaigns / CampaignPayload read) with the campaigns
// of data/inapp-<appId>.json meant for this user (no "users" list, or one naming the userId), and, when exitPush=1,
// {"exit-push": {...}} (what SdkCoordinator.processRemoteMessage stores). Joins the answer through
// backend.userServerParts (see geofence.js; parts giving the same section with "campaigns" have their lists joined,
// so the inbox campaigns of inbox.js and these share "inapp"). Also serves the campaigns' art: GET /inapp/<name>.png, a plain
// placeholder image: one solid square in a colour made from the name (push.js makes it).
const fs = require('fs');
const path = require('path');

const { namedPng } = require('./push');

module.exports = function (backend) {
  backend.userServerParts.push((url) => {
    const q = url.searchParams;
    const file = 'inapp-' + q.get('appId') + '.json';
    if (!fs.existsSync(path.join(__dirname, '..', 'data', file))) return {};
    const data = backend.data(file);
    const answer = {};
    if (q.get('inapp') === '1') {
      const campaigns = data.campaigns.filter((c) => !c.users || c.users.includes(q.get('userId')));
      answer.inapp = { campaigns: campaigns.map(({ users, ...campaign }) => campaign) };
    }
    if (q.get('exitPush') === '1' && data.exitPush) answer['exit-push'] = data.exitPush;
    return answer;
  });
  backend.route('GET', /^\/inapp\/([\w-]+)\.png$/, (req, res, m) => {
    res.writeHead(200, { 'Content-Type': 'image/png' });
    res.end(namedPng(m[1], 64));
  });
};
