/*
 * Writes the model's imported geometry and background images to a geometry visualization file
 * through TeciGeomWriter. Imported geometry, except objects of the BIM Space type, is wrapped in
 * the writer's object interface. DisplayRecorder also adds one group entry for each distinct
 * ancestor between the scene root and that geometry, placing groups ahead of the geometry that
 * names them as parents. Background images found anywhere in the scene are passed alongside
 * through BGWrapper. run always keeps the file; writeVis without force deletes it when there is
 * nothing to write.
 */
package evdator.actions;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import javafx.stage.FileChooser;

import javax.vecmath.Matrix4d;

import thunderheadeng.cad.bim.BIMType;
import thunderheadeng.cad.out.TeciGeomWriter;
import thunderheadeng.gui.guiJFXFileChooser;
import thunderheadeng.image.IImage;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.util.FileFilters;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.PropValue;
import thunderheadeng.util.theUtil;

import evdator.Intl;
import evdator.MerlinPrefs;
import evdator.EvdatorApp;
import evdator.data.IMerlinObj;
import evdator.data.ImportedGeom;
import evdator.data.EvdatorData;
import evdator.data.image.BGImage;
import evdator.gui.guiUtil;
import evdator.io.FileUtil;
import evdator.util.MerlinUtil;

public class WriteVis extends AMerlinOp {

    public static final UIHook UI_HOOK = new UIHook(new WriteVis(), 
            Intl.intl("Save Imported Geometry file...,-,Write Imported Geometry file"));
    
    @Override
    public void run(EvdatorApp app, EvdatorData md) {
        
        guiJFXFileChooser chooser = new guiJFXFileChooser(md.getNewFilename(FileUtil.Types.GEOM),
                MerlinPrefs.get(MerlinPrefs.OPEN_DIR_PREF), null, false, false, false,
                new FileChooser.ExtensionFilter[]{FileFilters.EXT_FILTER_GEOM});
        File f = chooser.showSaveDialog();
        if(f == null) return;
        
        MerlinPrefs.set(MerlinPrefs.OPEN_DIR_PREF, f.getParent());
        
        try {
            // force is true here, so a file is written even when the model has no geometry or
            // images.
            writeVis(md, f, true);
        } catch (IOException e) {
            guiUtil.showError(app, Intl.intl("Geom File Error"), 
                    Intl.intl("Could not create file"), e);
        }

    }
    
    /**
     * Base adapter exposing a model object to the writer: its name, its results id as the id, and
     * its parent's results id. Subclasses supply the type, display and visibility.
     */
    private static abstract class AGeomWrapper<T extends IMerlinObj> implements TeciGeomWriter.IObject {
        public final T obj;

        public AGeomWrapper(T ig) {
            this.obj = ig;
        }

        @Override
        public String getName() {
            return MerlinUtil.getName(obj);
        }

        @Override
        public long getId() {
            return obj.getResultsId();
        }

        @Override
        public long getParentId() {
            Object parent = obj.getParent();

            // Returns 0, meaning no parent group, when the parent is not a model object or is the
            // object's domain.
            if(parent instanceof IMerlinObj && parent != obj.getDomain()) {
                return ((IMerlinObj) parent).getResultsId();
            }
            return 0;
        }

        @Override
        public Collection<Integer> getFDSRepIds() {
            // No FDS representation ids are reported for these objects.
            return Collections.<Integer>emptyList();
        }
    }
    
    private static class ImportedGeomWrapper extends AGeomWrapper<ImportedGeom> {
        public ImportedGeomWrapper(ImportedGeom ig) {
            super(ig);
        }
        
        @Override
        public DisplayGeom getDisplay() {
            return obj.getDisplayGeom();
        }

        @Override
        public boolean isVisible() {
            return obj.isVisible();
        }
        
        @Override
        public TeciGeomWriter.Type getType() {
            return TeciGeomWriter.Type.GENERIC;
        }
    }
    
    /**
     * Stands in for an ancestor group: it has the GROUP type and an empty display, so it
     * contributes only hierarchy and visibility.
     */
    private static class CompositeWrapper extends AGeomWrapper<IMerlinObj> {

        public CompositeWrapper(IMerlinObj elem) {
            super(elem);
        }
        
        @Override
        public TeciGeomWriter.Type getType() {
            return TeciGeomWriter.Type.GROUP;
        }

        @Override
        public DisplayGeom getDisplay() {
            return DisplayGeom.EMPTY;
        }

        @Override
        public boolean isVisible() {
            PropValue<Boolean> visible = obj.getWithDetails(EvdatorData.VISIBILITY);
            // A uniform visibility value is used as is; otherwise the fallback isNonUniform() is
            // true, so a group with mixed member visibility is written as visible.
            return visible.orElse(visible.isNonUniform());
        }
        
    }
    
    /**
     * Keeps track of the display geom and the groups that are used while walking
     * a tree, and allows proper parent-child calculations.
     */
    private static class DisplayRecorder {
        public final Set<IMerlinObj> usedGroups = new LinkedIdentityHashSet();
        public final List<TeciGeomWriter.IObject> nonGroups = new ArrayList<>();
        
        /**
         * Adds every ancestor strictly between root and obj, outermost first, because the
         * recursive call comes before the add. Example: for root R holding G1, which holds G2,
         * which holds geometry X, the call for X recurses to G2 and then to G1, whose parent is R,
         * so the recursion stops; G1 is added, then G2. obj itself is never added, and the
         * identity set keeps a shared ancestor once. The walk also stops at a parent that is not a
         * model object.
         */
        public void recordAncestors(final Object root, IMerlinObj obj) {
            if(obj == root) return;
            
            Object parent = obj.getParent();
            if(parent instanceof IMerlinObj && parent != root) { // continue to parent
                recordAncestors(root, (IMerlinObj)parent);
                usedGroups.add((IMerlinObj)parent);
            }
        }
        
        /**
         * Ancestors of all objects are recorded before any object is converted; the objects
         * themselves go to nonGroups in collection order.
         */
        public <T extends IMerlinObj> void record(final Object root, Collection<T> objs,
                Function<T, TeciGeomWriter.IObject> convert) {
            for(IMerlinObj obj : objs) {
                recordAncestors(root, obj);
            }
            for(T obj : objs) {
                nonGroups.add(convert.apply(obj));
            }
        }
        
        /**
         * Groups come first in insertion order, and each group was added after its own parent,
         * followed by the geometry, so every parent precedes its children.
         */
        public List<TeciGeomWriter.IObject> getAllDisplays() {
            List<TeciGeomWriter.IObject> objects = new ArrayList<>(usedGroups.size() + nonGroups.size());
            objects.addAll(theUtil.map(usedGroups, CompositeWrapper::new));
            objects.addAll(nonGroups);
            return objects;
        }
        
    }
    
    /**
     * Update the FDS results vis file.
     * @param md Data
     * @param f File, should be writeable
     * @param force maintain the file even when empty
     * @return true if the file was written, false if it was deleted as empty
     * @throws IOException on error
     */
    public static boolean writeVis(EvdatorData md, File f, boolean force) throws IOException {
        DisplayRecorder displays = new DisplayRecorder();
        // Background images are gathered from the whole scene tree, while imported geometry of the
        // BIM Space type is filtered out before recording.
        Collection<BGImage> bgImages = md.sceneGeom.getDeepMembers(BGImage.class);
        Collection<BGWrapper> bgWrappers = bgImages.stream().map(BGWrapper::new).collect(Collectors.toList());
        displays.record(md.sceneGeom, md.sceneGeom.flatten(ImportedGeom.class, o -> !o.isA(BIMType.Space)), ImportedGeomWrapper::new);
        List<TeciGeomWriter.IObject> objects = displays.getAllDisplays();
        
        // With force false and nothing to write, any existing file is deleted and false is
        // returned.
        if(!force && objects.isEmpty() && bgWrappers.isEmpty()) {
            f.delete();
            return false;
        }
        
        // The display edge and face error preferences are passed to the writer as its options.
        TeciGeomWriter.writeVis(f, new TeciGeomWriter.Options(MerlinPrefs.getDouble(MerlinPrefs.DISPLAY_EDGE_ERROR),
            MerlinPrefs.getDouble(MerlinPrefs.DISPLAY_FACE_ERROR)), objects, bgWrappers);
        return true;
    }

    /**
     * Adapts a background image to the writer's interface by delegating each getter to the wrapped
     * image.
     */
    private static class BGWrapper implements TeciGeomWriter.BGImage {
        public final BGImage img;

        public BGWrapper(BGImage img) {
            this.img = img;
        }

        @Override
        public Matrix4d getLWXform() {
            return img.getLWXform();
        }

        @Override
        public float getOpacity() {
            return img.getOpacity();
        }

        @Override
        public String getName() {
            return img.getName();
        }

        @Override
        public IImage getImage() {
            return img.getImage();
        }
    };
}
