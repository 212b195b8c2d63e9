package evdator.actions.importgeom;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javafx.stage.FileChooser;

import thunderheadeng.gui.wizard.AWizardCard;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.Pair;

import evdator.EvdatorApp;
import thunderheadeng.util.CancelledException;
import evdator.data.GeomComposite;
import evdator.data.IMerlinObj;
import evdator.data.EvdatorData;

/**
 * Interface for importing various types of data into one or more MERLinObjs. The imported geometry
 * is returned under a single root node; additional objects can be returned together with the
 * composite they should be added to.
 */
public interface IImporter {

    /**
     * Filters offered in the file chooser. Their extensions also decide which importer handles a
     * chosen file.
     */
    FileChooser.ExtensionFilter[] getFileFilters();

    /**
     * Fills in defaults once per importer and extension pair. Import caches the result and reuses
     * it for later imports.
     */
    void initDefaultOptions(EvdatorData md, String ext, IPropertySet options);

    /**
     * First wizard page for this importer. A null result skips straight to the location page.
     */
    AWizardCard<IPropertySet> getCard(IPropertySet options);

    /**
     * Returns the imported geometry under one root. Throwing CancelledException ends the import
     * without an error message.
     */
    Result read(EvdatorApp app, String fn, IPropertySet options) throws IOException, CancelledException;

    /** called after calling read() or the wizard, to allow for cleanup */
    void cleanup(IPropertySet options);

    class Result {
        /**
         * Shared empty result. Its root is a single instance, so callers must not add objects to
         * it.
         */
        public static final Result EMPTY = new Result(new GeomComposite<>(""));

        public final GeomComposite<?> root;
        public final List<Pair<GeomComposite<?>, IMerlinObj>> additionalObjs;

        public Result(GeomComposite<?> importedGeomRoot, Pair<GeomComposite<?>, IMerlinObj>... additionalNodes) {
            root = importedGeomRoot;
            // Copied into a mutable list, so callers may append more objects after construction.
            additionalObjs = new ArrayList<>(Arrays.asList(additionalNodes));
        }
    }
}
