/*
 * Protects a login token behind fingerprint authentication using envelope encryption. EncryptTask
 * generates an Android Keystore RSA key pair that requires user authentication for every
 * private-key use, encrypts the plaintext with a fresh AES-256 key in GCM mode, wraps that AES key
 * with the RSA public key, and saves ciphertext, wrapped key and IV through LoginPreferences. For
 * the reverse path, createDecryptCipher prepares the RSA private-key cipher, and DecryptTask uses
 * it to unwrap the AES key and decrypt the stored token. Both tasks do the crypto off the main
 * thread and report to a callback on it; decryption turns any failure into a null text.
 */
package com.belsavik.mobilebenefits.support.fingerprint;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import com.belsavik.mobilebenefits.support.LoginPreferences;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * KeyGenParameterSpec and KeyProperties need API 23; the annotation only silences lint, so callers
 * must keep these methods off older devices.
 */
@TargetApi(Build.VERSION_CODES.M)
public class FingerprintCrypto {
    /**
     * Any exception while loading the keystore, reading the key or initializing the cipher results
     * in null rather than a thrown error.
     */
    public static Cipher createDecryptCipher() {
        try {
            return getKeystoreCipher();
        } catch (Exception ignored) {
        }
        return null;
    }

    public static class DecryptResult {
        public String text;
    }

    /**
     * Because the private key requires authentication on every use, decryption with this cipher
     * only succeeds once the user has authenticated for that cipher.
     */
    public static class DecryptParams {
        public Context context;
        public Cipher cipher;
    }

    public interface DecryptCallback {
        void onResult(DecryptResult result);
    }

    /**
     * decryptSafely runs on a background thread; the callback receives the result on the main
     * thread and is not null-checked.
     */
    public static class DecryptTask extends AsyncTask<Void, Void, DecryptResult> {
        private DecryptParams params;
        private DecryptCallback callback;

        public DecryptTask(DecryptParams params, DecryptCallback callback) {
            this.params = params;
            this.callback = callback;
        }

        @Override
        protected DecryptResult doInBackground(Void... voids) {
            DecryptResult result = new DecryptResult();
            result.text = decryptSafely(params.context, params.cipher);
            return result;
        }

        @Override
        protected void onPostExecute(DecryptResult result) {
            this.callback.onResult(result);
        }
    }

    /**
     * Its data fields are filled only after every encryption step has succeeded, so text stays
     * null when encryption failed and persist then writes nothing.
     */
    public static class EncryptResult {
        private Throwable error;
        private Context context;
        private byte[] text;
        private byte[] aesKey;
        private byte[] iv;

        public Throwable getError() { return this.error; }

        void setError(Throwable error) {
            this.error = error;
        }

        /**
         * Saves the encrypted text, wrapped AES key and IV to LoginPreferences. Does nothing when
         * encryption did not get that far.
         */
        public void persist() {
            if (text == null) {
                return;
            }
            LoginPreferences.getInstance(context).saveFingerprintToken(text, aesKey, iv);
        }
    }

    public static class EncryptParams {
        public Context context;
        public String plaintext;
    }

    public interface EncryptCallback {
        void onResult(EncryptResult result);
    }

    public static class EncryptTask extends AsyncTask<Void, Void, EncryptResult> {
        private EncryptParams params;
        private EncryptCallback callback;

        public EncryptTask(EncryptParams params, EncryptCallback callback) {
            this.params = params;
            this.callback = callback;
        }

        /**
         * Clearing the error first keeps a retry on the same result object from reporting the
         * earlier failure; catching Throwable also records Errors.
         */
        private void runEncryption(EncryptResult result) {
            try {
                result.setError(null);
                encryptAndStore(this.params.context, this.params.plaintext, result);
            } catch (Throwable e) {
                result.setError(e);
            }
        }

        @Override
        protected EncryptResult doInBackground(Void... voids) {
            EncryptResult result = new EncryptResult();
            runEncryption(result);
            return result;
        }

        @Override
        protected void onPostExecute(EncryptResult result) {
            // Only this exact message triggers the retry; the retry reruns the whole encryption,
            // including generating a new key pair, and overwrites this result's fields, while any
            // other error goes straight to the callback.
            if (result.getError() instanceof RuntimeException) {
                String message = result.getError().getMessage();
                if (message != null && message.equals("Can't create handler inside thread that has not called Looper.prepare()")) {
                    //Retry on the main thread when the background attempt failed for lack of a Looper
                    runEncryption(result);
                }
            }
            this.callback.onResult(result);
        }
    }

    /**
     * The AndroidKeyStore must be loaded with a null parameter before getKey; the alias and PKCS#1
     * padding must match those used in encryptAndStore or init fails.
     */
    private static Cipher getKeystoreCipher() throws IOException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, CertificateException, NoSuchPaddingException {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);

        Key key = keyStore.getKey("WEX_FINGERPRINT_1", null);
        Cipher keyCipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        keyCipher.init(Cipher.DECRYPT_MODE, key);
        return keyCipher;
    }

    /**
     * The RSA cipher first unwraps the stored AES key, which needs the authenticated private key,
     * then AES-GCM decrypts the token; a wrong key or altered data fails the GCM tag check and
     * throws, which decryptSafely turns into null.
     */
    private static String decryptToken(Context context, Cipher keyCipher) throws UnsupportedEncodingException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        LoginPreferences.FingerprintTokenData tokenData = LoginPreferences.getInstance(context).getFingerprintToken();

        byte[] aesKeyBytes = keyCipher.doFinal(tokenData.aesKey);
        Key key = new SecretKeySpec(aesKeyBytes, "AES");

        // 128 is the tag length in bits and must equal the one the encrypting cipher used.
        GCMParameterSpec spec = new GCMParameterSpec(128, tokenData.aesIv);

        Cipher gcm = Cipher.getInstance("AES/GCM/NoPadding");
        gcm.init(Cipher.DECRYPT_MODE, key, spec);
        byte[] bytes = gcm.doFinal(tokenData.encryptedKey);

        return new String(bytes, "UTF-8");
    }

    /**
     * Generating the pair under the fixed alias replaces any earlier key, so tokens wrapped under
     * the old key can no longer be unwrapped. Wrapping with the public key needs no user
     * authentication, so encryption works without a fingerprint.
     */
    private static void encryptAndStore(Context context, String plaintext, EncryptResult result) throws UnsupportedEncodingException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore");
        keyPairGenerator.initialize(new KeyGenParameterSpec.Builder("WEX_FINGERPRINT_1", KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT).setBlockModes(new String[]{KeyProperties.BLOCK_MODE_ECB}).setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1).setUserAuthenticationRequired(true).setUserAuthenticationValidityDurationSeconds(-1).build());
        KeyPair keyPair = keyPairGenerator.generateKeyPair();

        Cipher keyCipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        keyCipher.init(Cipher.ENCRYPT_MODE, keyPair.getPublic());

        KeyGenerator keyGenerator = KeyGenerator.getInstance("AES");
        keyGenerator.init(256);
        SecretKey aesKey = keyGenerator.generateKey();

        Cipher gcm = Cipher.getInstance("AES/GCM/NoPadding");
        gcm.init(Cipher.ENCRYPT_MODE, aesKey);
        // Initializing GCM without parameters makes the cipher pick a random IV, which must be
        // stored because decryption needs the same one.
        byte[] iv = gcm.getIV();
        byte[] text = gcm.doFinal(plaintext.getBytes("UTF-8"));

        byte[] aesKeyBytes = keyCipher.doFinal(aesKey.getEncoded());
        // These fields are only assigned after every step above has succeeded, so an exception
        // leaves the result empty and persist does nothing.
        result.context = context;
        result.text = text;
        result.aesKey = aesKeyBytes;
        result.iv = iv;
        result.persist();
    }

    private static String decryptSafely(Context context, Cipher keyCipher) {
        try {
            return decryptToken(context, keyCipher);
        } catch (Exception ignored) {
        }
        return null;
    }
}
