// Stand-in for the CAD import component: reading CAD drawings and BIM models needs a CAD system (a
// host program), which this build does not have. It reads the plainest mesh text format, Wavefront
// OBJ, and refuses the other formats with a warning in the import's report.
package thunderheadeng.cad.in;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.vecmath.Point3d;

import thunderheadeng.geometry.objs.Mesh;
import thunderheadeng.util.TypedProp;
import thunderheadeng.util.TypedProps;
import thunderheadeng.util.Warning;
import thunderheadeng.util.WarningReport;

/** Settings of a CAD import, and the reading of the file. */
public final class CadImportUI
{
    /** The warnings of the import (a {@link WarningReport}). */
    @SuppressWarnings("rawtypes")
    public static final TypedProp<WarningReport> WARNINGS = TypedProps.newProp("CadImportUI.WARNINGS", WarningReport.class);

    /** An object of the file: its name and its faces as triangles. */
    public record MeshObject(String name, Mesh mesh) {}

    private CadImportUI() {}

    /**
     * The objects of a CAD file. Only Wavefront OBJ files (".obj": "v" vertices, "f" faces, each
     * "o" or "g" line starting an object) are read; any other file gives a warning and no objects.
     */
    @SuppressWarnings({ "rawtypes", "unchecked" })
    public static List<MeshObject> read(File f, WarningReport warnings) throws IOException
    {
        List<MeshObject> objects = new ArrayList<>();
        if (!f.getName().toLowerCase().endsWith(".obj"))
        {
            if (warnings != null)
                warnings.addWarning(new Warning(String.format("%s can not be read: only Wavefront OBJ files can be imported.", f.getName()),
                        "Nothing was imported."));
            return objects;
        }
        List<Point3d> verts = new ArrayList<>();
        List<Integer> tris = new ArrayList<>();
        String name = f.getName().substring(0, f.getName().length() - 4);
        int lineNr = 0;
        for (String line : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8))
        {
            lineNr++;
            String[] tok = line.trim().split("\\s+");
            try
            {
                switch (tok[0])
                {
                    case "v" -> verts.add(new Point3d(Double.parseDouble(tok[1]), Double.parseDouble(tok[2]), Double.parseDouble(tok[3])));
                    case "o", "g" -> {
                        add(objects, name, verts, tris);
                        tris = new ArrayList<>();
                        name = line.trim().substring(1).trim();
                    }
                    case "f" -> {
                        int[] ix = new int[tok.length - 1];
                        for (int m = 0; m < ix.length; m++)
                        {
                            int i = Integer.parseInt(tok[m + 1].split("/")[0]);
                            ix[m] = i < 0 ? verts.size() + i : i - 1;
                            if (ix[m] < 0 || ix[m] >= verts.size())
                                throw new IndexOutOfBoundsException(tok[m + 1]);
                        }
                        for (int m = 1; m + 1 < ix.length; m++)
                            tris.addAll(List.of(ix[0], ix[m], ix[m + 1]));
                    }
                    default -> { }
                }
            }
            catch (RuntimeException e)
            {
                throw new IOException(String.format("%s, line %d: %s", f.getName(), lineNr, line), e);
            }
        }
        add(objects, name, verts, tris);
        return objects;
    }

    private static void add(List<MeshObject> objects, String name, List<Point3d> verts, List<Integer> tris)
    {
        if (tris.isEmpty())
            return;
        // the object keeps only the vertices its faces use
        Map<Integer, Integer> own = new LinkedHashMap<>();
        int[] ix = tris.stream().mapToInt(i -> own.computeIfAbsent(i, k -> own.size())).toArray();
        Point3d[] pts = own.keySet().stream().map(i -> new Point3d(verts.get(i))).toArray(Point3d[]::new);
        objects.add(new MeshObject(name, new Mesh(pts, ix, Mesh.TRIANGLES)));
    }
}
