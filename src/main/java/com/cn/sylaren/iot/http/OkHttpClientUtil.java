/*
 * Derives an HTTPS-ready OkHttpClient from a base client, optionally pinned to one X.509
 * certificate read from a stream. The certificate's subject, issuer and public key are captured
 * once. A custom trust manager then compares the server's leaf certificate against them on each
 * handshake. Without a certificate, the derived client keeps default trust but still gets the
 * timeouts and connection pool set here. On a setup error the base client is returned unchanged.
 */
package com.cn.sylaren.iot.http;

import com.cn.sylaren.iot.commonutil.StringUtils;

import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.ConnectionPool;
import okhttp3.OkHttpClient;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 定制https的配置文件
 *
 */
class OkHttpClientUtil {

  private OkHttpClientUtil() {}


  private static final Logger log = LoggerFactory.getLogger(OkHttpClientUtil.class);


  /**
   * 输入数字证书，获取新的OkHttpClient
   */
  @SuppressWarnings("all")
  static OkHttpClient getSslClientIgnoreExpire(OkHttpClient client, InputStream inputStream)  {
    try {
      CertificateFactory cf = CertificateFactory.getInstance("X.509");
      Certificate tempCertificate;
      String subjectName = null;
      String issuerName = null;
      PublicKey publicKey = null;
      // A null stream skips parsing and leaves pubKey null, so the default-trust branch below is
      // taken.
      if(inputStream != null){
        tempCertificate  = cf.generateCertificate(inputStream);
        Principal pubSubDn = ((X509Certificate) tempCertificate).getSubjectDN();
        Principal pubIssuerDn = ((X509Certificate) tempCertificate).getIssuerDN();
        subjectName = pubSubDn.getName();
        issuerName = pubIssuerDn.getName();
        publicKey = tempCertificate.getPublicKey();
      }
      // These are copied into finals so the anonymous trust manager can capture them.
      final String pubSub = subjectName;
      final String pubIssuer = issuerName;
      final PublicKey pubKey = publicKey;

      OkHttpClient.Builder builder = client.newBuilder();
      //连接超时55秒，读取超时40秒
      builder.connectTimeout(55, TimeUnit.SECONDS).readTimeout(40, TimeUnit.SECONDS);
      // Keeps at most 3 idle connections for up to 10 minutes, in a pool separate from the base
      // client's.
      builder.connectionPool(new ConnectionPool(3,10,TimeUnit.MINUTES));

      if (pubKey == null) {
        // 没有证书时使用系统默认的证书及主机名校验
        return builder.build();
      }

      // 有证书时校验服务端证书效期、SubjectDN、IssuerDN及公钥
      X509TrustManager[] trustManagers = {new X509TrustManager() {
        @Override
        public void checkClientTrusted(X509Certificate[] x509Certificates, String s) {
          if (log.isInfoEnabled()) {
            log.info("do nothing in checkClientTrusted");
          }
        }

        @Override
        public void checkServerTrusted(X509Certificate[] x509Certificates, String s)
            throws CertificateException {
          // An empty chain is rejected before index 0 is read.
          if (x509Certificates == null || x509Certificates.length == 0) {
            throw new CertificateException("Certificate not valid or trusted.");
          }
          // Validity and DN checks run only when both names are non-empty; the public key
          // comparison runs regardless. A not-yet-valid certificate throws
          // CertificateNotYetValidException, which propagates directly instead of being caught.
          if (StringUtils.isNotEmpty(pubSub) && StringUtils.isNotEmpty(pubIssuer)) {
            try {
              x509Certificates[0].checkValidity();
            } catch (CertificateExpiredException e) {
              if (log.isErrorEnabled()) {
                log.error(e.toString());
              }
              throw new CertificateException("Certificate not valid or trusted.");
            }
            if (!x509Certificates[0].getSubjectDN().getName().equals(pubSub)) {
              throw new CertificateException(
                  "server's SubjectDN is not equals to client's SubjectDN");
            }
            if (!x509Certificates[0].getIssuerDN().getName().equals(pubIssuer)) {
              throw new CertificateException(
                  "server's IssuerDN is not equals to client's IssuerDN");
            }
          }
          // The server's first certificate must carry the same public key as the loaded file.
          if (!pubKey.equals(x509Certificates[0].getPublicKey())) {
            throw new CertificateException(
                "server's public key is not equals to client's public key");
          }
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
          return new X509Certificate[0];
        }
      }};
      SSLContext sslContext = SSLContext.getInstance("TLS");
      sslContext.init(null, trustManagers, new SecureRandom());
      SSLSocketFactory ssf = sslContext.getSocketFactory();

      // The socket factory and its trust manager are passed together, so OkHttp applies the same
      // checks.
      builder.sslSocketFactory(ssf, trustManagers[0]);
      return builder.build();
    } catch (CertificateException | NoSuchAlgorithmException | KeyManagementException ex) {
      if (log.isErrorEnabled()) {
        log.error("https ssl certificate file error:" + ex.getLocalizedMessage());
      }
      return client;
    }
  }
}
