package com.jallanor.deltacodec;

public class NibbleStreamReader
{
    private byte[] data;
    /**
     * Counts nibbles, not bytes: the byte index is position >> 1, and even positions take the high
     * nibble.
     */
    private int position;

    public void setData(byte[] data)
    {
        this.data = data;
        reset();
    }

    /**
     * Reset state of the reader allowing starting of reading
     * again from the beginning.
     */
    public void reset()
    {
        this.position = 0;
    }
    
    public int readCommand()
    {
	return readNibbles(4);
    }
    
    public int readValue()
    {
	// Eight nibbles fill a whole int; subclasses override this to read fewer per pixel.
	return readNibbles(8);
    }
    
    public int readNibbles(int nibbleCount)
    {
        int value = 0;
	// Nibbles combine high first, so bytes {0x4A, 0x03} read four at a time give 0x4A03; counts
	// above eight shift earlier nibbles out of the int.
	for (int i = 0; i < nibbleCount; ++i)
        {
            value <<= 4;
            value |= readNibble();
        }
        return value;
    }
    
    /**
     * Read the next nibble from the data, high nibble first.
     * Past the end of the data every nibble reads as 0xf, which
     * makes a command read there end the command set.
     */
    public int readNibble()
    {
        int nibble = 0;
        // Null data also reads as all 0xf.
        if ((data == null) || ((position >> 1) >= data.length))
        {
            nibble = 0xf;
        }
        else if ((position & 1) == 0)
        {
            nibble = (data[position >> 1] & 0xf0) >> 4;
        }
        else
        {
            nibble = data[position >> 1] & 0xf;
        }
        position++;
        return nibble;
    }
}
