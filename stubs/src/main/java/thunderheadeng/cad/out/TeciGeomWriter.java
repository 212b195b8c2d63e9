package thunderheadeng.cad.out;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import javax.imageio.ImageIO;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;

import thunderheadeng.geometry.objs.IFace;
import thunderheadeng.geometry.objs.Mesh;
import thunderheadeng.geometry.search.Containment;
import thunderheadeng.image.IImage;
import thunderheadeng.image.Image;
import thunderheadeng.scene3d.geom.DisplayGeom;

/**
 * Writes imported geometry for a results viewer, as UTF-8 text:
 * <pre>
 * teci-geom 1
 * options EDGE_ERROR FACE_ERROR
 * object ID PARENT_ID GROUP|GENERIC VISIBLE NAME
 * vertices N        (then N lines "x y z")
 * triangles M       (then M lines "a b c", 0-based vertex indices of the object)
 * background OPACITY IMAGE_FILE m00 m01 ... m33 NAME
 * end
 * </pre>
 * Background images are written as PNG files next to the file (NAME.bgN.png).
 */
public final class TeciGeomWriter
{
    public enum Type
    {
        GENERIC, GROUP
    }

    /** Tessellation tolerances of curved geometry. */
    public static class Options
    {
        public final double edgeError, faceError;

        public Options(double edgeError, double faceError)
        {
            this.edgeError = edgeError;
            this.faceError = faceError;
        }
    }

    /** An object as written. */
    public interface IObject
    {
        long getId();

        long getParentId();

        String getName();

        Type getType();

        boolean isVisible();

        DisplayGeom getDisplay();

        Collection<Integer> getFDSRepIds();
    }

    /** A background image as written. */
    public interface BGImage
    {
        IImage getImage();

        Matrix4d getLWXform();

        float getOpacity();

        String getName();
    }

    private TeciGeomWriter() {}

    public static void writeVis(File file, Options opts, List<? extends IObject> objects,
            Collection<? extends BGImage> bgImages) throws IOException
    {
        String base = file.getName().replaceFirst("\\.[^.]*$", "");
        try (PrintWriter out = new PrintWriter(Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8)))
        {
            out.println("teci-geom 1");
            out.printf(Locale.US, "options %s %s%n", opts.edgeError, opts.faceError);
            for (IObject o : objects)
            {
                out.printf(Locale.US, "object %d %d %s %b %s%n", o.getId(), o.getParentId(), o.getType(), o.isVisible(),
                        oneLine(o.getName()));
                writeMesh(out, o.getDisplay(), opts);
            }
            int n = 0;
            for (BGImage bg : bgImages)
            {
                String imgName = base + ".bg" + (n++) + ".png";
                if (bg.getImage() instanceof Image img)
                    ImageIO.write(img.getImage(), "png", new File(file.getParentFile(), imgName));
                else
                    imgName = "-";
                StringBuilder m = new StringBuilder();
                Matrix4d x = bg.getLWXform();
                for (int r = 0; r < 4; r++)
                    for (int c = 0; c < 4; c++)
                        m.append(' ').append(x != null ? x.getElement(r, c) : (r == c ? 1.0 : 0.0));
                out.printf(Locale.US, "background %s %s%s %s%n", bg.getOpacity(), imgName, m, oneLine(bg.getName()));
            }
            out.println("end");
            if (out.checkError())
                throw new IOException("Could not write " + file);
        }
    }

    private static String oneLine(String s)
    {
        return s == null ? "" : s.replace('\n', ' ').replace('\r', ' ');
    }

    /** The faces of the geometry as triangles, its transforms applied. */
    private static void writeMesh(PrintWriter out, DisplayGeom display, Options opts)
    {
        List<Point3d> verts = new ArrayList<>();
        List<int[]> tris = new ArrayList<>();
        if (display != null && display.node != null)
        {
            display.node.find(box -> Containment.INSIDE, (found, c) -> {
                if (!(found.prim instanceof IFace face))
                    return;
                Mesh mesh = face.triangulate(opts.faceError, true).v1;
                if (mesh == null || mesh.indices == null)
                    return;
                int base = verts.size();
                for (Point3d p : mesh.vertices)
                    verts.add(p);
                int size = mesh.primtype == Mesh.QUADS ? 4 : mesh.primtype == Mesh.TRIANGLES ? 3 : 0;
                for (int i = 0; size > 0 && i + size <= mesh.indices.length; i += size)
                {
                    tris.add(new int[] { base + mesh.indices[i], base + mesh.indices[i + 1], base + mesh.indices[i + 2] });
                    if (size == 4)
                        tris.add(new int[] { base + mesh.indices[i], base + mesh.indices[i + 2], base + mesh.indices[i + 3] });
                }
            });
        }
        out.println("vertices " + verts.size());
        for (Point3d p : verts)
            out.printf(Locale.US, "%s %s %s%n", p.x, p.y, p.z);
        out.println("triangles " + tris.size());
        for (int[] t : tris)
            out.printf("%d %d %d%n", t[0], t[1], t[2]);
    }
}
