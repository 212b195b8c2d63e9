/*
 * Lists the roles an imported object can take when model elements are generated. Each constant
 * holds a translated label and description, which ILabeled exposes through getName and
 * getDescription.
 */
package evdator.data;

import thunderheadeng.gui.ILabeled;

import evdator.Intl;

public enum ImportType implements ILabeled
{
    IGNORED(Intl.intl("<ignored>"), Intl.intl("Object is ignored when generating model elements.")),
    OBSTRUCTION(Intl.intl("Obstruction"), Intl.intl("Object is treated as an obstruction to flow when generating model elements.")),
    FLOOR(Intl.intl("Floor"), Intl.intl("Object is treated as a walking area when generating model elements.")),
    RAMP(Intl.intl("Ramp"), Intl.intl("Object is treated the same as a floor when generating model elements.")),
    DOOR(Intl.intl("Door"), Intl.intl("Object is treated as a door when generating model elements.")),
    STAIR(Intl.intl("Stair"), Intl.intl("Object is treated as a stair when generating model elements.")),
    ESCALATOR(Intl.intl("Escalator"), Intl.intl("Object is treated the same as a stair when generating model elements.")),
    MOVING_WALKWAY(Intl.intl("Moving Walkway"), Intl.intl("Object is treated the same as a floor when generating model elements.")),
    ROOM(Intl.intl("Room"), Intl.intl("Object is treated as a predefined room when generating model elements.")),
    BUILDING(Intl.intl("Building"), Intl.intl("Object defines properties of profiles or model-level settings."));
    
    /**
     * This holds the translated label. It is distinct from the enum's built-in name(), which still
     * returns the constant identifier such as MOVING_WALKWAY.
     */
    public final String name;
    public final String desc;
    private ImportType(String name, String desc)
    {
        this.name = name;
        this.desc = desc;
    }
    
    @Override
    public String getName()
    {
        // This returns the translated label, so it should not be used where the constant
        // identifier is needed, for example with valueOf.
        return name;
    }

    @Override
    public String getDescription()
    {
        return desc;
    }
}
