package evdator.feature.species;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiFormattedFld;
import thunderheadeng.gui.guiTextField;

import evdator.AirflowFixtures;
import evdator.TestApp;

class ContaminantSpeciesTest
{
    /** J51: Edit Species adds a species whose molar mass and default concentration reach the .prj in its units. */
    @Test
    void managerAddsSpecies()
    {
        TestApp.newModel();
        AirflowFixtures.answer("Edit Species", () -> AirflowFixtures.menu("Model", "Edit Species..."), d -> {
            AirflowFixtures.answer("New Species", () -> AirflowFixtures.button(d, "New...").doClick(), n -> {
                AirflowFixtures.find(n.getContentPane(), guiTextField.class).setText("CO2");
                ((guiDialog) n).getButton(guiDialog.OK).doClick();
            });
            SpeciesMgrDlg mgr = (SpeciesMgrDlg) d;
            mgr.getList().select(TestApp.data().getComponentData(SpeciesData.GUID).flatten(Species.class).stream()
                    .filter(s -> s.getName().equals("CO2")).findFirst().orElseThrow());
            AirflowFixtures.field(d, "Molar Mass:", guiFormattedFld.class).setText("44");
            AirflowFixtures.field(d, "Default Concentration:", guiFormattedFld.class).setText("0.0006");
            mgr.getButton(guiDialog.OK).doClick();
        });
        String[] co2 = AirflowFixtures.rows(AirflowFixtures.prj(), "species").stream().filter(r -> r[r.length - 1].equals("CO2")).findFirst().orElseThrow();
        assertEquals(44, Double.parseDouble(co2[3]), 1e-9, "molwt kg/kmol");
        assertEquals(0.0006, Double.parseDouble(co2[8]), 1e-12, "CCdef kg/kg");
    }
}
