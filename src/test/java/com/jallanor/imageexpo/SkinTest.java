/*
 * Checks that a skin file yields its name, size, display rectangle and key areas, that the chooser
 * offers only the skins matching a display size, and that the canvas scales a skin into its area
 * and maps clicks back to display points or key codes.
 */
package com.jallanor.imageexpo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;

import org.junit.Test;

public class SkinTest
{
  @Test
  public void skinFileGivesSizeDisplayAndKeyAreas() throws Exception
  {
    Skin skin = new Skin("phone176x208.skin");
    assertEquals("Phone 176x208", skin.getName());
    assertEquals(new Dimension(236, 440), skin.getSize());
    assertEquals(new Rectangle(30, 50, 176, 208), skin.getDisplayRect());
    // keyAt gives the key code of the area that holds the point in skin coordinates, and -1 for a
    // point on no key.
    assertEquals(164, skin.keyAt(new Point(21, 271)));
    assertEquals(16, skin.keyAt(new Point(118, 290)));
    assertEquals(-1, skin.keyAt(new Point(100, 290)));
  }

  @Test
  public void chooserOffersTheSkinsOfTheDisplaySize()
  {
    SkinChooser chooser = new SkinChooser();
    chooser.load(new Dimension(176, 208));
    assertArrayEquals(new String[] { "no skin", "Phone 176x208" }, chooser.getSkinNames());
    chooser.load(new Dimension(240, 320));
    assertArrayEquals(new String[] { "no skin" }, chooser.getSkinNames());
    assertEquals(new Rectangle(0, 0, 240, 320), chooser.getSkin().getDisplayRect());
  }

  @Test
  public void canvasFitsKeepingAspectAndMapsClicksToDisplayOrKeys() throws Exception
  {
    SkinCanvas canvas = new SkinCanvas();
    Dimension area = new Dimension(400, 400);
    // With aspect kept, 200x100 into 400x400 scales by min(400/200, 400/100) = 2, giving 400x200.
    // The area is rewritten in place to that size, and the returned offset (0, 100) centres it
    // vertically.
    assertEquals(new Point(0, 100), canvas.fitInto(new Dimension(200, 100), area));
    assertEquals(new Dimension(400, 200), area);
    canvas.setKeepAspect(false);
    area = new Dimension(400, 400);
    assertEquals(new Point(0, 0), canvas.fitInto(new Dimension(200, 100), area));
    assertEquals(new Dimension(400, 400), area);

    canvas.setKeepAspect(true);
    canvas.setSkin(new Skin("phone176x208.skin"));
    // The skin is 236x440, so the scale is min(472/236, 1000/440) = 2. That gives 472x880, leaving
    // (1000 - 880) / 2 = 60 pixels above.
    canvas.setSize(472, 1000);
    // twice the skin's size, 60 pixels down to centre it
    Point display = new Point(2 * 40, 60 + 2 * 70);
    // A display hit returns -1 and turns the point into display coordinates: (80 / 2 - 30, (200 -
    // 60) / 2 - 50) = (10, 20).
    assertEquals(-1, canvas.hitKey(display));
    assertEquals(new Point(10, 20), display);
    assertEquals(164, canvas.hitKey(new Point(2 * 21, 60 + 2 * 271)));
    // (2, 62) maps to skin point (1, 1), on neither the display nor a key, which gives -2.
    assertEquals(-2, canvas.hitKey(new Point(2, 62)));
  }
}
