/*
 * Carries a text string whose lines readBody logs through Log.info as soon as the packet is
 * decoded. Nothing else is done with the text after reading.
 */
package com.jallanor.imageexpo.protocol;

import com.jallanor.rsf.AppPdu;
import com.jallanor.rsf.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.StringTokenizer;

/**
 * PDU for receiving log message list from remote endpoint.
 *
 */
public class LogMessagePacket
  extends AppPdu
{
  private String text;

  public LogMessagePacket() {
  }

  public int getGroup() {
    return 0x4558504F;
  }

  public int getCode() {
    return 0x4C4F4720;
  }

  public void readBody(DataInputStream in)
    throws IOException
  {
    this.text = readString(in);

    // print messages, first line marked with "== ", the rest with "-- "
    StringTokenizer tokenizer = new StringTokenizer(text, "\n");
    boolean bold = true;
    // StringTokenizer merges consecutive newlines, so blank lines are skipped and an empty text
    // logs nothing.
    while (tokenizer.hasMoreElements()) {
	Log.info((bold ? "== " : "-- ") + tokenizer.nextToken());
	bold = false;
    }
  }

  public void writeBody(DataOutputStream out)
    throws IOException
  {
    writeString(out, this.text);
  }
}
