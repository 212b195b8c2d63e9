/*
 * Writes the model's geometry sources to a Wavefront OBJ text file the user chooses, scene
 * geometry first and then the floors. Each source with geometry gets an "o" line with its name.
 * Each of its faces is triangulated and written as its own vertices and "f" triangles; faces share
 * no vertices, and primitives that aren't faces are skipped. A shared counter keeps vertex numbers
 * running across the file. The US locale keeps a point as the decimal mark, and a write failure is
 * shown to the user.
 */
package evdator.actions;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.vecmath.Point3d;

import javafx.stage.FileChooser;

import thunderheadeng.geometry.objs.IFace;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.IPrimitive;
import thunderheadeng.geometry.objs.Mesh;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.geometry.search.Containment;
import thunderheadeng.geometry.search.IResult;
import thunderheadeng.gui.guiJFXFileChooser;

import evdator.EvdatorApp;
import evdator.Intl;
import evdator.MerlinPrefs;
import evdator.Version;
import evdator.data.EvdatorData;
import evdator.geom.IMerlinGeomSrc;
import evdator.gui.guiUtil;
import evdator.util.MerlinUtil;

/**
 * Writes the geometry of the model (imported geometry and rooms) as a Wavefront OBJ file, one
 * object per model object, with its faces as triangles.
 */
public class ExportObj extends AMerlinOp
{
    public static final UIHook UI_HOOK = new UIHook(new ExportObj(), Intl.intl("Export OBJ...,-,Export the model geometry as a Wavefront OBJ file"));

    private static final FileChooser.ExtensionFilter OBJ = new FileChooser.ExtensionFilter(Intl.intl("Wavefront OBJ (*.obj)"), "*.obj");

    /** Chord error used to triangulate curved faces, in the geometry length unit. */
    private static final double FACE_ERROR = 0.01;

    @Override
    public void run(EvdatorApp app, EvdatorData md)
    {
        // The suggested name is the model file's name without folder or extension plus .obj, or
        // untitled.obj for a model with no file name.
        String name = new File(md.filename != null ? guiUtil.getFileNameNoExt(md.filename) : Intl.intl("untitled")).getName() + ".obj";
        guiJFXFileChooser chooser = new guiJFXFileChooser(name, MerlinPrefs.get(MerlinPrefs.OPEN_DIR_PREF), null,
                false, false, false, new FileChooser.ExtensionFilter[] { OBJ });
        File f = chooser.showSaveDialog();
        if (f == null)
            return;
        // Remembers the chosen folder for later file dialogs.
        MerlinPrefs.set(MerlinPrefs.OPEN_DIR_PREF, f.getParent());
        try
        {
            // Only IOException is caught and reported; other exceptions leave this method.
            write(md, f);
        }
        catch (IOException e)
        {
            guiUtil.showError(app, Intl.intl("File Error"), String.format(Intl.intl("Could not write file: %s"), f.getAbsolutePath()), e);
        }
    }

    public static void write(EvdatorData md, File f) throws IOException
    {
        List<IMerlinGeomSrc> srcs = new ArrayList<>(md.sceneGeom.flatten(IMerlinGeomSrc.class));
        srcs.addAll(md.floors.flatten(IMerlinGeomSrc.class));
        // PrintWriter methods don't throw IOException, so here it can come from opening the file.
        try (PrintWriter out = new PrintWriter(Files.newBufferedWriter(f.toPath(), StandardCharsets.UTF_8)))
        {
            out.println("# " + Version.FULL_NAME);
            // OBJ vertex numbers count from 1 over the whole file.
            int[] numVerts = { 0 };
            for (IMerlinGeomSrc src : srcs)
            {
                IGeomNode node = src.getGeom();
                // A source without geometry adds no object line.
                if (node == null)
                    continue;
                IGeom geom = node.flatten().getLocalGeom();
                out.println("o " + MerlinUtil.getName(src));
                geom.getAll(new IResult<IPrimitive>()
                {
                    @Override
                    public void mark(IPrimitive prim, Containment ctmt)
                    {
                        if (!(prim instanceof IFace face))
                            return;
                        // The mesh is the first value of the returned pair, with curved faces
                        // approximated within FACE_ERROR.
                        Mesh tris = face.triangulate(FACE_ERROR, true).v1;
                        // This face's first vertex gets the number after all earlier ones: after
                        // 12 vertices, base is 13 and index 0 becomes 13.
                        int base = numVerts[0] + 1;
                        for (Point3d p : tris.vertices)
                            out.println(String.format(Locale.US, "v %.6f %.6f %.6f", p.x, p.y, p.z));
                        numVerts[0] += tris.vertices.length;
                        // Indices are read three at a time; the m + 2 bound stops at the last
                        // whole triangle, so a trailing partial group is ignored.
                        for (int m = 0; m + 2 < tris.indices.length; m += 3)
                            out.println(String.format(Locale.US, "f %d %d %d", base + tris.indices[m], base + tris.indices[m + 1], base + tris.indices[m + 2]));
                    }
                });
            }
        }
    }
}
