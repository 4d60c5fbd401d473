import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/** Images and data by id: image id is /id.png, data id is /id.dat, in the jar's root. */
public final class ResourceLoader {

   public static Image loadImage(int id) {
      return loadNamed(id + ".png");
   }

   // image id in the variant folder name, as /P5/11.png
   public static Image loadNamedImage(int id, String name) {
      return loadNamed(name + "/" + id + ".png");
   }

   // a missing image is null
   public static Image loadNamed(String fileName) {
      try {
         // Names are taken from the jar's root, hence the leading '/'.
         return Image.createImage("/" + fileName);
      } catch (IOException e) {
         e.printStackTrace();
         // A missing or unreadable image gives null, not an exception.
         return null;
      }
   }

   public static byte[] loadBytes(int id) {
      return readAll("/" + id + ".dat");
   }

   // the whole of a resource, or null when it is missing
   static byte[] readAll(String path) {
      InputStream in = ResourceLoader.class.getResourceAsStream(path);
      if (in == null) {
         return null;
      }

      try {
         ByteArrayOutputStream out = new ByteArrayOutputStream();
         // Read in 512-byte chunks; the result is exactly the resource's length.
         byte[] buffer = new byte[512];
         int count;
         // read returns -1 at the end of the stream.
         while ((count = in.read(buffer)) > 0) {
            out.write(buffer, 0, count);
         }

         in.close();
         return out.toByteArray();
      } catch (IOException e) {
         e.printStackTrace();
         return null;
      }
   }
}
