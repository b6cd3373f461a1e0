// The chat bot's page (the bot service is not here): the plain page the bot screen loads.
module.exports = function (backend) {
  const fs = require('fs');
  const path = require('path');
  backend.route('GET', /^\/bot$/, (req, res) => {
    res.writeHead(200, { 'Content-Type': 'text/html; charset=utf-8' });
    res.end(fs.readFileSync(path.join(__dirname, '..', 'data', 'bot.html')));
  });
};
