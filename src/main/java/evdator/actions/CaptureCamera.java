/*
 * Copies the perspective view's camera state into the selected view objects as one undoable step.
 * The action refreshes its enabled state on each IViewObj selection change, going by isExclusive
 * over IViewObj and CameraList. updateViews captures the camera on the UI thread. Under the write
 * lock it then records undo data and applies that one record to every view.
 */
package evdator.actions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import thunderheadeng.scene3d.nativebuffered.Camera;
import thunderheadeng.scene3d.nativebuffered.CameraRecord;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.IFilteredCollection;
import thunderheadeng.util.theUtil;

import evdator.Intl;
import evdator.EvdatorApp;
import evdator.data.IMerlinObj;
import evdator.data.EvdatorData;
import evdator.data.EvdatorData.WriteLock;
import evdator.data.camera.CameraList;
import evdator.data.camera.IViewObj;

/**
 * Updates the selected view(s) with the current state of the perspective view.
 */
public class CaptureCamera extends AMerlinOp
		implements
		IEventObserver
{
	public CaptureCamera()
	{
		// Registers for selection changes, then evaluates the starting enabled state at once.
		SelectionObserver.add(this, IViewObj.class);
		update(null);
	}

	public static final UIHook CONTEXT_HOOK = new UIHook(new CaptureCamera(),
			Intl.intl("Update View,-,Updates the selected view(s) with the current state of the perspective view"));
	
	@Override
	public void update(Events events)
	{
		setEnabled(getEnabled());
	}

	private boolean getEnabled()
	{
		EvdatorData md = EvdatorApp.getApp().getData();
		return md.selection.isExclusive(IViewObj.class, CameraList.class);
	}

	@Override
	public void run(EvdatorApp app, EvdatorData md)
	{
		List<IViewObj> views =
				new ArrayList<>(md.selection.getDeepSelected(IViewObj.class));
		updateViews(app, md, views);
	}

	public static void updateViews(EvdatorApp app, EvdatorData md,
			Collection<? extends IViewObj> views)
	{
		// grab the current view state
		final CameraRecord state = md.ui(() -> {
			Camera cam = app.getModelView().getCamera(3);
			return cam.capture();
		});

		// and apply it to the views
		try (WriteLock lock = md.lockWrite())
		{
			Undo.begin(Intl.intl("Update View"));

			IFilteredCollection<IMerlinObj> restorables =
					theUtil.filter(views, IMerlinObj.class);
			// When isExclusive holds for the IMerlinObj filter, an undo entry restores the views'
			// prior state. Otherwise the undo chain is broken instead.
			if ( restorables.isExclusive() )
			{
				Undo.insertUndoEntry_restore(md, restorables);
			}
			else
			{
				Undo.insertEntry_breakChain(md);
			}
			
			// Every view receives the same captured record.
			for (IViewObj c : views)
				c.setCameraState(state);
			Undo.end(md);
		}
	}
}
