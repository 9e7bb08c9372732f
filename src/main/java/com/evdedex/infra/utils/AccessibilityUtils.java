/*
 * A static check, read from the system AccessibilityManager, that tells callers whether spoken
 * feedback is active.
 */
package com.evdedex.infra.utils;

import android.content.Context;
import android.view.accessibility.AccessibilityManager;

public final class AccessibilityUtils {

    private AccessibilityUtils() {
    }

    /**
     * Whether a screen reader is on: accessibility with touch exploration.
     */
    public static boolean isEnabled(Context context) {
        AccessibilityManager manager = (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
        // Accessibility on without touch exploration counts as false, and so does a missing
        // service.
        return manager != null && manager.isEnabled() && manager.isTouchExplorationEnabled();
    }
}
