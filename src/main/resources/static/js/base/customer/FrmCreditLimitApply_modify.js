// TFrmCusCreditLimit.creditApplyModify: a credit limit application (信用额度申请单).

function page_main(status) {
    watchTranChanges(status);
}

// 增加: asks for the new line's dates, amount and remark, and adds it.
function appendBody() {
    var startDate = prompt('生效日期（yyyy-MM-dd）', new Date().toISOString().substring(0, 10));
    if (startDate === null)
        return;
    var endDate = prompt('失效日期（yyyy-MM-dd）', '');
    if (endDate === null)
        return;
    var amount = prompt('信用金额', '0');
    if (amount === null)
        return;
    var remark = prompt('备注', '') || '';
    location.href = 'TFrmCusCreditLimit.creditApplyAppendBody?' + new URLSearchParams({
        startDate: startDate, endDate: endDate, amount: amount, remark: remark });
}

// 查看签核记录: the bill's sign-off record in a window of its own.
function showFlowRecord(tbNo) {
    window.open('TFrmCusCreditLimit.creditApplyShowFlowRecord?TBNo=' + encodeURIComponent(tbNo), '_blank',
        'width=640,height=480');
}
