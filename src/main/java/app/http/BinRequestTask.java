/*
 * Downloads a batch of URLs to file paths on an AsyncTask worker thread and reports each outcome
 * to a Handler. onPreExecute creates a fresh result list and, if a progress message was given,
 * shows a spinner that cannot be cancelled. doInBackground walks urls and paths together and asks
 * HttpController for each download. onPostExecute closes the spinner and posts the collected list.
 * The result list is the state shared between these callbacks.
 */
package app.http;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import app.device.LogHelper;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class BinRequestTask extends AsyncTask<Void, Long, Integer>
{
	private Context context				= null;
	private String progressMessage		= null;
	private String[] urls				= null;
	private String[] paths				= null;
	private List<String[]> paramSets	= null;
	private Handler handler				= null;
	
	private ProgressDialog progressDialog	= null;
	
	/**
	 * Only the six-argument constructor changes this value; it is passed on to HttpController for
	 * every download.
	 */
	private boolean useApacheHttpClient		= true;
	
	/**
	 * Created in onPreExecute and filled on the worker thread with one entry per URL, in the order
	 * of urls.
	 */
	private List<BinResult> results = null;
	
	/**
	 * Outcome of one download, copied from the RESULT_CODE and RESULT_DATA_STR entries of the map
	 * that HttpController returns.
	 */
	public class BinResult
	{
		public String resultCode	= null;
		public String resultData	= null;
	}
	
	/**
	 * urls and paths are parallel arrays, so paths[i] receives urls[i] and paths needs at least
	 * urls.length entries. A null or empty pm means no dialog is shown.
	 */
	public BinRequestTask(Context c, String[] u, String[] p, Handler h, String pm)
	{
		LogHelper.logErrorSkipped(true, "AsyncHttpRequestBinTask", "AsyncHttpRequestBinTask");
		context = c;
		urls = u;
		paths = p;
		handler = h;
		progressMessage = pm;
	}
	
	public BinRequestTask(Context c, String[] u, String[] p, Handler h, String pm, boolean useApache)
	{
		LogHelper.logErrorSkipped(true, "AsyncHttpRequestBinTask", "AsyncHttpRequestBinTask useApacheHttpClient: "+useApache);
		context = c;
		urls = u;
		paths = p;
		handler = h;
		progressMessage = pm;
		useApacheHttpClient = useApache;
	}
	
	/**
	 * Does nothing when no dialog exists, and clears the field so the next show starts fresh.
	 */
	private void dismissProgressDialog()
	{
		LogHelper.logErrorSkipped(true, "AsyncHttpRequestBinTask", "closeProgressDlg");
		if (progressDialog != null)
		{
			if (progressDialog.isShowing())
				progressDialog.dismiss();
			progressDialog = null;
		}
	}
	
	private void showProgressDialog()
	{
		LogHelper.logErrorSkipped(true, "AsyncHttpRequestBinTask", "showProgressDlg");
		if (progressMessage != null && progressMessage.length() > 0)
		{
			// Closes a dialog left over from an earlier show so that only one spinner is on
			// screen.
			if (progressDialog != null)
			{
				if (progressDialog.isShowing())
					progressDialog.dismiss();
				progressDialog = null;
			}
			
			progressDialog = new ProgressDialog(context);
			progressDialog.setCancelable(false);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setMessage(progressMessage);
			progressDialog.show();
		}
	}
	
	@Override
	protected Integer doInBackground(Void... arg0)
	{
		LogHelper.logErrorSkipped(true, "AsyncHttpRequestBinTask", "doInBackground");
		HttpController http = new HttpController();
		for (int i = 0 ;i<urls.length ;i++)
		{
			List<Map<String, String>> params = null;
			if (paramSets != null)
			{
				try
				{
					// If encoding fails, params stays null and the download is still requested
					// without parameters.
					params = HttpController.buildParamList(paramSets.get(i));
				}
				catch (UnsupportedEncodingException e)
				{
					LogHelper.logExceptionSkipped(true, "AsyncHttpRequestBinTask", e);
				}
			}
			
			// A key that is missing from the returned map leaves the matching BinResult field
			// null.
			Map<String, String> resultData = http.doRequestForBinDownload(urls[i], 
																		  paths[i], params, false, useApacheHttpClient);
			BinResult r				= new BinResult();
			r.resultCode			= resultData.get("RESULT_CODE");
			r.resultData			= resultData.get("RESULT_DATA_STR");
			results.add(r);

			LogHelper.logErrorSkipped(true, "AsyncHttpRequestBinTask", "URL: "+urls[i]+", PATH: "+ paths[i]);
			LogHelper.logErrorSkipped(true, "AsyncHttpRequestBinTask", "Result code: "+ r.resultCode);
			LogHelper.logErrorSkipped(true, "AsyncHttpRequestBinTask", "Result string: "+ r.resultData);
		}
		return null;
	}

	@Override
	protected void onPostExecute(Integer result)
	{
		LogHelper.logErrorSkipped(true, "AsyncHttpRequestBinTask", "onPostExecute");
		dismissProgressDialog();
		// With a null handler the results are dropped; otherwise they arrive as message what 1
		// with the list as obj.
		if (handler != null)
			handler.sendMessage(Message.obtain(handler, 1, results));
		super.onPostExecute(result);
	}

	@Override
	protected void onProgressUpdate(Long... values)
	{
		LogHelper.logErrorSkipped(true, "AsyncHttpRequestBinTask", "onProgressUpdate");
		super.onProgressUpdate(values);
	}

	@Override
	protected void onCancelled()
	{
		LogHelper.logErrorSkipped(true, "AsyncHttpRequestBinTask", "onCancelled");
		dismissProgressDialog();
		super.onCancelled();
	}

	@Override
	protected void onPreExecute()
	{
		LogHelper.logErrorSkipped(true, "AsyncHttpRequestBinTask", "onPreExecute");
		if(results != null)
			results = null;
		// A new list on each run means the handler receives only this run's results.
		results = new ArrayList<BinResult>();
		showProgressDialog();
		super.onPreExecute();
	}
}
