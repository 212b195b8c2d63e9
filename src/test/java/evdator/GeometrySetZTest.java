package evdator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JTextField;
import javax.vecmath.Point2d;

import org.jscience.physics.units.SI;
import org.junit.jupiter.api.Test;

import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.transform.TransformUtil;

import evdator.actions.SetZAction;
import evdator.data.EvdatorData;
import evdator.data.ImportType;
import evdator.data.ImportedGeom;
import evdator.data.schematics.FloorUtil;
import evdator.data.schematics.geom.SchematicRoom;
import evdator.gui.SetZDialog;
import evdator.gui.guiUtil;

/** J31 Set Z: the dialog (a height picked in the view, or an offset) moves the selection in Z, onto the level of its new height. */
class GeometrySetZTest
{
    /**
     * One dialog per move: a height picked in the view, then an offset, then Move to Z with
     * Flatten on a mixed selection.
     */
    @Test
    void setZToAPickedHeightThenByAnOffset()
    {
        EvdatorData md = TestApp.newModel();
        SchematicRoom room = TestModels.rectRoom(0, 0, 4, 4);
        // The second room is at z 1.5; the click at (12, 2) lands inside it.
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
        // 1.5 + 3 = 4.5, which lies on level 3, since 3 <= 4.5 < 6.
        assertEquals(4.5, room.getBounds().getMinZ(), 1e-9);
        assertEquals(3.0, FloorUtil.getFloor(md, room).getWorkingZ().get(SI.METER), 1e-9);

        // Flatten: the room lands at the height with its area, an imported column flattens there, and an
        // upright imported face, which cannot be flattened, is counted and moved there as it is.
        ImportedGeom column = GeometryImportedTest.slab("Column", ImportType.OBSTRUCTION, 6, 2, 7, 3, -0.1);
        ImportedGeom wall = GeometryImportedTest.slab("Wall", ImportType.OBSTRUCTION, 6, 0, 8, 2, 0);
        TestApp.edt(() -> {
            column.setGeom(GeomNodeUtil.newNode(List.of(column.getGeom(), GeometryImportedTest.face(6, 2, 7, 3, 3))));
            // A quarter turn about X maps y onto z, so the wall's y 0..2 becomes z 0..2 and it
            // stands upright.
            wall.setGeom(wall.getGeom().transform(TransformUtil.rotate(1, 0, 0, Math.PI / 2).getInfo()).flatten());
        });
        GeometryImportedTest.add(column, wall);
        TestModels.select(room, column, wall);
        TestApp.fire(SetZAction.UI_HOOK);
        SetZDialog dlg3 = dialog();
        List<String> texts = new ArrayList<>();
        TestApp.answer(() -> {
            TestApp.button(dlg3, "Move to Z:").doClick();
            fields(dlg3).get(0).setText("2");
            TestApp.button(dlg3, "Flatten").doClick();
            dlg3.getButton(SetZDialog.OK).doClick();
        }, d -> texts.addAll(TestApp.texts(d)));
        assertEquals("1 objects could not be flattened.", texts.get(0));
        assertEquals(2.0, room.getBounds().getMinZ(), 1e-9);
        assertEquals(16.0, room.getArea().get(SI.METER.pow(2)), 1e-9);
        // The column's faces at -0.1 and 3 both end at 2, within a looser 1e-6.
        assertEquals(2.0, column.getBounds().getMinZ(), 1e-6);
        assertEquals(2.0, column.getBounds().getMaxZ(), 1e-6);
        // The wall is moved unflattened from z 0..2 to start at 2, so its top is at 4.
        assertEquals(4.0, wall.getBounds().getMaxZ(), 1e-9);
    }

    private static SetZDialog dialog()
    {
        // Gives null when no SetZDialog is open, as after OK.
        return TestApp.window(SetZDialog.class, null);
    }

    private static List<JTextField> fields(SetZDialog dlg)
    {
        return TestApp.all(dlg, JTextField.class);
    }
}
