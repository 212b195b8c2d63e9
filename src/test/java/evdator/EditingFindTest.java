/*
 * Exercises Find and Find Advanced through their hooks and checks the model's selection afterward.
 * Plain Find is driven through two dialogs: an input pane filled with the text, then a pane
 * dismissed with OK. The advanced tests open the dialog by title through openFindAdvanced, choose
 * a type in its searchable combo, wait for results, press Select All, and dispose the dialog in a
 * finally block so a failed assertion does not leave it open for the next test.
 */
package evdator;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

import org.junit.jupiter.api.Test;

import thunderheadeng.gui.SearchableComboBox;
import thunderheadeng.gui.guiTextField;

import evdator.actions.FindAction;
import evdator.actions.UIHook;
import evdator.data.schematics.geom.SchematicRoom;
import evdator.feature.find.FindAdvancedFeature;

/** J17 Edit > Find selects the objects whose name holds the text; J18 Find Advanced selects the objects of a type. */
class EditingFindTest
{
    @Test
    void findSelectsObjectsByName()
    {
        TestApp.newModel();
        TestModels.rectRoom(0, 0, 5, 4);
        SchematicRoom second = TestModels.rectRoom(10, 0, 15, 4);
        TestApp.edt(() -> second.setName("Kitchen"));

        // The first responder types the text and sets the pane's value to OK directly, as a press
        // of OK would; the second dialog is dismissed with OK.
        TestApp.answer(() -> FindAction.UI_HOOK.actionPerformed(null), d -> {
            JOptionPane pane = TestApp.find(d, JOptionPane.class);
            pane.setInputValue("itch");
            pane.setValue(JOptionPane.OK_OPTION);
        }, TestApp.option(JOptionPane.OK_OPTION));
        // "itch" lies inside "Kitchen", so the renamed room is the one selected.
        assertEquals(Set.of(second), TestApp.data().selection.getSelected(SchematicRoom.class));
    }

    @Test
    void findAdvancedSelectsAllRoomsOrThoseInTheSelection() throws Exception
    {
        TestApp.newModel();
        List<SchematicRoom> rooms = List.of(TestModels.rectRoom(0, 0, 5, 4), TestModels.rectRoom(10, 0, 15, 4));
        TestModels.select();
        JDialog dlg = openFindAdvanced(FindAdvancedFeature.UI_HOOK_FIND_ADVANCED, "Advanced Search");
        try
        {
            // Choosing SchematicRoom.class as the type sets what the search looks for.
            TestApp.edt(() -> TestApp.find(dlg, SearchableComboBox.class).setSelectedItem(SchematicRoom.class));
            // The sleep gives the search time to produce its results before Select All reads them.
            Thread.sleep(1000);
            TestApp.edt(() -> TestApp.button(dlg, "Select All").doClick());
            // With nothing selected beforehand, both rooms are found.
            assertEquals(Set.copyOf(rooms), TestApp.data().selection.getSelected(SchematicRoom.class));
        }
        finally
        {
            TestApp.edt(dlg::dispose);
        }

        // in the selection: only the selected room is found
        TestModels.select(rooms.get(0));
        JDialog inSel = openFindAdvanced(FindAdvancedFeature.UI_HOOK_FIND_ADVANCED_IN_SELECTION, "Advanced Search in Selection");
        try
        {
            TestApp.edt(() -> TestApp.find(inSel, SearchableComboBox.class).setSelectedItem(SchematicRoom.class));
            // The selection is cleared after the type is chosen, so the room left selected
            // afterward can only come from Select All.
            TestApp.edt(() -> TestApp.data().selection.clear());
            Thread.sleep(1000);
            TestApp.edt(() -> TestApp.button(inSel, "Select All").doClick());
            // Only the room that was selected when the dialog opened is found.
            assertEquals(Set.of(rooms.get(0)), TestApp.data().selection.getSelected(SchematicRoom.class));
        }
        finally
        {
            TestApp.edt(inSel::dispose);
        }
    }

    /** A property condition added with "+" narrows the search: rooms whose name holds "itch". */
    @Test
    void findAdvancedByAPropertyCondition() throws Exception
    {
        TestApp.newModel();
        TestModels.rectRoom(0, 0, 5, 4);
        SchematicRoom second = TestModels.rectRoom(10, 0, 15, 4);
        TestApp.edt(() -> second.setName("Kitchen"));
        TestModels.select();
        JDialog dlg = openFindAdvanced(FindAdvancedFeature.UI_HOOK_FIND_ADVANCED, "Advanced Search");
        try
        {
            TestApp.edt(() -> TestApp.find(dlg, SearchableComboBox.class).setSelectedItem(SchematicRoom.class));
            // Pressing + opens a dialog whose combo lists properties as map entries; the loop
            // picks the entry keyed "Name", and the dialog is then accepted.
            TestApp.answer(() -> TestApp.button(dlg, "+").doClick(), TestApp.ok(d -> {
                SearchableComboBox<?> props = TestApp.find(d, SearchableComboBox.class);
                for (int i = 0; i < props.getItemCount(); i++)
                    if (((Map.Entry<?, ?>) props.getItemAt(i)).getKey().equals("Name"))
                        props.setSelectedIndex(i);
            }));
            TestApp.edt(() -> {
                guiTextField text = TestApp.find(dlg, guiTextField.class);
                text.setText("itch");
                // postActionEvent fires the field's action, as Enter would, so the condition takes
                // the typed text.
                text.postActionEvent();
            });
            Thread.sleep(1000);
            TestApp.edt(() -> TestApp.button(dlg, "Select All").doClick());
            assertEquals(Set.of(second), TestApp.data().selection.getSelected(SchematicRoom.class));
        }
        finally
        {
            TestApp.edt(dlg::dispose);
        }
    }

    /**
     * Fires the hook, then looks up the opened dialog by its title so the caller can drive and
     * dispose it.
     */
    private static JDialog openFindAdvanced(UIHook hook, String title)
    {
        TestApp.fire(hook);
        return TestApp.window(JDialog.class, title);
    }
}
