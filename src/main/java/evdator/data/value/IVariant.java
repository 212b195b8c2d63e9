package evdator.data.value;

import java.io.Serializable;

/**
 * A property value that can take one of several forms of a value type, edited as a whole through
 * an {@link evdator.gui.value.IVariantEditor}.
 */
public interface IVariant<ValType> extends Serializable
{
}
