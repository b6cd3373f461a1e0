// The template creative page's script, shared by layout_small/medium/large.html (loaded by InAppWebView2).
// InAppWebView2 calls setUpCreative(base64 creative JSON, creativeConfig, "android") once the page has loaded; the
// page answers through the "Android" bridge of InAppLayout: onSetupCreativeCompleted, onPageLoaded (content and
// image ready), onActionButtonClicked(index), onClose, getImageUrl(url) and, on errors, onSetupCreativeFailed.
function decode(base64) {
  return decodeURIComponent(Array.prototype.map.call(atob(base64), function (c) {
    return '%' + ('0' + c.charCodeAt(0).toString(16)).slice(-2);
  }).join(''));
}

function setUpCreative(payload, config, platform) {
  var creative = JSON.parse(decode(payload));
  var template = creative.template || {};
  var html = template.html || {};
  var card = document.getElementById('card');
  if (config && config.backgroundColor) card.style.backgroundColor = config.backgroundColor;
  document.getElementById('close').onclick = function () { Android.onClose(); };
  document.getElementById('title').textContent = html.title || '';
  document.getElementById('text').textContent = html.text || '';
  var actions = document.getElementById('actions');
  ((template.actionSet || {}).items || []).forEach(function (item, index) {
    var button = document.createElement('button');
    button.textContent = item.name;
    button.onclick = function () { Android.onActionButtonClicked(index); };
    actions.appendChild(button);
  });
  var image = document.getElementById('image');
  if (html.image && html.image.url) {
    image.onload = function () { Android.onPageLoaded(); };
    image.onerror = function () { Android.onSetupCreativeFailed('ImageError', 'invalid_campaign_image'); };
    image.src = Android.getImageUrl(html.image.url) || html.image.url;
  } else {
    image.style.display = 'none';
    Android.onPageLoaded();
  }
  Android.onSetupCreativeCompleted();
}
