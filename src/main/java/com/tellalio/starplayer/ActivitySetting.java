/*
 * Shows and edits the player settings screen, keeping its toggles, radio buttons and spinners in
 * step with the values stored through AppSettings. Each resume reloads the controls in
 * initSettings while the initializing flag is set, so listeners fired by those programmatic
 * changes do not write anything back. Later user changes either write a setting directly, ask for
 * confirmation first, or, for renderer and pixel format, confirm and then restart the player
 * library. Device registration goes through a confirm dialog and AppEventCtrl, and a Handler built
 * per request reads the result and flips the toggle back on failure. The ignoreChange flag is set
 * just before such a programmatic flip so the listener it triggers skips its work once and then
 * clears the flag.
 */
package com.tellalio.starplayer;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.util.ArrayList;
import java.util.List;

import app.event.AppEventCtrl;
import app.event.AppEventParser.AppEvent;
import app.event.AppSettings;
import app.device.DialogHelper;
import app.device.LogHelper;
import app.device.RemoteConstants;
import app.device2.LibAxisHolder;
import app.data.SessionInfo;
import app.storage.StorageInfo;
import app.storage.StorageLister;

/**
 * Extends the custom gesture activity so swipes reach onSwipe below; everything else is driven by
 * view listeners wired in onCreate and by initSettings on each resume.
 */
public class ActivitySetting extends ActivityCustomGesture {
	
	public ActivitySetting() {
		LogHelper.logErrorSkipped(true, "ActivitySetting", "Constructor");
	}
	
	/**
	 * Confirm-button handler for the renderer mode dialog; the chosen radio id is captured at
	 * construction because the dialog callback only gets the dialog and button index.
	 */
	private class RendererModeDialogListener implements DialogInterface.OnClickListener {
		protected int modeId;
		
		public RendererModeDialogListener(int modeId) {
			this.modeId = modeId;
		}
		
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Starts at -1 so the automatic radio, or any id not matched below, stores -1;
			// software stores 0 and hardware mode 1 stores 2, which initSettings maps back to the
			// same radios.
			int hw = -1;
			
			if(modeId == R.id.setting_item_play_use_sw_mode_select)
				hw = 0;
			else if(modeId == R.id.setting_item_play_use_hw_mode_1_select)
				hw = 2;
			
		    AppSettings.setHardwareAcceleration(ActivitySetting.this, hw);
		    
		    // The new acceleration value is saved before the restart so the restarted library
		    // reads the updated setting.
		    LibAxisHolder.restart(ActivitySetting.this); 
		}
	}
	
	/**
	 * Confirm-button handler for the pixel format dialog, keyed by the radio id that opened it.
	 */
	private class ChromaModeDialogListener implements DialogInterface.OnClickListener {
		protected int modeId;
		
		public ChromaModeDialogListener(int modeId) {
			this.modeId = modeId;
		}
		
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// All three start false and at most one is set below, so the three stored flags end
			// with only the chosen format on (none on if the id matches no radio).
			boolean useRgb16 = false, useRgb32 = false, useYuv = false;
			
			if(modeId == R.id.setting_item_play_use_rgb16_select) {
				useRgb16 = true;
			} else if(modeId == R.id.setting_item_play_use_rgb32_select) {
				useRgb32 = true;
			} else if(modeId == R.id.setting_item_play_use_yuv_select) {
				useYuv = true;
			}
			
			AppSettings.setUseRgb32(ActivitySetting.this, useRgb32);
		    AppSettings.setUseRgb16(ActivitySetting.this, useRgb16);
		    AppSettings.setUseYuv(ActivitySetting.this, useYuv);
		    // Clears any pending skip so the next user change on the format radios is handled
		    // normally.
		    ignoreChange = false;
		    
		    LibAxisHolder.restart(ActivitySetting.this);
		}
	}
	
	/**
	 * Handler base that only carries the event name; createDeviceEventHandler subclasses it and
	 * uses the name to pick unregister or register titles.
	 */
	private static class DeviceEventHandler extends Handler {
		protected String eventName;
		
		public DeviceEventHandler(String eventName) {
			this.eventName = eventName;
		}
	}

	/**
	 * Abstract marker for dialog click handlers; the base player confirmation creates an anonymous
	 * subclass of it.
	 */
	private abstract class SimpleDialogClickListener implements DialogInterface.OnClickListener {}
	
	/**
	 * Seek step choices in spinner order: initSettings matches the stored unit against these to
	 * pick a spinner position, and the seek spinner listener maps a position back to a value, e.g.
	 * position 3 stores 20.
	 */
	public static final int[] seekUnits = {
		3, 5, 10, 20, 30, 60, 120, 180
	};
	
	/**
	 * True while initSettings fills the controls; the toggle and radio listeners check it so
	 * loading values does not save them again or open dialogs.
	 */
	private boolean initializing = true;
	
	/**
	 * One-shot skip flag shared by the listeners, the registration flow and the result handler:
	 * set it right before a programmatic setChecked, and the listener that fires clears it without
	 * acting.
	 */
	boolean ignoreChange = false;

	/**
	 * Set while a registration confirm dialog is up and cleared by its confirm or cancel handler,
	 * so a second toggle change during that time is reverted instead of opening another dialog.
	 */
	private boolean dialogVisible = false;
	
	private ToggleButton playContinueToggle;
	private ToggleButton fixLandscapeToggle;
	private ToggleButton useGestureToggle;
	private ToggleButton limitNetMobileToggle;
	private ToggleButton useBasePlayerToggle;
	
	private RadioButton auModeRadio;
	private RadioButton swModeRadio, hwMode1Radio;
	private RadioButton rgb32Radio, rgb16Radio, yuvRadio;
	
	private ToggleButton deviceRegistToggle;
	
	private Spinner seekUnitSpinner, storagePathSpinner;
	
	private OnClickListener createBackListener() {
		return new OnClickListener() {
			@Override
			public void onClick(View v) {
				openSiteList();
			}
		};
	}
	
	private OnClickListener createHomeMenuListener() {
		return new OnClickListener() {
			@Override
			public void onClick(View v) {
				LogHelper.logErrorSkipped(true, "ActivitySetting", "genMenuBtnHomeClickListener >>> onClick");
				openSiteList();
			}
		};
	}
	
	private OnClickListener createLectureMenuListener() {
		return new OnClickListener() {
			@Override
			public void onClick(View v) {
				openLectureList();
			}
		};
	}

	private OnClickListener createDownloadMenuListener() {
		return new OnClickListener() {
			@Override
			public void onClick(View v) {
				LogHelper.logErrorSkipped(true, "ActivitySetting", "genMenuBtnDownloadClickListener >>> onClick");
				openDownloadList();
			}
		};
	}

	private OnClickListener createHelpMenuListener() {
		return new OnClickListener() {
			@Override
			public void onClick(View v) {
				LogHelper.logErrorSkipped(true, "ActivitySetting", "genMenuBtnHelpClickListener >>> onClick");
				openHelp();
			}
		};
	}
	
	/**
	 * Loads every stored setting into the controls and writes normalized pixel format and display
	 * mode values back to AppSettings; called from onResume, so it runs on each return to the
	 * screen.
	 */
	private void initSettings() {
		initializing = true;
		
		LogHelper.logErrorSkipped(true, "ActivitySetting", "initSettings");
		
		// 이어보기 설정
	    boolean continueResume = AppSettings.getPlayContinue(this);
	    playContinueToggle.setChecked(continueResume);
	    
	    // 가로보기 고정 설정
	    boolean fixLandscape = AppSettings.getFixLandscape(this);
	    fixLandscapeToggle.setChecked(fixLandscape);
	    
	    // 재생 제스처 사용 설정
	    boolean useGesture = AppSettings.getUseGesture(this);
	    useGestureToggle.setChecked(useGesture);
	    
	    // 모바일 네트워크 스트리밍 제한 설정
	    boolean limitNetMobile = AppSettings.getLimitNetMobile(this);
	    limitNetMobileToggle.setChecked(limitNetMobile);
	    
	    // 기본 플레이어 사용 설정
	    boolean useBasePlayer = AppSettings.getUseBasePlayer(this);
	    useBasePlayerToggle.setChecked(useBasePlayer);
	    
	    // 재생 렌더링 설정
	    int hwMode = AppSettings.getHardwareAcceleration(this);
	    // Values other than -1, 0, 1 and 2 match no case and leave the three radios as they were;
	    // 1 and 2 both select the hardware radio.
	    switch(hwMode) {
		    case -1:
		    	auModeRadio.setChecked(true);
		    	swModeRadio.setChecked(false);
		    	hwMode1Radio.setChecked(false);
		    	break;
		    case 0:
		    	auModeRadio.setChecked(false);
		    	swModeRadio.setChecked(true);
		    	hwMode1Radio.setChecked(false);
		    	break;
		    case 1:
		    case 2:
		    	auModeRadio.setChecked(false);
		    	swModeRadio.setChecked(false);
		    	hwMode1Radio.setChecked(true);
		    	break;
	    }
	    
	    // 재생 픽셀포멧 설정
	    boolean useRgb32 = AppSettings.getUseRgb32(this);
	    boolean useRgb16 = AppSettings.getUseRgb16(this);
	    boolean useYuv = AppSettings.getUseYuv(this);
	    
	    // 어느 것도 설정되지 않았으면 rgb32로 되돌림
	    if(!useRgb32) {
	    	if(useRgb16) {
	    		useRgb16 = true;
		    	useRgb32 = false;
		    	useYuv = false;
	    	} else if(useYuv) {
	    		useYuv = true;
		    	useRgb32 = false;
		    	useRgb16 = false;
	    	} else {
	    		useRgb32 = true;
		    	useRgb16 = false;
		    	useYuv = false;
	    	}
	    } else {
	    	useRgb32 = true;
	    	useRgb16 = false;
	    	useYuv = false;
	    }
	    
	    AppSettings.setUseRgb32(this, useRgb32);
	    AppSettings.setUseRgb16(this, useRgb16);
	    AppSettings.setUseYuv(this, useYuv);
	    
	    rgb32Radio.setChecked(useRgb32);
	    rgb16Radio.setChecked(useRgb16);
	    yuvRadio.setChecked(useYuv);
	    
	    // 기본 / OpenGL 사용 설정 (어느 것도 설정되지 않았으면 기본으로 되돌림)
	    boolean useDefault = AppSettings.getUseDefault(this);
	    boolean useOpenGl = AppSettings.getUseOpenGl(this);
	    
	    // Same normalization for the display mode: default wins over OpenGL, and with neither
	    // stored the default is turned on and saved.
	    if(useDefault) {
	    	useDefault = true;
	    	useOpenGl = false;
	    } else if(useOpenGl) {
	    	useDefault = false;
	    	useOpenGl = true;
	    	
	    } else {
	    	useDefault = true;
	    	useOpenGl = false;
	    }
	    
	    AppSettings.setUseDefault(this, useDefault);
	    AppSettings.setUseOpenGl(this, useOpenGl);
	    
	    // 디바이스 등록 / 해제
	    SessionInfo session = StarplayerApplication.getAuthInfo();
	    // The toggle is only set here when a session exists and reports registered; otherwise it
	    // keeps whatever state it already had.
	    if(session != null && session.isRegistered()) {
	    	LogHelper.logErrorSkipped(true, "ActivitySetting",
	    		"Device registered: " + session.isRegistered());
	    	
	    	deviceRegistToggle.setChecked(session.isRegistered());
	    }
	    
	    // 빨리감기 / 되감기 설정
	    int seekUnit = AppSettings.getSeekUnit(this);
	    int seekUnitPos = 0;
	    
	    // If the stored unit is not in seekUnits, the loop leaves seekUnitPos at length, and the
	    // first unit is selected.
	    for(seekUnitPos = 0; seekUnitPos < seekUnits.length; seekUnitPos++) {
	    	if(seekUnit == seekUnits[seekUnitPos]) {
	    		break;
	    	}
	    }
	    
	    // Spinner listeners do not check initializing, so a selection callback produced by this
	    // call stores the seek value for that entry.
	    seekUnitSpinner.setSelection(seekUnitPos < seekUnits.length ? seekUnitPos : 0);
	    
	    // 저장경로
	    List<StorageInfo> storages = StorageLister.listAvailableStorages(this);
	    List<String> items = new ArrayList<String>();
	    
	    String currPath = AppSettings.getStoragePath(this);
	    int selPos = 0;
	    // Builds the spinner labels from the storage summaries; if several paths match the stored
	    // one the last match wins, and with no match the first entry is selected.
	    for(int i = 0; i < storages.size(); i++) {
	    	StorageInfo storage = storages.get(i);
	    	items.add(storage.getSummary());
	    	
	    	if(currPath.equalsIgnoreCase(storage.getPath())) {
	    		selPos = i;
	    	}
	    }
	    
	    ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, items);
	    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    storagePathSpinner.setAdapter(adapter);
	    storagePathSpinner.setSelection(selPos);
	    
	    // Cleared only at the end, so every setChecked above runs with listeners in skip mode.
	    initializing = false;
	}
	
	/**
	 * The three renderer radios only react when checked by the user, each opening the restart
	 * confirmation with its own id.
	 */
	private OnCheckedChangeListener createAuModeListener() {
		return new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(!initializing && isChecked) {
					showChangeRendererModeDialog(R.id.setting_item_play_use_au_mode_select);
				}
			}
		};
	}
	
	private OnCheckedChangeListener createSwModeListener() {
		return new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(!initializing && isChecked) {
					showChangeRendererModeDialog(R.id.setting_item_play_use_sw_mode_select);
				}
			}
		};
	}
	
	private OnCheckedChangeListener createHwMode1Listener() {
		return new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(!initializing && isChecked) {
					showChangeRendererModeDialog(R.id.setting_item_play_use_hw_mode_1_select);
				}
			}
		};
	}
	
	private OnCheckedChangeListener createRgb32Listener() {
		return new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Handles both checking and unchecking; a pending skip or a load in progress is
				// consumed here so a programmatic change does not open the dialog.
				if(initializing || ignoreChange) {
					LogHelper.logErrorSkipped(true, "ActivitySetting", "radioPlayUseRgb32CheckChangeListener skip");
					ignoreChange = false;
					return;
				} else if(AppSettings.getUseRgb32(ActivitySetting.this)) {
					LogHelper.logErrorSkipped(true, "ActivitySetting", "radioPlayUseRgb32CheckChangeListener return");
					ignoreChange = false;
					return;
				}
				
				showChangeChromaModeDialog(R.id.setting_item_play_use_rgb32_select);
			}
		};
	}
	
	private OnCheckedChangeListener createRgb16Listener() {
		return new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(initializing || ignoreChange) {
					LogHelper.logErrorSkipped(true, "ActivitySetting", "radioPlayUseRgb16CheckChangeListener skip");
					ignoreChange = false;
					return;
				} else if(AppSettings.getUseRgb16(ActivitySetting.this)) {
					LogHelper.logErrorSkipped(true, "ActivitySetting", "radioPlayUseRgb16CheckChangeListener return");
					ignoreChange = false;
					return;
				}
				
				showChangeChromaModeDialog(R.id.setting_item_play_use_rgb16_select);
			}
		};
	}
	
	private OnCheckedChangeListener createYuvListener() {
		return new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(initializing || ignoreChange) {
					LogHelper.logErrorSkipped(true, "ActivitySetting", "radioPlayUseYuvCheckChangeListener skip");
					ignoreChange = false;
					return;
				} else if(AppSettings.getUseYuv(ActivitySetting.this)) {
					LogHelper.logErrorSkipped(true, "ActivitySetting", "radioPlayUseYuvCheckChangeListener return");
					ignoreChange = false;
					return;
				}
				
				showChangeChromaModeDialog(R.id.setting_item_play_use_yuv_select);
			}
		};
	}
	
	/**
	 * The plain toggles save their new state only for user changes, and each call clears
	 * ignoreChange so a skip covers exactly one callback.
	 */
	private OnCheckedChangeListener createPlayContinueListener() {
		return new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(!initializing && !ignoreChange) {
				    AppSettings.setPlayContinue(ActivitySetting.this, isChecked);
				}
				
				ignoreChange = false;
			}
		};
	}
	
	private OnCheckedChangeListener createFixLandscapeListener() {
		return new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(!initializing && !ignoreChange) {
				    AppSettings.setFixLandscape(ActivitySetting.this, isChecked);
				}
				
				ignoreChange = false;
			}
		};
	}
	
	private OnCheckedChangeListener createUseGestureListener() {
		return new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(!initializing && !ignoreChange) {
				    AppSettings.setUseGesture(ActivitySetting.this, isChecked);
				}
				
				ignoreChange = false;
			}
		};
	}
	
	private OnCheckedChangeListener createLimitNetMobileListener() {
		return new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(!initializing && !ignoreChange) {
				    AppSettings.setLimitNetMobile(ActivitySetting.this, isChecked);
				}
				
				ignoreChange = false;
			}
		};
	}
	
	private OnCheckedChangeListener createUseBasePlayerListener() {
		return new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Turning the option on asks for confirmation and saves true only from the
				// dialog's click handler; turning it off saves right away.
				if(!initializing && !ignoreChange) {
					if(isChecked) {
						DialogHelper.showAlertWithResources(ActivitySetting.this, 
							false, 0, R.string.setting_msg_use_base_player, 
							new SimpleDialogClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									AppSettings.setUseBasePlayer(ActivitySetting.this, true);
								}
							}, false, null);
					} else {
					    AppSettings.setUseBasePlayer(ActivitySetting.this, isChecked);
					}
				}
				
				ignoreChange = false;
			}
		};
	}
	
	/**
	 * Starts a register or unregister request for the toggle's new state, undoing the toggle when
	 * the request cannot start.
	 */
	private void requestDeviceRegistration(boolean register) {
		// Each revert sets ignoreChange first, so the setChecked that flips the toggle back is
		// swallowed by the toggle listener instead of calling this method again.
		if(dialogVisible) {
			ignoreChange = true;
			deviceRegistToggle.setChecked(!deviceRegistToggle.isChecked());
			return;
		}
		
		if(!StarplayerApplication.isNetworkConnected()) {
			DialogHelper.showAlertWithResources(this, true, 
				R.string.msg_title_err_connect, R.string.msg_err_connect_not,
				null, false, null);
			ignoreChange = true;
			deviceRegistToggle.setChecked(!deviceRegistToggle.isChecked());
			return;
		}
		
		// Cancelling the confirmation clears the visible flag and flips the toggle back to its
		// state before the user tapped it.
		DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialogVisible = false;
				ignoreChange = true;
				deviceRegistToggle.setChecked(!deviceRegistToggle.isChecked());
			}
        };
		
		DialogInterface.OnClickListener clickListener;
		int titleRes;
		int messageRes;
		
		if(register) {
			titleRes = R.string.setting_title_device_regist;
			messageRes = R.string.setting_msg_device_confirm_regist;
			clickListener = createRegisterListener();
		} else {
			titleRes = R.string.setting_title_device_unregist;
			messageRes = R.string.setting_msg_device_confirm_unregist;
			clickListener = createUnregisterListener();
		}
		
		// Marked visible before showing, and cleared by either the confirm listener or the cancel
		// listener.
		dialogVisible = true;
		DialogHelper.showAlertWithResources(this, true, titleRes, messageRes, clickListener, true, cancelListener);
	}
	
	private OnCheckedChangeListener createDeviceRegistListener() {
		return new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(!initializing && !ignoreChange) {
					requestDeviceRegistration(isChecked);
				}
				
				ignoreChange = false;
			}
		};
	}

    /**
     * Builds the Handler that receives the outcome of one register or unregister request; the
     * event name picks the dialog titles and which success branch runs.
     */
    private Handler createDeviceEventHandler(final String eventName) {
    	return new DeviceEventHandler(eventName) {
			@SuppressWarnings("unchecked")
			@Override
			public void handleMessage(Message msg) {
				boolean showed = false;
				
				// what 0 carries a list of AppEvent results of which only the first is read; what
				// -1 is treated as a failed request; other values only reach super.handleMessage.
				switch(msg.what) {
					case 0:
						List<AppEvent> events = (List<AppEvent>)msg.obj;
						
						if(events.size() > 0) {
							AppEvent evt = events.get(0);
							
							if(evt != null) {
								int opCode = evt.getErrorCode();
								
                                // Error code 0 is success: the application's registered flag takes
                                // the requested state and a success message is shown, leaving the
                                // toggle as the user set it.
                                if(opCode == 0) {
                                	int titleResId;
									int messageResId;
									boolean registered;
									
                                    if(eventName.equalsIgnoreCase("unregister_device_id")) {
    									titleResId = R.string.setting_title_device_unregist;
    									messageResId = R.string.setting_msg_device_unregistered;
    									registered = false;
                                    } else {
										titleResId = R.string.setting_title_device_regist;
										messageResId = R.string.setting_msg_device_registered;
										registered = true;
                                    }
                                    
                                    StarplayerApplication.setDeviceRegistered(registered);
									DialogHelper.showAlertWithResources(ActivitySetting.this, false, 
										titleResId, messageResId, null, false, null);
									showed = true;
								} else if(opCode == 2) {
                                    if(eventName.equalsIgnoreCase("unregister_device_id")) {
                                    	StarplayerApplication.setDeviceRegistered(false);
                                    	StarplayerApplication.deleteContents(StarplayerApplication.getAuthInfo(), false);
                                    	
                                    	String message = events.get(0).getMessage();

                                    	if (message != null) {
                                    		showed = true;
    										DialogHelper.showAlert(ActivitySetting.this, 
												true, getString(R.string.setting_title_device_unregist), message, 
												null, false, null);
                                    	}
                                    }									
								} else {
									// Any other code reverts the toggle and shows the server
									// message under the matching title when one is present.
									ignoreChange = true;
									
									String message = events.get(0).getMessage();
									int titleResId = 0;
									
                                    if (eventName.equalsIgnoreCase("unregister_device_id")) {
									    titleResId = R.string.setting_title_device_unregist;
                                    } else {
									    titleResId = R.string.setting_title_device_regist;
                                    }

									if(message != null) {
										showed = true;
										DialogHelper.showAlert(ActivitySetting.this, 
											true, getString(titleResId), message, null, false, null);
									}
								}
							} else {
								ignoreChange = true;
							}
						} else {
							ignoreChange = true;
						}
						
						// A set flag means the request failed, so the toggle flips back, and the
						// toggle listener consumes the flag on that flip.
						if(ignoreChange) {
							deviceRegistToggle.setChecked(!deviceRegistToggle.isChecked());	
						}
						
						// Covers every path that showed nothing, such as an empty list, a null
						// first event or a missing message, with a generic failure alert.
						if(showed == false) {
							int titleRes = 0;
							
							if(eventName.equalsIgnoreCase("unregister_device_id")) 
								titleRes = R.string.setting_title_device_unregist;
							else 
								titleRes = R.string.setting_title_device_regist;
								
							DialogHelper.showAlertWithResources(ActivitySetting.this, true, 
								titleRes, R.string.setting_msg_device_event_fail, 
								null, false, null);
						}
						
						break;
					// Failure signal: reverts the toggle with the same one-shot skip and shows the
					// generic failure alert.
					case -1:
						ignoreChange = true;
						int titleRes = 0;
						
						if(eventName.equalsIgnoreCase("unregister_device_id")) 
							titleRes = R.string.setting_title_device_unregist;
						else 
							titleRes = R.string.setting_title_device_regist;
						
						deviceRegistToggle.setChecked(!deviceRegistToggle.isChecked());					
						DialogHelper.showAlertWithResources(ActivitySetting.this, true, 
							titleRes, R.string.setting_msg_device_event_fail, 
							null, false, null);
						break;
				}
				
				// Passed to the base Handler after the result is handled.
				super.handleMessage(msg);
			}
		};
	}
    
    /**
     * Confirm handler for registration: closes the pending dialog state and sends the request with
     * a waiting message and a handler named for registration.
     */
    private DialogInterface.OnClickListener createRegisterListener() {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(
                    DialogInterface dialog, int which) {
            	dialogVisible = false;
        		AppEventCtrl ctrl = new AppEventCtrl(ActivitySetting.this);
				Handler handler = createDeviceEventHandler("register_device_id");
				String dialogMessage = getString(R.string.app_event_waiting);
				ctrl.registDeviceId(handler, "lecture", dialogMessage);
            }
        };
     }

    /**
     * Confirm handler for unregistration; the handler name sends results into the unregister
     * branches of createDeviceEventHandler.
     */
    private DialogInterface.OnClickListener createUnregisterListener() {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(
                    DialogInterface dialog, int which) {
            	dialogVisible = false;
        		AppEventCtrl ctrl = new AppEventCtrl(ActivitySetting.this);
				Handler handler = createDeviceEventHandler("unregister_device_id");
				String dialogMessage = getString(R.string.app_event_waiting);
				ctrl.unregistDeviceId(handler, dialogMessage);
            }
        };
     }
    
    /**
     * Asks before changing the renderer; the setting is saved and the library restarted only from
     * the dialog's click handler.
     */
    private void showChangeRendererModeDialog(int checkedId) {
    	LogHelper.logErrorSkipped(true, "ActivitySetting", 
			"changeRendererMode id: " + checkedId);
    	DialogHelper.showAlertWithResources(ActivitySetting.this, 
    			false, 0, R.string.setting_msg_change_starplayer_renderer_mode,
    			new RendererModeDialogListener(checkedId), false, null);
    }
    
    /**
     * Same confirmation flow for the pixel format, ending in ChromaModeDialogListener.
     */
    private void showChangeChromaModeDialog(int checkedId) {
    	LogHelper.logErrorSkipped(true, "ActivitySetting", 
			"changeChromaMode id: " + checkedId);
    	DialogHelper.showAlertWithResources(ActivitySetting.this, 
			false, 0, R.string.setting_msg_change_starplayer_chroma_mode,
			new ChromaModeDialogListener(checkedId), false, null);
    }
    
	/**
	 * Lets the base class handle the swipe first, then opens the site list for direction 4.
	 */
	@Override
	public void onSwipe(int direction, float diffX, float diffY, 
			float velocityX, float velocityY) {
		super.onSwipe(direction, diffX, diffY, velocityX, velocityY);
		
		if(direction == 4) {
			openSiteList();
		}
	}
	
	/**
	 * Stores the seek value for each selected position and remembers that position so
	 * onNothingSelected can restore it, or position 0 before any selection.
	 */
	private OnItemSelectedListener createSeekUnitSelectListener() {
		return new OnItemSelectedListener() {
			protected int selectedPosition = 0;

			public int getSelectedPosition() { return selectedPosition; }
			public void setSelectedPosition(int selectedPosition) { 
				this.selectedPosition = selectedPosition; 
			}
			
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Positions outside seekUnits are ignored, leaving both the setting and the
				// remembered position unchanged.
				if(position >= 0 && position < seekUnits.length) {
					setSelectedPosition(position);
					int value = seekUnits[position];
					AppSettings.setSeekUnit(ActivitySetting.this, value);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				seekUnitSpinner.setSelection(getSelectedPosition());
			}
		};
	}
	
	/**
	 * Maps the selected position to a storage path and saves it, remembering the position for
	 * onNothingSelected.
	 */
	private OnItemSelectedListener createStoragePathSelectListener() {
		return new OnItemSelectedListener() {
			protected int selectedPosition = 0;

			public int getSelectedPosition() { return selectedPosition; }
			public void setSelectedPosition(int selectedPosition) { 
				this.selectedPosition = selectedPosition; 
			}
			
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// The storages are listed again here, so a position picks the right path only
				// while this list has the same order as the one used to fill the adapter in
				// initSettings.
				List<StorageInfo> items = StorageLister.listAvailableStorages(ActivitySetting.this);
				
				if(position >= 0 && position < items.size()) {
					setSelectedPosition(position);
					StorageInfo item = items.get(position);
					String value = item.getPath();
					AppSettings.setStoragePath(ActivitySetting.this, value);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				storagePathSpinner.setSelection(getSelectedPosition());
			}
		};
	}
	
	/**
	 * Applies the fade transition after finishing so leaving this screen fades instead of using
	 * the default animation.
	 */
	@Override
	public void finish() {
		LogHelper.logErrorSkipped(true, "ActivitySetting", "finish");
		
		super.finish();
		overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
	}
	
	@Override
	public void finishActivity(int requestCode) {
		LogHelper.logErrorSkipped(true, "ActivitySetting", 
			"finishActivity(" + requestCode + ")");
		
		super.finishActivity(requestCode);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		LogHelper.logErrorSkipped(true, "ActivitySetting", 
			"onActivityResult(" + requestCode + ", " + resultCode + 
			", " + intent);
		
		super.onActivityResult(requestCode, resultCode, intent);
	}
	
	/**
	 * super.onBackPressed is not called, so the back key does not finish this activity; with no
	 * auth info it opens the site list instead.
	 */
	@Override
	public void onBackPressed() {
		// 인증 정보가 있으면 뒤로가기를 무시한다.
		if(StarplayerApplication.getAuthInfo() == null) {
			openSiteList();
		}
	}
	
	/**
	 * Inflates the layout, wires every listener and adjusts visibility for auth state and device
	 * model; control values are loaded later in onResume.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		LogHelper.logErrorSkipped(true, "ActivitySetting", "onCreate");
		
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.layout_setting);
		
		// 뒤로가기 버튼
        findViewById(R.id.setting_btn_back).setOnClickListener(createBackListener());
        
        // 메뉴바
        findViewById(R.id.menu_btn_home).setOnClickListener(createHomeMenuListener());
        findViewById(R.id.menu_btn_lecture).setOnClickListener(createLectureMenuListener());
        findViewById(R.id.menu_btn_download).setOnClickListener(createDownloadMenuListener());
        // The settings menu button is disabled and shown in its on state while this screen is
        // open.
        ImageButton settingButton = findViewById(R.id.menu_btn_setting);
        settingButton.setEnabled(false);
        settingButton.setImageResource(R.drawable.menu_btn_setting_on);
        findViewById(R.id.menu_btn_help).setOnClickListener(createHelpMenuListener());
        
        // 체크박스
        playContinueToggle = findViewById(R.id.setting_item_play_continue);
        fixLandscapeToggle = findViewById(R.id.setting_item_play_fix_landscape);
        useGestureToggle = findViewById(R.id.setting_item_play_use_gesture);
        limitNetMobileToggle = findViewById(R.id.setting_item_play_limit_net_mobile);
        useBasePlayerToggle = findViewById(R.id.setting_item_play_use_baseplayer);
        deviceRegistToggle = findViewById(R.id.setting_btn_device_regist);
        
        // 빨리감기/되감기 설정
        seekUnitSpinner = findViewById(R.id.setting_item_play_seek_unit);
        
        // 저장경로 설정
        storagePathSpinner = findViewById(R.id.setting_item_storage_path_select);
        
        // 재생 렌더링 설정
        auModeRadio = findViewById(R.id.setting_item_play_use_au_mode_select);
        swModeRadio = findViewById(R.id.setting_item_play_use_sw_mode_select);
        hwMode1Radio = findViewById(R.id.setting_item_play_use_hw_mode_1_select);
        rgb32Radio = findViewById(R.id.setting_item_play_use_rgb32_select);
        rgb16Radio = findViewById(R.id.setting_item_play_use_rgb16_select);
        yuvRadio = findViewById(R.id.setting_item_play_use_yuv_select);
        
        // 각종 리스너
        playContinueToggle.setOnCheckedChangeListener(createPlayContinueListener());
        fixLandscapeToggle.setOnCheckedChangeListener(createFixLandscapeListener());
        useGestureToggle.setOnCheckedChangeListener(createUseGestureListener());
        limitNetMobileToggle.setOnCheckedChangeListener(createLimitNetMobileListener());
        useBasePlayerToggle.setOnCheckedChangeListener(createUseBasePlayerListener());
        deviceRegistToggle.setOnCheckedChangeListener(createDeviceRegistListener());
        seekUnitSpinner.setOnItemSelectedListener(createSeekUnitSelectListener());
        storagePathSpinner.setOnItemSelectedListener(createStoragePathSelectListener());
        auModeRadio.setOnCheckedChangeListener(createAuModeListener());
        swModeRadio.setOnCheckedChangeListener(createSwModeListener());
        hwMode1Radio.setOnCheckedChangeListener(createHwMode1Listener());
        rgb32Radio.setOnCheckedChangeListener(createRgb32Listener());
        rgb16Radio.setOnCheckedChangeListener(createRgb16Listener());
        yuvRadio.setOnCheckedChangeListener(createYuvListener());
        
        // 버전정보
        String version = null;
        
        // The version name is formatted into the version string resource, with the unknown version
        // text used if the package lookup fails.
        try {
            version = getPackageManager().getPackageInfo(getPackageName(),
            	PackageManager.GET_META_DATA).versionName;
            version = String.format(getString(R.string.setting_item_version), version);
        } catch (PackageManager.NameNotFoundException e) {
        	LogHelper.logExceptionSkipped(true, "ActivitySetting", e);
        	version = getString(R.string.setting_item_version_unknown);
        }
        
        ((TextView) findViewById(R.id.setting_app_version)).setText(version);
        
        // 인증 정보가 없으면 메뉴바와 디바이스 등록을 숨기고 뒤로가기 버튼을 보인다.
        if (StarplayerApplication.getAuthInfo() == null) {
            findViewById(R.id.menu_bar).setVisibility(View.GONE);
            findViewById(R.id.setting_device_regist).setVisibility(View.GONE);
            findViewById(R.id.setting_btn_back).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.menu_bar).setVisibility(View.VISIBLE);
            findViewById(R.id.setting_device_regist).setVisibility(View.VISIBLE);
            findViewById(R.id.setting_btn_back).setVisibility(View.GONE);
            findViewById(R.id.setting_use_baseplayer).setVisibility(View.VISIBLE);
            findViewById(R.id.setting_storage_path).setVisibility(View.GONE);
        }
        
        // 목록에 있는 모델에서는 StarPlayer 사용 설정을 숨긴다.
        boolean dontUseSetting = false;
        
        // The StarPlayer option row is hidden when the device model matches any entry of the three
        // model lists, compared ignoring case; once a match is found the later lists are skipped.
        for (int i = 0; i < RemoteConstants.spadModels.length; i++) {
        	if(Build.MODEL.equalsIgnoreCase(RemoteConstants.spadModels[i])) {
        		dontUseSetting = true;
        		findViewById(R.id.setting_use_starplayer).setVisibility(View.GONE);
        		break;
        	}
        }
        
        if (!dontUseSetting) {
            for (int i = 0; i < RemoteConstants.eduplayerSpadModels.length; i++) {
            	if(Build.MODEL.equalsIgnoreCase(RemoteConstants.eduplayerSpadModels[i])) {
            		dontUseSetting = true;
            		findViewById(R.id.setting_use_starplayer).setVisibility(View.GONE);
            		break;
            	}
            }        	
        }

        if (!dontUseSetting) {
            for (int i = 0; i < RemoteConstants.noModels.length; i++) {
            	if(Build.MODEL.equalsIgnoreCase(RemoteConstants.noModels[i])) {
            		dontUseSetting = true;
            		findViewById(R.id.setting_use_starplayer).setVisibility(View.GONE);
            		break;
            	}
            }        	
		} 
    }

    /**
     * The lifecycle overrides from here on log and delegate to the base class; onResume also
     * applies settings and reloads the controls.
     */
    @Override
    protected void onDestroy() {
		LogHelper.logErrorSkipped(true, "ActivitySetting", "onDestroy");
		super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
		LogHelper.logErrorSkipped(true, "ActivitySetting", "onSaveInstanceState(" + outState + ")");
		super.onSaveInstanceState(outState);
    }

    @Override
    protected void onPause() {
	LogHelper.logErrorSkipped(true, "ActivitySetting", "onPause");
	super.onPause();

    }

    @Override
    protected void onRestart() {
	LogHelper.logErrorSkipped(true, "ActivitySetting", "onRestart");
	super.onRestart();
    }

    @Override
    protected void onResume() {
	LogHelper.logErrorSkipped(true, "ActivitySetting", "onResume");
	
	// Requested before super.onResume so the fixed landscape setting applies as the screen comes
	// back.
	if(AppSettings.getFixLandscape(this)){
	    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
	}

	super.onResume();
	StarplayerApplication.setIntent(getIntent());
	// Reloads the controls on every resume, so values changed while the screen was away are shown
	// again.
	initSettings();
    }

    @Override
    protected void onStart() {
	LogHelper.logErrorSkipped(true, "ActivitySetting", "onStart");
	super.onStart();
    }
}
