package com.pelralia.iotree.utils;

import com.pelralia.iotree.application.PuremateApplication;

import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * TLS context for the device cloud: it trusts the cloud's certificate shipped in the assets.
 */
public class SslContextFactory {

	private static final String CERT_ASSET = "iot_server.crt";

	public SSLContext getSslContext() throws Exception {
		KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
		keyStore.load(null, null);
		InputStream in = PuremateApplication.getInstance().getAssets().open(CERT_ASSET);
		try {
			keyStore.setCertificateEntry("iot-server",
					CertificateFactory.getInstance("X.509").generateCertificate(in));
		} finally {
			in.close();
		}
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(
				TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(keyStore);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(null, tmf.getTrustManagers(), null);
		return context;
	}
}
