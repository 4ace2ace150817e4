/*
 * Issues increasing long ids built from the local clock as a decimal YYYYMMDDhhmmss number times
 * 1000, with the low three digits used as a per-second counter. nextId is synchronized, so calls
 * on one instance run one at a time; lastTime belongs to each instance.
 */
package jp.gr.java_conf.siranet.biorhythm;

import java.util.Calendar;

public class UniqueIdGenerator {

    private long lastTime;

    private static long currentTimestamp() {
        Calendar now = Calendar.getInstance();
        // Each field gets its own decimal digits and the last three are left zero; for 14:07:09
        // the time part contributes 140709000.
        return now.get(Calendar.YEAR) * 10000000000000L +
               (now.get(Calendar.MONTH) + 1) * 100000000000L +
                now.get(Calendar.DAY_OF_MONTH) * 1000000000L +
                now.get(Calendar.HOUR_OF_DAY) * 10000000L +
                now.get(Calendar.MINUTE) * 100000L +
                now.get(Calendar.SECOND) * 1000L;
    }

    public UniqueIdGenerator() {
        lastTime = currentTimestamp();
    }

    public synchronized long nextId() {
        while (true) {
            long now = currentTimestamp();
            // A new second takes its zero-counter value. If the clock went back to an earlier
            // second, the loop sleeps 100 ms at a time until it catches up.
            if (now / 1000L != lastTime / 1000L) {
                try {
                    if (now >= lastTime) {
                        lastTime = now;
                        return now;
                    } else {
                        Thread.sleep(100);
                    }
                } catch (InterruptedException e) {
                }
            } else if (lastTime % 1000L < 999L) {
                return ++lastTime;
            } else {
                // Counter used up: the loop sleeps 1 ms at a time until the second changes.
                // Interrupts here and above are ignored, and the loop retries.
                try {
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                }
            }
        }
    }
}
