/*
 * A plain mutable holder pairing a category path with its thumbnail's remote URL and local file
 * path, plus a row id and a flag for whether the thumbnail was fetched; each field keeps null, 0
 * or false until its setter runs.
 */
package app.data;

/**
 * A lecture folder (a category path) and its thumbnail, as kept in category_info.
 */
public class CategoryInfo
{
	private int     rowId = 0;
	private String  categoryPath = null;
	private String  thumbnailUrl = null;
	private String  thumbnailPath = null;
	/**
	 * False until setThumbnailFetched is called, so a newly built object counts as not fetched.
	 */
	private boolean thumbnailFetched = false;

	public void setRowId(int rowId)
	{
		this.rowId = rowId;
	}
	public String getCategoryPath()
	{
		return categoryPath;
	}
	public void setCategoryPath(String categoryPath)
	{
		this.categoryPath = categoryPath;
	}
	public String getThumbnailUrl()
	{
		return thumbnailUrl;
	}
	public void setThumbnailUrl(String thumbnailUrl)
	{
		this.thumbnailUrl = thumbnailUrl;
	}
	public String getThumbnailPath()
	{
		return thumbnailPath;
	}
	public void setThumbnailPath(String thumbnailPath)
	{
		this.thumbnailPath = thumbnailPath;
	}
	public void setThumbnailFetched(boolean thumbnailFetched)
	{
		this.thumbnailFetched = thumbnailFetched;
	}
}
