// 会员卡充值页：调整积分 = 充值金额 × 积分率，取整。
function setValues() {
    var amount = parseFloat(document.getElementById('Amount_').value) || 0;
    var rate = parseFloat(document.getElementById('IntegralRate_').value) || 0;
    document.getElementById('Values_').value = Math.round(amount * rate);
}
