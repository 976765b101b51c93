/*
 * Provides the RestTemplate bean used for outgoing calls. When uriSslEnabled is set and
 * SecurityUtils.isCertificateValid accepts the trustedCAs folder, it builds a TLS context. That
 * context's trust manager, from TrustManagerService, merges the JVM default CAs with the folder's
 * certificates. The context goes into a pooled Apache HttpClient with relaxed cookie handling and
 * response and connection-request timeouts, and a RestTemplate is returned on that client. In
 * every other case a plain RestTemplate is returned. Only the SSL-disabled branch logs here; a
 * failed folder check is logged inside SecurityUtils.
 */
package obvatia.rest.apigateway.security;

import obvatia.rest.apigateway.utils.ApplicationProperties;

import java.security.SecureRandom;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.apache.hc.client5.http.config.RequestConfig;
import org.apache.hc.client5.http.impl.classic.HttpClients;
import org.apache.hc.client5.http.impl.io.PoolingHttpClientConnectionManagerBuilder;
import org.apache.hc.client5.http.io.HttpClientConnectionManager;
import org.apache.hc.client5.http.ssl.SSLConnectionSocketFactory;
import org.apache.hc.core5.util.Timeout;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.client.ClientHttpRequestFactory;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.web.client.RestTemplate;

@Configuration
public class RestTemplateWithSSL {
	private Logger logger = LoggerFactory.getLogger(getClass());
	private final TrustManagerService trustManagerService;

	private final ApplicationProperties applicationProperties;

	public RestTemplateWithSSL(TrustManagerService trustManagerService, ApplicationProperties applicationProperties) {
		this.trustManagerService = trustManagerService;
		this.applicationProperties = applicationProperties;
	}

	@Bean
	public RestTemplate restTemplate() {
		if(applicationProperties.uriSslEnabled) {
			if(SecurityUtils.isCertificateValid(logger)) {
				SSLContext sslContext = null;
				try {
					sslContext = SSLContext.getInstance("TLS");
					// If getInstance or init throws, the failure is logged and execution continues
					// with sslContext still null.
					sslContext.init(null, new TrustManager[] {trustManagerService.getCombinedTrustManager()}, new SecureRandom());
				} catch (Exception e) {
					logger.error("Unable to initialize SSL context.", e);
				}

				SSLConnectionSocketFactory csf = new SSLConnectionSocketFactory(sslContext);
				// The connection pool uses csf for https connections, so the merged trust manager
				// decides which server certificates are accepted.
				HttpClientConnectionManager connectionManager = PoolingHttpClientConnectionManagerBuilder.create().setSSLSocketFactory(csf).build();

				// serverSslTimeout is read as whole seconds, e.g. "30" gives 30-second timeouts
				// for both settings. A non-numeric value makes parseLong throw
				// NumberFormatException while the bean is created.
				RequestConfig requestConfig = RequestConfig.custom().setCookieSpec("relaxed")
						.setResponseTimeout(Timeout.ofSeconds(Long.parseLong(applicationProperties.serverSslTimeout)))
						.setConnectionRequestTimeout(Timeout.ofSeconds(Long.parseLong(applicationProperties.serverSslTimeout)))
						.build();

				ClientHttpRequestFactory requestFactory =
						new HttpComponentsClientHttpRequestFactory(
								HttpClients.custom()
										.setConnectionManager(connectionManager)
										.setDefaultRequestConfig(requestConfig)
										.build());

				return new RestTemplate(requestFactory);
			}
		} else {
			logger.warn("Connection between API Gateway and ABSSolute server is not secure!");
		}


		// Reached when SSL is disabled and also when the certificate folder check fails.
		return new RestTemplate();
	}
}
