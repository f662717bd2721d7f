/*
 * Feeds version strings in old "1.x", bare-major and suffixed forms to checkJavaVersion, restoring
 * the real java.version in finally.
 */
package com.jallanor.imageexpo;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MainTest
{
  @Test
  public void javaVersionCheckPassesFrom141On()
  {
    String running = System.getProperty("java.version");
    try {
      for (String version : new String[] { "17.0.15", "1.4.1", "1.5.0_22", "9", "21-ea" }) {
        System.setProperty("java.version", version);
        assertTrue(version, Main.checkJavaVersion());
      }
    } finally {
      System.setProperty("java.version", running);
    }
  }
}
