/*
 * Turns strings into a text payload of Base64 IV, a ']' and Base64 ciphertext, and back, with one
 * AES-GCM key kept in the Android key store under a fixed alias. The key is made on first use and
 * reloaded by every later call, so encryption and decryption always meet the same stored key. The
 * two public entry points run the private chain (UTF-8 bytes, key lookup, cipher, Base64 packing
 * or the reverse) and return any exception inside a result object instead of throwing it.
 */
package com.belsavik.mobilebenefits.helper;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * Encrypts and decrypts strings with an AES/GCM key held in the Android key store.
 */
public class EncryptionHelper {

  /**
   * Holds the two halves of a parsed payload: the GCM initialisation vector and the ciphertext
   * with its authentication tag at the end.
   */
  private static class EncryptedPayload {
    private byte[] iv;
    private byte[] ciphertext;
  }

  public static class EncryptResult {

    private String value;
    private Exception error;

    public Exception getError() {
      return error;
    }

    public String getValue() {
      return value;
    }

    public boolean hasError() {
      return getError() != null;
    }
  }

  public static class DecryptResult {

    private String value;
    private Exception error;

    public String getValue() {
      return value;
    }

    public Exception getError() {
      return error;
    }

    public boolean hasError() {
      return getError() != null;
    }
  }

  /**
   * Every exception from parsing, key store access or decryption, including a failed tag check on
   * altered data or data from another key, is caught and kept in error, and value stays null.
   */
  public static DecryptResult decryptSafely(String payload) {
    DecryptResult result = new DecryptResult();
    try {
      result.value = decryptString(payload);
    } catch (Exception ex) {
      result.error = ex;
    }
    return result;
  }

  /**
   * As with decryption, failures end up in error instead of being thrown, and value is null then.
   */
  public static EncryptResult encryptSafely(String payload) {
    EncryptResult result = new EncryptResult();
    try {
      result.value = encryptString(payload);
    } catch (Exception ex) {
      result.error = ex;
    }
    return result;
  }

  /**
   * The key store entry name used by both directions; payloads can be decrypted only while the key
   * under this alias exists, because a newly generated key cannot open older ones.
   */
  private static final String alias = "EncryptionHelperKeyAlias";
  private static final Charset charset = StandardCharsets.UTF_8;

  private static String encryptString(String plaintext) throws IOException, InvalidAlgorithmParameterException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
    byte[] utf8Bytes = getUtf8Bytes(plaintext);
    return encryptBytesToString(utf8Bytes);
  }

  private static String decryptString(String payload) throws IOException, InvalidAlgorithmParameterException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
    EncryptedPayload encrypted = parsePayload(payload);
    byte[] decryptedBytes = decryptBytes(encrypted.ciphertext, encrypted.iv);
    return decodeUtf8(decryptedBytes);
  }

  private static byte[] getUtf8Bytes(String plaintext) {
    return plaintext.getBytes(charset);
  }

  private static byte[] decryptBytes(byte[] ciphertextWithTag, byte[] iv) throws IOException, InvalidAlgorithmParameterException, NoSuchAlgorithmException, KeyStoreException, NoSuchProviderException, UnrecoverableKeyException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, InvalidKeyException {
    SecretKey key = getOrCreateKey();
    Cipher cipher = createDecryptCipher(iv, key);
    return cipher.doFinal(ciphertextWithTag);
  }

  private static String decodeUtf8(byte[] utf8Bytes) {
    return new String(utf8Bytes, charset);
  }

  private static String encryptBytesToString(byte[] bytes) throws IOException, InvalidAlgorithmParameterException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
    SecretKey key = getOrCreateKey();
    Cipher cipher = createEncryptCipher(key);
    // The IV must be read from the initialised cipher: the key requires randomized encryption, so
    // the cipher picks a fresh IV for each call, and that IV has to travel with the ciphertext.
    byte[] ivBytes = cipher.getIV();
    // For GCM, doFinal returns the ciphertext with the authentication tag appended, which is the
    // form decryptBytes later takes back.
    byte[] encrypted = cipher.doFinal(bytes);
    return encodeIvAndData(ivBytes, encrypted);
  }

  private static String encodeIvAndData(byte[] ivBytes, byte[] encrypted) {
    StringBuilder builder = new StringBuilder();
    builder.append(encodeBase64(ivBytes));
    // The Base64 alphabet has no ']', so the delimiter can't occur inside either encoded part, and
    // that is what lets parsePayload split on it.
    builder.append("]");
    builder.append(encodeBase64(encrypted));
    return builder.toString();
  }

  private static String encodeBase64(byte[] bytes) {
    return Base64.encodeToString(bytes, Base64.NO_WRAP);
  }

  private static SecretKey getOrCreateKey() throws IOException, InvalidAlgorithmParameterException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException {
    SecretKey key;
    // The key is generated only when the alias is absent; otherwise the stored key is loaded.
    if (hasStoredKey()) {
      key = getStoredKey();
    } else {
      key = generateKey();
    }
    return key;
  }

  private static boolean hasStoredKey() throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
    KeyStore keyStore = getKeyStore();
    return keyStore.containsAlias(alias);
  }

  private static KeyStore getKeyStore() throws KeyStoreException, CertificateException, NoSuchAlgorithmException, IOException {
    KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
    // A KeyStore must be loaded before containsAlias or getKey are called, and for AndroidKeyStore
    // load(null) needs no input stream.
    keyStore.load(null);
    return keyStore;
  }

  private static SecretKey generateKey() throws NoSuchAlgorithmException, InvalidAlgorithmParameterException, NoSuchProviderException {
    String algorithm = KeyProperties.KEY_ALGORITHM_AES;
    String provider = "AndroidKeyStore";
    KeyGenerator keyGenerator = KeyGenerator.getInstance(algorithm, provider);
    int purposes = KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT;
    String blockMode = KeyProperties.BLOCK_MODE_GCM;
    String padding = KeyProperties.ENCRYPTION_PADDING_NONE;
    // Generating with this spec also stores the key under alias in the Android key store;
    // requiring randomized encryption means the cipher makes the IV rather than the caller.
    KeyGenParameterSpec spec = new KeyGenParameterSpec.Builder(alias, purposes)
      .setBlockModes(blockMode)
      .setEncryptionPaddings(padding)
      .setRandomizedEncryptionRequired(true)
      .build();
    keyGenerator.init(spec);
    return keyGenerator.generateKey();
  }

  private static Cipher createEncryptCipher(SecretKey key) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException {
    String transformation = "AES/GCM/NoPadding";
    Cipher cipher = Cipher.getInstance(transformation);
    cipher.init(Cipher.ENCRYPT_MODE, key);
    return cipher;
  }

  private static Cipher createDecryptCipher(byte[] iv, SecretKey key) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException {
    String transformation = "AES/GCM/NoPadding";
    Cipher cipher = Cipher.getInstance(transformation);
    // This must equal the tag length the payload was encrypted with; a mismatch makes doFinal fail
    // the tag check with a BadPaddingException subtype.
    int tagBitLength = 128;
    AlgorithmParameterSpec parameterSpec = new GCMParameterSpec(tagBitLength, iv);
    cipher.init(Cipher.DECRYPT_MODE, key, parameterSpec);
    return cipher;
  }

  private static SecretKey getStoredKey() throws KeyStoreException, CertificateException, NoSuchAlgorithmException, IOException, UnrecoverableKeyException {
    KeyStore keyStore = getKeyStore();
    // Android key store entries here have no password, hence null; the cast relies on the entry
    // being the AES key made by generateKey.
    return (SecretKey) keyStore.getKey(alias, null);
  }

  private static EncryptedPayload parsePayload(String marshaled) {
    String delimiter = "]";
    // split drops trailing empty strings, so "abc]" gives one chunk and is rejected, and two ']'
    // characters give three chunks; only exactly two chunks are accepted.
    String[] chunks = marshaled.split(delimiter);
    if(chunks.length != 2) {
      throw new IllegalArgumentException("Unable to unpack. IV and encrypted value are not separated by a ] character.");
    }
    String ivChunk = chunks[0];
    String ciphertextChunk = chunks[1];
    EncryptedPayload encrypted = new EncryptedPayload();
    encrypted.iv = decodeBase64(ivChunk);
    encrypted.ciphertext = decodeBase64(ciphertextChunk);
    return encrypted;
  }

  private static byte[] decodeBase64(String value) {
    // Base64.decode throws IllegalArgumentException on malformed input, and decryptSafely's catch
    // receives it.
    return Base64.decode(value, Base64.NO_WRAP);
  }
}
