/*
 * Sends a batch of HTTP requests that return strings, on an AsyncTask worker thread, and passes
 * the collected results to a Handler. A caller builds the task with URLs and may call setParams to
 * attach one parameter array per URL and choose the client. The caller then executes the task.
 * onPreExecute resets the result list and may show a spinner dialog near the bottom.
 * doInBackground fills one StringResult per URL in order, and onPostExecute closes the dialog and
 * posts the list as message what 1.
 */
package app.http;

import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ProgressBar;

import com.tellalio.starplayer.R;

import app.device.LogHelper;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class StringRequestTask extends AsyncTask<Void, Long, Integer>
{
	private Context context				= null;
	private String progressMessage		= null;
	private String[] urls				= null;
	private List<String[]> paramSets	= null;
	/**
	 * Stays false unless setParams sets it.
	 */
	private boolean useApacheHttpClient	= false;
	private Handler handler				= null;
	
	/**
	 * A plain Dialog holding only a ProgressBar, so progressMessage decides whether it appears but
	 * its text is never shown.
	 */
	private Dialog progressDialog		= null;
	
	private List<StringResult> results = null;
	
	/**
	 * Outcome of one request, copied from the STATUS_CODE, RESULT_DATA_STR and RESULT_CODE entries
	 * of the map that HttpController returns; a missing key leaves its field null.
	 */
	public class StringResult
	{
		public String statusCode		= null;
		public String resultData		= null;
		public String resultCode	= null;
	}
	
	/**
	 * h must not be null, because onPostExecute calls sendMessage on it without a check. Until
	 * setParams is called, every request is sent without parameters.
	 */
	public StringRequestTask(Context c, String[] u, Handler h, String pm)
	{
		LogHelper.logErrorSkipped(true, "AsyncHttpRequestStringTask", "AsyncHttpRequestStringTask");
		context				= c;
		urls				= u;
		handler				= h;
		progressMessage		= pm;
	}
	
	private void dismissProgressDialog()
	{
		LogHelper.logErrorSkipped(true, "AsyncHttpRequestStringTask", "AsyncHttpRequestStringTask >>> closeProgressDlg");
		if (progressDialog != null)
		{
			if (progressDialog.isShowing())
				progressDialog.dismiss();
			progressDialog = null;
		}
	}
	
	private void showProgressDialog()
	{
		LogHelper.logErrorSkipped(true, "AsyncHttpRequestStringTask", "AsyncHttpRequestStringTask >>> showProgressDlg");
		if (progressMessage != null && progressMessage.length() > 0)
		{
			if (progressDialog != null)
			{
				if (progressDialog.isShowing())
					progressDialog.dismiss();
				progressDialog = null;
			}
			
			// The style resource sets the dialog's look, and the window's gravity gives the base
			// position for the y offset below.
			progressDialog = new Dialog(context, R.style.transparentSpinnerDialogBottom);
			
			// move the spinner down from the window's gravity position
			WindowManager.LayoutParams wmlp = progressDialog.getWindow().getAttributes();
			wmlp.y = 120;
			
			progressDialog.getWindow().setAttributes(wmlp);
			
			ViewGroup.LayoutParams lls = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			// The dialog has no layout of its own, so this wrap-content indeterminate ProgressBar
			// is its only view.
			progressDialog.addContentView(new ProgressBar(context), lls);
			progressDialog.show();
		}
	}
	
	/**
	 * Runs the onCancelled cleanup directly, which dismisses the spinner if one is showing; it
	 * does not call AsyncTask.cancel.
	 */
	public void cancelTask()
	{
		onCancelled();
	}
	
	@Override
	protected Integer doInBackground(Void... arg0)
	{
		LogHelper.logErrorSkipped(true, "AsyncHttpRequestStringTask", "AsyncHttpRequestStringTask >>> doInBackground");
		HttpController http = new HttpController();
		for (int i = 0 ;i<urls.length ;i++)
		{
			List<Map<String, String>> params = null;
			if (paramSets != null)
			{
				try
				{
					// paramSets.get(i) needs one entry for each URL index. If encoding fails,
					// params stays null and the request is sent without it.
					params = HttpController.buildParamList(paramSets.get(i));
				}
				catch (UnsupportedEncodingException e)
				{
					LogHelper.logExceptionSkipped(true, "AsyncHttpRequestStringTask", e);
				}
			}

			// Requests run one after another, so results keep the same index order as urls.
			Map<String, String> resultData = http.doRequestForStringResult(urls[i], params, useApacheHttpClient);
			StringResult r = new StringResult();
			r.resultCode = resultData.get("RESULT_CODE");
			r.resultData = resultData.get("RESULT_DATA_STR");
			r.statusCode = resultData.get("STATUS_CODE");
			results.add(r);

			LogHelper.logErrorSkipped(true, "AsyncHttpRequestStringTask", "Result code: "+ r.resultCode);
			LogHelper.logErrorSkipped(true, "AsyncHttpRequestStringTask", "Result string: "+ r.resultData);
		}
		return null;
	}
	

	@Override
	protected void onPostExecute(Integer result)
	{
		LogHelper.logErrorSkipped(true, "AsyncHttpRequestStringTask", "AsyncHttpRequestStringTask >>> onPostExecute");
		dismissProgressDialog();
		handler.sendMessage(Message.obtain(handler, 1, results));
		super.onPostExecute(result);
	}


	@Override
	protected void onProgressUpdate(Long... values)
	{
		LogHelper.logErrorSkipped(true, "AsyncHttpRequestStringTask", "AsyncHttpRequestStringTask >>> onProgressUpdate");
		super.onProgressUpdate(values);
	}


	/**
	 * Logs each parameter set and each URL, then stores both values; params.get(i) is paired with
	 * urls[i]. params must not be null, because size() is read before it is stored. Call this
	 * before execute, since doInBackground reads paramSets on the worker thread.
	 */
	public void setParams(List<String[]> params, boolean useApache)
	{
		LogHelper.logErrorSkipped(true, "AsyncHttpRequestStringTask", "AsyncHttpRequestStringTask >>> setParams");
		LogHelper.logErrorSkipped(true, "AsyncHttpRequestStringTask", "AsyncHttpRequestStringTask >>> paramSets.size(): "+ params.size());
		for (int i = 0; i < params.size(); i++)
		{
			LogHelper.logErrorSkipped(true, "AsyncHttpRequestStringTask", "--------------------------------------------------------------");
			String[] paramSet = params.get(i);
			for (int j = 0; j < paramSet.length; j++)
			{
				LogHelper.logErrorSkipped(true, "AsyncHttpRequestStringTask", "setParams: "+paramSet[j]);
			}
		}
		
		for (int i = 0; i < urls.length; i++)
		{
			LogHelper.logErrorSkipped(true, "AsyncHttpRequestStringTask", "urls: "+ urls[i]);
		}
		
		paramSets = params;
		useApacheHttpClient = useApache;
	}


	@Override
	protected void onCancelled()
	{
		LogHelper.logErrorSkipped(true, "AsyncHttpRequestStringTask", "AsyncHttpRequestStringTask >>> onCancelled");
		dismissProgressDialog();
		super.onCancelled();
	}


	@Override
	protected void onPreExecute()
	{
		LogHelper.logErrorSkipped(true, "AsyncHttpRequestStringTask", "AsyncHttpRequestStringTask >>> onPreExecute");
		if(results != null)
			results = null;
		// A new list on each run means the handler receives only this run's results.
		results = new ArrayList<StringRequestTask.StringResult>();
		showProgressDialog();
		super.onPreExecute();
	}
}
