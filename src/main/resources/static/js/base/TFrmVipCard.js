// 会员卡列表页：年度积分清零先请用户确认。
function clearIntergral() {
    if (confirm('确定要将所有可用会员卡的积分清零吗？'))
        location.href = 'TFrmVipCard.clearIntegral';
}
