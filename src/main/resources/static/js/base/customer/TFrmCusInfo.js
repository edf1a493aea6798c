// TFrmCusInfo: the footer's 生效 (1) and 撤销 (0) send the ticked customers to TFrmCusInfo.updateStatus.
function updateFinish(status) {
    var form = document.getElementById('form3');
    document.getElementById('newStatus').value = status;
    form.action = 'TFrmCusInfo.updateStatus';
    form.submit();
}
