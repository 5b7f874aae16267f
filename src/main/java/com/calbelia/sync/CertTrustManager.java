package com.calbelia.sync;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509ExtendedTrustManager;

/**
 * The trust manager of the TLS link to the signalling server. A server certificate must chain to
 * the platform's trusted certificates, with one exception: a server on this machine (a loopback
 * address, e.g. "localhost") may present a self-signed certificate, provided the certificate is
 * within its validity dates and its signature verifies with its own key. A socket that asks for
 * the host name to be checked (SSLParameters' endpoint identification) gets that check as the
 * platform makes it, for either kind of certificate. The client side of the link presents no
 * certificate, so client certificates are not trusted.
 */
public class CertTrustManager extends X509ExtendedTrustManager {

	private final X509ExtendedTrustManager platform;

	public CertTrustManager() {
		// This is built once over the platform's own trusted certificates, and the constructor
		// throws if there is none.
		platform = platformTrustManager(null);
	}

	/** The platform's trust manager over those trusted certificates (null: the platform's own). */
	private static X509ExtendedTrustManager platformTrustManager(KeyStore trusted) {
		try {
			// A null key store means the platform's default trusted certificates.
			TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			factory.init(trusted);
			// The first X509ExtendedTrustManager is used. When there is none, the method throws,
			// so callers never get null.
			for (TrustManager manager : factory.getTrustManagers())
				if (manager instanceof X509ExtendedTrustManager)
					return (X509ExtendedTrustManager) manager;
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException("no platform trust manager", e);
		}
		throw new IllegalStateException("no platform X509 trust manager");
	}

	@Override
	public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		// With no socket or engine there is no peer address, so the loopback exception never
		// applies here.
		platform.checkServerTrusted(chain, authType);
	}

	@Override
	public void checkServerTrusted(X509Certificate[] chain, String authType, Socket socket) throws CertificateException {
		InetAddress address = socket == null ? null : socket.getInetAddress();
		if (address != null && address.isLoopbackAddress())
			checkLocalServer(chain, authType, socket);
		else
			platform.checkServerTrusted(chain, authType, socket);
	}

	@Override
	public void checkServerTrusted(X509Certificate[] chain, String authType, SSLEngine engine) throws CertificateException {
		String host = engine == null ? null : engine.getPeerHost();
		if ("localhost".equals(host) || "127.0.0.1".equals(host) || "::1".equals(host))
			checkLocalServer(chain, authType, null);
		else
			checkServerTrusted(chain, authType);
	}

	/** A loopback server: the platform's trust, or else a valid self-signed certificate for the host the socket checks. */
	private void checkLocalServer(X509Certificate[] chain, String authType, Socket socket) throws CertificateException {
		try {
			// A certificate from a trusted authority is accepted the same way as for any server.
			platform.checkServerTrusted(chain, authType, socket);
			return;
		} catch (CertificateException e) {
			// not from a trusted authority; a self-signed one is still fine here
		}
		// Only a chain of exactly one certificate is allowed; a self-signed certificate sent with
		// extra certificates is refused.
		if (chain == null || chain.length != 1)
			throw new CertificateException("local server: expected one self-signed certificate");
		X509Certificate certificate = chain[0];
		// This throws if the certificate is not yet valid or has expired.
		certificate.checkValidity();
		// The subject must equal the issuer, and the signature check below proves the
		// certificate's own key signed it.
		if (!certificate.getSubjectX500Principal().equals(certificate.getIssuerX500Principal()))
			throw new CertificateException("local server: certificate is not self-signed");
		try {
			certificate.verify(certificate.getPublicKey());
		} catch (GeneralSecurityException e) {
			throw new CertificateException("local server: self-signature does not verify", e);
		}
		try {
			// A key store holding only this certificate makes it the sole trust anchor. The
			// platform check still runs, including any host name check the socket asks for.
			KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
			trusted.load(null, null);
			trusted.setCertificateEntry("server", certificate);
			platformTrustManager(trusted).checkServerTrusted(chain, authType, socket);
		} catch (GeneralSecurityException | IOException e) {
			// Key store errors become CertificateException, so the handshake fails with the type
			// the caller expects.
			throw new CertificateException("local server: " + e.getMessage(), e);
		}
	}

	@Override
	public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		throw new CertificateException("client certificates are not accepted");
	}

	@Override
	public void checkClientTrusted(X509Certificate[] chain, String authType, Socket socket) throws CertificateException {
		checkClientTrusted(chain, authType);
	}

	@Override
	public void checkClientTrusted(X509Certificate[] chain, String authType, SSLEngine engine) throws CertificateException {
		checkClientTrusted(chain, authType);
	}

	@Override
	public X509Certificate[] getAcceptedIssuers() {
		// These are the platform's authorities; a self-signed local certificate is never among
		// them.
		return platform.getAcceptedIssuers();
	}
}
