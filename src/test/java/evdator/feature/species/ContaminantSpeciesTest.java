/*
 * Tests that drive the species features through the Swing dialogs and check the .prj text the
 * model writes. Each test starts from a new model and reads the result back with TestModels.prj.
 * The first test opens the manager from the Model menu and answers each dialog it opens in turn.
 * The second adds species directly through the model data and checks the initial zone
 * concentrations section.
 */
package evdator.feature.species;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import javax.swing.JOptionPane;

import org.jscience.physics.units.SI;

import org.junit.jupiter.api.Test;

import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiFormattedFld;
import thunderheadeng.gui.guiTextField;
import thunderheadeng.units.UnitDouble;

import evdator.TestApp;
import evdator.TestModels;

class ContaminantSpeciesTest
{
    /**
     * J51: Edit Species adds a species whose molar mass and default concentration reach the .prj
     * in its units; Duplicate... with no species to copy adds a new one; Delete... drops the unsaved
     * edits of the species it deletes.
     */
    @Test
    void managerAddsSpecies()
    {
        TestApp.newModel();
        // The expected titles follow the order in which dialogs open: the manager, one for
        // Duplicate..., one for each New..., then Delete's confirmation. The trailing answers name
        // the new species Tracer, CO2 and SF6 in that order and accept the delete.
        assertEquals(List.of("Edit Species", "Duplicate Species", "New Species", "New Species", "Delete"), TestApp.answer(() -> TestApp.menuItem("Model", "Edit Species...").doClick(), d -> {
            TestApp.button(d, "Duplicate...").doClick();
            TestApp.button(d, "New...").doClick();
            TestApp.button(d, "New...").doClick();
            SpeciesMgrDlg mgr = (SpeciesMgrDlg) d;
            // no prompt to save SF6's edits, and Tracer, the row after it, does not get them
            mgr.getList().select(TestModels.named(SpeciesData.GUID, "SF6"));
            TestApp.field(d, "Molar Mass:", guiFormattedFld.class).setText("99");
            TestApp.button(d, "Delete...").doClick();
            mgr.getList().select(TestModels.named(SpeciesData.GUID, "CO2"));
            TestApp.field(d, "Molar Mass:", guiFormattedFld.class).setText("44");
            TestApp.field(d, "Default Concentration:", guiFormattedFld.class).setText("0.0006");
            mgr.getButton(guiDialog.OK).doClick();
        }, TestApp.ok(n -> TestApp.find(n, guiTextField.class).setText("Tracer")), TestApp.ok(n -> TestApp.find(n, guiTextField.class).setText("CO2")),
                TestApp.ok(n -> TestApp.find(n, guiTextField.class).setText("SF6")), TestApp.option(JOptionPane.YES_OPTION)));
        String prj = TestModels.prj();
        // Column 3 is the molar mass. Tracer must not hold the 99 typed into SF6 before it was
        // deleted.
        assertNotEquals(99, Double.parseDouble(TestModels.row(prj, "species", "Tracer")[3]), 1e-9);
        String[] co2 = TestModels.row(prj, "species", "CO2");
        assertEquals(44, Double.parseDouble(co2[3]), 1e-9, "molwt kg/kmol");
        // Column 8 holds the default concentration, so 0.0006 must reach the file unchanged in
        // kg/kg.
        assertEquals(0.0006, Double.parseDouble(co2[8]), 1e-12, "CCdef kg/kg");
    }

    /** J54: every zone, room and AHS zones alike, starts at each contaminant's default concentration. */
    @Test
    void zonesStartAtDefaultConcentrations()
    {
        TestApp.newModel();
        TestModels.rectRoom(0, 0, 4, 4);
        TestApp.edt(() -> {
            for (String name : new String[] { "CO2", "SF6" })
            {
                Species s = new Species(name);
                // CO2 gets 6e-4 kg/kg and SF6 gets zero, so each row below can tell the two
                // columns apart.
                s.set(Species.DEFAULT_CONCENTRATION, new UnitDouble(name.equals("CO2") ? 6e-4 : 0, SI.KILOGRAM.divide(SI.KILOGRAM)));
                TestApp.data().getComponentData(SpeciesData.GUID).add(s);
            }
        });
        String prj = TestModels.prj();
        int zones = TestModels.rows(prj, "zones").size();
        // One rectangular room plus the global AHS supply and return zones give 3.
        assertEquals(3, zones, "the room and the global AHS's supply and return");
        // The count is one value per species per zone, so 2 species times 3 zones is 6.
        assertTrue(prj.contains(2 * zones + " ! initial zone concentrations:"), prj);
        assertEquals(List.of("!", "Z#", "CO2", "SF6"), List.of(TestModels.after(prj, "! initial zone concentrations:")));
        List<String[]> rows = TestModels.rows(prj, "initial zone concentrations");
        assertEquals(zones, rows.size());
        for (int i = 0; i < zones; i++)
        {
            // Zones are numbered from 1, and each row holds CO2 then SF6, in the order the species
            // were added.
            assertEquals(String.valueOf(i + 1), rows.get(i)[0]);
            assertEquals(6e-4, Double.parseDouble(rows.get(i)[1]), 1e-15);
            assertEquals(0, Double.parseDouble(rows.get(i)[2]), 1e-15);
        }
    }
}
