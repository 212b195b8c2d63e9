// Stand-in for the native 3D renderer (framework scene3d): the drawing surface of a view.
package thunderheadeng.scene3d.nativebuffered;

public interface IRenderSurface
{

    /** What draws the view. */
    OpenGLInfo getOpenGLInfo();

    /** Graphics driver information (here: the stand-in's). */
    class OpenGLInfo
    {
        /** The stand-in's own information. */
        public static final OpenGLInfo STAND_IN = new OpenGLInfo("none (Java2D)",
            "Plain stand-in for the native 3D renderer: outlines drawn with Java2D",
            "Java " + System.getProperty("java.version"));

        public final String vendor;
        public final String renderer;
        public final String version;

        public OpenGLInfo(String vendor, String renderer, String version)
        {
            this.vendor = vendor;
            this.renderer = renderer;
            this.version = version;
        }

        @Override
        public String toString()
        {
            return vendor + "; " + renderer + "; " + version;
        }
    }
}
