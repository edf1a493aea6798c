/*
 * Checks file names against the fixed image suffixes held in ImageSuffix, each stored in lowercase
 * with its leading dot.
 */
package site.obvoro.common.core;

/** 文件名称 */
public class FileUtils {

    public enum ImageSuffix {
        JPG(".jpg"), JPEG(".jpeg"), PNG(".png");

        private final String suffix;

        ImageSuffix(String suffix) {
            this.suffix = suffix;
        }
    }

    /** 名称以其中一个后缀结尾（不分大小写） */
    public static boolean verifySuffix(String fileName, ImageSuffix... suffixes) {
        // Null becomes an empty name, which matches no suffix. Lowering the case lets "A.PNG"
        // match PNG. Passing no suffixes returns false.
        String name = fileName == null ? "" : fileName.toLowerCase();
        for (ImageSuffix suffix : suffixes) {
            if (name.endsWith(suffix.suffix)) {
                return true;
            }
        }
        return false;
    }
}
