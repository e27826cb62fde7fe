/*
 * Static helpers that set the maximum horizontal and vertical scroll offsets on an accessibility
 * record by calling its setters directly.
 */
package app.accessibility;

import android.view.accessibility.AccessibilityRecord;

public class AccessibilityScrollCompat {
    public static void setMaxScrollX(AccessibilityRecord record, int maxScrollX) {
        record.setMaxScrollX(maxScrollX);
    }

    public static void setMaxScrollY(AccessibilityRecord record, int maxScrollY) {
        record.setMaxScrollY(maxScrollY);
    }
}
