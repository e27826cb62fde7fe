package com.tellalio.starplayer;

import android.app.Application;
import android.content.Context;

import app.device.LogHelper;
import app.event.AppSettings;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import kr.co.tellalio.libaxis.util.AxisUtil;

/**
 * The application: a static service locator for the screens, the databases and the player.
 */
public class StarplayerApplication extends Application {
	private static StarplayerApplication instance = null;

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
	}

	public static StarplayerApplication getInstance() {
		return instance;
	}

	public static Context getAppContext() {
		return instance;
	}

	/**
	 * Data root (databases and downloaded lectures) on the storage chosen in the settings, with no
	 * trailing "/".
	 */
	public static String getStarPlayerDir() {
		return AppSettings.getStoragePath(instance) + "/StarPlayer";
	}

	/**
	 * The StarPlayer folder on the device's shared storage, whatever storage the settings name.
	 */
	public static String getExternalStarPlayerDir() {
		return AxisUtil.getInternalStorage().getAbsolutePath() + "/StarPlayer";
	}

	/**
	 * Keeps media scanners out of the data root.
	 */
	public static void createNoMediaFile() {
		File dir = new File(getStarPlayerDir());
		dir.mkdirs();
		try {
			new File(dir, ".nomedia").createNewFile();
		} catch (IOException e) {
			LogHelper.logExceptionSkipped(Boolean.TRUE, "StarplayerApplication", e);
		}
	}

	/**
	 * Now as yyyyMMddHHmmss, the form PushInfo and ContentsDatabase parse back.
	 */
	public static String getCurrentTimestamp() {
		return new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault()).format(new Date());
	}

	public static int getCpuCount() {
		return Runtime.getRuntime().availableProcessors();
	}
}
