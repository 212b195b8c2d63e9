package evdator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;

import javax.swing.JTextField;
import javax.vecmath.Point2d;

import org.jscience.physics.units.SI;
import org.junit.jupiter.api.Test;

import evdator.actions.SetZAction;
import evdator.data.EvdatorData;
import evdator.data.schematics.FloorUtil;
import evdator.data.schematics.geom.SchematicRoom;
import evdator.gui.SetZDialog;
import evdator.gui.guiUtil;

/** J31 Set Z: the dialog (a height picked in the view, or an offset) moves the selection in Z, onto the level of its new height. */
class GeometrySetZTest
{
    @Test
    void setZToAPickedHeightThenByAnOffset()
    {
        EvdatorData md = TestApp.newModel();
        SchematicRoom room = TestModels.rectRoom(0, 0, 4, 4);
        TestModels.polyRoom(1.5, 10, 0, 14, 0, 14, 4, 10, 4);
        TestModels.select(room);

        TestApp.fire(SetZAction.UI_HOOK);
        SetZDialog dlg = dialog();
        // While the dialog is open, a click on the other room in the view picks its height.
        TestApp.clickTop(null, new Point2d(12, 2));
        assertEquals(guiUtil.format(new thunderheadeng.units.UnitDouble(1.5, SI.METER)), TestApp.call(() -> fields(dlg).get(0).getText()));
        TestApp.edt(() -> dlg.getButton(SetZDialog.OK).doClick());
        TestApp.flush();
        assertEquals(1.5, room.getBounds().getMinZ(), 1e-9);
        assertNull(dialog());

        TestApp.fire(SetZAction.UI_HOOK);
        SetZDialog dlg2 = dialog();
        TestApp.edt(() -> {
            TestApp.button(dlg2, "Move by:").doClick();
            fields(dlg2).get(1).setText("3");
            dlg2.getButton(SetZDialog.OK).doClick();
        });
        TestApp.flush();
        assertEquals(4.5, room.getBounds().getMinZ(), 1e-9);
        assertEquals(3.0, FloorUtil.getFloor(md, room).getWorkingZ().get(SI.METER), 1e-9);
    }

    private static SetZDialog dialog()
    {
        return TestApp.window(SetZDialog.class, null);
    }

    private static List<JTextField> fields(SetZDialog dlg)
    {
        return TestApp.all(dlg, JTextField.class);
    }
}
