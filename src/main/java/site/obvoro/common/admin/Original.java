/*
 * Matches a name to a constant ignoring case, e.g. "csm" gives CSM. A null or unknown name falls
 * back to OBVORO.
 */
package site.obvoro.common.admin;

/** 应用的版本（设置 app.original） */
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
