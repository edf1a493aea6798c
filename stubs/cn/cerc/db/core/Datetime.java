// Stand-in for the summer framework's date-time value (cn.cerc.db.core.Datetime), written as yyyy-MM-dd HH:mm:ss.
package cn.cerc.db.core;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

public class Datetime implements Comparable<Datetime> {
    public enum DateType {
        Year, Month, Day
    }

    private static final DateTimeFormatter FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    protected LocalDateTime value;

    public Datetime() {
        this.value = LocalDateTime.now().withNano(0);
    }

    public Datetime(String text) {
        String s = text.trim().replace('T', ' ').replace('/', '-');
        if (s.length() <= 10)
            this.value = LocalDate.parse(s).atStartOfDay();
        else
            this.value = LocalDateTime.parse(s.length() == 16 ? s + ":00" : s.substring(0, 19), FORMAT);
    }

    protected Datetime(LocalDateTime value) {
        this.value = value;
    }

    public static Datetime zero() {
        return new Datetime(LocalDateTime.of(1, 1, 1, 0, 0));
    }

    public LocalDateTime asLocalDateTime() {
        return value;
    }

    public Datetime inc(DateType type, int amount) {
        LocalDateTime v = switch (type) {
            case Year -> value.plusYears(amount);
            case Month -> value.plusMonths(amount);
            case Day -> value.plusDays(amount);
        };
        return create(v);
    }

    protected Datetime create(LocalDateTime v) {
        return new Datetime(v);
    }

    /** No date: the zero date. */
    public boolean isEmpty() {
        return value.equals(zero().value);
    }

    /** The date's year, month (1-12), day ... */
    public int get(DateType type) {
        return switch (type) {
            case Year -> value.getYear();
            case Month -> value.getMonthValue();
            case Day -> value.getDayOfMonth();
        };
    }

    /** How many of the unit (days, months ...) this is after the other (negative: before it). */
    public long subtract(DateType type, Datetime other) {
        java.time.temporal.ChronoUnit unit = switch (type) {
            case Year -> java.time.temporal.ChronoUnit.YEARS;
            case Month -> java.time.temporal.ChronoUnit.MONTHS;
            case Day -> java.time.temporal.ChronoUnit.DAYS;
        };
        return unit.between(other.value, value);
    }

    public int getYear() {
        return value.getYear();
    }

    /** The start of the day. */
    public Datetime toDayStart() {
        return new Datetime(value.toLocalDate().atStartOfDay());
    }

    /** The end of the day. */
    public Datetime toDayEnd() {
        return new Datetime(value.toLocalDate().atTime(23, 59, 59));
    }

    public FastDate toMonthBof() {
        return new FastDate(value.toLocalDate().withDayOfMonth(1));
    }

    public FastDate toMonthEof() {
        return new FastDate(value.toLocalDate().withDayOfMonth(value.toLocalDate().lengthOfMonth()));
    }

    /** The year and month, yyyyMM. */
    public String getYearMonth() {
        return String.format("%04d%02d", value.getYear(), value.getMonthValue());
    }

    /** The date part, yyyy-MM-dd. */
    public String getDate() {
        return value.toLocalDate().toString();
    }

    public FastDate toFastDate() {
        return new FastDate(value.toLocalDate());
    }

    /** -1, 0 or 1: this is before, at or after the other. */
    @Override
    public int compareTo(Datetime o) {
        return Integer.signum(value.compareTo(o.value));
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Datetime && ((Datetime) o).value.equals(value);
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }

    @Override
    public String toString() {
        return value.format(FORMAT);
    }
}
