package evdator;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import javax.swing.JOptionPane;
import javax.vecmath.Point3d;

import org.junit.jupiter.api.Test;

import thunderheadeng.gui.guiTextField;

import evdator.actions.RenameAction;
import evdator.actions.Undo;
import evdator.builders.ToolName;
import evdator.data.schematics.geom.SchematicRoom;
import evdator.feature.flowpaths.FlowPath;
import evdator.mv.gui.SelectionRibbonEditorPanel;

/** J21: context Rename... gives the selected object the typed name, undoably; an empty name, or a name its kind must keep unique, is refused. */
class EditingRenameTest
{
    @Test
    void renameARoom()
    {
        TestApp.newModel();
        SchematicRoom room = TestModels.rectRoom(0, 0, 5, 4);
        // The default name, to check the undo against.
        String before = room.getName();
        TestModels.select(room);

        rename("Lobby");
        assertEquals("Lobby", room.getName());
        // an empty name is refused, as the ribbon's name field refuses it
        rename("");
        assertEquals("Lobby", room.getName());
        // One undo is enough because the refused empty name left no step behind.
        TestApp.fire(Undo.UI_HOOK_UNDO_MAJOR);
        assertEquals(before, room.getName());
    }

    private static void rename(String name)
    {
        // Answers the input dialog as if the user had typed name and pressed OK.
        TestApp.answer(() -> RenameAction.UI_HOOK.actionPerformed(null), d -> {
            JOptionPane pane = TestApp.find(d, JOptionPane.class);
            pane.setInputValue(name);
            pane.setValue(JOptionPane.OK_OPTION);
        });
    }

    /** Flow path names are unique: the ribbon's name field refuses a taken one, says why, and shows the old name again. */
    @Test
    void aTakenFlowPathNameIsRefused()
    {
        FlowPath first = TestModels.exteriorPath();
        // Draws a second path, so that two path names exist.
        TestApp.click(ToolName.NEW_FLOW_PATH, new Point3d(2, 2, 1), new Point3d(4, 2, 1));
        FlowPath second = TestModels.flowPaths().stream().filter(p -> p != first).findFirst().orElseThrow();
        String name = second.getName();
        TestModels.select(second);

        SelectionRibbonEditorPanel ribbon = TestApp.ribbon(SelectionRibbonEditorPanel.class).get(0);
        guiTextField field = TestApp.call(() -> TestApp.find(ribbon, guiTextField.class));
        List<Object> told = new java.util.ArrayList<>();
        TestApp.answer(() -> {
            field.setText(first.getName());
            TestApp.enter(field);
        }, d -> {
            told.add(TestApp.find(d, JOptionPane.class).getMessage());
            TestApp.option(JOptionPane.OK_OPTION).accept(d);
        });
        TestApp.flush();
        // The message quotes the taken name exactly.
        assertEquals(List.of("The name \"" + first.getName() + "\" is already in use."), told);
        assertEquals(name, second.getName());
        // The field shows the old name again, not the refused one.
        assertEquals(name, TestApp.call(field::getText));
    }
}
