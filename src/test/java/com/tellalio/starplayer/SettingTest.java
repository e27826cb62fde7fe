/*
 * Tests the settings screen and the bottom tab bar for a site that the test stores and selects
 * itself. Before each test the device id is fixed, the server is started, and the stored row
 * becomes the current auth info. Only after that is the settings activity built. The device toggle
 * goes through a confirmation dialog and a server round trip, and the tests poll for the resulting
 * message. Options are read back through AppSettings, and tab changes are checked through the
 * activities they start.
 */
package com.tellalio.starplayer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import app.event.AppSettings;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import standin.StandInServer;
import testsupport.Looping;

/**
 * The settings screen and the tab navigation, behind the licence: the site row is stored by the
 * test, as an earlier accepted licence check would have stored it, and then selected.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private Context context;
	private ActivitySetting setting;

	@Before
	public void openSettingsOfAStoredSite() throws Exception {
		context = StarplayerApplication.getAppContext();
		setAndroidId("device-one");
		StandInServer.start(folder.getRoot());
		LauncherTest.storeSite(true);
		// The current auth info must be set before the activity is built, because the activity is
		// created against this site.
		StarplayerApplication.setAuthInfo(StarplayerApplication.getSites().get(0));
		setting = Robolectric.buildActivity(ActivitySetting.class).setup().get();
	}

	@After
	public void stopServer() {
		StandInServer.stop();
	}

	private void setAndroidId(String id) {
		Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, id);
	}

	private static void pressOk() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	/**
	 * The toggle first raises a confirmation, which is accepted, then the test polls until the
	 * server's reply is shown. String.valueOf keeps the comparison from throwing while the message
	 * is still null.
	 */
	private void toggleDeviceAndWaitFor(String message) throws InterruptedException {
		setting.findViewById(R.id.setting_btn_device_regist).performClick();
		pressOk();
		Looping.until(() -> message.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
	}

	@Test
	public void deviceToggleRegistersAndUnregistersWithTheEventServer() throws Exception {
		ToggleButton toggle = (ToggleButton) setting.findViewById(R.id.setting_btn_device_regist);
		toggleDeviceAndWaitFor(context.getString(R.string.setting_msg_device_registered));
		assertTrue(toggle.isChecked());
		assertTrue(StarplayerApplication.fetchAuthInfo(LauncherTest.LICENSE, "user01").isRegistered());
		assertEquals("register_device_id", StandInServer.events().get(0).get("event"));
		// The registration is tagged with the play type "lecture" when it is made from settings.
		assertEquals("lecture", StandInServer.events().get(0).get("play_type"));

		// another device's unregister is refused: the server's message, and the toggle goes back
		setAndroidId("device-two");
		// The refusal text comes from the server and is shown as it is.
		toggleDeviceAndWaitFor("this device is not registered");
		assertTrue(toggle.isChecked());
		assertTrue(StarplayerApplication.getAuthInfo().isRegistered());

		setAndroidId("device-one");
		toggleDeviceAndWaitFor(context.getString(R.string.setting_msg_device_unregistered));
		assertFalse(toggle.isChecked());
		assertFalse(StarplayerApplication.fetchAuthInfo(LauncherTest.LICENSE, "user01").isRegistered());
		// This is index 2 because the refused unregister was recorded as the second event.
		assertEquals("unregister_device_id", StandInServer.events().get(2).get("event"));
	}

	@Test
	public void optionsAreStoredAndTheDecoderChangeIsConfirmedFirst() {
		setting.findViewById(R.id.setting_item_play_fix_landscape).performClick();
		assertTrue(AppSettings.getFixLandscape(setting));
		((Spinner) setting.findViewById(R.id.setting_item_play_seek_unit)).setSelection(3);
		// The spinner's selection listener runs from the looper, so it is idled before the setting
		// is read.
		ShadowLooper.idleMainLooper();
		assertEquals(20, AppSettings.getSeekUnit(setting));

		int mode = AppSettings.getHardwareAcceleration(setting);
		// Choosing the software decoder changes nothing until the confirmation dialog is accepted;
		// after OK the stored mode is 0.
		setting.findViewById(R.id.setting_item_play_use_sw_mode_select).performClick();
		assertEquals(mode, AppSettings.getHardwareAcceleration(setting));
		pressOk();
		assertEquals(0, AppSettings.getHardwareAcceleration(setting));

		assertEquals(String.format(context.getString(R.string.setting_item_version), "1.0.0"),
				((TextView) setting.findViewById(R.id.setting_app_version)).getText().toString());
	}

	@Test
	public void aStoredSeekUnitThatIsNotListedOpensOnTheFirstUnit() {
		// 15 is not one of the spinner's units, so the screen falls back to position 0.
		AppSettings.setSeekUnit(context, 15);
		setting = Robolectric.buildActivity(ActivitySetting.class).setup().get();
		ShadowLooper.idleMainLooper();
		assertEquals(0, ((Spinner) setting.findViewById(R.id.setting_item_play_seek_unit)).getSelectedItemPosition());
	}

	private static void swipeRight(Activity activity) {
		// One drag along y=400: down at x=100, a move to 300 after 20 ms, and up at 500 after 40
		// ms, which is 400 px to the right.
		long t = SystemClock.uptimeMillis();
		activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 400, 0));
		activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 300, 400, 0));
		activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 500, 400, 0));
	}

	@Test
	public void swipeAndMenuBarMoveBetweenTabs() {
		// The current tab's own menu button is disabled.
		assertFalse(setting.findViewById(R.id.menu_btn_setting).isEnabled());
		// help opens on top of the tab and shows its text
		setting.findViewById(R.id.menu_btn_help).performClick();
		// The help screen is built from the intent the settings screen started.
		ActivityHelp help = Robolectric.buildActivity(ActivityHelp.class, shadowOf(setting).getNextStartedActivity()).setup().get();
		ArrayList<View> shown = new ArrayList<>();
		help.getWindow().getDecorView().findViewsWithText(shown, context.getString(R.string.help_text), View.FIND_VIEWS_WITH_TEXT);
		assertEquals(1, shown.size());
		// Help opens on top of the settings screen, while the other tabs finish it.
		assertFalse(setting.isFinishing());

		setting.findViewById(R.id.menu_btn_download).performClick();
		assertEquals(ActivityDownloadList.class.getName(), shadowOf(setting).getNextStartedActivity().getComponent().getClassName());
		assertTrue(setting.isFinishing());

		// A fresh settings screen is needed because the previous one is already finishing.
		ActivitySetting again = Robolectric.buildActivity(ActivitySetting.class).setup().get();
		swipeRight(again);
		assertEquals(ActivitySiteList.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
		assertTrue(again.isFinishing());
	}
}
