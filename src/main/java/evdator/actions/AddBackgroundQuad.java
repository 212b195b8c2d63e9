/*
 * Adds a background image stretched over the horizontal bounds of the selected imported geometry,
 * found deeply through the selection, and placed at its lowest height. The command follows
 * selection changes of imported geometry and is enabled only while those bounds have positive
 * width and depth. Running it asks for an image file and checks that the image has pixels. It then
 * builds the placement transform and adds the image as one undo step under the model's write lock.
 */
package evdator.actions;

import java.io.File;

import javax.vecmath.Matrix4d;
import javax.vecmath.Vector3d;

import javafx.stage.FileChooser;

import thunderheadeng.geometry.AABox;
import thunderheadeng.gui.guiJFXFileChooser;
import thunderheadeng.image.IImage;
import thunderheadeng.image.Image;
import thunderheadeng.image.ImageManager;
import thunderheadeng.util.Events;
import thunderheadeng.util.FileFilters;
import thunderheadeng.util.IEventObserver;

import evdator.EvdatorApp;
import evdator.Intl;
import evdator.MerlinPrefs;
import evdator.data.EvdatorData;
import evdator.data.ImportedGeom;
import evdator.data.image.RasterImage;
import evdator.gui.guiUtil;

/**
 * Adds a background image stretched over the horizontal extent of the selected imported geometry,
 * at its lowest height.
 */
public class AddBackgroundQuad extends AMerlinOp implements IEventObserver
{
    public static final UIHook UI_HOOK = new UIHook(new AddBackgroundQuad(), Intl.intl("Add Background Image Here...,-,Add a background image over the extent of the selected imported geometry,Add a background image over the extent of the selected imported geometry"));

    public AddBackgroundQuad()
    {
        // Registers for selection changes of imported geometry, then sets the enabled state once
        // at construction.
        SelectionObserver.add(this, ImportedGeom.class);
        update(null);
    }

    private static AABox getBounds(EvdatorData md)
    {
        // With nothing selected the box stays empty and invalid, which update treats as disabled.
        AABox bounds = new AABox();
        for (ImportedGeom ig : md.selection.<ImportedGeom>getDeepSelected(ImportedGeom.class))
            bounds.add(ig.getBounds());
        return bounds;
    }

    @Override
    public void update(Events events)
    {
        AABox bounds = getBounds(EvdatorApp.getApp().getData());
        // Both X and Y extents must be positive; a flat box in either would give the image a zero
        // scale.
        setEnabled(bounds.isValid() && bounds.getMaxX() > bounds.getMinX() && bounds.getMaxY() > bounds.getMinY());
    }

    @Override
    public void run(EvdatorApp app, EvdatorData md)
    {
        AABox bounds = getBounds(md);
        guiJFXFileChooser chooser = new guiJFXFileChooser(null, MerlinPrefs.get(MerlinPrefs.OPEN_DIR_PREF), null, true, true, false,
                new FileChooser.ExtensionFilter[] { FileFilters.EXT_FILTER_BMP, FileFilters.EXT_FILTER_GIF, FileFilters.EXT_FILTER_JPEG_ALL,
                        FileFilters.EXT_FILTER_PNG, FileFilters.EXT_FILTER_TIFF, FileFilters.EXT_FILTER_TARGA });
        File f = chooser.showOpenDialog();
        // Null means the user cancelled the dialog.
        if (f == null)
            return;
        // Remembers the folder so the next open dialog starts there.
        MerlinPrefs.set(MerlinPrefs.OPEN_DIR_PREF, f.getParent());
        IImage img = ImageManager.getImage(f.getAbsolutePath());
        // The pattern test also rejects a null or non-Image result, so a failed load is reported
        // rather than used.
        if (!(img instanceof Image image) || image.getWidth() <= 0 || image.getHeight() <= 0)
        {
            guiUtil.showError(app, Intl.intl("Image Error"), String.format(Intl.intl("Could not load image %s."), f.getAbsolutePath()), null);
            return;
        }

        // The image's pixel rectangle is stretched over the extent, at its lowest height.
        Matrix4d lw = new Matrix4d();
        lw.setIdentity();
        // Each pixel spans the extent divided by the pixel count: 20 units wide over 1000 pixels
        // scales X by 0.02.
        lw.m00 = (bounds.getMaxX() - bounds.getMinX()) / image.getWidth();
        lw.m11 = (bounds.getMaxY() - bounds.getMinY()) / image.getHeight();
        // Moves the image's local origin to the box's minimum X and Y corner, at its lowest Z.
        lw.setTranslation(new Vector3d(bounds.getMinX(), bounds.getMinY(), bounds.getMinZ()));
        RasterImage quad = new RasterImage(f.getName(), image);
        quad.setLWXform(lw);

        // The undo step opens and closes inside the write lock, so the addition is recorded as one
        // entry.
        try (EvdatorData.WriteLock lock = md.lockWrite())
        {
            Undo.begin(Intl.intl("Add Background Image"));
            AddBGImage.addBGImage(md, quad);
            Undo.end(md);
        }
    }
}
