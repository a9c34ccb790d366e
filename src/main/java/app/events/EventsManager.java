/*
 * Sends named events through the push layer and turns incoming push payloads into ConnectEvent
 * objects. The constructor must run first, since it initialises PushManager with the context
 * before taking its singleton, and every send method goes through that pushManager. Events leave
 * in three ways: by registration ID, scheduled under a key by sendCachedEvent (the task later
 * calls sendWithRegistrationId), or straight to a device.
 */
package app.events;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;

import com.bd.android.shared.BDUtils;
import com.bd.android.shared.velroro.BdCloudComm;

import push.PushListener;
import push.PushManager;

import org.json.JSONObject;

public class EventsManager{
    public PushManager pushManager=null;
    public BdCloudComm cloudComm=null;
    public static final String TAG="d";
    public interface LogCallback{
        void onLog(String message);
    }

    public interface ResultCallback{
        void onResult(String result);
    }

    public EventsManager(Context context){
        PushManager.init(context);
        this.pushManager=PushManager.getInstance();
        this.cloudComm=new BdCloudComm();
    }

    public final void sendWithRegistrationId(final String eventName,final JSONObject params,final ResultCallback resultCallback){
        // A missing registration ID becomes an empty string, so sendPushEvent takes its
        // unregistered branch instead of calling register.
        String registrationId=this.pushManager.getRegistrationId();
        if(registrationId==null){
            registrationId="";
        }
        sendPushEvent(registrationId,eventName,params,resultCallback);
    }

    /**
     * Without a registration ID, the command goes out with an empty token and sender when push is
     * available; otherwise the result callback gets null. With an ID, the command is sent only
     * after register reports a non-null Google token and sender ID. The return value is always 0.
     */
    public int sendPushEvent(@NonNull String registrationId,@NonNull final String eventName,final JSONObject params,final ResultCallback resultCallback){
        if(registrationId==null||registrationId.isEmpty()){
            if(this.pushManager.isPushAvailable()){
                this.pushManager.sendCommand("","",eventName,"event",params,new PushListener(){
                    @Override
                    public void onPushGoogleRegister(String token,String senderId){
                    }

                    @Override
                    public void onPushNimbusRegister(String token){
                    }
                });
            }else if(resultCallback!=null){
                resultCallback.onResult(null);
            }
        }else{
            this.pushManager.register(registrationId,new PushListener(){
                @Override
                public void onPushGoogleRegister(String token,String senderId){
                    if(token==null||senderId==null){
                        return;
                    }
                    // Sends with the token and sender ID from the registration callback, not the
                    // registration ID passed in.
                    EventsManager.getPushManager(EventsManager.this).sendCommand(token,senderId,eventName,"event",params,this);
                }

                @Override
                public void onPushNimbusRegister(String token){
                }
            },null);
        }
        return 0;
    }

    public static PushManager getPushManager(EventsManager eventsManager){
        return eventsManager.pushManager;
    }

    public int sendCachedEvent(@NonNull String eventName,JSONObject params,ResultCallback resultCallback){
        // For example, eventName "open" with params {"a":1} gives the key events|open|{"a":1}, and
        // null params give events|open|null.
        String key="events|"+eventName+"|"+(params==null?null:params.toString());
        PushManager pushManager=this.pushManager;
        Runnable runnable=new EventSendTask(this,eventName,params,resultCallback);
        pushManager.schedule(key,runnable);
        return 0;
    }

    public int sendDirectEvent(@NonNull String target,@NonNull String eventName,JSONObject params,final LogCallback logCallback){
        this.pushManager.sendToDevice(target,eventName,"event",params,new LogForwarder(logCallback));
        return 0;
    }

    public static void logMessage(LogCallback logCallback,String message){
        if(logCallback!=null){
            logCallback.onLog(message);
        }
    }

    public static void dispatchEvent(EventsManager eventsManager,String eventName,JSONObject params,ResultCallback resultCallback){
        eventsManager.sendWithRegistrationId(eventName,params,resultCallback);
    }

    /**
     * Reads the app_fields string extra; a null bundle or an event that ConnectEvent marks invalid
     * yields null, and the event is logged before that check.
     */
    public static ConnectEvent parseBundle(Bundle bundle){
        if(bundle==null){
            return null;
        }
        ConnectEvent connectEvent=new ConnectEvent(bundle.getString("app_fields"));
        BDUtils.logDebugDebug(TAG,"EventsManager parseBundle event: "+connectEvent);
        if(connectEvent.isInvalid()){
            return null;
        }
        return connectEvent;
    }

    public static ConnectEvent parseJson(JSONObject json){
        if(json==null)
            return null;

        // With a null default, an absent app_fields passes null to ConnectEvent, which treats it
        // as empty and marks the event invalid, so this method returns null.
        String appFields=json.optString("app_fields",null);
        ConnectEvent connectEvent=new ConnectEvent(appFields);
        BDUtils.logDebugDebug(TAG,"EventsManager parseBundle event: "+connectEvent);
        if(connectEvent.isInvalid())
            return null;
        
        return connectEvent;
    }
}
