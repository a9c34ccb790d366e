package app.crypto;

/**
 * Labels for the use of a cryptographic operation, from AGREEMENT to PRF, plus ANY.
 */
public enum CryptoPurpose
{
    AGREEMENT,ENCRYPTION,DECRYPTION,KEYGEN,SIGNING,VERIFYING,AUTHENTICATION,VERIFICATION,PRF,ANY
}
