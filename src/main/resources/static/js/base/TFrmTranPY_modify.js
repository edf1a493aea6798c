// TFrmTranPY.modify: a price-change notice (调价通知单). In a draft (status 0) a change of the head leaves it unsaved.
function page_main(status) {
    if (status !== '0')
        return;
    document.querySelectorAll('#search input').forEach(function (input) {
        input.addEventListener('change', function () { tranChanged = true; });
    });
}
