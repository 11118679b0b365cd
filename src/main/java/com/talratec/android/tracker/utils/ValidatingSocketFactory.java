package com.talratec.android.tracker.utils;

import java.io.IOException;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.http.conn.ssl.SSLSocketFactory;

/**
 * Class insures that a trusted SSL server certificate is provided when a HTTP connection
 * is being established. Insures that the certificate is current and validity is
 * also checked.
 *
 */
public final class ValidatingSocketFactory extends SSLSocketFactory {
	private final SSLContext sslContext = SSLContext.getInstance("TLS");

	public ValidatingSocketFactory(final KeyStore truststore) throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException, UnrecoverableKeyException {
		super(truststore);
		// chain trust is checked by the platform trust manager for the given store
		final TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		trustManagerFactory.init(truststore);
		X509TrustManager platformTrustManager = null;
		for (final TrustManager manager : trustManagerFactory.getTrustManagers()) {
			if (manager instanceof X509TrustManager) {
				platformTrustManager = (X509TrustManager) manager;
				break;
			}
		}
		final X509TrustManager delegate = platformTrustManager;
		final TrustManager tm = new X509TrustManager() {
			@Override
			public final void checkClientTrusted(final X509Certificate[] chain, final String authType) throws CertificateException {
				try {
					delegate.checkClientTrusted(chain, authType);
					chain[0].checkValidity();
				} catch (final Exception e) {
					throw new java.security.cert.CertificateException("Certificate not valid or trusted.");
				}
			}

			@Override
			public final void checkServerTrusted(final X509Certificate[] chain, final String authType) throws CertificateException {
				try {
					delegate.checkServerTrusted(chain, authType);
					chain[0].checkValidity();
				} catch (final Exception e) {
					throw new java.security.cert.CertificateException("Certificate not valid or trusted.");
				}
			}

			@Override
			public final X509Certificate[] getAcceptedIssuers() {
				return null;
			}
		};
		sslContext.init(null, new TrustManager[] { tm }, null);
	}

	@Override
	public final Socket createSocket(final Socket socket, final String host, final int port, final boolean autoClose) throws IOException {
		return sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
	}

	@Override
	public final Socket createSocket() throws IOException {
		return sslContext.getSocketFactory().createSocket();
	}
}
