/*
 * Static helpers for the trustedCAs folder under the working directory (user.dir).
 * isCertificateValid checks that the folder exists and has at least one entry, and that every
 * regular file ends in .cer or .crt. It logs the reason before returning false.
 * getCertificatesLocation gives the same path as a string for log messages and for
 * TrustManagerService.
 */
package obvatia.rest.apigateway.security;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.slf4j.Logger;

public final class SecurityUtils {
	
	private SecurityUtils() {}
	
	public static boolean isCertificateFormatValid(String trustedCA) {
		// The suffix check is case-sensitive, so a file named ca.CRT is rejected.
		return trustedCA.endsWith(".cer") || trustedCA.endsWith(".crt");
	}
	
	public static String getCertificatesLocation() {
		return System.getProperty("user.dir") + File.separator + "trustedCAs";
	}
	
	public static boolean isCertificateValid(Logger logger) {
		Path trustedCAsPath = Paths.get(System.getProperty("user.dir"), "trustedCAs");
		File directory = trustedCAsPath.toFile();
		
		//Check if trustedCAs directory exists
		if (!directory.exists() || !directory.isDirectory()) {
			logger.error("Unable to find a folder trustedCAs at the following location {}", getCertificatesLocation());
			return false;
		}

		//Check if trustedCAs directory is empty
		File[] files = directory.listFiles();
		
		// listFiles returns null on an I/O error. A folder holding only subdirectories passes this
		// check, because the loop below skips non-files.
		if (files == null || files.length == 0) {
			logger.error("Unable to find a valid certificate file at the following location {}", getCertificatesLocation());
			return false;
		}
		
		//Check if the certificate format is accepted.
		for (var file : files) {
			if (file.isFile() && !isCertificateFormatValid(file.getName())) {
				logger.error("Format of certificate file is not accepted. Please use .cer or .crt format!");
				return false;
			}
		}
			
		return true;
	}
}
