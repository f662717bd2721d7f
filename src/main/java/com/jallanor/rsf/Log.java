package com.jallanor.rsf;

import java.util.logging.ConsoleHandler;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class Log 
{
  // Hold singleton instance
  private static Log instance = new Log();

  private Logger logger;
  /**
   * One shared Throwable is refilled on each call to read the caller from the current stack, under
   * the class lock so that threads logging at once each read their own.
   */
  private static Throwable probe = new Throwable();
  
  private Log()
  {
    logger = Logger.getLogger("com.jallanor.rsf");
    ConsoleHandler handler = new ConsoleHandler();
    handler.setFormatter(new LogFormatter());
    logger.addHandler(handler);
    logger.setUseParentHandlers(false);
  }
  
  public static void enter()
  {
    log(Level.FINER, "-enter-");
  }

  public static void exit()
  {
    log(Level.FINER, "-exit-");
  }

  public static void info(String s)
  {
    log(Level.INFO, s);
  }

  public static void severe(String s)
  {
    log(Level.SEVERE, s);
  }

  public static synchronized void error(String s, Throwable e)
  {
    probe.fillInStackTrace();
    // Frame 0 is error itself, so frame 1 is its caller.
    StackTraceElement caller = probe.getStackTrace()[1];
    Object parameters[] = { Thread.currentThread().getName(), e };
    instance.logger.logp(Level.SEVERE, caller.getClassName(), 
			 caller.getMethodName(), s, parameters);
  }

  private static synchronized void log(Level level, String s)
  {
    probe.fillInStackTrace();
    // Frame 0 is log, frame 1 the public wrapper such as info, and frame 2 the code that called
    // it.
    StackTraceElement caller = probe.getStackTrace()[2];
    instance.logger.logp(level, caller.getClassName(), caller.getMethodName(), s, Thread.currentThread().getName());
  }

  /**
   * Strips the package: com.jallanor.rsf.Device gives Device, and nested classes keep Outer$Inner.
   */
  public static String className(Object o)
  {
    String s = o.getClass().getName();
    String pkg = o.getClass().getPackage().getName();
    return s.substring(pkg.length()+1);
  }
}
