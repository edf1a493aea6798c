// The editor of a bill (单据): its head is the form of the save button, its lines the rows of the grid (table#grid).
var tranChanged = false;

// In a draft (status 0) any change of the head or of a line leaves the bill unsaved.
function watchTranChanges(status) {
    if (Number(status) !== 0)
        return;
    document.querySelectorAll('#search input, #grid input').forEach(function (input) {
        input.addEventListener('change', function () { tranChanged = true; });
    });
}

// 保存: posts the bill to the url as a DataSet (request parameter data): the head's inputs that can be changed, and
// a row a line (序 It_ and the line's inputs); says the answer, and shows the bill again once saved.
function saveTran(url, button) {
    var head = {};
    button.form.querySelectorAll('input[name]:not([readonly]):not([type=hidden])').forEach(function (input) {
        head[input.name] = input.value;
    });
    var body = [];
    document.querySelectorAll('#grid tr[id^=tr]').forEach(function (tr) {
        var row = { It_: tr.cells[0].textContent.trim() };
        tr.querySelectorAll('input[name]').forEach(function (input) { row[input.name] = input.value; });
        body.push(row);
    });
    var data = new URLSearchParams();
    data.append('data', JSON.stringify({ head: head, body: body }));
    postJson(url, data);
}

// Posts to the url, says the answer ({result, message}), and shows the page again where it succeeded.
function postJson(url, data) {
    fetch(url, { method: 'POST', body: data })
        .then(function (response) { return response.json(); })
        .then(function (answer) {
            alert(answer.message);
            if (answer.result) {
                tranChanged = false;
                location.reload();
            }
        });
}

// 生效 / 撤销 (a submit button): asks first, and says so where the lines were changed and not saved.
function updateStatus() {
    if (!confirm(tranChanged ? '表格的修改尚未保存，确定不保存而继续吗？' : '确定要变更单据状态吗？'))
        event.preventDefault();
}

// 作废: asks, then submits the button's form with the button's value.
function cancelAlter(button) {
    if (!confirm('确定要作废此单据吗？'))
        return;
    var input = document.createElement('input');
    input.type = 'hidden';
    input.name = button.name;
    input.value = button.value;
    button.form.appendChild(input);
    button.form.submit();
}

// A date cell clicked: picks the date with the browser's calendar.
function selectDate(input) {
    input.type = 'date';
    if (input.showPicker)
        input.showPicker();
}

// A line's amount changed: the head's amount (Amount_) is the lines' total again, and the bill is not saved.
function onGridEdit() {
    var total = 0;
    document.querySelectorAll('#grid input[name=Amount_]').forEach(function (input) {
        total += Number(input.value) || 0;
    });
    document.getElementById('Amount_').value = total;
    tranChanged = true;
}

// 删除 of a line: asks, then posts its number (it) to the url.
function deleteAlter(url, it) {
    if (!confirm('确定要删除第 ' + it + ' 行吗？'))
        return;
    var data = new URLSearchParams();
    data.append('it', it);
    postJson(url, data);
}

// Saves the changed bill every sec seconds (0: never), by its save button.
function initTran(sec) {
    var button = document.querySelector('button[name=status][value=save]');
    if (button && Number(sec) > 0)
        setInterval(function () {
            if (tranChanged)
                button.click();
        }, Number(sec) * 1000);
}

// 同意 (1) / 拒签 (0) of the signer's line: keeps the bill, the line and the answer in the form (posted to the url
// by submitCheck), and opens the window of the sign-off remark (#checkRemarkHtml).
function workflowCheck(formId, url, tbNo, it, agree) {
    var form = document.getElementById(formId);
    form.querySelector('[name=flowTBNo]').value = tbNo;
    form.querySelector('[name=flowIt]').value = it;
    form.querySelector('[name=isAgree]').value = agree;
    document.getElementById('checkRemarkHtml').style.display = '';
}

// 确认 of the remark window: a refusal needs a remark; the sign-off is posted to the url with it.
function submitCheck(url) {
    var remark = document.getElementById('checkRemark').value.trim();
    var flowRemark = document.querySelector('input[name=flowRemark]');
    if (flowRemark.form.querySelector('[name=isAgree]').value === '0' && remark === '') {
        document.getElementById('checkMsg').textContent = '请输入拒签备注！';
        return;
    }
    flowRemark.value = remark;
    flowRemark.form.action = url;
    flowRemark.form.submit();
}
