package app.ui.util;

import android.app.Activity;
import android.os.CountDownTimer;

/**
 * Times the centered message that AppUtils.showMessage shows: while it runs, the message's
 * activity is held; it ends with the countdown.
 */
public final class ToastCountdown extends CountDownTimer {
    public final boolean centerText;
    public final Activity activity;

    public ToastCountdown(long millisInFuture, long countDownInterval, boolean centerText, Activity activity) {
        super(millisInFuture, countDownInterval);
        this.centerText = centerText;
        this.activity = activity;
    }

    @Override
    public void onTick(long millisUntilFinished) {
    }

    @Override
    public void onFinish() {
    }
}
