/*
 * Part of the stand-in for the vendor's cloud (see CloudServer): a throw-away self-signed
 * certificate for 127.0.0.1, made at start on the JDK alone, so the server can speak HTTPS.
 * The app's dispatcher (app/connect/CloudRequestDispatcher.java, openConnection) casts every
 * connection to HttpsURLConnection, so a plain http:// address cannot serve it.
 * serverContext() goes to the HttpsServer; clientContext() trusts only this certificate and is
 * what an in-process client installs (HttpsURLConnection.setDefaultSSLSocketFactory).
 */
package cloud.standin;

import java.io.ByteArrayOutputStream;
import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.ECGenParameterSpec;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

final class Tls {

    private static final char[] PASS = "standin".toCharArray();

    final X509Certificate certificate;
    private final SSLContext server;
    private final SSLContext client;

    Tls() throws GeneralSecurityException {
        KeyPairGenerator g = KeyPairGenerator.getInstance("EC");
        g.initialize(new ECGenParameterSpec("secp256r1"));
        KeyPair kp = g.generateKeyPair();

        byte[] ecdsaSha256 = seq(oid("1.2.840.10045.4.3.2"));
        byte[] name = seq(set(seq(oid("2.5.4.3"), tlv(0x0c, "127.0.0.1".getBytes(StandardCharsets.UTF_8)))));
        long now = System.currentTimeMillis();
        // subjectAltName: iPAddress 127.0.0.1 and dNSName localhost
        byte[] san = seq(tlv(0x87, new byte[]{127, 0, 0, 1}),
            tlv(0x82, "localhost".getBytes(StandardCharsets.US_ASCII)));
        byte[] tbs = seq(
            tlv(0xa0, integer(BigInteger.valueOf(2))),
            integer(new BigInteger(63, new SecureRandom())),
            ecdsaSha256,
            name,
            seq(time(now - 86_400_000L), time(now + 365L * 86_400_000L)),
            name,
            kp.getPublic().getEncoded(),
            tlv(0xa3, seq(seq(oid("2.5.29.17"), tlv(0x04, san)))));
        Signature sig = Signature.getInstance("SHA256withECDSA");
        sig.initSign(kp.getPrivate());
        sig.update(tbs);
        byte[] signature = sig.sign();
        byte[] bits = new byte[signature.length + 1];
        System.arraycopy(signature, 0, bits, 1, signature.length);
        byte[] der = seq(tbs, ecdsaSha256, tlv(0x03, bits));
        certificate = (X509Certificate) CertificateFactory.getInstance("X.509")
            .generateCertificate(new ByteArrayInputStream(der));

        try {
            KeyStore keys = KeyStore.getInstance("PKCS12");
            keys.load(null, null);
            keys.setKeyEntry("standin", kp.getPrivate(), PASS, new Certificate[]{certificate});
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keys, PASS);
            server = SSLContext.getInstance("TLS");
            server.init(kmf.getKeyManagers(), null, null);

            KeyStore trust = KeyStore.getInstance("PKCS12");
            trust.load(null, null);
            trust.setCertificateEntry("standin", certificate);
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(trust);
            client = SSLContext.getInstance("TLS");
            client.init(null, tmf.getTrustManagers(), null);
        } catch (java.io.IOException e) {
            throw new GeneralSecurityException(e);
        }
    }

    SSLContext serverContext() {
        return server;
    }

    SSLContext clientContext() {
        return client;
    }

    // --- DER encoding, just what one certificate needs ---

    private static byte[] tlv(int tag, byte[] content) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        o.write(tag);
        int n = content.length;
        if (n < 0x80) {
            o.write(n);
        } else {
            byte[] len = BigInteger.valueOf(n).toByteArray();
            int skip = len[0] == 0 ? 1 : 0;
            o.write(0x80 | (len.length - skip));
            o.write(len, skip, len.length - skip);
        }
        o.write(content, 0, n);
        return o.toByteArray();
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        for (byte[] p : parts) {
            o.write(p, 0, p.length);
        }
        return o.toByteArray();
    }

    private static byte[] seq(byte[]... parts) {
        return tlv(0x30, concat(parts));
    }

    private static byte[] set(byte[]... parts) {
        return tlv(0x31, concat(parts));
    }

    private static byte[] integer(BigInteger v) {
        return tlv(0x02, v.toByteArray());
    }

    private static byte[] oid(String dotted) {
        String[] p = dotted.split("\\.");
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        o.write(Integer.parseInt(p[0]) * 40 + Integer.parseInt(p[1]));
        for (int k = 2; k < p.length; k++) {
            long v = Long.parseLong(p[k]);
            byte[] tmp = new byte[10];
            int n = 0;
            do {
                tmp[n++] = (byte) (v & 0x7f);
                v >>>= 7;
            } while (v != 0);
            for (int j = n - 1; j >= 0; j--) {
                o.write(tmp[j] | (j > 0 ? 0x80 : 0));
            }
        }
        return tlv(0x06, o.toByteArray());
    }

    private static byte[] time(long millis) {
        SimpleDateFormat f = new SimpleDateFormat("yyMMddHHmmss'Z'");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return tlv(0x17, f.format(new Date(millis)).getBytes(StandardCharsets.US_ASCII));
    }
}
