/*
 * Turns each log record into one line. The line holds the lower-case level and a colon fitted to 8
 * columns, a timestamp, and Class.method( "message" ) fitted to 90 columns. Then comes the first
 * parameter in brackets and a newline. A second parameter, as Log.error passes, follows as a stack
 * trace.
 */
package com.jallanor.rsf;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

public class LogFormatter extends Formatter
{
  private static SimpleDateFormat dateFormat = new SimpleDateFormat("yy-MM-dd kk:mm:ss.SSS");
  private Date date = new Date();

  /**
   * Synchronized because the Date field and the static SimpleDateFormat are reused on every call.
   */
  public synchronized String format(LogRecord record)
  {
    StringBuffer buffer = new StringBuffer();

    // Level
    pad(buffer, record.getLevel().getLocalizedName().toLowerCase() + ":", 8);

    // Date
    date.setTime(record.getMillis());
    buffer.append(dateFormat.format(date));
    buffer.append(" ");

    // Message
    pad(buffer,
	simpleName(record.getSourceClassName()) + "." +
	record.getSourceMethodName() + "( \"" +
	record.getMessage() + "\" )",
	90);

    // Parameters
    Object parameters[] = record.getParameters();
    if (parameters.length > 0)
      buffer.append("[" + parameters[0] + "]\n");
    if (parameters.length > 1)
    {
      try
      {
	// A second parameter that is not a Throwable throws here and is dropped silently.
	Throwable thrown = (Throwable)parameters[1];
	StringWriter sw = new StringWriter();
	PrintWriter pw = new PrintWriter(sw);
	thrown.printStackTrace(pw);
	pw.close();
	buffer.append(sw.toString());
      }
      catch (Exception e) {} // do nothing
    }
    return buffer.toString();
  }

  private static String simpleName(String s)
  {
    return s.substring(s.lastIndexOf('.') + 1);
  }

  /**
   * Truncates or pads with spaces to exactly l chars, e.g. "info:" becomes "info:   ".
   */
  private static void pad(StringBuffer b, String s, int l)
  {
    if (l <= s.length())
    {
      b.append(s.substring(0, l));
    }
    else
    {
      b.append(s);
      for (int i = 0, end = l - s.length(); i < end; i++)
	b.append(" ");
    }
  }
}
