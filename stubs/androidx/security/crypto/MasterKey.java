// Stand-in for androidx.security-crypto's MasterKey (AAR, not on the class path): names the key that
// EncryptedSharedPreferences is given; this stand-in keeps no key (see EncryptedSharedPreferences).
package androidx.security.crypto;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;

public final class MasterKey {
    public static final String DEFAULT_MASTER_KEY_ALIAS = "_androidx_security_master_key_";

    private final String keyAlias;

    MasterKey(String keyAlias) {
        this.keyAlias = keyAlias;
    }

    public String getKeyAlias() {
        return keyAlias;
    }

    public enum KeyScheme {
        AES256_GCM
    }

    public static final class Builder {
        private String keyAlias;

        public Builder(Context context) {
            this.keyAlias = DEFAULT_MASTER_KEY_ALIAS;
        }

        public Builder setKeyScheme(KeyScheme keyScheme) {
            return this;
        }

        public Builder setKeyGenParameterSpec(KeyGenParameterSpec keyGenParameterSpec) {
            this.keyAlias = keyGenParameterSpec.getKeystoreAlias();
            return this;
        }

        public MasterKey build() {
            return new MasterKey(keyAlias);
        }
    }
}
