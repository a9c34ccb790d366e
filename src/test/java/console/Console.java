/*
 * The console: the program's start for a person or a script (README, "Start"). It starts the cloud
 * stand-in on 127.0.0.1 (CloudServer.DEFAULT_PORT, the address the app's settings name), makes the
 * JDK's HTTPS clients trust it, and runs ConsoleSession under Robolectric: the Application, then
 * MainActivity, then the lines read from standard input. Standard output carries the console's
 * lines only; everything else printed goes to standard error.
 *
 *   mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=console.Console \
 *       [-Dexec.args="[--account EMAIL:PASSWORD]... [--accounts FILE] [--reputation FILE]"]
 */
package console;

import cloud.standin.CloudServer;

import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Path;
import java.util.function.Consumer;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

public final class Console {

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
                } else {
                    err.println("usage: console.Console [--account EMAIL:PASSWORD]... [--accounts FILE]"
                            + " [--reputation FILE]");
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
            Result result = new JUnitCore().run(ConsoleSession.class);
            for (Failure failure : result.getFailures()) {
                err.println("console: " + failure.getTrace());
            }
            return result.wasSuccessful() ? 0 : 1;
        } finally {
            server.stop();
        }
    }
}
