// FrmCusCare.append: dials the customer's number, and records the call by submitting the form.
function callPhoneNumber(mobile, formId) {
    var link = document.createElement('a');
    link.href = 'tel:' + mobile;
    link.click();
    submitForm(formId, 'call');
}
