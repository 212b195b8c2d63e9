// Stand-in for the native 3D renderer (framework scene3d): text settings shared by string renderers (kept, not drawn).
package thunderheadeng.scene3d.nativebuffered;

public class TextRenderer
{
    private int d_fontSize = 12;
    private int[] d_padding = { 0, 0, 0, 0 };

    public TextRenderer()
    {
    }

    public void setFontSize(int size) { d_fontSize = size; }

    /** Padding around the text: top, left, bottom, right, in pixels. */
    public void setPadding(int[] padding) { d_padding = padding.clone(); }
}
