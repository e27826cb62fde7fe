package app.codec.table;

public abstract class LookupTable {
    protected short	[]shortTable;
	protected byte	[]byteTable;
	protected float	scale;
	protected boolean flag;
	protected String  label;

    public LookupTable(short [] st, byte [] bt, float scaleValue, boolean f, String s)
    {
        shortTable = st;
        byteTable = bt;
        scale = scaleValue;
        flag = f;
        label = s;
    }

    public String getLabel()
    {
        return label;
    }

    public short lookupShort(byte b)
    {
        // The mask turns the signed byte into 0..255, so shortTable needs at least 256 entries.
        // For example, byte -1 reads index 255.
        return shortTable[b & 0xff];
    }

    public byte byteAt(int index)
    {
        return byteTable[index];
    }

    public float getScale()
    {
        return scale;
    }
}
