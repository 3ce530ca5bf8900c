// Stand-in for the obfuscated fragment-library class v0_2: a is the transition implementation.
package androidx.fragment.app;

public final class v0_2 {
    public static final v0_2 a = new v0_2();
}
