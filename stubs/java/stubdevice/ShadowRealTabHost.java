package stubdevice;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Lets TabHost run its own code. Robolectric's ShadowTabHost fakes it: it looks the tab widget
 * and tab contents up in the activity's window, so a TabHost set up in a fragment's onCreateView
 * (not yet attached) has no tab widget and no tab views. Used through @Config(shadows=...).
 */
@Implements(TabHost.class)
public class ShadowRealTabHost extends ShadowViewGroup {

    /** Same for TabHost.TabSpec, whose Robolectric shadow keeps the indicator and content aside. */
    @Implements(TabHost.TabSpec.class)
    public static class ShadowRealTabSpec {
    }
}
