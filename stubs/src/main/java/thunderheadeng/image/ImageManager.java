package thunderheadeng.image;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

/** Loads images from files with javax.imageio and keeps them while memory allows. */
public final class ImageManager
{
    private static final Map<String, SoftReference<Image>> s_cache = new HashMap<>();

    private ImageManager() {}

    /** The image of the file, or null when it can not be read. */
    public static synchronized IImage getImage(String path)
    {
        SoftReference<Image> ref = s_cache.get(path);
        Image img = ref != null ? ref.get() : null;
        if (img != null)
            return img;
        try
        {
            BufferedImage bi = ImageIO.read(new File(path));
            if (bi == null)
                return null;
            img = new Image(bi, path);
            s_cache.put(path, new SoftReference<>(img));
            return img;
        }
        catch (IOException e)
        {
            return null;
        }
    }

    /**
     * The image of the file converted to the given number of color channels (3: RGB, 4: RGB with
     * alpha; others: as stored); no load flags are defined. Null when it can not be read.
     */
    public static IImage getImage(String path, int channels, int flags)
    {
        IImage full = getImage(path);
        if (!(full instanceof Image img) || (channels != 3 && channels != 4))
            return full;
        BufferedImage bi = img.getImage();
        int type = channels == 3 ? BufferedImage.TYPE_INT_RGB : BufferedImage.TYPE_INT_ARGB;
        if (bi.getType() == type)
            return img;
        BufferedImage conv = new BufferedImage(bi.getWidth(), bi.getHeight(), type);
        Graphics2D g = conv.createGraphics();
        g.drawImage(bi, 0, 0, null);
        g.dispose();
        return new Image(conv, path);
    }
}
