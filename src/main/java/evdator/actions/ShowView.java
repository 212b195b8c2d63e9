package evdator.actions;

import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;

import evdator.EvdatorApp;
import evdator.Intl;
import evdator.data.EvdatorData;
import evdator.data.camera.IViewObj;

/**
 * Shows the selected view in the perspective view.
 */
public class ShowView extends AMerlinOp implements IEventObserver
{
    public static final UIHook CONTEXT_HOOK = new UIHook(new ShowView(),
            Intl.intl("Show View,-,Show the selected view in the perspective view,Show the selected view in the perspective view"));

    public ShowView()
    {
        SelectionObserver.add(this, IViewObj.class);
        update(null);
    }

    @Override
    public void update(Events events)
    {
        setEnabled(EvdatorApp.getApp().getData().selection.isSingleExclusive(IViewObj.class));
    }

    @Override
    public void run(EvdatorApp app, EvdatorData md)
    {
        // The op can run without an update since the last change, so the selection is checked
        // again.
        if (!md.selection.isSingleExclusive(IViewObj.class))
            return;
        IViewObj view = md.selection.<IViewObj>getSelected(IViewObj.class).iterator().next();
        // Index 3 is the perspective view's camera; the model view switches to it, as the
        // Perspective button does.
        app.getModelView().getCamera(3).restore(view.getCameraState());
        // The camera is restored before the switch, so the perspective view opens on the saved
        // state.
        app.getModelView().setCamera(3);
    }
}
