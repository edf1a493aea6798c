// 会员的品牌授权页：勾选或取消一个品牌即保存（见 ui.js 的 shareBrandMain）。
function page_main() {
    shareBrandMain('TFrmVipCard.saveBrandInfo', 'brand');
}
