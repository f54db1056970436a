/*
 * Turns a millisecond duration into zero-padded clock text for display. Each field is the total in
 * that unit minus what the next larger unit already covers, which gives the remainder.
 */
package com.bravevel.video.model

import java.util.concurrent.TimeUnit

object VideoUtils {
    /**
     * Gives hours:minutes:seconds, and the hours are not capped. For example, 3,725,000 ms is 1 h,
     * then 62 − 60 = 2 min, then 3725 − 3720 = 5 s, giving "01:02:05".
     */
    fun secToTime(totalMillis: Long): String {
        return String.format(
            "%02d:%02d:%02d",
            TimeUnit.MILLISECONDS.toHours(totalMillis),
            TimeUnit.MILLISECONDS.toMinutes(totalMillis) - TimeUnit.HOURS.toMinutes(
                TimeUnit.MILLISECONDS.toHours(
                    totalMillis
                )
            ),
            TimeUnit.MILLISECONDS.toSeconds(totalMillis) - TimeUnit.MINUTES.toSeconds(
                TimeUnit.MILLISECONDS
                    .toMinutes(totalMillis)
            )
        )
    }
    /**
     * Gives minutes:seconds only, and whole hours are dropped. For example, 3,725,000 ms gives
     * "02:05".
     */
    fun secToTime2(totalMillis: Long): String {
        return String.format(
            "%02d:%02d",
            TimeUnit.MILLISECONDS.toMinutes(totalMillis) - TimeUnit.HOURS.toMinutes(
                TimeUnit.MILLISECONDS.toHours(
                    totalMillis
                )
            ),
            TimeUnit.MILLISECONDS.toSeconds(totalMillis) - TimeUnit.MINUTES.toSeconds(
                TimeUnit.MILLISECONDS
                    .toMinutes(totalMillis)
            )
        )
    }
}
