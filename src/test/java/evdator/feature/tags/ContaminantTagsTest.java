/*
 * Tags two rooms through the ribbon's Tags field and its + and - dialogs, then selects objects by
 * tag through the tag's double-click action and the Show Tagged Objects... context menu item. Undo
 * is checked to restore the selection. The helpers read an object's tag names and the current
 * selection inside TestApp.call.
 */
package evdator.feature.tags;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.swing.JButton;
import javax.swing.JRadioButton;

import org.junit.jupiter.api.Test;

import evdator.TestApp;
import evdator.TestModels;
import evdator.data.EvdatorData;
import evdator.data.IMerlinObj;
import evdator.data.schematics.geom.SchematicRoom;

class ContaminantTagsTest
{
    /**
     * J55: the ribbon's Tags field sets a room's tags; + and - add and remove tags on every
     * selected object; a selected tag's double-click action and Show Tagged Objects... select the
     * objects that carry it.
     */
    @Test
    void tagObjectsAndFindThem()
    {
        TestApp.newModel();
        SchematicRoom a = TestModels.rectRoom(0, 0, 4, 4), b = TestModels.rectRoom(4, 0, 8, 4);

        TestModels.select(a);
        TestApp.edt(() -> {
            TagsField field = TestApp.ribbon(TagsField.class).get(0);
            // The text is mixed case and comma separated, yet the rooms are expected to carry the
            // lower case names east and south.
            field.setText("East, south");
            field.postActionEvent();
        });
        TestApp.flush();
        assertEquals(Set.of("east", "south"), names(a));

        TestModels.select(a, b);
        // With both rooms selected, + adds north to each; - then removes east, which only room A
        // had, so room B keeps just north.
        tagsDialog("+", "Add Tags", "north");
        tagsDialog("-", "Remove Tags", "east");
        assertEquals(Set.of("south", "north"), names(a));
        assertEquals(Set.of("north"), names(b));

        TestModels.select(TestModels.named(TagFeature.GUID, "north"));
        ActivateTagAction activate = TestApp.app().getComponents(ActivateTagAction.class).iterator().next();
        assertTrue(activate.isEnabled());
        // The tag's double-click action selects every object that carries north, which is both
        // rooms.
        TestApp.fire(activate.getDoubleClickActions().iterator().next());
        assertEquals(Set.of(a, b), selected());

        TestModels.select(TestModels.named(TagFeature.GUID, "south"));
        assertEquals(List.of("Show Tagged Objects"), TestApp.answer(() -> TestApp.item(TestApp.app().getContextMenu(), "Show Tagged Objects...").doClick(),
                TestApp.ok(d -> TestApp.all(d, JRadioButton.class).stream().filter(r -> r.getText().startsWith("with only")).findFirst().orElseThrow().doClick())));
        assertEquals(Set.of(), selected(), "room A carries south and north, not only south");
        // Undo brings back the selection that existed before Show Tagged Objects, which was the
        // south tag itself.
        TestApp.fire(evdator.actions.Undo.UI_HOOK_UNDO);
        assertEquals(Set.of(TestModels.named(TagFeature.GUID, "south")), selected());
    }

    /**
     * Presses the ribbon button with the given text, types the tags into the one dialog it opens
     * and checks that dialog's title.
     */
    void tagsDialog(String button, String title, String tags)
    {
        assertEquals(List.of(title), TestApp.answer(() -> TestApp.ribbon(JButton.class).stream().filter(x -> x.getText().equals(button)).findFirst().orElseThrow().doClick(),
                TestApp.ok(d -> TestApp.find(d, TagsField.class).setText(tags))));
    }

    static Set<String> names(IMerlinObj obj)
    {
        // An object with no tags gives an empty set; the tags are compared by name.
        return TestApp.call(() -> obj.getWithDetails(EvdatorData.TAGS).orElse(Set.of()).stream().map(Tag::getName).collect(Collectors.toSet()));
    }

    static Set<Object> selected()
    {
        // The selection is copied inside the call, so later changes to it do not affect the
        // returned set.
        return TestApp.call(() -> Set.copyOf(TestApp.data().selection.getSelected(IMerlinObj.class)));
    }
}
