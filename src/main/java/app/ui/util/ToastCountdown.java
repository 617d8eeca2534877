/*
 * A CountDownTimer that runs for millisInFuture in countDownInterval steps; its tick and finish
 * callbacks do nothing, and only the two timings reach the timer.
 */
package app.ui.util;

import android.app.Activity;
import android.os.CountDownTimer;

/**
 * The countdown AppUtils.showMessage starts beside a centered message.
 */
public final class ToastCountdown extends CountDownTimer {
    public ToastCountdown(long millisInFuture, long countDownInterval, boolean centerText, Activity activity) {
        super(millisInFuture, countDownInterval);
    }

    @Override
    public void onTick(long millisUntilFinished) {
    }

    @Override
    public void onFinish() {
    }
}
