package unnamed;

import java.io.IOException;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import org.apache.http.conn.ssl.SSLSocketFactory;

/**
 * Opens sockets from its own TLS context instead of the one the parent builds from the given
 * keystore.
 */
public class TlsSocketFactory extends SSLSocketFactory {

	/**
	 * Field initializers run after super(), so this context exists before the constructor body
	 * initializes it.
	 */
	SSLContext sslContext = SSLContext.getInstance("TLS");

	public TlsSocketFactory(KeyStore truststore)
			throws NoSuchAlgorithmException, KeyManagementException,
			KeyStoreException, UnrecoverableKeyException {
		super(truststore);

		// null trust managers select the platform's default certificate checks
		sslContext.init(null, null, null);
	}

	@Override
	public Socket createSocket() throws IOException {
		return sslContext.getSocketFactory().createSocket();
	}

	/**
	 * Layered variant: wraps an already connected socket, and the last flag decides whether
	 * closing the TLS socket closes it too. The host name is checked as the parent checks it.
	 */
	@Override
	public Socket createSocket(Socket socket, String host, int port, boolean autoClose)
			throws IOException {
		SSLSocket sslSocket = (SSLSocket) sslContext.getSocketFactory().createSocket(socket, host, port,
				autoClose);
		getHostnameVerifier().verify(host, sslSocket);
		return sslSocket;
	}

}
