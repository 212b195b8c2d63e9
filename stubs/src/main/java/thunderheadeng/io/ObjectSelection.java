package thunderheadeng.io;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.UncheckedIOException;

/**
 * Clipboard contents made of a serialized object: it is written when the selection is made, and
 * every paste reads a fresh copy. A text form is offered as plain text.
 */
public class ObjectSelection implements Transferable
{
    private final byte[] d_bytes;
    private final String d_text;
    private final DataFlavor d_flavor;

    public ObjectSelection(Serializable obj, String text, DataFlavor flavor)
    {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try (ObjectOutputStream oos = new ObjectOutputStream(bos))
        {
            oos.writeObject(obj);
        }
        catch (IOException e)
        {
            throw new UncheckedIOException(e);
        }
        d_bytes = bos.toByteArray();
        d_text = text;
        d_flavor = flavor;
    }

    @Override
    public DataFlavor[] getTransferDataFlavors()
    {
        return new DataFlavor[] { d_flavor, DataFlavor.stringFlavor };
    }

    @Override
    public boolean isDataFlavorSupported(DataFlavor flavor)
    {
        return d_flavor.equals(flavor) || DataFlavor.stringFlavor.equals(flavor);
    }

    @Override
    public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException
    {
        if (DataFlavor.stringFlavor.equals(flavor))
            return d_text;
        if (!d_flavor.equals(flavor))
            throw new UnsupportedFlavorException(flavor);
        try (ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(d_bytes)))
        {
            return ois.readObject();
        }
        catch (ClassNotFoundException e)
        {
            throw new IOException(e);
        }
    }
}
