package site.obvoro.common.core;

/** File names. */
public class FileUtils {

    public enum ImageSuffix {
        JPG(".jpg"), JPEG(".jpeg"), PNG(".png");

        private final String suffix;

        ImageSuffix(String suffix) {
            this.suffix = suffix;
        }
    }

    /** The name ends with one of the suffixes (in any case). */
    public static boolean verifySuffix(String fileName, ImageSuffix... suffixes) {
        String name = fileName == null ? "" : fileName.toLowerCase();
        for (ImageSuffix suffix : suffixes) {
            if (name.endsWith(suffix.suffix)) {
                return true;
            }
        }
        return false;
    }
}
