/*
 * Tests imported geometry: merging objects, retyping them through the ribbon, excluding them from
 * room extraction, setting options, dropping texture coordinates, and generating rooms and levels
 * from imported slabs. The helpers feed one another: face builds a horizontal rectangle, slab
 * wraps it with uniform texture coordinates into an ImportedGeom of a given type, add inserts
 * objects into the model's scene geometry as one undoable step, and imported reads them back as a
 * list.
 */
package evdator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.geom.Area;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Point2d;

import org.jscience.physics.units.SI;
import org.junit.jupiter.api.Test;

import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.Util;
import thunderheadeng.geometry.objs.ShapeGeom;
import thunderheadeng.geometry.objs.elem.ElementUniform;
import thunderheadeng.geometry.objs.elem.Elements;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.util.PropertySet;

import evdator.actions.AMerlinOp;
import evdator.actions.ImportedGeomOpts;
import evdator.actions.MergeImportedGeomAction;
import evdator.actions.RemoveImportedUVAction;
import evdator.actions.Undo;
import evdator.actions.floorextract.GenerateModelFromBIM;
import evdator.data.EvdatorData;
import evdator.data.ImportType;
import evdator.data.ImportedGeom;
import evdator.data.schematics.Floor;
import evdator.data.schematics.geom.SchematicRoom;
import evdator.mv.gui.SelectionRibbonEditorPanel;

/** J36 Imported-geometry handling and J37 Generate model from imported (BIM) geometry. */
class GeometryImportedTest
{
    @Test
    void mergeRetypeAndDropTextureCoordinates()
    {
        EvdatorData md = TestApp.newModel();
        // add returns its arguments in order, so a is slab A, spanning x 0..4; B spans x 4..8.
        ImportedGeom a = add(slab("A", ImportType.FLOOR, 0, 0, 4, 4, 0), slab("B", ImportType.FLOOR, 4, 0, 8, 4, 0)).get(0);

        TestModels.select(imported(md).toArray());
        TestApp.fire(MergeImportedGeomAction.UI_HOOK);
        // The merge keeps A as the only imported object, and A's bounds grow to B's far edge at x
        // = 8.
        assertEquals(List.of(a), imported(md));
        assertEquals(8.0, a.getBounds().getMaxX(), 1e-9);
        TestApp.fire(Undo.UI_HOOK_UNDO_MAJOR);
        assertEquals(2, imported(md).size());
        // Undo restores both objects and shrinks A back to x = 4.
        assertEquals(4.0, a.getBounds().getMaxX(), 1e-9);

        // The ribbon's "Import Type:" box sets the type model generation uses.
        TestModels.select(a);
        TestApp.edt(() -> {
            SelectionRibbonEditorPanel ribbon = TestApp.ribbon(SelectionRibbonEditorPanel.class).get(0);
            // The Import Type box is recognised only by having one item per ImportType value.
            for (guiComboBox<?> box : TestApp.all(ribbon, guiComboBox.class))
                if (box.getItemCount() == ImportType.values().length)
                    box.setSelectedItem(ImportType.ROOM);
        });
        TestApp.flush();
        assertEquals(ImportType.ROOM, a.getImportedType());

        TestApp.edt(() -> TestApp.item(TestApp.app().getContextMenu(), "Exclude from room extraction").doClick());
        assertTrue(a.isIgnoredInModelGeneration());
        TestApp.run(new ImportedGeomOpts("Options", true, 6));
        assertTrue(a.getOptionsWithOptions(6));

        // The old node is kept to show that removing texture coordinates swaps in a new node
        // rather than editing this one.
        IGeomNode before = a.getGeom();
        TestApp.fire(RemoveImportedUVAction.UI_HOOK);
        assertNotSame(before, a.getGeom());
        assertSame(Elements.NO_UV, Elements.getSource(a.getGeom().getLocalElements(), Elements.UV));
    }

    /**
     * Floor slabs give the floor area at their height, less the rooms of their own and the
     * obstructions standing there; each height gets a level; ignored objects give nothing.
     */
    @Test
    void generateModelFromFloorsRoomsAndObstructions()
    {
        EvdatorData md = TestApp.newModel();
        // The column is a slab just below ground plus a face at z = 3, so it stands at both slab
        // heights.
        ImportedGeom column = slab("Column", ImportType.OBSTRUCTION, 6, 2, 7, 3, -0.1);
        TestApp.edt(() -> column.setGeom(GeomNodeUtil.newNode(List.of(column.getGeom(), face(6, 2, 7, 3, 3)))));
        add(slab("Ground", ImportType.FLOOR, 0, 0, 10, 6, 0), slab("Office", ImportType.ROOM, 0, 0, 4, 6, 0), column,
                slab("Upper", ImportType.FLOOR, 0, 0, 10, 6, 3), slab("Roof", ImportType.IGNORED, 0, 0, 10, 6, 6));
        assertTrue(GenerateModelFromBIM.UI_HOOK_GLOBAL.isEnabled());
        // with nothing selected the ribbon offers Generate Model for all imported geometry
        TestApp.edt(() -> md.selection.clear());
        TestApp.flush();
        // The button is found by its action and by being on screen, so the ribbon's own button is
        // clicked rather than the action being fired directly.
        TestApp.edt(() -> TestApp.all(TestApp.app().getModelView().getMainPanel(), javax.swing.AbstractButton.class).stream()
                .filter(b -> b.getAction() == GenerateModelFromBIM.UI_HOOK_GLOBAL && b.isShowing()).findFirst().orElseThrow().doClick());

        List<String> rooms = new ArrayList<>();
        for (SchematicRoom room : TestModels.rooms())
            rooms.add(Math.round(room.getBounds().getMinZ()) + ":" + Math.round(room.getArea().get(SI.METER.pow(2))));
        rooms.sort(null);
        // Ground gives 60 less Office 24 and the 1 x 1 column: 35; Office gives 24; Upper gives 60
        // at z 3. The ignored roof at z 6 gives nothing.
        assertEquals(List.of("0:24", "0:35", "3:60"), rooms);
        assertTrue(TestModels.rooms().stream().anyMatch(r -> r.getName().equals("Office")));
        List<Double> levels = new ArrayList<>();
        for (Floor f : md.floors.getMembers(Floor.class))
            levels.add(f.getWorkingZ().get(SI.METER));
        // There is one level per slab height that gave rooms; the ignored roof's height gets none.
        assertEquals(List.of(0.0, 3.0), levels);
        TestApp.fire(Undo.UI_HOOK_UNDO_MAJOR);
        assertEquals(0, TestModels.rooms().size());
    }

    static IGeomNode face(double x0, double y0, double x1, double y1, double z)
    {
        // The plane 0x + 0y + 1z − z = 0 is horizontal at height z.
        Plane3d plane = new Plane3d(0, 0, 1, -z);
        // Width and height come from the corners, so x1 > x0 and y1 > y0 give a positive
        // rectangle.
        return GeomNodeUtil.newNode(new ShapeGeom.AreaFace(new Area(new Rectangle2D.Double(x0, y0, x1 - x0, y1 - y0)),
                Util.getLocalToWorldXform(plane), Util.getWorldToLocalXform(plane), false));
    }

    /** A horizontal imported face, with texture coordinates as an import gives them. */
    static ImportedGeom slab(String name, ImportType type, double x0, double y0, double x1, double y1, double z)
    {
        IGeomNode node = face(x0, y0, x1, y1, z);
        PropertySet elements = new PropertySet();
        elements.set(Elements.UV, new ElementUniform<>(new Point2d(0.5, 0.5)));
        // The node is rebuilt with its transform, geometry and children unchanged, adding only the
        // uniform UV element.
        node = node.newNode(node.getLocalTransform(), node.getLocalGeom(), elements, node.getChildren());
        ImportedGeom ig = new ImportedGeom(name, node, new IPrimProps.Face(Color.GRAY, null, 0));
        ig.setImportedType(type);
        return ig;
    }

    /** Adds the objects to the imported geometry of the model, as an import does. */
    static List<ImportedGeom> add(ImportedGeom... objs)
    {
        TestApp.run(new AMerlinOp()
        {
            @Override
            public void run(EvdatorApp app, EvdatorData md)
            {
                // The write lock is held across the whole undo group named "Import".
                try (EvdatorData.WriteLock lock = md.lockWrite())
                {
                    Undo.begin("Import");
                    for (ImportedGeom ig : objs)
                    {
                        // A delete undo entry is recorded before each add, so one major undo
                        // removes every object added here.
                        Undo.insertUndoEntry_delete(md, md.sceneGeom, ig);
                        md.sceneGeom.add(ig);
                    }
                    Undo.end(md);
                }
            }
        });
        return List.of(objs);
    }

    static List<ImportedGeom> imported(EvdatorData md)
    {
        // The flattened imported objects are copied into a new list, so callers can compare or
        // change it freely.
        return TestApp.call(() -> new ArrayList<>(md.sceneGeom.flatten(ImportedGeom.class)));
    }
}
