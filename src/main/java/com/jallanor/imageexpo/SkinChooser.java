/*
 * Builds the list of skins offered for a given display size and tracks which one is selected.
 * load() always puts a sizeless skin covering just the display at index 0. It then adds every skin
 * named by a ".skin" key in /config/skins.properties whose display size equals the requested one.
 * Afterwards it restores the choice stored in AppConfig for that size, falling back to index 0.
 * selectSkin() and getSkin() rely on load() having set selectedSkin first.
 */
package com.jallanor.imageexpo;

import com.jallanor.rsf.Log;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.io.File;
import java.io.FilenameFilter;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Properties;

public class SkinChooser implements FilenameFilter
{
  // Skin list from skins.properties
  private ArrayList<Skin> skins = new ArrayList<Skin>();
  private Skin selectedSkin;
  private Dimension displaySize;

  public String[] getSkinNames()
  {
    int index = 0;
    String[] sts = new String[skins.size()];

    // Harvest the names
    for (Iterator<Skin> it = skins.iterator(); it.hasNext(); ) {
      sts[index++] = it.next().toString();
    }
    return sts;
  }

  public boolean selectSkin(String skinName)
  {
    boolean changed = false;

    // Skins are compared by name; reselecting the current skin writes nothing to AppConfig and
    // returns false.
    if (this.selectedSkin.getName().equals(skinName) == false) {
      this.selectedSkin = findSkin(skinName);

      AppConfig.setSkin(displaySize, skinName);
      changed = true;
    }
    return changed;
  }

  public Skin getSkin()
  {
    return selectedSkin;
  }

  public void load(Dimension displaySize)
  {
    // Clear current skins
    skins.clear();

    this.displaySize = displaySize;

    // First skin is an empty one covering only the display
    Skin emptySkin = new Skin();
    emptySkin.setDisplayRect(new Rectangle(displaySize));
    skins.add(emptySkin);

    Properties props = new Properties();
    try {
      // If the resource is missing or unreadable, the error is only logged and props stays empty,
      // leaving just the empty skin.
      try (InputStream in = (InputStream) getClass().getResource(
        "/config/skins.properties").getContent()) {
        props.load(in);
      }
    }
    catch (Exception e) {
      Log.severe(e.getMessage());
      Log.severe("Failed to load skin list");
    }

    String val;
    // Only the property keys are used. Properties enumerates in hash order, so the order of
    // entries after index 0 is not fixed.
    for (Enumeration e = props.propertyNames(); e.hasMoreElements(); ) {
      val = (String) e.nextElement();
      if (val.endsWith(".skin")) {
        try {
          // Ok we apparently have a skin candidate, just verify the size
          Skin newSkin = new Skin(val);
          // For example, for a 176x208 display only skins whose displaySize line reads 176,208 are
          // kept.
          if (newSkin.getDisplayRect().getSize().equals(displaySize) == true) {
            skins.add(newSkin);
          }
        }
        catch (Exception ee) {
          Log.severe(ee.getMessage());
          Log.severe("Failed to load skin: " + val);
        }
      }
    }
    selectedSkin = findSkin(AppConfig.getSkin(this.displaySize));

    // Check if contains a valid skin
    if (selectedSkin == null) {
      selectedSkin = skins.get(0);
    }
  }

  private Skin findSkin(String skinName)
  {
    Skin s = null;
    for (Iterator<Skin> it = skins.iterator(); it.hasNext(); ) {
      s = it.next();
      // Returns the first skin with an exactly equal name, or null when none matches; the empty
      // skin is named "no skin".
      if (s.getName().equals(skinName) == true) {
        break;
      }
      else {
        s = null;
      }
    }
    return s;
  }

  public boolean accept(File dir, String name)
  {
    // The extension match ignores case, so ".SKIN" is accepted too.
    return name.toLowerCase().endsWith(".skin") == true;
  }
}
