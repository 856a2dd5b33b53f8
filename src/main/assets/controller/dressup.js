// Dress-up: a photo (scaled to a small JPEG the TV accepts) or one of the cast faces.
var AVATAR_SIDE = 512, AVATAR_BYTES = 46 * 1024;

function setupAvatar() {
  var face = document.getElementById("face");
  for (var i = 0; i < 24; i++) {
    var o = document.createElement("option"); o.value = i; o.textContent = "face " + (i + 1); face.appendChild(o);
  }
  document.getElementById("faceBtn").onclick = function () {
    send({ type: "avatar_upload", data: "", faceId: parseInt(face.value, 10) });
    document.getElementById("avatarNote").textContent = "face set.";
  };
  document.getElementById("photo").onchange = function (e) {
    var file = e.target.files[0]; if (!file) return;
    var img = new Image();
    img.onload = function () {
      var scale = Math.min(1, AVATAR_SIDE / Math.max(img.width, img.height));
      var c = document.createElement("canvas");
      c.width = Math.max(1, Math.round(img.width * scale)); c.height = Math.max(1, Math.round(img.height * scale));
      c.getContext("2d").drawImage(img, 0, 0, c.width, c.height);
      var data = "", q = 0.85;
      do { data = c.toDataURL("image/jpeg", q).split(",")[1]; q -= 0.15; } while (data.length * 3 / 4 > AVATAR_BYTES && q > 0.1);
      send({ type: "avatar_upload", data: data });
      document.getElementById("avatarNote").textContent = "photo sent.";
      URL.revokeObjectURL(img.src);
    };
    img.src = URL.createObjectURL(file);
  };
}
