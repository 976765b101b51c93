/*
 * Builds the Reactor Netty HttpClient for the outbound connection that the log messages call the
 * ABSSolute server. Every client it returns logs traffic through wiretap at DEBUG level in textual
 * form. When SSL is enabled in ApplicationProperties and SecurityUtils reports a valid
 * certificate, the client gets a client-side SslContext whose trust manager comes from
 * TrustManagerService. Otherwise a warning is logged and a client with no secure() configuration
 * is returned.
 */
package obvatia.rest.apigateway.services;

import obvatia.rest.apigateway.security.SecurityUtils;
import obvatia.rest.apigateway.security.TrustManagerService;
import obvatia.rest.apigateway.utils.ApplicationProperties;

import io.netty.handler.logging.LogLevel;
import io.netty.handler.ssl.SslContext;
import io.netty.handler.ssl.SslContextBuilder;

import java.io.IOException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

import reactor.netty.http.client.HttpClient;
import reactor.netty.transport.logging.AdvancedByteBufFormat;

@Service
public class SecurityService {

    private Logger logger = LoggerFactory.getLogger(this.getClass());
    private final TrustManagerService trustManagerService;
    private final ApplicationProperties applicationProperties;

    public SecurityService(TrustManagerService trustManagerService, ApplicationProperties applicationProperties) {
        this.trustManagerService = trustManagerService;
        this.applicationProperties = applicationProperties;
    }

    public HttpClient getHttpClient() {

        // Both the SSL-disabled case and the invalid-certificate case log a warning and fall
        // through to the plain client at the end.
        if (applicationProperties.uriSslEnabled) {

            if (SecurityUtils.isCertificateValid(logger)) {
                return HttpClient.create()
                        .wiretap("reactor.netty.http.client.HttpClient",
                                LogLevel.DEBUG, AdvancedByteBufFormat.TEXTUAL)
                        .secure(sslContextSpec -> {
                            // If building the context throws one of the four listed exceptions,
                            // the error is logged, sslContextSpec is never given a context, and
                            // the client is still returned.
                            SslContext sslContext = null;
                            try {
                                sslContext = SslContextBuilder.forClient()
                                        .trustManager(trustManagerService.getCombinedTrustManager())
                                        .build();
                                sslContextSpec.sslContext(sslContext);
                            } catch (IOException | NoSuchAlgorithmException | KeyStoreException | CertificateException e) {
                                logger.error("SSL context for ABSSolute server communication could not be set!", e);
                            }
                        });
            } else {
                logger.warn("No specific CA loaded from trustedCAs folder. ABSSolute Server certificate will " +
                        "be checked against java trust store!");
            }
        } else {
            logger.warn("Connection between API Gateway and ABSSolute server is not secure!");
        }

        // Reached when SSL is off or no valid certificate was found: the same wiretap settings,
        // but no secure() call.
        return HttpClient.create()
                .wiretap("reactor.netty.http.client.HttpClient",
                        LogLevel.DEBUG, AdvancedByteBufFormat.TEXTUAL);

    }
}
