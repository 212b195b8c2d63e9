/*
 * Saves the model's camera views as a JSON array for the 3D results views. run asks for a file and
 * remembers its folder, then one writeInputFile overload writes the file. That overload reports
 * errors in a dialog and returns a flag, while the other overload throws. Each Camera becomes an
 * object with a type, a name and a camera state holding location, reference point, up vector,
 * zoom, near and far planes and field of view.
 */
package evdator.actions;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;

import javafx.stage.FileChooser;

import javax.vecmath.Tuple2d;
import javax.vecmath.Tuple3d;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import thunderheadeng.gui.guiJFXFileChooser;
import thunderheadeng.io.IOUtil;
import thunderheadeng.scene3d.nativebuffered.CameraRecord;
import thunderheadeng.scene3d.nativebuffered.PerspectiveCamera;
import thunderheadeng.util.FileFilters;

import evdator.Intl;
import evdator.MerlinPrefs;
import evdator.EvdatorApp;
import evdator.data.EvdatorData;
import evdator.data.camera.Camera;
import evdator.data.camera.ICameraObj;
import evdator.gui.guiUtil;
import evdator.io.FileUtil;

/**
 * An operation to update the 3D Results Views JSON file.
 *
 */
public class WriteViews extends AMerlinOp {

    public static final UIHook UI_HOOK = new UIHook(new WriteViews(),
            Intl.intl("Save Views File...,-,Update the 3D Results Views file"));

    @Override
    public void run(EvdatorApp app, EvdatorData md) {

        guiJFXFileChooser chooser = new guiJFXFileChooser(md.getNewFilename(FileUtil.Types.VIEWS),
                MerlinPrefs.get(MerlinPrefs.OPEN_DIR_PREF), null, false, false, false,
                new FileChooser.ExtensionFilter[]{FileFilters.EXT_FILTER_JSON});

        File f = chooser.showSaveDialog();
        // A cancelled dialog ends the operation before the remembered folder is changed.
        if (f == null) {
            return;
        }

        MerlinPrefs.set(MerlinPrefs.OPEN_DIR_PREF, f.getParent());
        writeInputFile(app, md, f.getAbsolutePath());
    }

    /**
     * Write the file with no UI except in case of an error.
     *
     * @param fileName will overwrite if exists
     * @return true if the file was written successfully
     */
    public static boolean writeInputFile(EvdatorApp app, EvdatorData md,
            String fileName) {
        // Turns an IOException from the throwing overload into an error dialog and a false result,
        // for callers that need only success or failure.
        try {
            writeInputFile(md, fileName);
            return true;
        } catch (IOException e) {
            guiUtil.showError(app, Intl.intl("File Error"),
                    String.format(Intl.intl("Could not write file: %s"), fileName), e);
            return false;
        }
    }

    /**
     * Write the file, or throw an exception.
     *
     * @param fileName will overwrite if exists
     */
    public static void writeInputFile(EvdatorData md, String fileName)
            throws IOException {
        try (PrintWriter fWrite = IOUtil.newPrintWriterUTF8(fileName)) {

            JSONArray objects = new JSONArray();
            // Only Camera instances are written and other ICameraObj kinds are skipped; with no
            // cameras the file holds an empty array.
            for(ICameraObj obj : md.cameras.flatten(ICameraObj.class)) {
                if(obj instanceof Camera) {
                    objects.add(toJSON((Camera) obj));
                }
            }

            // The whole array is written as a single line of text.
            String text = objects.toJSONString();
            fWrite.println(text);
        } catch (IOException e) {
            throw e;
        }
    }

    /**
     * Produces an object of the form {"type":"camera_view","name":...,"state":{...}}, with the
     * state taken from the camera's current record.
     */
    public static JSONObject toJSON(Camera view) {
        JSONObject obj = new JSONObject();
        obj.put("type", "camera_view");
        obj.put("name", view.getName());
        
        CameraRecord cr = view.getCameraState();
        JSONObject state = toJSON(cr);
        obj.put("state", state);
        
        return obj;
    }

    private static JSONObject toJSON(CameraRecord cr) {
        JSONObject jsnode = new JSONObject();

        // Vectors become arrays in x, y, z order; zoomloc uses whichever toArray overload matches
        // its type.
        jsnode.put("loc", toArray(cr.loc));
        jsnode.put("ref", toArray(cr.ref));
        jsnode.put("up", toArray(cr.up));
        jsnode.put("zoom", cr.zoom);
        jsnode.put("zoomloc", toArray(cr.zoomLoc));
        jsnode.put("near", cr.near);
        jsnode.put("far", cr.far);
        
        // Only a perspective frustum carries a field of view; for any other frustum a default of
        // 45 degrees is written in radians, about 0.785.
        if (cr.frustum instanceof PerspectiveCamera.FrustumRecord) {
            PerspectiveCamera.FrustumRecord pfr = (PerspectiveCamera.FrustumRecord) cr.frustum;
            jsnode.put("fov", pfr.fov);
        } else {
            jsnode.put("fov", Math.toRadians(45));
        }

        return jsnode;
    }

    private static JSONArray toArray(Tuple3d t) {
        JSONArray arr = new JSONArray();
        arr.add(t.x);
        arr.add(t.y);
        arr.add(t.z);
        return arr;
    }

    private static JSONArray toArray(Tuple2d t) {
        JSONArray arr = new JSONArray();
        arr.add(t.x);
        arr.add(t.y);
        return arr;
    }
}
