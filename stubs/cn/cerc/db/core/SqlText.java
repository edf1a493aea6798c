// Stand-in for the summer framework's SQL text (cn.cerc.db.core.SqlText): a statement built in parts.
package cn.cerc.db.core;

public class SqlText {
    private final StringBuilder text = new StringBuilder();

    public SqlText add(String format, Object... args) {
        text.append(args.length > 0 ? String.format(format, args) : format).append(' ');
        return this;
    }

    public String text() {
        return text.toString().trim();
    }

    @Override
    public String toString() {
        return text();
    }
}
