// 设置授权大类：勾选或取消一个大类即保存（见 ui.js 的 shareBrandMain）。
function page_main() {
    shareBrandMain('TFrmVineLinkReg.saveClassInfo', 'class1');
}
