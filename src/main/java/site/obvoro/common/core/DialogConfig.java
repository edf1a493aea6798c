/*
 * Each method returns a string equal to its own name, e.g. showYMDialog() gives "showYMDialog".
 * The lowercase s in showsalesmanDialog is part of the value.
 */
package site.obvoro.common.core;

/** 栏位可开启的选择窗口名称 */
public class DialogConfig {

    public static String showCusDialog() {
        return "showCusDialog";
    }

    public static String showsalesmanDialog() {
        return "showsalesmanDialog";
    }

    public static String showYMDialog() {
        return "showYMDialog";
    }

    public static String showDateDialog() {
        return "showDateDialog";
    }

    public static String showUserDialog() {
        return "showUserDialog";
    }

    public static String showBrandDialog() {
        return "showBrandDialog";
    }

    public static String showProductDialog() {
        return "showProductDialog";
    }
}
