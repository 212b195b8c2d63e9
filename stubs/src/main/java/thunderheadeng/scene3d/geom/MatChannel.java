// Stand-in for the native 3D renderer (framework scene3d): channels of a material.
package thunderheadeng.scene3d.geom;

public enum MatChannel
{
    DIFFUSE,
    SPECULAR;

    /** Prefix of this channel's keys in a saved material ("diffuse.tex", "diffuse.color"). */
    public String key()
    {
        return name().toLowerCase();
    }
}
