/*
 * Shows the user's downloaded lectures as a browsable folder list, plays them and deletes them.
 * onResume calls renewLectureList, which scans the per-user contents directory into a tree of maps
 * (folderTree) and builds the rows for the level named by pathStack. buildCurrentLectureList fills
 * lectureItems and contentItems, which are shared with the adapter. Row clicks come back as
 * messages to ItemClickHandler, which either pushes a folder onto pathStack or starts the player.
 * Edit mode collects checked rows and sends a delete request; the delete handler removes local
 * records and rebuilds the list. onCreate must run first, because it creates pathStack.
 */
package com.tellalio.starplayer;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.tellalio.starplayer.vlc.gui.video.ActivityVideoPlayer;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import app.lecture.LectureItem;
import app.lecture.LectureListAdapter;

import org.json.JSONArray;

import app.device.DialogHelper;
import app.device.LogHelper;

import app.event.AppEventCtrl;
import app.event.AppEventParser.AppEvent;
import app.event.AppSettings;
import app.event.SessionController;

import app.contents.ContentsDatabase;
import app.contents.ContentsUsageDb;
import app.contents.LicenseDatabase;
import app.contents.PushEventDb;

import app.data.ActionInfo;
import app.data.CategoryInfo;
import app.data.ContentInfo;
import app.data.PushInfo;
import app.data.SessionInfo;

import app.crypto.Md5Hash;

import app.storage.StorageInfo;
import app.storage.StorageLister;

public class ActivityLectureList extends ActivityCustomGesture {
	/**
	 * Root level of the scanned tree. Each entry is a map with "name" and "type" ("dir" or
	 * "file"). A directory entry also has "date" and keeps its child list under a key equal to its
	 * own name.
	 */
	private ArrayList<Object> folderTree = null;
	/**
	 * Rows shown by the adapter. renewLectureList hands this same list object to the adapter, so
	 * it is cleared and refilled in place and never replaced.
	 */
	private List<LectureItem> lectureItems = null;
	/**
	 * ContentInfo records for the file rows of the current level. ItemClickHandler searches them
	 * by title, and the position it finds becomes the player's start index.
	 */
	private List<ContentInfo> contentItems = null;
	private ListView listView = null;
	private LectureListAdapter adapter = null;
	private ImageButton editButton = null;
	private ImageButton doneButton = null;
	private boolean editMode = false;
	/**
	 * Select-all toggle state. setEditMode resets it to false when edit mode ends.
	 */
	private boolean allSelected = false;	
	/**
	 * Created once in onCreate. After a successful delete it receives the removed folder names and
	 * URLs.
	 */
	private SessionController contentSync;	

	/**
	 * Navigation stack. Entry 0 is the root, with "title" and "index" 0 and no "category". Each
	 * deeper entry holds "title", "index" (the position in the parent's sorted children) and
	 * "category" (the slash-joined path from the root). Example: opening "Math" and then "Week1"
	 * pushes the categories "Math" and "Math/Week1".
	 */
	private ArrayList<Map<String,Object>> pathStack = null;
	
	/**
	 * buildCurrentLectureList sends this handler an empty message, so the adapter refresh runs on
	 * a later pass of the thread's message loop.
	 */
	Handler uiHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			adapter.notifyDataSetChanged();
		}
	};
	
	/**
	 * Orders tree entries by their "name" values so that digit runs compare by numeric value, e.g.
	 * "Lesson 2" before "Lesson 10". It casts both arguments to Map, so it only works on tree
	 * entries.
	 */
	private class NaturalOrderComparator<T> implements Comparator<T> {

		/**
		 * Returns 0 past the end of the string, so the scanning loops can treat 0 as a terminator
		 * instead of checking bounds.
		 */
		private char charAt(String s, int i) {
			if (i >= s.length()) {
				return 0;
			} else {
				return s.charAt(i);
			}
		}

		/**
		 * Both strings start at a run of digits. A shorter run sorts first; otherwise the first
		 * differing digit decides. Example: "99" against "100" returns -1 because a runs out
		 * first. "123x" against "129x" sets bias to -1 at the third digit and returns it once both
		 * runs end.
		 */
		int compareRight(String a, String b) {
			int bias = 0;
			int ia = 0;
			int ib = 0;

			// The longest run of digits wins. That aside, the greatest
			// value wins, but we can't know that it will until we've scanned
			// both numbers to know that they have the same magnitude, so we
			// remember it in BIAS.
			for (;; ia++, ib++) {
				char ca = charAt(a, ia);
				char cb = charAt(b, ib);

				if (!Character.isDigit(ca) && !Character.isDigit(cb)) {
					return bias;
				} else if (!Character.isDigit(ca)) {
					return -1;
				} else if (!Character.isDigit(cb)) {
					return +1;
				} else if (ca < cb) {
					if (bias == 0) {
						bias = -1;
					}
				} else if (ca > cb) {
					if (bias == 0)
						bias = +1;
				} else if (ca == 0 && cb == 0) {
					return bias;
				}
			}
		}

		/**
		 * Walks both names in step. Before each position it skips spaces and zeros, compares digit
		 * runs through compareRight, and otherwise compares single characters. nza and nzb are
		 * reset on every pass, so they only decide the result when both names end right after
		 * skipped zeros. Example: for "a0" against "a", the 'a' characters match; on the next pass
		 * "a0" skips one zero and both are at the end, so the result is 1 and "a" sorts first.
		 */
		public int compare(T a, T b) {
			Map<String,Object> ma = (Map<String,Object>) a;
			Map<String,Object> mb = (Map<String,Object>) b;
			String sa = (String) ma.get("name");
			String sb = (String) mb.get("name");
			int ia = 0, ib = 0;
			int nza = 0, nzb = 0;
			char ca, cb;
			int result;

			while (true) {
				// only count the number of zeroes leading the last number
				// compared
				nza = nzb = 0;

				ca = charAt(sa, ia);
				cb = charAt(sb, ib);

				// skip over leading spaces or zeros
				while (Character.isSpaceChar(ca) || ca == '0') {
					if (ca == '0') {
						nza++;
					} else {
						// only count consecutive zeroes
						nza = 0;
					}

					ca = charAt(sa, ++ia);
				}

				while (Character.isSpaceChar(cb) || cb == '0') {
					if (cb == '0') {
						nzb++;
					} else {
						// only count consecutive zeroes
						nzb = 0;
					}

					cb = charAt(sb, ++ib);
				}

				// process run of digits
				if (Character.isDigit(ca) && Character.isDigit(cb)) {
					// When the digit runs are equal, the loop carries on and compares those same
					// digits one at a time, and they match.
					if ((result = compareRight(sa.substring(ia), sb
							.substring(ib))) != 0) {
						return result;
					}
				}

				if (ca == 0 && cb == 0) {
					// The strings compare the same apart from leading zeroes.
					return nza - nzb;
				}

				// Characters are compared by their UTF-16 values, so case matters: 'B' sorts
				// before 'a'.
				if (ca < cb) {
					return -1;
				} else if (ca > cb) {
					return +1;
				}

				++ia;
				++ib;
			}
		}
	}
	
	// ===== [Event Handler] =====
	private static class ItemClickHandler extends Handler {
		/**
		 * LectureListAdapter receives this handler through createItemClickHandler. msg.obj must be
		 * an Integer position into lectureItems.
		 */
		private ActivityLectureList activity;
		
		public ItemClickHandler(ActivityLectureList activity) {
			this.activity = activity;
		}

		@Override
		public void handleMessage(Message msg) {
			// 1001: a list item was clicked, msg.obj holds its position
			if (msg.what == 1001) {
				int nIndex = (Integer) msg.obj;
				LectureItem lectureItem = activity.lectureItems.get(nIndex);
				// In check mode a click only toggles the row's check mark and never opens or plays
				// anything.
				if (activity.adapter.isCheckMode()) {
					activity.lectureItems.get(nIndex).setChecked(!activity.lectureItems.get(nIndex).isChecked());
					activity.adapter.notifyDataSetChanged();
				}
				else {
					// buildCurrentLectureList sets a media path (the content id) only on file
					// rows, so an empty path means a folder row.
					if (lectureItem.getMediaPath() != null && lectureItem.getMediaPath().length() > 0) {
						SessionInfo ai = StarplayerApplication.getAuthInfo();
						if (ai.isRegistered()) {
							ContentInfo selectedItem = null;
							// nIndex is reused as a position in contentItems. Both lists are
							// sorted separately, so the row position cannot be used directly. The
							// first content with a matching title wins.
							nIndex = 0;
							for (ContentInfo ci : activity.contentItems) {
								if (ci.getTitle().equals(lectureItem.getTitle())) {
									selectedItem = ci;
									break;
								}
								nIndex++;
							}
							if (selectedItem == null) {
								return;
							}
							// Stored so applyPlayerResult can reselect this row when the player
							// returns.
							ActivityVideoPlayer.currentIndex = nIndex;

							Date d = new Date();
							
							// Checks run in this order: limit date not passed, limit term not used
							// up, offline play allowed, clock not set back, license enabled. The
							// limit term is in minutes and is compared with getStartTime in
							// milliseconds. Example: a term of 30 gives 1,800,000 ms, and a start
							// time at or above that shows the term warning.
							if (selectedItem.getLimitDate() == null 
								|| d.compareTo(selectedItem.getLimitDate()) <= 0) {
								
								if (0 < selectedItem.getLimitTerm()
									&& selectedItem.getLimitTerm() * 60L * 1000L <= selectedItem.getStartTime()) {
									DialogHelper.showAlertWithResources(activity, false, R.string.warn_title_limit_term, R.string.warn_limit_term, null, true, null);
								}
								else if (!ai.isPmp() && !StarplayerApplication.isNetworkConnected()) {
									DialogHelper.showAlertWithResources(activity, false, R.string.warn_title_not_supprot_pmp, R.string.warn_msg_not_supprot_pmp, null, true, null);
								}
								else if (selectedItem.getLastAccessDate() == null 
									|| d.compareTo(selectedItem.getLastAccessDate()) >= 0)
								{
									if (ai.isEnable()) {
										// Hands over the whole contentItems list with the found
										// position, so the queue starts at this item. pathStack
										// goes along so the player can return it.
										activity.playContents(activity.contentItems, nIndex, activity.pathStack);
									}
									else {
										// When the provider's license is disabled, confirming the
										// alert still plays this one content through
										// PlayContentClickListener.
										DialogHelper.showAlert(
											activity,
											false,
											activity.getString(R.string.warn_title_expire_cp_license),
											String.format(
												activity.getString(R.string.warn_expire_cp_license),
												ai.getCompanyName()),
											activity.new PlayContentClickListener(selectedItem),
											false,
											null);
									}

								}
								else {
									DialogHelper.showAlertWithResources(activity, false, R.string.warn_title_modify_system_time, R.string.warn_msg_modify_system_time, null, true, null);
								}
							}
							else {
								DialogHelper.showAlert(
									activity,
									false,
									activity.getString(R.string.warn_title_limit_date),
									String.format(
										activity.getString(R.string.warn_limit_date), 
										selectedItem.getLimitDateString("yyyy-MM-dd HH:mm:ss")),
									null,
									true,
									null);
							}
						}
						else {
							DialogHelper.showAlertWithResources(activity, false, R.string.warn_title_err_deivce_regist, R.string.warn_err_device_not_registered, null, true, null);
						}
						
					} 
					else {
						// Folder click. At the root the category is the title; deeper down it is
						// the parent category plus "/" plus the title.
						String title = lectureItem.getTitle();
						String category;
						
						if (activity.pathStack.size() == 1) {
							category = title;
						} else {
							category = activity.getCurrentCategory();
							category = category + "/" + title;
						}
						
						HashMap<String,Object> item = new HashMap<String,Object>();
						item.put("title", title);
						// indexOfName must run before the push, because it searches the current
						// level through getCurrentTreeList. After the push it would search one
						// level deeper.
						item.put("index", activity.indexOfName(title));
						item.put("category", category);
						activity.pathStack.add(item);
						
						List<Object> lstItems = activity.getCurrentTreeList();
						activity.buildCurrentLectureList(lstItems);
					}
				}
			}
			
			// Whatever the message was, the delete button's enabled state is refreshed from the
			// check marks.
			View btnDel = activity.findViewById(R.id.lecture_list_btn_delete);
			btnDel.setEnabled(activity.hasSelectedItems());
			
			super.handleMessage(msg);
		}
	}
	
	private Handler createItemClickHandler() {
		return new ItemClickHandler(this);
	}

	// ===== [Button Listener] =====
	private OnClickListener createHomeClickListener() {
		return new OnClickListener() {
			public void onClick(View v) {
				LogHelper.logErrorSkipped(true, "ActivityLectureList", "genMenuBtnHomeClickListener >>> onClick");
				
				openSiteList();
			}
		};
	}

	private OnClickListener createLectureClickListener() {
		return new OnClickListener() {
			public void onClick(View v) {
				openLectureList();
			}
		};
	}

	private OnClickListener createDownloadClickListener() {
		return new OnClickListener() {
			public void onClick(View v) {
				LogHelper.logErrorSkipped(true, "ActivityLectureList", "genMenuBtnDownloadClickListener >>> onClick");
				openDownloadList();
			}
		};
	}

	private OnClickListener createSettingClickListener() {
		return new OnClickListener() {
			public void onClick(View v) {
				LogHelper.logErrorSkipped(true, "ActivityLectureList", "genMenuBtnSettingClickListener >>> onClick");
				openSetting();
			}
		};
	}

	private OnClickListener createHelpClickListener() {
		return new OnClickListener() {
			public void onClick(View v) {
				LogHelper.logErrorSkipped(true, "ActivityLectureList", "genMenuBtnHelpClickListener >>> onClick");
				openHelp();
			}
		};
	}	
	
	private OnClickListener createBackClickListener() {
		return new OnClickListener() {
			public void onClick(View v) {
				navigateUp();
			}
		};
	}
	
	/**
	 * Used by the back button, onBackPressed and the AppEventHandler error dialog. At the root
	 * (stack size 1 or less) it leaves for the site list. Otherwise it ends edit mode first so the
	 * check marks are cleared, pops one level and rebuilds the rows.
	 */
	private void navigateUp() {
		if (pathStack.size() <= 1) {
			openSiteList();
		}
		else {
			if (editMode) {
				editMode = false;
				setEditMode(editMode);
			}
			pathStack.remove(pathStack.size() - 1);
			
			List<Object> lstItems = getCurrentTreeList();
			buildCurrentLectureList(lstItems);
		}
	}

	private OnClickListener createEditClickListener() {
		return new OnClickListener() {
			public void onClick(View v) {
				editMode = true;
				setEditMode(editMode);
			}
		};
	}

	private OnClickListener createDoneClickListener() {
		return new OnClickListener() {
			public void onClick(View v) {
				editMode = false;
				setEditMode(editMode);
			}
		};
	}
	
	/**
	 * Dialog button listener that plays one content directly through playContent.
	 */
	public class PlayContentClickListener implements DialogInterface.OnClickListener {
		protected ContentInfo content = null;
		
		public PlayContentClickListener(ContentInfo content) {
			this.content = content;
		}
		
		public void onClick(DialogInterface dialog, int which) {
			playContent(this.content);
		}
	}
	
	private String getCurrentCategory() {
		// The root entry has no "category" key, so at the root this returns null.
		return (String) pathStack.get(pathStack.size() - 1).get("category");
	}

	/**
	 * Matches on the content id stored as the row's media path. Folder rows have no such id and
	 * return null, which the delete listener uses to treat them as folders.
	 */
	private ContentInfo findContent(LectureItem lectureItem) {
		for (ContentInfo contentInfo : contentItems) {
			if (contentInfo.getId().equals(lectureItem.getMediaPath())) {
				return contentInfo;
			}
		}
		
		return null;
	}

	// Walks down the folder tree along the indexes kept in the path stack.
	private List<Object> getCurrentTreeList() {
		LogHelper.logErrorSkipped(true, "ActivityLectureList", "getCurrentTreeList()");
		
		// Entry 0 of pathStack stands for the root and is skipped. Each later index selects a
		// directory map in the current level. The method returns null if an index is -1 or past
		// the end, e.g. when the files changed after the stack was built; buildCurrentLectureList
		// treats null as an empty level.
		List<Object> lstCurrent = folderTree;

		if (lstCurrent != null) {
			for (int i = 1; i < pathStack.size(); i++) {
				int index = (Integer) pathStack.get(i).get("index");
				if (index == -1) {
					return null;
				}
				if (index >= lstCurrent.size()) {
					return null;
				}
				Map<String, Object> item = (Map<String, Object>) lstCurrent.get(index);
				// The child list is stored under the directory's own name. A file entry has no
				// such key, so descending into one yields null.
				lstCurrent = (List<Object>) item.get(item.get("name")); 
			}
		}

		return lstCurrent;
	}
	
	/**
	 * Returns the position of the entry with this name in the current level, or -1. The result
	 * must line up with the sorted list that getCurrentTreeList walks.
	 */
	private int indexOfName(String name) {
		int index = 0;
		boolean found = false;
		
		// Depends on getCurrentTreeList not returning null for the current level.
		for (Object item : getCurrentTreeList()) {
			if (item instanceof HashMap) {
				if ((((HashMap<String,Object>)item).get("name")).equals(name)) {
					found = true;
					break;
				}
			}
			index++;
		}
		
		if (!found) {
			return -1;
		}
		
		return index;
	}

	/**
	 * Recursive depth-first scan. Directories become maps with a name, a "yyyy-MM-dd" modified
	 * date and a child list. Only ".con" and ".mp3" files are kept. If listFiles returns null
	 * (missing or unreadable directory), nothing is added and only the sort runs.
	 */
	private void scanDirectory(File dir, ArrayList<Object> files) {
		LogHelper.logErrorSkipped(true, "ActivityLectureList", "pathWalkin()");
		
		File[] filePaths = dir.listFiles();
		HashMap<String, Object> item = null;
		if (filePaths != null) {
			for (int i = 0; i < filePaths.length; i++) {
				if (filePaths[i].isDirectory()) {
					item = new HashMap<String, Object>();
					File dirName = filePaths[i];
					item.put("name", dirName.getName());
					item.put("type", "dir");
					long lastModified = dirName.lastModified();
					Date modifiedTimestamp = new Date(lastModified);
					SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd",
							Locale.getDefault());
					item.put("date", df.format(modifiedTimestamp));
					List<Object> children = new ArrayList<Object>();
					// The list stored under the directory's name is the same object the recursive
					// call fills.
					item.put(dirName.getName(), children); 
					scanDirectory(dirName, (ArrayList<Object>) children);
					files.add(item);
				} else {
					String name = filePaths[i].getName();
					if (name.endsWith(".con") || name.endsWith(".mp3")) {
						item = new HashMap<String, Object>();
						item.put("name", name);
						item.put("type", "file");
						files.add(item);
					}
				}
			}
		}
		
		// Each level is sorted once it is filled, so the indexes kept in pathStack refer to this
		// natural order.
		Collections.sort(files, new NaturalOrderComparator<Object>());
	}
	
	/**
	 * Queues the items from position to the end and drops earlier ones; e.g. position 2 of 5 items
	 * gives a queue of 3. Then it closes this screen.
	 */
	private void playContents(List<ContentInfo> cons, int position, ArrayList<Map<String,Object>> pathStack) {
		LogHelper.logErrorSkipped(true, "ActivityLectureList", "playContents(cons, position)");
		
		ArrayList<ContentInfo> playlist = new ArrayList<ContentInfo>();
        
        for (int i = position; i < cons.size(); i++) {
        	playlist.add(cons.get(i));
        }
        
        ActivityVideoPlayer.launchWithContents(this, playlist, pathStack);
        finish();
	}	
	
	/**
	 * Plays one file with the title "[category] title" and the content's stored access term, start
	 * time and limit term, then closes this screen.
	 */
	private void playContent(ContentInfo con) {
		LogHelper.logErrorSkipped(true, "ActivityLectureList", "playContents()");
		
		StarplayerApplication.setCurrentContent(con);
		
    	Uri target = Uri.fromFile(new File(con.getFilePath()));
        String title = String.format("[%s] %s", con.getCategory(), con.getTitle());
        ActivityVideoPlayer.launchPlayer(this, target.toString(), title, con.getLastAccessTerm(), con.getStartTime(), con.getLimitTerm(), false);
        finish();
	}

	/**
	 * The player leaves its navigation stack in the static playlistItems. Nulling it right after
	 * the copy makes the restore happen once. currentIndex was a contentItems position and is used
	 * here as a list position, only if it is within the adapter's count.
	 */
	private void applyPlayerResult(){
		ArrayList<Map<String, Object>> playlistItems = ActivityVideoPlayer.playlistItems;
		if (playlistItems != null) {
			pathStack.clear();
			pathStack.addAll(playlistItems);
			ActivityVideoPlayer.playlistItems = null;
			List<Object> lstItems = getCurrentTreeList();
			buildCurrentLectureList(lstItems);
			
			int currentIndex = ActivityVideoPlayer.currentIndex;
			if (currentIndex > -1 && currentIndex < adapter.getCount()) {
				listView.setSelection(currentIndex);
			}
		}
	}
	
	/**
	 * Acts only when the intent carries "cp_selected" true. It shows the provider's launcher image
	 * for one second if that file exists and starts the app-begin event, whose response goes to
	 * AppEventHandler.
	 */
	private void processCPSelectAction() {
		LogHelper.logErrorSkipped(true, "ActivityLectureList", "procCPSelectAction()");
		
		boolean cpSelected = getIntent().getBooleanExtra("cp_selected", false);
		LogHelper.logErrorSkipped(true, "ActivityLectureList", "cpSelected: " + cpSelected);

		FrameLayout viewLoading = (FrameLayout) findViewById(R.id.site_loading);
		boolean isLoading = false;
		if (cpSelected) {
			// Clearing the flag stops later onResume calls from repeating the start event.
			getIntent().putExtra("cp_selected", false);
			ImageView siteIcon = (ImageView) findViewById(R.id.site_logo);
			String path = StarplayerApplication.getAuthInfo().getLauncherImagePath();
			if (path != null && path.length() > 0) {
				File f = new File(path);
				if (f.exists()) {
					isLoading = true;
					siteIcon.setImageURI(Uri.fromFile(f));
				}
			}
			new AppEventCtrl(ActivityLectureList.this).beginApp(new AppEventHandler(ActivityLectureList.this), getString(R.string.app_event_waiting));
		}
		
		if (isLoading) {
			viewLoading.setVisibility(View.VISIBLE);
			// After 1000 ms the overlay fades out and is hidden. The view is looked up again
			// inside the runnable.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					FrameLayout viewLoading = (FrameLayout) findViewById(R.id.site_loading);
					viewLoading.startAnimation(AnimationUtils.loadAnimation(ActivityLectureList.this, android.R.anim.fade_out));
					viewLoading.setVisibility(View.GONE);
				}
			}, 1000);
		}
		else {
			viewLoading.setVisibility(View.GONE);
		}
	}

	private OnClickListener createSelectAllClickListener() {
		return new OnClickListener() {
			public void onClick(View v) {
				View btnDel = findViewById(R.id.lecture_list_btn_delete);

				// Each press flips the state, so a second press clears all check marks.
				allSelected = !allSelected;
				for (LectureItem item : lectureItems) {
					item.setChecked(allSelected);
				}

				adapter.notifyDataSetChanged();

				btnDel.setEnabled(hasSelectedItems());
			}
		};
	}

	/**
	 * Returns false before the first list build, while lectureItems is still null.
	 */
	private boolean hasSelectedItems() {
		if (lectureItems == null) {
			return false;
		}
		
		for (int i = 0; i < lectureItems.size(); i++) {
			if (lectureItems.get(i).isChecked()) {
				return true;
			}
		}

		return false;
	}
	
	/**
	 * Needs a network connection. A checked file row adds its ContentInfo and URL. A checked
	 * folder row adds every content under its path and its name. path ends up holding the last
	 * folder's path, which is passed as the category. Edit mode is left afterwards whether or not
	 * a request was sent.
	 */
	private View.OnClickListener createDeleteClickListener() {
		return new View.OnClickListener() {
			public void onClick(View v) {
				if (!StarplayerApplication.isNetworkConnected()) {
					DialogHelper.showAlert(ActivityLectureList.this, false, null, getString(R.string.app_event_not_online), null, false, null);
				}
				else {
					ContentInfo ci = null;
					ArrayList<ContentInfo> contents = null;
					ArrayList<String> names = new ArrayList<String>();
					ArrayList<String> urls = new ArrayList<String>();
					String path = null;
					
					for (int i = 0; i < lectureItems.size(); i++) {
						if (lectureItems.get(i).isChecked()) {
							if (contents == null) {
								contents = new ArrayList<ContentInfo>();
							}
							
							ci = findContent(lectureItems.get(i));
							if (ci != null) {
								contents.add(ci);
								urls.add(ci.getUrl());
							}
							else {
								String title = lectureItems.get(i).getTitle();
								// The folder path is built the same way as in ItemClickHandler: at
								// the root it is the title alone.
								if (pathStack.size() == 1) {
									path = title;
								} else {
									path = pathStack.get(pathStack.size() - 1).get("category") 
										+ "/" 
										+ title;
								}
								ArrayList<ContentInfo> contentsGroup = (ArrayList<ContentInfo>) StarplayerApplication.getContentsByPath(path);
								contents.addAll(contentsGroup);
								names.add(title);
							}
						}
					}

					// No request is sent when no checked row matched any content.
					if (contents != null && contents.size() > 0) {
						requestDeleteContents(path, contents, names, urls);
					}

					adapter.notifyDataSetChanged();
					// The assignment sets the field to false and also passes false.
					setEditMode(editMode = false);
				}
			}
		};
	}
	
	/**
	 * Swaps the edit and done buttons, shows or hides the bottom toolbar and pads the list so the
	 * toolbar does not cover it. 38 dp at density 2.0 gives 76 px. Entering disables delete until
	 * something is checked. Leaving clears every check mark, so lectureItems must already exist.
	 */
	private void setEditMode(boolean editMode) {
		int editVisibility = editButton.getVisibility();

		if (editMode) {
			if (editVisibility == View.VISIBLE) {
				editButton.setVisibility(View.GONE);
			}
			if (doneButton.getVisibility() != View.VISIBLE) {
				doneButton.setVisibility(View.VISIBLE);
			}

			int height = (int) (38 * getResources().getDisplayMetrics().density);
			listView.setPadding(0, 0, 0, height);

			View toolView = findViewById(R.id.lecture_list_edit_mode_toolbar);
			Animation animation = AnimationUtils.loadAnimation(this,
					android.R.anim.fade_in);
			toolView.startAnimation(animation);
			toolView.setVisibility(View.VISIBLE);

			View btnDel = findViewById(R.id.lecture_list_btn_delete);
			btnDel.setEnabled(false);
		} else {
			if (editVisibility != View.VISIBLE) {
				editButton.setVisibility(View.VISIBLE);
			}
			if (doneButton.getVisibility() == View.VISIBLE) {
				doneButton.setVisibility(View.GONE);
			}

			allSelected = false;
			for (LectureItem item : lectureItems) {
				item.setChecked(allSelected);
			}

			listView.setPadding(0, 0, 0, 0);

			View toolView = findViewById(R.id.lecture_list_edit_mode_toolbar);
			Animation animation = AnimationUtils.loadAnimation(this,
					android.R.anim.fade_out);
			toolView.startAnimation(animation);
			toolView.setVisibility(View.INVISIBLE);
		}

		adapter.setCheckMode(editMode);
	}	
	
	/**
	 * Clears the shared lists in place and makes one row per tree entry. File rows are looked up
	 * by current category and file name, and files with no record are skipped. Folder rows get a
	 * thumbnail from the category map and counts of their direct child folders and files. The
	 * title shows the storage name only when more than one storage is available.
	 */
	private void buildCurrentLectureList(List<Object> list) {
		LogHelper.logErrorSkipped(true, "ActivityLectureList", "genCurrentLectureList()");
		
		lectureItems.clear();
		contentItems.clear();
		List<Map<String, Object>> children = null;
		Map<String, CategoryInfo> categoryMap = StarplayerApplication.getCategoryInfoMap();
		
		if (list != null && list.size() > 0) {
			for (int i = 0; i < list.size(); i++) {
				String type;
				Map<String, Object> item = (Map<String, Object>) list.get(i);
				String title = (String) item.get("name");
				type = (String) item.get("type");
				LectureItem lectureItem = new LectureItem();

				if (type.equalsIgnoreCase("file")) {
					ContentInfo contentInfo = StarplayerApplication.getContentWithPlayPosition(getCurrentCategory(), title);
					
					if (contentInfo == null)
						continue;
					
					title = contentInfo.getTitle();
					
					contentItems.add(contentInfo);
					lectureItem.setMediaPath(contentInfo.getId());
					lectureItem.setTitle(title);

					lectureItem.setPlayTime(contentInfo.getStartTime());
					lectureItem.setLength(contentInfo.getResumePosition());
					lectureItem.setSize(contentInfo.getSizeTotal());
					lectureItem.setLimitDate(contentInfo.getLimitDateString("yyyy-MM-dd HH:mm:ss"));
					lectureItem.setLimitTime(contentInfo.getLimitTerm());
					lectureItem.setPlayedLength(contentInfo.getLastAccessTerm());
					String thumbPath = null;
					// A ".con" file's thumbnail is the same name with "con" replaced by "png" in
					// the per-user resources folder, e.g. "lec01.con" becomes "lec01.png". mp3
					// rows are marked as audio and keep a null thumbnail.
					Uri uri = Uri.parse(contentInfo.getFilePath());
					SessionInfo ai = StarplayerApplication.getAuthInfo();
					String lastSegment = null;
					if (uri.getPathSegments() != null) {
						lastSegment = uri.getLastPathSegment();
					}
					else {
						String[] segs = uri.toString().split("/");
						lastSegment = segs[segs.length - 1];
					}
					if (lastSegment != null) {
						if (lastSegment.endsWith("con")) {
							thumbPath = StarplayerApplication.getStarPlayerDir()
									+ "/contents/"
									+ Md5Hash.toHex(Md5Hash.md5(ai.getLicenseKey() + ai.getUserId()))
									+ "/resources/" 
									+ lastSegment.replace("con", "png");
						} else if (lastSegment.endsWith("mp3")) {
							lectureItem.setAudio(true);
						}
					}
					lectureItem.setFilePath(thumbPath);
				} else {
					if (categoryMap != null) {
						// Category keys are full paths: the bare title at the root, "parent/title"
						// deeper down.
						CategoryInfo ci = categoryMap.get(pathStack.size() > 1 ? getCurrentCategory() + "/" + title : title);
						if (ci != null) {
							lectureItem.setFilePath(ci.getThumbnailPath());
						}
					}
					
					lectureItem.setTitle(title);

					int nGroupChild = 0;
					int nMediaChild = 0;
					// Counts cover direct children only, not deeper levels.
					children = (List<Map<String, Object>>) item.get(item.get("name"));
					for (Map<String, Object> child : children) {
						String typeChild = (String) child.get("type");
						if (typeChild.equalsIgnoreCase("file")) {
							nMediaChild++;
						} else {
							nGroupChild++;
						}
					}
					
					String dirDate = (String)item.get("date");
					lectureItem.setChildCount(nGroupChild);
					lectureItem.setFileCount(nMediaChild);
					lectureItem.setDirDate(dirDate);
				}
				
				lectureItems.add(lectureItem);
			}
		}
		
		if (lectureItems != null && contentItems != null) {
			// Sorting reorders the rows relative to tree order, so row positions are not tree
			// indexes. That is why folder clicks use indexOfName.
			Collections.sort(lectureItems);
			Collections.sort(contentItems);
		}
		
		// Stays empty when the configured storage path matches no listed storage; if several
		// match, the last one wins.
		String storageName = "";
		List<StorageInfo> storageList = StorageLister.listAvailableStorages(this);
		String storagePath = AppSettings.getStoragePath(this);
		for (int i = 0; i < storageList.size(); i++) {
			StorageInfo storage = storageList.get(i);
			if (storagePath.equalsIgnoreCase(storage.getPath())) {
				storageName = storage.getDisplayPath(); 
			}
		}
		
		if (storageList.size() > 1) {
			String title = (String) pathStack.get(pathStack.size() - 1).get("title");
			((TextView) findViewById(R.id.lecture_list_title)).setText(title);
			((TextView) findViewById(R.id.lecture_list_title_storage)).setText(" |"+ storageName +"|");
		}
		else {
			String title = (String) pathStack.get(pathStack.size() - 1).get("title");
			((TextView) findViewById(R.id.lecture_list_title)).setGravity(Gravity.CENTER);
			((TextView) findViewById(R.id.lecture_list_title)).setText(title);
			((TextView) findViewById(R.id.lecture_list_title_storage)).setVisibility(View.GONE);
		}
		
		uiHandler.sendEmptyMessage(0);
	}
	
	/**
	 * Builds parallel id, URL and user-agent arrays in contents order. The delete handler relies
	 * on response i matching contents i. Does nothing when contents is null.
	 */
	private void requestDeleteContents(String category, List<ContentInfo> contents, List<String> contentNames, List<String> urls) {
		LogHelper.logErrorSkipped(true, "ActivityLectureList", "reqDeleteContentsList()");
		String[] contentIds = null;
		String[] contentUrls = null;
		String[] userAgent = null;
		ArrayList<Object> userAgentList = new ArrayList<Object>();
		ArrayList<Object> arrUrl = new ArrayList<Object>();
		ArrayList<Object> arrContentId = new ArrayList<Object>();
		
		if(contents != null){
			for (int i = 0; i < contents.size(); i++) {
				arrContentId.add(contents.get(i).getId());
				arrUrl.add(contents.get(i).getUrl());
				userAgentList.add(contents.get(i).getUserAgent());
			}
			
			contentIds = arrContentId.toArray(new String[arrContentId.size()]);
			contentUrls = arrUrl.toArray(new String[arrUrl.size()]);
			userAgent = userAgentList.toArray(new String[userAgentList.size()]);
			new AppEventCtrl(ActivityLectureList.this).deleteContentsList(contentIds, contentUrls, createDeleteHandler(category, contents, contentNames, urls), getString(R.string.app_event_waiting), userAgent);
		}
	}
	
	/**
	 * The directory is the MD5 hex of the license key plus the user id under the app's contents
	 * folder. The tree is rescanned, but pathStack is kept, so the user stays in the same folder
	 * while its indexes are still valid. The lists and adapter are created once and bound
	 * together.
	 */
	private void renewLectureList() {
		LogHelper.logErrorSkipped(true, "ActivityLectureList", "renewLectureList()");
		
		SessionInfo ai = StarplayerApplication.getAuthInfo();
		String lectureDirPath = StarplayerApplication.getStarPlayerDir() +
				"/contents/" +
				Md5Hash.toHex(Md5Hash.md5(ai.getLicenseKey() + ai.getUserId())) +
				"/contents";
		
		LogHelper.logErrorSkipped(true, "ActivityLectureList", "ai.getUserId(): " + ai.getUserId());
		LogHelper.logErrorSkipped(true, "ActivityLectureList", "path: " + lectureDirPath);
		
		File dir = new File(lectureDirPath);
		if (folderTree == null)
			folderTree = new ArrayList<Object>();
		else
			folderTree.clear();
		scanDirectory(dir, folderTree);
		// An empty tree resets navigation to a fresh root entry.
		if (folderTree.size() <= 0) {
			pathStack.clear();
		}
		
		if (pathStack.size() <= 0) {
			Map<String,Object> item = new HashMap<String,Object>();
			item.put("title", getString(R.string.view_title_lecture));
			item.put("index", 0);
			pathStack.add(item);
		}
		
		if (lectureItems == null)
			lectureItems = new ArrayList<LectureItem>();
		
		if (contentItems == null)
			contentItems = new ArrayList<ContentInfo>();
		
		if (adapter == null) {
			adapter = new LectureListAdapter(this, lectureItems, createItemClickHandler());
			listView = (ListView) findViewById(R.id.lecture_list);
			listView.setAdapter(adapter);
		}
		
		List<Object> lstItems = getCurrentTreeList();
		buildCurrentLectureList(lstItems);
		adapter.notifyDataSetChanged();
	}
	
	/**
	 * Response i belongs to contents i. For each success the content record, watermark data, CC
	 * file and usage record are removed, and error entries keep the last message. After any
	 * deletion the removed names and URLs go to contentSync, empty folders are pruned and the list
	 * is rebuilt. Example: deleting one folder row holding 5 contents gives 5 deletions against 1
	 * row, so navigation returns to the root.
	 */
	private Handler createDeleteHandler(String category, List<ContentInfo> contents, List<String> contentNames, List<String> urls) {
		return new CategoryHandler(category, contents) {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == 0) {
					List<AppEvent> response = (List<AppEvent>) msg.obj;
					boolean isError = false;
					String errMsg = null;

					int deleted = 0;
					for (int i = 0; i < response.size(); i++) {
						// Null responses are skipped and are not counted as deletions.
						if (response.get(i) == null) {
							continue;
						}

						if (response.get(i).getErrorCode() != 0) {
							errMsg = response.get(i).getMessage();
							isError = true;
							continue;
						}

						SessionInfo session = StarplayerApplication.getAuthInfo();
						ContentsDatabase contentsDb = new ContentsDatabase(ActivityLectureList.this, session.getLicenseKey(), session.getUserId());
						contentsDb.deleteContent(contents.get(i).getId());
						contentsDb.close();
						
						// ===== [clear watermark] =====
						SessionInfo actionSession = StarplayerApplication.getAuthInfo();
	  					ActionInfo action = new ActionInfo();
	  					action.setActionType("download");
	  					action.setUserId(actionSession.getUserId());
						StarplayerApplication.clearWatermarkData(action, actionSession.getLicenseKey(), contents.get(i).getId());
						StarplayerApplication.deleteCCFile(actionSession.getLicenseKey(), contents.get(i).getRUserId(), contents.get(i).getId(), "download");

						deleted++;

						ContentsUsageDb usageDb = new ContentsUsageDb(ActivityLectureList.this, session.getUserId(), session.getLicenseKey());
						usageDb.removeContent(contents.get(i).getId(), session.getUserId(), "download");
						usageDb.closeDatabase();
					}
					
					if (isError) {
						DialogHelper.showAlert(ActivityLectureList.this, false, null, errMsg, null, false, null);
					}
					
					if (deleted > 0) {
						if (contentSync != null) {
							if (contentNames != null && contentNames.size() > 0) {
								JSONArray jo = null;
								try {
									jo = new JSONArray(contentNames);
								} catch (Exception e) {
									
								}
								if (jo != null) {
									// Folder names are reported with false, URLs with true, each
									// as a JSON array string.
									contentSync.deleteFiles(jo.toString(), false);
								}
							}
							if (urls != null && urls.size() > 0) {
								JSONArray jo = null;
								try {
									jo = new JSONArray(urls);
								} catch (Exception e) {
									
								}
								if (jo != null) {
									contentSync.deleteFiles(jo.toString(), true);
								}
							}
						}
						
						StarplayerApplication.sendMissedAppEvents();
						deleteEmptyDirectories();
						
						// The row count is read before the rebuild, so it is the number of rows
						// the user saw.
						int itemCount = lectureItems.size();
						if (deleted >= itemCount) {
							pathStack.clear();
						}
						
						renewLectureList();
						
						if (deleted >= itemCount) {
							openLectureList();
						}
					}
				}

				super.handleMessage(msg);
			}
		};
	}
	
	/**
	 * Handles the app-begin response. Code 0 registers the device and stores function limits, code
	 * 2 does the same and then handles a push message, and any other code shows the server
	 * message, whose OK goes back up one level.
	 */
	private static class AppEventHandler extends Handler {
		private Dialog dialog = null;
		private CheckBox skipCheck = null;
		private String licenseKey = null;
		/**
		 * "0" until the popup's skip box is checked, then "1". The value is stored with the push
		 * record.
		 */
		private String skipFlag = "0";
		private TextView popupText;
		private ActivityLectureList activity;
		
		public AppEventHandler(ActivityLectureList activity) {
			this.activity = activity;
			LogHelper.logErrorSkipped(true, "ActivityLectureList", "BeginAppEventHandler()");
		}
		
		/**
		 * Builds a dialog that cannot be cancelled and only closes through its buttons. "notice"
		 * shows one OK button; "link" shows No and Yes, and Yes opens ActivityPushEvent with the
		 * URL. "addPushInfo" inserts a new record and "updatePushFlag" updates a stored one with
		 * the skip flag.
		 */
		public void showPopup(final String type, final String message, final String action, final PushInfo param) {
			dialog = new Dialog(activity);
			LayoutInflater inflater = LayoutInflater.from(activity);
			View popupView = inflater.inflate(R.layout.push_event_popup, null);
			skipCheck = (CheckBox)popupView.findViewById(R.id.skip);
			popupText = (TextView)popupView.findViewById(R.id.popupText); 
			popupText.setText(message);
			
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			dialog.setContentView(popupView);
			if (type.equalsIgnoreCase("notice")) {
				ImageButton confirmBtn = (ImageButton) popupView.findViewById(R.id.ok);
				confirmBtn.setImageResource(R.drawable.popup_btn_ok);
				confirmBtn.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						if (skipCheck.isChecked()) {
							setSkipFlag("1");
						}
						
						PushEventDb db = new PushEventDb(activity);
						if (action.equals("updatePushFlag")) {
							db.updatePushFlag(param.getLicenseKey(), param.getPushId(), getSkipFlag());
						} else if (action.equals("addPushInfo")) {
							param.setSkipFlag(getSkipFlag());
							db.addPushInfo(param);
						}
						db.close();							
						
						dialog.dismiss();
					}
				});
			} else if (type.equalsIgnoreCase("link")) {
				ImageButton confirmBtn = (ImageButton) popupView.findViewById(R.id.cancel);
				confirmBtn.setImageResource(R.drawable.popup_btn_no);
				confirmBtn.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
				confirmBtn = (ImageButton) popupView.findViewById(R.id.ok);  
				confirmBtn.setImageResource(R.drawable.popup_btn_yes);
				confirmBtn.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						if (skipCheck.isChecked()) {
							setSkipFlag("1");
						}
						
						PushEventDb db = new PushEventDb(activity);
						if (type.equalsIgnoreCase("notice")) {
							if (action.equals("updatePushFlag")) {
								db.updatePushFlag(param.getLicenseKey(), param.getPushId(), getSkipFlag());
							} else if (action.equals("addPushInfo")) {
								param.setSkipFlag(getSkipFlag());
								db.addPushInfo(param);
							}
						} else if (type.equalsIgnoreCase("link")) {
							if (action.equals("updatePushFlag")) {
								db.updatePushFlag(param.getLicenseKey(), param.getPushId(), getSkipFlag());
								if (param.getUrl() != null) {
									Intent intent = new Intent(activity, ActivityPushEvent.class);
									intent.putExtra("PUSH_URL", param.getUrl().trim());
									intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
									activity.startActivity(intent);
								}
							} else if (action.equals("addPushInfo")) {
								param.setSkipFlag(getSkipFlag());
								db.addPushInfo(param);
								if (param.getUrl() != null) {
									Intent intent = new Intent(activity, ActivityPushEvent.class);
									intent.putExtra("PUSH_URL", param.getUrl().trim());
									intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
									activity.startActivity(intent);
								}
							}
						}
						db.close();							
						
						dialog.dismiss();
					}
				});
			}

			dialog.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT,
					WindowManager.LayoutParams.WRAP_CONTENT);
			dialog.show();
			dialog.setCancelable(false);				
		}
		
		public String getSkipFlag() {
			return this.skipFlag;
		}
		
		public void setSkipFlag(String flag) {
			this.skipFlag = flag;
		}
		
		/**
		 * Sends a device registration request and stores the function limits. forceBasePlayer
		 * outside 0..3 becomes 0. A nonzero maxSpeed outside 0.6..2.0 becomes 0; e.g. 2.5 becomes
		 * 0 and 1.5 is kept. It also caches licenseKey, which the push branch needs, so it must
		 * run first.
		 */
		public void registerDevice(AppEvent response) {
			LogHelper.logErrorSkipped(true, "ActivityLectureList", "setDeviceRegist()");
			activity.requestDeviceRegistration();

			LicenseDatabase db = new LicenseDatabase(activity);
			int forceBasePlayer = response.getForceBasePlayer();
			if (forceBasePlayer != 0
					&& forceBasePlayer != 1
					&& forceBasePlayer != 2
					&& forceBasePlayer != 3) {
				forceBasePlayer = 0;
			}

			float maxSpeed = response.getMaxSpeedRate();
			if (maxSpeed != 0 && (maxSpeed < 0.6F
					|| 2.0F < maxSpeed)) {
				maxSpeed = 0;
			}

			int hiddenSpeedRate = response.getHiddenSpeedRate();
			SessionInfo ai = StarplayerApplication.getAuthInfo();
			licenseKey = ai.getLicenseKey();
			db.updateFunctionLimitData(ai.getLicenseKey(), ai.getUserId(), forceBasePlayer, maxSpeed, hiddenSpeedRate);
			db.close();
		}
			
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			LogHelper.logErrorSkipped(true, "ActivityLectureList", "BeginAppEventHandler >> handleMessage()");
			
			if (msg.what == 0) {
				List<AppEvent> response = (List<AppEvent>) msg.obj;
				// Only the first event in the response is used.
				if (response.size() > 0 && response.get(0) != null) {
					int resCode = response.get(0).getErrorCode();
					
					switch(resCode) {
					case 0:
						LogHelper.logErrorSkipped(true, "ActivityLectureList", "BeginAppEventHandler >> handleMessage >> RESPONSE_NO_ERROR");
						registerDevice(response.get(0));
						break;
					case 2:
						LogHelper.logErrorSkipped(true, "ActivityLectureList", "BeginAppEventHandler >> handleMessage >> RESPONSE_PUSH");
						registerDevice(response.get(0));
						
						PushEventDb db = new PushEventDb(activity);
					  	PushInfo pi = new PushInfo();
					  	String id = StarplayerApplication.nullToEmpty(response.get(0).getPushId()).toString().trim();
					  	String status = StarplayerApplication.nullToEmpty(response.get(0).getType()).toString().trim();
					  	String message = StarplayerApplication.nullToEmpty(response.get(0).getMessage()).toString().trim();
					  	String url = StarplayerApplication.nullToEmpty(response.get(0).getUrl()).toString().trim();
					  	// The license key and the push id are the keys getPushInfo/removePush use.
					  	pi.setLicenseKey(licenseKey);
					  	pi.setPushId(id);
					  	pi.setMessage(message);
					  	pi.setType(status);
					  	pi.setUrl(url);
					  	pi.setPushAccessDate(StarplayerApplication.getCurrentTimestamp());
					  	
					  	String type =  status;
					  	if (type != null) {
					  		if (type.equalsIgnoreCase("notice")) {
					  			// Looks up the stored push by license key and push id. A push not
					  			// seen before is shown and then stored through "addPushInfo".
					  			PushInfo piOld = db.getPushInfo(licenseKey, id); 
					  			if (piOld == null) {
									showPopup(type, message, "addPushInfo", pi);
								} else {
									String today = StarplayerApplication.getCurrentTimestamp();
									long diff = StarplayerApplication.diffDaysOfDate(piOld.getPushAccessDateString(), today);
									// A stored push is shown again within 30 days only if the user
									// has not opted to skip it. After 30 days it is deleted.
									if (diff <= 30) {
										if (piOld.getSkipFlag().trim().equals(("0"))) {
											showPopup(type, message, "updatePushFlag", piOld);
										}
									} else {
										db.removePush(piOld.getLicenseKey(), piOld.getPushId());
									}
								}
							} else if (type.equalsIgnoreCase("link")) {
								PushInfo piOld = db.getPushInfo(licenseKey, id); 
								if (piOld == null) {
									// For links the current skip flag is copied onto the new
									// record before the popup; for notices it is set when OK is
									// pressed.
									pi.setSkipFlag(getSkipFlag());
									showPopup(type, message, "addPushInfo", pi);
								} else {
									long diff = StarplayerApplication.diffDaysOfDate(piOld.getPushAccessDateString(), StarplayerApplication.getCurrentTimestamp());
									if (diff <= 30) {
										if (piOld.getSkipFlag().trim().equals(("0"))) {
											showPopup(type, message, "updatePushFlag", piOld);
										}
									} else {
										db.removePush(piOld.getLicenseKey(), piOld.getPushId());
									}
								}
							}
					  	}
						
					  	db.close();
						break;
					default:
						// With no message, nothing is shown and navigation stays where it is.
						String errorMessage = response.get(0).getMessage();
						if (errorMessage != null) {
							DialogHelper.showAlert(activity, true, null, errorMessage, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									activity.navigateUp();
								}
							}, false, null);
						}
						break;
					}
				}
			}
			
			super.handleMessage(msg);
		}			
	}	

	// ===== [Activity Life Cycle] =====
	@Override
	public void onSwipe(int direction, float diffX, float diffY, float velocityX, float velocityY) {
		super.onSwipe(direction, diffX, diffY, velocityX, velocityY);
		// Direction 3 opens the download list; other directions are left to the superclass.
		if (direction == 3) {
			openDownloadList();
		}
	}

	@Override
	public void finish() {
		LogHelper.logErrorSkipped(true, "ActivityLectureList", "finish");
		
		super.finish();
		// Applies the fade transition on every close, including when a player is launched.
		overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
	}

	@Override
	public void finishActivity(int requestCode) {
		LogHelper.logErrorSkipped(true, "ActivityLectureList", "finishActivity(" + requestCode + ")");
		super.finishActivity(requestCode);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		LogHelper.logErrorSkipped(true, "ActivityLectureList", "onActivityResult(" + requestCode + ", " + resultCode + ", " + data);
		
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		navigateUp();
	}

	/**
	 * Wires the menu, navigation and edit buttons and creates the empty pathStack. The rows are
	 * built later in onResume.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		LogHelper.logErrorSkipped(true, "ActivityLectureList", "onCreate");
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_list_lecture);
		
		((ImageButton) findViewById(R.id.menu_btn_home)).setOnClickListener(createHomeClickListener());
		
		ImageButton btnMenu = (ImageButton) findViewById(R.id.menu_btn_lecture);
		btnMenu.setOnClickListener(createLectureClickListener());
		btnMenu.setImageResource(R.drawable.menu_btn_lecture_on);

		((ImageButton) findViewById(R.id.menu_btn_download)).setOnClickListener(createDownloadClickListener());
		((ImageButton) findViewById(R.id.menu_btn_setting)).setOnClickListener(createSettingClickListener());
		((ImageButton) findViewById(R.id.menu_btn_help)).setOnClickListener(createHelpClickListener());
		
		((ImageButton) findViewById(R.id.lecture_list_btn_back)).setOnClickListener(createBackClickListener());
		
		editButton = ((ImageButton) findViewById(R.id.lecture_list_btn_edit));
		editButton.setOnClickListener(createEditClickListener());
		doneButton = ((ImageButton) findViewById(R.id.lecture_list_btn_done));
		doneButton.setOnClickListener(createDoneClickListener());
		findViewById(R.id.lecture_list_edit_mode_toolbar).setVisibility(View.INVISIBLE);
		
		((ImageButton) findViewById(R.id.lecture_list_btn_select_all)).setOnClickListener(createSelectAllClickListener());
		((ImageButton) findViewById(R.id.lecture_list_btn_delete)).setOnClickListener(createDeleteClickListener());
		
		pathStack = new ArrayList<Map<String,Object>>();
		if (contentSync == null) {
			contentSync = new SessionController(ActivityLectureList.this, null);
		}
	}

	@Override
	protected void onDestroy() {
		LogHelper.logErrorSkipped(true, "ActivityLectureList", "onDestroy");
		super.onDestroy();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		LogHelper.logErrorSkipped(true, "ActivityLectureList", "onNewIntent");
		
		super.onNewIntent(intent);
		// Replaces the stored intent so onResume reads the new "cp_selected" and "refunds" extras.
		setIntent(intent);
	}

	@Override
	protected void onPause() {
		LogHelper.logErrorSkipped(true, "ActivityLectureList", "onPause");
		super.onPause();
	}

	@Override
	protected void onRestart() {
		LogHelper.logErrorSkipped(true, "ActivityLectureList", "onRestart");
		super.onRestart();
	}

	/**
	 * Locks landscape before super if the setting asks for it. It stops if the external memory
	 * check fails and goes to the site list without auth info. Order matters: renewLectureList
	 * builds the default view, and applyPlayerResult can then replace the stack and rebuild.
	 */
	@Override
	protected void onResume() {
		LogHelper.logErrorSkipped(true, "ActivityLectureList", "onResume");

		if (AppSettings.getFixLandscape(this)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
		
		super.onResume();
		if (!StarplayerApplication.checkExternalMemory(this)) {
			return;
		}

		StarplayerApplication.setIntent(getIntent());
		if (StarplayerApplication.getAuthInfo() == null) {
			openSiteList();
			return;
		}

		String refunds = null;

		if (getIntent().getExtras() != null) {
			refunds = getIntent().getExtras().getString("refunds");
			LogHelper.logErrorSkipped(true, "ActivityLectureList", "refunds:" + refunds);
			if (refunds != null && refunds.equalsIgnoreCase("refunds")) {
				handleRefunds(getIntent().getExtras().getString("contId"), getIntent().getExtras().getString("message"));
			}
		}

		renewLectureList();
		processCPSelectAction();
		applyPlayerResult();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		LogHelper.logErrorSkipped(true, "ActivityLectureList", "onSaveInstanceState(" + outState + ")");
		super.onSaveInstanceState(outState);
	}

	/**
	 * Does nothing for an unknown id. On confirm it deletes the single content without names or
	 * URLs, so contentSync gets nothing reported.
	 */
	private void handleRefunds(String contId, String message) {
		LogHelper.logErrorSkipped(true, "ActivityLectureList", "startRefundsProc()");
		ContentInfo ci = StarplayerApplication.getContentById(contId);
		if (ci != null) {
			final String category = ci.getCategory();
			final ArrayList<ContentInfo> contents = new ArrayList<ContentInfo>();
			contents.add(ci);
			DialogHelper.showAlert(
					ActivityLectureList.this,
					true,
					null,
					message,
					new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog,
								int which) {
							requestDeleteContents(category, contents, null, null);
						}
					}, false,
					null);
		}
	}

	private void requestDeviceRegistration() {
		new AppEventCtrl(ActivityLectureList.this).registDeviceId(new DeviceRegistHandler(ActivityLectureList.this), "lecture", null);
	}
	
	/**
	 * Code 0 marks the device registered. Code 1 marks it unregistered and shows the server
	 * message or a default one. Code 2 marks it unregistered, deletes the session's contents,
	 * rebuilds the list and shows any message.
	 */
	private static class DeviceRegistHandler extends Handler {
		protected ActivityLectureList activity = null;
		
		public DeviceRegistHandler(ActivityLectureList activity) {
			this.activity = activity;
		}
		
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				List<AppEvent> appEvents = (List<AppEvent>) msg.obj;
				if (appEvents.size() > 0 && appEvents.get(0) != null) {
					int resCode = appEvents.get(0).getErrorCode();
					switch (resCode) {
					case 0:
						StarplayerApplication.setDeviceRegistered(true);
						break;
					case 1:
						StarplayerApplication.setDeviceRegistered(false);
						String message = appEvents.get(0).getMessage();
						if (message == null || message.length() <= 0) {
							message = activity.getString(R.string.msg_err_regist_device);
						}
						DialogHelper.showAlert(activity, true, activity.getString(R.string.msg_title_err_regist_device), message, null, false, null);
						break;
					case 2:
						StarplayerApplication.setDeviceRegistered(false);
						StarplayerApplication.deleteContents(StarplayerApplication.getAuthInfo(), false);
						activity.renewLectureList();
						message = appEvents.get(0).getMessage();
						if (message != null) {
							DialogHelper.showAlert(activity, true, activity.getString(R.string.setting_title_device_unregist_and_reset), message, null, false, null);
						}
						break;
					default:
						break;
					}
				}
			}
			
			super.handleMessage(msg);
		}
	}	

	/**
	 * Holds the category and content list that the delete handler built in createDeleteHandler
	 * reads.
	 */
	private static class CategoryHandler extends Handler {
		protected String category = null;
		protected List<ContentInfo> contents = null;
		
		public CategoryHandler(String category, List<ContentInfo> contents) {
			this.category = category;
			this.contents = contents;
		}
	}	

	/**
	 * Prunes empty folders under the same per-user path that renewLectureList scans and returns
	 * how many were deleted.
	 */
	private int deleteEmptyDirectories() {
		LogHelper.logErrorSkipped(true, "ActivityLectureList", "deleteEmptyDirectory()");
		
		SessionInfo ai = StarplayerApplication.getAuthInfo();
		String filePath = StarplayerApplication.getStarPlayerDir()
				+ "/contents/"
				+ Md5Hash.toHex(Md5Hash.md5(ai.getLicenseKey() + ai.getUserId()))
				+ "/contents";
		
		return deleteEmptyDirectoryRecursive(new File(filePath), true);
	}
	
	/**
	 * The directory passed in is never deleted itself. A subfolder is deleted if it is empty, or
	 * if it becomes empty after its own subfolders are pruned. Example: with a/b where b is empty,
	 * b is deleted (count 1), then a is listed again, found empty and deleted (count 2).
	 */
	static int deleteEmptyDirectoryRecursive(File dir, boolean root){
		LogHelper.logErrorSkipped(true, "ActivityLectureList", "deleteEmptyDirectoryPathWorkin()");
		
		int count = 0;
		File[] files = dir.listFiles();
		
		if (files != null) {
			for (int i = 0; i < files.length; i++) {
				if (files[i].isDirectory()) {
					File[] subFiles = files[i].listFiles();
					if (subFiles == null || subFiles.length <= 0) {
						files[i].delete();
						count++;
					}
					else {
						count += deleteEmptyDirectoryRecursive(files[i], false);
						// Listed again because the recursive call may just have removed all of its
						// children.
						subFiles = files[i].listFiles();
						if (subFiles == null || subFiles.length <= 0) {
							files[i].delete();
							count++;
						}
							
					}
				}
			}
		}
		
		return count;
	}
}
