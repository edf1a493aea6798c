// 修改会员卡页：优惠方式建档后不可直接变更（换卡才可），只勾上会员卡的那一种（type 0 积分优惠，1 打折优惠）。
function chkRadType(type) {
    ['RadType1', 'RadType2'].forEach(function (id, i) {
        var radio = document.getElementById(id);
        radio.checked = i == type;
        radio.disabled = true;
    });
}

// 没有修改权限时，会员资料只可看不可改。
function indexHandle(modifyCompetence) {
    if (!modifyCompetence)
        document.getElementById('modify').querySelectorAll('input, select, textarea').forEach(function (item) {
            item.disabled = true;
        });
}
