// The customer map (the AMap map service stands outside): the points that the box's data url lists, drawn by their
// longitude and latitude around the box's centre position, each named; and the device icons' hover.
function showHotMap(id) {
    var box = document.getElementById(id);
    fetch(box.dataset.url).then(function (resp) { return resp.json(); }).then(function (data) {
        if (!data.result) {
            box.textContent = data.message;
            return;
        }
        var centre = box.dataset.position.split(',').map(Number);
        var svg = '<svg viewBox="-50 -50 100 100" width="600" height="600" style="border:1px solid #ccc">';
        var rows = '';
        data.list.forEach(function (p) {
            var x = (Number(p.longitude) - centre[0]) * 2, y = (centre[1] - Number(p.latitude)) * 2;
            svg += '<circle cx="' + x + '" cy="' + y + '" r="0.8" fill="red"><title>' + p.name + '</title></circle>';
            rows += '<tr><td>' + p.name + '</td><td>' + p.address + '</td><td>' + p.longitude + ',' + p.latitude + '</td></tr>';
        });
        box.innerHTML = svg + '</svg><table class="grid">' + rows + '</table>';
    });
}

function initDeviceIcon(id) {
    var images = document.querySelectorAll('#' + id + ' img');
    if (images.length < 2)
        return;
    images[0].parentNode.addEventListener('mouseenter', function () {
        images[0].style.display = 'none';
        images[1].style.display = '';
    });
    images[0].parentNode.addEventListener('mouseleave', function () {
        images[0].style.display = '';
        images[1].style.display = 'none';
    });
}
