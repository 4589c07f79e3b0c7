// Stand-in for the host framework's SSL context service: the context NAME is built from the PKCS12
// key store <config folder>/NAME.p12, whose password is the javax.net.ssl.keyStorePassword property.
package host;

import com.e1c.chassis.app.security.ssl.api.ISslContextFactory;
import com.e1c.chassis.app.security.ssl.api.SslException;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class KeyStoreSslContextFactory implements ISslContextFactory {
    private final Path folder;

    public KeyStoreSslContextFactory(Path folder) {
        this.folder = folder;
    }

    @Override
    public SSLContext getSslContext(String name) throws SslException {
        char[] password = System.getProperty("javax.net.ssl.keyStorePassword", "").toCharArray();
        try (InputStream in = Files.newInputStream(folder.resolve(name + ".p12"))) {
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            keyStore.load(in, password);
            KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(keyStore, password);
            TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trust.init(keyStore);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
            return context;
        } catch (IOException | GeneralSecurityException e) {
            throw new SslException("Cannot create SSL context " + name, e);
        }
    }
}
