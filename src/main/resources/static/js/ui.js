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

// A code input whose text is cleared clears its hidden partner (the input named after it with a _name or _code).
function clearNearHidden() {
    document.querySelectorAll('input[type=text]').forEach(function (input) {
        input.addEventListener('change', function () {
            var hidden = input.nextElementSibling;
            if (input.value === '' && hidden && hidden.type === 'hidden')
                hidden.value = '';
        });
    });
}

// The part of jQuery that page scripts use: $(selector).val() reads an input's value, .val(value) sets it,
// .click(fn) runs fn on a click, .css(name, value) or .css({name: value}) sets styles; .closest(selector) and
// .find(selector) go to the nearest enclosing and the first inner element of the selector, $(element) wraps an
// element, .attr(name) reads an attribute, .on(event, fn) runs fn (this: the element) on the event, .show() and
// .hide() show and hide the element, .height() and .outerHeight(true) measure it (or the window); $(fn) runs fn
// once the page is read.
function $(selector) {
    if (typeof selector === 'function')
        return document.addEventListener('DOMContentLoaded', selector);
    var element = typeof selector === 'string' ? document.querySelector(selector) : selector;
    return {
        closest: function (sel) {
            return $(element ? element.closest(sel) : null);
        },
        find: function (sel) {
            return $(element ? element.querySelector(sel) : null);
        },
        attr: function (name) {
            return element ? element.getAttribute(name) : undefined;
        },
        click: function (fn) {
            return this.on('click', fn);
        },
        on: function (event, fn) {
            if (element)
                element.addEventListener(event, fn);
            return this;
        },
        height: function () {
            return element === window ? window.innerHeight : element ? element.offsetHeight : 0;
        },
        outerHeight: function (withMargin) {
            if (!element)
                return 0;
            var style = getComputedStyle(element);
            return element.offsetHeight + (withMargin ? parseFloat(style.marginTop) + parseFloat(style.marginBottom) : 0);
        },
        show: function () {
            return this.css('display', '');
        },
        hide: function () {
            return this.css('display', 'none');
        },
        css: function (name, value) {
            var styles = typeof name === 'object' ? name : { [name]: value };
            if (element)
                Object.keys(styles).forEach(function (key) {
                    element.style.setProperty(key, typeof styles[key] === 'number' ? styles[key] + 'px' : styles[key]);
                });
            return this;
        },
        val: function (value) {
            if (value === undefined)
                return element ? element.value : undefined;
            if (element)
                element.value = value;
            return this;
        }
    };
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
