// The jQuery face of the image viewer (viewerjs, window.Viewer): $(selector).viewer(options) opens the pictures
// inside each element in the viewer when one is clicked; a picture without the attribute that options.url names
// is shown from its own address.
$.fn.viewer = function (options) {
    var url = options.url;
    return this.each(function () {
        new Viewer(this, typeof url !== 'string' ? options : $.extend({}, options, {
            url: function (image) {
                return image.getAttribute(url) || image.src;
            }
        }));
    });
};
