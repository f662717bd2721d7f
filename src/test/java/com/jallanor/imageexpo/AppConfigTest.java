/*
 * Round-trips AppConfig setters through its getters and through config.properties in the working
 * directory.
 */
package com.jallanor.imageexpo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Dimension;
import java.awt.Point;
import java.io.FileInputStream;
import java.util.Properties;

import org.junit.Test;

public class AppConfigTest
{
  @Test
  public void settingsRoundTripThroughConfigProperties() throws Exception
  {
    AppConfig.setServer("localhost", 1300);
    AppConfig.setLogin("alice");
    AppConfig.setWindowLocation(new Point(12, 34));
    AppConfig.setSkin(new Dimension(176, 208), "Phone 176x208");
    AppConfig.setSmoothing(true);
    AppConfig.setKeepAspectRatio(false);
    AppConfig.setColorMode(8);
    try {
      assertEquals("localhost", AppConfig.getServerAddress());
      assertEquals(1300, AppConfig.getServerPort());
      assertEquals(new Point(12, 34), AppConfig.getWindowLocation());
      assertEquals("Phone 176x208", AppConfig.getSkin(new Dimension(176, 208)));
      // A display size with no saved skin reads back as "no skin".
      assertEquals("no skin", AppConfig.getSkin(new Dimension(1, 1)));
      assertTrue(AppConfig.isSmoothing());
      assertFalse(AppConfig.isKeepAspectRatio());
      assertEquals(8, AppConfig.getColorMode());

      Properties saved = new Properties();
      try (FileInputStream in = new FileInputStream("config.properties")) {
        saved.load(in);
      }
      // A location is saved as "XxY", so Point(12, 34) becomes "12x34"; numbers are saved as
      // decimal text.
      assertEquals("12x34", saved.getProperty("WindowLocation"));
      assertEquals("1300", saved.getProperty("ServerPort"));
      assertEquals("alice", saved.getProperty("Login"));
      assertEquals("8", saved.getProperty("ColorMode"));
    } finally {
      // Whether or not the asserts pass, smoothing is set off, aspect on and colour mode to 6
      // afterwards.
      AppConfig.setSmoothing(false);
      AppConfig.setKeepAspectRatio(true);
      AppConfig.setColorMode(6);
    }
  }
}
