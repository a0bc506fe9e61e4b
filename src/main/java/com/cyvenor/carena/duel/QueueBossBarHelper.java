/*
 * Formats queue waiting time for a boss bar and computes how full the bar is.
 */
package com.cyvenor.carena.duel;

public final class QueueBossBarHelper {

    private QueueBossBarHelper() {}

    public static String formatBossBarTime(int waitingSeconds) {
        int min = waitingSeconds / 60;
        int sec = waitingSeconds % 60;
        // 125 s gives "02:05"; beyond 99 minutes the minute part grows past two digits.
        return String.format("%02d:%02d", min, sec);
    }

    public static float computeBossBarProgress(int waitingSeconds) {
        // Fills linearly over two minutes, so 60 s gives 0.5, then stays full.
        return Math.min(1.0f, waitingSeconds / 120.0f);
    }
}
