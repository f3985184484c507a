// Stand-in for Flutter's engine, which can't run on the JVM: a platform-channel call as this build
// names it (a: the method name, b: its argument).
package m2;

public final class n_2 {
    public final String a;
    public final Object b;

    public n_2(String a, Object b) {
        this.a = a;
        this.b = b;
    }
}
