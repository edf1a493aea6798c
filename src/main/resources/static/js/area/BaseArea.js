// The address areas of a form (Area1_ province .. Area4_ street).
// A new province fills the city list from table basearea (/services/BaseArea.getAreas) and empties the county and
// street lists; a new city fills the county list, a new county the street list.
function page_main() {
    var levels = ['Area1_', 'Area2_', 'Area3_', 'Area4_'];
    levels.forEach(function (id, i) {
        var select = document.getElementById(id);
        if (!select)
            return;
        select.addEventListener('change', function () {
            levels.slice(i + 1).forEach(function (below) {
                var item = document.getElementById(below);
                if (item)
                    item.innerHTML = '';
            });
            var next = document.getElementById(levels[i + 1]);
            if (!next || !select.value)
                return;
            var path = levels.slice(0, i + 1).map(function (above) {
                return document.getElementById(above).value;
            }).join('`');
            fetch('/services/BaseArea.getAreas', { method: 'POST', body: JSON.stringify({ head: { Parent_: path } }) })
                .then(function (resp) { return resp.json(); })
                .then(function (data) {
                    (data.body || []).forEach(function (row) {
                        next.add(new Option(row.Name_, row.Name_));
                    });
                });
        });
    });
}
