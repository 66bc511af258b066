// Stand-in for the security.crypto.store library (no registry serves it): the cipher it uses.
package security.crypto.store;

public class CipherOptions {
    /** AES in GCM mode; DataCipher puts a fresh 12-byte IV before each ciphertext. */
    public static final String TRANSFORMATION = "AES/GCM/NoPadding";
}
