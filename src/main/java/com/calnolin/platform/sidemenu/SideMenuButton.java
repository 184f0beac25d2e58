package com.calnolin.platform.sidemenu;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/**
 * The row of a side menu button, holding its image, badges and lock.
 */
public class SideMenuButton extends FrameLayout {

    public SideMenuButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // Locked while the lock icon is shown
    public boolean getLockedStatus() {
        // The layout must contain menu_button_locked. INVISIBLE and GONE both count as unlocked.
        return findViewById(R.id.menu_button_locked).getVisibility() == View.VISIBLE;
    }
}
