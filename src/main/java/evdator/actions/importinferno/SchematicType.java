/*
 * Defines a fixed set of named schematic kinds (stair, open and doorway) as shared constants
 * created through a private constructor, so no other class can make new kinds. Instances compare
 * and hash by their name alone, which keeps equals and hashCode consistent for use as map keys or
 * set members.
 */
package evdator.actions.importinferno;

import java.util.Objects;

public class SchematicType
{
// CLASS INITIALIZER ==============================================================================

// DATA MEMBERS ===================================================================================

    private final String d_name;
    public static SchematicType STAIR = new SchematicType( "Stair" );
    public static SchematicType OPEN = new SchematicType( "Open" );
    public static SchematicType DOORWAY = new SchematicType( "Doorway" );

// CONSTRUCTORS ===================================================================================

// PUBLIC METHODS =================================================================================

    public String getName()
    {
        return d_name;
    }

    @Override
    public boolean equals( Object o )
    {
        if( !(o instanceof SchematicType) )
            return false;

        SchematicType other = (SchematicType)o;
        // The identity test handles a constant compared with itself; otherwise two instances are
        // equal when their name strings match.
        return (this == other) || d_name.equals( other.d_name );
    }

    @Override
    public int hashCode()
    {
        // Hashes only the name, matching equals, so equal instances always produce the same hash.
        return Objects.hashCode( d_name );
    }

// PACKAGE-PRIVATE METHODS ========================================================================

// PROTECTED METHODS ==============================================================================

// PRIVATE METHODS ================================================================================

    private SchematicType( String name )
    {
        d_name = name;
    }

// INNER CLASSES ==================================================================================
}
