/*
 * Pairs a text field with a button for editing a list of unit values, one per scenario. Both share
 * one ListFormat: the field shows the values joined by "; " and parses them split on ";". The
 * dialog turns that same text into lines by swapping the separator for newlines, then swaps them
 * back. A dialog edit reaches the field only after the whole text parses, and it then marks the
 * field modified.
 */
package evdator.feature.weather;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import org.jscience.physics.units.Unit;

import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.format.AFormat;
import thunderheadeng.gui.format.UnitDoubleFormat;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiTextArea;
import thunderheadeng.units.UnitDouble;

import evdator.Intl;

/**
 * Edits the values of a parameter that takes one value a scenario: the field holds them separated
 * by semicolons, the link button edits them one a line.
 */
public class ListValueEditor
{
    public final ValueField<List<UnitDouble>> field;
    public final JButton linkButton;
    private final String d_title;
    private final ListFormat d_format;

    public ListValueEditor(String title, Unit<?> unit)
    {
        d_title = title;
        // The unit is captured once in the supplier lambda, and the list format wraps a
        // single-value format built on it.
        d_format = new ListFormat(new UnitDoubleFormat(() -> unit));
        // The field starts with an empty list, which formats as empty text but would fail to
        // parse.
        field = new ValueField<>(d_format, new ArrayList<>());
        linkButton = new JButton("...");
        linkButton.setToolTipText(Intl.intl("Edit one value for each scenario"));
        linkButton.addActionListener(e -> editList());
    }

    public List<UnitDouble> getValue()
    {
        return field.getValue();
    }

    public void setValue(List<UnitDouble> values)
    {
        // The list is copied, so later changes to the caller's list do not reach the field's
        // value.
        field.setValue(new ArrayList<>(values));
    }

    /** Edits the values one a line; OK keeps them if they all read. */
    private void editList()
    {
        guiTextArea text = new guiTextArea();
        text.setRows(8);
        text.setColumns(20);
        // For example, field text "1; 2" becomes the lines "1" and " 2".
        text.setValue(field.getText().replace(ListFormat.SEPARATOR, "\n"));
        guiDialog dlg = new guiDialog(SwingUtilities.getWindowAncestor(linkButton), d_title, 9);
        dlg.setDialogComponent(new JScrollPane(text));
        // Loops while the dialog returns 1, the OK case, so a parse error shows its message and
        // reopens the dialog with the text kept; any other result leaves the field unchanged.
        while (dlg.doModal() == 1)
        {
            try
            {
                // Newlines turn back into separators so the list format can parse the lines, and
                // it skips blank lines.
                List<UnitDouble> values = d_format.parseValue(text.getValue().replace("\n", ListFormat.SEPARATOR));
                field.setValue(values);
                field.setModified(true);
                return;
            }
            catch (ParseException e)
            {
                guiDialog.showInvalidEntryMessage(dlg, e.getMessage());
            }
        }
    }

    /** At least one value, each in the format of one value. */
    private static class ListFormat extends AFormat<List<UnitDouble>>
    {
        private static final long serialVersionUID = 1L;
        static final String SEPARATOR = ";";

        private final UnitDoubleFormat d_valFormat;

        ListFormat(UnitDoubleFormat valFormat)
        {
            d_valFormat = valFormat;
        }

        @Override
        protected List<UnitDouble> parse(String text) throws ParseException
        {
            List<UnitDouble> values = new ArrayList<>();
            // Blank pieces, such as those from "1;;2" or a trailing ";", are skipped instead of
            // failing.
            for (String s : text.split(SEPARATOR))
            {
                if (!s.isBlank())
                    values.add(d_valFormat.parseValue(s));
            }
            // The error offset is 0 because there is no value to point at.
            if (values.isEmpty())
                throw new ParseException(Intl.intl("At least one value must be given."), 0);
            return values;
        }

        @Override
        protected String toString(List<UnitDouble> values)
        {
            // A null list formats as empty text.
            if (values == null)
                return "";
            List<String> strs = new ArrayList<>();
            for (UnitDouble val : values)
                strs.add(d_valFormat.formatValue(val));
            // Values are joined with "; " for display; parse splits on ";" alone, so the space
            // stays at the start of the next piece.
            return String.join(SEPARATOR + " ", strs);
        }
    }
}
