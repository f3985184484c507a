// Stand-in for the Kotlin runtime's null-safe equality (Intrinsics.areEqual) under this build's name.
package M2;

import java.util.Objects;

public final class h_2 {
    public static boolean a(Object first, Object second) {
        return Objects.equals(first, second);
    }
}
