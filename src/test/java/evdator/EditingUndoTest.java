package evdator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JMenu;
import javax.swing.JMenuItem;

import org.junit.jupiter.api.Test;

import thunderheadeng.gui.DropDownButton;

import evdator.actions.ClearSelection;
import evdator.actions.Undo;

/** J14: Edit > Undo Edit / Redo Edit step the model back and forth, and their labels follow. */
class EditingUndoTest
{
    @Test
    void undoAndRedoADrawnRoom()
    {
        TestApp.newModel();
        TestModels.rectRoom(0, 0, 5, 4);
        assertEquals(1, TestModels.rooms().size());
        // The label names the step that Undo would take back.
        assertEquals("Undo New Room", Undo.UI_HOOK_UNDO_MAJOR.getValue(Action.NAME));

        TestApp.fire(Undo.UI_HOOK_UNDO_MAJOR);
        assertTrue(TestModels.rooms().isEmpty());
        // With the only edit undone, nothing is left to undo.
        assertFalse(Undo.UI_HOOK_UNDO_MAJOR.isEnabled());
        assertEquals("Redo New Room", Undo.UI_HOOK_REDO_MAJOR.getValue(Action.NAME));

        TestApp.fire(Undo.UI_HOOK_REDO_MAJOR);
        assertEquals(1, TestModels.rooms().size());
        assertFalse(Undo.canRedo());
    }

    /** The Edit > Undo / Redo submenus list the history; picking an older step undoes (redoes) every step down to it. */
    @Test
    void historySubmenusStepThroughSeveralEdits()
    {
        TestApp.newModel();
        TestModels.rectRoom(0, 0, 4, 4);
        TestModels.rectRoom(10, 0, 14, 4);
        TestModels.rectRoom(20, 0, 24, 4);

        List<JMenuItem> undos = submenu("Undo");
        // Each room is one step, so there are three steps with the same name.
        assertEquals(List.of("New Room", "New Room", "New Room"), names(undos));
        // The submenu lists the newest step first. Index 2 is the oldest, so all three rooms go.
        TestApp.edt(() -> undos.get(2).doClick());
        assertTrue(TestModels.rooms().isEmpty());

        List<JMenuItem> redos = submenu("Redo");
        assertEquals(3, redos.size());
        // Index 1 redoes two steps, oldest first, so two rooms return.
        TestApp.edt(() -> redos.get(1).doClick());
        assertEquals(2, TestModels.rooms().size());
    }

    /** The tool bar's Undo and Redo buttons undo and redo the last step. */
    @Test
    void toolbarButtonsUndoAndRedo()
    {
        TestApp.newModel();
        TestModels.rectRoom(0, 0, 4, 4);
        TestModels.rectRoom(10, 0, 14, 4);
        // The JButton inside each dropdown takes a single step.
        TestApp.edt(() -> mainButton(Undo.UndoDropdownButton.class).doClick());
        assertEquals(1, TestModels.rooms().size());
        TestApp.edt(() -> mainButton(Undo.RedoDropdownButton.class).doClick());
        assertEquals(2, TestModels.rooms().size());
    }

    private static JButton mainButton(Class<? extends DropDownButton> type)
    {
        return TestApp.find(TestApp.find(TestApp.app().getMainFrame(), type), JButton.class);
    }

    /** A selection change is a minor step: it keeps the redo history, and Undo Edit steps over it to the last real edit. */
    @Test
    void selectionStepsKeepRedoAndAreSteppedOver()
    {
        TestApp.newModel();
        TestModels.rectRoom(0, 0, 4, 4);
        TestModels.rectRoom(10, 0, 14, 4);
        TestApp.fire(Undo.UI_HOOK_UNDO_MAJOR);
        assertEquals(1, TestModels.rooms().size());

        TestModels.select(TestModels.rooms().get(0));
        // Clearing the selection is a minor step, so the room waiting to be redone is still there.
        TestApp.fire(ClearSelection.UI_HOOK);
        assertTrue(Undo.canRedo());
        TestApp.fire(Undo.UI_HOOK_REDO_MAJOR);
        assertEquals(2, TestModels.rooms().size());

        TestApp.fire(ClearSelection.UI_HOOK);
        // The label skips the minor step and names the last real edit.
        assertEquals("Undo New Room", Undo.UI_HOOK_UNDO_MAJOR.getValue(Action.NAME));
        TestApp.fire(Undo.UI_HOOK_UNDO_MAJOR);
        assertEquals(1, TestModels.rooms().size());

        // a new edit drops what was left to redo
        TestModels.rectRoom(30, 0, 34, 4);
        assertFalse(Undo.canRedo());
    }

    /** The undo history keeps as many edits as the preference says. */
    @Test
    void historyIsBoundedByThePreference()
    {
        // With a limit of 2, only the last 2 of the 4 rooms can be undone, which leaves 2 rooms.
        TestApp.edt(() -> EvdatorApp.setPref(MerlinPrefs.UNDO_STACK_SIZE, 2));
        try
        {
            TestApp.newModel();
            for (int i = 0; i < 4; i++)
                TestModels.rectRoom(10 * i, 0, 10 * i + 4, 4);
            while (TestApp.call(Undo.UI_HOOK_UNDO_MAJOR::isEnabled))
                TestApp.fire(Undo.UI_HOOK_UNDO_MAJOR);
            assertEquals(2, TestModels.rooms().size());
        }
        finally
        {
            // Restores 50 so that later tests are not limited to two steps.
            TestApp.edt(() -> EvdatorApp.setPref(MerlinPrefs.UNDO_STACK_SIZE, 50));
        }
    }

    private static List<JMenuItem> submenu(String name)
    {
        return TestApp.call(() -> {
            JMenu m = (JMenu) TestApp.menuItem("Edit", name);
            List<JMenuItem> items = new ArrayList<>();
            for (int j = 0; j < m.getItemCount(); j++)
                items.add(m.getItem(j));
            return items;
        });
    }

    private static List<String> names(List<JMenuItem> items)
    {
        return items.stream().map(JMenuItem::getText).toList();
    }
}
