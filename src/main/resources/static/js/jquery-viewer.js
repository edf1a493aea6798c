// The jQuery face of the image viewer (viewerjs, window.Viewer): $(selector).viewer(options) opens the pictures
// inside each element in the viewer when one is clicked.
$.fn.viewer = function (options) {
    return this.each(function () {
        new Viewer(this, options);
    });
};
