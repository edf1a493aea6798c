/*
 * Issues 17-digit card numbers from the local time to the millisecond, each larger than the last
 * one issued in this JVM.
 */
package site.obvoro.crm.services;

import java.util.concurrent.atomic.AtomicLong;

/** 新会员卡号：建卡时刻（年月日时分秒毫秒）的 17 位数字，同一毫秒内顺延 */
public class VipCardCode {
    private static final AtomicLong last = new AtomicLong();

    public static String build() {
        long now = Long.parseLong(java.time.LocalDateTime.now().format(java.time.format.DateTimeFormatter.ofPattern("yyyyMMddHHmmssSSS")));
        // If last is N and now is N or less, N+1 is returned.
        return String.valueOf(last.updateAndGet(prev -> Math.max(prev + 1, now)));
    }
}
