/*
 * Builds and shows dark-themed alert dialogs whose buttons and cancel behaviour depend on which
 * handlers are passed. createAlertDialog returns the shown dialog. showAlert builds and shows the
 * same dialog but keeps no reference to it. showAlertWithResources turns resource IDs into strings
 * and then calls showAlert. Each entry point returns early, without showing anything, when the
 * context is an Activity that is finishing.
 */
package app.device;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;

import com.tellalio.starplayer.R;

public class DialogHelper {
 
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static AlertDialog createAlertDialog(
			Context context, boolean isError, 
			String title, String message,
			DialogInterface.OnClickListener okHandler, boolean showCancel, 
			DialogInterface.OnClickListener cancelHandler)
	{
		// On a finishing Activity this method returns null instead of a dialog, so callers must
		// handle a null result.
		if (context instanceof Activity)
			if (((Activity)context).isFinishing()) 
				return null;
		
        // The Builder constructor that takes a theme exists from API 11, which the annotation
        // declares, so callers must run on that level or later.
        AlertDialog.Builder builder = new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_DARK);
		
		AlertDialog alert = null;
		builder.setIcon(isError ? android.R.drawable.ic_dialog_alert : android.R.drawable.ic_dialog_info);
        if (title != null)
            builder.setTitle(title);
        if (message != null)
            builder.setMessage(message);
		// With an OK handler, the dialog can be cancelled only when Cancel is shown and has no
		// handler. When a cancel handler is given, the back key is disabled, so the dialog can
		// only be closed with a button whose handler then runs.
		if (okHandler != null) {
			builder.setPositiveButton(R.string.btn_ok, okHandler);
			
	        if (showCancel) {
	        	builder.setNegativeButton(R.string.btn_cancel, cancelHandler);
	        	if (cancelHandler == null) 
	        		builder.setCancelable(true);
	        	else 
	        		builder.setCancelable(false);
	        } else {
	        	builder.setCancelable(false);
	        }
		} else {
			// Without an OK handler, a single neutral OK button just dismisses the dialog, and
			// cancelable stays at the builder default of true.
			builder.setNeutralButton(R.string.btn_ok, null);
		}

	    // show() creates and displays the dialog in one step. Touch-outside is then turned off on
	    // the created dialog, so even a cancelable dialog closes only by button or back key.
	    alert = builder.show();
        alert.setCanceledOnTouchOutside(false);
        
        return alert;
	}
	
	public static void showAlertWithResources(
			Context context, boolean isError, 
			int titleResourceId, int messageResourceId,
			DialogInterface.OnClickListener okHandler, boolean showCancel, 
			DialogInterface.OnClickListener cancelHandler)
	{
		if (context instanceof Activity)
			if (((Activity)context).isFinishing()) 
				return;
		
		// An ID of 0 or below becomes null, which makes showAlert leave that part out. For
		// example, titleResourceId 0 with a valid message ID gives a dialog with a message and no
		// title.
		showAlert(context, isError, 
			titleResourceId > 0 ? context.getString(titleResourceId) : null,
			messageResourceId > 0 ? context.getString(messageResourceId) : null,
				okHandler, showCancel, cancelHandler);
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static void showAlert(
			Context context, boolean isError, 
			String title, String message,
			DialogInterface.OnClickListener okHandler, boolean showCancel, 
			DialogInterface.OnClickListener cancelHandler)
	{
		if (context instanceof Activity)
			if (((Activity)context).isFinishing()) 
				return;
		
        AlertDialog.Builder builder = new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_DARK);
		
		builder.setIcon(isError ? android.R.drawable.ic_dialog_alert : android.R.drawable.ic_dialog_info);
        if (title != null)
            builder.setTitle(title);
        if (message != null)
            builder.setMessage(message);
		if (okHandler != null) {
			builder.setPositiveButton(R.string.btn_ok, okHandler);
			
	        if (showCancel) {
	        	builder.setNegativeButton(R.string.btn_cancel, cancelHandler);
	        	if (cancelHandler == null) 
	        		builder.setCancelable(true);
	        	else 
	        		builder.setCancelable(false);
	        } else {
	        	builder.setCancelable(false);
	        }
		} else {
			builder.setNeutralButton(R.string.btn_ok, null);
		}

	    // Uses the same button and cancel rules as createAlertDialog, but the shown dialog is not
	    // returned.
	    builder.show().setCanceledOnTouchOutside(false);
	}
}
