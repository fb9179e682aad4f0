/*
 * Wraps a provider-supplied TrustManagerFactorySpi behind a fixed facade. The getInstance
 * overloads resolve an algorithm to a provider, read the implementing class name stored under
 * "TrustManagerFactory." plus the algorithm, instantiate it reflectively and bind it with its
 * provider and algorithm. The init methods and getTrustManagers forward unchanged to that SPI, so
 * any call-order rules between them are the SPI's. The default algorithm name is read once when
 * the class loads.
 */
package javax.net.ssl;

import com.ibm.j9.jsse.support.Msg;

import java.security.AccessController;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivilegedAction;
import java.security.Provider;
import java.security.Security;

public class TrustManagerFactory {
    private final TrustManagerFactorySpi impl;
    
    private final Provider provider;
    
    private final String algorithm;
    
    private static final String TRUSTMANAGERFACTORY_PREFIX = "TrustManagerFactory."; //$NON-NLS-1$
    
    private static final String TRUSTMANAGERFACTORY_DEFAULT_ALGORITHM_NAME = "IBMJ9X509"; //$NON-NLS-1$
	
    /**
     * Set once in the static block, to IBMJ9X509 when ssl.TrustManagerFactory.algorithm is unset;
     * later changes to that property do not affect getDefaultAlgorithm.
     */
    private static final String configuredDefaultAlgorithmName;
    static {
        configuredDefaultAlgorithmName = (String)  AccessController.doPrivileged(new PrivilegedAction() {
            public Object run() {
                return System.getProperty("ssl.TrustManagerFactory.algorithm", TRUSTMANAGERFACTORY_DEFAULT_ALGORITHM_NAME); //$NON-NLS-1$
            }
        });
         
        
    }
    
    protected TrustManagerFactory(TrustManagerFactorySpi tmFactImpl,
            Provider provider, String algorithm) {
        impl = tmFactImpl;
        this.provider = provider;
        this.algorithm = algorithm;
    }
    
    public static final String getDefaultAlgorithm() {
        return configuredDefaultAlgorithmName;
    }
    
    public final String getAlgorithm() {
        return algorithm;
    }
    
    public final static TrustManagerFactory getInstance(String algorithm) throws NoSuchAlgorithmException {
        if (algorithm == null) {
            throw new NoSuchAlgorithmException(Msg.getString("K03bd")); //$NON-NLS-1$
        }
        Provider[] providers;

        try {
            // Security.getProviders gives matching providers in preference order, or null when
            // none offers the service; a malformed filter is reported as an unknown algorithm.
            providers = Security.getProviders(TRUSTMANAGERFACTORY_PREFIX + algorithm);
        } catch (InvalidParameterException e) {
            throw new NoSuchAlgorithmException(Msg.getString("K03b5", algorithm)); //$NON-NLS-1$
        }
        if (providers == null) {
            throw new NoSuchAlgorithmException(Msg.getString("K03b5", algorithm)); //$NON-NLS-1$
        }
        /*
         * providers[0] returns first matching provider.
         */
        return getInstance(algorithm, providers[0]);
    }
    
    public final static TrustManagerFactory getInstance(String algorithm, String provider)
            throws NoSuchAlgorithmException, NoSuchProviderException {

        // The provider name is checked before the algorithm, so a call with both missing throws
        // IllegalArgumentException rather than NoSuchAlgorithmException.
        if ((provider == null) || (provider.length() == 0)) {
            throw new IllegalArgumentException(Msg.getString("K03b6"));
        }
        if (algorithm == null) {
            throw new NoSuchAlgorithmException(Msg.getString("K03c4")); //$NON-NLS-1$
        }
        // Only a provider already installed in Security can be found by name.
        Provider p = Security.getProvider(provider);
        if (p == null) {
            throw new NoSuchProviderException(Msg.getString("K03b7", provider));
        } else {
            return getInstance(algorithm, p);
        }
    }
    
    public final static TrustManagerFactory getInstance(String algorithm, Provider provider)
            throws NoSuchAlgorithmException {

        if (provider == null) {
            throw new IllegalArgumentException(Msg.getString("K03b6"));
        }

        if (algorithm == null) {
            throw new NoSuchAlgorithmException(Msg.getString("K03c4")); //$NON-NLS-1$
        }
        // For example, algorithm IBMJ9X509 reads key TrustManagerFactory.IBMJ9X509, whose value
        // must be a fully qualified SPI class name.
        String className = provider.getProperty(TRUSTMANAGERFACTORY_PREFIX + algorithm);
        if (className == null) {
			throw new NoSuchAlgorithmException(Msg.getString("K03c2", algorithm, provider.getName()));
        }
        Class spiClass = null;
        TrustManagerFactorySpi spi = null;

        try {
            // The provider's own class loader is used so SPI classes shipped with the provider can
            // be found; every loading or instantiation failure is rethrown as
            // NoSuchAlgorithmException carrying the original message.
            spiClass = Class.forName(className, true, provider.getClass().getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new NoSuchAlgorithmException(e.getMessage());
        }
        
        try {
            // A class that is not a TrustManagerFactorySpi fails this cast with an unwrapped
            // ClassCastException.
            spi = (TrustManagerFactorySpi) spiClass.newInstance();
        } catch (IllegalAccessException e) {
            throw new NoSuchAlgorithmException(e.getMessage());
        } catch (InstantiationException e) {
            throw new NoSuchAlgorithmException(e.getMessage());
        }

        return new TrustManagerFactory(spi, provider, algorithm);
    }
    
    public final Provider getProvider() {
        return provider;
    }
    
    public final void init(KeyStore keyStore) throws KeyStoreException {
        impl.engineInit(keyStore);
    }
    
    public final void init(ManagerFactoryParameters params)
            throws InvalidAlgorithmParameterException {
        impl.engineInit(params);
    }
    
    public final TrustManager[] getTrustManagers() {
        return impl.engineGetTrustManagers();
    }
}
