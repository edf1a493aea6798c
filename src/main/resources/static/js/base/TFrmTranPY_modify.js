// TFrmTranPY.modify: a price-change notice (调价通知单).
function page_main(status) {
    watchTranChanges(status);
}
