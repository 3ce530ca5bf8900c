// Stand-in for the obfuscated fragment-library class f_2: an animation-end listener whose c is
// its effect and c.a the controller that waits on that effect.
package androidx.fragment.app;

import java.util.HashSet;
import java.util.Set;

public final class f_2 {
    public final Effect c;

    public f_2(Effect c) {
        this.c = c;
    }

    public static final class Effect {
        public final Controller a;

        public Effect(Controller a) {
            this.a = a;
        }
    }

    public static final class Controller {
        public final Set<Effect> awaited = new HashSet<>();

        // The listener's effect is complete, so the controller stops waiting on it.
        public void c(f_2 listener) {
            awaited.remove(listener.c);
        }
    }
}
