package thunderheadeng.util;

/**
 * A warning item of a {@link WarningReport}: its columns of information.
 */
public interface IWarning
{
    Object getInfo(int column);
}
