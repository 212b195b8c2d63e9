/*
 * Drives an interactive transform of the current selection: activate loads the valid objects,
 * modify installs a function giving the transform for each copy index, and commit or transform
 * applies it as one undoable write. In between, a live preview starts lazily once the transform is
 * non-identity and invertible. The preview is torn down when the selection changes, when the
 * operation is cancelled or when it completes. Cached results for whether a transform is in
 * progress, whether it is valid and the combined degrees of freedom are cleared when their inputs
 * change. Subclasses supply the transform input, an action name and a reset hook.
 */
package evdator.manip;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.IntFunction;

import javax.vecmath.Matrix4d;

import thunderheadeng.geometry.IMutableGeomSrc;
import thunderheadeng.geometry.manip.IHandle;
import thunderheadeng.geometry.objs.IDOF;
import thunderheadeng.geometry.objs.transform.ITransform;
import thunderheadeng.geometry.objs.transform.TransformInfo;
import thunderheadeng.geometry.objs.transform.TransformUtil;
import thunderheadeng.gui.Application;
import thunderheadeng.scene3d.manip.HandleMgr;
import thunderheadeng.scene3d.nativebuffered.ModelScene;
import thunderheadeng.scene3d.tools.transform.ITransformMgr;
import thunderheadeng.scene3d.transformpreview.ITransformPreview;
import thunderheadeng.util.CachedValue;
import thunderheadeng.util.IdentityHashSet;
import thunderheadeng.util.LinkedIdentityHashSet;

import evdator.Intl;
import evdator.EvdatorApp;
import evdator.actions.AMerlinOp;
import evdator.actions.TransformAction;
import evdator.actions.UIHook;
import evdator.actions.Undo;
import evdator.data.IMerlinObj;
import evdator.data.EvdatorData;
import evdator.data.schematics.geom.SchematicRoom;
import evdator.geom.IMerlinGeomSrc;
import evdator.mv.ModelView;
import evdator.mv.displays.GlobalDisplayMgr;
import evdator.mv.displays.IMerlinDispMgr;
import evdator.util.MerlinProps;
import evdator.util.MerlinUtil;

public abstract class ATransformManip extends MerlinProps implements ITransformMgr
{
	/** Useful for listeners */
	public static final Object SEL_CHANGED = "ATransformManip.SEL_CHANGED", OBJS_TRANSFORMED = "ATransformManip.OBJS_TRANSFORMED";
	
	public static final Object CANCELLED = "ATransformManip.CANCELLED", TRANSFORM_CHANGED = "ATransformManip.TRANSFORM_CHANGED", COPY_MODE_CHANGED = "ATransformManip.COPY_MODE_CHANGED",
			RANDOMIZE_AGENT_COPIES = "RANDOMIZE_AGENT_COPIES", INPUT_CHANGED = "ATransformManip.INPUT_CHANGED";
	
	private final ModelView d_mv;
	private final GlobalDisplayMgr d_dispMgr, d_xformDispMgr;
	private Collection<? extends IMerlinObj> d_selection = Collections.emptySet();
	/**
	 * Geometry of the selected objects, held in an identity set; it feeds the preview, the DOF and
	 * isTransforming(Object).
	 */
	private Set<IMerlinGeomSrc> d_flattenedSel = Collections.emptySet();
	private boolean d_copyModeEnabled = false;
	private int d_copies = 1;
	private boolean d_randomizeAgentCopies = true;
	
	private final CachedValue<IDOF> d_dof = new CachedValue<>();
	/**
	 * Maps a copy index to its transform. Index 0 alone drives the preview and the validity
	 * checks, and identity means nothing to do.
	 */
	private IntFunction<ITransform> d_getXform = i -> TransformUtil.IDENTITY;
	private final CachedValue<Boolean> d_isTransforming = new CachedValue<>(), d_canTransform = new CachedValue<>();
	/**
	 * Non-null only while a preview is running; endPreview sets it back to null.
	 */
	private ITransformPreview d_xformPreview;

	/** Reset this class. Must only be called from localReset */
	protected abstract void reset();
	
	protected abstract String getActionName();
	
	public ATransformManip(ModelView mv, GlobalDisplayMgr dispMgr, GlobalDisplayMgr xformDispMgr)
	{
		d_dispMgr = dispMgr;
		d_mv = mv;
		d_xformDispMgr = xformDispMgr;
	}
	
	public void activate()
	{
		pause();
		// Copy mode and copy count go back to their defaults before the selection is reloaded from
		// the application data.
		setCopyMode(false);
		setNumCopies(1);
		EvdatorData md = EvdatorApp.getApp().getData();
		Collection<? extends IMerlinObj> sel = TransformAction.getValidObjs(md);
		setSelection(sel);
		resume();
	}
	
	public void deactivate()
	{
		setSelection(Collections.emptyList());
	}
	
	public void setSelection(Collection<? extends IMerlinObj> objs)
	{
		if (!lock())
			return;
		
		d_selection = objs;
		// Collected into an identity set so that distinct objects that compare equal are still
		// kept separately.
		d_flattenedSel = new IdentityHashSet<>(TransformAction.getGeom(EvdatorApp.getAppData(), objs));
		d_isTransforming.clear();
		d_dof.clear();
		// A running preview belongs to the old selection, so it is ended here; the next modify can
		// start a new one through tryBegin.
		endPreview();
		firePropChanged(SEL_CHANGED);
		
		release();
	}
	
	public Collection<? extends IMerlinObj> getSelection() { return d_selection; }
	
	public void setNumCopies(int numCopies)
	{
		if (d_copies != numCopies && lock())
		{
			assert numCopies >= 1;
			d_copies = numCopies;
			firePropChanged(COPY_MODE_CHANGED);
			
			release();
		}
	}
	
	public int getNumCopies() { return d_copies; }
	
	public boolean getCopyMode() { return d_copyModeEnabled; }
	
	public void setCopyMode(boolean copyMode)
	{
		if (copyMode != d_copyModeEnabled && lock())
		{
			d_copyModeEnabled = copyMode;
			// Keeps the copy count at one or more whenever copy mode is switched on.
			if (d_copyModeEnabled && d_copies < 1)
				d_copies = 1;
			if (d_xformPreview != null)
				d_xformPreview.setCopyMode(copyMode);
			firePropChanged(COPY_MODE_CHANGED);
			
			release();
		}
	}
	
	public void setRandomizeAgentCopies(boolean randomize)
	{
		if (d_randomizeAgentCopies != randomize && lock())
		{
			d_randomizeAgentCopies = randomize;
			firePropChanged(RANDOMIZE_AGENT_COPIES);
			
			release();
		}
	}
	
	public boolean getRandomizeAgentCopies() { return d_randomizeAgentCopies; }
	
	public void cancel()
	{
		// The state is reset before CANCELLED fires, so listeners observe the cleared transform.
		localReset();
		firePropChanged(CANCELLED);
	}
	
	/** Reset only this class, without affecting anything else */
	private void localReset()
	{
		d_dof.clear();
		d_getXform = i -> TransformUtil.IDENTITY;
		d_canTransform.clear();
		d_isTransforming.clear();
		reset();
		endPreview();
	}
	
	private void endPreview()
	{
		for (IMerlinDispMgr<?> dm : d_xformDispMgr.getManagers())
			dm.removeAll();
		applyToScenes(scene -> scene.setTransform(null));
		if (d_xformPreview != null)
		{
			// Shows the handles again; tryBegin hid them when the preview started.
			d_mv.setVisible(HandleMgr.FILTER_TYPE, true);
			d_xformPreview.end();
			d_xformPreview = null;
		}
	}
	
	/** Actually transform objects */
	public void commit(Runnable postOp)
	{
		transform(Application.getApp().getActiveFrame(), postOp);
	}
	
	public void transform(Component c, Runnable postOp)
	{
		// With nothing selected there is no operation to queue, so postOp runs immediately instead
		// of later on the UI thread.
		if (d_selection.isEmpty())
		{
			localReset();
			postOp.run(); //notify given Runnable ourselves
			return;
		}
		// With copy mode off, numCopies is 0 and a single transform is applied to the originals.
		// With copy mode on and 3 copies, transforms for indices 0, 1 and 2 are built.
		int numCopies = getCopyMode() ? getNumCopies() : 0;
		TransformInfo[] xforms = new TransformInfo[numCopies > 0 ? numCopies : 1];
		for (int m = 0; m < xforms.length; m++)
			xforms[m] = d_getXform.apply(m).getInfo();
		String actionName = getActionName();
		// The selection and the transforms are captured now, so later edits to this manipulator do
		// not change what the operation applies.
		List<IMerlinObj> objs = new ArrayList<>(d_selection);
		AMerlinOp op = new AMerlinOp()
		{
			@Override
			public void run(EvdatorApp app, EvdatorData data)
			{
				try (EvdatorData.WriteLock lock = data.lockWrite())
				{
					// Every step between Undo.begin and Undo.end runs under the write lock and
					// forms one undo entry. In copy mode the entry is named "Copy/" followed by
					// the action name.
					String name = numCopies > 0 ? Intl.intl("Copy") + "/" + actionName : actionName;
					Undo.begin(name);
					Undo.insertUndoEntry_restoreSelection(data);
					
					List<SchematicRoom> newRooms = new ArrayList<>();
					List<IMerlinObj> toPostUpdate = new ArrayList<>();
					TransformAction.transform(EvdatorApp.getApp(), data, newRooms::add, toPostUpdate::add,
							objs, numCopies, xforms);
					data.updateTopology(); //need this to identify the newly created rooms/ovens/etc. in the following
					SchematicRoom.cleanup(data.getDomain(), newRooms);
					
					Undo.end(data);
				}
				// The reset and the notifications are queued for the UI after the write lock has
				// been released.
				data.uiLater(() ->
				{
					localReset();
					postOp.run(); //notify given Runnable after UI completed later
					ATransformManip.this.firePropChanged(OBJS_TRANSFORMED);
				});
			}
		};
		UIHook.run(c, "ATransformManip.transform", op, 4);
	}
	
	private void tryBegin()
	{
		// A preview starts only once, and only when the selection is non-empty and the transform
		// is both non-identity and invertible.
		if (d_xformPreview != null || !isTransforming() || !isTransformValid())
			return;
		Collection<IMutableGeomSrc> previewObjs = new LinkedIdentityHashSet<>(MerlinUtil.flatten(d_flattenedSel, IMutableGeomSrc.class));
		// Handles are hidden while the preview shows the moving geometry.
		d_mv.setVisible(HandleMgr.FILTER_TYPE, false);
		d_xformPreview = d_dispMgr.getTransformPreview(d_xformDispMgr, previewObjs, d_copyModeEnabled);
	}
	
	public boolean isTransforming()
	{
		return d_isTransforming.get(() ->
		{
			if (d_selection.isEmpty())
				return false;
			ITransform xform = d_getXform.apply(0);
			return !xform.isIdentity();
		});
	}
	
	/** @return whether obj is transforming relative to its source */
	public boolean isTransforming(Object obj)
	{
		// In copy mode the originals stay in place, so no object counts as moving relative to its
		// source.
		return isTransforming() && !getCopyMode() && d_flattenedSel.contains(obj);
	}
	
	/** @return source object of obj, or obj if obj is not a proxy object */
	public Object getProxySource(Object obj)
	{
		if (obj instanceof IHandle)
		{
			HandleMgr handleMgr = d_mv.getHandleMgr();
			// A handle that belongs to the handle manager's current set stands for that manager's
			// source object.
			if (handleMgr.getCurrentHandles().contains(obj))
				return handleMgr.getCurrentSourceObj();
		}
		return obj;
	}
	
	public IDOF getDOF()
	{
		return d_dof.get(() -> getDOF(d_flattenedSel));
	}
	
	private static IDOF getDOF(Collection<? extends IMutableGeomSrc> geoms)
	{
		// Duplicate DOFs collapse, and the rest are grouped in the order the selection yields
		// them.
		Set<IDOF> dofs = new LinkedHashSet<>();
		for (IMutableGeomSrc src : geoms)
			dofs.add(src.getGeom().getDOF());
		return IDOF.group(dofs);
	}
	
	public void modify(IntFunction<ITransform> xform)
	{
		d_getXform = xform;
		d_isTransforming.clear();
		d_canTransform.clear();
		tryBegin();
		if (d_xformPreview != null)
		{
			// An invalid transform is previewed as identity, which leaves the objects at their
			// source positions.
			ITransform xform0 = isTransformValid() ? d_getXform.apply(0) : TransformUtil.IDENTITY;
			Matrix4d mat = xform0.toMatrix(false);
			d_xformPreview.setTransform(mat);
			applyToScenes(scene -> scene.setTransform(mat));
		}
		firePropChanged(TRANSFORM_CHANGED);
	}
	
	/** Notify this class that user edited something, without actually changing the transform - just use this to notify listeners, so that they don't
	 * have to watch an external value */
	public void inputChanged()
	{
		d_isTransforming.clear();
		d_canTransform.clear();
		firePropChanged(INPUT_CHANGED);
	}
	
	private void applyToScenes(Consumer<ModelScene> function)
	{
		for (IMerlinDispMgr<?> dm : d_xformDispMgr.getManagers())
			dm.getScenes(function);
	}
	
	/** @return whether transform is invertible */
	public boolean isTransformValid()
	{
		return d_canTransform.get(() ->
		{
			ITransform xform = d_getXform.apply(0);
			// Identity also counts as invalid, for example a zero move vector.
			return !xform.isIdentity() && xform.isInvertible();
		});
	}
}
