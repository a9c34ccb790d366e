/*
 * Relative paths of the cloud endpoints, each wrapped as a DeduplicationPolicy lambda so it can be
 * passed straight to the cloud client's post calls, as urlEndpoint, phoneEndpoint and adEndpoint
 * are in this package.
 */
package telsafen;

import cloudapi.DeduplicationPolicy;

public final class ApiEndpoints {
    public static final DeduplicationPolicy cyvaRoEndpoint = () -> "lambada/android/scam_alert/control_stage";
    public static final DeduplicationPolicy urlEndpoint = () -> "lambada/android/scam_alert/url";
    public static final DeduplicationPolicy phoneEndpoint = () -> "lambada/android/scam_alert/nr";
    public static final DeduplicationPolicy adEndpoint = () -> "lambada/android/ad";
    public static final DeduplicationPolicy chatSubmitEndpoint = () -> "lambada/android/submit/chat";
    public static final DeduplicationPolicy convSubmitEndpoint = () -> "lambada/android/submit/conv";
    public static final DeduplicationPolicy smsSubmitEndpoint = () -> "lambada/android/submit/sms";
    public static final DeduplicationPolicy nrSubmitEndpoint = () -> "lambada/android/submit/nr";
}
