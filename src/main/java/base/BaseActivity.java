package base;

import androidx.fragment.app.FragmentActivity;

/**
 * Base of the player screen: a FragmentActivity, so it has the FragmentManager the settings
 * dialog is shown with.
 */
public class BaseActivity extends FragmentActivity {
}
