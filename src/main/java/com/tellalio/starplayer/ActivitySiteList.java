/*
 * Shows the list of sites in a ListView and lets the user pick one. The menu bar hides home,
 * lecture, download and four divider lines, and gives listeners only to the setting and help
 * buttons. Each onResume, if the permission and external-memory checks pass, it stores the launch
 * intent, clears the stored auth info, reloads the sites and builds a new SiteListAdapter with a
 * SiteListHandler. When the adapter sends message 1001 carrying a row index, the handler stores
 * that site as auth info, opens ActivityLectureList and finishes this activity.
 */
package com.tellalio.starplayer;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import app.lecture.SiteListAdapter;

import app.event.AppSettings;

import app.compat.ContextHelper;

import app.device.LogHelper;

import app.data.SessionInfo;

public class ActivitySiteList extends Activity {
	private List<SessionInfo> sites = null;
	private SiteListAdapter adapter = null;

    /**
     * True when getMissingPermissions returns a non-empty array; onResume then stops before the
     * list is built.
     */
    private boolean hasMissingPermissions() {
        String[] permissions = getMissingPermissions();
        return (permissions != null && permissions.length > 0);
    }
    /**
     * Only READ_PHONE_STATE is checked, so the result is either empty or holds that one
     * permission; toArray never yields null here.
     */
    private String[] getMissingPermissions() {
        ArrayList<String> permList = new ArrayList();

        if (ContextHelper.checkPermission(this, android.Manifest.permission.READ_PHONE_STATE)==PackageManager.PERMISSION_DENIED) {
            permList.add(android.Manifest.permission.READ_PHONE_STATE);
        }

        return permList.toArray(new String[permList.size()]);
    }
	private View.OnClickListener createHelpClickListener() {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LogHelper.logErrorSkipped(Boolean.TRUE, "ActivitySiteList", "genMenuBtnHelpClickListener >>> onClick");

				gotoHelp();
			}
		};
	}

	private View.OnClickListener createSettingClickListener() {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LogHelper.logErrorSkipped(Boolean.TRUE, "ActivitySiteList", "genMenuBtnSettingClickListener >>> onClick");

				gotoSetting();
			}
		};
	}

	private void gotoHelp() {
		LogHelper.logErrorSkipped(Boolean.TRUE, "ActivitySiteList", "gotoActivityHelp");

		Intent intent = new Intent(this, ActivityHelp.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);

		startActivity(intent);
	}

	private void gotoSetting() {
		LogHelper.logErrorSkipped(Boolean.TRUE, "ActivitySiteList", "gotoActivitySetting");

		Intent intent = new Intent(this, ActivitySetting.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);

		startActivity(intent);
	}

	private Handler createSiteHandler() {
		return new SiteListHandler(this);
	}

	@Override
	public void finish() {
		LogHelper.logErrorSkipped(Boolean.TRUE, "ActivitySiteList", "finish");

		super.finish();
		// Called after super.finish() so the fade animations replace the default exit transition.
		overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
	}

	@Override
	public void finishActivity(int requestCode) {
		LogHelper.logErrorSkipped(Boolean.TRUE, "ActivitySiteList", "finishActivity(" + requestCode + ")");

		super.finishActivity(requestCode);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		LogHelper.logErrorSkipped(Boolean.TRUE, "ActivitySiteList", "onActivityResult(" + requestCode + ", " + resultCode + ", " + data);

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		LogHelper.logErrorSkipped(Boolean.TRUE, "ActivitySiteList", "onCreate");

		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_list_site);

		findViewById(R.id.menu_btn_home).setVisibility(View.INVISIBLE);
		findViewById(R.id.menu_line_01).setVisibility(View.INVISIBLE);
		findViewById(R.id.menu_btn_lecture).setVisibility(View.INVISIBLE);
		findViewById(R.id.menu_line_02).setVisibility(View.INVISIBLE);
		findViewById(R.id.menu_btn_download).setVisibility(View.INVISIBLE);
		findViewById(R.id.menu_line_03).setVisibility(View.INVISIBLE);

		findViewById(R.id.menu_btn_setting).setOnClickListener(createSettingClickListener());
		findViewById(R.id.menu_line_04).setVisibility(View.INVISIBLE);
		findViewById(R.id.menu_btn_help).setOnClickListener(createHelpClickListener());
	}

	@Override
	protected void onDestroy() {
		LogHelper.logErrorSkipped(Boolean.TRUE, "ActivitySiteList", "onDestroy");

		super.onDestroy();
	}

	@Override
	protected void onPause() {
		LogHelper.logErrorSkipped(Boolean.TRUE, "ActivitySiteList", "onPause");

		super.onPause();
	}

	@Override
	protected void onRestart() {
		LogHelper.logErrorSkipped(Boolean.TRUE, "ActivitySiteList", "onRestart");

		super.onRestart();
	}

	@Override
	protected void onResume() {
		LogHelper.logErrorSkipped(Boolean.TRUE, "ActivitySiteList", "onResume");

        // The landscape lock is applied before super.onResume() and before the checks below, so it
        // takes effect even when the list is not loaded.
        if (AppSettings.getFixLandscape(this))
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        super.onResume();
        // On either early return the adapter is not rebuilt, so the list keeps whatever it showed
        // before, or nothing on first start.
        if (this.hasMissingPermissions())
            return;
        if (!StarplayerApplication.checkExternalMemory(this))
            return;

		StarplayerApplication.setIntent(getIntent());
		// Clearing the auth info here means no site counts as chosen until the user taps a row
		// again.
		StarplayerApplication.setAuthInfo(null);
		this.sites = StarplayerApplication.getSites();

		// A new adapter and handler are made on every resume, so the list reflects the current
		// result of getSites().
		this.adapter = new SiteListAdapter(this, this.sites, createSiteHandler());
		ListView listview = findViewById(R.id.site_list);
		listview.setAdapter(this.adapter);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		LogHelper.logErrorSkipped(Boolean.TRUE, "ActivitySiteList", "onSaveInstanceState(" + outState + ")");

		super.onSaveInstanceState(outState);
	}

	/**
	 * Receives row selections from the adapter; only what == 1001 is acted on, and every message
	 * is also passed to super.handleMessage.
	 */
	private static class SiteListHandler extends Handler {
		private ActivitySiteList activity = null;
		public SiteListHandler(ActivitySiteList activity) {
			this.activity = activity;
		}
		@Override
		public void handleMessage(Message msg) {
			LogHelper.logErrorSkipped(Boolean.TRUE, "ActivitySiteList", "SiteListAdapterHandler >> handleMessage()");

			switch(msg.what) {
				case 1001:
					// msg.obj must be an Integer index into sites; for example obj 2 selects
					// sites.get(2). A null obj fails on unboxing.
					int selection = (Integer)(msg.obj);
					StarplayerApplication.setAuthInfo(this.activity.sites.get(selection));
					Intent intent = new Intent(this.activity, ActivityLectureList.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
					intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					// Tells ActivityLectureList that a site was just picked here.
					intent.putExtra("cp_selected", true);

					this.activity.startActivity(intent);
					// Finishing removes this list from the back stack and runs the fade transition
					// set in finish().
					this.activity.finish();
					break;

			}
			super.handleMessage(msg);
		}
	}
}
