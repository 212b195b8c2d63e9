// Stand-in for the native 3D renderer (framework scene3d): the texture of a material channel.
package thunderheadeng.scene3d.geom;

import java.awt.Color;
import java.io.Serializable;
import java.util.Objects;

import thunderheadeng.image.IImage;
import thunderheadeng.util.IPropertySet;

public class Texture implements Serializable
{
    private static final long serialVersionUID = 1L;

    /** Set on an output stream (an IPropertySet) to ask that texture images go into the stream. */
    public static final IPropertySet.Prop<Boolean> PROP_CACHE_IN_STREAM =
            new IPropertySet.Prop<>("Texture.PROP_CACHE_IN_STREAM", false);

    public enum Mode { MODULATE, REPLACE, DECAL }

    public enum Wrap { REPEAT, CLAMP }

    public final IImage image;
    public final Mode mode;
    public final Wrap wrapS, wrapT;
    public final Color borderColor;
    public final String uvSet;

    public Texture(IImage image, Mode mode, Wrap wrapS, Wrap wrapT, Color borderColor, String uvSet)
    {
        this.image = image;
        this.mode = mode;
        this.wrapS = wrapS;
        this.wrapT = wrapT;
        this.borderColor = borderColor;
        this.uvSet = uvSet;
    }

    /** The image repeated in both directions, modulating the channel color. */
    public static Texture repeated(IImage image, String uvSet)
    {
        return new Texture(image, Mode.MODULATE, Wrap.REPEAT, Wrap.REPEAT, null, uvSet);
    }

    @Override
    public boolean equals(Object obj)
    {
        return obj instanceof Texture t && Objects.equals(image, t.image) && mode == t.mode && wrapS == t.wrapS
            && wrapT == t.wrapT && Objects.equals(borderColor, t.borderColor) && Objects.equals(uvSet, t.uvSet);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(image, mode, wrapS, wrapT, borderColor, uvSet);
    }
}
