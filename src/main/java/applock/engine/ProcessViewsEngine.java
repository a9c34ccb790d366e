/*
 * Lock engine that covers a protected app with two overlay views in timed steps. handleShowEvent
 * shows the lock view and schedules MOVE_TO_FOCUS_VIEW after a delay of 500. That event shows the
 * focus view and schedules HIDE_NO_FOCUS_VIEW after a delay of 300, which removes the lock view.
 * Both overlays share one LockController, and the LockState passed in holds the view state, the
 * locked and unlocked packages and the scheduled events. handlePreviewEvent and handleEvent react
 * to foreground changes, unlock and hide requests. hideViews and reset cancel pending scheduled
 * events.
 */
package applock.engine;

import android.content.Context;

import com.bd.android.shared.BDUtils;
import com.lantavia.applock.sdk.internal.PollingService;
import com.lantavia.applock.sdk.internal.ui.LockOverlayView;

import valriro.PlatformCheck;

import biometric.LockController;

import lockscreen.LockEngine;
import lockscreen.OverlayView;

public class ProcessViewsEngine implements LockEngine {
    /**
     * Overlay shown first when a lock starts, built with all three flags false; HIDE_NO_FOCUS_VIEW
     * hides it once the focus view is up.
     */
    public OverlayView lockView;
    /**
     * Second overlay, built with its first and third flags true; MOVE_TO_FOCUS_VIEW shows it.
     */
    public OverlayView focusView;
    /**
     * Shared by both overlays; prepare() is called on it just before each lock view is shown.
     */
    public final LockController foregroundTracker;
    /**
     * Application context taken from the constructor argument and used for every show and hide
     * call.
     */
    public Context appContext;
    /**
     * Shared lock state: the engine writes the view state and packages here and schedules its
     * timed events through it.
     */
    public LockState state;

    /**
     * Sets the view state to NOT_SHOWN before the tracker and overlays are built from the same
     * state.
     */
    public ProcessViewsEngine(Context context, LockState state) {
        this.appContext = context.getApplicationContext();
        this.state = state;
        this.state.setViewState(LockState.ViewState.NOT_SHOWN);
        foregroundTracker = new LockController(context, state);
        lockView = new LockOverlayView(false, false, false, foregroundTracker);
        focusView = new LockOverlayView(true, false, true, foregroundTracker);
    }

    /**
     * Hides both overlays, then calls state.cancelScheduledEvents(). It leaves the view state
     * untouched, so each caller sets it afterwards when needed.
     */
    private void hideViews() {
        lockView.hide(appContext);
        focusView.hide(appContext);
        state.cancelScheduledEvents();
    }

    private static final String TAG = "al-engine-ProcViews";

    @Override
    public int type() {
        return 2;
    }

    /**
     * Handles events while views may be up. Event types not listed fall through the switch and are
     * ignored.
     */
    @Override
    public void handleEvent(ExtraKey event) {
        switch (event.type) {
            case CONFIG_CHANGED:
                // On a configuration change, only a protected current app is redrawn. Both
                // overlays are removed, then the lock-then-focus sequence restarts, and the view
                // state is left as it was.
                if (state.isCurrentProtected()) {
                    hideViews();
                    lockView.show(appContext);
                    // Same delay as a fresh lock: the lock view is shown alone until
                    // MOVE_TO_FOCUS_VIEW fires.
                    state.scheduleEvent(ExtraKey.EventType.MOVE_TO_FOCUS_VIEW, null, 500L);

                    BDUtils.logDebugDebug(TAG, "Redrawing screen");
                    PollingService.log(TAG, "Redrawing screen");
                }

                break;

            case MOVE_TO_FOCUS_VIEW:
                // Shows the focus view while the lock view is still shown, then queues
                // HIDE_NO_FOCUS_VIEW with a delay of 300 to remove the lock view. Both overlays
                // are up during that gap.
                focusView.show(appContext);
                state.scheduleEvent(ExtraKey.EventType.HIDE_NO_FOCUS_VIEW, null, 300L);

                BDUtils.logDebugDebug(TAG, "Displaying focus view");
                PollingService.log(TAG, "Displaying focus view");
                return;

            case HIDE_NO_FOCUS_VIEW:
                // Removes only the lock view, leaving the focus view as the one overlay; scheduled
                // events and view state stay as they are.
                lockView.hide(appContext);

                BDUtils.logDebugDebug(TAG, "Hiding no focus view");
                PollingService.log(TAG, "Hiding no focus view");
                return;

            case SUCCESSFUL_UNLOCK:
                // Copies the locked package, set by handleShowEvent from event.extra, into the
                // unlocked package before the views are hidden.
                state.setUnlockedPackage(state.getLockedPackage());
                hideViews();

                // With the AI bridge enabled, AppLockManager.onUnlockSucceeded() is called and the
                // view state is not changed here; otherwise the state goes to NOT_SHOWN.
                boolean aibridgeEnabled = PlatformCheck.isAiBridgeEnabled(appContext);

                if (aibridgeEnabled) {
                    valriro.AppLockManager.getInstance().onUnlockSucceeded();
                } else {
                    state.setViewState(LockState.ViewState.NOT_SHOWN);

                    BDUtils.logDebugDebug(TAG, "Successful unlock, going to NOT_SHOWN");
                    PollingService.log(TAG, "Successful unlock, going to NOT_SHOWN");
                }
                return;

            // HIDE_SCREEN and NOT_LOCKED_PACKAGE_FOREGROUND both do the full teardown and set
            // NOT_SHOWN, with nothing further.
            case HIDE_SCREEN:
                hideViews();
                state.setViewState(LockState.ViewState.NOT_SHOWN);

                BDUtils.logDebugDebug(TAG, "Hide screen request, going to NOT_SHOWN");
                PollingService.log(TAG, "Hide screen request, going to NOT_SHOWN");
                return;

            // The view state is reset to NOT_SHOWN before LockState.sendEvent sends the same type
            // and extra again.
            case LOCKED_PACKAGE_FOREGROUND:
                hideViews();
                state.setViewState(LockState.ViewState.NOT_SHOWN);
                LockState.sendEvent(event.type, event.extra);

                BDUtils.logDebugDebug(TAG, "Locked package foreground, going to NOT_SHOWN and resending event");
                PollingService.log(TAG, "Locked package foreground, going to NOT_SHOWN and resending event");
                return;

            case NOT_LOCKED_PACKAGE_FOREGROUND:
                hideViews();
                state.setViewState(LockState.ViewState.NOT_SHOWN);

                BDUtils.logDebugDebug(TAG, "Not locked package foreground, going to NOT_SHOWN");
                PollingService.log(TAG, "Not locked package foreground, going to NOT_SHOWN");
                return;
        }
    }

    /**
     * For LOCKED_PACKAGE_FOREGROUND the state is always set to NOT_SHOWN. Only when the current
     * app is not protected is onForegroundChanged called and the event sent again. Other event
     * types are ignored.
     */
    @Override
    public void handlePreviewEvent(ExtraKey event) {
        switch (event.type) {
            case LOCKED_PACKAGE_FOREGROUND:
                state.setViewState(LockState.ViewState.NOT_SHOWN);

                if (!state.isCurrentProtected()) {
                    state.onForegroundChanged();
                    LockState.sendEvent(event.type, event.extra);

                    BDUtils.logDebugDebug(TAG, "Foreground app is not current protected, forwarding event");
                    PollingService.log(TAG, "Foreground app is not current protected, forwarding event");
                }

                // This log runs whether or not the event was forwarded.
                BDUtils.logDebugDebug(TAG, "Locked app in foreground, moving to NOT_SHOWN");
                PollingService.log(TAG, "Locked app in foreground, moving to NOT_SHOWN");
                return;

            case NOT_LOCKED_PACKAGE_FOREGROUND:
                // While isAppLockForeground() is true, neither onForegroundChanged nor the state
                // change runs.
                if (!state.isAppLockForeground()) {
                    state.onForegroundChanged();
                    state.setViewState(LockState.ViewState.NOT_SHOWN);

                    BDUtils.logDebugDebug(TAG, "Foreground app is not locked, not applock, moving to NOT_SHOWN");
                    PollingService.log(TAG, "Foreground app is not locked, not applock, moving to NOT_SHOWN");
                }
                return;
        }
    }

    /**
     * Starts a lock for LOCKED_PACKAGE_FOREGROUND and REDRAW_SCREEN when state.shouldShowLock
     * accepts the event. For NOT_LOCKED_PACKAGE_FOREGROUND it only records a foreground change.
     */
    @Override
    public void handleShowEvent(ExtraKey event) {
        switch (event.type) {

            // Differs from REDRAW_SCREEN only in calling onForegroundChanged before the lock is
            // set up.
            case LOCKED_PACKAGE_FOREGROUND: {
                boolean shouldShow = state.shouldShowLock(event);
                PlatformCheck.logShowDecision(shouldShow, "ProcViews");

                if (shouldShow) {
                    if (event.type == ExtraKey.EventType.LOCKED_PACKAGE_FOREGROUND) {
                        state.onForegroundChanged();
                    }

                    // event.extra becomes the locked package, which SUCCESSFUL_UNLOCK later copies
                    // into the unlocked package.
                    state.setLockedPackage(event.extra);

                    foregroundTracker.prepare();

                    lockView.show(appContext);
                    state.scheduleEvent(ExtraKey.EventType.MOVE_TO_FOCUS_VIEW, null, 500L);
                    // State becomes VISIBLE only after the lock view is shown and the focus step
                    // is queued. This case and REDRAW_SCREEN are the only places in the engine
                    // that set VISIBLE.
                    state.setViewState(LockState.ViewState.VISIBLE);

                    BDUtils.logDebugDebug(TAG, "Locked package on foreground, moving from NOT_SHOWN to VISIBLE");
                    PollingService.log(TAG, "Locked package on foreground, moving from NOT_SHOWN to VISIBLE");
                }
                break;
            }

            case REDRAW_SCREEN: {
                boolean shouldShow = state.shouldShowLock(event);
                PlatformCheck.logShowDecision(shouldShow, "ProcViews");

                if (shouldShow) {
                    state.setLockedPackage(event.extra);

                    foregroundTracker.prepare();

                    lockView.show(appContext);
                    state.scheduleEvent(ExtraKey.EventType.MOVE_TO_FOCUS_VIEW, null, 500L);
                    state.setViewState(LockState.ViewState.VISIBLE);

                    BDUtils.logDebugDebug(TAG, "Locked package on foreground, moving from NOT_SHOWN to VISIBLE");
                    PollingService.log(TAG, "Locked package on foreground, moving from NOT_SHOWN to VISIBLE");
                }
                break;
            }

            case NOT_LOCKED_PACKAGE_FOREGROUND:
                state.onForegroundChanged();
                break;
        }
    }

    /**
     * Runs the same teardown as reset, with nothing extra.
     */
    @Override
    public void destroy() {
        reset();
    }

    /**
     * Same steps as hideViews, written inline, plus setting NOT_SHOWN, so the engine ends with no
     * overlays and no pending scheduled events.
     */
    @Override
    public void reset() {
        lockView.hide(appContext);
        focusView.hide(appContext);
        state.cancelScheduledEvents();
        state.setViewState(LockState.ViewState.NOT_SHOWN);

        BDUtils.logDebugDebug(TAG, "Resetting state, NOT_SHOWN");
        PollingService.log(TAG, "Resetting state, NOT_SHOWN");
    }
}
