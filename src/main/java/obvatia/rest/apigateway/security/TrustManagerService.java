/*
 * Builds one X509TrustManager that trusts both the JVM's default CAs and the certificate files in
 * the trustedCAs folder. It initialises a default TrustManagerFactory and copies every accepted
 * issuer into a fresh in-memory KeyStore. It then parses each .crt or .cer file directly in the
 * folder as X.509, adds it under its own alias and logs its details. A second factory is
 * initialised from the merged store, and its first trust manager is returned; RestTemplateWithSSL
 * installs that manager in its TLS context.
 */
package obvatia.rest.apigateway.security;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.stream.Stream;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class TrustManagerService {
	private static Logger logger = LoggerFactory.getLogger(TrustManagerService.class);
	
	public X509TrustManager getCombinedTrustManager() throws NoSuchAlgorithmException, KeyStoreException, CertificateException, IOException {

		// Load Java default cacerts
		TrustManagerFactory defaultTmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		defaultTmf.init((KeyStore) null); // null means default JVM trust store
		logger.info("Loaded Java default trust store (cacerts) automatically.");

		// Prepare custom keystore
		KeyStore customKeystore = KeyStore.getInstance(KeyStore.getDefaultType());
		// Loading with a null stream and password creates an empty keystore; setCertificateEntry
		// throws if load was not called first.
		customKeystore.load(null, null);

		// Add default JVM certificates into customKeystore
		int index = 0;
		
		for (TrustManager tm : defaultTmf.getTrustManagers()) {
			if (tm instanceof X509TrustManager) {
				X509TrustManager x509Tm = (X509TrustManager) tm;
				
				for (X509Certificate cert : x509Tm.getAcceptedIssuers()) {
					// Aliases default-cert-0, default-cert-1 and so on keep every default CA
					// distinct; a repeated alias would overwrite the earlier entry.
					customKeystore.setCertificateEntry("default-cert-" + index++, cert);
				}
			}
		}

		// Add custom CA certificates from the "trustedCAs" folder
		Path configFolder = Paths.get(SecurityUtils.getCertificatesLocation());
		int certificateIndex = 0;
		
		if (Files.exists(configFolder) && Files.isDirectory(configFolder)) {
			// Depth 1 limits the walk to the folder and its direct children, and
			// try-with-resources closes the directory stream.
			try (Stream<Path> paths = Files.walk(configFolder, 1)) {

				// Unlike SecurityUtils, files with other extensions are skipped here instead of
				// failing the whole folder.
				List<Path> crtFiles = paths
						.filter(path -> path.toString().endsWith(".crt") || 
								path.toString().endsWith(".cer"))
						.toList();

				for (Path crtFile : crtFiles) {
					byte[] certBytes = Files.readAllBytes(crtFile);
					try (ByteArrayInputStream bais = new ByteArrayInputStream(certBytes)) {
						// generateCertificate reads only the first certificate in each file. An
						// unparsable file throws CertificateException out of this method, so files
						// after it are not loaded.
						CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
						Certificate cert = certificateFactory.generateCertificate(bais);
						// Aliases start at ca-cert-1, so the third loaded file becomes ca-cert-3.
						customKeystore.setCertificateEntry("ca-cert-" + (certificateIndex + 1), cert);
						
						printInformationAboutLoadedCertificate(cert, (certificateIndex + 1), crtFile.getFileName().toString());
						
						certificateIndex++;
					}
				}
				
				// certificateIndex counts only files that were added, so zero means no .crt or
				// .cer file was found.
				if (certificateIndex == 0) {
					logger.warn("No custom certificates found in '{}'", SecurityUtils.getCertificatesLocation());
				} else {
					logger.info("Successfully loaded {} custom certificate(s).", certificateIndex);
				}
			}
		}
		
		// Create final TrustManagerFactory with merged keystore
		TrustManagerFactory customTmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		customTmf.init(customKeystore);

		// The cast takes the first manager as X509, which is what the default factory on standard
		// JDKs returns first.
		return (X509TrustManager) customTmf.getTrustManagers()[0];
	}
	
	/**
	 * Logs the version, issuer, subject, serial number, signature algorithm, key size and validity
	 * window of an X.509 certificate. Any other certificate type gets only a warning naming its
	 * file.
	 */
	private static void printInformationAboutLoadedCertificate(Certificate cert, int certificateNr, String fileName) {
		if (cert instanceof X509Certificate) {
			// Dates are formatted with the JVM default locale and time zone.
			SimpleDateFormat dateFormatter = new SimpleDateFormat("EEEE dd/MM/yyyy HH:mm:ss");
	        X509Certificate xCert = (X509Certificate) cert;
	        
	        logger.info("Certificate #{} Version: V{}", certificateNr, xCert.getVersion());
	        logger.info("  Issuer: {}", xCert.getIssuerX500Principal().getName());
	        logger.info("  Subject: {}", xCert.getSubjectX500Principal().getName());
	        // toString(16) prints the serial number in hexadecimal, e.g. 255 becomes ff.
	        logger.info("  Serial number: {}", xCert.getSerialNumber().toString(16));
	        logger.info("  Signature algorithm: {}", xCert.getSigAlgName());
	        
	        // Handle different key types
	        PublicKey publicKey = xCert.getPublicKey();
	        
	        int keySize = 0;
			String keyAlgorithm = publicKey.getAlgorithm();
			
			// Key size depends on the algorithm: RSA uses the modulus bit length (2048 for a
			// 2048-bit key), DSA uses the bit length of the public value y, and EC uses the
			// curve's field size (256 for a P-256 key).
			switch (keyAlgorithm) {
	            case "RSA":
	                keySize = ((RSAPublicKey) publicKey).getModulus().bitLength();
	                break;
	            case "DSA":
	                keySize = ((DSAPublicKey) publicKey).getY().bitLength();
	                break;
	            case "EC":
	                keySize = ((ECPublicKey) publicKey).getParams().getCurve().getField().getFieldSize();
	                break;
	            default:
	                logger.warn("  Unknown Public Key Algorithm: {}", keyAlgorithm);
	                break;
	        }

	        // keySize stays 0 for unknown algorithms, so no size line is logged for them.
	        if (keySize > 0) {
	        	logger.info("  Public Key Algorithm: {} [{} bits]", keyAlgorithm, keySize);
	        }
	        
	        logger.info("Valid from {} until {}",  dateFormatter.format(xCert.getNotBefore()), dateFormatter.format(xCert.getNotAfter()));
	        logger.info("---");
	    } else {
	        logger.warn("Certificate #{} (File: {}) is not an X.509 certificate", certificateNr, fileName);
	    }
	}
}
