// Stand-in: the "AndroidKeyStore" JCA provider of an Android device (keys kept in memory, not in secure hardware).
package stubs.natives;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.KeySpec;
import java.security.spec.InvalidKeySpecException;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactorySpi;
import javax.crypto.spec.SecretKeySpec;

public class AndroidKeyStoreProvider extends Provider {

    public static final String NAME = "AndroidKeyStore";

    private static final Map<String, Key> keys = new ConcurrentHashMap<>();
    private static final Map<String, Certificate[]> chains = new ConcurrentHashMap<>();

    /** Registers the provider (once per class loader) and forgets the keys of an earlier run. */
    public static synchronized void install() {
        Provider current = Security.getProvider(NAME);
        if (current == null || current.getClass() != AndroidKeyStoreProvider.class) {
            Security.removeProvider(NAME);
            Security.addProvider(new AndroidKeyStoreProvider());
        }
        keys.clear();
        chains.clear();
    }

    public AndroidKeyStoreProvider() {
        super(NAME, "1.0", "Stand-in of the Android keystore");
        add("KeyStore", NAME, Store::new);
        add("KeyGenerator", "AES", AesGenerator::new);
        add("KeyPairGenerator", "RSA", RsaGenerator::new);
        add("SecretKeyFactory", "AES", Factory::new);
    }

    private void add(String type, String algorithm, Supplier<Object> supplier) {
        putService(new Service(this, type, algorithm, supplier.get().getClass().getName(), null, null) {
            @Override
            public Object newInstance(Object parameter) {
                return supplier.get();
            }
        });
    }

    /** Reads alias and key size from a KeyGenParameterSpec (by reflection: it is an Android class). */
    private static Object specValue(AlgorithmParameterSpec spec, String getter) {
        try {
            return spec.getClass().getMethod(getter).invoke(spec);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("not a KeyGenParameterSpec: " + spec, e);
        }
    }

    public static class Store extends KeyStoreSpi {
        @Override public Key engineGetKey(String alias, char[] password) { return keys.get(alias); }
        @Override public Certificate[] engineGetCertificateChain(String alias) { return chains.get(alias); }
        @Override public Certificate engineGetCertificate(String alias) {
            Certificate[] chain = chains.get(alias);
            return chain == null ? null : chain[0];
        }
        /**
         * Always null here, though the Android keystore gives each entry's creation date.
         */
        @Override public Date engineGetCreationDate(String alias) { return null; }
        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            keys.put(alias, key);
            if (chain != null) chains.put(alias, chain);
        }
        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            throw new UnsupportedOperationException();
        }
        @Override public void engineSetCertificateEntry(String alias, Certificate cert) {
            chains.put(alias, new Certificate[]{cert});
        }
        @Override public void engineDeleteEntry(String alias) {
            keys.remove(alias);
            chains.remove(alias);
        }
        /**
         * Only key aliases are listed, and only keys are counted, so entries made by
         * engineSetCertificateEntry alone are left out here, unlike Android, which lists both
         * kinds.
         */
        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(keys.keySet()); }
        @Override public boolean engineContainsAlias(String alias) { return keys.containsKey(alias) || chains.containsKey(alias); }
        @Override public int engineSize() { return keys.size(); }
        @Override public boolean engineIsKeyEntry(String alias) { return keys.containsKey(alias); }
        @Override public boolean engineIsCertificateEntry(String alias) { return !keys.containsKey(alias) && chains.containsKey(alias); }
        /**
         * Always null in this stub, where Android looks for an entry holding an equal certificate.
         */
        @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
        @Override public void engineStore(OutputStream stream, char[] password) { }
        @Override public void engineLoad(InputStream stream, char[] password) { }

        @Override
        public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter protParam) {
            Key key = keys.get(alias);
            if (key instanceof SecretKey) return new KeyStore.SecretKeyEntry((SecretKey) key);
            if (key != null) return new KeyStore.PrivateKeyEntry((java.security.PrivateKey) key, chains.get(alias));
            return null;
        }
    }

    public static class AesGenerator extends KeyGeneratorSpi {
        private String alias;
        private int keySize = 128;
        private final SecureRandom random = new SecureRandom();

        @Override protected void engineInit(SecureRandom secureRandom) { }
        @Override protected void engineInit(int size, SecureRandom secureRandom) { keySize = size; }

        @Override
        protected void engineInit(AlgorithmParameterSpec spec, SecureRandom secureRandom) {
            alias = (String) specValue(spec, "getKeystoreAlias");
            int size = (Integer) specValue(spec, "getKeySize");
            if (size > 0) keySize = size;
        }

        @Override
        protected SecretKey engineGenerateKey() {
            byte[] raw = new byte[keySize / 8];
            random.nextBytes(raw);
            SecretKey key = new SecretKeySpec(raw, "AES");
            if (alias != null) keys.put(alias, key);
            return key;
        }
    }

    public static class RsaGenerator extends KeyPairGeneratorSpi {
        private String alias;
        private int keySize = 2048;

        @Override public void initialize(int size, SecureRandom random) { keySize = size; }

        @Override
        public void initialize(AlgorithmParameterSpec spec, SecureRandom random) {
            alias = (String) specValue(spec, "getKeystoreAlias");
            // The spec's own key size is not read here, so only an RSAKeyGenParameterSpec inside
            // it changes the 2048 default, whereas Android honours the spec's key size.
            Object params = specValue(spec, "getAlgorithmParameterSpec");
            if (params instanceof java.security.spec.RSAKeyGenParameterSpec) {
                keySize = ((java.security.spec.RSAKeyGenParameterSpec) params).getKeysize();
            }
        }

        @Override
        public KeyPair generateKeyPair() {
            try {
                java.security.KeyPairGenerator generator = java.security.KeyPairGenerator.getInstance("RSA", "SunRsaSign");
                generator.initialize(keySize);
                KeyPair pair = generator.generateKeyPair();
                if (alias != null) {
                    // This stub ignores the spec's certificate subject, serial number and validity
                    // dates, which Android uses for its self-signed certificate; here the subject
                    // is CN=alias and the certificate lasts 365 days from now.
                    X500Name name = new X500Name("CN=" + alias);
                    Date now = new Date();
                    Certificate cert = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(
                            name, BigInteger.ONE, now, new Date(now.getTime() + 365L * 86400000L), name, pair.getPublic())
                            .build(new JcaContentSignerBuilder("SHA256withRSA").build(pair.getPrivate())));
                    keys.put(alias, pair.getPrivate());
                    chains.put(alias, new Certificate[]{cert});
                }
                return pair;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Key information is not available: the keys of this stand-in are not in secure hardware. */
    public static class Factory extends SecretKeyFactorySpi {
        @Override protected SecretKey engineGenerateSecret(KeySpec keySpec) throws InvalidKeySpecException {
            throw new InvalidKeySpecException("stand-in keystore");
        }
        @Override protected KeySpec engineGetKeySpec(SecretKey key, Class<?> keySpec) throws InvalidKeySpecException {
            throw new InvalidKeySpecException("stand-in keystore: no KeyInfo");
        }
        @Override protected SecretKey engineTranslateKey(SecretKey key) {
            return key;
        }
    }
}
