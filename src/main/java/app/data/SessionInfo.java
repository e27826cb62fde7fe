/*
 * Holds one site's licence session as mutable fields set one by one, with no checks on any value.
 * Strings start null, numbers 0 and flags false until a parser or a database row fills them. Apart
 * from getUpdatedDateTime, every member only stores or returns a field.
 */
package app.data;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * A site's licence session: filled from the licence server's reply by AuthInfoParser, or from a
 * license_list row by LicenseDatabase. The licence key is the row's cp_id.
 */
public class SessionInfo
{
	private String  licenseKey = null;
	private String  userId = null;
	/**
	 * Starts at 0, the value getAuthResult's comment reads as accepted, so a session whose reply
	 * never set it reports accepted.
	 */
	private int     authResult = 0;
	private String  message = null;
	private String  messageType = null;
	private String  updatedDate = null;
	private String  companyName = null;
	private String  serviceName = null;
	private String  serviceDomain = null;
	private String  serviceIcon = null;
	private String  launcherImage = null;
	private String  eventUrl = null;
	private String  scmsUrl = null;
	/**
	 * Like enable and mp3Enable, this flag stays false unless a setter turns it on.
	 */
	private boolean pmp = false;
	private boolean enable = false;
	private boolean mp3Enable = false;
	/**
	 * A local file path, unlike the serviceIcon URL: SiteListAdapter shows the file at this path
	 * when it exists, and falls back to a default icon otherwise.
	 */
	private String  serviceIconPath = null;
	private String  launcherImagePath = null;
	private boolean hasFetchedInfo = false;
	private boolean registered = false;

	public String getLicenseKey()
	{
		return licenseKey;
	}
	public void setLicenseKey(String licenseKey)
	{
		this.licenseKey = licenseKey;
	}
	public String getUserId()
	{
		return userId;
	}
	public void setUserId(String userId)
	{
		this.userId = userId;
	}
	/**
	 * The reply's error element: 0 accepted, 1 refused.
	 */
	public int getAuthResult()
	{
		return authResult;
	}
	public void setAuthResult(int authResult)
	{
		this.authResult = authResult;
	}
	public void setMessage(String message)
	{
		this.message = message;
	}
	public void setMessageType(String messageType)
	{
		this.messageType = messageType;
	}
	public String getUpdatedDate()
	{
		return updatedDate;
	}
	public void setUpdatedDate(String updatedDate)
	{
		this.updatedDate = updatedDate;
	}
	/**
	 * The update time as a date (yyyyMMddHHmmss), or null when it is absent or in another form.
	 */
	public Date getUpdatedDateTime()
	{
		// No update time was stored, so there is nothing to parse.
		if (updatedDate == null)
		{
			return null;
		}
		try
		{
			// The fourteen digits are read as year, month, day, hour, minute and second in the
			// device's default time zone. parse only needs a match at the start, so trailing text
			// is ignored. The formatter is lenient by default, so an out-of-range field such as
			// month 13 rolls into the next year instead of failing.
			return new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault()).parse(updatedDate);
		}
		catch (ParseException e)
		{
			// Text that does not start with a readable date lands here and gives null, the same as
			// a missing value.
			return null;
		}
	}
	public String getCompanyName()
	{
		return companyName;
	}
	public void setCompanyName(String companyName)
	{
		this.companyName = companyName;
	}
	public String getServiceName()
	{
		return serviceName;
	}
	public void setServiceName(String serviceName)
	{
		this.serviceName = serviceName;
	}
	public String getServiceDomain()
	{
		return serviceDomain;
	}
	public void setServiceDomain(String serviceDomain)
	{
		this.serviceDomain = serviceDomain;
	}
	public String getServiceIcon()
	{
		return serviceIcon;
	}
	public void setServiceIcon(String serviceIcon)
	{
		this.serviceIcon = serviceIcon;
	}
	public String getLauncherImage()
	{
		return launcherImage;
	}
	public void setLauncherImage(String launcherImage)
	{
		this.launcherImage = launcherImage;
	}
	/**
	 * The app-event server's URL (column app_event).
	 */
	public String getEventUrl()
	{
		return eventUrl;
	}
	public void setEventUrl(String eventUrl)
	{
		this.eventUrl = eventUrl;
	}
	public String getScmsUrl()
	{
		return scmsUrl;
	}
	public void setScmsUrl(String scmsUrl)
	{
		this.scmsUrl = scmsUrl;
	}
	/**
	 * Offline playback allowed.
	 */
	public boolean isPmp()
	{
		return pmp;
	}
	public void setPmp(boolean pmp)
	{
		this.pmp = pmp;
	}
	/**
	 * The content provider's licence is in force.
	 */
	public boolean isEnable()
	{
		return enable;
	}
	public void setEnable(boolean enable)
	{
		this.enable = enable;
	}
	public boolean isMp3Enable()
	{
		return mp3Enable;
	}
	public void setMp3Enable(boolean mp3Enable)
	{
		this.mp3Enable = mp3Enable;
	}
	public String getServiceIconPath()
	{
		return serviceIconPath;
	}
	public void setServiceIconPath(String serviceIconPath)
	{
		this.serviceIconPath = serviceIconPath;
	}
	public String getLauncherImagePath()
	{
		return launcherImagePath;
	}
	public void setLauncherImagePath(String launcherImagePath)
	{
		this.launcherImagePath = launcherImagePath;
	}
	public boolean isHasFetchedInfo()
	{
		return hasFetchedInfo;
	}
	public void setHasFetchedInfo(boolean hasFetchedInfo)
	{
		this.hasFetchedInfo = hasFetchedInfo;
	}
	/**
	 * The device id is registered with the site's event server (column has_registered_device_id).
	 */
	public boolean isRegistered()
	{
		return registered;
	}
	public void setRegistered(boolean registered)
	{
		this.registered = registered;
	}
}
