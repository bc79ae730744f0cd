/*
 * Stand-in for the device's AndroidKeyStore, which Robolectric lacks: its KeyStore and AES
 * KeyGenerator keep keys in memory by alias. AES-GCM stays the JDK's. The host registers it.
 */
package keystore;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public final class AndroidKeyStoreProvider extends Provider {
    /**
     * Every provider instance shares these keys, which are held only in memory, unlike the device
     * keystore, which keeps them across app restarts.
     */
    private static final Map<String, SecretKey> KEYS = new ConcurrentHashMap<>();

    public AndroidKeyStoreProvider() {
        super("AndroidKeyStore", "1.0", "stand-in");
        put("KeyStore.AndroidKeyStore", Store.class.getName());
        put("KeyGenerator.AES", Generator.class.getName());
    }

    private static UnsupportedOperationException unused() {
        return new UnsupportedOperationException("not used by this app");
    }

    public static final class Store extends KeyStoreSpi {
        @Override
        public void engineLoad(InputStream stream, char[] password) {
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return KEYS.containsKey(alias);
        }

        @Override
        public Key engineGetKey(String alias, char[] password) {
            return KEYS.get(alias);
        }

        @Override
        public void engineDeleteEntry(String alias) {
            KEYS.remove(alias);
        }

        @Override public Certificate[] engineGetCertificateChain(String a) { throw unused(); }
        @Override public Certificate engineGetCertificate(String a) { throw unused(); }
        @Override public Date engineGetCreationDate(String a) { throw unused(); }
        @Override public void engineSetKeyEntry(String a, Key k, char[] p, Certificate[] c) { throw unused(); }
        @Override public void engineSetKeyEntry(String a, byte[] k, Certificate[] c) { throw unused(); }
        @Override public void engineSetCertificateEntry(String a, Certificate c) { throw unused(); }
        @Override public Enumeration<String> engineAliases() { throw unused(); }
        @Override public int engineSize() { throw unused(); }
        @Override public boolean engineIsKeyEntry(String a) { throw unused(); }
        @Override public boolean engineIsCertificateEntry(String a) { throw unused(); }
        @Override public String engineGetCertificateAlias(Certificate c) { throw unused(); }
        @Override public void engineStore(OutputStream s, char[] p) { throw unused(); }
    }

    public static final class Generator extends KeyGeneratorSpi {
        private KeyGenParameterSpec spec;

        @Override
        protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) {
            spec = (KeyGenParameterSpec) params;
        }

        @Override protected void engineInit(SecureRandom r) { throw unused(); }
        @Override protected void engineInit(int size, SecureRandom r) { throw unused(); }

        /** A fresh random 128-bit AES key, kept under the spec's alias. */
        @Override
        protected SecretKey engineGenerateKey() {
            byte[] bytes = new byte[16];
            new SecureRandom().nextBytes(bytes);
            // The key bytes stay readable through getEncoded, and the spec's size and purposes are
            // ignored; device keystore keys give null from getEncoded and enforce their purposes.
            SecretKey key = new SecretKeySpec(bytes, "AES");
            KEYS.put(spec.getKeystoreAlias(), key);
            return key;
        }
    }
}
