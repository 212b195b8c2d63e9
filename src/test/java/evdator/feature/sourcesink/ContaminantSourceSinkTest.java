/*
 * Makes a CO2 species and uses the source/sink element manager to add a Smoker element with a
 * volume generation rate. It then places a source with the tool, gives it a multiplier from the
 * ribbon and opens its element again through the ribbon's Edit... button. Each step is checked in
 * the written .prj rows. The second test calls the first to get its species and element, so it
 * repeats the first test's assertions.
 */
package evdator.feature.sourcesink;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.List;

import javax.swing.JComboBox;
import javax.vecmath.Point3d;

import org.jscience.physics.units.SI;
import org.junit.jupiter.api.Test;

import thunderheadeng.gui.HTMLBtn;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiFormattedFld;
import thunderheadeng.gui.guiTextField;
import thunderheadeng.units.UnitDouble;

import evdator.TestApp;
import evdator.TestModels;
import evdator.builders.ToolName;
import evdator.feature.species.Species;
import evdator.feature.species.SpeciesData;

class ContaminantSourceSinkTest
{
    /**
     * J52: the source/sink element manager adds a constant coefficient element of the first
     * species; a volume generation rate reaches the .prj as a mass rate of that species.
     * Duplicate... with no element to copy opens its dialog.
     */
    @Test
    void managerAddsElementWithVolumeRate()
    {
        TestApp.newModel();
        // A species must exist before the element is made; without one the element has no species,
        // and the run is refused as a critical error.
        TestApp.edt(() -> {
            Species co2 = new Species("CO2");
            // The molar mass of 44 g/mol is used in the rate check below.
            co2.set(Species.MOLAR_MASS, new UnitDouble(44, SI.GRAM.divide(SI.MOLE)));
            TestApp.data().getComponentData(SpeciesData.GUID).add(co2);
        });
        // The handlers answer in order: the manager, then the Duplicate dialog, which is closed,
        // then the New dialog, which names the element Smoker. The expected titles follow that
        // order.
        assertEquals(List.of("Edit Source/Sink Elements", "Duplicate Source/Sink Element", "New Source/Sink Element"), TestApp.answer(() -> TestApp.menuItem("Model", "Edit Source/Sink Element...").doClick(), d -> {
            // Duplicate... opens its dialog even with nothing to copy, and TestApp.CLOSE answers
            // it.
            TestApp.button(d, "Duplicate...").doClick();
            TestApp.button(d, "New...").doClick();
            SourceSinkElementMgrDlg mgr = (SourceSinkElementMgrDlg) d;
            mgr.getList().select(TestModels.named(SourceSinkElementData.GUID, "Smoker"));
            // The unit combo has no label, so it is found by the type of its first item.
            TestApp.all(d, JComboBox.class).stream().filter(c -> c.getItemCount() > 0 && c.getItemAt(0) instanceof SourceSinkElement.GenRateUnit)
                    .findFirst().orElseThrow().setSelectedItem(SourceSinkElement.GenRateUnit.VOLUME_RATE);
            TestApp.field(d, "Generation Volume Rate:", guiFormattedFld.class).setText("0.00001");
            mgr.getButton(guiDialog.OK).doClick();
        }, TestApp.CLOSE, TestApp.ok(n -> TestApp.find(n, guiTextField.class).setText("Smoker"))));
        List<String[]> rows = TestModels.rows(TestModels.prj(), "source/sink elements");
        // The element row holds its number, species, type code and name.
        assertEquals(List.of("1", "CO2", "ccf", "Smoker"), List.of(rows.get(0)));
        // 1e-5 m³/s is 0.01 L/s; 0.01 / 24.05 mol/s × 44 g/mol ≈ 0.0183 g/s, or about 1.83e-5
        // kg/s.
        assertEquals(0.00001 * 44 / 24.05, Double.parseDouble(rows.get(1)[0]), 1e-9, "G kg/s at 24.05 L/mol");
    }

    /**
     * J53: the source/sink tool places one on a room's floor; the ribbon gives it a constant
     * multiplier and its Edit... opens the element in the manager.
     */
    @Test
    void toolPlacesSourceAndRibbonEditsIt()
    {
        managerAddsElementWithVolumeRate();
        TestModels.rectRoom(0, 0, 4, 4);
        // The two points run straight down onto the middle of the 4 by 4 room's floor.
        TestApp.click(ToolName.ADD_A_SOURCE_SINK, new Point3d(2, 2, 6), new Point3d(2, 2, 0));
        List<SourceSink> sources = TestModels.all(SourceSinkFeature.GUID, SourceSink.class);
        assertEquals(1, sources.size());
        TestModels.select(sources.get(0));
        TestApp.edt(() -> {
            guiFormattedFld<?> mult = TestApp.field(TestApp.app().getModelView().getMainPanel(), SourceSink.MULTIPLIER.name + ":", guiFormattedFld.class);
            mult.setText("2");
            // postActionEvent commits the typed text as pressing Enter would.
            mult.postActionEvent();
        });
        TestApp.flush();
        HTMLBtn edit = TestApp.ribbon(HTMLBtn.class).stream().filter(b -> b.getText().contains("Edit...")).findFirst().orElseThrow();
        // Edit... must open the manager with the source's own element selected; assertSame checks
        // identity.
        assertEquals(List.of("Edit Source/Sink Elements"), TestApp.answer(edit::doClick,
                d -> assertSame(TestModels.named(SourceSinkElementData.GUID, "Smoker"), ((SourceSinkElementMgrDlg) d).getList().getSelectedItem())));

        String prj = TestModels.prj();
        String[] row = TestModels.rows(prj, "source/sinks").get(0);
        // The source row holds the first zone, element 1 and schedule 0, then the multiplier in
        // column 5.
        assertEquals(List.of(TestModels.zone(prj, 0), "1", "0"), List.of(row[1], row[2], row[3]), "zone, element, no schedule");
        assertEquals(2, Double.parseDouble(row[5]), 1e-12, "multiplier");
    }
}
