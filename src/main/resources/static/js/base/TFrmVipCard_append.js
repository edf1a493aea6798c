// 登记会员卡页：从天猫、淘宝、京东、工商商城导入会员。
var importShops = ['天猫', '淘宝', '京东', '工商商城'];

// 粘贴框先收起，点了平台才打开；粘进的收货信息即填入会员资料。
function indexHandle() {
    var info = document.getElementById('info');
    info.closest('li').hidden = true;
    info.addEventListener('input', function () {
        fillMember(info.value);
    });
}

// 打开第 n 个平台（1 天猫，2 淘宝，3 京东，4 工商商城）的粘贴框。
function showImportBox(n) {
    var info = document.getElementById('info');
    info.closest('li').hidden = false;
    document.querySelector('label[for=info]').textContent = '粘贴' + importShops[n - 1];
    info.focus();
}

// 收货信息（如“张三，86-13800000000，广东省 深圳市 南山区 科技园1号，518000”，项前可带“收货人：”之类）：
// 第一项为会员姓名，手机号为手机号码，省份选入省份，其余为详细地址，邮编不取。
function fillMember(text) {
    var parts = text.split(/[，,;；\s]+/).map(function (part) {
        return part.replace(/^[^：:]*[：:]/, '');
    }).filter(function (part) {
        return part && !/^\d{6}$/.test(part);
    });
    var mobile = parts.filter(function (part) { return /1\d{10}$/.test(part); })[0];
    var rest = parts.filter(function (part) { return part !== mobile; });
    if (mobile)
        document.getElementById('Phone_').value = mobile.slice(-11);
    if (rest.length)
        document.getElementById('Name_').value = rest.shift();
    var province = Array.from(document.getElementById('Area1_').options).filter(function (option) {
        return rest.length && option.value.indexOf(rest[0]) === 0;
    })[0];
    if (province) {
        document.getElementById('Area1_').value = province.value;
        rest.shift();
    }
    document.getElementById('Area5_').value = rest.join('');
}
