// Stand-in for the native 3D renderer (framework scene3d): display props of one primitive (a uniform IPropsSrc).
package thunderheadeng.scene3d.geom;

import java.awt.Color;
import java.util.Objects;

public interface IPrimProps extends IPropsSrc
{
    /** Solid line: factor 1, all 16 pattern bits set. */
    int DEF_STIPPLE = 0x1FFFF;

    Color getColor();

    IMaterial getMaterial();

    double getEdgeWidth();

    /** A copy with the color replaced. */
    IPrimProps setColor(Color c);

    /** A copy with the material replaced. */
    IPrimProps setMaterial(IMaterial m);

    @Override
    default IPrimProps get(int primIx) { return this; }

    @Override
    default int getUniformCount(int offset, int maxCount) { return maxCount; }

    /** Common fields of the three kinds. */
    abstract class APrimProps implements IPrimProps, Cloneable
    {
        private static final long serialVersionUID = 1L;
        protected Color color;
        protected IMaterial material;
        protected final int flags;

        protected APrimProps(Color color, IMaterial material, int flags)
        {
            this.color = color;
            this.material = material;
            this.flags = flags;
        }

        @Override public Color getColor() { return color; }
        @Override public IMaterial getMaterial() { return material; }
        @Override public double getEdgeWidth() { return 1; }

        @Override
        public IPrimProps setColor(Color c)
        {
            APrimProps p = copy();
            p.color = c;
            return p;
        }

        @Override
        public IPrimProps setMaterial(IMaterial m)
        {
            APrimProps p = copy();
            p.material = m;
            return p;
        }

        private APrimProps copy()
        {
            try
            {
                return (APrimProps) clone();
            }
            catch (CloneNotSupportedException e)
            {
                throw new AssertionError(e);
            }
        }

        @Override
        public boolean equals(Object obj)
        {
            if (obj == this) return true;
            if (obj == null || obj.getClass() != getClass()) return false;
            APrimProps p = (APrimProps) obj;
            return Objects.equals(color, p.color) && Objects.equals(material, p.material) && flags == p.flags
                && getEdgeWidth() == p.getEdgeWidth();
        }

        @Override
        public int hashCode()
        {
            return Objects.hash(getClass(), color, material, flags, getEdgeWidth());
        }
    }

    /** Props of a face. */
    class Face extends APrimProps
    {
        private static final long serialVersionUID = 1L;

        public Face(Color color, IMaterial material, int flags)
        {
            super(color, material, flags);
        }
    }

    /** Props of an edge: width in pixels and stipple. */
    class Edge extends APrimProps
    {
        private static final long serialVersionUID = 1L;
        public final double width;
        public final int stipple;

        public Edge(Color color, double width, int stipple, int flags)
        {
            super(color, null, flags);
            this.width = width;
            this.stipple = stipple;
        }

        @Override public double getEdgeWidth() { return width; }

        /** Packs a line stipple: repeat factor in the high bits, the 16-bit pattern in the low bits. */
        public static int makeStipple(int factor, short pattern)
        {
            return (factor << 16) | (pattern & 0xFFFF);
        }

        @Override
        public boolean equals(Object obj)
        {
            return super.equals(obj) && stipple == ((Edge) obj).stipple;
        }

        @Override
        public int hashCode()
        {
            return super.hashCode() * 31 + stipple;
        }
    }

    /** Props of a vertex: point size in pixels. */
    class Vertex extends APrimProps
    {
        private static final long serialVersionUID = 1L;
        public final int size;

        public Vertex(Color color, int size)
        {
            super(color, null, 0);
            this.size = size;
        }

        @Override
        public boolean equals(Object obj)
        {
            return super.equals(obj) && size == ((Vertex) obj).size;
        }

        @Override
        public int hashCode()
        {
            return super.hashCode() * 31 + size;
        }
    }
}
