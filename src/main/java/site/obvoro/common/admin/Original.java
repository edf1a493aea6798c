package site.obvoro.common.admin;

/** The application variants (the setting app.original). */
public enum Original {
    OBVORO, CSM, CSP, FPL;

    public static Original getOriginal(String name) {
        for (Original item : values()) {
            if (item.name().equalsIgnoreCase(name)) {
                return item;
            }
        }
        return OBVORO;
    }
}
