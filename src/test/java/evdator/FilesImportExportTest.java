/*
 * Runs model data through the application's file formats and reads the results back. Each test
 * builds a model with TestApp.newModel and TestModels and starts a menu action through answer,
 * which is handed the replies for the dialogs the action raises in turn (a file choice, a wizard
 * page, an option-pane button). It then parses the written file or inspects md.sceneGeom. The .prj
 * and OBJ exports are written into the per-test folder dir and fed back to the import wizard
 * through importInto. The system property that enables .prj export is cleared in a finally block,
 * so later tests see the feature without its menu item.
 */
package evdator;

import static evdator.TestApp.CLOSE;
import static evdator.TestApp.answer;
import static evdator.TestApp.file;
import static evdator.TestApp.option;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.IntStream;

import javax.imageio.ImageIO;
import javax.swing.JDialog;
import javax.swing.JOptionPane;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.gui.ValueField;

import evdator.actions.ExportObj;
import evdator.actions.NewViewFromCamera;
import evdator.actions.Screenshot;
import evdator.actions.WriteVis;
import evdator.actions.importgeom.ImportCAD;
import evdator.actions.importgeom.ImportOptions;
import evdator.actions.Undo;
import evdator.actions.importgeom.Import;
import evdator.data.EvdatorData;
import evdator.data.ImportedGeom;
import evdator.data.schematics.geom.SchematicRoom;
import evdator.feature.export.ExportFeature;
import evdator.feature.export.ExportPrj;
import evdator.feature.comps.IAppMenuItem;
import evdator.util.MerlinUtil;

/** Export of the .prj and OBJ files, import of both, screenshots and the results-viewer files. */
class FilesImportExportTest
{
    /**
     * JUnit makes a new temporary folder for each test method and removes it afterwards, so fixed
     * names like two.prj or shot cannot collide between tests.
     */
    @TempDir
    Path dir;

    /** Picks the import location on the wizard's first page and finishes it. */
    private static Consumer<JDialog> importInto(String where)
    {
        // The consumer receives the wizard dialog, clicks the button labelled with the given
        // choice, such as "Into the current model" or "Into a new model", and then clicks Finish.
        return d -> {
            TestApp.button(d, where).doClick();
            TestApp.button(d, "Finish").doClick();
        };
    }

    /**
     * Calls ExportPrj directly rather than through its menu item, so it works whether or not the
     * feature is enabled. The chooser is answered with dir/name and the following prompt with No,
     * and the same File is returned for the caller to read.
     */
    private File exportPrj(String name)
    {
        File prj = dir.resolve(name).toFile();
        answer(() -> new ExportPrj().run(TestApp.app(), TestApp.data()), file(prj), option(JOptionPane.NO_OPTION));
        return prj;
    }

    @Test
    void exportPrjWritesTheLevelsAndZonesOnlyWhenEnabled() throws Exception
    {
        // With the property unset, create() contributes no menu item; with it set to true,
        // create() contributes exactly one. The property is consulted when create() runs, which is
        // why it is cleared in finally before any other test can build the feature.
        assertTrue(ExportFeature.create().getComponents(IAppMenuItem.class).isEmpty());
        System.setProperty("evdator.export.prj.enable", "true");
        try
        {
            assertEquals(1, ExportFeature.create().getComponents(IAppMenuItem.class).size());
        }
        finally
        {
            System.clearProperty("evdator.export.prj.enable");
        }

        TestApp.newModel();
        // Two 4 x 3 rooms sharing the edge at x = 4.
        TestModels.rectRoom(0, 0, 4, 3);
        TestModels.rectRoom(4, 0, 8, 3);
        String prj = Files.readString(exportPrj("two.prj").toPath());
        List<String[]> rows = TestModels.rows(prj, "zones");
        // the two rooms and the supply and return zones of the simple air handling system
        assertEquals(4, rows.size());
        // Column 10 of each zones row holds the zone name. Keeping only names that start with Zone
        // drops the two system zones and leaves the rooms, numbered in creation order.
        assertEquals(List.of("Zone_01", "Zone_02"), rows.stream().map(r -> r[10]).filter(n -> n.startsWith("Zone")).toList());
        // Counts lines that are exactly -999 after trimming. The bound of ten is a floor showing
        // that many sections past the zones were written, not an exact count.
        assertTrue(prj.lines().filter(l -> l.trim().equals("-999")).count() > 10);
    }

    @Test
    void importReadsBackTheLevelsAndZonesOfAnExportedPrj() throws Exception
    {
        EvdatorData md = TestApp.newModel();
        TestModels.rectRoom(0, 0, 4, 3);
        File prj = exportPrj("one.prj");

        // Importing into the current model adds imported geometry next to the room instead of
        // adding rooms, so the room count stays at one. The three pieces are the zone and the two
        // system zones, compared by sorted name.
        answer(() -> Import.UI_HOOK.actionPerformed(null), file(prj), importInto("Into the current model"), CLOSE);
        assertEquals(1, TestModels.rooms().size());
        List<ImportedGeom> imported = List.copyOf(md.sceneGeom.flatten(ImportedGeom.class));
        assertEquals(List.of("Zone_01", "_global__Ret_", "_global__Sup_"), imported.stream().map(MerlinUtil::getName).sorted().toList());
        // A single undo removes all three pieces, which shows the import is one undoable step.
        TestApp.edt(() -> Undo.undo(md));
        assertTrue(md.sceneGeom.flatten(ImportedGeom.class).isEmpty());

        // Choosing a new model replaces the current one: the room is gone, the three imported
        // pieces remain, and the model is flagged modified because it has not been saved. The
        // extra No answers one more prompt that this path raises.
        answer(() -> Import.UI_HOOK.actionPerformed(null), file(prj), importInto("Into a new model"), option(JOptionPane.NO_OPTION), CLOSE);
        assertEquals(0, TestModels.rooms().size());
        assertEquals(3, md.sceneGeom.flatten(ImportedGeom.class).size());
        assertTrue(md.modified, "the imported model is unsaved");

        // A file with only a header line and one -999 line imports nothing. OK dismisses the
        // resulting message, and the imported count stays at three.
        File junk = Files.writeString(dir.resolve("junk.prj"), "ContamW 3.4 0\n-999\n").toFile();
        answer(() -> Import.UI_HOOK.actionPerformed(null), file(junk), importInto("Into the current model"), option(JOptionPane.OK_OPTION));
        assertEquals(3, md.sceneGeom.flatten(ImportedGeom.class).size());
    }

    @Test
    void exportedObjIsImportedBackAndOtherCadFilesAreRefused() throws Exception
    {
        EvdatorData md = TestApp.newModel();
        TestModels.rectRoom(0, 0, 4, 3);
        TestModels.rectRoom(4, 0, 8, 3);
        File obj = dir.resolve("rooms.obj").toFile();
        answer(() -> ExportObj.UI_HOOK.actionPerformed(null), file(obj));
        List<String> lines = Files.readAllLines(obj.toPath());
        long faces = lines.stream().filter(l -> l.startsWith("f ")).count();
        // each room: its floor and four walls, two triangles each
        assertEquals(20, faces, lines.toString());

        // Re-importing the OBJ gives one imported object per room, named after that room. Their
        // flattened face counts add up to the 20 faces written, so no triangle is lost or merged
        // on the way back.
        answer(() -> Import.UI_HOOK.actionPerformed(null), file(obj), importInto("Into the current model"));
        List<ImportedGeom> imported = List.copyOf(md.sceneGeom.flatten(ImportedGeom.class));
        assertEquals(TestModels.rooms().stream().map(SchematicRoom::getName).sorted().toList(),
                imported.stream().map(MerlinUtil::getName).sorted().toList());
        assertEquals(faces, imported.stream().mapToLong(g -> g.getGeom().flatten().getLocalGeom().getNumPrims(IGeom.FACES)).sum());

        // A .dxf holding only an end-of-file marker is refused. CLOSE dismisses what the import
        // shows, and the number of imported objects is unchanged.
        File dxf = Files.writeString(dir.resolve("plan.dxf"), "0\nEOF\n").toFile();
        answer(() -> Import.UI_HOOK.actionPerformed(null), file(dxf), importInto("Into the current model"), CLOSE);
        assertEquals(imported.size(), md.sceneGeom.flatten(ImportedGeom.class).size());
    }

    @Test
    void screenshotWritesTheViewAtTheChosenSize() throws Exception
    {
        TestApp.newModel();
        TestModels.rectRoom(0, 0, 4, 3);
        // The first two ValueFields of the size dialog are width and height. The chooser is
        // answered with "shot" and no extension, and the image is read back as shot.png.
        answer(() -> Screenshot.UI_HOOK.actionPerformed(null), TestApp.ok(d -> {
            List<ValueField<Integer>> fields = TestApp.all(d, ValueField.class).stream().map(f -> (ValueField<Integer>) f).toList();
            fields.get(0).setValue(320);
            fields.get(1).setValue(200);
        }), file(dir.resolve("shot").toFile()));
        BufferedImage img = ImageIO.read(dir.resolve("shot.png").toFile());
        assertEquals(320, img.getWidth());
        assertEquals(200, img.getHeight());
        // the 3D view alone, drawn at that size: its background in the corner, the room's outline within
        int bg = TestApp.app().getModelView().getRenderComp().getBackground().getRGB();
        assertEquals(bg, img.getRGB(0, 0));
        // Walks every pixel index i as (i % 320, i / 320) looking for one that differs from the
        // corner's background, which shows the image is not blank.
        assertTrue(IntStream.range(0, 320 * 200).anyMatch(i -> img.getRGB(i % 320, i / 320) != bg));
        // The chosen width is also stored in the preferences.
        assertEquals(320, MerlinPrefs.getInt(MerlinPrefs.LastScreenShotWidth));
    }

    @Test
    void viewsAndImportedGeometryAreWrittenForTheResultsViewer() throws Exception
    {
        EvdatorData md = TestApp.newModel();
        // Creates a camera view first so the views file has an entry to write. The parsed array
        // then holds exactly one object of type camera_view named View 01, whose state has a
        // three-element loc.
        TestApp.fire(NewViewFromCamera.CONTEXT_HOOK);
        File views = dir.resolve("views.json").toFile();
        answer(() -> TestApp.menuItem("Results", "Save Views File...").doClick(), file(views));
        JSONArray json = (JSONArray) new JSONParser().parse(Files.readString(views.toPath()));
        JSONObject view = (JSONObject) json.get(0);
        assertEquals(List.of(1, "camera_view", "View 01"), List.of(json.size(), view.get("type"), view.get("name")));
        assertEquals(3, ((JSONArray) ((JSONObject) view.get("state")).get("loc")).size());

        File vis = dir.resolve("model.geom").toFile();
        assertTrue(vis.createNewFile());
        // With nothing imported yet, writeVis returns false and the empty file created just before
        // no longer exists afterwards.
        assertFalse(WriteVis.writeVis(md, vis, false));
        assertFalse(vis.exists());
        File obj = Files.writeString(dir.resolve("part.obj"), "o part\nv 0 0 0\nv 1 0 0\nv 0 1 0\nf 1 2 3\n").toFile();
        ImportOptions options = new ImportOptions(md);
        options.reset(obj);
        // Imports a one-triangle OBJ directly through Import.open on the event thread, using
        // options reset to that file. The Results menu entry then writes it out as a GROUP and a
        // GENERIC object, both named part, with a single triangle.
        TestApp.edt(() -> assertTrue(Import.open(TestApp.app(), md, obj.getPath(), new ImportCAD(), options)));
        answer(() -> TestApp.menuItem("Results", "Save Imported Geometry file...").doClick(), file(vis));
        List<String> lines = Files.readAllLines(vis.toPath());
        assertTrue(lines.stream().anyMatch(l -> l.startsWith("object ") && l.endsWith(" GROUP true part")), lines.toString());
        assertTrue(lines.stream().anyMatch(l -> l.startsWith("object ") && l.endsWith(" GENERIC true part")), lines.toString());
        assertTrue(lines.contains("triangles 1"), lines.toString());
    }
}
