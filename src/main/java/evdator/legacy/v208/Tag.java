package evdator.legacy.v208;

import java.io.ObjectStreamException;
import java.io.Serializable;

/**
 * The form of {@link evdator.feature.tags.Tag} in streams older than version 210: a plain name.
 */
public class Tag implements Serializable
{
    /**
     * Must stay 1L, or streams written with this form no longer read.
     */
    static final long serialVersionUID = 1L;

    public final String name;

    public Tag(String name)
    {
        this.name = name;
    }

    /**
     * On reading, this legacy form is swapped for the current tag of the same name.
     */
    private Object readResolve() throws ObjectStreamException
    {
        // The rest of the program only ever gets the current tag class from a legacy stream, never
        // this one.
        return new evdator.feature.tags.Tag(name);
    }
}
