package com.jallanor.rsf;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

public class AppPduReader
{
  private ArrayList prototypes;

  protected AppPduReader()
  {
    prototypes = new ArrayList();
  }

  protected void register(AppPdu m)
  {
    prototypes.add(m);
  }

  /**
   * Reads group and code ints, then clones the first registered prototype matching both to read
   * the body. An unmatched pair is logged, its length and payload are skipped, and the next two
   * ints are read. An interruption before a match ends with IOException.
   */
  public AppPdu readPdu(DataInputStream in) throws IOException, CloneNotSupportedException
  {
    boolean done = false;
    AppPdu m = null;
    int group, code;
    
    while (!done && !Thread.currentThread().isInterrupted())
    {
      group = in.readInt();
      code = in.readInt();
      done = true;
      for (Iterator i = prototypes.iterator(); i.hasNext();)
      {
	AppPdu p = (AppPdu)i.next();
	if (p.getGroup() == group && p.getCode() == code)
	{
	  m = (AppPdu)p.clone();
	  m.readFrom(in);
	  break;
	}
      }
      if (m == null) 			// not found
      {
	Log.severe("Unknown AppPDU: " + Integer.toHexString(group) + " : " + Integer.toHexString(code));
	done = false;
	// Skip its payload, so that the next group and code are read from the next PDU
	for (int skip = in.readInt(); skip > 0; skip--)
	  in.readByte();
	// Give others time to run
	try {
	  Thread.sleep(10);
	} catch (InterruptedException e) {
	  Thread.currentThread().interrupt();
	}
      }
    }
    
    if (m == null)
      throw new IOException("No valid AppPDU received");
    else
      return m;
  }
}
