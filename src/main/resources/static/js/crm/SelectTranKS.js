// 导入客诉单：把选中的客诉单号带回发起选择的页面（页脚“返回”所指的 proirPage）。
function backWith(params) {
    var url = document.querySelector('footer a').getAttribute('href');
    location.href = url + (url.indexOf('?') < 0 ? '?' : '&') + new URLSearchParams(params);
}

// 应收减少单（tb=RB）导入客诉单
function importKS(tbNo) {
    backWith({ksNo: tbNo});
}

// 其它单据：来源单别 fromTB、客诉单号 tbNo、目标单别 toTB
function shop_addTBNo(data) {
    backWith(data);
}
