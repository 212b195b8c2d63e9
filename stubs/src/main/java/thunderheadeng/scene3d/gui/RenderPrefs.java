// Stand-in for the native 3D renderer (framework scene3d): the rendering preferences (kept in the program's
// preferences; the stand-in's Java2D drawing does not use them).
package thunderheadeng.scene3d.gui;

import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;

import thunderheadeng.Intl;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.TeciProps;
import thunderheadeng.util.TypedProp;
import thunderheadeng.util.TypedProps;

public class RenderPrefs
{
    /** Anisotropic texture filtering: 1 (off), 2, 4, 8 or 16 samples. */
    public static final TypedProp<Double> PREF_ANISOTROPIC_FILTERING =
            TypedProps.newProp("RenderPrefs.anisotropicFiltering", Double.class, 4.0);

    /** The value safe mode uses. */
    public static final double SAFE_ANISOTROPIC_FILTERING = 1.0;

    private static final Double[] FILTERING = { 1.0, 2.0, 4.0, 8.0, 16.0 };

    private RenderPrefs()
    {
    }

    /** Puts the safe-mode rendering values into props. */
    public static void loadSafeModeProps(TeciProps props)
    {
        props.set(PREF_ANISOTROPIC_FILTERING, SAFE_ANISOTROPIC_FILTERING);
    }

    /** Buttons that hand the defaults, the recommended or the compatible settings to load. */
    public static guiPanel getRenderPrefsBtns(Supplier<IPropertySet> defaults, Supplier<IPropertySet> recommended,
            Supplier<IPropertySet> compatible, Consumer<IPropertySet> load)
    {
        guiPanel pnl = new guiPanel();
        JButton def = new JButton(Intl.intl("Defaults"));
        def.addActionListener(e -> load.accept(defaults.get()));
        JButton rec = new JButton(Intl.intl("Recommended"));
        rec.addActionListener(e -> load.accept(recommended.get()));
        JButton comp = new JButton(Intl.intl("Compatible"));
        comp.addActionListener(e -> load.accept(compatible.get()));
        pnl.add(def);
        pnl.add(rec);
        pnl.add(comp);
        return pnl;
    }

    /** The preference page of the rendering preferences. */
    public static class PrefsUI
    {
        private final JComboBox<Double> d_filtering = new JComboBox<>(FILTERING);

        /** appName: the program whose settings these are. */
        public PrefsUI(String appName)
        {
        }

        public void addTo(GridBagHelper gb)
        {
            gb.addRow(new JLabel(Intl.intl("Anisotropic filtering:")), d_filtering);
        }

        /** Shows the values props has (only those it defines, with onlyIfDefined). */
        public void loadData(IPropertySet props, boolean onlyIfDefined, boolean clearRestart)
        {
            if (props != null && (!onlyIfDefined || props.isDefined(PREF_ANISOTROPIC_FILTERING)))
                d_filtering.setSelectedItem(props.get(PREF_ANISOTROPIC_FILTERING));
        }

        public void saveData(TeciProps props)
        {
            props.set(PREF_ANISOTROPIC_FILTERING, (Double) d_filtering.getSelectedItem());
        }

        public boolean validateData(boolean showWarn, boolean allowModify)
        {
            return d_filtering.getSelectedItem() != null;
        }
    }
}
