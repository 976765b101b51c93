/*
 * Spring component that hashes a password with SHA-256, salted by the user id's decimal text, and
 * returns the digest in Base64.
 */
package obvatia.rest.apigateway.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

import org.springframework.stereotype.Component;

@Component
public class ABSHashEncryptionWithBase64 {

    public String getEncryptedPassword(String password, long userId) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // Id bytes go in before the password, so user 7 with "pw" hashes "7pw"; results are
            // always 44 characters, and a null password throws NullPointerException.
            digest.update(String.valueOf(userId).getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(digest.digest(password.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
