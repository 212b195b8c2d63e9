package thunderheadeng.image;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import javax.imageio.ImageIO;

/** A raster image read from a file; saved with the model as PNG data. */
public class Image implements IImage, Serializable
{
    private static final long serialVersionUID = 1L;

    private final String d_filename;
    private transient BufferedImage d_image;

    public Image(BufferedImage image, String filename)
    {
        d_image = image;
        d_filename = filename;
    }

    @Override
    public String getFilename()
    {
        return d_filename;
    }

    @Override
    public boolean isValid()
    {
        return d_image != null;
    }

    public int getWidth()
    {
        return d_image.getWidth();
    }

    public int getHeight()
    {
        return d_image.getHeight();
    }

    public BufferedImage getImage()
    {
        return d_image;
    }

    private void writeObject(ObjectOutputStream out) throws IOException
    {
        out.defaultWriteObject();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        if (d_image != null)
            ImageIO.write(d_image, "png", bytes);
        out.writeInt(bytes.size());
        bytes.writeTo(out);
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
    {
        in.defaultReadObject();
        byte[] data = new byte[in.readInt()];
        in.readFully(data);
        d_image = data.length == 0 ? null : ImageIO.read(new ByteArrayInputStream(data));
    }
}
