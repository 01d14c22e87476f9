/*
 * Manages one RSA key pair in the Android keystore under the alias "24coms", and uses it to
 * encrypt and decrypt short strings. createNewKeyPair must run before encryptString or
 * decryptString will work. It creates the pair only if the alias is missing. Encryption uses the
 * certificate's public key and decryption the private key, both with PKCS#1 padding, and
 * ciphertext travels as Base64 text. Every public method catches its own exceptions and logs them.
 * The string methods return "" on failure, so callers cannot tell a failure from an empty result.
 */
package dalnevo.twentyfourcoms.library;

import android.content.Context;
import android.security.KeyPairGeneratorSpec;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Calendar;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.security.auth.x500.X500Principal;

public class KeyManager {

    /**
     * Returns true when the pair already exists or was just created. Returns false when the
     * keystore cannot be loaded or the lookup throws.
     */
    public static boolean createNewKeyPair(Context context) {
        boolean success = false;
        try {

            KeyStore keyStore = getKeyStore();
            if (keyStore != null) {
                if (keyStore.containsAlias("24coms") == false) {
                    success = createKeyPair(context);
                } else
                    success = true;

            }

        } catch (Exception e) {
            Log.e(KeyManager.class.getSimpleName(), "error creating new keypair " + e.toString());
        }
        return success;
    }

    /**
     * A null context throws inside the try, so the method returns false rather than propagating.
     */
    private static boolean createKeyPair(Context context) {
        boolean success = true;
        try {
            if (context != null) {
                // the key pair is valid for two years from now
                Calendar start = Calendar.getInstance();
                Calendar end = Calendar.getInstance();
                end.add(Calendar.YEAR, 2);

                // generate an RSA key pair inside the AndroidKeyStore
                KeyPairGeneratorSpec spec = new KeyPairGeneratorSpec.Builder(context).setAlias("24coms")
                        .setSubject(new X500Principal("CN=Sample Name, O=Android Authority")).setSerialNumber(BigInteger.ONE)
                        .setStartDate(start.getTime()).setEndDate(end.getTime()).build();

                KeyPairGenerator generator;

                // With the AndroidKeyStore provider, the generated pair is stored in the keystore
                // under the spec's alias, so the returned KeyPair object is not needed.
                generator = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore");

                generator.initialize(spec);
                generator.generateKeyPair();
            } else
                throw new Exception("context empty");
        } catch (Exception e) {
            Log.e(KeyManager.class.getSimpleName(), "error creating new keypair " + e.toString());
            success = false;
        }
        return success;
    }

    /**
     * After deletion, encryptString and decryptString log a missing entry and return "" until
     * createNewKeyPair runs again.
     */
    public static void deleteKeyPair() {
        try {

            KeyStore keyStore = getKeyStore();
            if (keyStore != null) {
                keyStore.deleteEntry("24coms");
            }

        } catch (Exception e) {
            Log.e(KeyManager.class.getSimpleName(), "error deleting keypair " + e.toString());
        }
    }

    public static String encryptString(String stringToEncrypt) {
        String encryptedString = "";
        try {
            KeyStore keyStore = getKeyStore();
            if (keyStore == null) {
                Log.e(KeyManager.class.getSimpleName(), "cannot access keystore");
                return encryptedString;
            }
            // A null protection parameter is how AndroidKeyStore entries are read.
            KeyStore.Entry entry = keyStore.getEntry("24coms", null);
            if (entry == null) {
                Log.e(KeyManager.class.getSimpleName(), "cannot find a entry for 24coms");
                return encryptedString;
            }
            // An entry of any other kind under the alias throws ClassCastException here, which the
            // catch turns into "".
            KeyStore.PrivateKeyEntry privateKeyEntry = (KeyStore.PrivateKeyEntry) entry;
            RSAPublicKey publicKey = (RSAPublicKey) privateKeyEntry.getCertificate().getPublicKey();
            // Empty input returns "" without touching the cipher. A null input throws on this call
            // and also ends in "".
            if (stringToEncrypt.isEmpty())
                return encryptedString;
            // PKCS#1 v1.5 RSA encrypts a single block, so the UTF-8 bytes must fit in the key's
            // modulus size less 11 bytes of padding.
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, publicKey);
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            CipherOutputStream cipherOutputStream = new CipherOutputStream(outputStream, cipher);
            cipherOutputStream.write(stringToEncrypt.getBytes("UTF-8"));
            cipherOutputStream.close();
            byte[] vals = outputStream.toByteArray();
            // Base64.DEFAULT inserts line breaks; decryptString decodes with the same flag, so the
            // two stay compatible.
            encryptedString = Base64.encodeToString(vals, Base64.DEFAULT);
            return encryptedString;
        } catch (Exception e) {
            Log.e(KeyManager.class.getSimpleName(), "error encrypting string " + e.toString());
            return encryptedString;
        }
    }

    /**
     * Reverses encryptString by Base64-decoding, decrypting with the private key and reading the
     * bytes as UTF-8. It returns "" on any failure, including a wrong key or malformed Base64.
     */
    public static String decryptString(String value) {
        String decryptedString = "";
        try {

            KeyStore keyStore = getKeyStore();
            if (keyStore == null) {
                Log.e(KeyManager.class.getSimpleName(), "cannot access keystore");
                return decryptedString;
            }
            KeyStore.Entry entry = keyStore.getEntry("24coms", null);
            if (entry == null) {
                Log.e(KeyManager.class.getSimpleName(), "cannot find a entry for 24coms");
                return decryptedString;
            }
            KeyStore.PrivateKeyEntry privateKeyEntry = (KeyStore.PrivateKeyEntry) entry;

            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, privateKeyEntry.getPrivateKey());
            CipherInputStream cipherInputStream = new CipherInputStream(new ByteArrayInputStream(Base64.decode(value, Base64.DEFAULT)), cipher);
            // The stream is read one byte at a time into a list, then copied into an array,
            // because the plaintext length is not known in advance.
            int nextByte = -1;
            ArrayList<Byte> bytes = new ArrayList<>();
            while ((nextByte = cipherInputStream.read()) != -1) {
                bytes.add((byte) nextByte);
            }
            byte[] decryptedBytes = new byte[bytes.size()];
            for (int i = 0; i < decryptedBytes.length; i++) {
                decryptedBytes[i] = bytes.get(i);
            }
            decryptedString = new String(decryptedBytes, 0, decryptedBytes.length, "UTF-8");

            return decryptedString;
        } catch (Exception e) {
            Log.e(KeyManager.class.getSimpleName(), "error decrypting string " + e.toString());
            return decryptedString;
        }
    }

    /**
     * A fresh instance is obtained on each call. It returns null rather than throwing when it
     * cannot be loaded.
     */
    private static KeyStore getKeyStore() {
        KeyStore keyStore = null;
        try {
            keyStore = KeyStore.getInstance("AndroidKeyStore");
            // AndroidKeyStore must be loaded, here with no input stream, before any lookup;
            // without this call the first alias query throws.
            keyStore.load(null);
        } catch (Exception e) {
            Log.e(KeyManager.class.getSimpleName(), "error getting keystore " + e.toString());
            keyStore = null;
        }
        return keyStore;
    }
}
