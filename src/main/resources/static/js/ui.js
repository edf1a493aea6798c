// The page functions that the forms' buttons and scripts call (part of the page stand-in).

// Submits the form of that id (to the action given, else its own), telling the page which action it is
// (request parameter opera).
function submitForm(formId, opera, action) {
    var form = document.getElementById(formId);
    if (action)
        form.action = action;
    var input = document.createElement('input');
    input.type = 'hidden';
    input.name = 'opera';
    input.value = opera || formId;
    form.appendChild(input);
    form.submit();
}

// A name input whose text is cleared clears its hidden code (the input before it, as a code-and-name field writes them).
function clearNearHidden() {
    document.querySelectorAll('input[type=text]').forEach(function (input) {
        input.addEventListener('change', function () {
            var hidden = input.previousElementSibling;
            if (input.value === '' && hidden && hidden.type === 'hidden')
                hidden.value = '';
        });
    });
}

// Ticks or unticks every box of that name as the box clicked.
function checkAll(box, name) {
    document.querySelectorAll('input[type=checkbox][name="' + name + '"]').forEach(function (item) {
        item.checked = box.checked;
    });
}

// A click on a grid row (not on a link or an input) ticks or unticks the row's box.
function trCheck() {
    document.querySelectorAll('table.grid tr').forEach(function (tr) {
        tr.addEventListener('click', function (e) {
            var box = tr.querySelector('input[type=checkbox]');
            if (box && e.target.tagName !== 'A' && e.target.tagName !== 'INPUT')
                box.checked = !box.checked;
        });
    });
}

// The page opens again at the place it was scrolled to.
function trPosition() {
    var key = 'scroll:' + location.pathname;
    window.scrollTo(0, Number(sessionStorage.getItem(key) || 0));
    window.addEventListener('beforeunload', function () {
        sessionStorage.setItem(key, String(window.scrollY));
    });
}

// Help sections of more than three lines show three until clicked.
function initSheetClamp() {
    document.querySelectorAll('section.help').forEach(function (section) {
        var lines = section.querySelectorAll('p');
        if (lines.length <= 3)
            return;
        lines.forEach(function (p, i) { if (i >= 3) p.hidden = true; });
        section.addEventListener('click', function () {
            lines.forEach(function (p) { p.hidden = false; });
        });
    });
}

// A picker window answers by posting {event, field, value}: the field of that id takes the value.
function responseListenEvent(target, name) {
    window.addEventListener('message', function (e) {
        if (e.data && e.data.event === name && document.getElementById(e.data.field))
            document.getElementById(e.data.field).value = e.data.value;
    });
}

// Posts the form that holds the ticked boxes (else the page's first form) to the action.
function postForm(action) {
    var box = document.querySelector('input[name=checkBoxName]');
    var form = box ? box.form : document.forms[0];
    form.action = action;
    form.submit();
}

// Downloads the export at the url.
function exportExcel(url) {
    location.href = url;
}

// Shows a note while the page works.
function showMsg(text) {
    var note = document.createElement('div');
    note.className = 'message';
    note.textContent = text;
    document.body.insertBefore(note, document.body.firstChild);
}

// Asks for the number of a cloud-warehouse corp, and hands it on as a row {CorpNo_}.
function showCsmCorpNoDialog(value, callback) {
    var corpNo = prompt('云仓帐套编号', value);
    if (corpNo)
        callback({ CorpNo_: corpNo });
}

// Posts the form to the action with the corp chosen (csmCorpNo).
function submitFinish(action, formId, row) {
    var form = document.getElementById(formId);
    var input = document.createElement('input');
    input.type = 'hidden';
    input.name = 'csmCorpNo';
    input.value = row.CorpNo_;
    form.appendChild(input);
    form.action = action;
    form.submit();
}

// The accounting subject picker of a grid row ("codeId,nameId": the ids of its code and name inputs): asks for the
// subject's code and puts it in the code input (this program keeps no chart of accounts to pick a name from).
function showAccountEditDialog(ids) {
    var code = document.getElementById(ids.split(',')[0]);
    var answer = prompt('会计科目代码', code.value);
    if (answer !== null)
        code.value = answer.trim();
}

// Puts the cursor in the input of that id, its text selected.
function setFocusSelect(id) {
    var input = document.getElementById(id);
    if (input) {
        input.focus();
        input.select();
    }
}

// 授权页（品牌、大类）：勾选或取消一项即送 url 保存（该项为参数 name，授权与否为 accredit），并显示其回复。
function shareBrandMain(url, name) {
    document.querySelectorAll('.block114 input[type=checkbox]').forEach(function (box) {
        box.addEventListener('change', function () {
            saveBrandInfo(url, name, box);
        });
    });
}

// 保存一项的授权与否；未成功时勾选复原
function saveBrandInfo(url, name, box) {
    var body = new URLSearchParams();
    body.append(name, box.value);
    body.append('accredit', box.checked ? 'true' : 'false');
    fetch(url, { method: 'POST', body: body })
        .then(function (response) { return response.text(); })
        .then(function (text) {
            if (text.indexOf('【' + box.value + '】') !== 0)
                box.checked = !box.checked;
            showMsg(text);
        });
}

// The rich-text editor of that field (CKEditor) takes the page's width.
function widthStyle(id) {
    CKEDITOR.instances[id].on('instanceReady', function (e) {
        e.editor.container.setStyle('width', '100%');
    });
}

// The pickers: clicking an input named by data-dialog="picker,field,..." asks for its value (for a code-and-name
// field first the code, into the hidden input before it), then for the value of each field named after the picker.
document.addEventListener('click', function (e) {
    var input = e.target.closest && e.target.closest('[data-dialog]');
    if (!input)
        return;
    var label = input.parentElement.querySelector('label');
    var title = label ? label.textContent.replace(/^\*/, '') : input.name;
    var asked = [[input, title]];
    var code = input.previousElementSibling;
    if (code && code.type === 'hidden')
        asked.unshift([code, title + '代码']);
    input.getAttribute('data-dialog').split(',').slice(1).forEach(function (id) {
        if (document.getElementById(id))
            asked.push([document.getElementById(id), id]);
    });
    asked.every(function (item) {
        var answer = prompt(item[1], item[0].value);
        if (answer !== null)
            item[0].value = answer.trim();
        return answer !== null;
    });
});
