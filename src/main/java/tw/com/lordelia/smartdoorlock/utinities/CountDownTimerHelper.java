/*
 * Keeps one static CountDownTimer shared by all callers. setCountDownTimer must run before start
 * or cancel do anything, because both skip a null timer. A later setCountDownTimer call replaces
 * the stored reference without cancelling the timer it held.
 */
package tw.com.lordelia.smartdoorlock.utinities;

import android.os.CountDownTimer;

public final class CountDownTimerHelper {
    private static CountDownTimer countDownTimer;

    private CountDownTimerHelper() {
        // Prevent instantiation
    }

    public static void setCountDownTimer(long millisInFuture, long countDownInterval) {
         countDownTimer = new CountDownTimer(millisInFuture, countDownInterval) {
             @Override
             public void onTick(long millisUntilFinished) {

             }

             @Override
             public void onFinish() {

             }
         };
    }

    public static void start() {
        if (countDownTimer != null) {
            countDownTimer.start();
        }
    }

    public static void cancel() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
    }
}
