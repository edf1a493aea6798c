package site.obvoro.common.core;

/** The names of the pickers that a field can open. */
public class DialogConfig {

    public static String showCusDialog() {
        return "showCusDialog";
    }

    public static String showsalesmanDialog() {
        return "showsalesmanDialog";
    }
}
