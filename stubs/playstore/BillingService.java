/*
 * Stand-in for the Play Store's in-app billing service (com.android.vending.billing.IInAppBillingService),
 * the other program of the host that billing 4.0.0 binds to. It answers the transactions the app's billing
 * calls send: billing and subscriptions are supported; SKU details for the ids asked for that skus.json
 * beside this file has; owned subscriptions: none, unless a test's own call to own() gives one; and a buy
 * request completes no purchase but answers USER_CANCELED.
 */
package playstore;

import android.os.Binder;
import android.os.Bundle;
import android.os.Parcel;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public final class BillingService extends Binder {
    final ArrayList<String> skus = new ArrayList<>(), purchases = new ArrayList<>(), signatures = new ArrayList<>();

    /** Only a test calls this: from then on the store reports that subscription as owned. */
    public void own(String sku, String purchaseJson, String signature) {
        skus.add(sku);
        purchases.add(purchaseJson);
        signatures.add(signature);
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
        // every call: interface token, API version, package name, then its own arguments
        data.enforceInterface("com.android.vending.billing.IInAppBillingService");
        data.readInt();
        data.readString();
        Bundle answer = new Bundle();
        switch (code) {
            case 1: // isBillingSupported
            case 10: // isBillingSupportedExtraParams
                reply.writeNoException();
                reply.writeInt(0);
                return true;
            case 2: // getSkuDetails
            case 901: // getSkuDetailsExtraParams
                data.readString();
                answer.putStringArrayList("DETAILS_LIST", details(data.readTypedObject(Bundle.CREATOR).getStringArrayList("ITEM_ID_LIST")));
                break;
            case 4: // getPurchases
            case 11: // getPurchasesExtraParams
                boolean subs = "subs".equals(data.readString());
                answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", subs ? skus : new ArrayList<>());
                answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", subs ? purchases : new ArrayList<>());
                answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", subs ? signatures : new ArrayList<>());
                break;
            case 3: // getBuyIntent
            case 8: // getBuyIntentExtraParams
                answer.putInt("RESPONSE_CODE", 1);
                break;
            default:
                return false;
        }
        reply.writeNoException();
        reply.writeTypedObject(answer, 0);
        return true;
    }

    static ArrayList<String> details(ArrayList<String> ids) {
        ArrayList<String> found = new ArrayList<>();
        try (InputStream in = BillingService.class.getResourceAsStream("skus.json")) {
            JSONArray all = new JSONArray(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            for (int i = 0; i < all.length(); i++) {
                if (ids.contains(all.getJSONObject(i).getString("productId"))) {
                    found.add(all.getJSONObject(i).toString());
                }
            }
        } catch (IOException | JSONException e) {
            throw new IllegalStateException(e);
        }
        return found;
    }
}
