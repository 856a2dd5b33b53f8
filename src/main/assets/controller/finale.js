// The night recap: everyone's score, rank and titles once the night is over.
function showRecap(box, m) {
  box.classList.remove("hidden");
  box.innerHTML = "<div>tonight</div>";
  var t = document.createElement("table");
  m.rows.forEach(function (r) {
    var tr = document.createElement("tr");
    tr.innerHTML = "<td>#" + r.rank + "</td><td></td><td>" + r.score + "</td><td class='note'>" + r.titles.map(esc).join(", ") + "</td>";
    tr.children[1].appendChild(sticker({ name: r.name, colorIndex: r.colorIndex }));
    t.appendChild(tr);
  });
  box.appendChild(t);
}
