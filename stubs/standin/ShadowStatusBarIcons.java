/*
 * Robolectric shadow standing in for SystemUI's status-bar icon slots, which Robolectric 4.18.1
 * leaves out: setIconVisibility records each slot's visibility.
 */
package standin;

import android.app.StatusBarManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowStatusBarManager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@Implements(StatusBarManager.class)
public class ShadowStatusBarIcons extends ShadowStatusBarManager {

    private final Map<String, Boolean> icons = new ConcurrentHashMap<>();

    @Implementation
    protected void setIconVisibility(String slot, boolean visible) {
        icons.put(slot, visible);
    }

    public boolean isIconVisible(String slot) {
        return Boolean.TRUE.equals(icons.get(slot));
    }
}
