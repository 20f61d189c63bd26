/*
 * Shrinks ARGB pixels by averaging rectangular blocks of the source, one block per destination
 * pixel, taken either from an int array or from an Image. Blocks are ceil(source / destination)
 * wide and high. Their start positions advance by an integer step plus a carried remainder, so the
 * first block starts at 0 and the last ends at the source edge. Destination sizes below 1 throw
 * IllegalArgumentException.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class ImageDownscaler implements Theme {
   /**
    * Constructing an instance only triggers a read of BrowserSettings.
    */
   public ImageDownscaler() {
      BrowserSettings.readSettings();
   }

   /**
    * The alpha argument is used as the row stride into src, so it must be the source row width.
    * Example: srcW 11 and dstW 3 give blockW 4, stepX 3 and remX 1. x runs 0, then 3, then 7 once
    * the remainder carries, and the last block covers columns 7 to 10.
    */
   public static final int[] downscalePixels(int[] src, int alpha, int srcW, int srcH, int dstW, int dstH) throws IllegalArgumentException {
      if(dstW >= 1 && dstH >= 1) {
         int blockW = (srcW + dstW - 1) / dstW;
         int blockH = (srcH + dstH - 1) / dstH;
         // Block positions are spread evenly, carrying the division remainder
         int stepX = dstW != 1?(srcW - blockW) / (dstW - 1):0;
         int remX = dstW != 1?(srcW - blockW) % (dstW - 1):0;
         int stepY = dstH != 1?(srcH - blockH) / (dstH - 1):0;
         int remY = dstH != 1?(srcH - blockH) % (dstH - 1):0;
         int y = 0;
         int errY = 0;
         int[] result = new int[dstW * dstH];

         for(int row = 0; row < dstH; ++row) {
            int x = 0;
            int errX = 0;
            int rowBase = row * dstW;

            for(int col = 0; col < dstW; ++col) {
               result[rowBase + col] = averageBlock(src, alpha, x, y, blockW, blockH);
               x += stepX;
               if((errX += remX) >= dstW - 1) {
                  errX -= dstW - 1;
                  ++x;
               }
            }

            y += stepY;
            if((errY += remY) >= dstH - 1) {
               errY -= dstH - 1;
               ++y;
            }
         }

         return result;
      } else {
         throw new IllegalArgumentException();
      }
   }

   /**
    * Reuses one block buffer: each block is copied out with getRGB and averaged from its origin
    * with stride blockW, and the result image keeps alpha.
    */
   public static final Image downscaleImage(Image source, int destW, int destH) throws IllegalArgumentException {
      int width = source.getWidth();
      int height = source.getHeight();
      if(destW >= 1 && destH >= 1) {
         int blockW = (width + destW - 1) / destW;
         int blockH = (height + destH - 1) / destH;
         int[] block = new int[blockW * blockH];
         int stepX = destW != 1?(width - blockW) / (destW - 1):0;
         int remX = destW != 1?(width - blockW) % (destW - 1):0;
         int stepY = destH != 1?(height - blockH) / (destH - 1):0;
         int remY = destH != 1?(height - blockH) % (destH - 1):0;
         int y = 0;
         int errY = 0;
         int[] result = new int[destW * destH];

         for(int row = 0; row < destH; ++row) {
            int x = 0;
            int errX = 0;
            int rowBase = row * destW;

            for(int col = 0; col < destW; ++col) {
               source.getRGB(block, 0, blockW, x, y, blockW, blockH);
               result[rowBase + col] = averageBlock(block, blockW, 0, 0, blockW, blockH);
               x += stepX;
               if((errX += remX) >= destW - 1) {
                  errX -= destW - 1;
                  ++x;
               }
            }

            y += stepY;
            if((errY += remY) >= destH - 1) {
               errY -= destH - 1;
               ++y;
            }
         }

         return Image.createRGBImage(result, destW, destH, true);
      } else {
         throw new IllegalArgumentException();
      }
   }

   // Alpha-weighted average colour of a block; its alpha is the mean alpha over the whole block
   private static int averageBlock(int[] srcPixels, int stride, int startX, int startY, int blockW, int blockH) {
      int alphaSum = 0;
      int redSum = 0;
      int blueSum = 0;
      int greenSum = 0;
      int endX = startX + blockW;
      int endY = startY + blockH;

      for(int y = startY; y < endY; ++y) {
         int rowBase = stride * y;

         for(int x = startX; x < endX; ++x) {
            int pixel;
            int pixelAlpha;
            // Fully transparent pixels are skipped so their colour does not count, and each colour
            // channel is weighted by alpha.
            if((pixelAlpha = (pixel = srcPixels[rowBase + x]) >>> 24) != 0) {
               alphaSum += pixelAlpha;
               redSum += (pixel >> 16 & 255) * pixelAlpha;
               greenSum += (pixel >> 8 & 255) * pixelAlpha;
               blueSum += (pixel & 255) * pixelAlpha;
            }
         }
      }

      int color;
      if(alphaSum == 0) {
         color = 0;
      } else {
         // Example: a 2x2 block with two opaque red pixels and two transparent ones gives alphaSum
         // 510, red 255 and alpha 510 / 4 = 127.
         color = (alphaSum / (blockW * blockH) & 255) << 24 | (redSum / alphaSum & 255) << 16 | (greenSum / alphaSum & 255) << 8 | blueSum / alphaSum & 255;
      }

      return color;
   }
}
