// 设置品牌授权页：勾选或取消一个品牌即送 TFrmCusInfo.saveBrandInfo 保存，并显示其回复。

function page_main() {
    document.querySelectorAll('.block114 input[type=checkbox]').forEach(function (box) {
        box.addEventListener('change', function () {
            saveBrandInfo(box);
        });
    });
}

// 保存一个品牌的授权与否；未成功时勾选复原
function saveBrandInfo(box) {
    var body = new URLSearchParams();
    body.append('brand', box.value);
    body.append('accredit', box.checked ? 'true' : 'false');
    fetch('TFrmCusInfo.saveBrandInfo', { method: 'POST', body: body })
        .then(function (response) { return response.text(); })
        .then(function (text) {
            if (text.indexOf('【' + box.value + '】') !== 0)
                box.checked = !box.checked;
            showMsg(text);
        });
}
