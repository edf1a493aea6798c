package site.obvoro.common.core.other;

import site.obvoro.common.core.ImageConfig;

/** The icon of a file, by its suffix. */
public class FileIcon {

    private static String suffix(String path) {
        return path.contains(".") ? path.substring(path.lastIndexOf('.')).toLowerCase() : "";
    }

    public static boolean isImage(String path) {
        return java.util.List.of(".jpg", ".jpeg", ".png", ".gif").contains(suffix(path));
    }

    /** A picture is its own icon. */
    public static String getIcon(String path) {
        if (isImage(path)) {
            return path;
        }
        return switch (suffix(path)) {
            case ".doc", ".docx" -> ImageConfig.WORD();
            case ".xls", ".xlsx" -> ImageConfig.EXCEL();
            case ".dwg" -> ImageConfig.CAD();
            default -> ImageConfig.PDF();
        };
    }
}
