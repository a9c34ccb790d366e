/*
 * Test-only helper for the cloud stand-in (stubs/cloud/standin): marks an account paid, the one
 * way to get a paid subscription from it. The server itself answers unpaid.
 */
package cloud.standin;

public final class PaidAccounts {

    private PaidAccounts() {
    }

    public static void setPaid(CloudServer server, String email, boolean paid) {
        server.state.setPaid(email, paid);
    }
}
