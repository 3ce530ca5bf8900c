// Stand-in for the obfuscated fragment-library class H0_2: an entry whose c is its fragment.
package androidx.fragment.app;

public final class H0_2 {
    public final Fragment c = new Fragment();

    // Stand-in for the fragment: only the callback that is read.
    public static final class Fragment {
        public Object enterTransitionCallback;
    }
}
