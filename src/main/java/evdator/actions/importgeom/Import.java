/*
 * Lets the user pick a file, chooses a registered importer by the file's extension, runs a wizard
 * for options and loads the result into the model. Options are cached per importer and extension,
 * so earlier wizard choices come back next time. A WhereCard placed before the importer's own card
 * chooses between a new model and the current one. open then reads the file and adds its geometry,
 * newly used materials and extra objects as one undo step. Warnings collected in the options are
 * shown afterwards, and the finally block runs both cleanups.
 */
package evdator.actions.importgeom;

import static evdator.Intl.intl;

import java.awt.Dimension;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javafx.stage.FileChooser;

import javax.swing.Icon;

import thunderheadeng.cad.in.CadImportUI;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.WarningDlg;
import thunderheadeng.gui.guiButtonGroup;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiJFXFileChooser;
import thunderheadeng.gui.guiRadioButton;
import thunderheadeng.gui.wizard.AWizardCard;
import thunderheadeng.gui.wizard.WizardDlg;
import thunderheadeng.io.FilenameManager;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.IdentityHashSet;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Pair;
import thunderheadeng.util.Warning;
import thunderheadeng.util.WarningReport;

import evdator.MerlinPrefs;
import evdator.EvdatorApp;
import evdator.actions.AMerlinOp;
import thunderheadeng.util.CancelledException;
import evdator.actions.New;
import evdator.actions.UIHook;
import evdator.actions.Undo;
import evdator.data.Composite;
import evdator.data.GeomComposite;
import evdator.data.IMerlinObj;
import evdator.data.ImportedGeom;
import evdator.data.EvdatorData;
import evdator.data.material.Material;
import evdator.data.material.MaterialCache;
import evdator.gui.guiUtil;
import evdator.mv.ModelView;

public class Import extends AMerlinOp {

    /**
     * Event key sent through the model's events when an import finishes, together with the camera
     * reset.
     */
    public static final Object MODEL_IMPORTED = "Import.MODEL_IMPORTED";
    public static final Icon ICON = UIHook.loadIcon("thunderheadeng/gui/graphics/Import16.gif");

    public static final UIHook UI_HOOK = new UIHook(
        new Import(),
        intl("&Import...,-,Import File,Import File"),
        ICON
    );

    /**
     * Kept in registration order, which decides the winner when several importers list the same
     * extension.
     */
    private static final List<IImporter> s_importers;
    /**
     * Keyed by importer and extension, so each pair keeps its own settings for as long as the
     * class is loaded.
     */
    private static final Map<Pair<IImporter, String>, ImportOptions> s_cachedOptions;

    static {
        s_importers = new ArrayList<>();
        s_cachedOptions = new HashMap<>();
        registerImporter(new ImportPSM());
        registerImporter(new ImportCAD());
        registerImporter(new ImportPrj());
        // CSV import is registered only when this system property is set, to any value.
        if(System.getProperty("csvimport_enable") != null) {
            registerImporter(new ImportCSV());
        }
    }

    public static void registerImporter(IImporter importer) {
        s_importers.add(importer);
    }

    @Override
    public void run(EvdatorApp app, EvdatorData mdd) {
        List<FileChooser.ExtensionFilter> filters = new ArrayList<>();
        for(IImporter importer : s_importers) {
            filters.addAll(Arrays.asList(importer.getFileFilters()));
        }
        guiJFXFileChooser chooser = new guiJFXFileChooser(null, MerlinPrefs.get(MerlinPrefs.OPEN_DIR_PREF), null, true, true, false, filters);

        final File f = chooser.showOpenDialog();
        if(f == null)
            return;
        MerlinPrefs.set(MerlinPrefs.OPEN_DIR_PREF, f.getParent());

        String ext = FilenameManager.getExtension(f.getAbsolutePath());
        if(ext.isEmpty()) {
            String msg = intl("Could not determine file type.");
            guiDialog.showInvalidEntryMessage(app.getActiveFrame(), msg);
            return;
        }
        IImporter importer = null;
        outer:
        for(IImporter imp : s_importers) {
            for(FileChooser.ExtensionFilter filt : imp.getFileFilters()) {
                // Matching uses the pattern form; for example, "a.xyz" gives ext "xyz", which
                // matches a filter listing "*.xyz".
                if(filt.getExtensions().contains("*." + ext)) {
                    importer = imp;
                    break outer;
                }
            }
        }
        // A match is expected because the chooser was built from these same filters. Without
        // assertions, a miss simply returns.
        assert importer != null;
        if(importer == null) {
            return;
        }

        ImportOptions options = null;
        app.beginWaitCursor();
        try {
            options = s_cachedOptions.get(new Pair<>(importer, ext));
            // The first use of an importer and extension builds defaults and caches them. Later
            // uses keep the cached object and only reset it for the new file.
            if(options == null) {
                options = new ImportOptions(mdd);
                importer.initDefaultOptions(mdd, ext, options);
                s_cachedOptions.put(new Pair<>(importer, ext), options);
            }
            options.reset(f);
            // A fresh report for each run keeps warnings from an earlier import from showing
            // again.
            options.set(CadImportUI.WARNINGS, new WarningReport(Warning.class, Warning.getWarningInfoTypes(), Warning.getWarningInfoDescriptions(), 0));
            AWizardCard<IPropertySet> firstCard = importer.getCard(options);
            // After this wrap firstCard is never null, so the wizard always appears. If the
            // importer supplies no card, WhereCard finishes the wizard itself.
            firstCard = new WhereCard(firstCard,f);
            if(firstCard != null) {
                WizardDlg<ImportOptions> wizard = new WizardDlg(app.getActiveFrame(), intl("Import"), String.format(intl("Import %s"), f.getName()), firstCard);
                wizard.init(options);
                // Any result other than 1 counts as a cancel, and the finally block still cleans
                // up.
                if(wizard.doModal() != 1) {
                    return;
                }
            }
            open(app, mdd, f.getPath(), importer, options);
            WarningReport warningReport = options.get(CadImportUI.WARNINGS);
            if(!warningReport.isEmpty()) {
                new WarningDlg(app.getActiveFrame(), intl("Import Warning"), intl("Problem importing model."), options.get(CadImportUI.WARNINGS)).doModal();
            }
        }
        finally {
            if(options != null) {
                options.cleanup();
            }
            importer.cleanup(options);
            app.endWaitCursor();
        }
    }

    public static boolean open(EvdatorApp app, EvdatorData mdd, String fn, IImporter importer, ImportOptions options) {
        app.beginWaitCursor();
        try {
            // For a new model the user is first offered a save of the current one. Declining stops
            // before the file is read.
            if (options.get(ImportOptions.NEW_MODEL) && !app.promptSaveIfModified()) {
                return false;
            }
            IImporter.Result result = importer.read(app, fn, options);
            // Pruning first means an import with nothing left returns early without any undo step.
            result.root.prune();
            if (result.root.isEmpty() && result.additionalObjs.isEmpty()) {
                return true;
            }
            final Set<Material> usedMats = new IdentityHashSet<>();
            ImportUtil.getUsedMaterials(result.root.flatten(ImportedGeom.class), usedMats);
            // copy of the materials added during import, limited below to those actually used
            Set<Material> newUsedMats = new LinkedIdentityHashSet<>(((MaterialCache) options.get(ImportOptions.MAT_CACHE).get()).getAddedMaterials());
            newUsedMats.retainAll(usedMats);

            try(EvdatorData.WriteLock lock = mdd.lockWrite()) {
                Undo.begin(intl("Import"));
                if (options.get(ImportOptions.NEW_MODEL)) {
                    // The new model is created inside the same lock and undo step, before anything
                    // is added, so the imported data lands in it.
                    New.newModel(app, mdd);
                }
                if (!newUsedMats.isEmpty()) {
                    Undo.insertUndoEntry_delete(mdd, mdd.materials, newUsedMats);
                    mdd.materials.addAll(newUsedMats);
                }
                if (!result.root.isEmpty()) {
                    Undo.insertUndoEntry_delete(mdd, mdd.sceneGeom, result.root);
                    mdd.sceneGeom.add(result.root);
                }
                Collection<IMerlinObj> newSelection = new ArrayList<>();
                for (Pair<GeomComposite<?>, IMerlinObj> additionalObj : result.additionalObjs) {
                    Undo.insertUndoEntry_delete(mdd, (Composite) additionalObj.v1, additionalObj.v2);
                    ((GeomComposite) additionalObj.v1).add(additionalObj.v2);
                    newSelection.add(additionalObj.v2);
                }
                // The extra objects become the new selection, and the previous selection is
                // recorded first so undo can restore it.
                if (!newSelection.isEmpty()) {
                    Undo.insertUndoEntry_restoreSelection(mdd);
                    mdd.selection.set(newSelection);
                }
                mdd.getEvents().changed(mdd, MODEL_IMPORTED);
                mdd.getEvents().changed(mdd, ModelView.EVT_RESET_CAMERAS);
                Undo.end(mdd);
            }
        }
        catch(CancelledException e) {

        }
        catch (Exception e) {
            showError(app, fn, e);
            return false;
        }
        finally {
            app.endWaitCursor();
        }
        System.gc();
        return true;
    }

    private static void showError(EvdatorApp app, String fn, Exception e) {
        String msg = String.format(intl("Error importing %s."), fn);
        guiUtil.showError(app, intl("Import Error"), msg, e);
    }

    /**
     * First wizard card. It asks whether to import into a new model or the current one, stores the
     * answer as NEW_MODEL, and then hands over to the importer's card.
     */
    private static class WhereCard extends AWizardCard<IPropertySet> {
        private static final long serialVersionUID = -7470489699676283058L;
        private final AWizardCard<IPropertySet> d_nextCard;
        private final guiRadioButton d_newModel;
        private final guiRadioButton d_currModel;
        public WhereCard(AWizardCard<IPropertySet> nextCard, File f) {
            super(intl("Import Location"));
            d_nextCard = nextCard;

            d_newModel = new guiRadioButton(intl("Into a new model"));
            d_currModel = new guiRadioButton(intl("Into the current model"));
            new guiButtonGroup(d_newModel, d_currModel);

            GridBagHelper gb = new GridBagHelper(this, true);
            gb.addRow(intl("Where should the data be imported?"));
            gb.addIdentRow(d_newModel);
            gb.addIdentRow(d_currModel);
            gb.finalizeRows();
        }

        public Dimension getMaxCardSize() { return getMaxSizeThisOrNext(); }

        @Override
        public boolean isActionEnabled(IPropertySet data, int action) {
            // Action codes are taken as they stand: 0 is always enabled, 1 only when an importer
            // card follows, and 4 only when this is the last card.
            switch(action) {
                case 0:
                    return true;
                case 1:
                    return d_nextCard != null;
                case 4:
                    return d_nextCard == null;
                default:
                    return false;
            }
        }

        @Override
        public void initFrom(IPropertySet data) {
            // Preselects the stored choice, so a cached answer from an earlier import shows again.
            if(data.get(ImportOptions.NEW_MODEL)) {
                d_newModel.setSelected(true);
            }
            else {
                d_currModel.setSelected(true);
            }
        }

        @Override
        public void saveTo(IPropertySet data) {
            data.set(ImportOptions.NEW_MODEL, d_newModel.isSelected());
        }

        public void cancel() { }

        /**
         * Returns the importer's card, which may be null.
         */
        public AWizardCard<?> getNext() { return d_nextCard; }

    }
}
