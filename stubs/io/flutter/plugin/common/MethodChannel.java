// A stand-in for Flutter's MethodChannel: a named channel over a BinaryMessenger.
package io.flutter.plugin.common;

public class MethodChannel {
    private final BinaryMessenger messenger;
    private final String name;

    public MethodChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setMethodCallHandler(MethodCallHandler handler) {
        messenger.setMessageHandler(name, handler);
    }

    public void invokeMethod(String method, Object arguments) {
        invokeMethod(method, arguments, new Result() {});
    }

    public void invokeMethod(String method, Object arguments, Result callback) {
        // Flutter delivers calls asynchronously; through the DartExecutor here, the other end's
        // handler runs at once on the calling thread.
        messenger.send(name, new MethodCall(method, arguments), callback);
    }

    public interface MethodCallHandler {
        void onMethodCall(MethodCall call, Result result);
    }

    // The answers are no-ops unless overridden.
    public interface Result {
        default void success(Object result) {
        }

        default void error(String errorCode, String errorMessage, Object errorDetails) {
        }

        default void notImplemented() {
        }
    }
}
