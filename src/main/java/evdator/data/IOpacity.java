package evdator.data;

/**
 * Opacity value of an object, from 0 (clear) to 1 (opaque).
 */
public interface IOpacity
{
    /**
     * Implementations decide the range; no clamping is required here.
     */
    public float getValue();
}
