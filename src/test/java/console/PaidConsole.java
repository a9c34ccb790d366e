/*
 * Test code: the console with one account marked paid in the cloud stand-in (the one way to get a
 * paid subscription from it, cloud.standin.PaidAccounts), so that the jobs behind the subscription
 * can be tried by hand. The console itself (console.Console) stays unpaid.
 *
 *   CONSOLE_MAIN=console.PaidConsole ./console EMAIL PASSWORD [console arguments]
 */
package console;

import cloud.standin.PaidAccounts;

import java.util.Arrays;

public final class PaidConsole {

    private PaidConsole() {
    }

    public static void main(String[] args) {
        if (args.length < 2) {
            System.err.println("usage: console.PaidConsole EMAIL PASSWORD [console arguments]");
            System.exit(2);
        }
        String email = args[0];
        String password = args[1];
        System.exit(Console.run(Arrays.copyOfRange(args, 2, args.length), server -> {
            server.addAccount(email, password);
            PaidAccounts.setPaid(server, email, true);
        }));
    }
}
