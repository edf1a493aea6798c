package site.obvoro.common.core;

/** The icons of the kinds of files. */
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
}
