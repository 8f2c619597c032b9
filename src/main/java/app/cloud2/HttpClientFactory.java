/*
 * Builds the Basic-auth credential string and OkHttp clients for the cloud client. The choice of
 * client depends on a flag: the default server gets a plain client, any other server gets one
 * whose TLS uses the platform's default trust store. Both have 15-second connect, write and read
 * timeouts.
 */
package app.cloud2;

import android.util.Base64;

import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;

public class HttpClientFactory {

  public String basicCredentials(String name, String password) {
    String credentials = name + ":" + password;
    // Base64.DEFAULT wraps lines and adds a trailing newline, which the replace strips so the
    // header value is one line; "a:b" becomes "YTpi".
    String base64EncodedCredentials = Base64.encodeToString(credentials.getBytes(), Base64.DEFAULT).replace("\n", "");
    return base64EncodedCredentials;
  }

  public OkHttpClient createClient(boolean defaultServer) throws KeyManagementException, KeyStoreException,
      NoSuchAlgorithmException, NoSuchProviderException {
    if (defaultServer) {
      return new OkHttpClient.Builder()
          .connectTimeout(15, TimeUnit.SECONDS)
          .writeTimeout(15, TimeUnit.SECONDS)
          .readTimeout(15, TimeUnit.SECONDS)
          .build();
    } else {
      return createSystemTrustClient();
    }
  }

  /**
   * Passing a null KeyStore gives the platform's default trust anchors; exactly one
   * X509TrustManager is required, and every failure, including that check, is rethrown as a
   * RuntimeException.
   */
  public OkHttpClient createSystemTrustClient() {
    try {
      TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(
          TrustManagerFactory.getDefaultAlgorithm());
      trustManagerFactory.init((KeyStore) null);
      TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();
      if (trustManagers.length != 1 || !(trustManagers[0] instanceof X509TrustManager)) {
        throw new IllegalStateException("Unexpected default trust managers:"
            + Arrays.toString(trustManagers));
      }
      X509TrustManager trustManager = (X509TrustManager) trustManagers[0];
      SSLContext sslContext = SSLContext.getInstance("SSL");
      sslContext.init(null, new TrustManager[]{trustManager}, null);
      SSLSocketFactory socketFactory = sslContext.getSocketFactory();
      return new OkHttpClient.Builder()
          .sslSocketFactory(socketFactory, trustManager)
          .connectTimeout(15, TimeUnit.SECONDS)
          .writeTimeout(15, TimeUnit.SECONDS)
          .readTimeout(15, TimeUnit.SECONDS)
          .build();
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }
}
