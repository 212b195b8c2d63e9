package evdator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Point3d;

import org.jscience.physics.units.SI;
import org.junit.jupiter.api.Test;

import evdator.actions.NewFloor;
import evdator.actions.SetActiveFloor;
import evdator.actions.ShowAllFloors;
import evdator.actions.ShowLowerActiveLevel;
import evdator.actions.Undo;
import evdator.data.EvdatorData;
import evdator.data.schematics.Floor;
import evdator.data.schematics.FloorOptions;
import evdator.data.schematics.FloorUtil;
import evdator.data.schematics.geom.SchematicRoom;
import evdator.gui.FloorComboBox;

/** J28 Levels: new level, active level (context and the "Level:" box), shown levels, levels made for rooms. */
class GeometryLevelsTest
{
    /**
     * New level, then the active level set from the context action, the "Level:" box and the
     * lower-level option. Shown levels follow each change.
     */
    @Test
    void newLevelActiveLevelAndShownLevels()
    {
        EvdatorData md = TestApp.newModel();
        Floor ground = md.activeFloor();
        TestApp.fire(NewFloor.UI_HOOK);
        Floor upper = md.activeFloor();
        assertNotSame(ground, upper);
        // Levels here are 3 m apart, so the new level sits at 3.
        assertEquals(3.0, upper.getWorkingZ().get(SI.METER), 1e-9);
        assertTrue(md.selection.isSelected(upper));

        // Context "Set Active Level" on the lower level: only it stays shown.
        TestModels.select(ground);
        assertTrue(SetActiveFloor.UI_HOOK.isEnabled());
        TestApp.fire(SetActiveFloor.UI_HOOK);
        assertSame(ground, md.activeFloor());
        assertFalse(upper.isVisible());
        TestApp.fire(ShowAllFloors.UI_HOOK);
        assertTrue(upper.isVisible());

        // The "Level:" box makes the level chosen in it active.
        FloorComboBox box = TestApp.call(() -> TestApp.find(TestApp.app().getMainFrame(), FloorComboBox.class));
        TestApp.edt(() -> box.setSelectedItem(upper));
        TestApp.flush();
        assertSame(upper, md.activeFloor());
        assertSame(upper, TestApp.call(box::getSelectedItem));

        // With "show lower level" off, activating the upper level hides the ground; Show Lower Level shows it again.
        setOption(md, FloorOptions.SHOW_LOWER_FLOOR, false);
        // Ground is made active first, so the switch to upper is what hides the level below.
        TestModels.select(ground);
        TestApp.fire(SetActiveFloor.UI_HOOK);
        TestModels.select(upper);
        TestApp.fire(SetActiveFloor.UI_HOOK);
        assertSame(upper, md.activeFloor());
        assertFalse(ground.isVisible());
        TestApp.fire(ShowLowerActiveLevel.UI_HOOK);
        assertTrue(ground.isVisible());
        // Undo reverts only Show Lower Level, so ground is hidden again.
        TestApp.fire(Undo.UI_HOOK_UNDO_MAJOR);
        assertFalse(ground.isVisible());
        // Puts the option back to on, as it was at the start of the test.
        setOption(md, FloorOptions.SHOW_LOWER_FLOOR, true);
    }

    /** Rooms go to the level of their height; levels are made one level height apart and kept sorted. */
    @Test
    void roomsFindOrMakeTheirLevel()
    {
        EvdatorData md = TestApp.newModel();
        // The first room of an empty model moves the level to its height, snapped down to a level height.
        TestModels.polyRoom(4.5, 0, 0, 4, 0, 4, 4, 0, 4);
        assertEquals(List.of(3.0), levelZs(md));
        // Further: a new level on the grid of level heights from the nearest level below (or above).
        TestModels.polyRoom(10, 0, 0, 4, 0, 4, 4);
        TestModels.polyRoom(7, 5, 0, 9, 0, 9, 4);
        TestModels.polyRoom(-1, 5, 5, 9, 5, 9, 9);
        // Closer than a level height to an existing level: no new level.
        TestModels.polyRoom(4, 5, 0, 9, 0, 9, 4, 5, 4);
        assertEquals(List.of(-3.0, 3.0, 6.0, 9.0), levelZs(md));
        for (SchematicRoom room : TestModels.rooms())
        {
            double z = room.getBounds().getMinZ();
            Floor floor = FloorUtil.getFloor(md, room);
            // Each room sits on the level whose working Z is at or below it and less than 3 m
            // below it.
            assertTrue(floor.getWorkingZ().get(SI.METER) <= z && z < floor.getWorkingZ().get(SI.METER) + 3, room + " on " + floor);
        }

        // Z filters: a level shows from its own height up to the next level.
        Floor second = md.floors.getMembers(Floor.class).stream().toList().get(1);
        assertTrue(md.floors.getClippingRegion(second).contains(new Point3d(0, 0, 4.5)));
        assertFalse(md.floors.getClippingRegion(second).contains(new Point3d(0, 0, 6.5)));
        assertFalse(md.floors.getClippingRegion(second).contains(new Point3d(0, 0, 1)));
        // The lowest level's region has no floor of its own here: z -50 is still inside it.
        assertTrue(md.floors.getClippingRegion(md.floors.getMembers(Floor.class).iterator().next()).contains(new Point3d(0, 0, -50)));
    }

    /** The level section of the ribbon: working Z and a Z filter typed for the selected level. */
    @Test
    void levelRibbonSetsZAndFilter()
    {
        EvdatorData md = TestApp.newModel();
        Floor level = md.activeFloor();
        TestModels.select(level);
        TestApp.flush();
        TestApp.edt(() -> {
            // Fields are found by their labels, and each value is committed with Enter.
            for (String[] entry : new String[][] { { "Working Z:", "1" }, { "Z Max Filter:", "2.5" } })
            {
                javax.swing.JTextField fld = TestApp.field(TestApp.app().getModelView().getMainPanel(), entry[0], javax.swing.JTextField.class);
                fld.setText(entry[1]);
                TestApp.enter(fld);
            }
        });
        TestApp.flush();
        assertEquals(1.0, level.getWorkingZ().get(SI.METER), 1e-9);
        assertEquals(2.5, level.getZFilter()[1].get(SI.METER), 1e-9);
        // The filter top of 2.5 m puts z 2 inside the region and z 3 outside it.
        assertTrue(md.floors.getClippingRegion(level).contains(new Point3d(0, 0, 2)));
        assertFalse(md.floors.getClippingRegion(level).contains(new Point3d(0, 0, 3)));
    }

    private static List<Double> levelZs(EvdatorData md)
    {
        return TestApp.call(() -> {
            List<Double> zs = new ArrayList<>();
            for (Floor f : md.floors.getMembers(Floor.class))
                zs.add(f.getWorkingZ().get(SI.METER));
            return zs;
        });
    }

    private static void setOption(EvdatorData md, thunderheadeng.util.TypedProp<Boolean> prop, boolean value)
    {
        TestApp.edt(() -> {
            try (EvdatorData.WriteLock lock = md.lockWrite())
            {
                // Floor options are written only under the model's write lock.
                md.floorOptions.set(prop, value);
            }
        });
    }
}
