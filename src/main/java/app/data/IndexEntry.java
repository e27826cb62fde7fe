/*
 * Holds an index entry's name, path and offset. The offset stays -1 until it is set, and the path
 * has no getter.
 */
package app.data;

public class IndexEntry
{
	private String path = null;
	private long   offset = -1;
	private String name = null;
	public long getOffset()
	{
		return offset;
	}
	public String getName()
	{
		return name;
	}
	public void setPath(String path)
	{
		this.path = path;
	}
	public void setOffset(long offset)
	{
		this.offset = offset;
	}
	public void setName(String name)
	{
		this.name = name;
	}
}
