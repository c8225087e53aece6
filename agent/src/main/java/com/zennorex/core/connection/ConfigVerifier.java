/*
 * Checks the server's Ed25519 signatures against a public key given once at construction. A key
 * that is missing or cannot be parsed leaves the verifier in a state where every verify call
 * returns false, so config and commands are refused instead of accepted unchecked. Failures are
 * logged once at construction and never thrown.
 */
package com.zennorex.core.connection;

import com.zennorex.shaded.slf4j.Logger;
import com.zennorex.shaded.slf4j.LoggerFactory;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

/** Checks the server's Ed25519 signatures on configs and commands. */
public class ConfigVerifier {

    private static final Logger LOG = LoggerFactory.getLogger(ConfigVerifier.class);
    private static final String ALGORITHM = "Ed25519";

    /** Null when the server gave no usable key: then nothing verifies as good. */
    private final PublicKey publicKey;

    public ConfigVerifier(String serverPublicKey) {
        this.publicKey = parseKey(serverPublicKey);
    }

    private static PublicKey parseKey(String base64Key) {
        if (base64Key == null || base64Key.isBlank()) {
            LOG.warn("Zennorex: Server sent no public key, signed configs and commands will be refused");
            return null;
        }
        try {
            // The key is expected in X.509 SubjectPublicKeyInfo form and Base64-encoded;
            // surrounding whitespace is trimmed first.
            return KeyFactory.getInstance(ALGORITHM)
                    .generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(base64Key.trim())));
        } catch (Exception e) {
            LOG.warn("Zennorex: Server public key is unusable, signed configs and commands will be refused: {}",
                    e.getMessage());
            return null;
        }
    }

    public boolean verify(byte[] data, String base64Signature) {
        // Cheap checks come first, so a missing key, data or signature returns false without
        // touching the crypto provider.
        if (publicKey == null || data == null || base64Signature == null || base64Signature.isBlank()) {
            return false;
        }
        try {
            // A new Signature for each call, since Signature objects hold state and are not safe
            // to share between threads.
            Signature signature = Signature.getInstance(ALGORITHM);
            signature.initVerify(publicKey);
            signature.update(data);
            return signature.verify(Base64.getDecoder().decode(base64Signature.trim()));
        } catch (Exception e) {
            // A malformed signature is simply not a good one.
            return false;
        }
    }
}
