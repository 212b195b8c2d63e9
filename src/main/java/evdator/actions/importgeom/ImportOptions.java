package evdator.actions.importgeom;

import java.io.File;
import java.util.function.Supplier;

import thunderheadeng.cad.in.CadImportUI;
import thunderheadeng.util.PropertySet;
import thunderheadeng.util.TypedProp;
import thunderheadeng.util.TypedProps;

import evdator.data.EvdatorData;
import evdator.data.material.MaterialCache;

/**
 * The options of one importer for one file type. They are kept between imports, so the choices
 * made last are offered again; what belongs to a single import (the materials met, set by
 * {@link #reset(File)}, and the warnings, which the import sets) is dropped by {@link #cleanup()}.
 */
public class ImportOptions extends PropertySet
{
    private static final long serialVersionUID = 1L;

    /** Import into a new model instead of the current one. */
    public static final TypedProp<Boolean> NEW_MODEL = TypedProps.newProp("ImportOptions.NEW_MODEL", false);
    /** Gives the materials met during the import (a {@link MaterialCache}). */
    public static final TypedProp<Supplier<?>> MAT_CACHE = TypedProps.newProp("ImportOptions.MAT_CACHE", Supplier.class);

    public ImportOptions(EvdatorData md)
    {
    }

    /** Prepares the options for importing the given file. */
    public void reset(File f)
    {
        MaterialCache cache = new MaterialCache();
        set(MAT_CACHE, () -> cache);
    }

    /** Drops what belongs to the last import. */
    public void cleanup()
    {
        remove(MAT_CACHE);
        remove(CadImportUI.WARNINGS);
    }
}
