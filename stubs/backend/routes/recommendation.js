// Recommendations ("recommendation" endpoint of the remote config): POST /recommendation with the body
// RecommendationServiceImpl sends ({appId, userId, scenarioId[, productId], ...parameters}) answers
// {recId, scenarioId, modelId, expType, items: [{productId, name, url, image, price}]} computed from
// data/recommendation-<appId>.json: the scenario's items, or with a productId the items related to it (the
// product itself left out), at most "limit" of them (request, else scenario). An unknown app or scenario is 404.
const fs = require('fs');
const path = require('path');

module.exports = function (backend) {
  let served = 0;
  backend.route('POST', /^\/recommendation$/, (req, res, m, body) => {
    const send = (status, answer) => {
      res.writeHead(status, { 'Content-Type': 'application/json' });
      res.end(JSON.stringify(answer));
    };
    const file = 'recommendation-' + (body && body.appId) + '.json';
    if (!body || !fs.existsSync(path.join(__dirname, '..', 'data', file))) return send(404, { error: 'unknown app' });
    const data = backend.data(file);
    const scenario = data.scenarios[body.scenarioId];
    if (!scenario) return send(404, { error: 'unknown scenario ' + body.scenarioId });
    let ids = body.productId && scenario.related ? scenario.related[body.productId] || [] : scenario.items || [];
    ids = ids.filter((id) => id !== body.productId).slice(0, Number(body.limit || scenario.limit || ids.length));
    const items = ids.map((id) => Object.assign({ productId: id }, data.products[id]));
    served += 1;
    send(200, {
      recId: body.scenarioId + '-' + body.userId + '-' + served,
      scenarioId: body.scenarioId,
      modelId: scenario.modelId,
      expType: items.length ? 'rec' : 'no_rec',
      items,
    });
  });
};
