/*
 * Declares account privacy operations on monitored email accounts and their leaks. Each operation
 * returns a Result that pairs an optional value with an integer status code.
 */
package accountprivacy;

import com.lantavia.accountprivacy.sdk.commands.Account;
import com.lantavia.accountprivacy.sdk.commands.Leak;

import java.util.List;

public interface AccountPrivacyService {

    class Result<T> {
        public final T value;
        public final int code;

        public Result(T v, int c) {
            value = v;
            code = c;
        }
    }

    Result<Void> addAccount(String email);
    Result<CheckStatus> checkAccounts(List<Account> accounts);
    Result<Void> removeAccount(String email);
    Result<Void> validateAccount(String email, String pin);
    Result<Void> resendValidation(String email);
    Result<Void> discardLeak(Leak leak, boolean solved);
    Result<List<Account>> list();

    /**
     * Carries the time value of a check response whose status is 1.
     */
    class CheckStatus {
        public int time;

        public CheckStatus(int time) {

            this.time = time;
        }
    }
}
