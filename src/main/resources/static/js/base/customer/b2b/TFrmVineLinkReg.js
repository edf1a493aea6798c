// 下游商家管理：页脚的按钮把勾选的互联卡送到其动作（移动所在区域、加入客户资料）。
function submitAction(action) {
    var form = document.getElementById('form2');
    form.action = action;
    form.submit();
}

// 手机版的卡片：点击卡片（链接、勾选框以外之处）即勾选或取消其勾选框。
function blockCheck() {
    $('.chunk .card').on('click', function (e) {
        if (!$(e.target).is('a, input'))
            $(this).find('input[type=checkbox]').prop('checked', function (i, checked) {
                return !checked;
            });
    });
}
