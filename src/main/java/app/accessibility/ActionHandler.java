/*
 * Defines a handler that performs an action on a view, with each action type represented by its
 * own empty subclass of a shared arguments base that carries an optional Bundle of extras.
 */
package app.accessibility;

import android.os.Bundle;
import android.view.View;

public interface ActionHandler {
    boolean performAction(View view, ActionArguments actionArguments);

    public static abstract class ActionArguments {
        /**
         * Package-private so handlers in this package can read it; it stays null until setExtras
         * is called.
         */
        Bundle extras;

        public void setExtras(Bundle extras) {
            this.extras = extras;
        }
    }

    public static final class ClickAction extends ActionArguments {}

    public static final class CopyAction extends ActionArguments {}

    public static final class LongClickAction extends ActionArguments {}

    public static final class FocusAction extends ActionArguments {}

    public static final class ScrollBackwardAction extends ActionArguments {}

    public static final class ScrollForwardAction extends ActionArguments {}

    public static final class PasteAction extends ActionArguments {}
}
