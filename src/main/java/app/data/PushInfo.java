/*
 * Carries one push message's fields (license key, push id, URL, message, type, skip flag, access
 * date), which are public and also reachable through accessors. The access date goes in and out as
 * a string with a fixed yyyyMMddHHmmss pattern in the default locale, so the output of
 * getPushAccessDateString can be passed back to setPushAccessDate.
 */
package app.data;

import app.device.LogHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class PushInfo 
{
	public String licenseKey = null;
	public String pushId = null;
	public String url = null;
	public String message = null;
	public String type = null;
	public Date   accessDate = null;
	public String skipFlag = null;
	
	public String getLicenseKey()
	{
		return licenseKey;
	}
	
	public String getPushAccessDateString() 
	{
		LogHelper.logErrorSkipped(true, "PushInfo", "getPushAccessDateString");
		// Returns null while no access date is set.
		if (this.accessDate != null)
		{	
			String fm = "yyyyMMddHHmmss";
			SimpleDateFormat sdf = new SimpleDateFormat(fm, Locale.getDefault());

			return sdf.format(this.accessDate);
		}
		else
		{
			return null;
		}
	}
	public String getSkipFlag()
	{
		return skipFlag;
	}
	public String getPushId()
	{
		return pushId;
	}
	public String getMessage()
	{
		return message;
	}
	public String getType()
	{
		return type;
	}
	public String getUrl()
	{
		return url;
	}
	public void setLicenseKey(String licenseKey)
	{
		this.licenseKey = licenseKey;
	}
	public void setPushAccessDate(String date)
	{
		LogHelper.logErrorSkipped(true, "PushInfo", "setPushAccessDate()");
		Date theDate = null;
		String fm = "yyyyMMddHHmmss";
		
		// A null or unparsable string leaves accessDate null, replacing any earlier date.
		if (date != null)
		{	
			try
			{
				SimpleDateFormat sdf = new SimpleDateFormat(fm, Locale.getDefault());	
				theDate = sdf.parse(date);
			}
			catch (ParseException e)
			{
				LogHelper.logExceptionSkipped(true, "PushInfo", e);
			}
		}
		this.accessDate = theDate;								
	}

	public void setSkipFlag(String skipFlag)
	{
		this.skipFlag = skipFlag;
	}
	public void setPushId(String pushId)
	{
		this.pushId = pushId;
	}
	public void setMessage(String message)
	{
		this.message = message;
	}
	public void setType(String type)
	{
		this.type = type;
	}
	public void setUrl(String url)
	{
		this.url = url;
	}
}
