/*
 * Reports camera availability changes from CameraManager as LMB_DSTATE_CAMERA events, with status
 * 0 for available and 1 for unavailable. onServiceCreate opens a preferences file and registers a
 * CameraCallback on the listener's handler. The last status of each camera id is stored in that
 * file, so a repeated status is dropped, even after the service is recreated. onServiceDestroy
 * unregisters the callback and clears both references.
 */
package app.monitor;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.hardware.camera2.CameraManager;

import androidx.annotation.NonNull;

import app.AppContext;
import errors.ErrorReporter;
import app.event.AppEvent;
import app.event.EventField;
import app.event.EventType;

import java.util.Arrays;
import java.util.HashSet;

public class CameraStateMonitor extends AbstractNotificationListener {

    public static CameraStateMonitor instance;

    public CameraManager cameraManager;

    public CameraCallback callback;

    public SharedPreferences prefs;

// -----------------------------------------------------------------------------------------------

    public CameraStateMonitor() {
        super(new HashSet<>(Arrays.asList(
                EventType.LMB_DSTATE_CAMERA
        )));
    }

    @NonNull
    public static synchronized CameraStateMonitor getInstance() {
        if (instance == null) {
            instance = new CameraStateMonitor();
        }
        return instance;
    }

    @Override
    public void onServiceDestroy(AppContext appContext) {
        try {
            // Both must be set to unregister, and they are nulled afterwards, so a second destroy
            // does nothing.
            if (cameraManager != null && callback != null) {
                cameraManager.unregisterAvailabilityCallback(callback);
            }
        }
        catch (Exception e) {
            ErrorReporter.getInstance().report(e);
        }
        cameraManager = null;
        callback = null;
    }

    @Override
    public synchronized void onServiceCreate(AppContext appContext) {
        // prefs is not cleared on destroy, so later comparisons still use the stored statuses.
        prefs = appContext.getPreferences("LAMBADA_CAMERA_SENSOR_SHARED_PREFERENCES");
        cameraManager = appContext.getCameraManager();
        callback = new CameraCallback();
        cameraManager.registerAvailabilityCallback(
                callback,
                getHandler()
        );
    }

    public class CameraCallback
            extends CameraManager.AvailabilityCallback {

        /** @param status 0 if available, 1 if unavailable */
        @SuppressLint("ApplySharedPref")
        public final void notifyCameraState(String cameraId, int status) {
            // -1 stands for no stored status, so the first report for a camera id is always
            // dispatched.
            int previous = -1;
            if (prefs != null) {
                previous = prefs.getInt(cameraId, -1);
            }
            if (prefs != null && previous == status) {
                // the same state as before was provided which shall not be reported again
                return;
            }
            // Reached when prefs is null or the stored status differs; the event has no package
            // and names the camera through its fields.
            dispatch(new AppEvent(
                    EventType.LMB_DSTATE_CAMERA,
                    null
            )
                    .put(EventField.STRING_CAMERA_ID, cameraId)
                    .put(EventField.INTEGER_STATUS, status)
            );
            if (prefs != null) {
                // commit writes to storage before returning, unlike apply.
                prefs.edit()
                        .putInt(cameraId, status)
                        .commit();
            }
        }

        @Override
        public void onCameraAvailable(@NonNull String cameraId) {
            notifyCameraState(cameraId, 0);
        }

        @Override
        public void onCameraUnavailable(@NonNull String cameraId) {
            notifyCameraState(cameraId, 1);
        }
    }
}
