/*
 * Builds a TLS socket factory that accepts a server only if the platform's default trust manager
 * accepts its chain and some certificate in that chain has a pinned public-key hash. The pins are
 * lower-cased once into a set, which the anonymous trust manager compares against the output of
 * sha1Hex. Client checks and accepted issuers go straight to the system manager.
 */
package com.brarilia.common.security;

import android.content.Context;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class SecurityUtils {

    /**
     * A server chain is accepted only when the system trusts it and one of its certificates has a
     * public key (SubjectPublicKeyInfo) whose SHA-1, as 40 hex digits in either case, is one of the
     * pins.
     */
    public static SSLSocketFactory createPinnedSocketFactory(Context context, String[] pins) {
        final Set<String> pinSet = new HashSet<String>();
        for (String pin : pins) {
            // Matching the lower-case output of sha1Hex means a pin written in either case
            // compares equal.
            pinSet.add(pin.toLowerCase(Locale.US));
        }
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init((KeyStore) null);
            final X509TrustManager systemTrust = (X509TrustManager) factory.getTrustManagers()[0];

            X509TrustManager pinnedTrust = new X509TrustManager() {
                @Override
                public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                    systemTrust.checkClientTrusted(chain, authType);
                }

                @Override
                public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                    // System validation runs first, so an untrusted chain fails here even if it
                    // carries a pinned key.
                    systemTrust.checkServerTrusted(chain, authType);
                    // Position does not matter: the leaf, an intermediate or the root may carry
                    // the pin.
                    for (X509Certificate certificate : chain) {
                        if (pinSet.contains(sha1Hex(certificate.getPublicKey().getEncoded()))) {
                            return;
                        }
                    }
                    throw new CertificateException("no pinned certificate in the server chain");
                }

                @Override
                public X509Certificate[] getAcceptedIssuers() {
                    return systemTrust.getAcceptedIssuers();
                }
            };

            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, new TrustManager[]{pinnedTrust}, null);
            return sslContext.getSocketFactory();
        } catch (GeneralSecurityException e) {
            // Setup failures become unchecked exceptions, so callers deal with no checked
            // exception.
            throw new IllegalStateException(e);
        }
    }

    private static String sha1Hex(byte[] data) throws CertificateException {
        try {
            // Signum 1 reads the digest as unsigned and %040x zero-pads, so a digest starting with
            // 0x00 still gives all 40 digits.
            return String.format("%040x", new BigInteger(1, MessageDigest.getInstance("SHA-1").digest(data)));
        } catch (GeneralSecurityException e) {
            throw new CertificateException(e);
        }
    }
}
