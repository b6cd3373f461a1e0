// Behaviour socket (the remote config's cymeNia: socketHost {{base}}, namespace "/<apiKey>").
// A socket.io server on the backend's HTTP server. A namespace is accepted when some
// data/config-*.json names it as its cymeNia apiKey. Every event a client emits is kept:
//   init            acknowledged with the visitor ids {uuid, usid, sid}: the ones the client sent,
//                   a new id for each one it left out
//   user_behavior, conversion, cart_button_click, minevel_id, ...   kept; acknowledged (when the
//                   client asks) with {"event": name, "received": <count of that event so far>}
//   GET  /_socket                  what arrived, oldest first, with the reply sent (?event=NAME keeps one event)
//   POST /_socket/external_campaign {"campaign": id[, "uuid": visitor]} sends `external_campaign`
//                   {"creative": {"inApp": <campaign of data/cymenia-campaigns.json>}} to the
//                   connected clients (of that visitor); answers {"sent": <clients>}
//   GET  /cymenia/img/<name>.png    a 64x64 PNG in a colour made from the name (campaign icons)
const fs = require('fs');
const path = require('path');
const crypto = require('crypto');

const arrived = [];
const clients = new Map(); // socket -> visitor uuid (after init)

function apiKeys(backend) {
  return fs.readdirSync(path.join(__dirname, '..', 'data')).filter((f) => /^config-.*\.json$/.test(f))
    .map((f) => (backend.data(f).cymeNia || {}).apiKey).filter((k) => k);
}

function reply(res, status, json) {
  res.writeHead(status, { 'Content-Type': 'application/json' });
  res.end(JSON.stringify(json));
}

function png(name) {
  const zlib = require('zlib');
  const rgb = crypto.createHash('md5').update(name).digest().subarray(0, 3);
  const row = Buffer.concat([Buffer.from([0]), ...Array(64).fill(rgb)]);
  const chunk = (type, data) => {
    const len = Buffer.alloc(4); len.writeUInt32BE(data.length);
    const crc = Buffer.alloc(4); crc.writeUInt32BE(zlib.crc32(Buffer.concat([Buffer.from(type), data])));
    return Buffer.concat([len, Buffer.from(type), data, crc]);
  };
  const header = Buffer.from([0, 0, 0, 64, 0, 0, 0, 64, 8, 2, 0, 0, 0]);
  return Buffer.concat([Buffer.from([137, 80, 78, 71, 13, 10, 26, 10]), chunk('IHDR', header),
    chunk('IDAT', zlib.deflateSync(Buffer.concat(Array(64).fill(row)))), chunk('IEND', Buffer.alloc(0))]);
}

module.exports = function (backend) {
  backend.route('GET', /^\/cymenia\/img\/([\w-]+)\.png$/, (req, res, m) => {
    res.writeHead(200, { 'Content-Type': 'image/png' });
    res.end(png(m[1]));
  });
  backend.route('GET', /^\/_socket$/, (req, res, m, body, url) => {
    const event = url.searchParams.get('event');
    reply(res, 200, arrived.filter((e) => !event || e.event === event));
  });
  backend.route('POST', /^\/_socket\/external_campaign$/, (req, res, m, body) => {
    const campaign = backend.data('cymenia-campaigns.json').find((c) => String(c.notificationId) === String(body && body.campaign));
    if (!campaign) return reply(res, 404, { error: 'unknown campaign ' + (body && body.campaign) });
    let sent = 0;
    for (const [socket, uuid] of clients) {
      if (body.uuid && body.uuid !== uuid) continue;
      socket.emit('external_campaign', { creative: { inApp: campaign } });
      sent++;
    }
    reply(res, sent ? 200 : 404, { sent });
  });
};

module.exports.attach = (backend, httpServer) => {
  const { Server } = require('socket.io');
  const io = new Server(httpServer);
  io.of((name, auth, next) => next(null, apiKeys(backend).includes(name.slice(1)))).on('connection', (socket) => {
    clients.set(socket, null);
    socket.on('disconnect', () => clients.delete(socket));
    socket.onAny((event, ...args) => {
      const ack = typeof args[args.length - 1] === 'function' ? args.pop() : null;
      const entry = { namespace: socket.nsp.name, client: socket.id, event, data: args.length ? args[0] : null, at: Date.now() };
      arrived.push(entry);
      if (event === 'init') {
        const sent = args[0] || {};
        entry.reply = { uuid: sent.uuid || crypto.randomUUID(), usid: sent.usid || crypto.randomUUID(), sid: sent.sid || crypto.randomUUID() };
        clients.set(socket, entry.reply.uuid);
      } else if (ack) {
        entry.reply = { event, received: arrived.filter((e) => e.event === event).length };
      }
      if (ack) ack(entry.reply);
    });
  });
};
