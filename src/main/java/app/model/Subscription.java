/*
 * Holds a subscription record from the server, either parsed from JSON with Gson or built for the
 * literal reply "subscription expired". It answers two questions about that record: which plan its
 * channel string maps to, and whether its expiry time still lies ahead.
 */
package app.model;

import android.util.Log;

import app.hermes.HermesException;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.util.HashMap;
import java.util.Map;

public class Subscription {
    public enum PlanType {
        /**
         * Bitcoin's label is "BitCoin", so a channel must match that exact spelling to map to
         * Bitcoin, because the lookup is case-sensitive.
         */
        Trial("Trial", false), GiftCard("GiftCard", false), GooglePlay("GooglePlay", true), AppStore("AppStore", true),
        CreditCard("CreditCard", true), Bitcoin("BitCoin", true);

        public String label;
        public boolean paid;

        PlanType(String label, boolean paid) {
            this.label = label;
            this.paid = paid;
        }
    }

    @SerializedName("fullname")
    public String fullname;

    @SerializedName("expiryAt")
    public long expiryAt;

    @SerializedName("channel")
    public String channel;

    @SerializedName("authToken")
    public String authToken;

    @SerializedName("referralCode")
    public String referralCode;

    public Subscription() { }

    public Subscription(String authToken, long expiryAt) {
        this.authToken = authToken;
        this.expiryAt = expiryAt;
    }

    /**
     * Filled once in the static block with each plan keyed by its label; getPlanType reads it.
     */
    public static Map<String, PlanType> planByLabel = new HashMap<>();
    static {
        planByLabel.put(PlanType.Trial.label, PlanType.Trial);
        planByLabel.put(PlanType.GiftCard.label, PlanType.GiftCard);
        planByLabel.put(PlanType.GooglePlay.label, PlanType.GooglePlay);
        planByLabel.put(PlanType.AppStore.label, PlanType.AppStore);
        planByLabel.put(PlanType.CreditCard.label, PlanType.CreditCard);
        planByLabel.put(PlanType.Bitcoin.label, PlanType.Bitcoin);
    }

    /**
     * The expired reply yields expiryAt -1, which isActive reports as inactive. Any parse failure
     * is logged and rethrown as HermesException carrying the raw value. A non-null authToken
     * replaces whatever token the JSON held.
     */
    public static Subscription parse(String value, String authToken) throws HermesException {
        if ("subscription expired".equalsIgnoreCase(value)) {
            return new Subscription(authToken, -1);
        } else {
            try {
                Subscription value2 = new Gson().fromJson(value, Subscription.class);
                if (authToken != null) {
                    value2.authToken = authToken;
                }
                return value2;
            } catch (Exception e) {
                Log.d("Hermes.Subscription", "parse: Subscription failed", e);
                throw new HermesException(value, e);
            }
        }
    }

    public PlanType getPlanType() {
        // A null or unrecognised channel, such as "Voucher", falls back to Trial.
        if (channel != null && planByLabel.containsKey(channel)) {
            return planByLabel.get(channel);
        } else {
            return PlanType.Trial;
        }
    }

    public boolean isActive() {
        // Zero means no expiry and counts as active. Any other value is compared with the wall
        // clock, so -1 is always in the past.
        if (expiryAt == 0) {
            return true;
        } else {
            return expiryAt > System.currentTimeMillis();
        }
    }

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }
}
