// Stand-in for the ad SDK's obfuscated class R0_2: its view container.
package com.adivery.sdk;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

public final class R0_2 extends FrameLayout {
    public R0_2(Context context) {
        super(context);
    }

    // The new view takes the old one's place, at the same index.
    public static void a(R0_2 container, View old, View view) {
        int index = container.indexOfChild(old);
        container.removeView(old);
        container.addView(view, index);
    }
}
