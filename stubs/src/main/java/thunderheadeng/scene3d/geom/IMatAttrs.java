// Stand-in for the native 3D renderer (framework scene3d): colors and textures of a material, saved as properties.
package thunderheadeng.scene3d.geom;

import java.awt.Color;
import java.io.Serializable;
import java.util.function.Function;

import thunderheadeng.image.IImage;
import thunderheadeng.util.TeciProps;

public interface IMatAttrs extends Serializable
{
    /** Merge masks of mergeWith. */
    int COLORS = 1, TEXTURES = 2, ALL = COLORS | TEXTURES;

    ColorAttr DIFFUSE_COLOR = new ColorAttr(MatChannel.DIFFUSE, Color.WHITE);
    ColorAttr SPECULAR_COLOR = new ColorAttr(MatChannel.SPECULAR, Color.BLACK);

    Color getColor(MatChannel chnl);

    Texture getTexture(MatChannel chnl);

    default boolean hasTexture()
    {
        for (MatChannel chnl : MatChannel.values())
            if (getTexture(chnl) != null) return true;
        return false;
    }

    /** Writes the colors and the texture image names (given by imageNamer) into tp. */
    default void save(TeciProps tp, Function<? super IImage, String> imageNamer)
    {
        for (MatChannel chnl : MatChannel.values())
        {
            Color c = getColor(chnl);
            if (c != null) ColorAttr.of(chnl).save(tp, imageNamer, c);
            Texture tex = getTexture(chnl);
            if (tex != null && tex.image != null) tp.set(chnl.key() + ".tex", imageNamer.apply(tex.image));
        }
    }

    /** Reads what save wrote; imageLoader turns a stored image name into an image. */
    static IMatAttrs load(TeciProps tp, Function<String, ? extends IImage> imageLoader)
    {
        MatAttrs attrs = new MatAttrs();
        for (MatChannel chnl : MatChannel.values())
        {
            Color c = ColorAttr.of(chnl).load(tp);
            if (c != null) attrs = attrs.applyColor(chnl, c);
            String name = MatAttrs.read(tp, chnl.key() + ".tex");
            if (name != null && !name.isEmpty())
            {
                IImage img = imageLoader.apply(name);
                if (img != null) attrs = attrs.applyTexture(chnl, Texture.repeated(img, "uvset"));
            }
        }
        return attrs;
    }

    /** The color attribute of one channel, stored as "r,g,b,a" under "<channel>.color". */
    final class ColorAttr
    {
        public final Color defVal;
        public final String key;

        ColorAttr(MatChannel channel, Color defVal)
        {
            this.defVal = defVal;
            this.key = channel.key() + ".color";
        }

        static ColorAttr of(MatChannel chnl)
        {
            return chnl == MatChannel.DIFFUSE ? DIFFUSE_COLOR : SPECULAR_COLOR;
        }

        public void save(TeciProps tp, Function<? super IImage, String> imageNamer, Color value)
        {
            tp.set(key, value.getRed() + "," + value.getGreen() + "," + value.getBlue() + "," + value.getAlpha());
        }

        public Color load(TeciProps tp)
        {
            String s = MatAttrs.read(tp, key);
            if (s == null || s.isEmpty()) return null;
            String[] v = s.split(",");
            try
            {
                return new Color(Integer.parseInt(v[0].trim()), Integer.parseInt(v[1].trim()),
                    Integer.parseInt(v[2].trim()), v.length > 3 ? Integer.parseInt(v[3].trim()) : 255);
            }
            catch (RuntimeException e)
            {
                return defVal;
            }
        }
    }
}
