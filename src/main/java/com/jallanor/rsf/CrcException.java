/*
 * Checked exception whose message is always "Invalid CRC".
 */
package com.jallanor.rsf;

public class CrcException extends Exception
{ 
  public CrcException() 
  { 
    super("Invalid CRC"); 
  } 
}
