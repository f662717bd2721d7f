package com.jallanor.imageexpo.lzo;

/**
 * <b>MutableInt</b> extends the basic integer wrapper
 * class adding an assignment.
 */
public class MutableInt extends Number {

    private int value = 0;

    /** Creates a new instance of MutableInt */
    public MutableInt() {
        this(0);
    }

    public MutableInt(int value) {
        this.value = value;
    }

    public void setValue(int value) {
	this.value = value;
    }

    public byte byteValue() { return (byte) value; }
    public short shortValue() { return (short) value; }
    public int intValue() { return value; }
    public long longValue() { return (long) value; }
    public float floatValue() { return (float) value; }
    public double doubleValue() { return (double) value; }
}
