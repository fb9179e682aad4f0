/*
 * Supplies the process-wide SSL socket factory. getDefault reads the ssl.SocketFactory.provider
 * system property in a privileged block and instantiates that class. Otherwise it falls back to
 * the built-in factory, building a new object on every call. Subclasses supply the cipher-suite
 * lists and layer SSL over an existing socket.
 */
package javax.net.ssl;

import java.io.IOException;
import java.net.Socket;
import java.security.AccessController;
import java.security.PrivilegedAction;

import javax.net.SocketFactory;

public abstract class SSLSocketFactory extends SocketFactory {
    public static SocketFactory getDefault() {
        /*
         * If the system property "ssl.SocketFactory.provider" is defined,
         * creates an instance of that class.
         * Otherwise, we use an implementation built into this implementation.
         */
        Object obj = AccessController.doPrivileged(new PrivilegedAction() {
            public Object run() {
                String clsName = System.getProperty("ssl.SocketFactory.provider");
                if (clsName != null) {
                    try {
						// The class must be visible to the system class loader; a missing class,
						// inaccessible constructor or abstract class gives null and thus the
						// fallback.
						Class cls = Class.forName(clsName, true, ClassLoader.getSystemClassLoader());
                        return cls.newInstance();
                    } catch (ClassNotFoundException e) {
                        return null;
                    } catch (IllegalAccessException e) {
                        return null;
                    } catch (InstantiationException e) {
                        return null;
                    }
                }
                return null;
            }
        });
        if (obj != null) {
            // A loaded class that is not a SocketFactory makes this cast throw ClassCastException.
            return (SocketFactory) obj;
        } else {
            return new com.ibm.j9.jsse.SSLSocketFactory();
        }
    }

    public abstract String [] getDefaultCipherSuites();

    public abstract String [] getSupportedCipherSuites();

    public abstract Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException;
}
