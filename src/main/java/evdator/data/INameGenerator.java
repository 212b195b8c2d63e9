package evdator.data;

import java.io.Serializable;

/**
 * Gives the default names of new objects. Kept in the model, so it is serialized with it.
 */
public interface INameGenerator extends Serializable
{
    /** Returns the next name. */
    public String generateName();

    /** Starts the sequence over. */
    public void reset();
}
