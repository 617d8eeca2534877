/*
 * Lets the user type a gift-card code and redeem it. A text watcher keeps the field in upper-case
 * groups of four separated by hyphens. Tapping redeem with an empty code reveals errorText, which
 * the watcher hides again once anything is typed. Otherwise a loading dialog is shown and
 * signInWithToken runs on a background thread, with this activity and the dialog handed to
 * GiftCardCallback.
 */
package org.torladex.vpn.app.incognitovpn.ui.purchase;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.analytics.AnalyticsEvents;
import app.ui.purchaseresult.GiftCardCallback;
import app.ui.util.LoadingDialog;
import app.hermes.HermesStorage;
import app.util.AppUtils;

import org.torladex.vpn.app.incognitovpn.R;

public class RedeemGiftCardActivity extends AppCompatActivity implements View.OnClickListener {
    public EditText codeInput;
    public TextView redeemButton;
    public TextView errorText;

    public static void start(Context context) {
        context.startActivity(new Intent(context, RedeemGiftCardActivity.class));

        // purchase flow logging
        AnalyticsEvents.logPurchaseItemSelect("GiftCard", "");
    }

    /**
     * Static accessor, so code that holds only the activity instance can reach its error view.
     */
    public static TextView getErrorText(RedeemGiftCardActivity activity) {
        return activity.errorText;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gift_card_redeem);

        // bind views
        codeInput = findViewById(R.id.codeInput);
        redeemButton = findViewById(R.id.redeemButton);
        errorText = findViewById(R.id.errorText);

        redeemButton.setOnClickListener(this);

        // bind change listener
        codeInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) { }
            @Override
            public void afterTextChanged(Editable editable) {
                if (editable.length() > 0 && errorText.getVisibility() == View.VISIBLE) {
                    errorText.setVisibility(View.GONE);
                }

                // auto format .. ---- ---- ---- ---- .. input
                String origin = editable.toString();
                int len = origin.length();
                // The capacity leaves room for one hyphen per four characters, plus one.
                StringBuffer newVal = new StringBuffer(len / 4 + 1 + len);
                // Non-alphanumeric characters, including earlier hyphens, are dropped and the
                // hyphens are rebuilt. A hyphen follows every fourth kept character unless that
                // character is the last of the input. Example: "abcd1" gives "ABCD-1", while
                // "abcd" stays "ABCD" with no trailing hyphen.
                for (int i = 0, part = 0; i < len; i++) {
                    char ch = origin.charAt(i);
                    if (Character.isLetterOrDigit(ch)) {
                        newVal.append(Character.toUpperCase(ch));
                        part++;
                    }
                    if (part == 4 && i < len - 1) {
                        newVal.append("-");
                        part = 0;
                    }
                }

                String formatted = newVal.toString();
                // replace fires this watcher again with the formatted text. That second pass
                // reproduces the same string, for example "ABCD-1" to "ABCD-1", so this equality
                // check is what ends the recursion.
                if (!origin.equals(formatted)) {
                    editable.replace(0, editable.length(), newVal.toString());
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Because of the trim, a code made only of whitespace counts as empty.
        String code = codeInput.getText().toString().trim();
        if (code.isEmpty()) {
            errorText.setVisibility(View.VISIBLE);
            return;
        }

        // prompt loading dialog
        final LoadingDialog loadingDialog = new LoadingDialog(RedeemGiftCardActivity.this);
        loadingDialog.show();

        // do it in asynchronous thread
        new Thread(() -> {
            // refresh subscription
            HermesStorage hermes = HermesStorage.getInstance(RedeemGiftCardActivity.this);
            AppUtils.signInWithToken(hermes, code, new GiftCardCallback(RedeemGiftCardActivity.this, loadingDialog));
        }).start();
    }
}
