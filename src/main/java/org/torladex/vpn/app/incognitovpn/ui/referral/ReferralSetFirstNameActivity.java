/*
 * Collects a first name for referral sharing and hands control back through a static callback. The
 * save button rejects blank input, then a background thread sends the name as the "fullname"
 * parameter. Back on the UI thread, handleSaveResult writes the name into the stored subscription
 * whatever the reply, finishes the screen and fires the pending callback once.
 */
package org.torladex.vpn.app.incognitovpn.ui.referral;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.hermes.Hermes;
import app.hermes.HermesStorage;
import app.model.Subscription;

import java.util.HashMap;

import org.torladex.vpn.app.incognitovpn.R;

public class ReferralSetFirstNameActivity extends AppCompatActivity {
    public static final String TAG = ReferralSetFirstNameActivity.class.getSimpleName();

    public TextView saveButton;
    public TextView errorText;

    public EditText firstNameInput;

    public HermesStorage session;

    /**
     * Static so the name screen can call back into whichever referral screen launched it. It is
     * set just before that screen starts, and cleared once the name is saved.
     */
    public static NameSavedCallback nameSavedCallback;

    public interface NameSavedCallback {
        void onNameSaved();
    }

    /**
     * A non-empty result counts as a failure but is only logged; the subscription still gets the
     * name and is persisted. The callback is copied to a local and the field is cleared before it
     * runs. So it fires at most once, and a callback that registers a new one is not wiped. The
     * screen finishes first, and the callback then starts the share chooser from the referral
     * screen that set it.
     */
    public static void handleSaveResult(ReferralSetFirstNameActivity activity, String result, String name) {
        if (result != null && result.length() > 0) {
            Log.d(TAG, "set fullname to " + name + " failed. Err: " + result);
        }
        Subscription subscription = activity.session.getSubscription();
        subscription.fullname = name;
        activity.session.setSubscription(subscription, true);

        activity.finish();
        NameSavedCallback callback = ReferralSetFirstNameActivity.nameSavedCallback;
        ReferralSetFirstNameActivity.nameSavedCallback = null;
        if (callback != null) {
            callback.onNameSaved();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_referral_first_name);

        session = HermesStorage.getInstance(this);

        // bind views
        saveButton = findViewById(R.id.saveButton);
        errorText = findViewById(R.id.errorText);

        firstNameInput = findViewById(R.id.firstNameInput);
        firstNameInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }
            @Override
            public void afterTextChanged(Editable editable) {
                if (editable.length() > 0 && errorText.getVisibility() == View.VISIBLE) {
                    errorText.setVisibility(View.GONE);
                }
            }
        });

        saveButton.setOnClickListener(v -> {
            final String name = firstNameInput.getText().toString().trim();
            if (name.length() == 0) {
                // The whitespace-only input is cleared before the error becomes visible. The
                // watcher therefore sees an empty field and leaves the error alone, while typing
                // any character later hides it.
                firstNameInput.setText("");
                errorText.setText(R.string.first_name_is_invalid);
                errorText.setVisibility(View.VISIBLE);
                return;
            }

            final ReferralSetFirstNameActivity activity = ReferralSetFirstNameActivity.this;
            new Thread(() -> {
                HashMap<String, String> params = new HashMap<>();
                params.put("fullname", name);

                String server = session.getSettings().getAuthToken();

                // do request
                final String result = Hermes.sendRequest(server, params);
                // Posted back to the UI thread because handleSaveResult finishes this activity and
                // fires a callback that starts another one.
                activity.runOnUiThread(() -> handleSaveResult(activity, result, name));
            }).start();
        });
    }
}
