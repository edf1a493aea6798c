// 会员卡列表页：清空经手人员的名称即清空其代码，查询不再限于该人员。
function page_main() {
    clearNearHidden();
}

// 会员卡列表页：年度积分清零先请用户确认。
function clearIntergral() {
    if (confirm('确定要将所有可用会员卡的积分清零吗？'))
        location.href = 'TFrmVipCard.clearIntegral';
}
