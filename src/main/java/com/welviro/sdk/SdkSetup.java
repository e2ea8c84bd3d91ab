/*
 * Holds the SDK's process-wide state and configures TLS for its REST client. init must run before
 * the getters: it creates a Handler on the calling thread, opens the settings cache and stores the
 * config. Then, if the config's getApiLevel value is positive, it loads the raw resource with that
 * id as a BKS key store and installs a TLS socket factory whose trust manager accepts a server
 * chain trusted either by that store or by the system. Until init runs, getSettings, getRestConfig
 * and getMainHandler return null.
 */
package com.welviro.sdk;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.welviro.sdk.rest.RestConfig;

import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.codehaus.jackson.map.ObjectMapper;

public class SdkSetup {
    private static Handler mainHandler;
    private static SettingsCache settings;
    private static RestConfig restConfig;

    public static void init(Context context, RestConfig config) {
        // new Handler() binds to the calling thread's Looper, so init has to be called from a
        // thread that has one, normally the main thread.
        mainHandler = new Handler();
        settings = SettingsCache.open(context);
        // restConfig is assigned before installSslCertificate, which reads it; a null config fails
        // there with a NullPointerException.
        restConfig = config;

        installSslCertificate(context);
    }

    public static SettingsCache getSettings() {
        return settings;
    }

    public static RestConfig getRestConfig() {
        return restConfig;
    }

    public static ObjectMapper getMapper() {
        if (restConfig == null)
            throw new IllegalStateException("NovoSDK has not been initialized!");

        return restConfig.getObjectMapper();
    }

    public static Handler getMainHandler() {
        return mainHandler;
    }

    private static void installSslCertificate(Context context) {
        // Zero or less skips TLS setup entirely and leaves the config's socket factory and
        // hostname verifier unchanged.
        int certId = restConfig.getApiLevel();

        if (certId > 0) {
            InputStream certFile = null;
            try {
                certFile = context.getResources().openRawResource(certId);

                KeyStore ks = KeyStore.getInstance("BKS");
                ks.load(certFile, "<keystore-password>".toCharArray());

                TrustManager[] tm = new TrustManager[] { new CombinedTrustManager(ks) };

                SSLContext sslContext = SSLContext.getInstance("TLS");
                sslContext.init(null, tm, null);

                restConfig.setSslSocketFactory(sslContext.getSocketFactory());
                // Host names are still checked by the platform's default verifier.
                restConfig.setHostnameVerifier(new HostnameVerifier() {
                    @Override
                    public boolean verify(String s, SSLSession sslSession) {
                        return HttpsURLConnection.getDefaultHostnameVerifier().verify(s, sslSession);
                    }
                });
            }
            catch (Exception e) {
                // Any failure is only logged, so init still returns normally and the config may
                // lack the custom socket factory.
                Log.e("InnovoSDK", "Error configuring SSL certificate", e);
            }
            finally {
                try {
                    if (certFile != null)
                        certFile.close();
                }
                catch (Exception ignored) { }
            }
        }
    }

    // Trusts certificates from the bundled key store, falling back to the system trust store.
    private static class CombinedTrustManager implements X509TrustManager {
        private final X509TrustManager defaultTrust;
        private final X509TrustManager customTrust;
        private final X509Certificate[] acceptedIssuers;

        public CombinedTrustManager(KeyStore keyStore) throws GeneralSecurityException {
            // A null key store makes the factory use the system's default trust store.
            defaultTrust = createTrustManager(null);
            customTrust = createTrustManager(keyStore);

            X509Certificate[] defaultIssuers = defaultTrust.getAcceptedIssuers();
            X509Certificate[] customIssuers = customTrust.getAcceptedIssuers();

            acceptedIssuers = Arrays.copyOf(defaultIssuers, defaultIssuers.length + customIssuers.length);
            System.arraycopy(customIssuers, 0, acceptedIssuers, defaultIssuers.length, customIssuers.length);
        }

        @Override
        public void checkClientTrusted(X509Certificate[] x509Certificates, String s) throws CertificateException {
            try {
                customTrust.checkClientTrusted(x509Certificates, s);
            }
            catch (CertificateException e) {
                defaultTrust.checkClientTrusted(x509Certificates, s);
            }
        }

        @Override
        public void checkServerTrusted(X509Certificate[] x509Certificates, String s) throws CertificateException {
            try {
                // The bundled store is tried first; only if it rejects the chain is the system
                // store asked, and its exception is the one the caller sees, so a chain is refused
                // only when both reject it.
                customTrust.checkServerTrusted(x509Certificates, s);
            }
            catch (CertificateException e) {
                defaultTrust.checkServerTrusted(x509Certificates, s);
            }
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[0];
        }

        private X509TrustManager createTrustManager(KeyStore keyStore) throws GeneralSecurityException {
            String algorithm = TrustManagerFactory.getDefaultAlgorithm();
            TrustManagerFactory factory = TrustManagerFactory.getInstance(algorithm);
            factory.init(keyStore);

            // Takes the first manager the factory returns and assumes it is an X509TrustManager.
            return (X509TrustManager)factory.getTrustManagers()[0];
        }
    }
}
