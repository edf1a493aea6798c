/*
 * Picks an icon path from a file's suffix. Images serve as their own icon, and the listed office
 * and CAD suffixes map to ImageConfig paths.
 */
package site.obvoro.common.core.other;

import site.obvoro.common.core.ImageConfig;

/** 文件的图标，按其后缀 */
public class FileIcon {

    private static String suffix(String path) {
        // Takes the text from the last dot and lowercases it, e.g. "a.b.PNG" gives ".png". A path
        // with no dot gives "".
        return path.contains(".") ? path.substring(path.lastIndexOf('.')).toLowerCase() : "";
    }

    public static boolean isImage(String path) {
        return java.util.List.of(".jpg", ".jpeg", ".png", ".gif").contains(suffix(path));
    }

    /** 图片以其本身为图标 */
    public static String getIcon(String path) {
        if (isImage(path)) {
            return path;
        }
        return switch (suffix(path)) {
            case ".doc", ".docx" -> ImageConfig.WORD();
            case ".xls", ".xlsx" -> ImageConfig.EXCEL();
            case ".dwg" -> ImageConfig.CAD();
            // Any suffix not listed, including an empty one, falls back to the PDF icon.
            default -> ImageConfig.PDF();
        };
    }
}
