// Push notifications: the images a push names, and crash reporting (the remote config's "rollbar").
//   GET  /push/images/<name>.png   a small PNG, its colour computed from the name (404 for other names)
//   POST /rollbar                  a Rollbar item; 200 {"err":0,"result":{"uuid"}} when the access token is
//                                  one of data/config-<appId>.json's rollbar tokens and the item has data.body,
//                                  401 for an unknown token, 422 for no item
//   GET  /rollbar                  the accepted items, oldest first (?level=... keeps one level)
const zlib = require('zlib');
const fs = require('fs');
const path = require('path');
const crypto = require('crypto');

function crc32(buf) {
  let c, crc = 0xffffffff;
  for (let n = 0; n < buf.length; n++) {
    c = (crc ^ buf[n]) & 0xff;
    for (let k = 0; k < 8; k++) c = c & 1 ? 0xedb88320 ^ (c >>> 1) : c >>> 1;
    crc = (crc >>> 8) ^ c;
  }
  return (crc ^ 0xffffffff) >>> 0;
}

function chunk(type, data) {
  const len = Buffer.alloc(4); len.writeUInt32BE(data.length);
  const td = Buffer.concat([Buffer.from(type), data]);
  const crc = Buffer.alloc(4); crc.writeUInt32BE(crc32(td));
  return Buffer.concat([len, td, crc]);
}

function png(rgb, size) {
  const ihdr = Buffer.alloc(13);
  ihdr.writeUInt32BE(size, 0); ihdr.writeUInt32BE(size, 4); ihdr[8] = 8; ihdr[9] = 2;
  const row = Buffer.concat([Buffer.from([0]), Buffer.concat(Array(size).fill(Buffer.from(rgb)))]);
  return Buffer.concat([Buffer.from([0x89, 0x50, 0x4e, 0x47, 0x0d, 0x0a, 0x1a, 0x0a]), chunk('IHDR', ihdr),
    chunk('IDAT', zlib.deflateSync(Buffer.concat(Array(size).fill(row)))), chunk('IEND', Buffer.alloc(0))]);
}

// A size x size PNG of one solid colour computed from the name (also the in-app art of inapp.js).
function namedPng(name, size) {
  return png(crypto.createHash('md5').update(name).digest().subarray(0, 3), size);
}

module.exports = function (backend) {
  backend.route('GET', /^\/push\/images\/([a-z0-9-]+)\.png$/, (req, res, m) => {
    res.writeHead(200, { 'Content-Type': 'image/png' });
    res.end(namedPng(m[1], 8));
  });

  const items = [];
  function tokens() {
    const all = new Set();
    for (const f of fs.readdirSync(path.join(__dirname, '..', 'data'))) {
      if (!/^config-.*\.json$/.test(f)) continue;
      const r = backend.data(f).rollbar || {};
      [r.token, r.warningToken].forEach((t) => t && all.add(t));
    }
    return all;
  }
  backend.route('POST', /^\/rollbar\/?$/, (req, res, m, body) => {
    const token = req.headers['x-rollbar-access-token'];
    const error = !tokens().has(token) ? [401, 'invalid access token']
      : !body || !body.data || !body.data.body ? [422, 'no item'] : null;
    res.writeHead(error ? error[0] : 200, { 'Content-Type': 'application/json' });
    if (error) return res.end(JSON.stringify({ err: 1, message: error[1] }));
    const uuid = crypto.randomUUID();
    items.push(Object.assign({ uuid, token }, body.data));
    res.end(JSON.stringify({ err: 0, result: { uuid } }));
  });
  backend.route('GET', /^\/rollbar\/?$/, (req, res, m, body, url) => {
    const level = url.searchParams.get('level');
    res.writeHead(200, { 'Content-Type': 'application/json' });
    res.end(JSON.stringify(items.filter((i) => !level || i.level === level)));
  });
};
module.exports.namedPng = namedPng;
