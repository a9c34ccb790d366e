/*
 * Builds one instance of each of twelve Digest implementations when the class is first loaded, and
 * records each algorithm name as a key in the shared digests map. The create methods are the only
 * source of working objects. Each call returns a freshly built Digest, so a caller that needs one
 * calls the matching method rather than reading the map.
 */
package crypto.digest;

import app.crypto.Digest;

import app.crypto.impl.DigestImpl1;
import app.crypto.impl.DigestImpl2;
import app.crypto.impl.DigestImpl3;
import app.crypto.impl.DigestImpl4;
import app.crypto.impl.DigestImpl5;
import app.crypto.impl.DigestImpl6;
import app.crypto.impl.Sha2Digest;
import app.crypto.impl.ShakeDigest;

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
        return new DigestImpl1();
    }

    public static Digest createDigest2() {
        return new DigestImpl2();
    }

    public static Digest createDigest3() {
        return new DigestImpl3();
    }

    public static Digest createDigest4() {
        // Unlike its siblings, this factory goes through DigestImpl4's static create method
        // instead of a constructor.
        return DigestImpl4.create();
    }

    public static Digest createDigest5() {
        return new DigestImpl5();
    }

    public static Digest createSha2_224() {
        // Several factories share Sha2Digest and ShakeDigest and differ only in the int passed in:
        // 224, 256, 384 or 512 here, and 128 or 256 for ShakeDigest.
        return new Sha2Digest(224);
    }

    public static Digest createSha2_256() {
        return new Sha2Digest(256);
    }

    public static Digest createSha2_384() {
        return new Sha2Digest(384);
    }

    public static Digest createSha2_512() {
        return new Sha2Digest(512);
    }

    public static Digest createDigest6() {
        return new DigestImpl6();
    }

    public static Digest createShake128() {
        return new ShakeDigest(128);
    }

    public static Digest createShake256() {
        return new ShakeDigest(256);
    }

}
