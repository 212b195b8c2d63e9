package evdator;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import evdator.actions.ChangeGroupAction;
import evdator.actions.FilterVisible;
import evdator.actions.Hide;
import evdator.actions.NewGroup;
import evdator.actions.Show;
import evdator.actions.ShowAll;
import evdator.actions.Undo;
import evdator.data.Composite;
import evdator.data.EvdatorData;
import evdator.data.IMerlinObj;
import evdator.data.schematics.Floor;
import evdator.data.schematics.geom.SchematicRoom;

/** J19: Hide, Show, Show Only Selected and Show All set the rooms' visibility, undoably. */
class EditingVisibilityTest
{
    @Test
    void hideShowOnlySelectedShowAll()
    {
        TestApp.newModel();
        SchematicRoom a = TestModels.rectRoom(0, 0, 5, 4);
        SchematicRoom b = TestModels.rectRoom(10, 0, 15, 4);

        TestModels.select(a);
        TestApp.fire(Hide.UI_HOOK);
        // The order of the list follows the order of the arguments.
        assertEquals(List.of(false, true), visible(a, b));
        // hiding drops the room from the selection; the user picks it again (in the tree) to show it
        TestModels.select(a);
        TestApp.fire(Show.UI_HOOK);
        assertEquals(List.of(true, true), visible(a, b));

        TestModels.select(b);
        TestApp.fire(FilterVisible.UI_HOOK);
        assertEquals(List.of(false, true), visible(a, b));
        // Show Only Selected is a single undoable step: one undo makes both rooms visible again.
        TestApp.fire(Undo.UI_HOOK_UNDO_MAJOR);
        assertEquals(List.of(true, true), visible(a, b));

        TestApp.fire(FilterVisible.UI_HOOK);
        // Show All lifts the filter without an undo.
        TestApp.fire(ShowAll.UI_HOOK);
        assertEquals(List.of(true, true), visible(a, b));
    }

    /** Show Only Selected keeps the groups and the level that hold the selected room visible. */
    @Test
    void showOnlySelectedKeepsTheRoomsGroups()
    {
        EvdatorData md = TestApp.newModel();
        SchematicRoom a = TestModels.rectRoom(0, 0, 5, 4);
        SchematicRoom b = TestModels.rectRoom(10, 0, 15, 4);
        Floor level = md.activeFloor();
        TestModels.select(level);
        TestApp.fire(NewGroup.CONTEXT_HOOK);
        Composite<?> group = md.selection.getSelected(Composite.class).iterator().next();
        TestApp.edt(() -> ChangeGroupAction.move(md, List.of(a), group, 0));

        TestModels.select(a);
        TestApp.fire(FilterVisible.UI_HOOK);
        // The group and the level stay visible because they hold a; only b is hidden.
        assertEquals(List.of(true, false, true, true), visible(a, b, group, level));
    }

    /**
     * Reads VISIBILITY on the event thread; any objects can be passed, including groups and
     * levels, and the list keeps the order of the arguments.
     */
    private static List<Boolean> visible(IMerlinObj... rooms)
    {
        return TestApp.call(() -> java.util.Arrays.stream(rooms).map(r -> r.get(EvdatorData.VISIBILITY)).toList());
    }
}
