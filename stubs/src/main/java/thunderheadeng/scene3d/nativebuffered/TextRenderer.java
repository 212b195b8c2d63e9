// Stand-in for the native 3D renderer (framework scene3d): text settings shared by string renderers (ignored, nothing is drawn).
package thunderheadeng.scene3d.nativebuffered;

public class TextRenderer
{
    public TextRenderer()
    {
    }

    public void setFontSize(int size) {}

    /** Padding around the text: top, left, bottom, right, in pixels. */
    public void setPadding(int[] padding) {}
}
