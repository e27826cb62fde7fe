package com.tellalio.starplayer;

import android.annotation.SuppressLint;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.app.NotificationCompat;

import app.contents.ContentsDatabase;
import app.data.ContentInfo;
import app.data.SessionInfo;
import app.device.DialogHelper;
import app.device.LogHelper;
import app.event.AppEventCtrl;
import app.event.AppEventParser;
import app.event.AppSettings;
import app.event.SessionController;
import app.http.VodDownloadTask;
import app.lecture.PlaybackProgress;
import app.storage.StorageInfo;
import app.storage.StorageLister;

import com.tellalio.starplayer.vlc.gui.video.ActivityVideoPlayer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import listener.DownloadItemListener;
import server.LocalWebServer;

import wseemann.media.FFmpegMediaMetadataRetriever;

/**
 * The activity builds its three lists again on every onResume from
 * StarplayerApplication.getAllContents() but keeps downloadTasks and pendingQueue across resumes.
 * ActivityCustomGesture is the source of the onSwipe callback that this class overrides near its
 * end.
 */
public class ActivityDownloadList
	extends ActivityCustomGesture
{
	// 완료된 다운로드 수 (알림 표시용)
	private static int notificationCount = 0;
	// 다운로드 통계용 모듈
	private SessionController downloadStats = null;
	
	// 다른 곳으로 화면 전환할 때 설정
	private boolean isLeaving = false;
				
	// 다운로드 항목 목록
	private List<ContentInfo> downloadItems = null;
	// ListView에서 화면에 표시되는 항목 목록
	private List<PlaybackProgress> listItems = null;
	// 다운로드 작업 목록
	private List<DownloadTask> downloadTasks = null;
	// 다운로드 목록을 화면에 표시하는 어댑터
	// listItems, downloadTaskList, downloadItems과 연계됨
	private DownloadListAdapter adapter = null;
	// 다운로드 목록을 표시하는 화면 요소
	private ListView listView = null;	
	// EDIT 모드 전환 버튼
	private ImageButton editButton = null;
	// DONE 모드 전환 버튼
	private ImageButton doneButton = null;
	
	// 다운로드가 진행되는 동안 전원 유지, CPU복귀 방지를 위한 변수
	PowerManager.WakeLock wakeLock = null;
	
	// SELECT ALL 버튼으로 전체 선택 시 확인용
	private boolean allSelected = false;
	
	// 대기열 항목 큐
	private List<PlaybackProgress> pendingQueue = new ArrayList<PlaybackProgress>();
	
	// 다운로드 항목 목록에 삭제/추가되면 처리 가능한지 확인한다.
	private DownloadItemListener itemListener =
		new DownloadItemListener()
		{
			// The adapter receives this listener in onResume and calls it when the user adds or
			// removes a row from the queue. The item must be one of the PlaybackProgress objects
			// held in listItems, because startPendingDownload later finds its row with
			// listItems.indexOf.
			@Override
			public void onItemAdded(PlaybackProgress item)
			{
				// With an empty queue the item becomes the head and startPendingDownload is tried
				// at once. It still holds back while another download-type task is waiting or
				// downloading, and the item then waits for the next call from the cancel, error or
				// end paths.
				if(pendingQueue.size() == 0)
				{
					// 대기열이 비어 있으면 바로 시작한다.
					addToPending(item);
					startPendingDownload();
				}
				else
				{
					// A non-empty queue means an earlier item is waiting or running, so the new
					// one is only appended. The queue advances later when startPendingDownload
					// runs again.
					addToPending(item);
				}
			}
			
			// The list is redrawn even when the item was never queued, so the row the user touched
			// always shows its current state.
			@Override
			public void onItemRemoved(PlaybackProgress item)
			{
				// Removal is matched by object identity. The queued flag is only cleared when
				// the item was actually queued.
				int position = pendingQueue.indexOf(item);
				if(position > -1)
				{
					// 대기열에서 삭제
					pendingQueue.remove(position);
					item.setQueued(false);
				}
				// refreshList posts the redraw to the UI thread, so this callback does not depend
				// on the thread it is called from.
				refreshList();
			}
		};
	
	/**
	 * Puts an item in the pending queue at most once. It sets the queued flag,
	 * the mark shown by the list; startPendingDownload and onItemRemoved clear it again.
	 */
	private void addToPending(PlaybackProgress item)
	{
		// indexOf compares with equals, so adding an object that is already queued changes nothing
		// and does not redraw the list.
		if(pendingQueue.indexOf(item) > -1)
		{
			return;
		}
				
		item.setQueued(true);
		pendingQueue.add(item);
		
		// Each call redraws the whole list; startDownload calls this once for every checked row,
		// so a large selection redraws several times.
		refreshList();
	}	
	
    /**
     * 모든 다운로드를 취소한다.
     */
    private void cancelAllDownloads()
    {
    	// 다운로드 중지
    	LogHelper.logErrorSkipped(Boolean.TRUE, "ActivityDownloadList", "cancelAllDownloadTask()");
    	
    	// The first pass only touches tasks that are waiting for the server request; setting them
    	// to NONE stops startNextDownload and setStatus from starting them later, and their stored
    	// items stay in the list.
    	if(downloadTasks != null)
    	{
	        for(DownloadTask task : downloadTasks)
	        {
	        	LogHelper.logErrorSkipped(Boolean.TRUE, "ActivityDownloadList", "task.getTaskStatus(): " + task.getStatus());
		    	// Statuses come from DownloadTask: NONE is 0, WAITING_FOR_REQUEST is 1 and
		    	// DOWNLOADING is 2. Tasks already at DOWNLOADING are left to the second pass.
		    	if(task.getStatus() == DownloadTask.TASK_STATUS_WAITING_FOR_REQUEST)
		        {
		        	// 요청 대기 중인 작업 상태 초기화
		    		task.setStatus(DownloadTask.TASK_STATUS_NONE);
		        	// 다운로드 항목은 그대로 두고, 항목 표시만 갱신
		    		refreshCell(downloadTasks.indexOf(task));
		        }    		
	        }
    	}
        
        // The second pass goes by the status string stored on each ContentInfo, not by the task
        // status, and finds the matching task through the shared position of downloadItems and
        // downloadTasks.
        if(downloadItems != null)
        {
            // 실제 다운로드 중지
            for(ContentInfo item : downloadItems)
            {
            	LogHelper.logErrorSkipped(Boolean.TRUE, "ActivityDownloadList", "item.getDownlaodStatus(): " + item.getDownloadStatus());
            	if(item.getDownloadStatus().equalsIgnoreCase("downloading"))
                {
        			// indexOf returns the first equal item, so this lookup assumes each
        			// ContentInfo appears once in downloadItems.
        			DownloadTask task = downloadTasks.get(downloadItems.indexOf(item));
        			// cancel(true) stops a running worker and posts message 3 to the task's
        			// handler. That message runs later on the main thread, after pendingQueue has
        			// been cleared below, so its call to startPendingDownload finds nothing to
        			// start.
        			task.cancel(true);
                }
            }
        }
        
        // The queued marks are cleared before the queue is emptied, because the rows draw that
        // flag and would otherwise keep showing items as queued.
        for(PlaybackProgress queuedItem : pendingQueue)
        {
        	queuedItem.setQueued(false);
        }

        // 진행/대기열 큐 삭제
        pendingQueue.clear();
        // UI 변경
        adapter.notifyDataSetChanged();
        // WakeLock 해제
        releaseWakeLockIfIdle();
        
        // 다운로드 모드를 해제한다.
        AppSettings.setDownMode(getApplicationContext(), false);
    }  
    
    /**
     * GenContentInfoThread sends an empty message 0 here once it has read the downloaded file's
     * duration and thumbnail. Any message moves the queue on, so the next queued download begins
     * only after that metadata pass finishes.
     */
    private Handler uiHandler = new Handler() {
    	@Override public void handleMessage(Message msg) {
    		super.handleMessage(msg);
    		// The handler is built on the thread that creates the activity, so
    		// startPendingDownload runs on that thread's looper even though the message comes from
    		// a worker thread.
    		startPendingDownload();
    	}
    };
    
    /**
     * The adapter must be notified on the UI thread; wrapping the call in runOnUiThread lets the
     * queue methods call this from any thread.
     */
    private void refreshList() {
    	runOnUiThread(new Runnable() {
    		@Override public void run() {
    			adapter.notifyDataSetChanged();
    		}
    	});
    }
	
    /**
     * DownloadBeginContentAppEventHandler를 생성한다.
     * 
     * @return Handler DownloadBeginContentAppEventHandler
     */
    @SuppressLint("HandlerLeak")
	private Handler createBeginHandler(final DownloadTask task)
    {
        // The returned handler is given to AppEventCtrl.downloadBeginContent in startRequest and
        // receives the server's answer for one task. The task is captured so the answer can start,
        // redirect or drop exactly that download.
        return
            new DownloadBeginContentAppEventHandler(task)
            {
				@Override
                public void handleMessage(
                	Message msg
                )
                {
                   	LogHelper.logErrorSkipped(Boolean.TRUE, "ActivityDownloadList", "DownloadBeginContentAppEventHandler >> handleMessage()");
                    
                    // msg.what -1 only logs; msg.what 0 carries the parsed list of AppEvent
                    // objects in msg.obj, and only its first event is examined.
                    switch(msg.what)
                    {
                    	case -1:
                    	{
                    	   	LogHelper.logErrorSkipped(Boolean.TRUE, "ActivityDownloadList", "DownloadBeginContentAppEventHandler >> handleMessage() >>> AppEventCtrl.MSG_NONE");
                    	}
                    	break;
                    		
                    	case 0:
                    	{
                    	   	LogHelper.logErrorSkipped(Boolean.TRUE, "ActivityDownloadList", "DownloadBeginContentAppEventHandler >> handleMessage() >>> AppEventCtrl.MSG_DONE");
                    	   	
                            // The cast is unchecked, so msg.obj must hold a List of AppEvent
                            // whenever what is 0.
                            List<AppEventParser.AppEvent> events = (List<AppEventParser.AppEvent>)msg.obj;
                            
                            int eventCount = events.size();
                            boolean authorized = false;
                            boolean connected = false;
                            String errorMsg = null;

                            // An empty list, or one whose first entry is null, counts as no
                            // answer: connected becomes true and leads to the not-connected alert
                            // below, not to the authorization alerts.
                            if(eventCount > 0 &&
                            	events.get(0) != null)
                            {
                            	int errorCode = events.get(0).getErrorCode();
                            	// Error codes 0, 11 and 2 let the download go ahead; any other
                            	// code refuses it and keeps the server's message for the alert.
                            	switch(errorCode)
                            	{
                            		case 0:
                    	            {
                            			authorized = true;
                    	            }
                            		break;
                            		
                            		// Code 11 authorizes the download and also records the server
                            		// message, but the authorized branch below does not read
                            		// errorMsg.
                            		case 11:
                    	            {
                    	            	errorMsg = events.get(0).getMessage();
                            			authorized = true;
                    	            }
                            		break;
                            		
                            		// Code 2 also marks the device as registered in the
                            		// application before authorizing.
                            		case 2:
                    	            {
                    	            	StarplayerApplication.setDeviceRegistered(true);
                    	            	authorized = true;
                    	            }
                            		break;
                    	            
	                        	    default:
                        	        {
                            	        errorMsg = events.get(0).getMessage();
                        	        }
                            		break;
                            	}
                            }
                            else
                            {
                            	connected = true;
                            }
                            
                            if(authorized)
                            {
                            	AppEventParser.AppEvent event = events.get(0);
                            	// When the server returns a content id and a URL that differs from
                            	// the task's (ignoring case), the new URL is written to the
                            	// database and to the task first. startRequest only runs while the
                            	// task has no worker, so the worker built in startTask then uses
                            	// the new URL.
                            	if(event.getContentId() != null &&
                            		event.getContentUrl() != null &&
                            		task.getRemoteUrl().equalsIgnoreCase(event.getContentUrl()) == false)
                            	{
                                	// 다운로드 URL 업데이트
                                    SessionInfo session = StarplayerApplication.getAuthInfo();
                                    ContentsDatabase contDb = new ContentsDatabase(StarplayerApplication.getAppContext(), session.getLicenseKey(), session.getUserId());
                                    contDb.setContentUrl(task.getId(), event.getContentUrl());
                                    contDb.close();
                                    
                                    task.setRemoteUrl(event.getContentUrl());
                            	}
                            	
                            	// startTask needs the status WAITING_FOR_REQUEST that
                            	// startPendingDownload set before the request. startAndRefreshCell
                            	// then redraws the row so it shows the started download.
                            	task.startAndRefreshCell();
                            }
                            else
                            {
                            	// Refused or unanswered requests show one of three alerts: not
                            	// connected when no event came back, the server's own message when
                            	// it sent one, or the generic not-authorized text.
                            	ActivityDownloadList activity = task.getActivity();
                            	if(connected)
                            	{
                                    DialogHelper.showAlertWithResources(
                                    	activity,
                                    	true,
                                    	R.string.msg_title_event,
                                    	R.string.msg_err_download_not_connected,
                                   		null,
                                    	false,
                                    	null
                                    );
                            	}
                            	else
                            	{
                                	if(errorMsg != null)
                                	{
                                        DialogHelper.showAlert(
                                        	activity,
                                        	true,
                                        	activity.getString(R.string.msg_title_event),
                                        	errorMsg,
                                       		null,
                                        	false,
                                        	null
                                        );
                                	}
                                	else
                                	{
                                        DialogHelper.showAlertWithResources(
                                        	activity,
                                        	true,
                                        	R.string.msg_title_event,
                                        	R.string.msg_err_download_not_authorized,
                                       		null,
                                        	false,
                                        	null
                                        );
                                	}
                            	}
                                
                            	// No worker exists yet on this path, so cancel(true) only resets
                            	// the status and redraws the row. removeDownload then deletes the
                            	// content from the database and from all three lists, and
                            	// startPendingDownload lets the next queued item try.
                            	task.cancel(true);
                            	// asCancel is false, so removeDownload does not call
                            	// startNextDownload; startPendingDownload on the next line starts
                            	// the queue's next item instead.
                            	task.getActivity().removeDownload(task.getIndex(), false);
                            	startPendingDownload();
                            }
                    	}
                   		break;
                    }
                    
                    super.handleMessage(msg);
                }
            };
    }
		
    /**
     * DownloadEndContentAppEventHandler를 생성한다.
     * 
     * @param context Context
     * @param itemId 최신 시청 항목 고유 식별자
     * @return Handler DownloadEndContentAppEventHandler
     */
    @SuppressLint("HandlerLeak")
	private Handler createEndHandler(
        final Context context,
        final String itemId
    )
    {
        // The returned handler receives the server's answer to downloadEndContent, which
        // DownloadTaskHandler sends after a download completes. The context is the activity and
        // itemId the finished content's id; by the time this runs the row has already left the
        // three lists.
        return
        	new DownloadEndContentAppEventHandler(
        		context,
                itemId
            )
            {
				@Override
                public void handleMessage(
                	Message msg
                )
                {
                   	LogHelper.logErrorSkipped(Boolean.TRUE, "ActivityDownloadList", "genDownloadEndContentAppEventHandler >> handleMessage()");
                   	
                    // Only msg.what 0 is handled; any other value falls through to the base
                    // handler without touching the database.
                    switch(msg.what)
                    {
                    	case 0:
                    	{
                            List<AppEventParser.AppEvent> events = (List<AppEventParser.AppEvent>)msg.obj;
                            
                            int eventCount = events.size();
                            boolean authorized = false;
                            boolean connected = false;
                            String errorMsg = null;

                            // Here only error code 0 authorizes; any other code refuses with the
                            // server's message, and an empty answer sets connected for the
                            // not-connected alert.
                            if(eventCount > 0 &&
            					events.get(0) != null)
            				{
                        		int errorCode = events.get(0).getErrorCode();
		        	           	if(errorCode == 0)
        	                    {
        	            			authorized = true;
		                        }
        		                else
		                        {
	                	        	errorMsg = events.get(0).getMessage();
                    			}
            				}
                            else
    			            {
    			            	connected = true;
    			            }
                            
                            SessionInfo session = StarplayerApplication.getAuthInfo();
                            ContentsDatabase contDb = new ContentsDatabase(context, session.getLicenseKey(), session.getUserId());
                            if(authorized == true)
	                        {
                            	// On success the finished file is moved into the contents path
                            	// under a subfolder named after its category, and the database row
                            	// follows it.
                            	ContentInfo info = contDb.getContent(itemId);

                            	String orgPath = info.getFilePath();
                            	String newDir = contDb.getContentsPath() + "/" + info.getCategory();
                            	
                                // mkdirs creates the category folder if it is missing, so the
                                // rename below has a target directory.
                                new File(newDir).mkdirs();

                            	File file = new File(orgPath);
                            	
                            	// The new file name is the current time in milliseconds: with a
                            	// clock of 123456 and category C the file becomes
                            	// contentsPath/C/123456 plus the extension chosen below.
                            	String timestamp = System.currentTimeMillis() + "";
                            	                           	
                            	String extMp3 = "mp3".toUpperCase();
                            	
                                Uri uriPath = Uri.parse(orgPath);
                            	// The last path segment is upper-cased before the test, so "a.mp3"
                            	// and "A.MP3" both keep the .mp3 extension.
                            	String lastPath = uriPath.getLastPathSegment().toUpperCase(Locale.getDefault());
                            	boolean isMp3 = lastPath.endsWith(extMp3);
                            	
                            	String path = "";
                            	// Every other file is renamed with the .con extension, which
                            	// GenContentInfoThread later recognizes when it names the
                            	// thumbnail. For example "lecture.mp4" becomes "123456.con".
                            	if(isMp3)
                            	{
                            		path = newDir + "/" + timestamp + ".mp3";
                            	}
                            	else
                            	{
                            		path = newDir + "/" + timestamp + ".con";
                            	}
                            	
                            	// The file is moved with renameTo, and the ContentInfo and the
                            	// database are then pointed at the new path.
                            	file.renameTo(new File(path));
                            	info.setFilePath(path);
                            	
                        		// 경로 생성 후 DB에 있는경로 변경
                        		contDb.setContentPath(itemId, path);

	                            // Reading the duration and making a thumbnail may decrypt the file
	                            // or start a local web server, so it runs on its own thread. When
	                            // done, the thread messages uiHandler, which calls
	                            // startPendingDownload; the next queued download starts only then.
	                            new GenContentInfoThread(
	                                context,
	                                session.getLicenseKey(),
	                                session.getUserId(),
	                                itemId,
	                                path,
	                                contDb.getResourcesPath(),
                                    uiHandler
	                            ).start();
	                        }
	                        else
	                        {
	                            // When the server refuses the finished download, its record is
	                            // deleted from the database. The row was already removed from the
	                            // lists by DownloadTaskHandler message 1, so nothing else needs
	                            // changing here.
	                            contDb.deleteContent(itemId);
	                            if(connected)
	                            {
                                    DialogHelper.showAlertWithResources(
                                    	context,
                                    	true,
                                    	R.string.msg_title_event,
                                    	R.string.msg_err_download_not_connected,
                                   		null,
                                    	false,
                                    	null
                                    );
	                            }
	                            else if (errorMsg != null) {
	                                DialogHelper.showAlert(
	                                    context,
	                                    true,
	                                    context.getString(R.string.msg_title_event),
	                                    errorMsg,
	                                    null,
	                                    false,
	                                    null
	                                    );
	                            } else
	                            {
                                    DialogHelper.showAlertWithResources(
                                    	context,
                                    	true,
                                    	R.string.msg_title_event,
                                    	R.string.msg_err_download_not_authorized,
                                   		null,
                                    	false,
                                    	null
                                    );
	                            }
	                            // The queue is moved on here because a refused download never
	                            // reaches GenContentInfoThread, whose message would otherwise
	                            // start the next item.
	                            startPendingDownload();
	                        }
                            
                            // The database is closed once, after both branches; the success branch
                            // still uses it for setContentPath and for the resources path passed
                            // to the thread.
                            contDb.close();
                            
	                    }
                   		break;
                    }
 
                    super.handleMessage(msg);
                }
            };
    }
		
    /**
     * 상단 바의 삭제하기 버튼 클릭 리스너를 생성한다.
     * 
     * @return OnClickListener 삭제하기 버튼 클릭 리스너
     */
    private OnClickListener createDeleteSelectedListener()
    {
        // Deletes every checked row from the database and from the three lists together, keeping
        // their positions aligned.
        return
            new OnClickListener()
            {
                @Override
                public void onClick(
                	View view
                 )
                {
                   	LogHelper.logErrorSkipped(Boolean.TRUE, "ActivityDownloadList", "genEditBtnDeleteSelectedClickListener >> onClick()");
                   	
                   	// list refers to the same object as listItems, so removals inside the loop
                   	// shrink it and the loop condition reads the new size.
                   	List<PlaybackProgress> list = listItems;
                	ContentsDatabase contDb = null;

					// 삭제되었을 경우 포지션 문제가 생기므로 순차적으로 삭제 해당 포지션 index만큼 밀리므로 -1을 해서 이동
                   	int i = 0;
                	// After a removal i is decreased so the element that slid into position i is
                	// checked too. For rows [a,b,c,d] with b and c checked: i=1 deletes b giving
                	// [a,c,d], i returns to 1, c is deleted giving [a,d], and i=1 then looks at d.
                	while(i < list.size())
                	{
                		PlaybackProgress item = list.get(i);
                        if(item.isChecked()) // 체크된 포지션만 작업
                        {
                        	SessionInfo session = StarplayerApplication.getAuthInfo();
                        	contDb = new ContentsDatabase(StarplayerApplication.getAppContext(), session.getLicenseKey(), session.getUserId());
                        	// The three lists lose the row only when the database delete returns
                        	// true; on failure the row stays and the loop moves past it.
                        	if(contDb.deleteContent(downloadItems.get(i).getId()) == true)
                        	{
	                        	downloadItems.remove(i);
	                        	downloadTasks.remove(i);
	                        	listItems.remove(i);
	                        	i--;
                        	}
                        	
                        	contDb.close();
                        }
                        else
                        {
                            // Unchecked rows take their current position as task index while the
                            // loop runs; reindexTasks below then sets every task and handler index
                            // again.
                            DownloadTask task = downloadTasks.get(i);
                            task.setIndex(i);
                        }
                        
                        i++;
                	}
	
                    // reindexTasks also updates each DownloadTaskHandler's index. Without it,
                    // later messages from a running worker would update the row that used to sit
                    // at the old position.
                    reindexTasks();

                    adapter.notifyDataSetChanged();
                }
            };
    }
    
    /**
     * 상단 바의 다운로드취소 버튼 클릭 리스너를 생성한다.
     * 
     * @return OnClickListener 다운로드취소 버튼 클릭 리스너
     */
    private OnClickListener createCancelDownloadListener()
    {
        // Cancels the downloads of the checked rows. Only rows with a running worker get message
        // 3, which saves the downloaded size and advances the queue.
        return
            new OnClickListener()
            {
                @Override
                public void onClick(
                	View view
                 )
                {
                	LogHelper.logErrorSkipped(Boolean.TRUE, "ActivityDownloadList", "genEditBtnDownloadCancelClickListener >> onClick()");
                	
                	for(int i = 0; i < listItems.size(); i++)
                	{
                		PlaybackProgress item = listItems.get(i);
                        if(item.isChecked()) // 체크된 포지션만 작업
                        {
        					DownloadTask task = downloadTasks.get(i);
        					
                            // cancel(true) asks the task to post message 3 to its own handler when
                            // it has a worker; a task without a worker is only reset and redrawn.
                            task.cancel(true);
                        }
                	}
                	
                	// The toolbar is put back into its idle state even if none of the checked rows
                	// was downloading.
                	resetEditButtons();
                }
            };
    }
		
    /**
     * 상단 바의 다운로드받기 버튼 클릭 리스너를 생성한다.
     * 
     * @return OnClickListener 다운로드받기 버튼 클릭 리스너
     */
    private OnClickListener createDownloadSelectedListener()
    {
        return
            new OnClickListener()
            {
                @Override
                public void onClick(
                	View view
                 )
                {
                	LogHelper.logErrorSkipped(Boolean.TRUE, "ActivityDownloadList", "genEditBtnDownloadSelectedClickListener >> onClick()");
                	
                	// Without a network the error alert is the only result and nothing is queued.
                	if(StarplayerApplication.isNetworkConnected())
                	{
                		// On a non-Wi-Fi connection, when AppSettings.getLimitNetMobile returns
                		// false, the user must confirm the mobile-data warning, and startDownload
                		// runs only from that dialog's button.
                		if(!StarplayerApplication.isWifiConnected() && !AppSettings.getLimitNetMobile(ActivityDownloadList.this))
                		{
		                    DialogHelper.showAlertWithResources(
		                    	ActivityDownloadList.this,
		                    	false,
		                    	R.string.msg_title_warn_net_mobile,
		                    	R.string.msg_warn_net_mobile_download,
		                    	new DialogInterface.OnClickListener()
		                    	{
		            				@Override
		        					public void onClick(DialogInterface dialog, int which)
		        					{
		        						startDownload();
		        					}
		                    	},
		                    	true,
		                    	null
		                    );
                		}
                		else
                		{
                			startDownload();
                		}
                	}
                	else
                	{
	                    DialogHelper.showAlertWithResources(
	                    	ActivityDownloadList.this,
	                    	true,
	                    	R.string.msg_title_err_connect,
	                    	R.string.msg_err_connect_not,
	                   		null,
	                    	false,
	                    	null
	                    );
                	}
                }
                
                // Moves the toolbar into its downloading state, queues the checked rows in list
                // order and starts the first one.
                private void startDownload()
                {
                	LogHelper.logErrorSkipped(Boolean.TRUE, "ActivityDownloadList", "genEditBtnDownloadSelectedClickListener >> startDownload()");
                	
                	findViewById(R.id.download_list_btn_download_selected).setVisibility(View.GONE);
                	findViewById(R.id.download_list_btn_download_cancel).setVisibility(View.VISIBLE);
                	
                	findViewById(R.id.download_list_btn_select_all).setEnabled(false);
                	findViewById(R.id.download_list_btn_delete_selected).setEnabled(false);

                    // Checkboxes are locked so the selection cannot change while rows are being
                    // queued and downloaded.
                    adapter.setCheckboxLocked(true);
                    
                	for(int i = 0; i < listItems.size(); i++)
                	{
                		PlaybackProgress item = listItems.get(i);
                        if(item.isChecked()) // 체크된 포지션만 작업
                        {
                            // addToPending skips rows that are already queued. Unchecking each row
                            // right after queuing it leaves only the queued marks on screen.
                            addToPending(item);
                            item.setChecked(false);
                        }
                	}
                    
                	// Only the head of the queue is started here; the rest follow one at a time
                	// through startPendingDownload.
                	startPendingDownload();
                }
            };
    }
		
    /**
     * 상단 바의 전체선택 버튼 클릭 리스너를 생성한다.
     * 
     * @return OnClickListener 전체선택 버튼 클릭 리스너
     */
    private OnClickListener createSelectAllListener()
    {
        // Toggles between selecting and clearing every row that is not finished.
        return
            new OnClickListener()
            {
                @Override
                public void onClick(
                	View view
                 )
                {
                	LogHelper.logErrorSkipped(Boolean.TRUE, "ActivityDownloadList", "genEditBtnSelectAllClickListener >> onClick()");
                	
                	allSelected = !allSelected;
                    for(int i = 0; i < listItems.size(); i++)
                    {
                        // Rows whose stored status is "done" are skipped, so finished downloads
                        // are never checked by this button. The lookup uses the shared position of
                        // downloadItems and listItems.
                        if("done".equals(downloadItems.get(i).getDownloadStatus()))
                        {
                        	continue;
                        }
                        
                        PlaybackProgress item = listItems.get(i);
                        item.setChecked(allSelected);
                    }

                    adapter.notifyDataSetChanged();
                    // Both buttons follow the toggle itself. ProgressButtonHandler, given to the
                    // adapter, works them out again from the checked rows when it receives message
                    // 1000.
                    findViewById(R.id.download_list_btn_download_selected).setEnabled(allSelected);
                    findViewById(R.id.download_list_btn_delete_selected).setEnabled(allSelected);
                }
            };
    }
		
    /**
     * 메뉴 바의 도움말 버튼 클릭 리스너를 생성한다.
     * 
     * @return OnClickListener 도움말 버튼 클릭 리스너
     */
    private OnClickListener createMenuHelpListener()
    {
        // Leaving for help while a task is downloading asks the user first; only confirming
        // cancels the downloads and opens help.
        return
            new OnClickListener()
            {
                @Override
                public void onClick(
                    View view
                 )
                {
                   	LogHelper.logErrorSkipped(Boolean.TRUE, "ActivityDownloadList", "genMenuBtnSettingClickListener >>> onClick");
                   	
                   	// Only DOWNLOADING tasks trigger the question; waiting tasks and queued rows
                   	// are cancelled without asking.
                   	if(hasTaskWithStatus(DownloadTask.TASK_STATUS_DOWNLOADING))
                   	{
	                    DialogHelper.showAlert(
	                        ActivityDownloadList.this,
	                        false,
	                        null,
	                        getString(R.string.msg_alert_downloading),
	                        new DialogInterface.OnClickListener()
	                        {
	                			@Override
	                			public void onClick(
	                				DialogInterface dialog, 
	                				int which
	                			)
	            			    {
	                        		cancelAllDownloads();
	                                openHelp();
	            			    }
	                        },
	                        true,
	                        null
	                    );
                   	}
                   	else
                   	{
                		// cancelAllDownloads also resets waiting tasks and empties the queue, so
                		// nothing starts in the background after help opens.
                		cancelAllDownloads();
                        openHelp();
                   	}
                }
            };
    }
		
    /**
     * 메뉴 바의 홈 버튼 클릭 리스너를 생성한다.
     * 
     * @return OnClickListener 홈 버튼 클릭 리스너
     */
    private OnClickListener createMenuHomeListener()
    {
        // Same pattern as the help button, but the target is the site list.
        return
            new OnClickListener()
            {
                @Override
                public void onClick(
                    View view
                 )
                {
                   	LogHelper.logErrorSkipped(Boolean.TRUE, "ActivityDownloadList", "genMenuBtnHomeClickListener >>> onClick");
                   	
                   	// The question appears only while a task is downloading; otherwise all
                   	// downloads and the queue are cleared at once.
                   	if(hasTaskWithStatus(DownloadTask.TASK_STATUS_DOWNLOADING))
                   	{
	                    DialogHelper.showAlert(
	                        ActivityDownloadList.this,
	                        false,
	                        null,
	                        getString(R.string.msg_alert_downloading),
	                        new DialogInterface.OnClickListener()
	                        {
                			@Override
                			public void onClick(
                				DialogInterface dialog, 
                				int which
                			)
            			    {
                        		cancelAllDownloads();
                        		openSiteList();
            			    }
	                        },
	                        true,
	                        null
	                    );
                   	}
                   	else
                   	{
                		cancelAllDownloads();
                		openSiteList();
                   	}
                }
            };
    }
		
    /**
     * 메뉴 바의 시청하기 버튼 클릭 리스너를 생성한다.
     * 
     * @return OnClickListener 시청하기 버튼 클릭 리스너
     */
    private OnClickListener createMenuLectureListener()
    {
        // Handles the lecture menu button; the check for running downloads happens in
        // navigateLecture.
        return
            new OnClickListener()
            {
                @Override
                public void onClick(
                    View view
                 )
                {
                   	LogHelper.logErrorSkipped(Boolean.TRUE, "ActivityDownloadList", "genMenuBtnLectureClickListener >>> onClick");

                 	navigateLecture();
                }
             };
    }
		
    /**
     * 메뉴 바의 설정 버튼 클릭 리스너를 생성한다.
     * 
     * @return OnClickListener 설정 버튼 클릭 리스너
     */
    private OnClickListener createMenuSettingListener()
    {
        // Handles the settings menu button; the check for running downloads happens in
        // navigateSetting.
        return
            new OnClickListener()
            {
                @Override
                public void onClick(
                    View view
                 )
                {
                   	LogHelper.logErrorSkipped(Boolean.TRUE, "ActivityDownloadList", "genMenuBtnSettingClickListener >>> onClick");

                   	navigateSetting();
                }
            };
    }
		
    /**
     * 상단 EDIT 버튼을 클릭할 시 EDIT 모드로 변경한다.
     * 
     * @return OnClickListener EDIT 변경 버튼 클릭할 시 리스너
     */
    private OnClickListener createEditListener()
    {
        // Switches the list into edit mode, but not while a download runs or rows are queued.
        return
            new OnClickListener()
            {
                @Override
                public void onClick(
                	View view
                 )
                {
                	LogHelper.logErrorSkipped(Boolean.TRUE, "ActivityDownloadList", "genTopBtnEditClickListener >> onClick()");
                	
                	// Here a non-empty queue also blocks edit mode, unlike the menu buttons, which
                	// only look at downloading tasks.
                	if(hasTaskWithStatus(DownloadTask.TASK_STATUS_DOWNLOADING) || pendingQueue.size() > 0)
                	{
	                    DialogHelper.showAlert(
	                    	ActivityDownloadList.this,
	                    	false,
	                    	null,
	                    	getString(R.string.msg_alert_downloading),
	                    	new DialogInterface.OnClickListener()
	                    	{
                			@Override
                			public void onClick(
                				DialogInterface dialog, 
                				int which
                			)
            			    {
                        		// Confirming only cancels the downloads; edit mode is not entered,
                        		// so the user has to press EDIT again.
                        		cancelAllDownloads();
            			    }
	                    	},
	                    	true,
	                    	null
	                    );
                	}
                	else
                	{
                		// With nothing running or queued, cancelAllDownloads only resets waiting
                		// tasks before edit mode opens.
                		cancelAllDownloads();
                		setEditMode(true);
                	}
                }
            };
    }
		
    /**
     * 상단 DONE 버튼을 클릭할 시 UI를 EDIT 모드 전으로 변경한다. 
     * 
     * @return OnClickListener DONE 버튼 클릭할 시 리스너
     */
    private OnClickListener createEditDoneListener()
    {
        // Leaves edit mode; setEditMode(false) also clears all checks and resets the toolbar
        // buttons.
        return
            new OnClickListener()
            {
                @Override
                public void onClick(
                	View view
                 )
                {
                	LogHelper.logErrorSkipped(Boolean.TRUE, "ActivityDownloadList", "genTopBtnEditDoneClickListener >> onClick()");
                	
                	setEditMode(false);
                }
            };
    }

    /**
     * 미디어 파일의 전체 시간을 읽는다.
     * 
     * @param retriever FFmpegMediaMetadataRetriever
     * @return 전체 시간, 읽지 못하면 0
     */
	private long readDurationMs(
		FFmpegMediaMetadataRetriever retriever
    )
	{
    	// Every failure path keeps 0: a null or empty string, a non-numeric value, or an exception
    	// from the retriever. For "125000" the result is 125000.
    	long duration = 0;
    	
    	try
    	{
	        String strDuration = retriever.extractMetadata(FFmpegMediaMetadataRetriever.METADATA_KEY_DURATION);
	    	
	        LogHelper.logErrorSkipped(Boolean.TRUE, "ActivityDownloadList", "strDuration: " + strDuration);
	        
	        if(strDuration != null &&
	        	strDuration.length() > 0)
	        {
	        	// A value such as "12.5" throws NumberFormatException, which is caught below and
	        	// leaves the duration at 0.
	        	duration = Long.parseLong(strDuration);
	        }
    	}
    	catch(NumberFormatException e)
    	{
			LogHelper.logExceptionSkipped(Boolean.TRUE, "ActivityDownloadList", e);
    	}
		catch(Exception e)
		{
			LogHelper.logExceptionSkipped(Boolean.TRUE, "ActivityDownloadList", e);
		}
    	
		return duration;
	}
    
	/**
	 * 주어진 상태를 가진 업무가 있는지 확인한다.
	 * 
	 * @param taskStatus 업무 상태
	 * @return 주어진 상태를 가진 업무가 있으면 true, 그렇지 않으면 false
	 */
	private boolean hasTaskWithStatus(
		int taskStatus
	)
	{
		// A null task list counts as having no task in that status. The scan stops at the first
		// match.
		if (downloadTasks != null)
		{
			for (int i = 0; i < downloadTasks.size(); i++)
			{
				DownloadTask task = downloadTasks.get(i);
				if (task.getStatus() == taskStatus)
				{
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Counts only download-type tasks that are waiting or downloading, so file-size checks never
	 * hold the queue back. Unlike hasTaskWithStatus it does not test downloadTasks for null, so it
	 * relies on onResume having built the list.
	 */
	private boolean hasActiveDownload() {
		for(DownloadTask task: downloadTasks) {
			if(task.getType().equals(DownloadTask.TASK_TYPE_DOWNLOAD) && (task.getStatus() == DownloadTask.TASK_STATUS_WAITING_FOR_REQUEST || task.getStatus() == DownloadTask.TASK_STATUS_DOWNLOADING)) {
				return true;
			}
		}
		return false;
	}

    /**
     * ProgressButtonHandler를 생성한다.
     * 
     * @return Handler ProgressButtonHandler
     */
    private Handler createProgressHandler()
    {
    	// The handler is passed to the adapter in onResume and keeps the toolbar buttons in line
    	// with the checked rows.
    	return new ProgressButtonHandler(this);
    }
     
	/**
	 * 주어진 FFmpegMediaMetadataRetriever를 통해 썸네일을 구해서 주어진 경로에 PNG 형태로 저장한다.
	 * 
	 * @param retriever 미디어 정보를 읽는 FFmpegMediaMetadataRetriever
	 * @param thumbPath 썸네일 저장 경로
	 * @return 성공이면 true, 그렇지 않으면 false
	 */
	private boolean saveThumbnail(
		FFmpegMediaMetadataRetriever retriever,
		String thumbPath
	)
	{
		LogHelper.logErrorSkipped(Boolean.TRUE, "ActivityDownloadList", "makeThumbnailWithFFmpegMediaMetaRetriever");
		boolean result = true;
		
		Bitmap bitmap = null;		
		try
		{
			// The frame is taken near the 12-second mark, as the time argument is in microseconds.
			// Any exception marks the result as failed.
			bitmap = retriever.getFrameAtTime(12000000L, 3);
		}
		catch(Exception e)
		{
        	LogHelper.logExceptionSkipped(Boolean.TRUE, "ActivityDownloadList", e);
        	
        	result = false;
		}
       
        // Without a frame nothing is written and the method returns false.
        if(bitmap == null)
        	return false;

        // The thumbnail is 140 pixels wide and keeps the frame's aspect ratio. For a 1280x720
        // frame the ratio is 0.5625, so the height is (int)(140*0.5625) = 78.
        int thumbWidth = 140;
        float rateScale = (float) bitmap.getHeight() / bitmap.getWidth();
        int thumbHeight = (int) (thumbWidth * rateScale);
        Bitmap resized = Bitmap.createScaledBitmap(bitmap, thumbWidth, thumbHeight, true);

        File pathFile = new File(thumbPath);
		FileOutputStream fos = null;
		try
        {
			fos = new FileOutputStream(pathFile);
	        // The scaled bitmap is written as PNG to thumbPath; GenContentInfoThread later deletes
	        // the file if it is too small.
	        resized.compress(Bitmap.CompressFormat.PNG, 90, fos);
        }
        catch(FileNotFoundException e)
        {
        	LogHelper.logExceptionSkipped(Boolean.TRUE, "ActivityDownloadList", e);
        	
        	result = false;
        }
        
        return result;
	}
	
    
    /**
     * 시청리스트 화면으로 이동한다.
     */
    private void navigateLecture()
    {
		// A running download makes the user confirm; either way all downloads are cancelled before
		// the lecture list opens.
		if(hasTaskWithStatus(DownloadTask.TASK_STATUS_DOWNLOADING))
		{
            DialogHelper.showAlert(
            	ActivityDownloadList.this,
            	false,
            	null,
            	getString(R.string.msg_alert_downloading),
            	new DialogInterface.OnClickListener()
            	{
        			@Override
        			public void onClick(
        				DialogInterface dialog, 
        				int which
        			)
    			    {
                		cancelAllDownloads();
                		openLectureList();
    			    }
            	},
            	true,
            	null
            );
		}
       	else
       	{
    		cancelAllDownloads();
    		openLectureList();
       	}
    }
    
    /**
     * 설정 화면으로 이동한다.
     */
    private void navigateSetting()
    {
		// Same pattern as navigateLecture, but the target is the settings screen. onSwipe also
		// uses it.
		if(hasTaskWithStatus(DownloadTask.TASK_STATUS_DOWNLOADING))
		{
            DialogHelper.showAlert(
            	ActivityDownloadList.this,
            	false,
            	null,
            	getString(R.string.msg_alert_downloading),
            	new DialogInterface.OnClickListener()
            	{
        			@Override
        			public void onClick(
        				DialogInterface dialog, 
        				int which
        			)
    			    {
                		cancelAllDownloads();
                    	openSetting();
    			    }
            	},
            	true,
            	null
            );
		}
       	else
       	{
    		cancelAllDownloads();
        	openSetting();
       	}
    }
    
    /**
     * Shows the site logo over the list once after a site has been chosen, then fades it out.
     */
    private void showSiteLogo()
    {
		// The logo is due only when the intent marks a site as chosen and the logo has not yet
		// been shown for that intent.
		boolean changed = getIntent().getBooleanExtra("cp_selected", false) && !getIntent().getBooleanExtra("logo_shown", false);

		FrameLayout logoView = (FrameLayout)findViewById(R.id.site_loading);

		boolean logoShown = false;

		// The logo shows once per selection. The intent is marked so that a later resume does not
		// show it again; cp_selected stays for onBackPressed.
		if (changed) {
			
			getIntent().putExtra("logo_shown", true);

			ImageView alphaImage = (ImageView)findViewById(R.id.site_logo);
			
			String logoPath = StarplayerApplication.getAuthInfo().getLauncherImagePath();
			
			// A missing path, an empty path or a missing file leaves logoShown false, and the
			// overlay is hidden at once.
			if(null != logoPath && logoPath.length() > 0) {
				File logo = new File(logoPath);
				if(logo.exists()) {
					alphaImage.setImageURI(Uri.fromFile(logo));

					logoShown = true;
				} 
			}
		}

		if (logoShown) {
        	logoView.setVisibility(View.VISIBLE);

	        // After one second the overlay starts a fade-out and is set to GONE straight after the
	        // animation begins.
	        new Handler().postDelayed(new Runnable(){
	            @Override
	            public void run() {
	            	FrameLayout logoView = (FrameLayout)findViewById(R.id.site_loading);
	            	
	                // Fade out
	            	logoView.startAnimation(AnimationUtils.loadAnimation(ActivityDownloadList.this, android.R.anim.fade_out));
	                
	                // After fading
	            	logoView.setVisibility(View.GONE);
	            }
	        }, 1000L );
		} else {
        	logoView.setVisibility(View.GONE);
		}
    }
		
    /**
     * 주어진 아이템을 DB와 목록에서 삭제한다.
     * 
     * @param position 항목 위치
     * @param asCancel true이면 삭제 후 다음 다운로드를 시작한다.
     */
    private void removeDownload(
    	int position,
    	boolean asCancel
    )
    {
        // The id is read before anything is removed, because the row at position is gone once the
        // lists shrink.
        String id = downloadItems.get(position).getId();
        
        SessionInfo session = StarplayerApplication.getAuthInfo();
    	ContentsDatabase contDb = new ContentsDatabase(StarplayerApplication.getAppContext(), session.getLicenseKey(), session.getUserId());
    	// All three lists shrink together only when the database delete returns true; on failure
    	// they stay as they are.
    	if(contDb.deleteContent(id) == true)
    	{
        	downloadItems.remove(position);
        	listItems.remove(position);
        	downloadTasks.remove(position);
    
    		// Tasks after the removed row take their new positions: removing row 1 of four moves
    		// the tasks from 2 and 3 to 1 and 2.
    		for(int i = position; i < downloadItems.size(); i++)
    		{
    			DownloadTask afterTask = downloadTasks.get(i);
    			afterTask.setIndex(i);
    		}
            
            adapter.notifyDataSetChanged();
    	}
        
        contDb.close();
        
        // With asCancel true the first task still waiting for a request is started, in list order.
        if(asCancel)
        {
        	startNextDownload();
        }
    }
    
    /**
     * 편집 모드 버튼들 및 항목 선택 상태를 초기화한다.
     */
    private void resetEditButtons()
    {
    	// Puts the toolbar back into its state before downloading: download shown, cancel hidden,
    	// select-all and delete enabled, checkboxes unlocked.
    	findViewById(R.id.download_list_btn_download_selected).setVisibility(View.VISIBLE);
    	findViewById(R.id.download_list_btn_download_cancel).setVisibility(View.GONE);
    	
    	findViewById(R.id.download_list_btn_select_all).setEnabled(true);
    	findViewById(R.id.download_list_btn_delete_selected).setEnabled(true);
    	
        adapter.setCheckboxLocked(false);
		
		// DONE is enabled again here; DownloadTaskHandler message 3 also enables it once no task
		// is left waiting.
		doneButton.setEnabled(true);
    }
    
    /**
     * EDIT/DONE 버튼들, 편집 메뉴 버튼들 표시 여부를 변경한다.
     * 아울러 EDIT 모드 여부를 변경한다.
     * 
     * @param editMode boolean
     */
    private void setEditMode(
        boolean editMode
    )
    {
    	// The EDIT button's visibility is read once, before either branch changes it.
    	int editVisible = editButton.getVisibility();
    	
        if(editMode)
        {
            if(editVisible == View.VISIBLE)
            {
                editButton.setVisibility(View.GONE);
            }

            if(doneButton.getVisibility() != View.VISIBLE)
            {
                doneButton.setVisibility(View.VISIBLE);
            }

            // The list gets bottom padding of 38 dp so its last row is not hidden under the edit
            // toolbar; at a density of 2.0 that is 76 pixels.
            int spare = (int) (getResources().getDisplayMetrics().density * 38.0F);
            listView.setPadding(0, 0, 0, spare);

            View layout = findViewById(R.id.download_list_edit_mode_toolbar);
            Animation anim = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
            layout.startAnimation(anim);
            layout.setVisibility(View.VISIBLE);
        }
        else
        {
            if(editVisible != View.VISIBLE)
            {
                editButton.setVisibility(View.VISIBLE);
            }

            if(doneButton.getVisibility() == View.VISIBLE)
            {
                doneButton.setVisibility(View.GONE);
            }

            // Leaving edit mode clears the select-all toggle and every checkbox, so a later EDIT
            // starts with nothing selected.
            allSelected = false;

            for(PlaybackProgress item : listItems)
            {
                item.setChecked(allSelected);
            }
            
            findViewById(R.id.download_list_btn_download_selected).setEnabled(false);
            findViewById(R.id.download_list_btn_download_selected).setVisibility(View.VISIBLE);
            findViewById(R.id.download_list_btn_delete_selected).setEnabled(false);
            findViewById(R.id.download_list_btn_download_cancel).setVisibility(View.GONE);
            findViewById(R.id.download_list_btn_select_all).setEnabled(true);
            
            adapter.setCheckboxLocked(false);
            
            listView.setPadding(0, 0, 0, 0);

            View layout = findViewById(R.id.download_list_edit_mode_toolbar);
            Animation anim = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
            layout.startAnimation(anim);
            // INVISIBLE keeps the toolbar's space in the layout after the fade, while the list's
            // padding is removed.
            layout.setVisibility(View.INVISIBLE);
        }

        // The adapter's edit flag is read elsewhere, by onPause, by the select logic and by
        // DownloadTaskHandler when it decides whether to enable DONE or uncheck a finished row.
        adapter.setEditMode(editMode);
        adapter.notifyDataSetChanged();
    }
    
    /**
     * 전체 다운로드 항목에서 다음 대기중인 다운로드를 실행한다.
     */
    private void startNextDownload()
    {
    	// Starts the first task, in list order, that is waiting for a request, and no more than
    	// one per call.
    	LogHelper.logErrorSkipped(Boolean.TRUE, "ActivityDownloadList", "startNextDownloadTask()");
    	
    	if(downloadItems != null &&
    		downloadTasks != null)
    	{
	    	for(int i = 0; i < downloadTasks.size(); i++)
		    {
		    	DownloadTask task = downloadTasks.get(i);
		        if(task.getStatus() == DownloadTask.TASK_STATUS_WAITING_FOR_REQUEST)
		    	{
	    			// A download-type task first asks the server through startRequest; any other
	    			// type, the file-size check, starts its worker directly.
	    			if(task.getType() == DownloadTask.TASK_TYPE_DOWNLOAD)
	    			{
	    				task.startRequest();
	    			}
	    			else
	    			{
	    				task.startTask();
	    			}
		    		
		    		break;
		    	}
		    }
    	}
    }
    
    /**
     * 전체 다운로드 항목의 작업 인덱스를 재설정한다.
     */
    private void reindexTasks()
    {
    	// Sets every task and its handler to the row's current position. downloadTasks must be at
    	// least as long as listItems. The outer class can write the private index fields of its
    	// nested classes directly.
    	for(int i = 0; i < listItems.size(); i++)
    	{
			DownloadTask task = downloadTasks.get(i);			
			task.index = i;
			task.handler.index = i;
    	}
    }
    
    /**
     * 특정 다운로드 항목의 셀을 갱신한다.
     * 
     * @param position 항목 위치
     */
    private void refreshCell(
    	int position
    )
    {
    	// Only rows on screen have a view: with the first visible row at 5, row 7 is child 2. For
    	// rows off screen getChildAt returns null and getView builds a view that is not attached.
    	int first = listView.getFirstVisiblePosition();
    	
    	// Search the area inside the current ListView
		View convertView = listView.getChildAt(position - first);
		adapter.getView(position, convertView, listView);
    }
    
    /**
     * 전원을 유지시킨다.
     * WakeLock.acquire()를 참고한다.
     */
    private void acquireWakeLock()
    {
    	// The isHeld check keeps at most one acquire outstanding on the wake lock, so one release
    	// in releaseWakeLockIfIdle frees it.
    	if(!wakeLock.isHeld())
    	{
    		wakeLock.acquire();
    	}
    }
    
    /**
     * 더 진행 중인 다운로드가 없으면, 전원 유지를 해제
     */
    private void releaseWakeLockIfIdle()
    {
        // The lock stays held while any task is downloading, so cancelling one of several
        // downloads does not let the device sleep.
        if(!hasTaskWithStatus(DownloadTask.TASK_STATUS_DOWNLOADING))
        {
        	if(wakeLock.isHeld())
        	{
        		wakeLock.release();
        	}
        }
    }
		
	public void startPendingDownload()
	{
		// The head of the queue starts only when no download-type task is waiting or downloading,
		// so downloads run one after another.
		if(pendingQueue.size() > 0 && !hasActiveDownload())
		{
			// Starting a download leaves edit mode, which hides the edit toolbar and clears the
			// checkboxes.
			if(doneButton.getVisibility() == View.VISIBLE)
			{
				setEditMode(false);
			}
			
			// The head is found by identity-based equals in listItems. If it is no longer there,
			// nothing starts and the head stays in the queue.
			int position = listItems.indexOf(pendingQueue.get(0));
			if(position >= 0)
			{
				pendingQueue.get(0).setQueued(false);
				DownloadTask task = downloadTasks.get(position);
				// Setting WAITING_FOR_REQUEST goes through setStatus, which may start the request
				// at once. The type is therefore set first, so that setStatus picks startRequest
				// and not startTask.
				task.setType(DownloadTask.TASK_TYPE_DOWNLOAD);
				task.setStatus(DownloadTask.TASK_STATUS_WAITING_FOR_REQUEST);
				// The head is removed only after the task's status is set, and only when its row
				// was found.
				pendingQueue.remove(0);
			}
		}
	}
		
    /**
     * 다운로드 항목의 다운로드를 처리하는 업무 클래스
     * 
     * @see VodDownloadTask
     */
    public class DownloadTask
    {
        /** 
         * 업무가 만들어지지 않은 상태 
         */
        public final static int TASK_STATUS_NONE = 0;
        /** 
         * 구매 및 시청 처리 요청을 기다리는 상태 
         */
        public final static int TASK_STATUS_WAITING_FOR_REQUEST = 1;
        /** 
         * 다운로드 업무가 진행되고 있는 상태 
         */
        public final static int TASK_STATUS_DOWNLOADING = 2;
        
        /**
         * 실제 영상 정보를 받는다.
         */
        public final static String TASK_TYPE_DOWNLOAD = "download";
        /**
         * 실제 영상 정보를 받기 전에 파일 용량을 확인한다.
         */
        public final static String TASK_TYPE_FILE_SIZE = "file_size";
        
        /**
         * The activity that built the task; begin-handler code uses it to show alerts and to
         * remove refused downloads.
         */
        private ActivityDownloadList activity = null;
        // 다운로드 항목의 Index
        private int index = 0;
        // 다운로드 항목 식별자
        private String id = null;
        // 다운로드 서버 URL
        private String remoteUrl = null;
        // 다운로드 요청 시 Referer로 사용되는 값
        private String title = null;
        // 다운로드 로컬 파일 경로
        private String localPath = null;
        
        /**
         * Sent as the last argument of downloadBeginContent; onResume fills it from the content's
         * user-agent value.
         */
        private String key = null;
        
        // 다운로드 파일 크기
        private long total = 0;
        // 다운로드 진행 상태 처리 핸들러
        private DownloadTaskHandler handler = null;
        // 루트 작업
        private VodDownloadTask worker = null;
         // 작업 타입 (다운로드 |파일크기 확인)
        private String type = TASK_TYPE_DOWNLOAD;
        // 업무 상태
        private int status = TASK_STATUS_NONE;

        /**
         * 작업을 생성한다.
         * 
         * @param activity ActivityDownloadList
         * @param index 다운로드 항목 Index
         * @param id 다운로드 항목 식별자
         * @param url 다운로드 서버 URL
         * @param title 다운로드 요청 시 Referer로 사용되는 값
         * @param localPath 다운로드 로컬 파일 경로
         * @param handler 다운로드 진행 상태 처리 핸들러
         * @param key 다운로드 시작 요청에 함께 보내는 키
         * 	 
         * @see VodDownloadTask
         */
        public DownloadTask(
                ActivityDownloadList activity,
        		int index,
        		String id, 
        		String url, 
        		String title,
        		String localPath,
        		DownloadTaskHandler handler,
				String key
        )
        {
        	// Only stores the values. No worker exists until startTask, and type and status keep
        	// their defaults until setType and setStatus are called.
        	LogHelper.logErrorSkipped(Boolean.TRUE, "ActivityDownloadList", "DownloadTask(...)");
        	
        	this.activity = activity;
        	this.index = index;
        	this.id = id;
        	this.remoteUrl = url;
            this.title = title;
        	this.localPath = localPath;
        	this.handler = handler;
        	this.key = key;
        }
        
        /**
         * 업무를 취소한다.
         */
        public void cancel(boolean finishDownloadMode)
        {
        	// finishDownloadMode decides whether a running worker's stop is also reported to the
        	// handler as message 3; the handler itself calls cancel(false) so that no second
        	// message 3 follows.
        	LogHelper.logErrorSkipped(Boolean.TRUE, "ActivityDownloadList", "DownloadTask >> cancel() :index: " + index + ", id: " + id);
        	
			// The status is reset first, so the checks further down no longer count this task as
			// downloading.
			status = TASK_STATUS_NONE;
        	
            if(worker != null)
            {
            	LogHelper.logErrorSkipped(Boolean.TRUE, "ActivityDownloadList", "task is NOT NULL");

                // The worker is told to stop and is then dropped below, so a later startTask
                // builds a new one.
                worker.cancelTask();
                if (finishDownloadMode) {
            		handler.sendMessage(Message.obtain(handler, 3));
                }
            }
            else
            {
            	LogHelper.logErrorSkipped(Boolean.TRUE, "ActivityDownloadList", "task is NULL");

        	    // A task without a worker only has its row redrawn.
        	    refreshCell(index);
            }
            
            worker = null;
            
            // Only download-type tasks hold the wake lock; file-size checks never acquire it.
            if(type.equalsIgnoreCase(DownloadTask.TASK_TYPE_DOWNLOAD))
            {
                releaseWakeLockIfIdle();
            }
            
            // Download mode is switched off once no task is downloading.
            if(!ActivityDownloadList.this.hasDownloadingTask()) {
            	AppSettings.setDownMode(activity, false);
            }
        }
        
        public ActivityDownloadList getActivity()
        {
        	return activity;
        }
        
        public String getId()
        {
        	return id;
        }
        
        public String getRemoteUrl()
        {
        	return remoteUrl;
        }
        
        public int getIndex()
        {
        	return index;
        }
        
		public int getStatus()
		{
			return status;
		}
        
        public String getType()
        {
        	return type;
        }
        
        public void setRemoteUrl(
        	String remoteUrl
        )
        {
        	this.remoteUrl = remoteUrl;
        }
        
        public void setTotal(
        	long total
        )
        {
        	// The size set here is what startTask compares with the free storage before a download
        	// starts.
        	this.total = total;
        }
        
        public void setIndex(
        	int index
        )
        {
        	// Only the task's index changes; the handler keeps its own index, which reindexTasks
        	// sets as well.
        	this.index = index;
        }
        
        public void setStatus(
        	int status
        )
        {
        	LogHelper.logErrorSkipped(Boolean.TRUE, "ActivityDownloadList", "DownloadTask >> setTaskStatus(): " + status + ", index: " + index);
        	
        	// Every status is stored, but only WAITING_FOR_REQUEST also tries to start the task.
        	this.status = status;
        	
        	if(status == TASK_STATUS_WAITING_FOR_REQUEST)
            {
                // After the user-leave hint the task starts at once, whatever else is running.
                if(isLeaving)
                {
					// A download-type task asks the server first through startRequest; a file-size
					// task starts its worker directly.
					if(type == TASK_TYPE_DOWNLOAD)
                	{
						startRequest();
                	}
					else
					{
						startTask();
					}
                }
                else
                {
					// On screen, the task starts only when nothing is downloading; otherwise it
					// keeps its waiting status until startNextDownload picks it.
					if(!ActivityDownloadList.this.hasTaskWithStatus(DownloadTask.TASK_STATUS_DOWNLOADING))
					{
						if(type == TASK_TYPE_DOWNLOAD)
						{
							startRequest();
						}
						else
						{
							startTask();
						}
					}
					else
					{
						// During the first onResume the adapter does not exist yet, because
						// file-size tasks are set to waiting before it is built, so the redraw is
						// skipped.
						if(adapter != null)
						{
							ActivityDownloadList.this.refreshCell(index);
						}
						
				        LogHelper.logErrorSkipped(Boolean.TRUE, "ActivityDownloadList", "DownloadTask >>> waiting setting");
					}
                }
            }
        }

        /**
         * startPendingDownload calls this before setStatus, because setStatus chooses between
         * startRequest and startTask by type.
         */
        public void setType(
    	    String type
        )
        {
            this.type = type;
        }
        
        public void startTask()
        {
        	// Runs the worker for this task once it is waiting and nothing else is downloading;
        	// the worker type decides whether it downloads or only fetches the size.
        	LogHelper.logErrorSkipped(Boolean.TRUE, "ActivityDownloadList", "DownloadTask >> start() :index: " + index + ", id: " + id + ", taskStatus: " + status);
    			
			// Any status other than waiting returns at once, so repeated calls cannot start a task
			// twice.
			if (status != TASK_STATUS_WAITING_FOR_REQUEST)
			{
				LogHelper.logErrorSkipped(Boolean.TRUE, "ActivityDownloadList", "DownloadTask >>> start return");

				return;
			}

            if(!ActivityDownloadList.this.hasTaskWithStatus(DownloadTask.TASK_STATUS_DOWNLOADING) || isLeaving == true)
            {
            	boolean isStartDownload = true;
            	
                // The worker is built once per task and reused. cancel and a refusal for space
                // clear it, so such a task gets a fresh worker next time.
                if(worker == null)
                {
					LogHelper.logErrorSkipped(Boolean.TRUE, "ActivityDownloadList", "DownloadTask >> start() :task == null");

                    // The worker writes to the task's local path and reports to the task's
                    // handler, which updates the row at handler.index.
                    worker = new VodDownloadTask(remoteUrl, localPath, handler);

                    // The worker's encryption key is the device's ANDROID_ID and its suffix is the
                    // signed-in user id.
                    worker.setEncryptKey(Settings.Secure.getString(ActivityDownloadList.this.getContentResolver(), Settings.Secure.ANDROID_ID));
                    worker.setEncryptSuffix(StarplayerApplication.getAuthInfo().getUserId());
                    worker.setSecured(true);
                    worker.setReferer(title);
                }
                
                // The type is set on every start, because a reused worker may have run as a
                // file-size check before.
                worker.setTaskType(type);
                
                if(type.equalsIgnoreCase(DownloadTask.TASK_TYPE_DOWNLOAD))
				{
					LogHelper.logErrorSkipped(Boolean.TRUE, "ActivityDownloadList", "DownloadTask >> start() >> fileSize: " + total);
					
					// If the known size is at least the free storage, the download is refused: the
					// alert shows, every download is cancelled and this task's worker is dropped.
					// With equal values it is refused too.
					if (total >= StarplayerApplication.getAvailableStorage()) {
			        	// DOWNLOAD인경우에만 전에 검사하고 그냥들어온 경우는 확인하지 않는다.
						DialogHelper.showAlertWithResources(
	        				ActivityDownloadList.this,
	        				true,
                            R.string.msg_title_no_available_size,
	        				R.string.msg_no_available_size,
	        				null,
	        				false,
	        				null
	        			);
						
						// cancelAllDownloads also resets this task, which is still waiting, to
						// NONE.
						cancelAllDownloads();
						worker = null;
						isStartDownload = false;
					}
					else
					{					
						// Message 2 without a value makes the handler mark the row as downloading
						// before any bytes arrive.
						handler.sendMessage(Message.obtain(handler, 2));
						
						ActivityDownloadList.this.acquireWakeLock();
					}
				}
				else
				{
					LogHelper.logErrorSkipped(Boolean.TRUE, "ActivityDownloadList", "ISNOT TASK_TYPE_DOWNLOAD");
				}

                if(isStartDownload)
                {
                	LogHelper.logErrorSkipped(Boolean.TRUE, "ActivityDownloadList", "DownloadTask >>> start :index: " + index);

                	// The status becomes DOWNLOADING before the worker runs, so other tasks'
                	// setStatus and startTask checks see it and wait.
                	this.status = DownloadTask.TASK_STATUS_DOWNLOADING;
                	
                	AppSettings.setDownMode(ActivityDownloadList.this, true);
                    
                    // THREAD_POOL_EXECUTOR runs the worker on AsyncTask's shared pool and not on
                    // its serial default executor.
                    worker.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
            else //이미 진행중인 Task가 있으면 대기함
            {
				// The task keeps its waiting status and is picked up later by startNextDownload or
				// startPendingDownload.
				LogHelper.logErrorSkipped(Boolean.TRUE, "ActivityDownloadList", "DownloadTask >>> start waiting return");
            }
        }
        
        public void startAndRefreshCell()
        {
        	LogHelper.logErrorSkipped(Boolean.TRUE, "ActivityDownloadList", "DownloadTask >> startAndRefreshCell()");
        	
        	// startTask does nothing unless the status is still waiting, so a request answered
        	// after a cancel does not start a download.
        	startTask();
            
        	if(adapter != null)
    		{
            	ActivityDownloadList.this.refreshCell(index);
    		}
        }
        
        public void startRequest()
        {
        	LogHelper.logErrorSkipped(Boolean.TRUE, "ActivityDownloadList", "DownloadTask >> startRequest()");
        	
			// A task that already has a worker sends no new request. The server's answer goes to
			// createBeginHandler, which starts the download on success.
			if(worker == null)
			{
		        AppEventCtrl appEvtCtrl = 
		            new AppEventCtrl(
		            	ActivityDownloadList.this
		            );
		        
		        appEvtCtrl.downloadBeginContent(
		            id,
		            remoteUrl,
		            ActivityDownloadList.this.createBeginHandler(this),
		            null,
		            key
		        );
			}
        }
    }
    
    /**
     * 다운로드 항목의 시청 요청 요청 결과를 처리하는 클래스
     * 
     * @see AppEventParser.AppEvent
     */
    private static class DownloadBeginContentAppEventHandler
        extends
            Handler
    {
        /**
         * The task the server's answer belongs to; the anonymous subclass in createBeginHandler
         * reads it.
         */
        protected DownloadTask task = null;
        
		public DownloadBeginContentAppEventHandler(
            DownloadTask task
        )
        {
        	LogHelper.logErrorSkipped(Boolean.TRUE, "ActivityDownloadList", "DownloadBeginContentAppEventHandler()");
            
            this.task = task;
        }
    }
    
    /**
     * 다운로드 항목의 다운로드 요청 결과를 처리하는 클래스
     * 
     * @see AppEventParser.AppEvent
     */
    private static class DownloadEndContentAppEventHandler
        extends
            Handler
    {
    	/**
    	 * Context and content id of the finished download; the anonymous subclass in
    	 * createEndHandler uses them for alerts and database changes.
    	 */
    	protected Context context = null;
        protected String itemId = null;
        
        public DownloadEndContentAppEventHandler(
            Context context,
            String itemId
        )
        {
        	LogHelper.logErrorSkipped(Boolean.TRUE, "ActivityDownloadList", "DownloadEndContentAppEventHandler()");
            
        	this.context = context;
            this.itemId = itemId;
        }
    }
    
    /**
     * 다운로드 항목의 다운로드 진행 상태를 처리하는 클래스
     * 
     * @see ActivityDownloadList
     */
    private static class DownloadTaskHandler
        extends
            Handler
    {
        /**
         * Holds the activity so messages can update its lists directly; the handler is built on
         * the main thread in onResume, so its messages run there.
         */
        private ActivityDownloadList activity = null;
        /**
         * The row this handler updates. It must match the task's position in the three lists,
         * which reindexTasks keeps true after removals.
         */
        private int index = -1;
        
        public DownloadTaskHandler(
        	ActivityDownloadList activity,
        	int index
        )
        {
        	LogHelper.logErrorSkipped(Boolean.TRUE, "ActivityDownloadList", "DownloadTaskHandler()");
        	
        	this.activity = activity;
        	this.index = index;
        }
        
        @Override
        public void handleMessage(
            Message msg
         )
        {
        	LogHelper.logErrorSkipped(Boolean.TRUE, "ActivityDownloadList", "DownloadTaskHandler >> handleMessage()");
        	
        	// Without a session there is no database, and the messages below that write sizes rely
        	// on a session being present.
        	SessionInfo session = StarplayerApplication.getAuthInfo();
        	
        	ContentsDatabase db = null;
        	if (session != null) {
        		db = new ContentsDatabase(StarplayerApplication.getAppContext(), session.getLicenseKey(), session.getUserId());
        	}
        	
            // A missing list or an index outside the list makes the message be ignored; this
            // happens when the row was removed while the worker was still reporting.
            if(
            	activity.downloadTasks == null ||
            	index < 0 ||
            	activity.downloadTasks.size() <= index
            )
            {
                return;
            }
            
            switch(msg.what)
            {
            	// 전체 크기 확인
            	case 0:
            	{
            		LogHelper.logErrorSkipped(Boolean.TRUE, "ActivityDownloadList", "DownloadTaskHandler >>> AsyncHttpRequestVodTask.STATUS_GET_TOTAL");
	            	
            		// Message 0 carries the total size as a Long in msg.obj.
            		long total = (Long) msg.obj;
            		
            		// For a file-size check, a positive total makes the task a download task, the
            		// size is stored, the check worker is stopped without message 3, and the next
            		// waiting task is started, usually the next size check.
            		if(activity.downloadTasks.get(index).getType().equalsIgnoreCase(DownloadTask.TASK_TYPE_FILE_SIZE))
            		{
            			// A total of 0 leaves the task as a file-size check, so the row keeps no
            			// usable size.
            			if(0 < total)
    	            	{
    	            		activity.downloadTasks.get(index).setType(DownloadTask.TASK_TYPE_DOWNLOAD);
    	            	}
            			
                		activity.downloadTasks.get(index).setTotal(total);
                		activity.downloadTasks.get(index).cancel(false);
            		
	            		activity.startNextDownload();
            		}
            		
                    // The total is stored on the item, the row and the database for both task
                    // types.
                    activity.downloadItems.get(index).setSizeTotal(total);
        			activity.listItems.get(index).setTotalSize(total);

        			if (activity.downloadItems.get(index) != null) {
	        			db.setTotalSize(activity.downloadItems.get(index).getId(), total);
        			}

        			activity.refreshCell(index);
            	}
            	break;
            	
            	// 진행 중
            	case 2:
            	{
            		// Progress is a Long with the bytes so far; it is null for the first message
            		// that startTask sends.
            		Long progressObj = (Long) msg.obj;
            		long position = 0;
            		if(progressObj != null)
            		{
            			position = progressObj;
            			
                        activity.downloadItems.get(index).setSizeDownload(position);
            			activity.listItems.get(index).setDownloadedSize(position);
            		}
            		
            		LogHelper.logErrorSkipped(Boolean.TRUE,
            			"ActivityDownloadList",
            			"DownloadTaskHandler >>> AsyncHttpRequestVodTask.STATUS_PROGRESS: " + position + ", position: " + index
            		);

            		if(activity.downloadTasks.size() > index)
            		{
            			// Every progress message sets the task to DOWNLOADING again; setStatus
            			// with that status does not start anything.
            			activity.downloadTasks.get(index).setStatus(DownloadTask.TASK_STATUS_DOWNLOADING);
            		}
            		
                    if(activity.downloadItems.size() > index)
                    {
                        // The stored item status becomes "downloading", which cancelAllDownloads
                        // uses to find running downloads.
                        activity.downloadItems.get(index).setDownloadStatus("downloading");
                    }

            		activity.refreshCell(index);
            	}
            	break;

            	// 취소
            	case 3:
            	{
            		LogHelper.logErrorSkipped(Boolean.TRUE, "ActivityDownloadList", "DownloadTaskHandler >>> AsyncHttpRequestVodTask.STATUS_CANCEL");
	            	
            		// The worker reports the bytes already written; they are saved so the download
            		// can continue later.
            		Long resultLong = (Long) msg.obj;
            		
            		if(resultLong != null && db != null)
            		{
                        long position = resultLong;
                        
                        db.setDownloadSize(activity.downloadItems.get(index).getId(), position);
            			
            			// 요청 대기 중인 Task가 없을때 done Button를 활성화 시킨다.
            			if(!activity.hasTaskWithStatus(DownloadTask.TASK_STATUS_WAITING_FOR_REQUEST) &&
            				activity.adapter.isEditMode() == true)
            			{
            				activity.doneButton.setEnabled(true);
            			}
            		}
            		
                    // "waiting" marks the item as unfinished, and select-all will still check it.
                    activity.downloadItems.get(index).setDownloadStatus("waiting");
    				
            		activity.downloadTasks.get(index).setStatus(DownloadTask.TASK_STATUS_NONE);
            		// The task is cancelled with false, so cancel does not post another cancel
            		// message back to this handler and loop.
            		activity.downloadTasks.get(index).cancel(false);
            		
            		activity.refreshCell(index);
            		
                    // The wake lock is released when this was the last download running.
                    activity.releaseWakeLockIfIdle();
					
					// After a cancel the queue moves on; cancelAllDownloads empties the queue
					// first, so there this call finds nothing to start.
					activity.startPendingDownload();
            	}
            	break;
            	
            	// 완료
            	case 1:
            	{
            		LogHelper.logErrorSkipped(Boolean.TRUE, "ActivityDownloadList", "DownloadTaskHandler >>> AsyncHttpRequestVodTask.STATUS_DONE");
	            	
            		// The stored total becomes the downloaded size, so the row shows the download
            		// as complete.
            		long total = activity.downloadItems.get(index).getSizeTotal();
            		
                    activity.downloadItems.get(index).setDownloadStatus("done");
                    activity.downloadItems.get(index).setSizeDownload(total);
            		activity.listItems.get(index).setDownloadedSize(total);
                    db.setDownloadSize(activity.downloadItems.get(index).getId(), total);
                    db.setDownloadStatus(activity.downloadItems.get(index).getId(), "done");
                    
		            // The server is told about the finished download; createEndHandler deals with
		            // the answer later, after this row is gone from the lists.
		            AppEventCtrl appEvtCtrl = new AppEventCtrl(StarplayerApplication.getAppContext());
		            
		            String id = activity.downloadItems.get(index).getId();
		            String url = activity.downloadItems.get(index).getUrl();
		            String userAgent = activity.downloadItems.get(index).getUserAgent();
                    
		            appEvtCtrl.downloadEndContent(
		            	id,
		            	url,
		                activity.createEndHandler(
		                	activity,
		                    id
		                ),
		                null,
		                userAgent
		            );
		            
		            if(activity.downloadStats != null)
		            {
		            	activity.downloadStats.download(url, total);
		            }
		            
                	// The task is reset before the row is removed below.
                	activity.downloadTasks.get(index).setStatus(DownloadTask.TASK_STATUS_NONE);
                	
                	if(activity.adapter.isEditMode())
    				{
    					activity.listItems.get(index).setChecked(false);
    				}
                	
                	// cc 다운로드
                    String ccUrl = 
                        activity.downloadItems.get(index).getCcUrl();
                    String path = 
                        activity.downloadItems.get(index).getFilePath();
                    LogHelper.logErrorSkipped(Boolean.TRUE, "ActivityDownloadList", "ccUrl: " + ccUrl);
                    // Subtitle resources are fetched for the finished content only when the item
                    // has a cc URL and a session exists.
                    if(ccUrl != null && session != null)
            		{
                                StarplayerApplication.downloadCCResources(ccUrl, 
                                        path,
            			           session.getUserId(),
            			           session.getLicenseKey(),
            			           id,
            			           "download");
            		}


                    NotificationManager mNotifyMgr = (NotificationManager) activity.getSystemService(NOTIFICATION_SERVICE);
                    // The notification id is always 1, so each completion replaces the last
                    // notice. notificationCount, reset in onResume, gives the number: the third
                    // completion shows 3 followed by the msg_download_num text.
                    int notifyId = 1;
                    notificationCount++;
                    
                    
                    // From API 26 a notification shows only on a channel.
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    {
                        // Creating a channel that already exists does not add a second one, so
                        // this can run on every completion.
                        mNotifyMgr.createNotificationChannel(new NotificationChannel("download", activity.getString(R.string.download_channel_name), NotificationManager.IMPORTANCE_DEFAULT));
                    }
                    NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(activity.getApplicationContext(), "download");
                    mBuilder.setSmallIcon(R.drawable.ic_launcher)
                    	.setContentTitle(activity.getString(R.string.msg_download_ok))
                    	.setContentText(notificationCount + activity.getString(R.string.msg_download_num))
                        .setAutoCancel(true);
                    
                    // Creates an explicit intent for an Activity in your app
                    Intent resultIntent = new Intent(activity.getApplicationContext(), ActivityLoadManager.class);

                    // Tapping the notification opens ActivityLoadManager. FLAG_IMMUTABLE stops the
                    // receiver from changing the intent.
                    PendingIntent resultPendingIntent =
                        PendingIntent.getActivity(activity.getApplicationContext(), 0, resultIntent, PendingIntent.FLAG_IMMUTABLE);
                    mBuilder.setContentIntent(resultPendingIntent);
                    mNotifyMgr.notify(notifyId, mBuilder.build());
                   

                    // The finished row leaves all three lists; finished downloads are no longer
                    // shown here.
                    activity.downloadItems.remove(index);
                	activity.downloadTasks.remove(index);
                	activity.listItems.remove(index);
                	
                	LogHelper.logErrorSkipped(Boolean.TRUE, "ActivityDownloadList", "position: " + index);
                	LogHelper.logErrorSkipped(Boolean.TRUE, "ActivityDownloadList", "activity.downloadList.size(): " + activity.listItems.size());
                	

	                // The remaining tasks and handlers take their new positions: when row 0 of
	                // three finishes, the old rows 1 and 2 become 0 and 1.
	                activity.reindexTasks();
                	
                    activity.adapter.notifyDataSetChanged();
                    
                    // This redraws whichever row now sits at the finished row's old position.
                    activity.refreshCell(index);
                    
	                activity.releaseWakeLockIfIdle();
                    
	                // Download mode is switched off here. The next queued download waits for
	                // GenContentInfoThread's message to uiHandler, or for startPendingDownload
	                // when the server refuses the end request.
	                AppSettings.setDownMode(activity, false);
            	}
            	break;
            		
            	// 오류
            	case 4:
            	{
            		LogHelper.logErrorSkipped(Boolean.TRUE, "ActivityDownloadList", "DownloadTaskHandler >>> AsyncHttpRequestVodTask.STATUS_ERROR");
	            	
            		// On error the bytes written so far are saved, and the item goes back to
            		// "waiting" so it can be downloaded again.
            		Long resultLong = (Long) msg.obj;
            		if(resultLong != null)
            		{
                        long position = resultLong;
                        
                    	db.setDownloadSize(activity.downloadItems.get(index).getId(), position);
            		}
                    
                    activity.downloadItems.get(index).setDownloadStatus("waiting");
    				
                	activity.downloadTasks.get(index).setStatus(DownloadTask.TASK_STATUS_NONE);
                    // cancel(false) drops the worker without posting message 3 back to this
                    // handler.
                    activity.downloadTasks.get(index).cancel(false);
                	
        			activity.refreshCell(index);
        			
        			activity.releaseWakeLockIfIdle();
					
					// The next queued item is tried before deciding on the alert.
					activity.startPendingDownload();
					
					// The error alert appears only when no task is waiting afterwards. If
					// startPendingDownload started another request, its task stays waiting until
					// the server answers, so no alert is shown.
					if(activity.hasTaskWithStatus(DownloadTask.TASK_STATUS_WAITING_FOR_REQUEST) == false)
					{
						DialogHelper.showAlertWithResources(
	        				activity,
	        				true,
	        				R.string.msg_title_download_err,
	        				R.string.msg_download_err,
	        				null,
	        				true,
	        				null
	        			);
					}
					
            	}
            	break;
            }
            
            // The database opened at the start of the message is closed for every case that gets
            // past the index check.
            if(db != null)
            {
            	db.close();
            }
            
            super.handleMessage(msg);
        }
    }
    
	/**
	 * 다운로드된 콘텐츠의 재생 시간과 썸네일을 생성하는 스레드 클래스
	 * 
	 * @see ContentInfo
	 */
	private class GenContentInfoThread
		implements Runnable
	{
		protected Context context = null;
		/**
		 * dbKey and dbId are the session's license key and user id, passed on to open the contents
		 * database on the worker thread.
		 */
		protected String dbKey = null;
		protected String dbId = null;
		protected String itemId = null;
		protected String filePath = null;
        protected String contentDir = null;
		protected Thread worker = null;
    	/**
    	 * Gets an empty message 0 when metadata reading ends; createEndHandler passes uiHandler,
    	 * which starts the next queued download.
    	 */
    	protected Handler resultHandler = null;

		public GenContentInfoThread(
			Context context,
			String dbKey,
			String dbId,
			String itemId,
			String filePath,
			String contentDir,
            Handler resultHandler
		)
		{
        	LogHelper.logErrorSkipped(Boolean.TRUE, "ActivityDownloadList", "GenContentInfoThread()");
        	
			this.context = context;
			this.dbKey = dbKey;
			this.dbId = dbId;
			this.itemId = itemId;
			this.filePath = filePath;
            this.contentDir = contentDir;
        	this.resultHandler = resultHandler;
		}
		
	    @SuppressLint("NewApi")
		private void genContentInfo(
	        Context context,
	        String dbKey,
	        String dbId,
	        String itemId,
	        String filePath
	    )
	    {
	    	LogHelper.logErrorSkipped(Boolean.TRUE, "ActivityDownloadList", "GenContentInfoThread.genContentInfo()");
	    	
	        // A thumbnail path is made only for ".con" files: "123.con" becomes
	        // contentDir/123.png. MP3 files get no path and no thumbnail.
	        Uri uri = Uri.fromFile(new File(filePath));
	    	
	        String path = null;
	        if(uri.getLastPathSegment().endsWith("con")) {
	        	String fileString = uri.getLastPathSegment().replace("con", "png");
	        	path = contentDir + "/" + fileString;
	        }

	        long total = 0;
            // Without DRM the file is decrypted in place, read, and encrypted again; with DRM it
            // is read through a local web server instead.
            if(VodDownloadTask.drmProtected == false)
            {
                ActivityVideoPlayer.decryptFile(filePath);

                FFmpegMediaMetadataRetriever retriever = new FFmpegMediaMetadataRetriever();
                try
                {
                    LogHelper.logErrorSkipped(
                        Boolean.TRUE,
                        "ActivityDownloadList",
                        "filePath: " + filePath
                    );
                    LogHelper.logErrorSkipped(
                        Boolean.TRUE,
                        "ActivityDownloadList",
                        "pathThumbnail: " + path
                    );
                    
                    retriever.setDataSource(filePath);
        	        // The duration comes from readDurationMs, which gives 0 when it cannot be
        	        // read.
        	        total = readDurationMs(retriever);
        	        LogHelper.logErrorSkipped(
        	            Boolean.TRUE,
        	            "ActivityDownloadList",
        	            "time: " + total
        	        );
                    if(path != null)
                    {
                    	saveThumbnail(retriever, path);
                    }
                }
                catch(Exception e)
                {
                    LogHelper.logExceptionSkipped(
                        Boolean.TRUE,
                        "ActivityDownloadList",
                        e
                    );
                }
                finally
                {
                    retriever.release();
                    // The message is sent from finally, so the next queued download starts whether
                    // or not reading worked, and before the file is encrypted again and the total
                    // time is stored below.
                    resultHandler.sendEmptyMessage(0);
                }
                ActivityVideoPlayer.encryptFile(filePath);
            }
            else
            {
                String localFilePath = filePath;
                String webDocRoot = "";
                String contentName = "";
                
                // The file's directory becomes the web root and its name the request path:
                // "/a/b/123.con" gives contentName "123.con" and webDocRoot "/a/b/".
                String[] arrayStr = filePath.split("/");
                if(arrayStr.length > 0) {
                    contentName = arrayStr[arrayStr.length - 1];
                    webDocRoot = filePath.replace(contentName, "").trim();
                    LogHelper.logErrorSkipped(
                        Boolean.TRUE,
                        "ActivityDownloadList",
                        "contentName: " + contentName
                    );
                    LogHelper.logErrorSkipped(
                        Boolean.TRUE,
                        "ActivityDownloadList",
                        "webDocRoot: " + webDocRoot
                    );
                }
                
                int localServerPort = LocalWebServer.getFreePort();
                LogHelper.logErrorSkipped(
                    Boolean.TRUE,
                    "ActivityDownloadList",
                    "filePath: http://127.0.0.1:" + localServerPort + "/" + contentName
                );
                localFilePath = "http://127.0.0.1:" + localServerPort + "/" + contentName;    
                File webDoc = new File(webDocRoot);
                ArrayList<File> webRootList = new ArrayList<File>();
                webRootList.add(webDoc);
                LocalWebServer localWebServer = 
                    new LocalWebServer(
                        "127.0.0.1",
                        localServerPort,
                        webRootList,
                        false
                    );
                try
                {
                    // A server already running on that object is stopped before starting. A failed
                    // start is only logged, and the read below is still tried.
                    if(localWebServer.isRunning()) {
                        localWebServer.stop();
                    }                        
                    localWebServer.start();
                }
                catch(IOException e)
                {
                	LogHelper.logError(Boolean.TRUE, "ActivityDownloadList", "localWebServer.start() Error: " + e);
                }

                FFmpegMediaMetadataRetriever retriever = new FFmpegMediaMetadataRetriever();
                try
                {
                    LogHelper.logErrorSkipped(
                        Boolean.TRUE,
                        "ActivityDownloadList",
                        "filePath: " + localFilePath
                    );
                    LogHelper.logErrorSkipped(
                        Boolean.TRUE,
                        "ActivityDownloadList",
                        "pathThumbnail: " + path
                    );
                    
                    retriever.setDataSource(localFilePath);
        	        total = readDurationMs(retriever);
        	        LogHelper.logErrorSkipped(
        	            Boolean.TRUE,
        	            "ActivityDownloadList",
        	            "time: " + total
        	        );
                    if(path != null)
                    {
                    	saveThumbnail(retriever, path);
                    }
                }
                catch(Exception e)
                {
                    LogHelper.logExceptionSkipped(
                        Boolean.TRUE,
                        "ActivityDownloadList",
                        e
                    );
                }
                finally
                {
                    retriever.release();
                    // The server is stopped in finally so the port is freed even when reading
                    // fails; the queue signal follows.
                    localWebServer.stop();
                    resultHandler.sendEmptyMessage(0);
                }
            }

	        if(path != null)
	        {
	        	File file = new File(path);
	        	
	        	// Files under 1536 bytes are deleted, so a 1200-byte thumbnail is removed and the
	        	// row falls back to having none.
	        	if(file.exists() && file.length() < 1536) {
	        		// 섬네일 생성이 잘못된 섬네일인 경우 섬네일 삭제한다.
	        		file.delete();
	        	}
	        }
	        
	        // The total time is stored on this worker thread with its own database connection, and
	        // is 0 when the duration could not be read.
	        ContentsDatabase contDb = new ContentsDatabase(context, dbKey, dbId);
	        contDb.setTotalTime(itemId, total);
	        contDb.close();
	    }
	
		public void start()
		{
        	LogHelper.logErrorSkipped(Boolean.TRUE, "ActivityDownloadList", "GenContentInfoThread.start()");
        	
			// Each call starts a new thread running run on this object; createEndHandler calls it
			// once per finished download.
			worker = new Thread(this);
			worker.start();
		}
	
		@Override
		public void run()
		{
        	LogHelper.logErrorSkipped(Boolean.TRUE, "ActivityDownloadList", "GenContentInfoThread.run()");
        	
			genContentInfo(context, dbKey, dbId, itemId, filePath);
		}
	}
	
    /**
     * 항목 선택 상태 변경 알림을 받아 편집 버튼들의 활성화 여부를 갱신하는 클래스
     * 
     * @see ActivityDownloadList
     */
    private static class ProgressButtonHandler
        extends
            Handler
    {
    	/**
    	 * The activity whose toolbar buttons are updated; messages are dropped once it is
    	 * finishing.
    	 */
    	private ActivityDownloadList activity;
    	
    	public ProgressButtonHandler(
    		ActivityDownloadList activity
    	)
    	{
    		this.activity = activity;
    	}
    	
        @Override
        public void handleMessage(
            Message msg
        )
        {
        	if((activity == null) || (activity.isFinishing()))
        	{
        		return;
        	}
        	
        	switch(msg.what)
        	{
        		// 선택 상태 변경 알림
        		case 1000:
    		    {
    		    	// Message 1000 enables download-selected when at least one row is checked.
    		    	boolean selected = false;
    		    	if(activity.listItems != null)
    		    	{
    		    		for(PlaybackProgress item : activity.listItems)
    		    		{
    		    			if(item.isChecked())
    		    			{
    		    				selected = true;
    		    				break;
    		    			}
    		    		}
    		    	}

                	activity.findViewById(R.id.download_list_btn_download_selected).setEnabled(selected);

                	// Deleting is blocked while any task downloads or waits, even with rows
                	// checked.
                	if(activity.hasTaskWithStatus(DownloadTask.TASK_STATUS_DOWNLOADING) || activity.hasTaskWithStatus(DownloadTask.TASK_STATUS_WAITING_FOR_REQUEST))
                	{
                    	activity.findViewById(R.id.download_list_btn_delete_selected).setEnabled(false);
                	}
                	else
                	{
                    	activity.findViewById(R.id.download_list_btn_delete_selected).setEnabled(selected);
                	}
    		    }
        		break;
        	}
            
            super.handleMessage(msg);
        }
    }
    
    @Override
    public void onSwipe(
        int direction,
        float diffX,
        float diffY,
        float velocityX,
        float velocityY
    )
    {
        super.onSwipe(
            direction,
            diffX,
            diffY,
            velocityX,
            velocityY
        );
        
        // Direction 3 opens settings and direction 4 the lecture list; other directions only run
        // the base class handling.
        switch(direction)
        {
        	case 3:
            {
            	navigateSetting();
            }
            break;

        	case 4:
            {
            	navigateLecture();
            }
        	break;
        }
    }
    
    /**
     * The same check as hasTaskWithStatus(DOWNLOADING); DownloadTask.cancel uses it to decide
     * whether to switch download mode off.
     */
    public boolean hasDownloadingTask() {
    	if(downloadTasks != null) {
    		for(DownloadTask task: downloadTasks) {
    			if(task.getStatus() == DownloadTask.TASK_STATUS_DOWNLOADING) {
    				return true;
    			}
    		}
    	}
    	return false;
    }

    @Override
    public void finish()
    {
    	LogHelper.logErrorSkipped(Boolean.TRUE, "ActivityDownloadList", "finish");
    	
        super.finish();
        
        // The fade transition is set after super.finish, for every way this screen closes.
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }
    
    @Override
    public void finishActivity(
    	int requestCode
    )
    {
    	LogHelper.logErrorSkipped(Boolean.TRUE, "ActivityDownloadList", "finishActivity(" + requestCode + ")");
    	
        super.finishActivity(
        	requestCode
        );
    }
    
    @Override
    protected void onActivityResult(
    	int requestCode,
    	int resultCode, 
    	Intent resultData
    )
    {
    	LogHelper.logErrorSkipped(Boolean.TRUE, "ActivityDownloadList", "onActivityResult(" + requestCode + ", " + resultCode + ", " + resultData);
    	
        super.onActivityResult(
        		requestCode,
        		resultCode,
        		resultData
        		);
    }
    
    @Override
    public void onBackPressed()
    {
		// Back closes the screen only when the intent marks a site as chosen; otherwise the press
		// is ignored, because super is not called.
		boolean changed = getIntent().getBooleanExtra("cp_selected", false);
		if (changed) {
			finish();
		}
    }
    
    @Override
	public void onCreate(Bundle savedInstanceState) {

		LogHelper.logErrorSkipped(Boolean.TRUE, "ActivityDownloadList", "onCreate");

		super.onCreate(savedInstanceState);

		setContentView(R.layout.layout_list_download);

		// Menu Button
		ImageButton btn = (ImageButton) findViewById(R.id.menu_btn_home);
		btn.setOnClickListener(createMenuHomeListener());

		btn = (ImageButton) findViewById(R.id.menu_btn_lecture);
		btn.setOnClickListener(createMenuLectureListener());

		// The download menu button is disabled and shown in its on state, because this screen is
		// the download screen.
		btn = (ImageButton) findViewById(R.id.menu_btn_download);
		btn.setEnabled(false);
		btn.setImageResource(R.drawable.menu_btn_download_on);

		btn = (ImageButton) findViewById(R.id.menu_btn_setting);
		btn.setOnClickListener(createMenuSettingListener());

		btn = (ImageButton) findViewById(R.id.menu_btn_help);
		btn.setOnClickListener(createMenuHelpListener());

		editButton = (ImageButton) findViewById(R.id.download_list_btn_edit);
		editButton.setOnClickListener(createEditListener());

		doneButton = (ImageButton) findViewById(R.id.download_list_btn_done);
		doneButton.setOnClickListener(createEditDoneListener());

		// The edit toolbar starts hidden, and setEditMode fades it in and out.
		findViewById(R.id.download_list_edit_mode_toolbar).setVisibility(
				View.INVISIBLE);

		btn = (ImageButton) findViewById(R.id.download_list_btn_select_all);
		btn.setOnClickListener(createSelectAllListener());

		btn = (ImageButton) findViewById(R.id.download_list_btn_download_selected);
		btn.setOnClickListener(createDownloadSelectedListener());
		// Download-selected and delete stay disabled until rows are checked.
		btn.setEnabled(false);

		btn = (ImageButton) findViewById(R.id.download_list_btn_delete_selected);
		btn.setOnClickListener(createDeleteSelectedListener());
		btn.setEnabled(false);

		btn = (ImageButton) findViewById(R.id.download_list_btn_download_cancel);
		btn.setOnClickListener(createCancelDownloadListener());

		// The stats controller is made once; message 1 of DownloadTaskHandler reports each
		// finished download to it.
		if (downloadStats == null) {
			downloadStats = new SessionController(this, null);
		}
	}

    @Override
    protected void onDestroy()
    {
    	LogHelper.logErrorSkipped(Boolean.TRUE, "ActivityDownloadList", "onDestroy");
    	
        super.onDestroy();
        
        // 다운로드 모드를 해제한다.
		AppSettings.setDownMode(getApplicationContext(), false);
    }
    
    @Override
    protected void onNewIntent(
        Intent intent
    )
    {
    	LogHelper.logErrorSkipped(Boolean.TRUE, "ActivityDownloadList", "onNewIntent");
    	
        super.onNewIntent(intent);

        // The new intent replaces the old one so that showSiteLogo and onBackPressed read its
        // extras.
        setIntent(intent);
    }
    
    @Override
    protected void onPause()
    {
    	LogHelper.logErrorSkipped(Boolean.TRUE, "ActivityDownloadList", "onPause");
    	
    	// Without a session nothing is cancelled, since onResume stopped before building the
    	// lists.
    	if(StarplayerApplication.getAuthInfo() != null)	
    	{
    		// Pausing without the user-leave hint cancels every download and empties the queue;
    		// after the hint, downloads keep running and only edit mode is closed.
    		if(isLeaving == false)
    		{
    		    cancelAllDownloads();
    	        
    	        pendingQueue.clear();
    	        
				if(adapter.isEditMode() == true)
				{
					setEditMode(false);
				}
				
    	        releaseWakeLockIfIdle();
    		}
    		else if(adapter.isEditMode() == true)
			{
				setEditMode(false);
			}
    	}
    	
        super.onPause();
    }
    
    @Override
    protected void onRestart()
    {
    	LogHelper.logErrorSkipped(Boolean.TRUE, "ActivityDownloadList", "onRestart");
    	
        super.onRestart();
    }
    
    @Override
    protected void onResume()
    {
    	LogHelper.logErrorSkipped(Boolean.TRUE, "ActivityDownloadList", "onResume");
    	
    	// Each resume counts as being on screen again, so setStatus and startTask go back to
    	// waiting for running downloads.
    	isLeaving = false;
    	
    	// 가로 고정 설정 시 가로 모드로 고정
		if(AppSettings.getFixLandscape(this)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}

		super.onResume();
		
		StarplayerApplication.setIntent(getIntent());
		
		// Without usable external storage the rest of resume is skipped and the lists stay as they
		// were.
		if(!StarplayerApplication.checkExternalMemory(this)) {
			return;
		}
		
		// Without a session the user is told, sent to the site list, and this screen is closed.
		if(StarplayerApplication.getAuthInfo() == null)
		{
            DialogHelper.showAlert(
                this,
                true,
                getString(R.string.msg_title_err_ext_call),
                getString(R.string.msg_err_license_ext),
                new DialogInterface.OnClickListener()
                {
        			@Override
        			public void onClick(
        				DialogInterface dialog, 
        				int which
        			)
    			    {
            			openSiteList();
                        finish();
    			    }
                },
                false,
                null
            );
            
        	return;
		}
		
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // A new wake lock is made on each resume. It keeps the screen dimmed rather than off while
        // downloads run, and ON_AFTER_RELEASE keeps it lit a little after release.
        wakeLock = pm.newWakeLock(
            PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE,
            "ActivityDownloadList"
        );
        
    	// The completion count in the notification starts again from zero on every resume.
    	notificationCount = 0;
        
        // The items and rows are rebuilt from storage, but downloadTasks is kept, so tasks created
        // on an earlier resume survive.
        downloadItems = StarplayerApplication.getAllContents();
        
        listItems = new ArrayList<PlaybackProgress>();
        
        if(downloadTasks == null)
        {
        	LogHelper.logErrorSkipped(Boolean.TRUE, "ActivityDownloadList", "downloadTaskList == null");
        	
        	downloadTasks = new ArrayList<DownloadTask>();
        }

        LogHelper.logErrorSkipped(Boolean.TRUE, "ActivityDownloadList", "downloadTaskList.size(): " + downloadTasks.size());
        
        if(downloadItems != null)
        {                    
            for(ContentInfo item : downloadItems)
            {
                PlaybackProgress preItem = new PlaybackProgress();
                String clsStr = item.getCategory();
                String category = String.format(getString(R.string.view_item_title_sub), clsStr);
                preItem.setTitle(item.getTitle());
                preItem.setCategory(category);
                long total = item.getSizeTotal();
                preItem.setTotalSize(total);
                long downloaded = item.getSizeDownload();
                preItem.setDownloadedSize(downloaded);
                preItem.setContentId(item.getId());

                // A row that is still queued reuses the queued object, so pendingQueue entries
                // stay equal to the rows that startPendingDownload and onItemRemoved look up.
                for(PlaybackProgress queuedItem : pendingQueue)
                {
                	if(queuedItem.getContentId().equals(preItem.getContentId()))
                	{
                		preItem = queuedItem;
                	}
                }

        		listItems.add(preItem);
        		
        		// The item's position in downloadItems becomes the task and handler index, keeping
        		// the three lists aligned.
        		int index = downloadItems.indexOf(item);
        		
        		LogHelper.logErrorSkipped(Boolean.TRUE, "ActivityDownloadList", "item.getId(): " + item.getId() + ", index: " + index);
        		
                DownloadTask task = 
                    new DownloadTask(
                    	ActivityDownloadList.this,
                		index,
                    	item.getId(),
                    	item.getEncodedUrl(),
                        item.getReferer(),
                    	item.getFilePath(),
                		new DownloadTaskHandler(
                			ActivityDownloadList.this,
                			index
                		),
                		item.getUserAgent()
                    );
                
                LogHelper.logErrorSkipped(Boolean.TRUE, "ActivityDownloadList", "total: " + total); 

            	// A known size makes an idle download task. An unknown size makes a file-size task
            	// set to waiting, which setStatus may start at once to fetch the total.
            	if(0 < total)
				{
	            	LogHelper.logErrorSkipped(Boolean.TRUE, "ActivityDownloadList", "0 < total"); 
	
					task.setTotal(total);
					task.setType(DownloadTask.TASK_TYPE_DOWNLOAD);
				}
				else
				{
					task.setType(DownloadTask.TASK_TYPE_FILE_SIZE);
					task.setStatus(DownloadTask.TASK_STATUS_WAITING_FOR_REQUEST);
				}

				
        		// A task whose id is already in downloadTasks is kept, and the newly built one is
        		// dropped.
        		boolean duplicated = false;

        		if(downloadTasks.size() > 0)
        		{
	        		for(int i = 0; i < downloadTasks.size(); i++)
	        		{
	        			DownloadTask inTask = downloadTasks.get(i);
	        			
	        			LogHelper.logErrorSkipped(Boolean.TRUE, "ActivityDownloadList", "inTask.index: " + inTask.index + ", inTask.id: " + inTask.id + ", item.getId(): " + item.getId());
	        			
	        			if(inTask.id.equals(item.getId()))
	        			{
	        				duplicated = true;
	        			}
	        		}
        		}

        		if(duplicated == false)
        		{
        			downloadTasks.add(task);
        		}
            }
        }
        
        // The adapter shares the three lists, the button handler and the queue listener, so
        // changes made here show after notifyDataSetChanged.
        adapter = 
        	new DownloadListAdapter(
        		this,
        		listItems, 
        		downloadItems, 
        		downloadTasks,
        		createProgressHandler(),
        		itemListener
        	);
        
        listView = (ListView)findViewById(R.id.download_list);
        listView.setAdapter(adapter);
        
        adapter.notifyDataSetChanged();
        
		// With more than one storage, the title shows the display path of the one matching the
		// storage setting, or an empty name if none matches. With a single storage the storage
		// label is hidden and the title centered.
		List<StorageInfo> list = StorageLister.listAvailableStorages(this);
    	String curPath = AppSettings.getStoragePath(this);
    	String displayName = "";
    	for(int i = 0; i < list.size(); i++)
    	{
    		StorageInfo info = list.get(i);
    		if(curPath.equalsIgnoreCase(info.getPath()))
    		{
    			displayName = info.getDisplayPath();  					
    		}
    	}
    	
        if(list.size() > 1)
        {
        	((TextView)findViewById(R.id.download_list_title_storage)).setText(" |" + displayName + "|");
        }
        else
        {
			((TextView)findViewById(R.id.download_list_title)).setGravity(Gravity.CENTER);
	        
        	((TextView)findViewById(R.id.download_list_title_storage)).setVisibility(View.GONE);
        }
        
        // The logo check runs last, after the list is filled.
        showSiteLogo();
    }
    
    @Override
    protected void onSaveInstanceState(
        Bundle outState
    )
    {
    	LogHelper.logErrorSkipped(Boolean.TRUE, "ActivityDownloadList", "onSaveInstanceState(" + outState + ")");
    	
        super.onSaveInstanceState(outState);
    }
    
    @Override
	protected void onUserLeaveHint()
	{
    	LogHelper.logErrorSkipped(Boolean.TRUE, "ActivityDownloadList", "onUserLeaveHint");
    	
    	super.onUserLeaveHint();
    	
        // The user-leave hint comes before onPause when the user leaves the app, so onPause then
        // lets the downloads keep running.
        isLeaving = true;
	}
}
