/*
 * Checks that a purchase payload carries a valid RSA signature under a Base64-encoded X.509 public
 * key. Missing inputs, signature Base64 that cannot be decoded, a failed check or an invalid key
 * all return false. A key spec that cannot be parsed throws IOException, and a missing algorithm
 * is rethrown unchecked.
 */
package app.analytics.billing;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

public class PurchaseVerifier {
    public static boolean verifyPurchase(String base64PublicKey,
                                         String signedData, String signature) throws IOException {
        // TextUtils.isEmpty treats null and "" alike, so either value in any argument returns
        // false before any crypto work.
        if (TextUtils.isEmpty(signedData)
                || TextUtils.isEmpty(base64PublicKey)
                || TextUtils.isEmpty(signature)
        ) {
            Log.w("h",
                    "Purchase verification failed: missing data.");
            return false;
        }

        PublicKey key;
        try {
            key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT)));
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        } catch (InvalidKeySpecException e) {
            String msg = "Invalid key specification: " + e;
            Log.w("h", msg);
            throw new IOException(msg);
        }
        byte[] signatureBytes;
        try {
            signatureBytes = Base64.decode(signature, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            Log.w("h", "Base64 decoding failed.");
            return false;
        }
        try {
            // SHA1withRSA hashes signedData with SHA-1 and checks a PKCS#1 v1.5 signature. The
            // bytes come from the default charset, UTF-8 on Android, so the payload must be the
            // exact string that was signed.
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(key);
            sig.update(signedData.getBytes());
            if (!sig.verify(signatureBytes)) {
                Log.w("h", "Signature verification failed.");
                return false;
            }
            return true;
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        } catch (InvalidKeyException e) {
            Log.w("h", "Invalid key specification.");
        } catch (SignatureException e) {
            Log.w("h", "Signature exception.");
        }
        // Reached after an InvalidKeyException or SignatureException, each logged and treated as a
        // failed check.
        return false;
    }
}
