/*
 * Builds one client SSLContext for mutual TLS and caches it under a static lock. The store types
 * come from substrings of the paths: jks or p12, otherwise BKS from BouncyCastle. A trust path
 * containing cer is read as a single X.509 certificate placed in an empty store. On Android both
 * stores are loaded as class resources and the context comes from the AndroidOpenSSL provider;
 * elsewhere they are read as filesystem paths with the default provider. Both stores are opened
 * with pass, while keyPass unlocks the private keys.
 */
package com.cn.sylaren.iot.control.smartsocket.netty.ssl;

import com.cn.ralrivia.commonutils.WhrPublicConstants;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.Security;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Description: 双向证书校验
 **/
public final class SecureNettySslContextFactory {

    private static final Logger log = LoggerFactory.getLogger(SecureNettySslContextFactory.class);


    private static final String PROTOCOL  = "TLS";
    private static final String ANDROID_SSL = "AndroidOpenSSL";
    private static final String FILE_CER = "cer";
    private static final String FILE_JKS  = "jks";
    private static final String FILE_P12  = "p12";
    private static final String KEYSTORE_BKS = "BKS";
    private static final String KEYSTORE_PKCS12 = "PKCS12";
    private static final String KEYSTORE_X509 = "X.509";
    private static final String OS_ANDROID="android";
    /**
     * Every read and write of clientContext happens while holding this monitor.
     */
    private static final Object LOCK = new Object[0];
    /**
     * Null until a build succeeds; once set, it is never cleared.
     */
    private static SSLContext  clientContext;


    /**
     * 获取client端上下文信息
     *
     * @return SSLContext
     */
	public static SSLContext getClientContext(String keyStorePath, String trustStorePath,
                                              String keyPass, String pass) {
		// The first call that builds clientContext fixes it. Later calls return it whatever paths
		// and passwords they pass. It is kept only once initialized, so after a failure null is
		// returned and a later call tries again.
		synchronized (LOCK) {
			if (clientContext == null) {
				try {
					SSLContext context;
					KeyStore ks;
					boolean bks = false;
					// contains matches anywhere in the path, not only the extension, and jks is
					// checked before p12. For example, "/certs/jks/client.bks" selects the default
					// keystore type.
					if (keyStorePath.contains(FILE_JKS)) {
						ks = KeyStore.getInstance(KeyStore.getDefaultType());
					} else if (keyStorePath.contains(FILE_P12)) {
						ks = KeyStore.getInstance(KEYSTORE_PKCS12);
					} else {
						// Records that BouncyCastle was registered, so the truststore branch does
						// not register it again in the same call.
						bks = true;
						Security.addProvider(new BouncyCastleProvider());
						ks = KeyStore.getInstance(KEYSTORE_BKS);
					}

					KeyStore tks;
					if (trustStorePath.contains(FILE_JKS)) {
						tks = KeyStore.getInstance(KeyStore.getDefaultType());
					} else if (trustStorePath.contains(FILE_P12)) {
						tks = KeyStore.getInstance(KEYSTORE_PKCS12);
					} else if (trustStorePath.contains(FILE_CER)) {
						tks = KeyStore.getInstance(KeyStore.getDefaultType());
					} else {
						if (!bks) {
							Security.addProvider(new BouncyCastleProvider());
						}
						tks = KeyStore.getInstance(KEYSTORE_BKS);
					}
					// Only the exact lowercase value "android" takes the resource-loading path.
					if (OS_ANDROID.equals(WhrPublicConstants.OS)) {
						// getResourceAsStream resolves a path without a leading slash relative to
						// this class's package.
						try (InputStream ksIn = SecureNettySslContextFactory.class.getResourceAsStream(keyStorePath)) {
							ks.load(ksIn, pass.toCharArray());
						}
						try (InputStream tksIn = SecureNettySslContextFactory.class.getResourceAsStream(trustStorePath)) {
							if (trustStorePath.contains(FILE_CER)) {
								Certificate ca = CertificateFactory.getInstance(KEYSTORE_X509)
										.generateCertificate(tksIn);
								// load(null, null) creates an empty store; setCertificateEntry
								// throws KeyStoreException on a store that was never loaded.
								tks.load(null, null);
								tks.setCertificateEntry("ca", ca);
							} else {
								tks.load(tksIn, pass.toCharArray());
							}
						}
						// If the AndroidOpenSSL provider is absent, NoSuchProviderException is
						// raised and caught below, leaving the cache null.
						context = SSLContext.getInstance(PROTOCOL, ANDROID_SSL);
					} else {
						try (InputStream ksIn = Files.newInputStream(Paths.get(keyStorePath))) {
							ks.load(ksIn, pass.toCharArray());
						}
						try (InputStream tksIn = Files.newInputStream(Paths.get(trustStorePath))) {
							if (trustStorePath.contains(FILE_CER)) {
								// A certificate file, trusted under alias "ca" as on Android.
								tks.load(null, null);
								tks.setCertificateEntry("ca", CertificateFactory.getInstance(KEYSTORE_X509)
										.generateCertificate(tksIn));
							} else {
								tks.load(tksIn, pass.toCharArray());
							}
						}
						context = SSLContext.getInstance(PROTOCOL);
					}
                    if (log.isDebugEnabled()) {
                        log.debug(TrustManagerFactory.getDefaultAlgorithm());
                    }
                    // The key manager factory is requested under the trust manager factory's
                    // default algorithm name.
                    KeyManagerFactory kf = KeyManagerFactory
                            .getInstance(TrustManagerFactory.getDefaultAlgorithm());
                    // keyPass must match the private key entries' password, which may differ from
                    // pass, the password used to open the store.
                    kf.init(ks, keyPass.toCharArray());
                    TrustManagerFactory tf = TrustManagerFactory
                            .getInstance(TrustManagerFactory.getDefaultAlgorithm());
                    tf.init(tks);
                    context
                            .init(kf.getKeyManagers(), tf.getTrustManagers(), new SecureRandom());
                    // The cache is assigned only after init succeeds, so a partly built context is
                    // never returned.
                    clientContext = context;
                } catch (IOException | KeyStoreException | NoSuchAlgorithmException
                        | UnrecoverableKeyException | CertificateException | KeyManagementException
                        | NoSuchProviderException e) {
                    // Only the exception's toString is logged, without its stack trace.
                    if (log.isErrorEnabled()) {
                        log.error(e.toString());
                    }
                }
            }
            return clientContext;
        }
    }
}
