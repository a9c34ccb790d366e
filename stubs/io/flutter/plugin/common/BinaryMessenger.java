// Stand-in for io.flutter.plugin.common.BinaryMessenger (Flutter engine, not on Maven Central).
// There is no Dart VM: the messenger is an in-process registry of the native channel handlers, and
// its public methods are the Dart side, for a host such as a console or a test. Calls run on the
// caller's thread; replies and events reach the host from whatever thread sends them.
package io.flutter.plugin.common;

import android.util.Log;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

public class BinaryMessenger {
    /** The Dart side of native-to-Dart calls; result is null when the native side wants no reply. */
    public interface DartMethodCallHandler {
        void onMethodCall(String channel, MethodCall call, MethodChannel.Result result);
    }

    private final Map<String, MethodChannel.MethodCallHandler> methodHandlers = new ConcurrentHashMap<>();
    private final Map<String, EventChannel.StreamHandler> streamHandlers = new ConcurrentHashMap<>();
    private final Map<String, ActiveSink> activeSinks = new ConcurrentHashMap<>();
    private volatile DartMethodCallHandler dartHandler;

    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) {
            methodHandlers.remove(channel);
        } else {
            methodHandlers.put(channel, handler);
        }
    }

    void setStreamHandler(String channel, EventChannel.StreamHandler handler) {
        activeSinks.remove(channel);
        if (handler == null) {
            streamHandlers.remove(channel);
        } else {
            streamHandlers.put(channel, handler);
        }
    }

    /** Native to Dart: without a Dart handler the call is answered notImplemented. */
    void invokeDart(String channel, MethodCall call, MethodChannel.Result result) {
        DartMethodCallHandler handler = dartHandler;
        if (handler != null) {
            handler.onMethodCall(channel, call, result);
        } else if (result != null) {
            result.notImplemented();
        }
    }

    // ---- Dart side (host API) ----

    /** Receives every MethodChannel.invokeMethod made on this messenger; null stops it. */
    public void setDartMethodCallHandler(DartMethodCallHandler handler) {
        dartHandler = handler;
    }

    /**
     * Dart calls a method on a channel. The reply comes through result, now or later and from any
     * thread; a channel with no handler answers notImplemented, and a handler that throws answers
     * error("error", message, stack trace).
     */
    public void invokeFromDart(String channel, String method, Object arguments, MethodChannel.Result result) {
        MethodChannel.MethodCallHandler handler = methodHandlers.get(channel);
        if (handler == null) {
            result.notImplemented();
            return;
        }
        try {
            handler.onMethodCall(new MethodCall(method, arguments), result);
        } catch (RuntimeException e) {
            result.error("error", e.getMessage(), Log.getStackTraceString(e));
        }
    }

    /**
     * Dart listens to an event channel: the handler's onListen gets a sink that passes events to
     * events until cancelFromDart or endOfStream. A listen on a channel already listened to cancels
     * the earlier one first. False when the channel has no stream handler.
     */
    public boolean listenFromDart(String channel, Object arguments, EventChannel.EventSink events) {
        EventChannel.StreamHandler handler = streamHandlers.get(channel);
        if (handler == null) {
            return false;
        }
        ActiveSink previous = activeSinks.remove(channel);
        if (previous != null) {
            previous.closed = true;
            handler.onCancel(null);
        }
        ActiveSink sink = new ActiveSink(events);
        activeSinks.put(channel, sink);
        handler.onListen(arguments, sink);
        return true;
    }

    /** Dart stops listening: the handler's onCancel runs. False when nothing was listening. */
    public boolean cancelFromDart(String channel, Object arguments) {
        EventChannel.StreamHandler handler = streamHandlers.get(channel);
        ActiveSink sink = activeSinks.remove(channel);
        if (handler == null || sink == null) {
            return false;
        }
        sink.closed = true;
        handler.onCancel(arguments);
        return true;
    }

    /** Names of the channels that have a method call handler. */
    public Set<String> getMethodChannelNames() {
        return new TreeSet<>(methodHandlers.keySet());
    }

    /** Names of the channels that have a stream handler. */
    public Set<String> getEventChannelNames() {
        return new TreeSet<>(streamHandlers.keySet());
    }

    /** The sink a stream handler gets: it forwards to the host's sink until the stream is closed. */
    private static final class ActiveSink implements EventChannel.EventSink {
        private final EventChannel.EventSink target;
        private volatile boolean closed;

        ActiveSink(EventChannel.EventSink target) {
            this.target = target;
        }

        @Override
        public void success(Object event) {
            if (!closed) {
                target.success(event);
            }
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            if (!closed) {
                target.error(errorCode, errorMessage, errorDetails);
            }
        }

        @Override
        public void endOfStream() {
            if (!closed) {
                closed = true;
                target.endOfStream();
            }
        }
    }
}
