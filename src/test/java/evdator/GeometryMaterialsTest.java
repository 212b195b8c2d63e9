package evdator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

import org.jscience.physics.units.SI;
import org.junit.jupiter.api.Test;

import thunderheadeng.scene3d.geom.MatAttrs;

import evdator.actions.AMerlinOp;
import evdator.actions.ManageMaterials;
import evdator.data.EvdatorData;
import evdator.data.material.Material;
import evdator.data.schematics.geom.SchematicRoom;
import evdator.gui.MaterialBtn;

/**
 * J39 Materials: the library of the install folder; a material made in Model > Materials goes into
 * it, onto a room through the ribbon's material field, and out of both when removed; one made with
 * New... from the ribbon's field goes onto the room.
 */
class GeometryMaterialsTest
{
    /**
     * The library comes from the install folder. A material is created, put on a room, then
     * removed; a second one is made from the room's field.
     */
    @Test
    void libraryNewMaterialOnARoomAndRemoval()
    {
        EvdatorData md = TestApp.newModel();
        TestApp.edt(md.materials::scan);
        // Scanning twice must still leave exactly one "White", so a rescan does not add
        // duplicates.
        TestApp.edt(md.materials::scan);
        List<Material> white = materials(md, "White");
        assertEquals(1, white.size());
        assertTrue(md.materials.isPermanent(white.get(0)));

        // The library file named after the material. It is deleted in finally so a failed run does
        // not leave it for the next.
        File file = new File(System.getProperty("install.dir"), "lib/materials/Test Brick.xml");
        try
        {
            // Model > Materials: a new material goes into the library.
            TestApp.answer(() -> ManageMaterials.UI_HOOK.actionPerformed(null), dlg -> {
                TestApp.button(dlg, "New...").doClick();
                // The first text field holds the width; 2.0 reads back as 2 m.
                TestApp.all(dlg.getContentPane(), JTextField.class).get(0).setText("2.0");
                TestApp.button(dlg, "OK").doClick();
            }, input -> {
                TestApp.find(input.getContentPane(), JTextField.class).setText("Test Brick");
                TestApp.button(input, "OK").doClick();
            });
            Material brick = materials(md, "Test Brick").get(0);
            assertTrue(file.isFile());
            assertTrue(md.materials.isPermanent(brick));
            assertEquals(2.0, brick.getWidth().get(SI.METER), 1e-9);

            // The ribbon's material field of a room: chosen in the dialog's list.
            SchematicRoom room = TestModels.rectRoom(0, 0, 4, 4);
            TestModels.select(room);
            MaterialBtn btn = TestApp.ribbon(MaterialBtn.class).get(0);
            assertEquals("(none)", TestApp.call(btn::getText));
            TestApp.answer(btn::doClick, dlg -> {
                TestApp.find(dlg.getContentPane(), JComboBox.class).setSelectedItem(brick);
                TestApp.button(dlg, "OK").doClick();
            });
            assertEquals(brick, room.getMaterial());

            // Removed in Model > Materials: gone from the library and from the room.
            TestModels.select(brick);
            TestApp.answer(() -> ManageMaterials.UI_HOOK.actionPerformed(null), dlg -> {
                TestApp.button(dlg, "Remove").doClick();
                TestApp.button(dlg, "OK").doClick();
            }, TestApp.option(JOptionPane.YES_OPTION));
            assertEquals(List.of(), materials(md, "Test Brick"));
            // Removal deletes the library file and clears the material from the room that used it.
            assertFalse(file.exists());
            assertNull(room.getMaterial());

            // New... in the dialog of the ribbon's material field: the material made goes onto the room.
            TestModels.select(room);
            TestApp.answer(TestApp.ribbon(MaterialBtn.class).get(0)::doClick, dlg -> {
                TestApp.button(dlg, "New...").doClick();
                TestApp.button(dlg, "OK").doClick();
            }, input -> {
                TestApp.find(input.getContentPane(), JTextField.class).setText("Test Brick");
                TestApp.button(input, "OK").doClick();
            });
            // The new material is the only one with that name, and the room now has it.
            assertEquals(materials(md, "Test Brick"), List.of(room.getMaterial()));
        }
        finally
        {
            file.delete();
        }
    }

    /** Remove Unused drops only the model's own materials that nothing uses; library ones stay. */
    @Test
    void removeUnusedKeepsLibraryAndUsedMaterials()
    {
        EvdatorData md = TestApp.newModel();
        TestApp.edt(md.materials::scan);
        SchematicRoom room = TestModels.rectRoom(0, 0, 4, 4);
        // These are made in the model, not loaded from the library, so Remove Unused may drop the
        // unused one.
        Material used = new Material("Used", new MatAttrs()), unused = new Material("Unused", new MatAttrs());
        TestApp.run(new AMerlinOp()
        {
            @Override
            public void run(EvdatorApp app, EvdatorData data)
            {
                try (EvdatorData.WriteLock lock = data.lockWrite())
                {
                    data.materials.addAll(List.of(used, unused));
                    room.setMaterial(used);
                }
            }
        });
        TestApp.answer(() -> ManageMaterials.UI_HOOK.actionPerformed(null), dlg -> {
            TestApp.button(dlg, "Remove Unused").doClick();
            TestApp.button(dlg, "OK").doClick();
        }, TestApp.option(JOptionPane.YES_OPTION));
        assertEquals(List.of(), materials(md, "Unused"));
        assertEquals(List.of(used), materials(md, "Used"));
        // "White" is used by nothing yet stays, because it comes from the library.
        assertEquals(1, materials(md, "White").size());
    }

    private static List<Material> materials(EvdatorData md, String name)
    {
        // Matches the exact name; the result is empty when there is none.
        return TestApp.call(() -> md.materials.flatten(Material.class).stream().filter(m -> m.getName().equals(name)).toList());
    }
}
