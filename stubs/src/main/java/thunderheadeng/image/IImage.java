package thunderheadeng.image;

/** An image used by materials and background images. */
public interface IImage
{
    /** The file the image was read from. */
    String getFilename();

    /** Whether the image holds pixels. */
    boolean isValid();
}
