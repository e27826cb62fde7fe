/*
 * Checks under Robolectric that AccessibilityClickSpan performs its stored action on the wrapped
 * node on every click, with its span id in the arguments bundle.
 */
package app.accessibility;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;

import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AccessibilityClickSpanTest {

    @Test
    public void clickSendsTheActionWithTheSpanId() {
        AccessibilityNodeInfo node = AccessibilityNodeInfo.obtain();
        List<Bundle> sent = new ArrayList<>();
        // The shadow records each performAction call and checks that it carries the action given
        // to the span.
        shadowOf(node).setOnPerformActionListener((action, arguments) -> {
            assertEquals(0x40, action);
            sent.add(arguments);
            return true;
        });
        AccessibilityClickSpan span = new AccessibilityClickSpan(3, AccessibilityNodeInfoCompat.wrap(node), 0x40);
        View view = new View(RuntimeEnvironment.getApplication());
        span.onClick(view);
        span.onClick(view);

        // Two clicks must give two calls.
        assertEquals(2, sent.size());
        assertEquals(3, sent.get(0).getInt("ACCESSIBILITY_CLICKABLE_SPAN_ID"));
        // Each click passes its own bundle, so no bundle is shared between clicks.
        assertNotSame(sent.get(0), sent.get(1));
    }
}
