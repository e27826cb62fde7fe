package app.data;

import app.device.LogHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class PushInfo 
{
	public String pushId = null;
	public String message = null;
	public String sender = null;
	public String type = null;
	public String status = null;
	public Date   accessDate = null;
	public String extra = null;
	
	public String getPushId()
	{
		return pushId;
	}
	
	/**
	 * Formats with the fixed pattern "yyyyMMddHHmmss", e.g. 20240131235959.
	 */
	public String getPushAccessDateString() 
	{
		LogHelper.logErrorSkipped(true, "PushInfo", "getPushAccessDateString");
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
	public String getExtra()
	{
		return extra;
	}
	public String getMessage()
	{
		return message;
	}
	public String getType()
	{
		return type;
	}
	public String getStatus()
	{
		return status;
	}
	public String getSender()
	{
		return sender;
	}
	public void setPushId(String pushId)
	{
		this.pushId = pushId;
	}
	/**
	 * Parses with the same pattern; a null or bad string stores null instead of keeping the old
	 * date.
	 */
	public void setPushAccessDate(String date)
	{
		LogHelper.logErrorSkipped(true, "PushInfo", "setPushAccessDate()");
		Date theDate = null;
		String fm = "yyyyMMddHHmmss";
		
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

	public void setExtra(String extra)
	{
		this.extra = extra;
	}
	public void setMessage(String message)
	{
		this.message = message;
	}
	public void setType(String type)
	{
		this.type = type;
	}
	public void setStatus(String status)
	{
		this.status = status;
	}
	public void setSender(String sender)
	{
		this.sender = sender;
	}
}
