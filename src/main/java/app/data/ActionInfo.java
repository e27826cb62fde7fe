package app.data;

import java.util.ArrayList;
import java.util.List;

/**
 * The action of an external call, as ActionInfoParser reads it: its type, the user, the
 * watermark, the contents to play or download and the lecture folders.
 */
public class ActionInfo
{
	private String  actionType = null;
	private boolean security = true;
	private String  userId = null;
	private String  watermarkText = null;
	private String  watermarkTextColor = null;
	private String  watermarkTextSize = null;
	private String  watermarkHorzAlign = null;
	private String  watermarkVertAlign = null;
	private String  watermarkImage = null;
	/**
	 * Both lists start empty, never null, and the getters return these same lists, so a caller's
	 * changes reach this object.
	 */
	private List<ContentInfo>  contents = new ArrayList<>();
	private List<CategoryInfo> categoryInfos = new ArrayList<>();

	/**
	 * "streaming", "download", "lecture" or another value.
	 */
	public String getActionType()
	{
		return actionType;
	}
	public void setActionType(String actionType)
	{
		this.actionType = actionType;
	}
	public boolean isSecurity()
	{
		return security;
	}
	public void setSecurity(boolean security)
	{
		this.security = security;
	}
	public String getUserId()
	{
		return userId;
	}
	public void setUserId(String userId)
	{
		this.userId = userId;
	}
	public String getWatermarkText()
	{
		return watermarkText;
	}
	public void setWatermarkText(String watermarkText)
	{
		this.watermarkText = watermarkText;
	}
	public String getWatermarkTextColor()
	{
		return watermarkTextColor;
	}
	public void setWatermarkTextColor(String watermarkTextColor)
	{
		this.watermarkTextColor = watermarkTextColor;
	}
	public String getWatermarkTextSize()
	{
		return watermarkTextSize;
	}
	public void setWatermarkTextSize(String watermarkTextSize)
	{
		this.watermarkTextSize = watermarkTextSize;
	}
	public String getWatermarkHorzAlign()
	{
		return watermarkHorzAlign;
	}
	public void setWatermarkHorzAlign(String watermarkHorzAlign)
	{
		this.watermarkHorzAlign = watermarkHorzAlign;
	}
	public String getWatermarkVertAlign()
	{
		return watermarkVertAlign;
	}
	public void setWatermarkVertAlign(String watermarkVertAlign)
	{
		this.watermarkVertAlign = watermarkVertAlign;
	}
	public String getWatermarkImage()
	{
		return watermarkImage;
	}
	public void setWatermarkImage(String watermarkImage)
	{
		this.watermarkImage = watermarkImage;
	}

	/**
	 * Adds one content. key is the user id, followed by "::spk-id" when there is one; position is
	 * the server's last play position in seconds (-1 for none); rangePlayback is "start:end" in
	 * seconds; userParam is kept as the content's user agent, which ContentsDatabase stores as
	 * user_param.
	 */
	public void addContent(String id, String key, String url, String title, String category, String limitDate,
			String referer, long limitTerm, long position, String urlSd, String option, String titleSd,
			String userParam, String rangePlayback, List<IndexEntry> indexes)
	{
		ContentInfo info = new ContentInfo();
		info.setId(id);
		info.setUserId(key);
		info.setUrl(url);
		info.setTitle(title);
		info.setCategory(category);
		info.setLimitDate2(limitDate, null);
		info.setReferer(referer);
		info.setLimitTerm2(limitTerm);
		info.setSvcLastPlayPosition(position);
		info.setUrlSd(urlSd);
		info.setOption(option);
		info.setTitleSd(titleSd);
		info.setUserAgent(userParam);
		info.setKindAndDetail(rangePlayback);
		info.setIndexList(indexes);
		// Contents keep the order of addContent calls, and nothing checks for a repeated id, so
		// adding the same content twice gives two entries.
		contents.add(info);
	}

	public List<ContentInfo> getContents()
	{
		return contents;
	}

	public void addCategory(String categoryPath, String thumbnailUrl, String thumbnailPath)
	{
		CategoryInfo info = new CategoryInfo();
		// The path is stored exactly as passed. Two spellings of one folder, such as a trailing
		// separator or different case, are two entries.
		info.setCategoryPath(categoryPath);
		info.setThumbnailUrl(thumbnailUrl);
		info.setThumbnailPath(thumbnailPath);
		// Categories are appended as given, with no check for a repeated path, so the same folder
		// added twice appears twice in getCategoryInfos.
		categoryInfos.add(info);
	}

	public List<CategoryInfo> getCategoryInfos()
	{
		return categoryInfos;
	}
}
