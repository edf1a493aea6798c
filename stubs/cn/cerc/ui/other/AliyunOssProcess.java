// Stand-in for the summer framework's image process (cn.cerc.ui.other.AliyunOssProcess): the resize and quality
// that an image's address asks of the file store.
package cn.cerc.ui.other;

public class AliyunOssProcess {
    private int width;
    private int quality;

    public AliyunOssProcess setWidth(int width) {
        this.width = width;
        return this;
    }

    public AliyunOssProcess setQuality(int quality) {
        this.quality = quality;
        return this;
    }

    /** The address of the image with the process. */
    public String apply(String url) {
        return url + (url.contains("?") ? "&" : "?") + String.format("x-oss-process=image/resize,w_%d/quality,q_%d", width, quality);
    }
}
