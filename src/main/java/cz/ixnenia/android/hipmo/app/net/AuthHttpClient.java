/*
 * An OkHttp client configured entirely in its constructor. It sets the authenticator used for
 * challenges. When trustCertificate is set, it also installs an SSL socket factory and a host-name
 * verifier that accept any peer.
 */
package cz.ixnenia.android.hipmo.app.net;

import com.squareup.okhttp.Authenticator;
import com.squareup.okhttp.OkHttpClient;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * OkHttp client that answers authentication challenges with the given authenticator. With
 * trustCertificate set it accepts any server certificate and host name, because devices and the
 * cloud serve self-signed HTTPS. Callers set the timeouts.
 */
public class AuthHttpClient extends OkHttpClient {

    public AuthHttpClient(boolean trustCertificate, Authenticator authenticator) {
        setAuthenticator(authenticator);
        if (trustCertificate) {
            // Both check methods return without throwing, and that is how an X509TrustManager
            // accepts a chain.
            TrustManager[] trustAll = new TrustManager[]{new X509TrustManager() {
                @Override
                public void checkClientTrusted(X509Certificate[] chain, String authType) {
                }

                @Override
                public void checkServerTrusted(X509Certificate[] chain, String authType) {
                }

                @Override
                public X509Certificate[] getAcceptedIssuers() {
                    // An empty array means no issuer list is offered when the server asks for a
                    // client certificate.
                    return new X509Certificate[0];
                }
            }};
            try {
                SSLContext sslContext = SSLContext.getInstance("TLS");
                // A null key-manager array means no client certificate is presented.
                sslContext.init(null, trustAll, new SecureRandom());
                setSslSocketFactory(sslContext.getSocketFactory());
            } catch (GeneralSecurityException e) {
                // Rethrown unchecked, so construction fails outright instead of returning a client
                // without the trust-all factory.
                throw new IllegalStateException("Trust-all SSL context could not be created", e);
            }
            setHostnameVerifier(new HostnameVerifier() {
                @Override
                public boolean verify(String hostname, SSLSession session) {
                    // Returning true accepts any host name, whatever the certificate names.
                    return true;
                }
            });
        }
    }
}
