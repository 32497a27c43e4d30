/*
 * Builds a TLS SSLContext on first use and caches it in sslContext; its trust store holds just the
 * certificate from the raw resource prod. Any exception while building is swallowed and leaves the
 * field null, so that call returns null and the next call tries again.
 */
package com.pelrira.loyalty.miscellaneous;

import com.pelrira.loyalty.R;

import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class SSLHelper {
    static SSLContext sslContext;

    public static SSLContext getSSLContext() {
        if (sslContext == null) {
            try {
                CertificateFactory cf = CertificateFactory.getInstance("X.509");
                InputStream caInput = App.getContext().getResources().openRawResource(R.raw.prod);
                Certificate ca;
                try {
                    ca = cf.generateCertificate(caInput);
                    System.out.println("ca=" + ((X509Certificate) ca).getSubjectDN());
                } finally {
                    caInput.close();
                }

                // Create a KeyStore containing our trusted CAs
                String keyStoreType = KeyStore.getDefaultType();
                KeyStore keyStore = KeyStore.getInstance(keyStoreType);
                // Loading with null sources initialises an empty keystore, which
                // setCertificateEntry requires.
                keyStore.load(null, null);
                keyStore.setCertificateEntry("ca", ca);

                // Create a TrustManager that trusts the CAs in our KeyStore
                String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
                TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
                tmf.init(keyStore);


                // Create an SSLContext that uses our TrustManager
                SSLContext context = SSLContext.getInstance("TLS");
                // Null key managers mean no client certificate is offered, and a null SecureRandom
                // selects the default source.
                context.init(null, tmf.getTrustManagers(), null);

                // Assigned only after init succeeds, so a failed build never caches a context.
                sslContext = context;
            } catch (Exception e) {
            }
        }
        return sslContext;
    }

}
