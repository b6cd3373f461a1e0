// Stand-in for the SDK's servers (remote config, device backend, user server, recommendations,
// retail-media proxy, crash reporting, behaviour socket): a small working replacement on localhost.
// Answers are computed from the data files in data/ and the requests received; every request is
// kept and can be read back at GET /_received.
//   node stubs/backend/server.js [port]      (default 8125; 0 picks a free port)
// Prints "backend listening on http://127.0.0.1:<port>" once it accepts connections.
const http = require('http');
const fs = require('fs');
const path = require('path');

const dataDir = path.join(__dirname, 'data');
const received = [];
const routes = [];

const backend = {
  received,
  base: '',
  data(name) {
    return JSON.parse(fs.readFileSync(path.join(dataDir, name), 'utf8').split('{{base}}').join(backend.base));
  },
  route(method, pattern, handler) { routes.push({ method, pattern, handler }); },
};

function send(res, status, body, headers) {
  const text = typeof body === 'string' ? body : JSON.stringify(body);
  res.writeHead(status, Object.assign({ 'Content-Type': 'application/json' }, headers || {}));
  res.end(text);
}

// The remote config "<endpoint>/<appId>.json"; an app id without a data file is not found.
backend.route('GET', /^\/config\/([^/]+)\.json$/, (req, res, m) => {
  const file = path.join(dataDir, 'config-' + m[1] + '.json');
  if (!fs.existsSync(file)) return send(res, 404, { error: 'unknown app id ' + m[1] });
  send(res, 200, backend.data('config-' + m[1] + '.json'));
});

backend.route('GET', /^\/_received$/, (req, res) => send(res, 200, received));

// The user server's answer: each area in routes/ adds a part, a function (url) => object of sections; parts that
// give the same section with "campaigns" have their lists joined.
backend.userServerParts = [];
// An area's part of it: the items under <list> in data/<prefix>-<appId>.json that are open to every user (no segments)
// or to a segment listing the userId; null when the area is not asked for (<flag> not 1) or the app has no data file.
backend.userItems = (url, flag, prefix, list) => {
  const file = prefix + '-' + url.searchParams.get('appId') + '.json';
  if (url.searchParams.get(flag) !== '1' || !fs.existsSync(path.join(dataDir, file))) return null;
  const data = backend.data(file);
  const user = url.searchParams.get('userId');
  return data[list].filter((i) => i.segments.length === 0 || i.segments.some((s) => (data.segments[s] || []).includes(user)));
};
backend.route('GET', /^\/user$/, (req, res, m, body, url) => {
  const answer = {};
  for (const part of backend.userServerParts) {
    for (const [k, v] of Object.entries(part(url))) {
      answer[k] = answer[k] && v.campaigns ? { ...answer[k], campaigns: answer[k].campaigns.concat(v.campaigns) } : v;
    }
  }
  send(res, 200, answer);
});

for (const f of fs.readdirSync(path.join(__dirname, 'routes')).sort()) {
  if (f.endsWith('.js')) require(path.join(__dirname, 'routes', f))(backend);
}

const server = http.createServer((req, res) => {
  let raw = '';
  req.on('data', (c) => { raw += c; });
  req.on('end', () => {
    const url = new URL(req.url, backend.base);
    let body = raw;
    try { body = raw ? JSON.parse(raw) : null; } catch (e) { /* kept as text */ }
    if (url.pathname !== '/_received') {
      received.push({ method: req.method, path: url.pathname, query: Object.fromEntries(url.searchParams), headers: req.headers, body });
    }
    for (const r of routes) {
      const m = r.method === req.method && url.pathname.match(r.pattern);
      if (m) return r.handler(req, res, m, body, url);
    }
    send(res, 404, { error: 'no route for ' + req.method + ' ' + url.pathname });
  });
});
backend.server = server;
for (const f of fs.readdirSync(path.join(__dirname, 'routes')).sort()) {
  const attach = require(path.join(__dirname, 'routes', f)).attach;
  if (attach) attach(backend, server);
}

server.listen(Number(process.argv[2] || 8125), '127.0.0.1', () => {
  backend.base = 'http://127.0.0.1:' + server.address().port;
  console.log('backend listening on ' + backend.base);
});
