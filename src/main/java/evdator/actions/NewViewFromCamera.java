/*
 * Captures the perspective camera's current state, wraps it in a new Camera with a generated name,
 * and adds and selects it as one undoable step under the model's write lock.
 */
package evdator.actions;

import thunderheadeng.scene3d.nativebuffered.CameraRecord;

import evdator.EvdatorApp;
import evdator.Intl;
import evdator.data.EvdatorData;
import evdator.data.camera.Camera;

/**
 * Saves the current state of the perspective view as a new view.
 */
public class NewViewFromCamera extends AMerlinOp
{
    public static final UIHook CONTEXT_HOOK = new UIHook(new NewViewFromCamera(),
            Intl.intl("New View from Camera,-,Save the current perspective view as a new view,Save the current perspective view as a new view"));

    @Override
    public void run(EvdatorApp app, EvdatorData md)
    {
        // Index 3 is the perspective view's camera.
        CameraRecord state = md.ui(() -> app.getModelView().getCamera(3).capture());
        // The state is captured and the name generated before the write lock is taken.
        Camera view = new Camera(md.cameraNameGen.generateName());
        view.setCameraState(state);
        try (EvdatorData.WriteLock lock = md.lockWrite())
        {
            Undo.begin(Intl.intl("New View"));
            // The delete entry comes before the add, so undo removes the view.
            Undo.insertUndoEntry_delete(md, md.cameras, view);
            md.cameras.add(view);
            Undo.insertUndoEntry_restoreSelection(md);
            md.selection.set(view);
            Undo.end(md);
        }
    }
}
