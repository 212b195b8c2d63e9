/*
 * Renders the 3D view at a size the user enters and saves it as a PNG or JPEG file. run asks for
 * the width and height and remembers them, then offers a save dialog seeded from the last
 * screenshot path. It picks the format from the file name and hands the render component to write,
 * which draws it off-screen at the chosen size.
 */
package evdator.actions;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

import javafx.stage.FileChooser;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.ValueFields;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiJFXFileChooser;
import thunderheadeng.util.IntVR;

import evdator.EvdatorApp;
import evdator.Intl;
import evdator.MerlinPrefs;
import evdator.data.EvdatorData;
import evdator.gui.guiUtil;

/**
 * Saves the 3D view as an image file of a chosen size.
 */
public class Screenshot extends AMerlinOp
{
    public static final UIHook UI_HOOK = new UIHook(new Screenshot(), Intl.intl("Screens&hot...,-,Save the 3D view as an image,Save the 3D view as an image"));

    private static final FileChooser.ExtensionFilter PNG = new FileChooser.ExtensionFilter(Intl.intl("PNG Image (*.png)"), "*.png");
    private static final FileChooser.ExtensionFilter JPG = new FileChooser.ExtensionFilter(Intl.intl("JPEG Image (*.jpg)"), "*.jpg", "*.jpeg");

    @Override
    public void run(EvdatorApp app, EvdatorData md)
    {
        guiDialog dlg = new guiDialog(app.getMainFrame(), Intl.intl("Screenshot"), 9);
        ValueField<Integer> widthFld = ValueFields.intFld(IntVR.ge(1));
        ValueField<Integer> heightFld = ValueFields.intFld(IntVR.ge(1));
        widthFld.setValue(MerlinPrefs.getInt(MerlinPrefs.LastScreenShotWidth));
        heightFld.setValue(MerlinPrefs.getInt(MerlinPrefs.LastScreenShotHeight));
        GridBagHelper gb = new GridBagHelper(dlg.getDialogPane());
        gb.addRow(Intl.intl("Width (pixels):"), widthFld);
        gb.addRow(Intl.intl("Height (pixels):"), heightFld);
        gb.finalizeRows();
        // Any dialog result other than 1 ends the op before the preferences are touched.
        if (dlg.doModal() != 1)
            return;
        int width = widthFld.getValue();
        int height = heightFld.getValue();
        MerlinPrefs.set(MerlinPrefs.LastScreenShotWidth, width);
        MerlinPrefs.set(MerlinPrefs.LastScreenShotHeight, height);

        String last = MerlinPrefs.getString(MerlinPrefs.LastScreenShotAbsoluteProp);
        // With no previous screenshot path, the dialog suggests no name and opens in the usual
        // open directory; otherwise it starts with the last file's name and folder.
        guiJFXFileChooser chooser = new guiJFXFileChooser(last.isEmpty() ? null : new File(last).getName(),
                last.isEmpty() ? MerlinPrefs.get(MerlinPrefs.OPEN_DIR_PREF) : new File(last).getParent(), null,
                false, false, false, new FileChooser.ExtensionFilter[] { PNG, JPG });
        File f = chooser.showSaveDialog();
        if (f == null)
            return;
        String fn = f.getAbsolutePath();
        String lower = fn.toLowerCase();
        // Only a .jpg or .jpeg ending chooses JPEG, matched case-insensitively. Every other name
        // becomes PNG and gets .png appended, so plan.bmp is saved as plan.bmp.png while
        // Photo.JPEG keeps its name.
        String format = lower.endsWith(".jpg") || lower.endsWith(".jpeg") ? "jpg" : "png";
        if (!lower.endsWith(".png") && format.equals("png"))
            fn += ".png";
        MerlinPrefs.set(MerlinPrefs.LastScreenShotAbsoluteProp, fn);

        try
        {
            write(app.getModelView().getRenderComp(), width, height, format, new File(fn));
        }
        catch (IOException e)
        {
            guiUtil.showError(app, Intl.intl("Screenshot Error"), String.format(Intl.intl("Could not write %s."), fn), e);
        }
    }

    /** Draws the view at the given size into an image file. */
    private static void write(Component view, int width, int height, String format, File f) throws IOException
    {
        // TYPE_INT_RGB has no alpha channel, which the JPEG format cannot store.
        BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        Dimension size = view.getSize();
        // The component is resized so printAll lays it out at the image size. The finally block
        // restores the old size and frees the graphics even when printing throws.
        view.setSize(width, height);
        try
        {
            view.printAll(g);
        }
        finally
        {
            view.setSize(size);
            g.dispose();
        }
        // ImageIO.write returns false when no writer handles the format; turning that into an
        // IOException sends it to the same error dialog as a failed write.
        if (!ImageIO.write(img, format, f))
            throw new IOException(String.format(Intl.intl("No writer for %s images."), format));
    }
}
