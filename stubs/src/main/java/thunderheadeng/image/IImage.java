package thunderheadeng.image;

/** An image used by materials and background images. */
public interface IImage
{
}
