// The page functions that the forms' buttons and scripts call (part of the page stand-in).

// Submits the form of that id, telling the page which action it is (request parameter opera).
function submitForm(formId, opera) {
    var form = document.getElementById(formId);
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

// The part of jQuery that page scripts use: $('#id').val(value) sets an input's value, .val() reads it.
function $(selector) {
    var element = document.querySelector(selector);
    return {
        val: function (value) {
            if (value === undefined)
                return element ? element.value : undefined;
            if (element)
                element.value = value;
            return this;
        }
    };
}
