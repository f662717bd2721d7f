/*
 * Loads a skin description from a line-based "key: value" classpath resource. The description sets
 * the skin's name, bitmap path, overall size, display rectangle and clickable key areas. parse()
 * fills the fields that the default constructor initialised, and keyAt() then maps a point in skin
 * coordinates to the id of the first key area containing it. A skin made with the no-argument
 * constructor has zero size, which hasNoSize() reports.
 */
package com.jallanor.imageexpo;

import com.jallanor.rsf.Log;

import java.awt.Dimension;
import java.awt.Image;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Toolkit;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.text.ParseException;
import java.util.Vector;

public class Skin
{
  private String name;
  private String bitmapPath;
  private Rectangle displayRect;
  private Dimension size;
  private KeyArea[] keyAreas;


  public Skin()
  {
    name = "no skin";
    bitmapPath = "";
    displayRect = new Rectangle();
    size = new Dimension();
  }

  /**
   * Inner, non-static class so it can reuse the outer parseInts().
   */
  private class KeyArea
  {
    private Shape shape;
    public int id;

    /**
     * Value format "<unused>,<id>,<rect|poly>;<ints>"; any other mode throws, and parse() then
     * skips the area.
     */
    KeyArea(String area)
    {
      // A value without ';' or with fewer than three comma fields throws
      // ArrayIndexOutOfBoundsException, which parse() treats like any other bad area.
      String[] as = area.split(";");
      String[] aas = as[0].split(",");
      id = Integer.parseInt(aas[1].trim());

      String modus = aas[2].trim();
      int[] iis = parseInts(as[1]);
      if (modus.equals("rect") == true) {
        // The integers are two corners, x1,y1,x2,y2: "10,20,50,40" gives Rectangle(10, 20, 40,
        // 20).
        shape = new Rectangle(iis[0], iis[1], iis[2] - iis[0], iis[3] - iis[1]);
      }
      else if (modus.equals("poly") == true) {
        Polygon p = new Polygon();
        // The integers are x,y pairs; an odd count throws on iis[i + 1].
        for (int i = 0; i < iis.length; i += 2) {
          p.addPoint(iis[i], iis[i + 1]);
        }
        shape = p;
      }
      else {
        throw new IllegalArgumentException("Unknown keyArea mode " + modus);
      }
    }

    public boolean hits(Point hit)
    {
      return shape.contains(hit);
    }
  }

  public boolean hasNoSize()
  {
    // Only the width is checked, so a skin with width set and height zero still counts as sized.
    return size.width == 0;
  }

  public String getName()
  {
    return name;
  }

  public Image getBitmap()
  {
    // The URL is resolved and the image requested again on every call.
    URL url = getClass().getResource(bitmapPath);
    return Toolkit.getDefaultToolkit().getImage(url);
  }

  public Dimension getSize()
  {
    return size;
  }

  public Rectangle getDisplayRect()
  {
    return displayRect;
  }

  public void setDisplayRect(Rectangle rect)
  {
    this.displayRect = rect;
  }

  private int[] parseInts(String svals)
  {
    String[] vals = svals.split(",");
    int[] res = new int[vals.length];
    for (int i = 0; i < vals.length; i++) {
      res[i] = Integer.parseInt(vals[i].trim());
    }
    return res;
  }

  private void parse(URL url) throws IOException, ParseException
  {
    // Parse the file
    Vector<KeyArea> areas = new Vector<KeyArea>();

    BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream()));
    for (String line = null; true; ) {
      line = in.readLine();
      if (line == null) {
        break;
      }

      // Only the text between the first and second colon is used as the value. The key is not
      // trimmed, so "name :" fails to match, and lines without a colon are skipped.
      String[] as = line.split(":");
      if (as.length >= 2) {
        String key = as[0];
        String value = as[1].trim();
        if (key.equalsIgnoreCase("name") == true) {
          name = value;
        }
        else if (key.equalsIgnoreCase("bitmap") == true) {
          // The bitmap name is stored as a path under the skins folder of the configured root, and
          // is resolved later by getBitmap().
          bitmapPath = ImageExpoConfig.getPath() + "/skins/" + value;
        }
        else if (key.equalsIgnoreCase("size") == true) {
          int[] iis = parseInts(value);
          // Both size and display entries need at least two integers, or parseInts' result is
          // indexed out of range and the whole load fails.
          size.setSize(iis[0], iis[1]);
        }
        else if (key.equalsIgnoreCase("displaySize") == true) {
          int[] iis = parseInts(value);
          displayRect.setSize(iis[0], iis[1]);
        }
        else if (key.equalsIgnoreCase("displayLocation") == true) {
          int[] iis = parseInts(value);
          displayRect.setLocation(iis[0], iis[1]);
        }
        else if (key.equalsIgnoreCase("keyArea") == true) {
          try {
            areas.add(new KeyArea(value));
          }
          catch (Exception e) {
            Log.info("incorrect format of keyArea parameter");
            Log.info("-->" + value);
          }
        }
      }
    }
    in.close();
    // keyAreas is assigned only once the whole file has been read, in file order.
    keyAreas = areas.toArray(new KeyArea[0]);
  }

  public String toString()
  {
    return name;
  }

  public Skin(String skinName) throws ImageExpoException
  {
    this();

    // If the resource is missing, url is null and parse() fails when it opens the stream. The
    // error message then names skinName instead of the URL.
    URL url = getClass().getResource(
      ImageExpoConfig.getPath() + "/skins/" + skinName);
    try {
      parse(url);
    }
    catch (Exception e) {
      e.printStackTrace();
      throw new ImageExpoException(
        "Failed to load skin \"" + (url == null ? skinName : url) + "\"");
    }
  }

  public int keyAt(Point hit)
  {
    int ret = -1;
    // The first area in file order that contains the point wins; the method returns -1 when no
    // area contains it.
    for (int i = 0; i < keyAreas.length; i++) {
      if (keyAreas[i].hits(hit) == true) {
        ret = keyAreas[i].id;
        break;
      }
    }
    return ret;
  }
}
