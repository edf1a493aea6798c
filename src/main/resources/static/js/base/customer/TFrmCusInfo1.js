// TFrmCusInfo1: the footer's 生效 (1) and 撤销 (0) send the ticked members to TFrmCusInfo1.updateStatus.
function updateFinish(status) {
    var form = document.getElementById('form2');
    document.getElementById('newStatus').value = status;
    form.action = 'TFrmCusInfo1.updateStatus';
    form.submit();
}
