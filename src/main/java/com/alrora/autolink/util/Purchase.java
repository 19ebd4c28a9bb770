package com.alrora.autolink.util;

import android.text.TextUtils;
import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * One purchase as the store reports it: its JSON data and the store's signature of that data.
 */
public class Purchase {

    private final String originalJson;
    private final String signature;
    private final String publicKey;
    private final String sku;
    private final String purchaseToken;
    private final boolean autoRenewing;

    Purchase(String originalJson, String signature, String publicKey) throws JSONException {
        this.originalJson = originalJson;
        this.signature = signature;
        this.publicKey = publicKey;
        JSONObject json = new JSONObject(originalJson);
        sku = json.optString("productId");
        purchaseToken = json.optString("purchaseToken");
        autoRenewing = json.optBoolean("autoRenewing");
    }

    public String getSku() {
        return sku;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public boolean isAutoRenewing() {
        return autoRenewing;
    }

    /**
     * Checks the signature of the purchase data against the client's RSA public key (base64,
     * X.509). Without a key, or with any bad input, nothing verifies.
     */
    public boolean verifySignature() {
        if (TextUtils.isEmpty(publicKey) || TextUtils.isEmpty(signature))
            return false;
        try {
            PublicKey key = KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(Base64.decode(publicKey, Base64.DEFAULT)));
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(key);
            verifier.update(originalJson.getBytes("UTF-8"));
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public String toString() {
        return "Purchase{" + originalJson + "}";
    }
}
