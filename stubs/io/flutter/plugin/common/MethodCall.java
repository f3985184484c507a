// Stand-in for Flutter's engine, which can't run on the JVM: a platform-channel call (its method
// name and argument).
package io.flutter.plugin.common;

/**
 * Only the two fields: Flutter's MethodCall also offers arguments() and argument(key), which this
 * stub lacks.
 */
public final class MethodCall {
    public final String method;
    public final Object arguments;

    public MethodCall(String method, Object arguments) {
        this.method = method;
        this.arguments = arguments;
    }
}
