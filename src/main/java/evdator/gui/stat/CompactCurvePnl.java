/*
 * Shows a distributed value as one clickable HTML link label and edits it in a modal dialog
 * instead of inline. Clicking the link runs editValue, which seeds a VerboseDistributedValEditor
 * with the current value and passes the accepted result to setValue. loadValue turns a value into
 * the label text, shortening it to fit and putting the full text in a tooltip when shortened. The
 * panel keeps its own modified flag, which isModified ORs with the base state. saveValue just
 * returns getValue, because the label only displays the value.
 */
package evdator.gui.stat;

import java.awt.FontMetrics;

import javax.swing.JEditorPane;
import javax.swing.SwingUtilities;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.Mediator;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiUtil;
import thunderheadeng.gui.value.APopupValEditor;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitDoubleVR;
import thunderheadeng.util.stat.IDistributedVal;

import evdator.Intl;
import evdator.unitsystem.SIUS;

/**
 * Panel for editing and displaying curve values in a compact format. Value can be edited using a popup
 * editor (VerboseDistributedValEditor).
 *
 */
public class CompactCurvePnl extends APopupValEditor<IDistributedVal<UnitDouble>>
{
    private static final long serialVersionUID = 1L;
    private final JEditorPane d_editor;
    private final int d_unit;
    private final String d_name;
    /**
     * Set by setModified and, through it, by every loadValue call. Because isModified ORs this
     * flag with the base state, a true here stays reported until setModified(false) is called.
     */
    private boolean d_modified=false;
    private final UnitDoubleVR d_range;

    public CompactCurvePnl(String name, int unit)
    {
        // The default range accepts values above 0.0 in the SI unit for the given unit code.
        this(name, unit, UnitDoubleVR.above(0.0, SIUS.unit(unit), true));
    }

    public CompactCurvePnl(String name, int unit, UnitDoubleVR range)
    {
        super(IDistributedVal.class);
        d_unit=unit;
        d_name=name;
        d_range=range;

        // The link callback ignores editValue's result; the value changes only through setValue
        // inside editValue.
        d_editor=guiUtil.getHtmlLabel("", e->editValue());

        GridBagHelper gb = new GridBagHelper(this, false);
        add(gb);

        gb.finalizeRows();
        // Renders the initial label. If getValue returns null here, format shows the localized
        // "[mixed]" text.
        loadValue(getValue());
    }

    @Override
    public boolean isLive()
    {
        return true;
    }

    @Override
    public String formatNonLiveValue()
    {
        return "";
    }

    public void add(GridBagHelper gb)
    {
        gb.addRow(d_editor);
    }

    @Override
    public void setModified (boolean modified)
    {
        d_modified = modified;
        super.setModified(modified);
    }

    @Override
    public boolean isModified ()
    {
        return d_modified || super.isModified();
    }

    /**
     * Returns true only when the dialog is accepted and the new value has been applied.
     */
    public boolean editValue()
    {
        VerboseDistributedValEditor pnl=new VerboseDistributedValEditor(d_unit, true, d_range);

        guiDialog dlg=new guiDialog(SwingUtilities.getWindowAncestor(this), d_name, 9);

        applyButtonLabels(dlg);
        GridBagHelper bg = new GridBagHelper(dlg.getDialogPane());
        bg.addRow(pnl);
        bg.finalizeRows();

        // The dialog editor starts from the panel's current value, so cancelling leaves the
        // panel's value unchanged.
        pnl.setValue(getValue());

        // Only a doModal result of 1 adopts the edited value; any other result returns false and
        // leaves the value unchanged.
        boolean cont=(dlg.doModal()==1);

        if (cont)
        {
            IDistributedVal<UnitDouble> val=pnl.getValue();
            setValue(val);
            return true;
        }
        else return false;
    }

    @Override
    public void loadValue(IDistributedVal curve)
    {
        // shorten measures width with these metrics, so the text is cut in the label's own font.
        FontMetrics fm=d_editor.getFontMetrics(d_editor.getFont());

        String str=format(curve);

        String shortened=evdator.gui.guiUtil.shorten(str, 100, fm);

        String lblStr = "<html><a href=\"blank\">"+shortened+"</a></html>";

        d_editor.setText(lblStr);

        // The tooltip is set only when the text was cut. Otherwise it is cleared so a tooltip from
        // an earlier, longer value does not linger.
        if (!str.equals(shortened))
        {
            d_editor.setToolTipText(str);
        }
        else
        {
            d_editor.setToolTipText(null);
        }

        setModified(true);
        revalidate();
    }

    @Override
    protected IDistributedVal saveValue(Mediator domain)
    {
        return getValue();
    }

    public static String format(IDistributedVal curve)
    {
        // A null curve never reaches guiCurveUtil.format; it is shown as the localized "[mixed]"
        // text.
        if (curve==null) return Intl.intl("[mixed]");

        String desc=guiCurveUtil.format(curve);

        return desc;
    }

}
