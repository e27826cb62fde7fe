package app.data;

public class AppSettings
{
	private static AppSettings instance = null;
	
	private String appId = null;
	private String deviceId = null;
	private String token = null;
	private String sessionId = null;
	private String locale = null;
	private String country = null;
	private boolean loggedIn = false;
	
	/**
	 * Lazily created, with no locking, so it is meant for one thread.
	 */
	public static AppSettings getInstance()
	{
		if (instance == null)
		{
			instance = new AppSettings();
		}
		return instance;
	}
	public String getAppId()
	{
		return appId;
	}
	public String getToken()
	{
		return token;
	}	
	public String getSessionId()
	{
		return sessionId;
	}
	public String getLocale()
	{
		return locale;
	}
	public String getCountry()
	{
		return country;
	}
	public String getDeviceId()
	{
		return deviceId;
	}
	/**
	 * Drops the shared instance so the next getInstance builds a fresh one; this object keeps its
	 * values.
	 */
	public void reset()
	{
		if (instance != null)
		{
			instance = null;
		}
	}
	public void setToken(String token)
	{
		this.token = token;
	}
	public void setAppId(String appId)
	{
		this.appId = appId;
	}
	public void setSessionId(String sessionId)
	{
		this.sessionId = sessionId;
	}
	public void setCountry(String country)
	{
		this.country = country;
	}
	public void setLocale(String locale)
	{
		this.locale = locale;
	}
	public void setDeviceId(String deviceId)
	{
		this.deviceId = deviceId;
	}
}
