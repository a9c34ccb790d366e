/*
 * The SHA-256 digest of a package's first signing certificate; toString gives it in lower-case hex.
 */
package packages;

import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class PackageSignature {
    public final String hash;

    public PackageSignature(String hash) {
        this.hash = hash;
    }

    /** The signature of a PackageInfo read with GET_SIGNING_CERTIFICATES, or null without one. */
    public static PackageSignature of(PackageInfo info) {
        Signature[] signatures = null;
        SigningInfo signingInfo = info == null ? null : info.signingInfo;
        if (signingInfo != null) {
            signatures = signingInfo.hasMultipleSigners() ? signingInfo.getApkContentsSigners() : signingInfo.getSigningCertificateHistory();
        }
        if (signatures == null || signatures.length == 0) {
            return null;
        }
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(signatures[0].toByteArray());
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b));
            }
            return new PackageSignature(sb.toString());
        } catch (NoSuchAlgorithmException e) {
            return null;
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof PackageSignature && hash.equals(((PackageSignature) o).hash);
    }

    @Override
    public int hashCode() {
        return hash.hashCode();
    }

    @Override
    public String toString() {
        return hash;
    }
}
