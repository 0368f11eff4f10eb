// The page's end of the native bridge: replies arrive in pieces and leave as one event each.
(function () {
  var pieces = Object.create(null);
  window.reserveNativeChunk = function (id, piece, final) {
    pieces[id] = (pieces[id] || '') + piece;
    if (!final) return;
    var text = pieces[id];
    delete pieces[id];
    window.dispatchEvent(new CustomEvent('reserve-native-reply', { detail: { id: id, reply: JSON.parse(text) } }));
  };
  window.reserveNativeLock = function () {
    pieces = Object.create(null);
    window.dispatchEvent(new Event('reserve-native-lock'));
  };
  window.addEventListener('reserve-native-back', function () {
    window.ReserveAndroid.closeApp();
  });
})();
