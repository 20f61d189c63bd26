/*
 * Imports bookmark files found under a directory tree. The constructor first checks for a file
 * named like 100_*.bmk anywhere in the tree, and does nothing else if none exists. Otherwise it
 * collects every file whose name contains bmk, sorts the paths by file name and parses them in
 * that order. Each file's binary record yields a URL, a title, an optional icon and a folder type
 * taken from the name prefix, and these go to the HistoryStore given to the constructor. Failures
 * are logged or ignored one entry at a time, so the remaining files still load.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

public final class BookmarkLoader {
   /**
    * Receives each parsed bookmark; it is set before any file is read because all the work runs
    * inside the constructor.
    */
   private HistoryStore callback;

   public BookmarkLoader(String root, HistoryStore callback) {
      this.callback = callback;
      if(this.containsBookmark100(root)) {
         Vector files = new Vector();
         this.collectBookmarkFiles(root, files);
         String[] items = this.vectorToArray(files);
         // Only the last path segment is compared, so /b/10_x.bmk sorts before /a/20_y.bmk.
         if(items.length > 1) {
            // Sort by file name, ignoring the directory part
            Comparator cmp = new Comparator() {
               public final int compare(Object first, Object second) {
                  String sa = this.basename((String)first);
                  String sb = this.basename((String)second);
                  return sa.compareTo(sb);
               }

               private String basename(String path) {
                  return path.substring(path.lastIndexOf(47) + 1);
               }
            };
            int high = items.length - 1;
            ObjectSorter.sort(items, 0, high, cmp);
         }

         this.readBookmarkFiles(items);
      }

   }

   /**
    * Depth-first walk that adds matching paths to result. Child paths are root plus the listed
    * name, and listed directories carry a trailing slash, so root must end with one.
    */
   private void collectBookmarkFiles(String root, Vector result) {
      FileConnection dir = null;

      try {
         Enumeration entries = (dir = (FileConnection)Connector.open(root, 1)).list("*", true);

         while(entries.hasMoreElements()) {
            String entry = (String)entries.nextElement();
            int number;
            boolean localService = false;
            // Entries numbered 60_ to 99_ are local service folders and are skipped. Mended: names
            // such as "ab_x" or shorter than 3 characters threw out of the loader; they are kept.
            try {
               // The check covers files and folders alike: 75_news is skipped, while 59_news and
               // 100_x are kept, the last because index 2 holds no underscore.
               localService = entry.charAt(2) == 95 && (number = Integer.parseInt(entry.substring(0, 2))) >= 60 && number <= 99;
            } catch (RuntimeException e) {
            }
            if(!localService) {
               String child = root + entry;
               FileConnection fc = null;

               try {
                  // Other entries are kept when bmk appears anywhere in the name, not only as the
                  // extension.
                  if((fc = (FileConnection)Connector.open(child, 1)).isDirectory()) {
                     this.collectBookmarkFiles(child, result);
                  } else if(fc.getName().indexOf("bmk") > -1) {
                     result.addElement(child);
                  }
               } catch (Exception e) {
                  System.out.println("Bookmarks.getFilesInDirectry: " + child + ": got exception: " + e);
               } finally {
                  this.closeConnection(fc);
               }
            }
         }

         // The finally block still closes the directory after this return. An IOException while
         // opening or listing ends the walk quietly with what was collected so far, and a
         // SecurityException is only logged.
         return;
      } catch (IOException e) {
         ;
      } catch (SecurityException e) {
         System.out.println("Bookmarks.getFilesInDirectory() error: " + e.getMessage());
      } finally {
         this.closeConnection(dir);
      }

   }

   /**
    * Stops at the first entry starting with 100_ and ending with .bmk, at any depth; unlike the
    * collector, it does not skip the 60_ to 99_ entries. A failure leaves whatever was found so
    * far.
    */
   private boolean containsBookmark100(String root) {
      FileConnection dir = null;
      boolean found = false;

      try {
         Enumeration entries = (dir = (FileConnection)Connector.open(root, 1)).list("*", true);

         while(entries.hasMoreElements() && !found) {
            String entry = (String)entries.nextElement();
            if(entry.startsWith("100_") && entry.endsWith(".bmk")) {
               found = true;
            } else {
               FileConnection fc = null;
               String child = root + entry;

               try {
                  if((fc = (FileConnection)Connector.open(child, 1)).isDirectory()) {
                     found = this.containsBookmark100(child);
                  }
               } catch (Exception e) {
                  System.out.println("Bookmarks.contain100bmkInDirectory: " + child + ": got exception: " + e);
               } finally {
                  this.closeConnection(fc);
               }
            }
         }

         return found;
      } catch (IOException e) {
         ;
      } catch (SecurityException e) {
         System.out.println("Bookmarks.contain100bmkInDirectory() error: " + e.getMessage());
      } finally {
         this.closeConnection(dir);
      }

      return found;
   }

   /**
    * Ignores null and swallows every exception, so calls from finally blocks never throw.
    */
   private void closeConnection(FileConnection fc) {
      try {
         if(fc != null) {
            ((Connection)fc).close();
         }
      } catch (Exception e) {
         ;
      }

   }

   private void readBookmarkFiles(String[] files) {
      int count = files.length;

      for(int i = 0; i < count; ++i) {
         String path = files[i];
         FileConnection fc = null;

         try {
            fc = (FileConnection)Connector.open(path, 1);
            this.parseBookmark(fc.getName(), fc.openInputStream());
         } catch (Exception e) {
            System.out.println("Bookmarks.getFilesInDirectory() bookmark file reading failed: " + e.getMessage());
         } finally {
            this.closeConnection(fc);
         }
      }

   }

   private String[] vectorToArray(Vector files) {
      String[] array = new String[files.size()];

      int i;
      for(i = 0; i < array.length; ++i) {
         array[i] = (String)files.elementAt(i);
      }

      return array;
   }

   private void deliverBookmark(String url, String title, byte[] icon, String folderType) {
      // Mended: title and url were passed the wrong way round.
      this.callback.addEntryFull(title, url, 0, icon, -1, false, folderType, 0L);
   }

   /**
    * Header layout: a byte; a varint, followed by another varint when it is zero; a varint; a
    * varint length and that many skipped bytes; one byte and seven skipped bytes. The URL follows,
    * then five skipped bytes and the title. Any EOF up to this point makes the caller log the
    * error and drop the file.
    */
   private void parseBookmark(String filename, InputStream in) throws IOException {
      this.readByte(in);
      if(this.readVarInt(in) == 0) {
         this.readVarInt(in);
      }

      this.readVarInt(in);
      int strLen = this.readVarInt(in);

      for(int i = 0; i < strLen; ++i) {
         this.readByte(in);
      }

      this.readByte(in);
      in.skip(7L);
      String url = this.readFixedString(in, 128);
      in.skip(5L);
      String title = this.readNullTerminated(in);
      if("".equals(title)) {
         title = " ";
      }

      byte[] icon = null;

      // The icon section is optional: any IOException here is swallowed and the bookmark is
      // delivered with a null icon.
      try {
         in.skip(4L);
         this.readNullTerminated(in);
         in.skip(1L);
         int tag = this.readByte(in);
         // Tag 195 is followed by the icon length and the icon bytes
         if(tag == 195) {
            int iconLen = this.readVarInt(in);
            icon = new byte[iconLen];
            in.read(icon, 0, iconLen);
         }
      } catch (IOException e) {
         ;
      }

      in.close();
      this.deliverBookmark(url, title, icon, this.getFolderType(filename));
   }

   /**
    * Each byte becomes one char in U+0000 to U+00FF, with no UTF-8 decoding; EOF before the zero
    * byte throws.
    */
   private String readNullTerminated(InputStream in) throws IOException {
      StringBuffer sb = new StringBuffer();

      while(true) {
         int ch;
         if((ch = in.read()) == -1) {
            throw new IOException("Unexpected EOF");
         }

         if(ch == 0) {
            return sb.toString();
         }

         sb.append((char)ch);
      }
   }

   /**
    * Keeps at most maxLen bytes but reads on to the zero byte. Example: 130 non-zero bytes then 0
    * give i = 130, and min(130, 128) = 128 bytes are decoded; the other two are dropped.
    */
   private String readFixedString(InputStream in, int maxLen) throws IOException {
      byte[] buf = new byte[maxLen];
      int i = 0;

      while(true) {
         int ch;
         if((ch = in.read()) == -1) {
            throw new IOException("Unexpected EOF");
         }

         if(ch == 0) {
            return new String(buf, 0, Math.min(i, maxLen), "UTF-8");
         }

         if(i < maxLen) {
            buf[i] = (byte)ch;
         }

         ++i;
      }
   }

   private int readByte(InputStream in) throws IOException {
      int ch;
      if((ch = in.read()) == -1) {
         throw new IOException("Unexpected EOF");
      } else {
         return ch;
      }
   }

   /**
    * Big-endian base-128: each byte adds its low seven bits, and a set high bit means more bytes
    * follow. Example: 0x81 0x05 gives (1 << 7) | 5 = 133.
    */
   private int readVarInt(InputStream in) throws IOException {
      int result = 0;

      int b;
      do {
         b = this.readByte(in);
         result = result << 7 | b & 127;
      } while((b & 128) != 0);

      return result;
   }

   /**
    * The exact prefixes 100_, 10_, 20_ and 30_ are tested first. Any other two digits plus an
    * underscore map by range, so 45_a.bmk gives oprsvc and 75_a.bmk gives localservices. Shorter
    * names, non-numeric prefixes and other numbers give null.
    */
   private String getFolderType(String filename) {
      if(filename != null && filename.length() >= 3) {
         if(filename.startsWith("100_")) {
            return "oprfolder";
         }

         if(filename.startsWith("10_")) {
            return "opr1";
         }

         if(filename.startsWith("20_")) {
            return "nokiap";
         }

         if(filename.startsWith("30_")) {
            return "opr2";
         }

         try {
            if(filename.charAt(2) == 95) {
               int number;
               if((number = Integer.parseInt(filename.substring(0, 2))) >= 31 && number <= 59) {
                  return "oprsvc";
               }

               if(number >= 60 && number <= 99) {
                  return "localservices";
               }
            }
         } catch (Exception e) {
            ;
         }

         return null;
      }

      return null;
   }

}
