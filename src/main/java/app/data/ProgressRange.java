/*
 * A labelled start–end span that advance shifts by delta from its constructed bounds, keeping its
 * width: [10,20] after advance(5) and then advance(3) is [13,23].
 */
package app.data;

public class ProgressRange
{
	String label;
	long baseStart;
	long start;
	long baseEnd;
	long end;
	
	public ProgressRange(long start, long end, String label)
	{
		this.baseStart = start;
		this.start = start;
		this.baseEnd = end;
		this.end = end;
		this.label = label;
	}
	public long getEnd()
	{
		return end;
	}
	public long getStart()
	{
		return start;
	}
	public String getLabel()
	{
		return label;
	}
	public void advance(long delta)
	{
		start = baseStart + delta;
		end = baseEnd + delta;
	}
}
