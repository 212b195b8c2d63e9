// Stand-in for the native 3D renderer (framework scene3d): places a background image: its file, where its lower
// left corner goes in the model, its width there, its rotation and its opacity (plain Swing fields, no preview).
package thunderheadeng.scene3d.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

import org.jscience.physics.units.Unit;

import thunderheadeng.Intl;
import thunderheadeng.geometry.objs.BGImageXform;
import thunderheadeng.image.Image;
import thunderheadeng.scene3d.IntermediateGraphicsXfer;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.Pair;

public class BGImageDlg
{
    /** Colors the dialog's view would use. */
    public enum Colors { AXIS, AXIS_BOX, AXIS_TEXT, BACKGROUND, ORIGIN }

    /** How the dialog chooses and loads an image. */
    public interface IImageLoader
    {
        /** Asks for an image file; null when cancelled. */
        File choose(Component parent, File currFile);

        /** Loads the image with a first placement; null when cancelled. */
        Pair<Image, BGImageXform> load(File file) throws IOException;
    }

    /** What the dialog gives: the image, its placement and its opacity. */
    public static class ImageInfo
    {
        public final Image image;
        public final BGImageXform xform;
        public final float opacity;

        public ImageInfo(Image image, BGImageXform xform, float opacity)
        {
            this.image = image;
            this.xform = xform;
            this.opacity = opacity;
        }
    }

    private BGImageDlg()
    {
    }

    /**
     * Edits existing (or, when null, asks for a new image first); null when cancelled. Lengths are shown in
     * lengthUnit and given back in its system unit.
     */
    public static ImageInfo editImage(Window parent, Component renderComp, Object colorMgr,
            Map<Colors, IPropertySet.Prop<Color>> colors, IImageLoader loader, Unit<?> lengthUnit,
            IntermediateGraphicsXfer<String> igx, ImageInfo existing)
    {
        ImageInfo info = existing != null ? existing : loadNew(parent, loader, null);
        if (info == null) return null;
        Editor ed = new Editor(parent, loader, lengthUnit, info);
        ed.setVisible(true);
        return ed.d_result;
    }

    private static ImageInfo loadNew(Component parent, IImageLoader loader, File curr)
    {
        File f = loader.choose(parent, curr);
        if (f == null) return null;
        try
        {
            Pair<Image, BGImageXform> loaded = loader.load(f);
            return loaded == null ? null : new ImageInfo(loaded.v1, loaded.v2, 1f);
        }
        catch (IOException e)
        {
            JOptionPane.showMessageDialog(parent, e.getLocalizedMessage(), Intl.intl("Background Image"),
                JOptionPane.ERROR_MESSAGE);
            return null;
        }
    }

    private static class Editor extends JDialog
    {
        private static final long serialVersionUID = 1L;
        private final IImageLoader d_loader;
        private final Unit<?> d_unit;
        private ImageInfo d_info;
        private ImageInfo d_result = null;
        private final JLabel d_file = new JLabel();
        private final JTextField d_x = new JTextField(8), d_y = new JTextField(8), d_z = new JTextField(8);
        private final JTextField d_width = new JTextField(8), d_angle = new JTextField(8),
            d_opacity = new JTextField(8);

        Editor(Window parent, IImageLoader loader, Unit<?> unit, ImageInfo info)
        {
            super(parent, Intl.intl("Background Image"), ModalityType.APPLICATION_MODAL);
            d_loader = loader;
            d_unit = unit;
            JPanel fields = new JPanel(new GridLayout(0, 2, 6, 4));
            JButton choose = new JButton(Intl.intl("Image..."));
            choose.addActionListener(e -> choose());
            fields.add(choose);
            fields.add(d_file);
            String u = " (" + unit + ")";
            addRow(fields, Intl.intl("Lower left corner X") + u, d_x);
            addRow(fields, Intl.intl("Lower left corner Y") + u, d_y);
            addRow(fields, Intl.intl("Elevation Z") + u, d_z);
            addRow(fields, Intl.intl("Image width") + u, d_width);
            addRow(fields, Intl.intl("Rotation (degrees)"), d_angle);
            addRow(fields, Intl.intl("Opacity (0 to 1)"), d_opacity);
            JPanel btns = new JPanel(new FlowLayout(FlowLayout.RIGHT));
            JButton ok = new JButton(Intl.intl("OK"));
            ok.addActionListener(e -> ok());
            JButton cancel = new JButton(Intl.intl("Cancel"));
            cancel.addActionListener(e -> dispose());
            btns.add(ok);
            btns.add(cancel);
            JPanel content = new JPanel(new BorderLayout(6, 6));
            content.add(fields, BorderLayout.CENTER);
            content.add(btns, BorderLayout.SOUTH);
            setContentPane(content);
            show(info);
            pack();
            setLocationRelativeTo(parent);
        }

        private static void addRow(JPanel p, String label, JTextField fld)
        {
            p.add(new JLabel(label));
            p.add(fld);
        }

        private double toField(double modelLength)
        {
            return d_unit.getSystemUnit().getConverterTo(d_unit).convert(modelLength);
        }

        private double toModel(double fieldLength)
        {
            return d_unit.getConverterTo(d_unit.getSystemUnit()).convert(fieldLength);
        }

        /** Image pixels per unit of the calibration line A-B (the image's width when there is none). */
        private static double abPixels(BGImageXform x, Image img)
        {
            if (x.aImage == null || x.bImage == null || x.aImage.distance(x.bImage) == 0) return img.getWidth();
            return x.aImage.distance(x.bImage);
        }

        private void show(ImageInfo info)
        {
            d_info = info;
            BGImageXform x = info.xform;
            String name = info.image.getFilename();
            d_file.setText(name == null ? "" : new File(name).getName());
            Point3d am = x.anchorModel != null ? x.anchorModel : new Point3d();
            d_x.setText(Double.toString(toField(am.x)));
            d_y.setText(Double.toString(toField(am.y)));
            d_z.setText(Double.toString(toField(am.z)));
            // Without a calibration, one pixel is taken as one centimetre.
            double width = Double.isNaN(x.distABModel) || x.distABModel <= 0 ? info.image.getWidth() * 0.01
                : x.distABModel * info.image.getWidth() / abPixels(x, info.image);
            d_width.setText(Double.toString(toField(width)));
            d_angle.setText(Double.toString(Math.toDegrees(x.abAngle)));
            d_opacity.setText(Float.toString(info.opacity));
        }

        private void choose()
        {
            String name = d_info.image.getFilename();
            ImageInfo loaded = loadNew(this, d_loader, name == null ? null : new File(name));
            if (loaded != null) show(new ImageInfo(loaded.image, d_info.xform, d_info.opacity));
        }

        private void ok()
        {
            try
            {
                BGImageXform x = d_info.xform;
                Image img = d_info.image;
                Point3d am = new Point3d(toModel(parse(d_x)), toModel(parse(d_y)), toModel(parse(d_z)));
                double width = toModel(parse(d_width));
                float opacity = (float) parse(d_opacity);
                if (width <= 0 || opacity < 0 || opacity > 1) throw new NumberFormatException();
                boolean calibrated = x.aImage != null && x.bImage != null && x.aImage.distance(x.bImage) > 0;
                Point2d a = calibrated ? x.aImage : new Point2d(0, 0);
                Point2d b = calibrated ? x.bImage : new Point2d(img.getWidth(), 0);
                Point2d anchor = x.anchorImage != null ? x.anchorImage : new Point2d(0, 0);
                double dist = width * a.distance(b) / img.getWidth();
                BGImageXform nx = new BGImageXform(anchor, am, a, b, dist, Math.toRadians(parse(d_angle)));
                d_result = new ImageInfo(img, nx, opacity);
                dispose();
            }
            catch (NumberFormatException e)
            {
                JOptionPane.showMessageDialog(this, Intl.intl("Enter numbers: a width above zero and an opacity from 0 to 1."),
                    getTitle(), JOptionPane.WARNING_MESSAGE);
            }
        }

        private static double parse(JTextField f)
        {
            return Double.parseDouble(f.getText().trim());
        }
    }
}
