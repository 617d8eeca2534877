/*
 * Device helpers, where getAndroidId reads the ANDROID_ID value from the platform's secure
 * settings through the given context.
 */
package app.analytics;

import android.content.Context;
import android.provider.Settings;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.UUID;

public class DeviceIds {


    /**
     * Groups digits by thousands using the locale's separator. For example, 1234567 formats as
     * "1,234,567" in an English locale.
     */
    private static final DecimalFormat numberFormat = new DecimalFormat("#,###");

    private static final UUID EXAMPLE_1 = new UUID(-1301668207276963122L, -6645017420763422227L);
    private static final UUID EXAMPLE_2 = new UUID(-7348484286925749626L, -6083546864340672619L);
    private static final UUID EXAMPLE_3 = new UUID(1186680826959645954L, -5988876978535335093L);
    private static final UUID EXAMPLE_4 = new UUID(-2129748144642739255L, 8654423357094679310L);

    static final SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd");

    public static String getAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }



}
