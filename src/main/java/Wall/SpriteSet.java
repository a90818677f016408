package Wall;

import Arcade.ArcadeCanvas;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Wall's animated sprite. It holds one or more animations (for menu icons: normal, focused and
 * disabled) and plays the first. Each animation is a resource entry laid out like a frame of
 * obmevan.AnimatedSprite: pivot x, pivot y, width, height, frame count, then (image entry, delay
 * in ms) per frame, all shorts. Image entries are taken from the same resource file as the
 * animation, whose number load keeps after the frames. Each image is decoded once and shared
 * until releaseAll.
 */
public final class SpriteSet
{
  private static Hashtable images;

  private final short[][] data;

  private final boolean loop;

  private int frame;

  private int elapsed;

  public static void initialize()
  {
    images = new Hashtable();
  }

  public static void releaseAll()
  {
    images = null;
  }

  public static short[][] load(int id)
  {
    return load(new int[] { id });
  }

  /**
   * Reads one animation per id and decodes its images, so that drawing never loads.
   */
  public static short[][] load(int[] ids)
  {
    short[][] data = new short[ids.length][];
    for (int i = 0; i < ids.length; i++)
    {
      try
      {
        DataInputStream in = ArcadeCanvas.openStream(ids[i]);
        short[] anim = new short[6 + 2 * 64];
        int n = 0;
        for (; n < 5; n++)
        {
          anim[n] = in.readShort();
        }
        for (int f = 0; f < anim[4]; f++)
        {
          anim[n++] = in.readShort();
          anim[n++] = in.readShort();
        }
        in.close();
        anim[n++] = (short)(ids[i] >>> 16);
        short[] fit = new short[n];
        System.arraycopy(anim, 0, fit, 0, n);
        data[i] = fit;
        for (int f = 0; f < fit[4]; f++)
        {
          image(fit[n - 1] << 16 | fit[5 + 2 * f]);
        }
      }
      catch (IOException e)
      {
      }
    }
    return data;
  }

  private static Image image(int id)
  {
    if (images == null)
    {
      initialize();
    }
    Integer key = new Integer(id);
    Image img = (Image)images.get(key);
    if (img == null)
    {
      img = ArcadeCanvas.getImage(id);
      images.put(key, img);
    }
    return img;
  }

  /**
   * `loop` false stops on the last frame, for sprites that play once.
   */
  public SpriteSet(short[][] data, boolean loop)
  {
    this.data = data;
    this.loop = loop;
  }

  public void update(int ms)
  {
    short[] anim = data[0];
    elapsed += ms;
    while (anim[4] > 1 && elapsed >= anim[6 + 2 * frame])
    {
      elapsed -= anim[6 + 2 * frame];
      if (frame < anim[4] - 1)
      {
        ++frame;
      }
      else if (loop)
      {
        frame = 0;
      }
      else
      {
        elapsed = 0;
        break;
      }
    }
  }

  /**
   * Draws the current frame with its pivot at (x, y).
   */
  public void paint(Graphics g, int x, int y)
  {
    short[] anim = data[0];
    if (anim[4] > 0)
    {
      g.drawImage(frameImage(0, frame), x - anim[0], y - anim[1], Graphics.TOP | Graphics.LEFT);
    }
  }

  private Image frameImage(int animation, int index)
  {
    short[] anim = data[animation];
    return image(anim[anim.length - 1] << 16 | anim[5 + 2 * index]);
  }

  /**
   * The first frame of the normal, focused and disabled animations, as the image list of a menu
   * item: a sprite with fewer animations repeats its last one, and the fourth image (a switched
   * off option) is the disabled one.
   */
  public Image[] images()
  {
    Image[] list = new Image[4];
    for (int i = 0; i < 4; i++)
    {
      list[i] = frameImage(Math.min(Math.min(i, 2), data.length - 1), 0);
    }
    return list;
  }

  public int getWidth()
  {
    return data[0][2];
  }

  public int getHeight()
  {
    return data[0][3];
  }

  public int getPivotX()
  {
    return data[0][0];
  }
}
