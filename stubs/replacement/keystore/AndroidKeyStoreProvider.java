/*
 * Stand-in for the Android platform's "AndroidKeyStore" JCA provider (the device keystore), which
 * Robolectric does not have. On a device the platform installs it; here the Robolectric host set-up
 * calls install(), never the app. Only what KeyManager uses: a KeyStore (load(null), containsAlias,
 * getEntry as a PrivateKeyEntry, deleteEntry) and an RSA KeyPairGenerator initialised with an
 * android.security.KeyPairGeneratorSpec. The keys are plain software keys kept per alias in this
 * class (per class loader: one store per Robolectric sandbox), not in secure hardware, and the
 * entry's certificate only carries the public key: it is not an X.509 certificate and not signed.
 */
package replacement.keystore;

import android.security.KeyPairGeneratorSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

public final class AndroidKeyStoreProvider extends Provider {

    private static final String NAME = "AndroidKeyStore";
    private static final int DEFAULT_KEY_SIZE = 2048;

    /**
     * Alias to key entry, shared by every KeyStore and KeyPairGenerator of this provider.
     */
    private static final Map<String, KeyStore.PrivateKeyEntry> ENTRIES = new HashMap<String, KeyStore.PrivateKeyEntry>();

    private AndroidKeyStoreProvider() {
        super(NAME, 1.0, "Stand-in for the Android keystore");
        putService(new Service(this, "KeyStore", NAME, KeyStoreImpl.class.getName(), null, null) {
            @Override
            public Object newInstance(Object constructorParameter) {
                return new KeyStoreImpl();
            }
        });
        putService(new Service(this, "KeyPairGenerator", "RSA", RsaGenerator.class.getName(), null, null) {
            @Override
            public Object newInstance(Object constructorParameter) {
                return new RsaGenerator();
            }
        });
    }

    /**
     * Adds the provider once. A provider left by another class loader (an earlier Robolectric
     * sandbox) is replaced, as it cannot read this loader's KeyPairGeneratorSpec.
     */
    public static synchronized void install() {
        Provider installed = Security.getProvider(NAME);
        if (installed == null || installed.getClass() != AndroidKeyStoreProvider.class) {
            Security.removeProvider(NAME);
            Security.addProvider(new AndroidKeyStoreProvider());
        }
    }

    private static KeyStore.PrivateKeyEntry entry(String alias) {
        synchronized (ENTRIES) {
            return ENTRIES.get(alias);
        }
    }

    /**
     * Makes an RSA key pair with the platform's default provider and keeps it under the spec's alias.
     */
    private static final class RsaGenerator extends KeyPairGeneratorSpi {

        private KeyPairGeneratorSpec mSpec;

        @Override
        public void initialize(int keysize, SecureRandom random) {
            throw new InvalidParameterException("a KeyPairGeneratorSpec is needed");
        }

        @Override
        public void initialize(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
            if (!(params instanceof KeyPairGeneratorSpec)) {
                throw new InvalidAlgorithmParameterException("a KeyPairGeneratorSpec is needed");
            }
            mSpec = (KeyPairGeneratorSpec) params;
        }

        @Override
        public KeyPair generateKeyPair() {
            if (mSpec == null) {
                throw new IllegalStateException("not initialised");
            }
            try {
                KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
                generator.initialize(mSpec.getKeySize() > 0 ? mSpec.getKeySize() : DEFAULT_KEY_SIZE);
                KeyPair pair = generator.generateKeyPair();
                KeyStore.PrivateKeyEntry entry = new KeyStore.PrivateKeyEntry(pair.getPrivate(),
                        new Certificate[]{new PublicKeyCertificate(pair.getPublic())});
                synchronized (ENTRIES) {
                    ENTRIES.put(mSpec.getKeystoreAlias(), entry);
                }
                return pair;
            } catch (NoSuchAlgorithmException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * A certificate that only carries the public key.
     */
    private static final class PublicKeyCertificate extends Certificate {

        private final PublicKey mPublicKey;

        PublicKeyCertificate(PublicKey publicKey) {
            super("PublicKey");
            mPublicKey = publicKey;
        }

        @Override
        public byte[] getEncoded() {
            return mPublicKey.getEncoded();
        }

        @Override
        public void verify(PublicKey key) throws SignatureException {
            throw new SignatureException("the certificate is not signed");
        }

        @Override
        public void verify(PublicKey key, String sigProvider) throws SignatureException {
            throw new SignatureException("the certificate is not signed");
        }

        @Override
        public String toString() {
            return "public key certificate: " + mPublicKey;
        }

        @Override
        public PublicKey getPublicKey() {
            return mPublicKey;
        }
    }

    /**
     * The keystore: key entries made by RsaGenerator; it takes no keys or certificates from outside.
     */
    private static final class KeyStoreImpl extends KeyStoreSpi {

        @Override
        public void engineLoad(InputStream stream, char[] password) {
        }

        @Override
        public void engineStore(OutputStream stream, char[] password) {
            throw new UnsupportedOperationException("the keystore is not stored in a stream");
        }

        @Override
        public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter protParam) {
            return entry(alias);
        }

        @Override
        public Key engineGetKey(String alias, char[] password) {
            KeyStore.PrivateKeyEntry entry = entry(alias);
            return entry == null ? null : entry.getPrivateKey();
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            KeyStore.PrivateKeyEntry entry = entry(alias);
            return entry == null ? null : entry.getCertificateChain();
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            KeyStore.PrivateKeyEntry entry = entry(alias);
            return entry == null ? null : entry.getCertificate();
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            return null;
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            throw new UnsupportedOperationException("keys are made by the KeyPairGenerator");
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            throw new UnsupportedOperationException("keys are made by the KeyPairGenerator");
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) {
            throw new UnsupportedOperationException("keys are made by the KeyPairGenerator");
        }

        @Override
        public void engineDeleteEntry(String alias) {
            synchronized (ENTRIES) {
                ENTRIES.remove(alias);
            }
        }

        @Override
        public Enumeration<String> engineAliases() {
            synchronized (ENTRIES) {
                return Collections.enumeration(new ArrayList<String>(ENTRIES.keySet()));
            }
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return entry(alias) != null;
        }

        @Override
        public int engineSize() {
            synchronized (ENTRIES) {
                return ENTRIES.size();
            }
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            return entry(alias) != null;
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            return false;
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            synchronized (ENTRIES) {
                for (Map.Entry<String, KeyStore.PrivateKeyEntry> entry : ENTRIES.entrySet()) {
                    if (entry.getValue().getCertificate().equals(cert)) {
                        return entry.getKey();
                    }
                }
            }
            return null;
        }
    }
}
