/*
 * Gives each sensor kind a distinct power-of-two id (1, 2, 4, 8) and maps concrete sensor classes
 * onto those ids.
 */
package app.sensor;

import errors.ErrorReporter;

public enum SensorType {
    SMS_SENSOR(1 << 0), // 1
    NOTIFICATION_SENSOR(1 << 1), // 2
    ACCESSIBILITY_SENSOR(1 << 2), // 4

    WEB_SECURITY_SENSOR(1 << 3); // 8

    public final int id;

    SensorType(int id) {
        this.id = id;
    }

    /**
     * Both SMS sensor classes share SMS_SENSOR's id. Any other class is reported as an error and
     * gets 0.
     */
    public static int getSensorId(Class<BaseSensor> c) {
        if (SmsSensor.class.equals(c) || NotificationSmsSensor.class.equals(c)) {
            return SMS_SENSOR.id;
        }
        if (NotificationSensor.class.equals(c)) {
            return NOTIFICATION_SENSOR.id;
        }
        if (AccessibilitySensor.class.equals(c)) {
            return ACCESSIBILITY_SENSOR.id;
        }
        ErrorReporter.getInstance().report(new IllegalStateException());
        return 0;
    }
}
