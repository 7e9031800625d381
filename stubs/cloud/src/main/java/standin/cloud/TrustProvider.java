/*
 * Part of the stand-in cloud for local runs and tests: a tiny JCA provider whose TrustManagerFactory
 * ignores the key store it is given and trusts the store named by javax.net.ssl.trustStore instead.
 * The Azure device SDK 1.x trusts only its built-in roots; this makes it trust the stand-in's certificate.
 */
package standin.cloud;

import java.io.File;
import java.security.*;
import javax.net.ssl.*;

public final class TrustProvider extends Provider {
    private static final String NAME = "StandInTrust";

    public TrustProvider() {
        super(NAME, "1.0", "TrustManagerFactory over javax.net.ssl.trustStore");
        for (String alg : new String[] {"PKIX", TrustManagerFactory.getDefaultAlgorithm(), "SunX509"}) {
            if (getService("TrustManagerFactory", alg) == null) {
                putService(new Service(this, "TrustManagerFactory", alg, Spi.class.getName(), null, null) {
                    @Override
                    public Object newInstance(Object param) { return new Spi(); }
                });
            }
        }
    }

    /** Inserts this provider at position 1, once. */
    public static synchronized void install() {
        if (Security.getProvider(NAME) == null) Security.insertProviderAt(new TrustProvider(), 1);
    }

    private static final class Spi extends TrustManagerFactorySpi {
        private TrustManagerFactory delegate;

        @Override
        protected void engineInit(KeyStore ignored) throws KeyStoreException {
            try {
                String path = System.getProperty("javax.net.ssl.trustStore");
                char[] pw = System.getProperty("javax.net.ssl.trustStorePassword", "changeit").toCharArray();
                delegate = TrustManagerFactory.getInstance("PKIX", "SunJSSE");
                delegate.init(path == null ? null : KeyStore.getInstance(new File(path), pw));
            } catch (Exception e) {
                throw new KeyStoreException("cannot load trust store", e);
            }
        }

        @Override
        protected void engineInit(ManagerFactoryParameters params) throws InvalidAlgorithmParameterException {
            try {
                engineInit((KeyStore) null);
            } catch (KeyStoreException e) {
                throw new InvalidAlgorithmParameterException(e);
            }
        }

        @Override
        protected TrustManager[] engineGetTrustManagers() { return delegate.getTrustManagers(); }
    }
}
