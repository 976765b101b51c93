/*
 * Spring configuration exposing one password-based string encryptor bean that uses AES-256 with a
 * random IV.
 */
package obvatia.rest.apigateway.security;

import org.jasypt.encryption.StringEncryptor;
import org.jasypt.encryption.pbe.StandardPBEStringEncryptor;
import org.jasypt.iv.RandomIvGenerator;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class EncryptorConfiguration {

	/** Encrypts the sensitive settings (PropertyEncryptor) and decrypts their ENC(...) values, keyed by ABS_INSTANCE_ID. */
	@Bean("jasyptStringEncryptor")
	public static StringEncryptor jasyptStringEncryptor(@Value("${ABS_INSTANCE_ID}") String encryptionKey) {
		StandardPBEStringEncryptor encryptor = new StandardPBEStringEncryptor();
		// This algorithm needs the IV generator set on the next line, and a random IV makes each
		// encryption of the same text differ, so compare decrypted values, never ciphertexts.
		encryptor.setAlgorithm("PBEWITHHMACSHA512ANDAES_256");
		encryptor.setIvGenerator(new RandomIvGenerator());
		// With no ABS_INSTANCE_ID property, the placeholder cannot resolve and startup fails.
		encryptor.setPassword(encryptionKey);
		return encryptor;
	}
}
