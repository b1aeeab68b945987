/*
 * signData loads the private key from the app's assets and returns a SHA256withRSA signature as
 * Base64 with no line breaks. The key is read again on each call, and reading it needs a built SDK
 * for its context.
 */
package com.fenvalor.MediaTemplate;

import android.util.Base64;

import com.fenvalor.FenvalorSdk;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;

/** Signs the media-template view requests with the SDK's PEM key (assets/fenvalor_sign_key.pem, PKCS#8). */
class PemUtil {
    private static final String KEY_ASSET = "fenvalor_sign_key.pem";

    static String signData(byte[] data) throws Exception {
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(readKey());
        signature.update(data);
        return Base64.encodeToString(signature.sign(), Base64.NO_WRAP);
    }

    private static PrivateKey readKey() throws Exception {
        try (InputStream input = FenvalorSdk.getInstance().getContext().getAssets().open(KEY_ASSET)) {
            ByteArrayOutputStream pem = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            // read returns -1 at the end of the stream, which ends the loop.
            for (int count; (count = input.read(buffer)) > 0; ) pem.write(buffer, 0, count);
            // Drops the armor lines and all whitespace, leaving only the Base64 of the key.
            String body = pem.toString("US-ASCII").replaceAll("-----[A-Z ]+-----|\\s", "");
            return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.decode(body, Base64.DEFAULT)));
        }
    }
}
