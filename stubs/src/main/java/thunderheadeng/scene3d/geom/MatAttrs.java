// Stand-in for the native 3D renderer (framework scene3d): a material's colors and textures by channel.
package thunderheadeng.scene3d.geom;

import java.awt.Color;
import java.util.EnumMap;
import java.util.Map;
import java.util.Objects;

import thunderheadeng.util.TeciProps;

public class MatAttrs implements IMatAttrs
{
    private static final long serialVersionUID = 1L;
    private final EnumMap<MatChannel, Color> d_colors = new EnumMap<>(MatChannel.class);
    private final EnumMap<MatChannel, Texture> d_textures = new EnumMap<>(MatChannel.class);
    /** Set by MatUtil.makeImagesHashable: textures then compare their images by file name. */
    private boolean d_hashImages = false;

    /** Default colors, no textures. */
    public MatAttrs()
    {
        d_colors.put(MatChannel.DIFFUSE, DIFFUSE_COLOR.defVal);
        d_colors.put(MatChannel.SPECULAR, SPECULAR_COLOR.defVal);
    }

    private MatAttrs copy()
    {
        MatAttrs m = new MatAttrs();
        m.d_colors.clear();
        m.d_colors.putAll(d_colors);
        m.d_textures.putAll(d_textures);
        m.d_hashImages = d_hashImages;
        return m;
    }

    @Override
    public Color getColor(MatChannel chnl)
    {
        return d_colors.get(chnl);
    }

    @Override
    public Texture getTexture(MatChannel chnl)
    {
        return d_textures.get(chnl);
    }

    /** A copy with the texture of chnl replaced (null removes it). */
    public MatAttrs applyTexture(MatChannel chnl, Texture tex)
    {
        MatAttrs m = copy();
        if (tex == null) m.d_textures.remove(chnl);
        else m.d_textures.put(chnl, tex);
        return m;
    }

    /** A copy with the color of chnl replaced. */
    public MatAttrs applyColor(MatChannel chnl, Color c)
    {
        MatAttrs m = copy();
        m.d_colors.put(chnl, c);
        return m;
    }

    /** A copy that takes from other what mask names (IMatAttrs.COLORS, TEXTURES, ALL). */
    public MatAttrs mergeWith(IMatAttrs other, int mask)
    {
        MatAttrs m = copy();
        for (MatChannel chnl : MatChannel.values())
        {
            if ((mask & COLORS) != 0 && other.getColor(chnl) != null) m.d_colors.put(chnl, other.getColor(chnl));
            if ((mask & TEXTURES) != 0)
            {
                Texture t = other.getTexture(chnl);
                if (t == null) m.d_textures.remove(chnl);
                else m.d_textures.put(chnl, t);
            }
        }
        return m;
    }

    MatAttrs hashable()
    {
        MatAttrs m = copy();
        m.d_hashImages = true;
        return m;
    }

    private static Object imageKey(Texture t, boolean byName)
    {
        if (t == null || t.image == null || !byName) return t == null ? null : t.image;
        return t.image.getFilename();
    }

    @Override
    public boolean equals(Object obj)
    {
        if (obj == this) return true;
        if (!(obj instanceof MatAttrs m) || !d_colors.equals(m.d_colors)
            || !d_textures.keySet().equals(m.d_textures.keySet()))
            return false;
        boolean byName = d_hashImages || m.d_hashImages;
        for (Map.Entry<MatChannel, Texture> e : d_textures.entrySet())
        {
            Texture a = e.getValue(), b = m.d_textures.get(e.getKey());
            if (!Objects.equals(imageKey(a, byName), imageKey(b, byName)) || a.mode != b.mode || a.wrapS != b.wrapS
                || a.wrapT != b.wrapT || !Objects.equals(a.borderColor, b.borderColor)
                || !Objects.equals(a.uvSet, b.uvSet))
                return false;
        }
        return true;
    }

    @Override
    public int hashCode()
    {
        int h = d_colors.hashCode();
        for (Map.Entry<MatChannel, Texture> e : d_textures.entrySet())
            h = h * 31 + Objects.hash(e.getKey(), imageKey(e.getValue(), true), e.getValue().mode, e.getValue().uvSet);
        return h;
    }

    /** The string stored under key in tp, or null. */
    static String read(TeciProps tp, String key)
    {
        return tp.getProperty(key);
    }
}
