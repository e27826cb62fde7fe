/*
 * A lazily created, process-wide holder for the session values (server URL, user id, token,
 * session id, status, message), which callers set and read through getInstance().
 */
package app.data;

public class AppSettings
{
	private static AppSettings instance = null;
	
	private String scmsUrl = null;
	private String userId = null;
	private String token = null;
	private String sessionId = null;
	private String status = null;
	private String message = null;
	private boolean loggedIn = false;
	
	public static AppSettings getInstance()
	{
		if (instance == null)
		{
			instance = new AppSettings();
		}
		return instance;
	}
	public String getScmsUrl()
	{
		return scmsUrl;
	}
	public String getToken()
	{
		return token;
	}	
	public String getSessionId()
	{
		return sessionId;
	}
	public String getStatus()
	{
		return status;
	}
	public String getMessage()
	{
		return message;
	}
	public String getUserId()
	{
		return userId;
	}
	/**
	 * Only the static reference is dropped: the next getInstance builds a fresh object with every
	 * field null, while references taken earlier still point at the old values.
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
	public void setScmsUrl(String scmsUrl)
	{
		this.scmsUrl = scmsUrl;
	}
	public void setSessionId(String sessionId)
	{
		this.sessionId = sessionId;
	}
	public void setMessage(String message)
	{
		this.message = message;
	}
	public void setStatus(String status)
	{
		this.status = status;
	}
	public void setUserId(String userId)
	{
		this.userId = userId;
	}
}
