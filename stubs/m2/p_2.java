// Stand-in for Flutter's engine, which can't run on the JVM: the reply to a platform-channel call,
// as this build names it (a: the method is not implemented, c: success with a value).
package m2;

public interface p_2 {
    void a();

    void c(Object value);
}
