/*
 * Wraps the MIDP Graphics of the frame image, which App's constructor stores in graphics, so
 * screens draw with static calls and a top-left anchor. saveClip and restoreClip carry one clip
 * rectangle between them in the static fields, while clipRect narrows the clip for the drawing in
 * between.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** Drawing into the off-screen frame that App shows. Colours are ARGB; the alpha is ignored. */
public final class Draw {
   public static Graphics graphics;
   /**
    * Only one clip is saved: a second saveClip before restoreClip overwrites the first, so saves
    * do not nest.
    */
   private static int clipX;
   private static int clipY;
   private static int clipWidth;
   private static int clipHeight;

   public static void fillRect(int x, int y, int width, int height, int color) {
      graphics.setColor(color & 0xFFFFFF);
      graphics.fillRect(x, y, width, height);
   }

   public static void drawLine(int x1, int y1, int x2, int y2, int color) {
      graphics.setColor(color & 0xFFFFFF);
      graphics.drawLine(x1, y1, x2, y2);
   }

   public static void drawImage(Image image, int x, int y) {
      graphics.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
   }

   // draws the width x height part of image at sourceX, sourceY to x, y
   public static void drawRegion(Image image, int x, int y, int sourceX, int sourceY, int width, int height, int transform) {
      graphics.drawRegion(image, sourceX, sourceY, width, height, transform, x, y, Graphics.TOP | Graphics.LEFT);
   }

   public static int imageWidth(Image image) {
      return image.getWidth();
   }

   public static int imageHeight(Image image) {
      return image.getHeight();
   }

   // draws in the current colour
   public static void drawText(String text, int x, int y) {
      graphics.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
   }

   public static void saveClip() {
      clipX = graphics.getClipX();
      clipY = graphics.getClipY();
      clipWidth = graphics.getClipWidth();
      clipHeight = graphics.getClipHeight();
   }

   public static void clipRect(int x, int y, int width, int height) {
      // Intersects with the current clip, so it can only shrink it; restoreClip is the only way
      // back here.
      graphics.clipRect(x, y, width, height);
   }

   public static void restoreClip() {
      graphics.setClip(clipX, clipY, clipWidth, clipHeight);
   }
}
