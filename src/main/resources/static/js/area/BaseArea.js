// The address areas of a form (Area1_ province .. Area4_ street).
// A new province clears the city, county and street below it; a new city the county and street.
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
                    item.value = '';
            });
        });
    });
}
