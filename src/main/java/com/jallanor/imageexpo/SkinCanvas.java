package com.jallanor.imageexpo;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.image.VolatileImage;

import javax.swing.ImageIcon;
import javax.swing.JComponent;

/**
 * Draws a skin bitmap with the current display image placed in its display rect, through a
 * VolatileImage back buffer that is then scaled into the component.
 */
public class SkinCanvas extends JComponent
{
  private boolean keepAspect = true;
  private Dimension skinSize;
  private Dimension displaySize;
  private Skin skin;
  private Image displayImage;
  private Image placeholderImage;
  private Point offset = new Point();
  private RenderingHints renderingHints;
  private VolatileImage buffer;
  private boolean dirty = true;
  private boolean hidePlaceholder;

  public SkinCanvas()
  {
    // By default SkinCanvas has fastest rendering quality
    setRenderQuality(false);

    // Load placeholder image
    hidePlaceholder = false;
    placeholderImage = new ImageIcon(ImageExpoConfig.splashPng).getImage();
    displaySize = new Dimension();
  }

  public final void setRenderQuality(boolean quality)
  {
    // Set rendering hints according to new render quality
    renderingHints = new RenderingHints(
      RenderingHints.KEY_RENDERING,
      RenderingHints.VALUE_RENDER_SPEED);
    // Speed rendering is always requested; bilinear interpolation is added only in quality mode,
    // where it smooths the scaled buffer drawn in paint().
    if (quality == true) {
      renderingHints.add(new RenderingHints(
          RenderingHints.KEY_INTERPOLATION,
          RenderingHints.VALUE_INTERPOLATION_BILINEAR));
    }
  }

  public void paint(Graphics graphics)
  {
    Graphics2D g = (Graphics2D) graphics;
    g.setRenderingHints(renderingHints);
    boolean hasSize = skin != null && !skin.hasNoSize();

    // displayImage is set only by setDisplay(), so check this
    if (displayImage != null) {
      Dimension size = getSize();

      // Buffer needs recreation?
      if (dirty) {
        // dirty is set by setSkin() and by setDisplay() when the display size changes; the old
        // buffer is flushed and a new one made.
        createBuffer(g, hasSize);
        dirty = false;
      }

      // Ok, now we still have to check the validity of the returned buffer, due
      // to the nature of hardware acceleration
      switch (buffer.validate(g.getDeviceConfiguration())) {
        // IMAGE_RESTORED keeps the buffer but its contents were lost, so the skin is redrawn
        // before the display image goes on top; IMAGE_OK needs nothing here.
        case VolatileImage.IMAGE_RESTORED:

          // Contents need recovering
          renderSkin(hasSize);
          break;

        case VolatileImage.IMAGE_INCOMPATIBLE:

          // Old vImg doesn't work with new GraphicsConfig; re-create it
          createBuffer(g, hasSize);
          break;
      }

      // Now the implementation itself
      Graphics2D g2d = buffer.createGraphics();
      g2d.setRenderingHints(renderingHints);

      if (hasSize == true) {
        // Display Rect
        Rectangle dispRect = skin.getDisplayRect();
        g2d.drawImage(displayImage, dispRect.x, dispRect.y, this);
        drawPlaceholder(g2d);

        // fitInto() overwrites size with the fitted area, so the buffer lands centred; e.g. a
        // 200x100 buffer in a 400x400 component is drawn at (0,100) as 400x200.
        Point offs = fitInto(skinSize, size);
        g.drawImage(buffer, offs.x, offs.y, size.width, size.height, null);
      }
      else {
        // No specified size but still has skin
        g2d.drawImage(displayImage, 0, 0, this);
        drawPlaceholder(g2d);

        Point offs = fitInto(skin.getDisplayRect().getSize(), size);
        g.drawImage(buffer, offs.x, offs.y, size.width, size.height, null);
      }

      // All done; dispose of the Graphics context
      g2d.dispose();
    }
  }

  /**
   * Centres the placeholder image over the display rect; it is drawn only while hidePlaceholder is
   * false.
   */
  private void drawPlaceholder(Graphics2D g)
  {
    if (hidePlaceholder == false) {
      Rectangle dispRect = skin.getDisplayRect();
      int x = (int) dispRect.getCenterX() - placeholderImage.getWidth(this) / 2;
      int y = (int) dispRect.getCenterY() - placeholderImage.getHeight(this) / 2;
      g.drawImage(placeholderImage, x, y, this);
    }
  }

  // Recreates the back buffer in the size of the skin or of the display image, and draws the
  // skin into it
  private void createBuffer(Graphics2D g, boolean hasSize)
  {
    int w, h;
    if (buffer != null) {
      buffer.flush();
    }

    // hasSize is paint()'s flag: a sized skin gets a buffer of the skin size, a sizeless one
    // the size of the display image.
    if (hasSize == true) {
      w = skin.getSize().width;
      h = skin.getSize().height;
    }
    else {
      w = displayImage.getWidth(null);
      h = displayImage.getHeight(null);
    }

    buffer = g.getDeviceConfiguration().createCompatibleVolatileImage(w, h);
    renderSkin(hasSize);
  }

  // This method is called only by the component's internal mechanism, which
  // means it's only called from paint() and createBuffer().
  private void renderSkin(boolean hasSize)
  {
    Graphics2D g = buffer.createGraphics();
    g.setRenderingHints(renderingHints);
    if (hasSize == true) {
      g.drawImage(skin.getBitmap(), 0, 0, null);
    }
    else {
      g.drawImage(displayImage, 0, 0, null);
    }
    g.dispose();
  }

  public void setSkin(Skin skin)
  {
    // Setup needed values for the skin, especially the size. Display size
    // is handled on setDisplay() method.
    this.skin = skin;

    // MediaTracker blocks until the skin bitmap has loaded, so later drawing gets the whole image;
    // a load failure is only printed.
    if (skin.hasNoSize() == false) {
      skinSize = skin.getSize();
      try {
        MediaTracker mt = new MediaTracker(this);
        mt.addImage(skin.getBitmap(), 1);
        mt.waitForAll();
      } catch (Exception e) {
        e.printStackTrace();
      }
    }

    // The buffer must be rebuilt at the new skin's size on the next paint.
    dirty = true;
  }

  public void updatePreferredSize(Skin skin)
  {
    // A skin without size uses the display size,
    // else the size of the skin
    Dimension area = null;
    if (skin.hasNoSize() == true) {
      area = skin.getDisplayRect().getSize();
    }
    else {
      area = skin.getSize();
    }
    setPreferredSize(area);
  }

  public void setKeepAspect(boolean keep)
  {
    // Whether or not keep aspect ratio of displaySize
    // It plays role when window is shrunk.
    keepAspect = keep;
    repaint();
  }

  /**
   * Only a size change marks the buffer dirty; the image is replaced every time, and nothing is
   * repainted here.
   */
  public void setDisplay(Dimension dispSize, Image dispImg)
  {
    // Setup, of course we need the bitmap for the correct display
    if (displaySize.equals(dispSize) == false) {
      dirty = true;
      displaySize = dispSize;
    }
    displayImage = dispImg;
  }

  /**
   * Returns the offset that centres content scaled to fit, and overwrites container with the
   * scaled size. The returned Point is the shared offset field, reused by every call. Without
   * keepAspect it is (0,0) and container is left as is, so content is stretched.
   */
  public Point fitInto(Dimension content, Dimension container)
  {
    float wRatio, hRatio, oRatio;
    int wOffs, hOffs, oW, oH;

    offset.x = 0;
    offset.y = 0;
    if (keepAspect == true) {
      wRatio = (float) container.width / (float) content.width;
      hRatio = (float) container.height / (float) content.height;
      oRatio = wRatio < hRatio ? wRatio : hRatio;

      oW = (int) (content.width * oRatio);
      oH = (int) (content.height * oRatio);

      offset.x = (container.width - oW) / 2;
      offset.y = (container.height - oH) / 2;

      container.width = oW;
      container.height = oH;
    }

    return offset;
  }

  /**
   * Maps a component point to skin coordinates, changing hit in place. Returns -1 on the display,
   * with hit made relative to the display rect, a key id on a key area, else -2.
   */
  public int hitKey(Point hit)
  {
    // Faced with tricky resolution issue caused by resizing
    Dimension csize = getSize();
    if (skin == null) {
      return -2;
    }

    // Base-resolution
    Rectangle dRect = skin.getDisplayRect();
    Dimension bsize = dRect.getSize();
    if (skin != null && !skin.hasNoSize()) {
      bsize = skinSize;
    }

    // fitInto() must run first: it shrinks csize to the fitted area that the ratios below divide
    // by.
    Point offs = fitInto(bsize, csize);

    // Calculate the correct value from point of origin
    float xRatio = (float) bsize.width / (float) csize.width;
    float yRatio = (float) bsize.height / (float) csize.height;
    // E.g. bsize 200x100 in a 400x400 component: offs (0,100), both ratios 0.5, so a click at
    // (100,150) maps to (50,25).
    hit.x = (int) ((hit.x - offs.x) * xRatio);
    hit.y = (int) ((hit.y - offs.y) * yRatio);

    // Display rect has specific treat at screen; -1 means a hit on the display
    if (dRect.contains(hit) == true) {
      hit.x -= dRect.x;
      hit.y -= dRect.y;
      return -1;
    }

    // -2 means no key was hit
    if (skin != null) {
      int ret = skin.keyAt(hit);
      // keyAt() returns -1 for no key; this is remapped so it can't read as a display hit.
      if (ret < 0) {
        ret = -2;
      }
      return ret;
    }
    else {
      return -2;
    }
  }

  public void setHidePlaceholder(boolean hidePlaceholder)
  {
    this.hidePlaceholder = hidePlaceholder;
  }
}
