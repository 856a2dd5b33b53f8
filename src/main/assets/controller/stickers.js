// Player stickers: a name chip in the player's colour, with their photo or cast face.
var STICKER_COLORS = ["#ff5fa2", "#b6ff4a", "#4ae3ff", "#ffe14a", "#ff9b4a", "#b08cff"];

function esc(s) {
  return String(s).replace(/[&<>"']/g, function (c) { return "&#" + c.charCodeAt(0) + ";"; });
}

function faceUrl(faceId) { return "/cast/h" + (faceId < 10 ? "0" : "") + faceId + ".webp"; }

function sticker(p, label) {
  var chip = document.createElement("span");
  chip.className = "chip";
  chip.style.background = STICKER_COLORS[(p.colorIndex || 0) % STICKER_COLORS.length];
  var src = p.avatarUrl || (p.faceId != null ? faceUrl(p.faceId) : null);
  if (src) {
    var img = document.createElement("img"); img.src = src;
    if (!p.avatarUrl) img.style.cssText = "object-fit: cover; object-position: left"; // a face sheet: its first frame, idle
    chip.appendChild(img);
  }
  chip.appendChild(document.createTextNode(label || p.name));
  return chip;
}
