/*
 * Moves the geometry of the current selection up or down to a chosen Z, optionally flattening it.
 * The constructor registers for selection changes, and `update` enables the action while
 * `TransformAction` reports objects that can be transformed. `run` measures the selection's Z
 * extent, opens a modeless `SetZDialog` seeded from the previous settings, and starts point
 * picking so that a picked point's Z becomes an absolute target. Pressing OK runs a nested
 * operation that, under the write lock and in one undo step, saves the dialog properties and calls
 * `setZ`. That method applies one of three move modes and returns how many objects could not be
 * flattened. OK, cancel and close all stop point picking.
 */
package evdator.actions;

import static evdator.geom.Geometry.LENGTH_UNIT;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;

import javax.swing.JOptionPane;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.objs.IDOF;
import thunderheadeng.geometry.objs.transform.ITransform;
import thunderheadeng.geometry.objs.transform.ScaleXform;
import thunderheadeng.geometry.objs.transform.TransformInfo;
import thunderheadeng.geometry.objs.transform.TransformUtil;
import thunderheadeng.gui.AbstractDlgListener;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.Pair;
import thunderheadeng.util.PropertySet;
import thunderheadeng.util.theUtil;

import evdator.Intl;
import evdator.EvdatorApp;
import evdator.data.IMerlinObj;
import evdator.data.EvdatorData;
import evdator.data.schematics.geom.SchematicRoom;
import evdator.geom.IMerlinGeomSrc;
import evdator.gui.SetZDialog;
import evdator.mv.ModelView;
import evdator.mv.tools.IPointPickListener;
import evdator.mv.tools.ZPickListener;

/**
 * Action to set Z.
 * 
 */
@SuppressWarnings("synthetic-access")
public class SetZAction extends AMerlinOp implements IEventObserver
{
    /**
     * Builds an instance when the class loads, so the constructor's selection registration and
     * first `update` happen at that point.
     */
    public static final UIHook UI_HOOK = new UIHook(new SetZAction(), Intl.intl("Set Z..."));
    
    /**
     * Dialog properties saved on the last OK and used to fill the next dialog; while null, `run`
     * builds defaults of an absolute move to the selection's lowest Z.
     */
    private IPropertySet d_lastProps = null;

    public SetZAction()
    {
        /*
         * Register to listen for changes in selection set, set enabled state.
         */
        SelectionObserver.add(this, IMerlinGeomSrc.class);
        // Sets the enabled state from the selection as it is now, instead of waiting for the first
        // selection event.
        update(null);
    }

    @Override
    public void update(Events events)
    {
        EvdatorData md = EvdatorApp.getApp().getData();
        setEnabled(!TransformAction.getValidObjs(md).isEmpty());
    }

    @Override
    public void run(EvdatorApp app, EvdatorData md)
    {
        ModelView mv = app.getModelView();

        // Find out where the selected objects are spatially.
        boolean anyHasHeight = false;
        // Captured as final, so the OK handler transforms the objects that were selected when the
        // dialog opened, not those selected when OK is pressed.
        final Collection<IMerlinObj> transformObjs = TransformAction.getValidObjs(md);
        AABox bounds = new AABox();
        for (IMerlinGeomSrc obj : TransformAction.getGeom(md, transformObjs)) {
            AABox geomBounds = obj.getGeom().getBoundingBox(new AABox());
            // Becomes true only when some single geometry has distinct minimum and maximum Z. Two
            // flat slabs at z=0 and z=3 give overall bounds 0..3 but leave this false.
            anyHasHeight = anyHasHeight || geomBounds.getMinZ() != geomBounds.getMaxZ();
            bounds.add(geomBounds);
        }
        // With no geometry the box never becomes valid, and the dialog shows 0 to 0.
        double minz = (bounds.isValid() ? bounds.getMinZ() : 0);
        double maxz = (bounds.isValid() ? bounds.getMaxZ() : 0);
        
        /*
         * Create model-less dialog for getting user input.
         */
        final SetZDialog dlg = new SetZDialog(app.getMainFrame(), new UnitDouble(minz, LENGTH_UNIT), new UnitDouble(maxz, LENGTH_UNIT), anyHasHeight);

        /*
         * Create listener for the user to pick a point whose Z becomes the absolute target location.
         */
        IPointPickListener pickListener = new ZPickListener() {
        
            final Set<UnitDouble> pickedHeights = new HashSet<>();
        
            @Override
            public void pointPicked(IMerlinGeomSrc source, UnitPoint3D p)
            {
                // Saving first keeps the user's other entries, such as flatten and offsets, so
                // reloading replaces only the move option and the target Z.
                final IPropertySet props = dlg.save();
                /*
                 * Pick point
                 */
                props.set(SetZDialog.PROP_MOVE_OPTION, SetZDialog.MoveOption.MOVE_ABS);
                props.set(SetZDialog.PROP_MOVE_TO_LOCATION, p.zu());

                dlg.load(props);
            }
        
            @Override
            public void stopPicking()
            {
            }
        };

        /*
         * Get initial property values for the dialog.
         */
        IPropertySet initProps;
        // Reuses the whole previous setting, including move option and flatten choice, rather than
        // deriving a target from the current selection.
        if (d_lastProps != null) {
            initProps = d_lastProps;
        }
        else {
            initProps = new PropertySet();
            initProps.set(SetZDialog.PROP_MOVE_OPTION, SetZDialog.MoveOption.MOVE_ABS);
            // The default target is the selection's current lowest Z, so objects already at that
            // bottom stay put and higher ones come down to it.
            initProps.set(SetZDialog.PROP_MOVE_TO_LOCATION, new UnitDouble(minz,LENGTH_UNIT));
        }
     
        dlg.load(initProps);
        dlg.addDlgListener(new AbstractDlgListener() {
        
            @Override
            public void okPressed()
            {
                AMerlinOp op = new AMerlinOp() {
                
                    @Override
                    public void run(EvdatorApp app, EvdatorData md)
                    {
                        // The write lock covers the whole undo block; try-with-resources releases
                        // it when the block exits, even by exception.
                        try (EvdatorData.WriteLock lock = md.lockWrite();) {
                            Undo.begin(Intl.intl("Set Z"));
                            // The selection-restore entry is recorded before any transform, so
                            // undo brings back the selection as it was.
                            Undo.insertUndoEntry_restoreSelection(md);
                            
                            // Saved before applying, so `setZ` and the next dialog both use
                            // exactly these values.
                            d_lastProps = dlg.save();
                            List<SchematicRoom> toClean = new ArrayList<>();
                            List<IMerlinObj> toPostUpdate = new ArrayList<>();
                            final int unflattened = setZ(app, md, transformObjs, d_lastProps, toClean::add, toPostUpdate::add);
                            // Rooms touched by the transforms are collected during `setZ` and
                            // cleaned up together once, inside the same undo step.
                            SchematicRoom.cleanup(md, toClean);
                            
                            Undo.end(md);
                            if (unflattened != 0) {
                                // The warning is posted through `md.uiLater` rather than shown
                                // directly while the write lock is still held.
                                md.uiLater(() -> JOptionPane.showMessageDialog(app.getMainFrame(),
                                        String.format(Intl.intl("%d objects could not be flattened."),
                                                unflattened),
                                        Intl.intl("Unflattened Objects"),
                                        JOptionPane.WARNING_MESSAGE));
                            }
                        }
                    }
                };
                UIHook.run(null, "SetZAction", op, 0);
                mv.stopChoosingPoints();
            }
        
            @Override
            public void cancelPressed()
            {
                mv.stopChoosingPoints();
            }
        
            @Override
            public void closePressed()
            {
                mv.stopChoosingPoints();
            }
        });
    
        // The dialog is shown modeless before picking starts, so the user can click points in the
        // model view while it stays open.
        dlg.doModeless();
        md.ui(() -> mv.startChoosingPoints(pickListener));
    }

    /**
     * Applies the dialog's move option to the geometry of `selObjs` through
     * `TransformAction.transform`, which reports changed rooms to `toClean` and changed objects to
     * `toPostUpdate`. Returns the count of objects whose degrees of freedom rejected both flatten
     * transforms.
     */
    private static int setZ(EvdatorApp app, EvdatorData md, Collection<? extends IMerlinObj> selObjs, IPropertySet dlgProps, Consumer<? super SchematicRoom> toClean,
                            Consumer<? super IMerlinObj> toPostUpdate)
    {
        // `PROP_FLATTEN` must be present, because a null value fails on unboxing to boolean.
        boolean flattenObjs = (Boolean) dlgProps.get(SetZDialog.PROP_FLATTEN);
        // Cache keyed by target Z and invertibility, so objects sharing a target level reuse one
        // `TransformInfo` instead of building it again.
        final Map<Pair<Double, Boolean>, TransformInfo> flattenTransforms = new HashMap<>();
        // Flattens to height z; the invertible variant uses a tiny non-zero Z scale instead of zero.
        final Function<Pair<Double, Boolean>, TransformInfo> newFlattenTransform = (final Pair<Double, Boolean> pair) -> {
            final double z = pair.v1;
            final boolean invertible = pair.v2;
            // A zero scale collapses all Z to one value. A scale of 1e-9 keeps the transform
            // invertible while shrinking height a billionfold, so a 3-unit-tall object ends 3e-9
            // tall.
            final double sz = invertible ? 1e-9 : 0.0;
            final ITransform flattenXform = TransformUtil.translate(0.0, 0.0, z);
            return flattenXform.concatenate(new ScaleXform(1, 1, sz)).getInfo();
        };

        // A one-element array, because lambdas such as `getObjXform` cannot assign a captured
        // local counter.
        final int[] unflattened = { 0 };

        // Option values not listed here change nothing and return 0.
        switch ((SetZDialog.MoveOption) dlgProps.get(SetZDialog.PROP_MOVE_OPTION)) {
        case MOVE_REL:
            final double value = ((UnitDouble) dlgProps.get(SetZDialog.PROP_OFFSET_LOCATION)).get(LENGTH_UNIT);
            TransformInfo xform = TransformUtil.translate(0, 0, value).getInfo();

            if (!flattenObjs) {
                // Move relative to current Z
                TransformAction.transform(app, md, toClean, toPostUpdate, selObjs, 0, xform);
            }
            else {
                // Each object is handled alone because its flatten level is its own lowest Z.
                for (final IMerlinGeomSrc obj : new ArrayList<>(TransformAction.getGeom(md, selObjs))) {
                    final IDOF dof = obj.getGeom().getDOF();
                    final double minz = obj.getBounds().getMinZ();
                    TransformInfo fxform = flattenTransforms.computeIfAbsent(new Pair<Double, Boolean>(minz, false),
                            newFlattenTransform);
                    // The exact flatten is tried first, then the invertible one. If the object's
                    // DOF accepts neither, it is counted and gets identity, so only the relative
                    // move applies and its height is kept.
                    if (!fxform.isAccepted(dof)) {
                        fxform = flattenTransforms.computeIfAbsent(new Pair<Double, Boolean>(minz, true), newFlattenTransform);
                        if (!fxform.isAccepted(dof)) {
                            fxform = TransformUtil.IDENTITY_INFO;
                            unflattened[0]++;
                        }
                    }
                    final TransformInfo oxform = xform.concatenate(fxform.xform);
                    TransformAction.transform(app, md, toClean, toPostUpdate, Collections.singleton((IMerlinObj) obj),
                            0, oxform);
                }
            }

            break;
        case MOVE_ABS:
            final double newz = ((UnitDouble) dlgProps.get(SetZDialog.PROP_MOVE_TO_LOCATION)).get(LENGTH_UNIT);
            final List<IMerlinGeomSrc> geoms = new ArrayList<>(TransformAction.getGeom(md, selObjs));

            List<IMerlinGeomSrc> moveObjs;

            // Without flattening, every object only gets translated.
            if (!flattenObjs) {
                moveObjs = geoms;
            }
            else {
                final TransformInfo uixform = flattenTransforms.computeIfAbsent(new Pair<Double, Boolean>(newz, false),
                        newFlattenTransform);
                final TransformInfo ixform = flattenTransforms.computeIfAbsent(new Pair<Double, Boolean>(newz, true),
                        newFlattenTransform);
                final List<IMerlinGeomSrc> uiobjs = new ArrayList<>();
                final List<IMerlinGeomSrc> iobjs = new ArrayList<>();

                moveObjs = new ArrayList<>();
                // Sorts objects into three buckets: exact flatten, invertible flatten, or neither.
                // The last bucket joins `moveObjs`, so those objects are translated but keep their
                // height.
                for (final IMerlinGeomSrc obj : geoms) {
                    final IDOF dof = obj.getGeom().getDOF();
                    if (uixform.isAccepted(dof)) {
                        uiobjs.add(obj);
                    }
                    else if (ixform.isAccepted(dof)) {
                        iobjs.add(obj);
                    }
                    else {
                        unflattened[0]++;
                        moveObjs.add(obj);
                    }
                }

                // Each flatten bucket is transformed in a single call with its shared transform.
                TransformAction.transform(app, md, toClean, toPostUpdate, theUtil.filter(uiobjs, IMerlinObj.class), 0, uixform);
                TransformAction.transform(app, md, toClean, toPostUpdate, theUtil.filter(iobjs, IMerlinObj.class), 0, ixform);
            }
            for (final IMerlinGeomSrc obj : moveObjs) {
                final double minz = obj.getBounds().getMinZ();
                // For example, with target 10 and an object whose bottom is at 4, dz is 6: the
                // bottom rises to 10 and the top moves by the same amount.
                final double dz = newz - minz;
                final TransformInfo oxform = TransformUtil.translate(0.0, 0.0, dz).getInfo();
                TransformAction.transform(app, md, toClean, toPostUpdate, Collections.singleton((IMerlinObj) obj),
                        0, oxform);
            }

            break;
        case MOVE_TO_MULTIPLE:
            final double offset = ((UnitDouble) dlgProps.get(SetZDialog.PROP_MULTIPLE_OFFSET)).get(LENGTH_UNIT);
            final double scale = ((UnitDouble) dlgProps.get(SetZDialog.PROP_MULTIPLE_SCALE)).get(LENGTH_UNIT);

            final Function<IMerlinGeomSrc, TransformInfo> getObjXform = (final IMerlinGeomSrc geomSrc) -> {
                final double minz = geomSrc.getBounds().getMinZ();
                // Snaps the object's bottom to the nearest level offset + k·scale. With offset 0.5
                // and scale 3, a bottom at 7.2 gives (6.7/3 ≈ 2.23) rounded to 2, so z=6.5. A
                // bottom at 8.1 gives 2.53 rounded to 3, so z=9.5.
                final double index = Math.round((minz - offset) / scale);
                final double z = offset + index * scale;

                if (flattenObjs) {
                    final IDOF dof = geomSrc.getGeom().getDOF();

                    final TransformInfo uixform = flattenTransforms.computeIfAbsent(new Pair<Double, Boolean>(z, false),
                            newFlattenTransform);
                    if (uixform.isAccepted(dof)) {
                        return uixform;
                    }

                    final TransformInfo ixform = flattenTransforms.computeIfAbsent(new Pair<Double, Boolean>(z, true),
                            newFlattenTransform);
                    if (ixform.isAccepted(dof)) {
                        return ixform;
                    }

                    // Reached only when flattening was requested but both variants were rejected;
                    // the object then falls through to a plain translation.
                    unflattened[0]++;
                }

                // Moves the bottom to the chosen level by the difference; an object already on a
                // level gets a zero translation.
                return TransformUtil.translate(0.0, 0.0, z - minz).getInfo();
            };

            final Collection<IMerlinGeomSrc> selGeoms = new ArrayList<>(TransformAction.getGeom(md, selObjs));
            for (final IMerlinGeomSrc obj : selGeoms) {
                final TransformInfo ti = getObjXform.apply(obj);
                // Objects already sitting on a grid level yield identity and are not transformed
                // at all.
                if (ti.isIdentity()) {
                    // No change needed.
                    continue;
                }

                TransformAction.transform(app, md, toClean, toPostUpdate, Collections.singleton((IMerlinObj) obj), 0, ti);
            }

            break;
        }

        return unflattened[0];
    }

    // INNER CLASSES
    private interface TriFunction<T1, T2, T3, R>
    {

        public R accept(T1 arg1, T2 arg2, T3 arg3);
    }
}
