// A stand-in for Flutter's BinaryMessenger: one end of an in-process link that carries method calls
// by channel name to the other end.
package io.flutter.plugin.common;

public interface BinaryMessenger {
    // Serves the calls the other end sends on channel; null removes the handler.
    void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler);

    // The other end's handler on channel answers result; with no handler, notImplemented.
    void send(String channel, MethodCall call, MethodChannel.Result result);
}
