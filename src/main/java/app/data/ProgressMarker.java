/*
 * A labelled position that advance places delta past its constructed offset, not past its last
 * spot: starting at 100, advance(5) twice gives 105.
 */
package app.data;

public class ProgressMarker
{
	String label;
	long baseOffset;
	long offset;
	
	public ProgressMarker(long offset, String label)
	{
		this.baseOffset = offset;
		this.offset = offset;
		this.label = label;
	}
	public String getLabel()
	{
		return label;
	}
	public long getOffset()
	{
		return offset;
	}
	public void advance(long delta)
	{
		offset = baseOffset + delta;
	}
}
