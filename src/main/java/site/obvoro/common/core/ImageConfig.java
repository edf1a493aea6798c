/*
 * Returns fixed site-relative image paths under /images. FileIcon picks WORD, EXCEL, CAD or PDF by
 * file suffix, with PDF as its fallback. The device icons come in pairs of a plain image and a
 * hover image.
 */
package site.obvoro.common.core;

/** 各类文件的图标 */
public class ImageConfig {

    public static String WORD() {
        return "/images/word.png";
    }

    public static String PDF() {
        return "/images/pdf.png";
    }

    public static String EXCEL() {
        return "/images/excel.png";
    }

    public static String CAD() {
        return "/images/cad.png";
    }

    public static String Icon_TemplateConfig() {
        return "/images/template-config.png";
    }

    public static String Device_Pc() {
        return "/images/device-pc.png";
    }

    public static String Device_Pc_Hover() {
        return "/images/device-pc-hover.png";
    }

    public static String Device_Kanban() {
        return "/images/device-kanban.png";
    }

    public static String Device_Kanban_Hover() {
        return "/images/device-kanban-hover.png";
    }
}
