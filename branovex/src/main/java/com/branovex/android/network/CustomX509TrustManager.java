/*
 * A trust manager that accepts a server certificate chain when either the platform's trusted
 * certificates or the certificates of a given key store (PlayerSDK.SSL_KEY_STORE) vouch for it,
 * so apps can add their own certificate authorities without losing the system ones. Also builds
 * the TLS socket factory that uses such trust managers.
 */
package com.branovex.android.network;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.branovex.logutils.Log;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public final class CustomX509TrustManager implements X509TrustManager {

    private static final String TAG = "CustomX509TrustManager";

    /**
     * The system trust manager first, then the one of the custom key store.
     */
    @NonNull
    private final List<X509TrustManager> trustManagers;

    private CustomX509TrustManager(@NonNull List<X509TrustManager> trustManagers) {
        this.trustManagers = trustManagers;
    }

    /**
     * @param keyStore the additional trusted certificates
     * @return a trust manager trusting the system certificates and those of the key store
     */
    @NonNull
    public static X509TrustManager createTrustManager(@NonNull KeyStore keyStore) {
        List<X509TrustManager> managers = new ArrayList<>();
        X509TrustManager system = getX509TrustManager(null);
        if (system != null) {
            managers.add(system);
        }
        X509TrustManager custom = getX509TrustManager(keyStore);
        if (custom != null) {
            managers.add(custom);
        }
        return new CustomX509TrustManager(managers);
    }

    /**
     * @return a TLS socket factory using the given trust managers, or null if none can be built
     */
    @Nullable
    public static SSLSocketFactory createSSLSocketFactory(@NonNull TrustManager[] trustManagers) {
        try {
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, trustManagers, null);
            return sslContext.getSocketFactory();
        } catch (GeneralSecurityException e) {
            Log.e(TAG, "Unable to create the SSL socket factory: " + e.getMessage(), e);
            return null;
        }
    }

    /**
     * @param keyStore the key store, or null for the system certificates
     */
    @Nullable
    private static X509TrustManager getX509TrustManager(@Nullable KeyStore keyStore) {
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init(keyStore);
            for (TrustManager trustManager : factory.getTrustManagers()) {
                if (trustManager instanceof X509TrustManager) {
                    return (X509TrustManager) trustManager;
                }
            }
        } catch (GeneralSecurityException e) {
            Log.e(TAG, "Unable to create a trust manager: " + e.getMessage(), e);
        }
        return null;
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        CertificateException last = new CertificateException("No trust manager available");
        for (X509TrustManager manager : trustManagers) {
            try {
                manager.checkClientTrusted(chain, authType);
                return;
            } catch (CertificateException e) {
                last = e;
            }
        }
        throw last;
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        CertificateException last = new CertificateException("No trust manager available");
        for (X509TrustManager manager : trustManagers) {
            try {
                manager.checkServerTrusted(chain, authType);
                return;
            } catch (CertificateException e) {
                last = e;
            }
        }
        throw last;
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        List<X509Certificate> issuers = new ArrayList<>();
        for (X509TrustManager manager : trustManagers) {
            for (X509Certificate certificate : manager.getAcceptedIssuers()) {
                issuers.add(certificate);
            }
        }
        return issuers.toArray(new X509Certificate[0]);
    }
}
