package app.referral;

import com.google.gson.reflect.TypeToken;

import java.util.Map;

import org.torladex.vpn.app.incognitovpn.ui.referral.ReferralSuccessActivity;

/**
 * Type token for reading a JSON object into a map of strings.
 * <p>
 * see ReferralSuccessActivity
 */
public class ReferralMapTypeToken extends TypeToken<Map<String, String>> {

    /**
     * Fixes Map<String, String> as the type Gson reads; the activity argument is not kept.
     */
    public ReferralMapTypeToken(ReferralSuccessActivity activity) {
    }
}
