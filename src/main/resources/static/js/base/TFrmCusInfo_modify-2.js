// TFrmCusInfo.append and .modify (TFrmCusInfo1.modify: a retail customer): the customer's form.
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

// The same for a retail customer.
function indexHandle(modifyCompetence, disable, superUser) {
    pageMain(modifyCompetence, disable, superUser);
}

// 停用 / 启用 the customer (through the form given, else TFrmCusInfo).
function enableCus(form) {
    location.href = (form || 'TFrmCusInfo') + '.stopOrEable?code=' + encodeURIComponent(document.getElementById('code').value)
        + '&forbid=' + cusDisabled;
}

// 停用 / 启用 the retail customer.
function enableCus1() {
    enableCus('TFrmCusInfo1');
}
