/*
 * Edits a discrete distribution as a two-column table that pairs a percentage with a unit-bearing
 * value. Each table change goes through a model listener to updateValue and also refreshes a total
 * label, which turns red when the total is away from 100%. A one-permit semaphore stops
 * loadValue's table rebuild from being pushed back through updateValue. saveValue turns
 * percentages into fractions and merges rows with equal values. validateData checks each
 * percentage's range and then the 100% total.
 */
package evdator.gui.stat;

import java.awt.Color;
import java.awt.Dimension;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Semaphore;

import javax.swing.JOptionPane;

import org.jscience.physics.units.Unit;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.Mediator;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.table.guiDefaultTableModel;
import thunderheadeng.gui.table.guiTable;
import thunderheadeng.gui.table.guiTableEditor;
import thunderheadeng.gui.table.guiTableUtil;
import thunderheadeng.gui.value.AValEditor;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.stat.IUrn;
import thunderheadeng.util.stat.UrnUtil;
import thunderheadeng.util.theUtil;

import evdator.Intl;
import evdator.EvdatorApp;
import evdator.unitsystem.UnitSystem;

/**
 * Editor for user defined discrete distributed values.
 * This class is used for gui editing of a bunch of doubles with designated weights
 *
 */
public class DiscreteCurveEditor<T extends IUrn<UnitDouble>> extends AValEditor<T>
{
    private static final long serialVersionUID = 5596382924189611784L;
    private final guiTable d_table;
    private final Unit d_unit;
    /**
     * Used as a non-blocking guard, never as a wait: whichever of loadValue or the table listener
     * gets the permit first runs, and the other skips its work.
     */
    private final Semaphore d_valLock=new Semaphore(1);
    private final guiLabel d_sumDistriPercent;

    public DiscreteCurveEditor(int unit)
    {
        // IUrn.class is a raw Class, so it must pass through Class<?> before the unchecked cast to
        // Class<T>.
        super((Class<T>)(Class<?>)IUrn.class);
        UnitSystem us=EvdatorApp.getApp().getUnitSystem();

        // Display unit from the active unit system; loaded values are converted into it, and the
        // value column is edited in it.
        d_unit=us.getUnit(unit);

        d_sumDistriPercent=new guiLabel();
        d_sumDistriPercent.setForeground(Color.BLUE);

        String[] headers={Intl.intl("%"), Intl.intl("Values")};
        guiTableEditor ed=new guiTableEditor(guiTableUtil.fixedColumnTable(headers, new Class<?>[]{Double.class, UnitDouble.class}), 6);

        d_table = registerEd(ed.getTable());

        d_table.setNullValuesAllowed(false);
        d_table.getModel().addTableModelListener(e->
        {
            // While loadValue holds the permit, the rows it is rewriting are not pushed back as
            // the value. The total label below is refreshed either way.
            if (d_valLock.tryAcquire())
            {
                updateValue();
                d_valLock.release();
            }
            updateSumDistriPercent();
        });
        d_table.getColumnModel().getColumn(1).setCellEditor(new guiTable.UnitDoubleEditor(d_unit));
        d_table.autoSizeColumns(700);

        d_table.getColumnModel().getColumn(0).setPreferredWidth(100);
        d_table.getColumnModel().getColumn(1).setPreferredWidth(100);

        // The viewport is at least 300 pixels tall, even when the table's preferred height is
        // smaller.
        d_table.setPreferredScrollableViewportSize(new Dimension(d_table.getPreferredSize().width, Math.max(300, d_table.getPreferredSize().height)));

        GridBagHelper gb=new GridBagHelper(this);
        gb.addRow(ed);
        gb.addRow(d_sumDistriPercent);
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
        gb.addRow(this, 1.0);
    }

    @Override
    protected void loadValue(T value)
    {
        // When the permit is held, for example by the table listener while it runs updateValue,
        // the load is skipped so the table being edited is not rebuilt.
        if (!d_valLock.tryAcquire()) return;

        guiDefaultTableModel model=(guiDefaultTableModel)d_table.getModel();

        int count=model.getRowCount();

        // Rows are removed from last to first, so the remaining indices stay valid during removal.
        for (int i=count-1; i>=0; i--)
        {
            model.removeRow(i);
        }

        if (value!=null)
        {
            Map<UnitDouble,Double> weights=value.getWeights();

            int index=0;
            for (Map.Entry<UnitDouble, Double> entry: weights.entrySet())
            {
                // Weights are stored as fractions and shown as percentages, so a weight of 0.25 is
                // shown as 25.
                model.setValueAt(100*entry.getValue(), index, 0);
                model.setValueAt(entry.getKey().convert(d_unit), index, 1);

                index++;
            }
        }

        updateSumDistriPercent();
        // Resets the modified state after the table reflects the loaded value, then frees the
        // permit for listener updates.
        setModified(false);
        d_valLock.release();
    }

    @Override
    protected T saveValue(Mediator mediator)
    {
        guiDefaultTableModel model=(guiDefaultTableModel)d_table.getModel();

        int rows=model.getRowCount();

        Map<UnitDouble, Double> vals=new HashMap();

        for (int row=0; row<rows; row++)
        {
            Double x = (Double)model.getValueAt(row, 0);
            UnitDouble y = (UnitDouble)model.getValueAt(row, 1);

            // Rows with an empty percentage or value cell are left out of the result.
            if ((x!=null) && (y!=null))
            {
                // Rows whose values compare equal are merged by summing their fractions. For
                // example, rows (30, 5 m) and (20, 5 m) become one entry, 5 m with weight 0.5.
                Double tempSum = vals.containsKey(y) ? vals.get(y):0;

                tempSum+=x/100.0;
                vals.put(y, tempSum);
            }
        }

        return(T)UrnUtil.newUrn(vals);
    }

    @Override
    public boolean validateData(boolean showWarn, boolean allowModify)
    {
        if (!super.validateData(showWarn, allowModify)) return false;

        // Each row is checked first, and the check stops at the first percentage outside 0..100.
        for (int i=0; i<d_table.getRowCount(); i++)
        {
            Double val=(Double)d_table.getValueAt(i, 0);

            if (val != null && (val < 0 || val > 100))
            {
                if (showWarn)
                {
                    String msg=Intl.intl("Each percentage must be >= 0 && <= 100.");
                    d_table.flagInvalidCell(i, 0, showWarn, allowModify, msg);
                }
                return false;
            }
        }

        double totalPercent=getTotalPercent();

        // A tolerance is used because summed doubles may be off slightly, for example 33.3 + 33.3
        // + 33.4 may not equal exactly 100.
        if (!testOneHundredPercent(totalPercent))
        {
            if (showWarn)
            {
                JOptionPane.showMessageDialog(this, Intl.intl("The total distribution must add to 100%."), Intl.intl("Invalid Distribution"), JOptionPane.ERROR_MESSAGE);
            }
            return false;
        }

        return true;
    }

    private double getTotalPercent()
    {
        double percent = 0.0;
        for (int i=0; i<d_table.getModel().getRowCount(); i++)
        {
            Double val=(Double)d_table.getValueAt(i, 0);
            // Empty percentage cells count as zero.
            if (val!=null) percent += val;
        }
        return percent;
    }

    public guiLabel getSumDistriPercent()
    {
        return d_sumDistriPercent;
    }

    private void updateSumDistriPercent()
    {
        double sum = getTotalPercent();

        Color c = testOneHundredPercent(sum) ? Color.BLUE : Color.RED;
        getSumDistriPercent().setForeground(c);

        // %.0f rounds the shown total, so a total of 99.6 reads "100%" while the label is still
        // red.
        String text=String.format(Intl.intl("Total Distribution: %.0f%%"), sum);
        getSumDistriPercent().setText(text);
    }

    private boolean testOneHundredPercent(double sum)
    {
        // Any total within 0.000001 of 100 is treated as exactly 100.
        return theUtil.eq(sum, 100, 0.000001);
    }
}
