// Stand-in for the native 3D renderer (framework scene3d): base of the material dialog. Holds the chosen material
// and its pending edits (size, diffuse color, diffuse image) and hands them to commitMaterial; draws no preview.
// The materials to choose from are those of the database, when it can be iterated.
package thunderheadeng.scene3d.gui.materialdlg;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.JButton;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import thunderheadeng.Intl;
import thunderheadeng.image.IImage;
import thunderheadeng.image.ImageManager;
import thunderheadeng.scene3d.geom.IAdvancedMaterial;
import thunderheadeng.scene3d.geom.IMatAttrs;
import thunderheadeng.scene3d.geom.MatAttrs;
import thunderheadeng.scene3d.geom.MatChannel;
import thunderheadeng.scene3d.geom.Texture;
import thunderheadeng.units.IUnitSrc;
import thunderheadeng.units.UnitDouble;

public abstract class AMaterialDialog<T extends IAdvancedMaterial, DB> extends JDialog
{
    private static final long serialVersionUID = 1L;

    protected T d_choice;
    protected final DB d_texDB;
    private MatAttrs d_preview;
    private boolean d_modified = false;

    private static final Object NONE = Intl.intl("(none)");
    private final Class<T> d_type;
    private final boolean d_includeNull;
    private final JComboBox<Object> d_list = new JComboBox<>();
    private boolean d_filling = false;
    private final JTextField d_widthFld = new JTextField(8), d_heightFld = new JTextField(8);
    private final JLabel d_imageLbl = new JLabel();
    private final JButton d_colorBtn = new JButton(Intl.intl("Color..."));

    /** events, type, includeNull: the model's events, the material class, whether no material is a choice. */
    public AMaterialDialog(JFrame parent, String title, Object events, Class<T> type, DB texDB, T init,
            boolean includeNull)
    {
        super(parent, title, true);
        d_texDB = texDB;
        d_type = type;
        d_includeNull = includeNull;
        d_list.setRenderer(new DefaultListCellRenderer()
        {
            @Override
            public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean selected, boolean focus)
            {
                return super.getListCellRendererComponent(list, value instanceof IAdvancedMaterial m ? m.getName() : value,
                    index, selected, focus);
            }
        });
        d_list.addActionListener(e -> choose());

        JPanel fields = new JPanel(new GridLayout(0, 2, 6, 4));
        fields.add(new JLabel(Intl.intl("Material:")));
        fields.add(d_list);
        fields.add(new JLabel(Intl.intl("Width:")));
        fields.add(d_widthFld);
        fields.add(new JLabel(Intl.intl("Height:")));
        fields.add(d_heightFld);
        fields.add(new JLabel(Intl.intl("Diffuse color:")));
        fields.add(d_colorBtn);
        JButton imageBtn = new JButton(Intl.intl("Image..."));
        fields.add(imageBtn);
        fields.add(d_imageLbl);
        d_widthFld.addActionListener(e -> d_modified = true);
        d_heightFld.addActionListener(e -> d_modified = true);
        d_colorBtn.addActionListener(e -> chooseColor());
        imageBtn.addActionListener(e -> chooseImage());

        JPanel actions = new JPanel(new FlowLayout(FlowLayout.LEFT));
        actions.add(button(Intl.intl("New..."), this::actionNew));
        actions.add(button(Intl.intl("Import..."), this::actionImport));
        actions.add(button(Intl.intl("Remove"), this::actionRemove));
        actions.add(button(Intl.intl("Remove Unused"), this::actionRemoveUnused));
        JPanel close = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        close.add(button(Intl.intl("OK"), e -> { if (preSave()) dispose(); }));
        close.add(button(Intl.intl("Cancel"), e -> dispose()));

        JPanel content = new JPanel(new BorderLayout(6, 6));
        content.add(actions, BorderLayout.NORTH);
        content.add(fields, BorderLayout.CENTER);
        content.add(close, BorderLayout.SOUTH);
        setContentPane(content);
        setChoice(init);
        pack();
        setLocationRelativeTo(parent);
    }

    private static JButton button(String label, java.awt.event.ActionListener l)
    {
        JButton b = new JButton(label);
        b.addActionListener(l);
        return b;
    }

    public T getChoice() { return d_choice; }

    /** Shows choice for editing (pending edits of the former choice are dropped). */
    public void setChoice(T choice)
    {
        d_choice = choice;
        d_modified = false;
        d_preview = choice != null && choice.getAttributes() instanceof MatAttrs m ? m : newAttrs(null);
        fillList();
        d_widthFld.setText(choice == null ? "" : Double.toString(choice.getWidth().getValue(lengthUnit())));
        d_heightFld.setText(choice == null ? "" : Double.toString(choice.getHeight().getValue(lengthUnit())));
        showPreview();
    }

    /** The materials of the database (and none, when it is a choice), the chosen one selected. */
    private void fillList()
    {
        d_filling = true;
        d_list.removeAllItems();
        if (d_includeNull || d_choice == null) d_list.addItem(NONE);
        if (d_texDB instanceof Iterable<?> all)
            for (Object m : all)
                if (d_type.isInstance(m)) d_list.addItem(m);
        if (d_choice != null && ((javax.swing.DefaultComboBoxModel<Object>) d_list.getModel()).getIndexOf(d_choice) < 0)
            d_list.addItem(d_choice);
        d_list.setSelectedItem(d_choice == null ? NONE : d_choice);
        d_filling = false;
    }

    /** A material picked in the list becomes the choice, once the edits of the former one are kept. */
    private void choose()
    {
        Object picked = d_list.getSelectedItem();
        T choice = d_type.isInstance(picked) ? d_type.cast(picked) : null;
        if (d_filling || choice == d_choice) return;
        if (preSave()) setChoice(choice);
        else fillList();
    }

    private org.jscience.physics.units.Unit lengthUnit()
    {
        return getLengthUnit().getUnit();
    }

    private void showPreview()
    {
        Color c = d_preview.getColor(MatChannel.DIFFUSE);
        d_colorBtn.setBackground(c);
        Texture t = d_preview.getTexture(MatChannel.DIFFUSE);
        d_imageLbl.setText(t == null || t.image == null ? Intl.intl("(no image)") : new File(t.image.getFilename()).getName());
    }

    private void chooseColor()
    {
        Color c = JColorChooser.showDialog(this, Intl.intl("Diffuse Color"), d_preview.getColor(MatChannel.DIFFUSE));
        if (c == null) return;
        d_preview = d_preview.applyColor(MatChannel.DIFFUSE, c);
        d_modified = true;
        showPreview();
    }

    private void chooseImage()
    {
        File f = getImageBtnListener().choose(this);
        if (f == null) return;
        IImage img = ImageManager.getImage(f.getAbsolutePath());
        d_preview = d_preview.applyTexture(MatChannel.DIFFUSE, Texture.repeated(img, "uvset"));
        d_modified = true;
        showPreview();
    }

    /** New attributes: default colors, with diffuse as the diffuse texture (none when null). */
    protected MatAttrs newAttrs(Texture diffuse)
    {
        MatAttrs m = new MatAttrs();
        return diffuse == null ? m : m.applyTexture(MatChannel.DIFFUSE, diffuse);
    }

    /** Commits the pending edits of the chosen material; false when they are not valid. */
    protected boolean preSave()
    {
        if (d_choice == null) return true;
        boolean sizeEdited = !d_widthFld.getText().equals(Double.toString(d_choice.getWidth().getValue(lengthUnit())))
            || !d_heightFld.getText().equals(Double.toString(d_choice.getHeight().getValue(lengthUnit())));
        if (!d_modified && !sizeEdited) return true;
        UnitDouble w, h;
        try
        {
            w = new UnitDouble(Double.parseDouble(d_widthFld.getText().trim()), lengthUnit());
            h = new UnitDouble(Double.parseDouble(d_heightFld.getText().trim()), lengthUnit());
        }
        catch (NumberFormatException e)
        {
            showException(e, Intl.intl("Width and height must be numbers."));
            return false;
        }
        if (w.getRawValue() <= 0 || h.getRawValue() <= 0)
        {
            JOptionPane.showMessageDialog(this, Intl.intl("Width and height must be above zero."), getTitle(),
                JOptionPane.WARNING_MESSAGE);
            return false;
        }
        commitMaterial(d_choice, w, h, d_preview, this);
        d_modified = false;
        return true;
    }

    protected void showException(Exception e, String message)
    {
        JOptionPane.showMessageDialog(this, message + "\n" + e.getLocalizedMessage(), getTitle(),
            JOptionPane.ERROR_MESSAGE);
    }

    /** Writes the edited size and attributes into entry. */
    protected abstract void commitMaterial(T entry, UnitDouble width, UnitDouble height, IMatAttrs previewAttrs,
            Component source);

    protected abstract ImageBtnListener getImageBtnListener();

    /** The unit sizes are edited in. */
    protected abstract IUnitSrc getLengthUnit();

    public abstract void actionNew(ActionEvent evt);

    public abstract void actionImport(ActionEvent evt);

    public abstract void actionRemove(ActionEvent evt);

    public abstract void actionRemoveUnused(ActionEvent evt);

    /** Chooses texture images, starting where the last one came from. */
    public static class ImageBtnListener
    {
        public static final ImageBtnListener INSTANCE = new ImageBtnListener();
        private File d_defaultFile;

        protected ImageBtnListener()
        {
        }

        public void setDefaultFile(File f)
        {
            d_defaultFile = f;
        }

        /** Asks for an image file; null when cancelled. */
        public File choose(Component parent)
        {
            JFileChooser fc = new JFileChooser(d_defaultFile);
            if (fc.showOpenDialog(parent) != JFileChooser.APPROVE_OPTION) return null;
            setDefaultFile(fc.getSelectedFile());
            return fc.getSelectedFile();
        }
    }
}
