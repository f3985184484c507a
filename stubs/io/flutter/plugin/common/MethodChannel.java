// Stand-in for Flutter's engine, which can't run on the JVM: the handler of a platform channel's
// calls and the reply to one call.
package io.flutter.plugin.common;

public final class MethodChannel {
    public interface MethodCallHandler {
        void onMethodCall(MethodCall call, Result result);
    }

    /**
     * Flutter's Result also has error(code, message, details). This stub has only success and
     * notImplemented.
     */
    public interface Result {
        void success(Object result);

        void notImplemented();
    }
}
