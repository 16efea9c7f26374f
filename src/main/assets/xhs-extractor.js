(function () {
  var path = location.pathname;
  if (/^\/(captcha|verify|security)(\/|$)/.test(path)) return {state: 'verification'};
  if (/^\/(login|website-login)(\/|$)/.test(path)) return {state: 'signed_out'};
  if (!/^\/(explore|search_result|discovery\/item)\/[0-9a-fA-F]{24}\/?$/.test(path)) return {state: 'page'};
  var photos = [];
  document.querySelectorAll('img').forEach(function (img) {
    var src = img.currentSrc || img.src;
    if (/^https:\/\/([^\/]+\.xhscdn\.com|ci\.xiaohongshu\.com)\//.test(src) && photos.indexOf(src) < 0) photos.push(src);
  });
  return photos.length ? {state: 'captured', title: document.title, photos: photos} : {state: 'loading'};
})()
