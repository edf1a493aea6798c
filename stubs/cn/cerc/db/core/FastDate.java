// Stand-in for the summer framework's date value (cn.cerc.db.core.FastDate), written as yyyy-MM-dd.
package cn.cerc.db.core;

import java.time.LocalDate;
import java.time.LocalDateTime;

public class FastDate extends Datetime {

    public FastDate() {
        super(LocalDate.now().atStartOfDay());
    }

    public FastDate(String text) {
        super(new Datetime(text).asLocalDateTime().toLocalDate().atStartOfDay());
    }

    public FastDate(LocalDate date) {
        super(date.atStartOfDay());
    }

    @Override
    public FastDate inc(DateType type, int amount) {
        return (FastDate) super.inc(type, amount);
    }

    @Override
    protected Datetime create(LocalDateTime v) {
        return new FastDate(v.toLocalDate());
    }

    @Override
    public String toString() {
        return value.toLocalDate().toString();
    }
}
