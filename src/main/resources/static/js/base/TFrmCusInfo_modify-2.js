// TFrmCusInfo.append and .modify: the customer's form.
var cusDisabled = false;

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

// Without the right to change, the form is read only; only a super user sets the price level.
function pageMain(modifyCompetence, disable, superUser) {
    cusDisabled = disable;
    var form = document.getElementById('modify');
    if (form && !modifyCompetence)
        form.querySelectorAll('input, select, textarea').forEach(function (item) { item.disabled = true; });
    var level = document.getElementById('OutUPLevel_');
    if (level && !superUser)
        level.disabled = true;
}

// 停用 / 启用 the customer.
function enableCus() {
    location.href = 'TFrmCusInfo.stopOrEable?code=' + encodeURIComponent(document.getElementById('code').value)
        + '&forbid=' + cusDisabled;
}
