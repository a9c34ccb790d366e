/*
 * Builds one instance of each of twelve Digest implementations when the class is first loaded, and
 * records each algorithm name as a key in the shared digests map. The create methods are the only
 * source of working objects. Each call returns a freshly built Digest, so a caller that needs one
 * calls the matching method rather than reading the map.
 */
package crypto.digest;

import org.bouncycastle.crypto.Digest;

import org.bouncycastle.crypto.digests.MD5Digest;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.digests.SHA224Digest;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.digests.SHA384Digest;
import org.bouncycastle.crypto.digests.SHA512Digest;
import org.bouncycastle.crypto.digests.SHA3Digest;
import org.bouncycastle.crypto.digests.SHAKEDigest;

import java.util.HashMap;
import java.util.Map;

public final class DigestRegistry {
    /**
     * A plain HashMap with no synchronisation, filled only by the static block. Keys are whatever
     * getAlgorithmName returns, so if two implementations report the same name, the later put
     * replaces the earlier one.
     */
    public static final Map digests = new HashMap();

    static {
        // Each digest is built only to read its name. The instance itself is not stored in the
        // map.
        Digest md5 = createDigest1();
        digests.put(md5.getAlgorithmName(), new Object() {});

        Digest sha1 = createDigest2();
        digests.put(sha1.getAlgorithmName(), new Object() {});

        Digest crc32 = createDigest3();
        digests.put(crc32.getAlgorithmName(), new Object() {});

        Digest crc32b = createDigest4();
        digests.put(crc32b.getAlgorithmName(), new Object() {});

        Digest sha256 = createDigest5();
        digests.put(sha256.getAlgorithmName(), new Object() {});

        Digest sha3_256 = createDigest6();
        digests.put(sha3_256.getAlgorithmName(), new Object() {});

        Digest sha2_224 = createSha2_224();
        digests.put(sha2_224.getAlgorithmName(), new Object() {});

        Digest sha2_256 = createSha2_256();
        digests.put(sha2_256.getAlgorithmName(), new Object() {});

        Digest sha2_384 = createSha2_384();
        digests.put(sha2_384.getAlgorithmName(), new Object() {});

        Digest sha2_512 = createSha2_512();
        digests.put(sha2_512.getAlgorithmName(), new Object() {});

        Digest shake128 = createShake128();
        digests.put(shake128.getAlgorithmName(), new Object() {});

        Digest shake256 = createShake256();
        digests.put(shake256.getAlgorithmName(), new Object() {});
    }

    public static Digest createDigest1() {
        return new MD5Digest();
    }

    public static Digest createDigest2() {
        return new SHA1Digest();
    }

    public static Digest createDigest3() {
        return new SHA224Digest();
    }

    public static Digest createDigest4() {
        // Unlike its siblings, this factory goes through SHA256Digest's static newInstance method
        // instead of a constructor.
        return SHA256Digest.newInstance();
    }

    public static Digest createDigest5() {
        return new SHA384Digest();
    }

    public static Digest createSha2_224() {
        // Several factories share SHA3Digest and SHAKEDigest and differ only in the int passed in:
        // 224, 256, 384 or 512 here, and 128 or 256 for SHAKEDigest.
        return new SHA3Digest(224);
    }

    public static Digest createSha2_256() {
        return new SHA3Digest(256);
    }

    public static Digest createSha2_384() {
        return new SHA3Digest(384);
    }

    public static Digest createSha2_512() {
        return new SHA3Digest(512);
    }

    public static Digest createDigest6() {
        return new SHA512Digest();
    }

    public static Digest createShake128() {
        return new SHAKEDigest(128);
    }

    public static Digest createShake256() {
        return new SHAKEDigest(256);
    }

}
