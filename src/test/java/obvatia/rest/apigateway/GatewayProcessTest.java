/*
 * Starts the gateway as a separate JVM with the test's own class path, in a temporary working
 * folder. This lets ABS_INSTANCE_ID, config/application.properties and trustedCAs/ differ from
 * test to test. writeProperties must run before startGateway, because it picks the port that
 * GatewayClient then connects to. startGateway polls gateway.log for a line showing the gateway is
 * ready. keytool makes key stores and certificates, all under one password.
 */
package obvatia.rest.apigateway;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import obvatia.rest.apigateway.security.EncryptorConfiguration;

import abssolute.AbsServerStandIn;

import java.io.InputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.jasypt.exceptions.EncryptionOperationNotPossibleException;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The jobs that depend on the process: its environment, its working folder's config/ and trustedCAs/. */
class GatewayProcessTest {

    private static final String INSTANCE_ID = "process-tests-instance-id-of-32-chars";
    private static final String KEY_STORE_PASSWORD = "key-store-secret";

    /**
     * A fresh folder for each test, so every run has its own config, log and key stores.
     */
    @TempDir
    Path workingFolder;

    /**
     * Set by writeProperties and used after startGateway to reach the process.
     */
    private int gatewayPort;

    @Test
    void startRefusesAMissingOrShortInstanceId() throws Exception {
        // null removes the variable entirely. substring(1) drops the first character of a
        // 32-character literal, leaving 31.
        for (String instanceId : new String[] {null, "only-31-characters-long-12345678".substring(1)}) {
            Process gateway = gatewayProcess(instanceId);
            // The process must exit on its own; waitFor returns false if it is still running after
            // 60 seconds.
            assertThat(gateway.waitFor(60, TimeUnit.SECONDS)).isTrue();
            assertThat(gateway.exitValue()).isNotZero();
            assertThat(Files.readString(workingFolder.resolve("gateway.log"))).contains("IllegalArgumentException",
                    instanceId == null ? "ABS_INSTANCE_ID is missing!" : "should have at least 32 characters!");
        }
    }

    @Test
    void plainKeyStorePasswordIsEncryptedAndDecryptedOnTheNextStart() throws Exception {
        Path keyStore = keyStore("gateway");
        Path properties = writeProperties("server.ssl.key-store=" + keyStore,
                "server.ssl.key-store-password=" + KEY_STORE_PASSWORD, "abs.server.port=" + freePort());
        Process first = startGateway("Sensitive credentials encrypted");
        // Stops the first run, so the second start reads the file the first one rewrote.
        first.destroy();
        first.waitFor();
        String encrypted = Files.readAllLines(properties).stream()
                .filter(line -> line.startsWith("server.ssl.key-store-password=")).findFirst().orElseThrow();
        assertThat(encrypted).matches("server\\.ssl\\.key-store-password=ENC\\(.+\\)");
        // Takes the text between ENC( and the final parenthesis, e.g. ENC(abc) gives abc.
        String cipherText = encrypted.substring(encrypted.indexOf("ENC(") + 4, encrypted.length() - 1);
        assertThat(EncryptorConfiguration.jasyptStringEncryptor(INSTANCE_ID).decrypt(cipherText))
                .isEqualTo(KEY_STORE_PASSWORD);
        // Decrypting with a different instance id fails, which ties the cipher text to
        // ABS_INSTANCE_ID.
        assertThatThrownBy(() -> EncryptorConfiguration.jasyptStringEncryptor(INSTANCE_ID + "-other")
                .decrypt(cipherText)).isInstanceOf(EncryptionOperationNotPossibleException.class);

        Process second = startGateway("Sensitive credentials are already encrypted.");
        try {
            // The second start leaves the already encrypted line unchanged.
            assertThat(Files.readAllLines(properties)).contains(encrypted);
            // Trusts only the self-signed certificate from the key store the gateway serves HTTPS
            // with.
            GatewayClient https = new GatewayClient("https://localhost:" + gatewayPort,
                    trusting(keyStore));
            assertThat(https.send("GET", "/", null, null).statusCode()).isEqualTo(200);
        } finally {
            second.destroy();
        }
    }

    @Test
    void callsAndRoutedTrafficTrustTheServersCertificateFromTrustedCAs() throws Exception {
        Path keyStore = keyStore("abssolute");
        Files.createDirectories(workingFolder.resolve("trustedCAs"));
        keytool("-exportcert", "-rfc", "-alias", "abssolute", "-keystore", keyStore.toString(), "-storepass",
                KEY_STORE_PASSWORD, "-file", workingFolder.resolve("trustedCAs/abssolute.crt").toString());
        AbsServerStandIn server = new AbsServerStandIn(0, keyStore, KEY_STORE_PASSWORD);
        writeProperties("abs.server.ssl.enabled=true", "abs.server.port=" + server.getPort());
        Process gateway = startGateway("Started GatewayApplication");
        try {
            GatewayClient client = new GatewayClient("http://localhost:" + gatewayPort, null);
            assertThat(client.send("GET", "/", null, null).body())
                    .isEqualTo("Gateway up and connected to the Abssolute server.");
            String token = client.loginWithSession("alice", "alice-secret", "WS-01");
            assertThat(GatewayClient.json(client.send("GET", "/stockrooms", "Bearer " + token, null)).get("path"))
                    .isEqualTo("/gateway/stockrooms");
        } finally {
            gateway.destroy();
            server.stop();
        }
    }

    private Process gatewayProcess(String instanceId) throws Exception {
        ProcessBuilder builder = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), GatewayApplication.class.getName())
                .directory(workingFolder.toFile()).redirectErrorStream(true)
                .redirectOutput(workingFolder.resolve("gateway.log").toFile());
        // Removed first so that a value inherited from the test JVM cannot leak in; a null
        // instanceId then means missing.
        builder.environment().remove("ABS_INSTANCE_ID");
        if (instanceId != null) {
            builder.environment().put("ABS_INSTANCE_ID", instanceId);
        }
        return builder.start();
    }

    /** Starts the gateway in the working folder and waits for the line that tells it is ready. */
    private Process startGateway(String readyLine) throws Exception {
        // A log left by an earlier start would already contain the ready line.
        Files.deleteIfExists(workingFolder.resolve("gateway.log"));
        Process gateway = gatewayProcess(INSTANCE_ID);
        long deadline = System.currentTimeMillis() + 90_000;
        // Stops polling early if the process dies, so its log is reported without waiting out the
        // deadline.
        while (System.currentTimeMillis() < deadline && gateway.isAlive()) {
            if (Files.exists(workingFolder.resolve("gateway.log"))
                    && Files.readString(workingFolder.resolve("gateway.log")).contains(readyLine)) {
                return gateway;
            }
            Thread.sleep(200);
        }
        // Forcibly ends the process in case it is still alive at the 90-second deadline.
        gateway.destroyForcibly();
        throw new AssertionError("The gateway did not log '" + readyLine + "':\n"
                + Files.readString(workingFolder.resolve("gateway.log")));
    }

    private Path writeProperties(String... lines) throws Exception {
        Path properties = workingFolder.resolve("config/application.properties");
        Files.createDirectories(properties.getParent());
        // Every call picks a new gateway port, so gatewayPort always matches the file written
        // last.
        gatewayPort = freePort();
        // server.port and abs.server.host come first, followed by the test's own lines.
        List<String> settings = new ArrayList<>(List.of("server.port=" + gatewayPort, "abs.server.host=localhost"));
        settings.addAll(List.of(lines));
        Files.write(properties, settings);
        return properties;
    }

    private static int freePort() throws Exception {
        // Binding port 0 gets a free port from the OS; the socket closes on return, freeing the
        // port for the gateway.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** A PKCS12 key store with a self-signed certificate for localhost, made as the README says. */
    private Path keyStore(String alias) throws Exception {
        Path keyStore = workingFolder.resolve(alias + ".p12");
        keytool("-genkeypair", "-alias", alias, "-keyalg", "RSA", "-keysize", "2048", "-validity", "2",
                "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-storetype", "PKCS12",
                "-keystore", keyStore.toString(), "-storepass", KEY_STORE_PASSWORD);
        return keyStore;
    }

    private static void keytool(String... arguments) throws Exception {
        List<String> command = new ArrayList<>(
                List.of(Path.of(System.getProperty("java.home"), "bin", "keytool").toString()));
        command.addAll(List.of(arguments));
        Process keytool = new ProcessBuilder(command).inheritIO().start();
        // keytool's output goes to the test console, and a non-zero exit fails the test.
        assertThat(keytool.waitFor()).isZero();
    }

    private static SSLContext trusting(Path keyStore) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keyStore)) {
            store.load(in, KEY_STORE_PASSWORD.toCharArray());
        }
        // Trust managers are built from the key store's certificate.
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(store);
        SSLContext sslContext = SSLContext.getInstance("TLS");
        // No key managers are given, because the client presents no certificate of its own.
        sslContext.init(null, trust.getTrustManagers(), null);
        return sslContext;
    }
}
