// 会员卡充值页：调整积分 = 充值金额 × 积分率，取整。
function setValues() {
    var amount = parseFloat(document.getElementById('Amount_').value) || 0;
    var rate = parseFloat(document.getElementById('IntegralRate_').value) || 0;
    document.getElementById('Values_').value = Math.round(amount * rate);
}

// 登记、换卡页：优惠方式 type 为 0 积分优惠（积分率、积分兑换率），1 打折优惠（折扣率）。勾上其圆钮，记入隐藏的
// disAcountType 随表单送出，另一种的率不可填；点另一个圆钮即换成那一种。
function chkRadType(type) {
    document.getElementById('disAcountType').value = type;
    ['RadType1', 'RadType2'].forEach(function (id, i) {
        var radio = document.getElementById(id);
        radio.checked = i == type;
        radio.onclick = function () { chkRadType(i); };
    });
    ['IntegralRate_', 'Exchange_'].forEach(function (id) { document.getElementById(id).readOnly = type != 0; });
    document.getElementById('Discount_').readOnly = type != 1;
}
