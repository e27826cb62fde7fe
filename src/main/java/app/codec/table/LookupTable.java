/*
 * Abstract holder for a short table indexed by unsigned byte, a byte table read by position, a
 * scale factor, a flag and a label, all supplied through the constructor and kept by reference.
 */
package app.codec.table;

public abstract class LookupTable {
    protected short	[]shortTable;
	protected byte	[]byteTable;
	protected float	scale;
	protected boolean flag;
	protected String  label;

    public LookupTable(short [] shortTable, byte [] byteTable, float scale, boolean flag, String label)
    {
        this.shortTable = shortTable;
        this.byteTable = byteTable;
        this.scale = scale;
        this.flag = flag;
        this.label = label;
    }

    public String getLabel()
    {
        return label;
    }

    public short lookupShort(byte b)
    {
        // Masking with 0xff maps a signed byte to 0..255, so byte -1 reads entry 255; the table
        // needs 256 entries to cover every byte.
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
