// Stand-in for the obfuscated fragment-library class o_2: o says whether the change is a pop.
package androidx.fragment.app;

public final class o_2 {
    public boolean o;
}
