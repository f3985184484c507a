// Stand-in for Flutter's engine, which can't run on the JVM: the handler of a platform channel's
// calls, as this build names it.
package m2;

public interface o_2 {
    void onMethodCall(n_2 call, p_2 result);
}
