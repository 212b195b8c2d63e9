package evdator.data.material;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javafx.stage.FileChooser.ExtensionFilter;

import thunderheadeng.util.FileFilters;
import thunderheadeng.util.LinkedIdentityHashMap;

import evdator.data.Composite;
import evdator.data.IMerlinObj;
import evdator.feature.props.PropertyDefs;

/**
 * The materials of the model. Global materials come from the library folder "materials" in the
 * install folder's lib, one material file each, and stay when the model is reset; the others
 * are local to the model.
 */
public class MaterialDB extends Composite<Material> implements Iterable<Material>
{
    private static final long serialVersionUID = 1L;

    public static final PropertyDefs<MaterialDB> PROP_TYPES = new PropertyDefs<>(MaterialDB.class,
            Composite.PROP_TYPES, null);

    /** Extension of the material files in the library. */
    public static final String EXT = ".xml";

    private final transient File d_dir;
    /** Global materials, with the name of their file in the library. */
    private transient Map<Material, String> d_files = new LinkedIdentityHashMap<>();

    /**
     * @param libDir the install folder's lib, which holds the library folder; null for no library.
     */
    public MaterialDB(File libDir, String name)
    {
        super(name);
        // A null d_dir means no library: scan does nothing, importToDB fails and no file is
        // written or deleted.
        d_dir = libDir == null ? null : new File(libDir, "materials");
    }

    private void readObject(java.io.ObjectInputStream in) throws IOException, ClassNotFoundException
    {
        in.defaultReadObject();
        // d_files is transient, so after deserialization it starts empty and no material counts as
        // global until scan or loadFrom fills it.
        d_files = new LinkedIdentityHashMap<>();
    }

    @Override
    protected PropertyDefs<MaterialDB> getPropertyDefs()
    {
        return PROP_TYPES;
    }

    /** Loads every material file of the library that is not loaded yet, as a global material. */
    public void scan()
    {
        if (d_dir == null || !d_dir.isDirectory())
            return;
        // The extension check ignores case; sorting makes the materials load in a fixed order.
        String[] names = d_dir.list((dir, fn) -> fn.toLowerCase().endsWith(EXT));
        Arrays.sort(names);
        List<Material> found = new ArrayList<>();
        for (String fn : names)
        {
            // Files already loaded are skipped, so scan can run again and only adds new files.
            if (d_files.containsValue(fn))
                continue;
            try
            {
                Material mat = Material.load(d_dir, fn);
                d_files.put(mat, fn);
                found.add(mat);
            }
            catch (IOException | RuntimeException ex)
            {
                // A file that cannot be read is reported and skipped; the other files still load.
                System.err.println("Material file not read: " + new File(d_dir, fn) + ": " + ex);
            }
        }
        // The materials found are added together after the loop.
        addAll(found);
    }

    /** The materials, in order (the material dialog lists them). */
    @Override
    public Iterator<Material> iterator()
    {
        return getMembers(Material.class).iterator();
    }

    /** Global materials are kept in the library; they are not part of the model alone. */
    public boolean isPermanent(Material mat)
    {
        return d_files.containsKey(mat);
    }

    public boolean isLocal(Material mat)
    {
        return !isPermanent(mat);
    }

    /**
     * Removes the material; a global one also leaves the library, its file deleted if deleteFile.
     */
    public Boolean remove(Material mat, boolean deleteFile)
    {
        boolean removed = remove(mat);
        // The library entry is dropped whether or not the material was a member.
        String fn = d_files.remove(mat);
        // The file is deleted only for a global material and only when deleteFile is set.
        if (fn != null && deleteFile && d_dir != null)
            new File(d_dir, fn).delete();
        return removed;
    }

    /** Adds the material to the library as a file, making it global. */
    public void importToDB(Material mat) throws IOException
    {
        if (d_dir == null)
            throw new IOException("No material library.");
        if (isPermanent(mat))
        {
            updateFile(mat);
            return;
        }
        d_dir.mkdirs();
        // Characters other than word characters, hyphens and spaces become underscores, so
        // "Brick/Red" gives "Brick_Red.xml"; a name left empty becomes "material".
        String base = mat.getName().replaceAll("[^\\w\\- ]", "_").trim();
        if (base.isEmpty())
            base = "material";
        String fn = base + EXT;
        // An existing file is never overwritten: with "Brick.xml" taken the name becomes
        // "Brick_2.xml", then "Brick_3.xml".
        for (int m = 2; new File(d_dir, fn).exists(); m++)
            fn = base + "_" + m + EXT;
        // The file is saved before the material is recorded as global, so a failed save leaves it
        // local.
        mat.save(d_dir, fn);
        d_files.put(mat, fn);
    }

    /** Writes a global material back to its file; local materials have none. */
    public void updateFile(Material mat) throws IOException
    {
        String fn = d_files.get(mat);
        if (fn != null && d_dir != null)
            mat.save(d_dir, fn);
    }

    /** Image files a material can be made of. */
    public ExtensionFilter[] getFileFilters()
    {
        return new ExtensionFilter[] {FileFilters.EXT_FILTER_PNG, FileFilters.EXT_FILTER_JPEG_ALL,
            FileFilters.EXT_FILTER_GIF, FileFilters.EXT_FILTER_BMP, FileFilters.EXT_FILTER_TIFF,
            FileFilters.EXT_FILTER_TARGA};
    }

    /** Drops the local materials; the global ones stay. */
    public void reset()
    {
        // Copied to a list first, since removing changes the composite being read.
        removeAll(new ArrayList<>(flatten(Material.class, this::isLocal)));
    }

    /**
     * Takes the materials of a loaded model in place of the local ones. A loaded copy of a global
     * material takes that material's place, so the loaded model keeps referring to its own copy.
     */
    public void loadFrom(MaterialDB db)
    {
        // Updates stay paused for the whole swap and resume only at the end.
        pauseUpdates();
        // Local materials go first; the globals stay so loaded copies can be matched to them.
        reset();
        // Iterates a copy of the loaded members.
        for (IMerlinObj obj : new ArrayList<>(db.getMembers()))
        {
            // Members already here are skipped.
            if (contains(obj))
                continue;
            Material global = obj instanceof Material mat ? findGlobal(mat, db) : null;
            if (global == null)
            {
                add(obj);
                continue;
            }
            // The loaded copy takes the global's position and its library file, so it becomes the
            // global material and later saves go to that file.
            int ix = indexOf(global);
            remove(global);
            insert(List.of(obj), ix);
            d_files.put((Material) obj, d_files.remove(global));
        }
        resumeUpdates();
    }

    /** A global material equal to mat that is not itself one of the loaded ones. */
    private Material findGlobal(Material mat, MaterialDB loaded)
    {
        for (Material global : d_files.keySet())
        {
            // The match must still be a member here and must not be one of the loaded materials
            // itself.
            if (contains(global) && !loaded.contains(global) && global.surrogateEquals(mat))
                return global;
        }
        return null;
    }
}
