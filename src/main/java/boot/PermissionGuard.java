/*
 * Wraps PermissionChecker queries so callers get a fallback value instead of an exception. A
 * MissingPermissionException is dropped silently, while any other exception goes to
 * ErrorReporter2. Either way, queryBool returns the caller's default and the int queries return 0.
 * One shared instance is created lazily under the class lock.
 */
package boot;

import androidx.annotation.NonNull;

import app.AppContext;

import com.lantavia.lambada.shared.exception.MissingPermissionException;

import reporting.ErrorReporter2;

public class PermissionGuard {
    public final ErrorReporter2 errorHandler;
    public final PermissionChecker permissionChecker;

    public PermissionGuard(@NonNull ErrorReporter2 errorHandler, @NonNull PermissionChecker permissionChecker) {
        this.errorHandler = errorHandler;
        this.permissionChecker = permissionChecker;
    }

    public static PermissionGuard instance;

    @NonNull
    public static synchronized PermissionGuard getInstance() {
        if (instance == null) {
            instance = new PermissionGuard(ErrorReporter2.getInstance(), new PermissionChecker());
        }

        return instance;
    }

    public boolean queryBool(@NonNull AppContext context, boolean defaultValue) {
        try {
            return permissionChecker.queryBool(context);
        } catch (MissingPermissionException mpe) {
            // missing permission is not reported
        } catch (Exception e) {
            errorHandler.report(e);
        }
        return defaultValue;
    }

    public int queryInt(@NonNull AppContext context) {
        try {
            return permissionChecker.queryInt(context);
        } catch (MissingPermissionException mpe) {
            // missing permission is not reported
        } catch (Exception e) {
            errorHandler.report(e);
        }
        return 0;
    }

    public int queryCount(@NonNull AppContext context) {
        try {
            return permissionChecker.queryCount(context);
        } catch (MissingPermissionException mpe) {
            // missing permission is not reported
        } catch (Exception e) {
            errorHandler.report(e);
        }
        return 0;
    }
    
    /**
     * True when any bit of flag is set in mask, not only when all are: mask 0b0101 with flag
     * 0b0110 shares bit 0b0100, so it returns true.
     */
    public boolean hasFlag(int mask, int flag) {
        return (mask & flag) != 0;
    }
}
