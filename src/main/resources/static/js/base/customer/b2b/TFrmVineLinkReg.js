// 下游商家管理：页脚的按钮把勾选的互联卡送到其动作（移动所在区域、加入客户资料）。
function submitAction(action) {
    var form = document.getElementById('form2');
    form.action = action;
    form.submit();
}
