/*
 * The console: the program's start for a person or a script (README, "Start": ./console, which
 * builds and runs this class in a JVM of its own). It starts the cloud stand-in on 127.0.0.1
 * (CloudServer.DEFAULT_PORT, the address the app's settings name), makes the JDK's HTTPS clients
 * trust it, and runs ConsoleSession under Robolectric: the Application, then MainActivity, then the
 * lines read from standard input. Standard output carries the console's lines only; everything
 * else printed goes to standard error.
 *
 *   ./console [--account EMAIL:PASSWORD]... [--accounts FILE] [--reputation FILE] [--leaks FILE] [--app-settings FILE]
 */
package console;

import cloud.standin.CloudServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.function.Consumer;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

public final class Console {

    private static final String TRUST_STORE_PASSWORD = "standin";

    private Console() {
    }

    public static void main(String[] args) {
        System.exit(run(args, server -> { }));
    }

    /** Starts the server, lets setUp add to it, runs the session; the exit status. */
    static int run(String[] args, Consumer<CloudServer> setUp) {
        PrintStream err = System.err;
        System.out.flush();
        System.setOut(err);
        if (System.getProperty("robolectric.usePreinstrumentedJars") == null) {
            System.setProperty("robolectric.usePreinstrumentedJars", "false");
        }
        CloudServer server = new CloudServer(CloudServer.DEFAULT_PORT);
        try {
            for (int k = 0; k < args.length; k++) {
                if (args[k].equals("--account") && k + 1 < args.length && args[k + 1].contains(":")) {
                    String[] f = args[++k].split(":", 2);
                    server.addAccount(f[0], f[1]);
                } else if (args[k].equals("--accounts") && k + 1 < args.length) {
                    server.loadAccounts(Path.of(args[++k]));
                } else if (args[k].equals("--reputation") && k + 1 < args.length) {
                    server.loadReputation(Path.of(args[++k]));
                    // ConsoleSession loads it again for the scan service stand-in
                    System.setProperty("console.reputation", System.getProperty("console.reputation", "") + args[k] + java.io.File.pathSeparator);
                } else if (args[k].equals("--leaks") && k + 1 < args.length) {
                    server.loadLeaks(Path.of(args[++k]));
                } else if (args[k].equals("--app-settings") && k + 1 < args.length) {
                    server.loadAppSettings(Path.of(args[++k]));
                } else {
                    err.println("usage: console.Console [--account EMAIL:PASSWORD]... [--accounts FILE]"
                            + " [--reputation FILE] [--leaks FILE] [--app-settings FILE]");
                    return 2;
                }
            }
            setUp.accept(server);
            server.start();
        } catch (IOException | RuntimeException e) {
            err.println("console: cannot start the cloud stand-in on " + CloudServer.DEFAULT_PORT + ": " + e);
            server.stop();
            return 1;
        }
        SSLContext tls = server.clientSslContext();
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
        SSLContext.setDefault(tls);
        try {
            trustOnly(server);
        } catch (IOException | GeneralSecurityException e) {
            err.println("console: cannot reach the cloud stand-in: " + e);
            server.stop();
            return 1;
        }
        try {
            Result result = new JUnitCore().run(ConsoleSession.class);
            for (Failure failure : result.getFailures()) {
                err.println("console: " + failure.getTrace());
            }
            return result.wasSuccessful() ? 0 : 1;
        } finally {
            server.stop();
        }
    }

    /**
     * Asks the server once (which also sets up the JDK's TLS now: it does so once per JVM, asking the
     * security providers, and under Robolectric Conscrypt comes first and refuses some of them), and
     * makes its certificate the JDK's default trust store, which clients such as OkHttp read instead
     * of the default socket factory.
     */
    public static void trustOnly(CloudServer server) throws IOException, GeneralSecurityException {
        HttpsURLConnection connection =
                (HttpsURLConnection) new URL(server.baseUrl() + "/_ServerStatus").openConnection();
        connection.getInputStream().readAllBytes();
        Certificate certificate = connection.getServerCertificates()[0];
        connection.disconnect();
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(null, null);
        store.setCertificateEntry("cloud-standin", certificate);
        Path file = Files.createTempFile("cloud-standin", ".p12");
        file.toFile().deleteOnExit();
        try (OutputStream out = Files.newOutputStream(file)) {
            store.store(out, TRUST_STORE_PASSWORD.toCharArray());
        }
        System.setProperty("javax.net.ssl.trustStore", file.toString());
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        System.setProperty("javax.net.ssl.trustStorePassword", TRUST_STORE_PASSWORD);
    }
}
