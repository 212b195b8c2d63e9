/*
 * Opens the material manager on the model's materials. When exactly one material is selected, that
 * material is shown first.
 */
package evdator.actions;

import java.util.Set;

import evdator.EvdatorApp;
import evdator.Intl;
import evdator.data.EvdatorData;
import evdator.data.material.Material;
import evdator.gui.MaterialDlg;

/**
 * Opens the material manager on the model's materials.
 */
public class ManageMaterials extends AMerlinOp
{
    public static final UIHook UI_HOOK = new UIHook(new ManageMaterials(), Intl.intl("&Materials...,-,Manage the model's materials,Manage the model's materials"));

    @Override
    public void run(EvdatorApp app, EvdatorData md)
    {
        // A single selected material is shown first.
        Set<Material> sel = md.selection.getSelected(Material.class);
        // With no selected material, or two or more, no material is shown first.
        Material init = sel.size() == 1 ? sel.iterator().next() : null;
        new MaterialDlg(app.getMainFrame(), md.materials, init, false).setVisible(true);
    }
}
