/*
 * Lets the user choose a distribution type in a combo box and edit its parameters in a matching
 * card of a CardLayout. Parallel lists hold, at each combo index, the class a value must be an
 * instance of and the editor for that type; the card is named by the entry's label. setValue loads
 * the first editor whose class matches and then selects its entry, and the combo's listener
 * switches the card. getValue and validateData read whichever editor is selected.
 */
package evdator.gui.stat;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComboBox;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.value.AValEditor;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitDoubleVR;
import thunderheadeng.util.stat.ConstantCurve;
import thunderheadeng.util.stat.IDistributedVal;
import thunderheadeng.util.stat.IUrn;
import thunderheadeng.util.stat.LogNormCurve;
import thunderheadeng.util.stat.StdNormCurve;
import thunderheadeng.util.stat.UniformCurve;

import evdator.Intl;

/**
 * Editor of a distributed value: a choice of distribution and the editor of the chosen one.
 */
public class VerboseDistributedValEditor extends guiPanel
{
    private static final long serialVersionUID = 1L;

    /**
     * addEditor fills d_types, d_editors, the combo items and the cards together, so index i means
     * the same distribution in all four.
     */
    private final List<Class<?>> d_types = new ArrayList<>();
    private final List<AValEditor<?>> d_editors = new ArrayList<>();
    private final JComboBox<String> d_typeCB = new JComboBox<>();
    private final guiPanel d_cards = new guiPanel(new CardLayout());

    /**
     * @param unit the unit type of the values
     * @param allowDiscrete whether a discrete distribution may be chosen
     * @param range the range the values must lie in
     */
    public VerboseDistributedValEditor(int unit, boolean allowDiscrete, UnitDoubleVR range)
    {
        // The order of these calls fixes the combo indices. setValue tests the classes in this
        // order and stops at the first match, so a value that is an instance of two listed types
        // goes to the earlier one.
        addEditor(Intl.intl("Constant"), ConstantCurve.class, new ConstantEditor(unit, range));
        addEditor(Intl.intl("Uniform"), UniformCurve.class, new UniformEditor(unit, range));
        addEditor(Intl.intl("Normal"), StdNormCurve.class, new NormEditor(unit, range));
        addEditor(Intl.intl("Log-Normal"), LogNormCurve.class, new LogNormEditor(unit, range));
        if (allowDiscrete)
            addEditor(Intl.intl("Discrete"), IUrn.class, new DiscreteCurveEditor<>(unit));

        // setValue relies on this listener to flip the card once it changes the selection.
        d_typeCB.addActionListener(e -> showCard(d_typeCB.getSelectedIndex()));

        GridBagHelper gb = new GridBagHelper(this);
        gb.addRow(Intl.intl("Distribution:"), d_typeCB);
        gb.addRow(d_cards, 1.0);
        gb.finalizeRows();
    }

    private void addEditor(String name, Class<?> type, AValEditor<?> editor)
    {
        d_types.add(type);
        d_editors.add(editor);
        guiPanel card = new guiPanel(new BorderLayout());
        // NORTH of a BorderLayout keeps the editor at its preferred height instead of stretching
        // it over the card.
        card.add(editor, BorderLayout.NORTH);
        d_cards.add(card, name);
        d_typeCB.addItem(name);
    }

    private void showCard(int index)
    {
        // getSelectedIndex is -1 when nothing is selected; no card is shown then.
        if (index >= 0)
            ((CardLayout) d_cards.getLayout()).show(d_cards, d_typeCB.getItemAt(index));
    }

    /** Shows the editor of val's distribution, loaded with it; null leaves the choice as it is. */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public void setValue(IDistributedVal<UnitDouble> val)
    {
        if (val == null)
            return;
        // If no listed type matches, neither the editors nor the selection change.
        for (int i = 0; i < d_types.size(); i++)
        {
            if (d_types.get(i).isInstance(val))
            {
                ((AValEditor) d_editors.get(i)).setValue(val);
                // The selection is set after the editor is loaded, so the card the listener shows
                // already holds the new value.
                d_typeCB.setSelectedIndex(i);
                return;
            }
        }
    }

    @SuppressWarnings("unchecked")
    public IDistributedVal<UnitDouble> getValue()
    {
        // With nothing selected (-1), Math.max falls back to index 0, the constant editor.
        int index = Math.max(0, d_typeCB.getSelectedIndex());
        return (IDistributedVal<UnitDouble>) d_editors.get(index).getValue();
    }

    @Override
    public boolean validateData(boolean showMsg, boolean hardValidate)
    {
        // Uses the same fallback as getValue, so validation checks the editor that getValue would
        // read.
        int index = Math.max(0, d_typeCB.getSelectedIndex());
        return d_editors.get(index).validateData(showMsg, hardValidate);
    }
}
