/*
 * Fixed-size list of two subscription product ids; Arrays.asList rejects add and remove.
 */
package app.analytics.billing;

import java.util.Arrays;
import java.util.List;

public class SubscriptionSkus {
    public static final List<String> subscriptionIds = Arrays.asList("vpn_subs_monthly", "vpn_subs_yearly");
}
