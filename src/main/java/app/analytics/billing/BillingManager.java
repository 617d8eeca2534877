package app.analytics.billing;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.text.TextUtils;
import android.util.Log;

import c.b.a.a.b_2;
import c.b.a.a.c_2;
import c.b.a.a.d_2;
import c.b.a.a.e_2;
import c.b.a.a.f_2;
import c.b.a.a.h_2;
import c.b.a.a.s;
import c.b.a.a.u;
import c.b.a.a.v;
import c.b.a.a.w;
import c.b.a.a.x;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Connects the billing client, queries in-app and subscription purchases, checks signatures and
 * hands the results on. The listener must be a BillingManager2, because reconnect and
 * onPurchasesUpdated2 cast it.
 */
public class BillingManager implements c.b.a.a.g_2 {

    /**
     * Holds the verified purchases. onQueryPurchasesResult clears it before each new result is
     * added.
     */
    public final List<f_2> purchases = new ArrayList<f_2>();
    public final Activity activity;
    public final Listener listener;
    public c.b.a.a.a billingClient;
    public boolean connected;
    /**
     * Stays -1 until a setup callback arrives, then holds the last setup response code.
     */
    public int responseCode = -1;

    public BillingManager(Activity activity, final Listener listener) {
        Log.d("g", "Creating Billing client.");
        this.activity = activity;
        this.listener = listener;
        if (activity != null) {
            this.billingClient = new b_2(true, this.activity, this);
        } else {
            throw new IllegalArgumentException("Please provide a valid Context.");
        }
    }

    public static void notifyListener(c.b.a.a.i listener, e_2 billingResult, List list) {
        listener.a(billingResult, list);
    }

    public boolean areSubscriptionsSupported2() {
        b_2 client = (b_2) billingClient;
        // Any nonzero code counts as unsupported. Callers check only for 0.
        int responseCode = (!client.c() ? s.k : client.h ? s.j : s.h).a;
        if (responseCode != 0) {
            Log.w("g", "areSubscriptionsSupported() got an error response: " + responseCode);
        }
        return responseCode == 0;
    }

    public void launchPurchaseFlow(String oldSku, final h_2 skuDetails, String replacementSku) {
        Log.d("g", "Launching in-app purchase flow. Replace old SKU? " + (oldSku != null));
        d_2.a params = d_2.a();
        params.b(skuDetails);

        // The replacement is applied only when both SKUs are given. Otherwise this is a plain
        // purchase.
        if (oldSku != null && replacementSku != null) {
            params.a = oldSku;
            params.b = replacementSku;
        }
        billingClient.a(activity, params.a());
    }

    public void queryPurchases2() {
        final long newTime = System.currentTimeMillis();
        f_2.a purchasesResult = billingClient.b("inapp");
        Log.i("g", "Querying purchases elapsed time: " + (System.currentTimeMillis() - newTime) + "ms");

        if (areSubscriptionsSupported2()) {
            final f_2.a subscriptionResult = billingClient.b("subs");
            Log.i("g", "Querying purchases and subscriptions elapsed time: " + (System.currentTimeMillis() - newTime) + "ms");
            Log.i("g", "Querying subscriptions result code: " + subscriptionResult.b.a);

            if (subscriptionResult.b.a == 0) {
                // If either list is null, the whole subscription result replaces the in-app one,
                // including its result code.
                if (purchasesResult.a != null && subscriptionResult.a != null)
                    purchasesResult.a.addAll(subscriptionResult.a);
                else
                    purchasesResult = subscriptionResult;
            } else {
                Log.e("g", "Got an error response trying to query subscription purchases");
            }
        } else if (purchasesResult.b.a == 0) {
            Log.i("g", "Skipped subscription purchases query since they are not supported");
        } else {
            Log.w("g", "queryPurchases() got an error response code: " + purchasesResult.b.a);
        }

        // Always called, even after errors, so the listener hears about failures through
        // onQueryFailed.
        onQueryPurchasesResult(purchasesResult);
    }

    public void querySkuDetails(final List<String> skus, String skuType, final c.b.a.a.i listener) {
        // A null skus list throws here, before the skuType check.
        final ArrayList<String> objects = new ArrayList<String>(skus);
        if (skuType == null) {
            throw new IllegalArgumentException("SKU type must be set");
        }
        ListenerWrapper wrapper = new ListenerWrapper(listener);
        b_2 client = (b_2) billingClient;
        // Every failing branch reports to the listener with a null list instead of throwing.
        if (!client.c()) {
            notifyListener(wrapper.delegate, s.k, null);
        } else if (TextUtils.isEmpty(skuType)) {
            c.e.a.d.f.g.b_2.g("BillingClient", "Please fix the input params. SKU type can't be empty.");
            notifyListener(wrapper.delegate, s.f, null);
        } else if (client.e(new w(client, skuType, objects, null, wrapper), 30000L, new x(wrapper)) == null) {
            // the query could not be scheduled; report based on the client state
            int clientState = client.a;
            e_2 result = clientState != 0 && clientState != 3 ? s.i : s.k;
            notifyListener(wrapper.delegate, result, null);
        }
    }

    public void reconnect() {
        ((BillingManager2)this.listener).queryActiveSubscriptions();
    }

    /**
     * Only purchases whose signature checks out are added. Any nonzero code, including 1 for a
     * cancel, reaches the listener as onQueryFailed.
     */
    public void onPurchasesUpdated2(e_2 billingResult, List<f_2> purchasesList) {
        boolean isValid;
        final int responseCode = billingResult.a;
        if (responseCode == 0) {
            if (purchasesList != null) {
                Iterator it = purchasesList.iterator();
                while (it.hasNext()) {
                    f_2 purchase = (f_2) it.next();
                    String originalJson = purchase.a;
                    String signature = purchase.b;

                    // An IOException counts as a failed check, so the purchase is skipped, not
                    // rethrown.
                    try {
                        isValid = PurchaseVerifier.verifyPurchase("BASE64_PUBLIC_KEY_PLACEHOLDER", originalJson, signature);
                    } catch (IOException e) {
                        Log.e("g", "Got an exception trying to validate a purchase: " + e);
                        isValid = false;
                    }

                    if (isValid) {
                        Log.d("g", "Got a verified purchase: " + purchase);
                        purchases.add(purchase);
                    } else {
                        Log.i("g", "Got a purchase: " + purchase + "; but signature is bad. Skipping...");
                    }
                }
            }
        } else if (responseCode == 1) {
            Log.i("g", "onPurchasesUpdated() - user cancelled the purchase flow - skipping");
        } else {
            Log.w("g", "onPurchasesUpdated() got unknown resultCode: " + responseCode);
        }

        final Listener listener = this.listener;
        // This is the accumulated list. Through onQueryPurchasesResult it holds only this result.
        // A direct call adds to whatever earlier calls left.
        final List<f_2> tokensList = purchases;
        BillingManager2 clientManager = (BillingManager2) listener;
        if (billingResult.a != 0) {
            clientManager.listener.onQueryFailed(BillingManager2.FailureReason.QueryPurchasesFailed, billingResult);
        } else {
            HashMap<String, f_2> rmt = new HashMap<>();
            if (tokensList != null && !tokensList.isEmpty()) {
                Iterator it = tokensList.iterator();
                while (it.hasNext()) {
                    final f_2 purchase = (f_2) it.next();
                    // When two purchases share a key, the later one wins.
                    rmt.put(purchase.b(), purchase);
                }
            }

            clientManager.listener.onPurchasesQueried(rmt);
        }

    }

    public final void onQueryPurchasesResult(f_2.a result) {
        if (billingClient != null && result.b.a == 0) {
            Log.d("g", "Query inventory was successful.");
        } else {
            Log.w("g", "Billing client was null or result code (" + result.b.a + ") was bad - quitting");
        }

        // Cleared first so the list reflects only the latest query.
        purchases.clear();
        onPurchasesUpdated2(result.b, result.a);
    }

    /**
     * Client state is 1 while connecting and 3 once closed. It is set back to 0 when binding
     * fails. onSetupFinished runs after every setup outcome, not just a successful one.
     */
    public void startConnection(final Runnable onSetupFinished) {
        c_2 stateListener = new c_2() {
            @Override
            public void a(e_2 billingResult) {
                int responseCode = billingResult.a;

                Log.d("g", "Setup finished. Response code: " + responseCode);

                // Recorded even on failure. connected only ever becomes true here and is never set
                // back to false.
                BillingManager.this.responseCode = responseCode;

                if (responseCode == 0) {
                    connected = true;
                }

                if (onSetupFinished != null) {
                    onSetupFinished.run();
                }
            }
        };

        b_2 client = (b_2) billingClient;
        if (client.c()) {
            c.e.a.d.f.g.b_2.d("BillingClient", "Service connection is valid. No need to re-initialize.");
            stateListener.a(s.j);
        } else {
            int clientState = client.a;
            if (clientState == 1) {
                c.e.a.d.f.g.b_2.g("BillingClient", "Client is already in the process of connecting to billing service.");
                stateListener.a(s.c_4);
            } else if (clientState == 3) {
                c.e.a.d.f.g.b_2.g("BillingClient",
                        "Client was already closed and can't be reused. Please create another instance.");
                stateListener.a(s.k);
            } else {
                // Set before binding so a second call in the meantime takes the "already
                // connecting" branch.
                client.a = 1;

                // register the purchases-updated receiver once
                u broadcastManager = client.d;
                v receiver = broadcastManager.b;
                Context context = broadcastManager.a;
                IntentFilter filter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
                // receiver.b keeps the same receiver from being registered twice.
                if (!receiver.b) {
                    context.registerReceiver(receiver.c_4.b, filter);
                    receiver.b = true;
                }

                c.e.a.d.f.g.b_2.d("BillingClient", "Starting in-app billing setup.");
                client.g = client.new a(stateListener, null);

                // bind to the Play Store billing service
                Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
                intent.setPackage("com.android.vending");
                List<ResolveInfo> services = client.e.getPackageManager().queryIntentServices(intent, 0);
                // Only the first matching service is used, and only if its package is
                // com.android.vending.
                if (services != null && !services.isEmpty()) {
                    ServiceInfo serviceInfo = services.get(0).serviceInfo;
                    if (serviceInfo != null) {
                        String packageName = serviceInfo.packageName;
                        String className = serviceInfo.name;
                        if ("com.android.vending".equals(packageName) && className != null) {
                            ComponentName component = new ComponentName(packageName, className);
                            Intent explicitIntent = new Intent(intent);
                            explicitIntent.setComponent(component);
                            explicitIntent.putExtra("playBillingLibraryVersion", client.b);
                            // On success, stateListener is not called here. It was handed to
                            // client.g above.
                            if (client.e.bindService(explicitIntent, client.g, 1)) {
                                c.e.a.d.f.g.b_2.d("BillingClient", "Service was bonded successfully.");
                                return;
                            }
                            c.e.a.d.f.g.b_2.g("BillingClient", "Connection to Billing service is blocked.");
                        } else {
                            c.e.a.d.f.g.b_2.g("BillingClient", "The device doesn't have valid Play Store.");
                        }
                    }
                }

                // Every failed bind path ends here. The state goes back to 0 so a later call can
                // retry, and the listener gets s.b.
                client.a = 0;
                c.e.a.d.f.g.b_2.d("BillingClient", "Billing service unavailable on device.");
                stateListener.a(s.b);
            }
        }
    }

    /**
     * Marker type. Implementations are cast to BillingManager2.
     */
    public interface Listener {
    }
}
