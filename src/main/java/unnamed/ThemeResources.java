/*
 * Holds a lazily created single instance that maps theme names to colour codes and images. On
 * construction, the colour table from Theme is parsed into Integer values and the image name to
 * path table is filled. Images are loaded on first request and cached in the same table as the
 * colours. Scaled copies are cached separately, per requested size.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Image;

public final class ThemeResources implements Theme {
    /**
     * Holds both Integer colours and Image objects keyed by name, so getColorCode and
     * getCachedImage cast, and a name of the wrong kind throws ClassCastException.
     */
    private Hashtable images = new Hashtable();
    private Hashtable scaledImages;
    private Hashtable imagePaths = new Hashtable();
    private static ThemeResources instance;
    public static Class instanceClass;

    private ThemeResources() {
        this.loadTables();
    }

    /**
     * instance is checked again inside the lock, so two threads racing on first use still build
     * just one instance.
     */
    public static final ThemeResources getInstance() {
        if (instance == null) {
            Class lockClass;
            if (instanceClass == null) {
                // The lock is this class.
                lockClass = ThemeResources.class;
                instanceClass = lockClass;
            } else {
                lockClass = instanceClass;
            }

            synchronized (lockClass) {
                if (instance == null) {
                    instance = new ThemeResources();
                }
            }
        }

        return instance;
    }

    /**
     * Returns -1 for an unknown name.
     */
    public final int getColorCode(String colorName) {
        Integer colorCode = (Integer) this.images.get(colorName);
        return colorCode != null ? colorCode.intValue() : -1;
    }

    public final Image loadImage(String imageName) {
        return this.loadFromPath(imageName);
    }

    public final Image getCachedImage(String imageName) {
        return (Image) this.images.get(imageName);
    }

    /**
     * The key packs width into the high 16 bits and height into the low 16: "logo" at 40 by 30
     * gives "logo_2621470". A missing image is not cached, so it is tried again on the next call.
     */
    public final Image getScaledImage(String imageName, int width, int height) {
        String cacheKey = new StringBuffer(imageName).append("_")
                .append(width << 16 | height & '\uffff').toString();
        Image scaledImage = null;
        if (this.scaledImages == null) {
            this.scaledImages = new Hashtable();
        } else {
            scaledImage = (Image) this.scaledImages.get(cacheKey);
        }

        if (scaledImage == null) {
            Image originalImage = this.loadImage(imageName);
            // An image already at the exact size is cached as is. Otherwise it is passed to
            // downscaleImage. Mended: a missing image went there too and threw
            // NullPointerException; it now gives null, which the caller checks for.
            if (originalImage != null && originalImage.getWidth() == width
                    && originalImage.getHeight() == height) {
                scaledImage = originalImage;
                this.scaledImages.put(cacheKey, scaledImage);
            } else if (originalImage != null) {
                scaledImage = ImageDownscaler.downscaleImage(originalImage, width, height);
                this.scaledImages.put(cacheKey, scaledImage);
            }
        }

        return scaledImage;
    }

    public final void putImage(String imageName, Image image) {
        this.images.put(imageName, image);
    }

    public final void removeImage(String imageName) {
        this.images.remove(imageName);
    }

    /**
     * The cache is checked first. Otherwise the path is looked up and loaded through ImageUtil,
     * and only a non-null image is cached.
     */
    private Image loadFromPath(String imageName) {
        Image image;
        if ((image = (Image) this.images.get(imageName)) == null) {
            String path;
            if ((image = ImageUtil.loadImage(path = (String) this.imagePaths.get(imageName))) != null) {
                this.images.put(imageName, image);
            }
        }

        return image;
    }

    /**
     * Each row is a name and a string whose first two characters are dropped before parsing the
     * rest as base 16. Rows that fail to parse are skipped without notice.
     */
    private void fillTable(Object[][] colorData, Hashtable table) {
        for (int i = 0; i < colorData.length; ++i) {
            try {
                String hexColor = (String) colorData[i][1];
                table.put((String) colorData[i][0], Integer.valueOf(hexColor.substring(2), 16));
            } catch (Exception e) {
            }
        }

    }

    /**
     * Colours go straight into the image cache table; image paths are only recorded, and loading
     * waits until first use.
     */
    private void loadTables() {
        this.fillTable(Theme.colorStrings, this.images);

        for (int i = 0; i < Theme.imageNames.length; ++i) {
            try {
                String imageName = (String) Theme.imageNames[i][0];
                this.imagePaths.put(imageName, Theme.imageNames[i][1]);
            } catch (Exception e) {
            }
        }

    }

    /**
     * Turns the checked ClassNotFoundException into a NoClassDefFoundError.
     */
    public static final Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
