package com.jallanor.rsf;

/**
 * Value type of an output: base type, bits used and maximum index, as sent in REG and LIST.
 */
public class ValueType
{
  public int type;
  public int used;
  public int max;

  public ValueType()
  {
  }

  public ValueType(int type, int used, int max)
  {
    this.type = type;
    this.used = used;
    this.max = max;
  }

  public String toString()
  {
    return "[type " + type + ", used " + used + ", max " + max + "]";
  }
}
