/*
 * Holds one content item's metadata (ids, URLs, titles, limits, sizes, positions, index entries)
 * and orders items by title in a natural order where digit runs compare by value. Some fields
 * carry a packed "main::tag" string: setTitle and setReferer store the whole string and copy the
 * tag into mirroringEnable or ccUrl, and getTitle and getReferer later cut the stored field down
 * to its main part. userId is split only on read. Dates are parsed from and formatted to strings,
 * with yyyyMMddHHmmss as the default pattern.
 */
package app.data;

import android.net.Uri;

import app.device.LogHelper;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class ContentInfo implements java.lang.Comparable<ContentInfo>
{
	private String   id = null;
	private String   userId = null;
	private String   url = null;
	private String   urlSd = null;
	private String   option = null;
	private String   titleSd = null;
	private String   referer = null;
	private String   title = null;
	private String   category = null;
	private Date     limitDate = null;
	private long     limitTerm = 0;
	private String   filePath = null;
	private long     resumePosition = 0; 
	private long     sizeTotal = 0;
	private long     sizeDownload = 0;
	private String   downloadStatus = null;
	private Date     lastAccessDate = null;
	private String   mirroringEnable = null;
	private String   ccUrl = null;
	private String   userAgent = null;
	private String   kind = null;
	private String   detail = null;
	private long     startTime = 0;
	private long     lastAccessTerm = 0;
	private List<IndexEntry> indexList;
	private long     svcLastPlayPosition = 0;
	
	/**
	 * Compares the digit runs at the start of s1 and s2 by value. A longer run wins outright; the
	 * first differing digit is kept in result and decides only when both runs end together. For
	 * "9" against "10", 9 > 1 sets result to 1, then s1 runs out while s2 still has a digit, so -1
	 * is returned. Returns 0 for equal runs or when neither side starts with a digit.
	 */
	private int compareDigitChar(String s1, String s2)
	{
		int i1 = 0;
		int i2 = 0;
		int result = 0;
		while (true)
		{
			char c1 = charAtOrNul(s1, i1);
			char c2 = charAtOrNul(s2, i2);

			// Both runs ended at the same length, so the first differing digit decides.
			if (!Character.isDigit(c1) && !Character.isDigit(c2))
			{
				return result;
			}
			if (!Character.isDigit(c1)) // c1는 숫자가 아님, c2는 숫자
			{
				// s2 쪽이 수치
				return -1;
			}
			if (!Character.isDigit(c2)) // c1이 숫자, c2는 숫자가 아님
			{
				// s1 쪽이 수치
				return 1;
			}
			
			if (c1 != c2)
			{
				if (c1 < c2)
				{
					if (result == 0)
					{
						result = -1;
					}
				}
				else if (c1 > c2)
				{
					if (result == 0)
					{
						result = 1;
					}
				}
			}
			else if (c1 == '\0' && c2 == '\0')
			{
				return result;
			}

			i1++;
			i2++;
		}
	}
	
	/**
	 * Past the end this returns '\0', a non-digit below every other char, so a string that ends
	 * first sorts before a longer one. s must not be null.
	 */
	private char charAtOrNul(String s, int i)
	{
		if (i >= s.length())
		{
			return '\0';
		}
		
		return s.charAt(i);
	}
	
	public void setTitleSd(String title)
	{
		LogHelper.logErrorSkipped(false, "ContentInfo", "setTitle_sd()");		
		titleSd = title;
	}
	
	/**
	 * Walks both raw titles in step, skipping spaces and '0' chars. A digit run on both sides is
	 * compared by value through compareDigitChar; otherwise single chars are compared. Both titles
	 * must be non-null. Example: "ep 9" against "ep 10" skips the spaces, meets '9' and '1', and
	 * gets -1, so "ep 9" sorts first.
	 */
	@Override
	public int compareTo(ContentInfo another) 
	{
		LogHelper.logErrorSkipped(false, "ContentInfo", title + ", " + another.title);
		
		String str1 = title;
		String str2 = another.title;
		int i1 = 0;
		int i2 = 0;
		while (true)
		{
			char c1 = charAtOrNul(str1, i1);
			char c2 = charAtOrNul(str2, i2);
			// The zero counts restart on each pass, so they matter only when zeros run up to both
			// ends: "a0" against "a" returns 1. Leading zeros inside a title are dropped, so "007"
			// and "7" compare equal.
			int ic1 = 0;
			int ic2 = 0;
			
			while (Character.isSpaceChar(c1) || c1 == '0')
			{
				if (c1 == '0')
				{
					ic1++;
				}
				else
				{
					// A space resets the count, so only zeros after the last space are counted.
					ic1 = 0;
				}
				i1++;
				c1 = charAtOrNul(str1, i1);
			}
			while (Character.isSpaceChar(c2) || c2 == '0')
			{
				if (c2 == '0')
				{
					ic2++;
				}
				else
				{
					ic2 = 0;
				}
				i2++;
				c2 = charAtOrNul(str2, i2);
			}
			
			if (Character.isDigit(c1) && Character.isDigit(c2))
			{
				// 모두 숫자문자이면 수치 비교한다.
				int result = compareDigitChar(str1.substring(i1), str2.substring(i2));
				
				// A 0 here means the runs are equal, and the loop keeps stepping through their
				// matching digits.
				if (result != 0)
				{
					return result;
				}
			}
			
			if (c1 == '\0' && c2 == '\0')
			{
				return ic1 - ic2;
			}
			
			if (c1 < c2)
			{
				return -1;
			}
			else if (c1 > c2)
			{
				return 1;
			}
			
			i1++;
			i2++;
		}
	}
	
	public void setStartTime(long time)
	{
		startTime = time;
	}
	
	public String getCategory()
	{
		LogHelper.logErrorSkipped(false, "ContentInfo", "getCategory()");
		return category;
	}
	
	public void setResumePosition(long resumePosition)
	{
		this.resumePosition = resumePosition;
	}
	
	/**
	 * 
	 * @brief ccUrl 멤버 getter
	 */
	public String getCcUrl()
	{
		// While the referer still holds its "::tag", the tag is copied into ccUrl again. After
		// getReferer has cut the referer, the value stored earlier by setReferer or setCcUrl is
		// returned.
		if (referer != null)
		{
			String[] wordArray = referer.split("::");
			
			if (wordArray.length > 1)
			{
				ccUrl = wordArray[1];
			}
		}
		return ccUrl;
	}
	
	public void setUrl(String url)
	{
		LogHelper.logErrorSkipped(false, "ContentInfo", "setUrl()");	
		this.url = url;
	}
	
	public String getDownloadStatus()
	{
		LogHelper.logErrorSkipped(false, "ContentInfo", "getDownlaodStatus");
		return downloadStatus;
	}
	
	public void setUrlSd(String url)
	{
		LogHelper.logErrorSkipped(false, "ContentInfo", "setUrl_sd(Object)");		
		urlSd = url;
	}
	/**
	 * 
	 * @brief 경로 부분을 인코딩한 URL String 을 반환한다
	 */
	public String getEncodedUrl()
	{
		LogHelper.logErrorSkipped(false, "ContentInfo", "getEncodedUrl()");
		boolean hasQuery = false;
		String query[] = null;
		if (url.contains("?"))
		{
			try
			{
				// The split is on every '?', so only the text between the first '?' and any second
				// one is appended back as the query.
				query = url.split("\\?", -1);
				hasQuery = true;
			}
			catch (NullPointerException e)
			{
				hasQuery = false;
			}
		}
		Uri u = Uri.parse(url);
		List<String> segments = u.getPathSegments();
		String path = "";
		for (int i = 0; i < segments.size(); ++i)
		{
			String segment = segments.get(i);
			try
			{
				// URLEncoder writes a space as '+', which reads as a literal plus inside a path,
				// so each one becomes %20.
				path += "/" + URLEncoder.encode(segment, "utf-8").replaceAll("\\+", "%20");
			}
			catch (UnsupportedEncodingException e)
			{
				LogHelper.logExceptionSkipped(false, "ContentInfo", e);
			}
		}
		int port = u.getPort();
		String portString = "";
		// getPort gives -1 when the URL has no port. Port 80 is left out as well.
		if (port > 0 && port != 80)
		{
			portString = ":" + port;
		}
		String urlString = u.getScheme() + "://" + u.getHost() + portString + path;
		if (hasQuery)
		{
			urlString += "?" + query[1];
		}

		return urlString;
	}
	
	public void setUserId(String userId)
	{
		LogHelper.logErrorSkipped(false, "ContentInfo", "setUserId(): " + userId);		
		this.userId = userId;
	}
	
	public String getFilePath()
	{
		LogHelper.logErrorSkipped(false, "ContentInfo", "getFilePath");
		return filePath;
	}
	
	public void setUserAgent(String userAgent)
	{
		this.userAgent = userAgent;
	}
	
	public String getId()
	{
		LogHelper.logErrorSkipped(false, "ContentInfo", "getId()");
		return id;
	}
	public List<IndexEntry> getIndexList()
	{
		LogHelper.logErrorSkipped(false, "ContentInfo", "getIndexList()");
		return 	indexList;
	}
	public Date getLastAccessDate()
	{
		LogHelper.logErrorSkipped(false, "ContentInfo", "getLastAccessDate");	
		return lastAccessDate;
	}
	public long getLastAccessTerm() 
	{
		return lastAccessTerm;
	}
	public Date getLimitDate()
	{
		LogHelper.logErrorSkipped(false, "ContentInfo", "getLimitDate");
		return limitDate;
	}
	/**
	 * Uses fm, or yyyyMMddHHmmss when fm is null, in the default locale. Returns null when no
	 * limit date is set, which includes a failed parse in setLimitDate2.
	 */
	public String getLimitDateString(String fm) {
		LogHelper.logErrorSkipped(false, "ContentInfo", "getLimitDateString");
		if (limitDate != null)
		{	
			if (fm == null)
			{
				fm = "yyyyMMddHHmmss";
			}
			SimpleDateFormat sdf = new SimpleDateFormat(fm, Locale.getDefault());

			return sdf.format(limitDate);
		}
		else
		{
			return null;
		}
	}
	public long getLimitTerm()
	{
		LogHelper.logErrorSkipped(false, "ContentInfo", "getLimitTerm");		
		return limitTerm;
	}
	
	public String getMirroringEnable()
	{
		// Same pattern as getCcUrl but on the title. "Title::" splits into one part, so no tag is
		// taken from it.
		if (title != null)
		{
			String[] wordArray = title.split("::");
			
			if (wordArray.length > 1)
			{
				mirroringEnable = wordArray[1];
			}
		}
		return mirroringEnable;
	}
	
	public String getOption()
	{
		LogHelper.logErrorSkipped(false, "ContentInfo", "getOption()");		
		return option;
	}
	
	public String getRReferer()
	{
		LogHelper.logErrorSkipped(false, "ContentInfo", "getRReferer()");		
		return referer;
	}
	public String getRTitle()
	{
		LogHelper.logErrorSkipped(false, "ContentInfo", "getRTitle()");	
		return title;
	}
	public String getRUserId()
	{
		// userId may pack "user::spk". This returns the part before "::" ("u1" for "u1::s9"), the
		// whole value when there is no "::", or "" when userId is null.
		String realUserId = "";
		if (userId != null)
		{
			String parts[] = userId.split("::");
			// 앞의 항목은 사용자 ID
			if (parts.length > 1)
			{
				realUserId = parts[0];
			}
			else
			{
				realUserId = userId;
			}
		}
		LogHelper.logErrorSkipped(false, "ContentInfo", "getRUserId(): " + userId);
		return realUserId;
	}
	
	public String getDetail()
	{
		return detail;
	}
	
	public String getKind()
	{
		return kind;
	}
	
	/**
	 * Reading this strips the "::tag" part from the stored referer for good; the tag must be taken
	 * first or it is lost, though setReferer already stored it.
	 */
	public String getReferer()
	{
		LogHelper.logErrorSkipped(false, "ContentInfo", "getReferer()");
		if (referer != null)
		{
			String[] wordArray = referer.split("::");
			
			if (wordArray.length > 1)
			{
				referer = wordArray[0];
			}
		}
		return referer;
	}
	
	public long getSizeDownload()
	{
		LogHelper.logErrorSkipped(false, "ContentInfo", "getSizeDownload");
		return sizeDownload;
	}
	public long getSizeTotal() {
		LogHelper.logErrorSkipped(false, "ContentInfo", "getSizeTotal");
		return sizeTotal;
	}
	
	public String getSpkId()
	{
		LogHelper.logErrorSkipped(false, "ContentInfo", "getSpk_id()");		
		// Returns "s9" for "u1::s9", or null when there is no "::". A third part is ignored.
		if (userId != null)
		{
			String parts[] = userId.split("::");
			// 뒤의 항목이 spk_id
			if (parts.length > 1)
			{
				return parts[1];
			}
		}
		
		return null;
	}
	public long getSvcLastPlayPosition()
	{
		LogHelper.logErrorSkipped(false, "ContentInfo", "getSvcLastPlayPosition");
		return svcLastPlayPosition;
	}
	/**
	 * Like getReferer, this permanently cuts the stored title to the part before "::", so
	 * compareTo afterwards sees the short title.
	 */
	public String getTitle()
	{
		LogHelper.logErrorSkipped(false, "ContentInfo", "getTitle()");
		if (title != null)
		{
			String[] wordArray = title.split("::");
			
			if (wordArray.length > 1)
			{
				title = wordArray[0];
			}
		}
		return title;
	}
	
	public String getTitleSd()
	{
		LogHelper.logErrorSkipped(false, "ContentInfo", "getTitle_sd()");		
		return titleSd;
	}
	
	public long getStartTime() 
	{
		return startTime; 
	}
	
	public long getResumePosition() {return resumePosition; }
	
	public String getUrl()
	{
		LogHelper.logErrorSkipped(false, "ContentInfo", "getUrl()");
		return url;
	}
	
	public String getUrlSd()
	{
		LogHelper.logErrorSkipped(false, "ContentInfo", "getUrl_sd()");		
		return urlSd;
	}
	
	public String getUserId()
	{
		LogHelper.logErrorSkipped(false, "ContentInfo", "getUserId(): " + userId);
		return userId;
	}
	public String getUserAgent()
	{
		return userAgent;
	}
	
	public void setCategory(String category)
	{
		LogHelper.logErrorSkipped(false, "ContentInfo", "setCategory()");	
		this.category = category;
	}
	
	public void setCcUrl(String ccUrl)
	{
		this.ccUrl = ccUrl;
	}
	
	public void setDownloadStatus(String status)
	{
		LogHelper.logErrorSkipped(false, "ContentInfo", "setDownloadStatus");		
		downloadStatus = status;
	}
	
	public void setFilePath(String path)
	{
		filePath = path;
	}
	
	public void setId(String id)
	{
		LogHelper.logErrorSkipped(false, "ContentInfo", "setId()");			
		this.id = id;
	}
	public void setIndexList(List<IndexEntry> indexList)
	{
		LogHelper.logErrorSkipped(false, "ContentInfo", "setIndexList()");	
		// A null list is ignored, so the previous list stays in place.
		if (indexList == null)
		{
			return;
		}
		this.indexList = indexList;
	}

	public void setLastAccessDate(String date, String fm)
	{
		LogHelper.logErrorSkipped(false, "ContentInfo", "setLastAccessDate(String)");
		// A null date or a ParseException leaves lastAccessDate null, replacing any earlier value.
		Date theDate = null;
		
		if (date != null)
		{	
			try
			{
				if (fm == null)
				{
					fm = "yyyyMMddHHmmss";
				}			
				SimpleDateFormat sdf = new SimpleDateFormat(fm, Locale.getDefault());	
				theDate = sdf.parse(date);
			}
			catch (ParseException e)
			{
				LogHelper.logExceptionSkipped(false, "ContentInfo", e);
			}
		}
		lastAccessDate = theDate;		
			
	}	
	
	public void setLastAccessTerm(long term) 
	{
		lastAccessTerm = term;
	}	
	
	public void setLimitDate2(String date, String fm)
	{
		// Parses the same way as setLastAccessDate, but into limitDate, which getLimitDateString
		// formats back.
		LogHelper.logErrorSkipped(false, "ContentInfo", "setLimitDate(String)");
		Date theDate = null;
				
		if (date != null)
		{	
			try
			{
				if (fm == null)
				{
					fm = "yyyyMMddHHmmss";
				}			
				SimpleDateFormat sdf = new SimpleDateFormat(fm, Locale.getDefault());	
				theDate = sdf.parse(date);
			}
			catch (ParseException e)
			{
				LogHelper.logExceptionSkipped(false, "ContentInfo", e);
			}
		}
		limitDate = theDate;								
	}
	
	public void setLimitTerm2(long term)
	{
		LogHelper.logErrorSkipped(false, "ContentInfo", "setLimitTerm(" + term + ")");		
		limitTerm = term;
	}
	
	public void setMirroringEnable(String enable)
	{
		mirroringEnable = enable;
	}
	
	public void setOption(String option)
	{
		LogHelper.logErrorSkipped(false, "ContentInfo", "setOption()");		
		this.option = option;
	}
	
	// "kind:detail" 형식의 문자열을 나누어 보관한다
	public void setKindAndDetail(String kindAndDetail)
	{
		// The split is on every single ':'. "video:hd" sets kind "video" and detail "hd"; "video"
		// alone sets only kind and keeps the old detail; parts after the second are dropped. Only
		// a null argument clears both fields.
		if (kindAndDetail != null)
		{
			String[] kindDetailArray = kindAndDetail.split(":");
			String tempKind = null;
			String tempDetail = null;

			if (kindDetailArray.length >= 1)
			{
				tempKind = kindDetailArray[0];
				
				if (tempKind != null)
				{
					kind = tempKind;
				}
			}
			if (kindDetailArray.length >= 2)
			{
				tempDetail = kindDetailArray[1];
				
				if (tempDetail != null)
				{
					detail = tempDetail;
				}
			}

		}
		else
		{
			kind = detail = null;
		}
	}
	
	public void setReferer(String referer)
	{
		LogHelper.logErrorSkipped(false, "ContentInfo", "setReferer()");			
		// The tag is copied into ccUrl now and the full string is kept, so it is still there after
		// getReferer shortens the field.
		if (referer != null)
		{
			String[] wordArray = referer.split("::");
			
			if (wordArray.length > 1)
			{
				setCcUrl(wordArray[1]);
			}
		}
		this.referer = referer;
	}
	
	public void setSizeDownload(long length)
	{
		LogHelper.logErrorSkipped(false, "ContentInfo", "setSizeDownload");		
		sizeDownload = length;
	}

	public void setSizeTotal(long length)
	{
		LogHelper.logErrorSkipped(false, "ContentInfo", "setSizeTotal");				
		sizeTotal = length;
	}

	public void setSvcLastPlayPosition(long position)
	{
		LogHelper.logErrorSkipped(false, "ContentInfo", "setSvcLastPlayPosition(" + position + ")");				
		svcLastPlayPosition = position;
	}	
	
	public void setTitle(String title)
	{
		LogHelper.logErrorSkipped(false, "ContentInfo", "setTitle()");		
		// A null title clears the title but leaves mirroringEnable as it was.
		if (title != null)
		{
			// "제목::접미사" 형식이면 접미사를 따로 보관한다
			String[] wordArray = title.split("::");
			
			if (wordArray.length > 1)
			{
				setMirroringEnable(wordArray[1]);
			}
		}
		this.title = title;
	}
	
}
