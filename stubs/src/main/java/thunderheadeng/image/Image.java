package thunderheadeng.image;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import javax.imageio.ImageIO;

/** A raster image; saved with the model as PNG data. */
public class Image implements IImage, Serializable
{
    private static final long serialVersionUID = 1L;

    private transient BufferedImage d_image;

    public Image(BufferedImage image)
    {
        d_image = image;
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
        ImageIO.write(d_image, "png", bytes);
        out.writeInt(bytes.size());
        bytes.writeTo(out);
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
    {
        in.defaultReadObject();
        byte[] data = new byte[in.readInt()];
        in.readFully(data);
        d_image = ImageIO.read(new ByteArrayInputStream(data));
        if (d_image == null)
            throw new IOException("Unreadable image data");
    }
}
