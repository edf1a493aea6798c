// TFrmCusInfo.append and .modify: the customer's form.
var cusDisabled = false;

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
