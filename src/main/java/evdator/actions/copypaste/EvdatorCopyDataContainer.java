package evdator.actions.copypaste;

import java.awt.datatransfer.DataFlavor;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import thunderheadeng.gui.IDomainObject;

import evdator.Intl;
import evdator.io.EvdatorOIS;
import evdator.io.IInputStreamFeatureHandler;
import evdator.io.MerlinOOS;

/**
 * The clipboard payload of copied objects: each object with the class name of the model root it
 * was copied from. The objects are kept serialized as at copy time, so every paste reads fresh
 * copies through the features' stream handlers.
 */
public class EvdatorCopyDataContainer implements Serializable
{
    private static final long serialVersionUID = 1L;

    /**
     * A paste target asks for this flavor to get the container itself back.
     */
    public static final DataFlavor DATAFLAVOR_BINARY = new DataFlavor(EvdatorCopyDataContainer.class, Intl.intl("Evdator Objects"));

    private final int d_version;
    private final int d_numObjs;
    private final byte[] d_data;

    /**
     * @param version the model file version the objects are written with
     * @param objs the objects, each with its root class name
     */
    public EvdatorCopyDataContainer(int version, Map<IDomainObject, String> objs)
    {
        d_version = version;
        // The count is kept on its own so that toString need not read the objects back.
        d_numObjs = objs.size();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (MerlinOOS oos = new MerlinOOS(bytes))
        {
            // Keys and values go as two arrays; the map is built again after reading.
            oos.writeObject(objs.keySet().toArray());
            // The key and value arrays of one map come out in the same order, so index m pairs an
            // object with its root name; getObjs relies on that pairing.
            oos.writeObject(objs.values().toArray(new String[0]));
        }
        catch (IOException e)
        {
            // Only the serializing of an object can fail when writing to memory; that failure is
            // passed on unchecked.
            throw new IllegalStateException(e);
        }
        d_data = bytes.toByteArray();
    }

    public int getVersion()
    {
        return d_version;
    }

    /** Reads new copies of the objects. */
    public Map<IDomainObject, String> getObjs(Collection<IInputStreamFeatureHandler> handlers) throws IOException
    {
        // Each call reads the bytes again, so one payload can be pasted any number of times, each
        // time as new objects.
        try (EvdatorOIS ois = new EvdatorOIS(new ByteArrayInputStream(d_data), true, handlers))
        {
            Object[] keys = (Object[]) ois.readObject();
            String[] roots = (String[]) ois.readObject();
            // A LinkedHashMap keeps the objects in the order they were copied.
            Map<IDomainObject, String> objs = new LinkedHashMap<>();
            for (int m = 0; m < keys.length; m++)
                objs.put((IDomainObject) keys[m], roots[m]);
            return objs;
        }
        catch (ClassNotFoundException e)
        {
            throw new IOException(e);
        }
    }

    @Override
    public String toString()
    {
        return String.format(Intl.intl("%d Evdator objects"), d_numObjs);
    }
}
