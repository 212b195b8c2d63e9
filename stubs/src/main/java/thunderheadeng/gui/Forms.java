package thunderheadeng.gui;

import java.awt.Component;
import java.awt.Container;

/** Walks a component tree for the modified flags, validation and change notices of the forms. */
final class Forms
{
    private Forms() {}

    static boolean isModified(Container c)
    {
        for (Component child : c.getComponents())
        {
            if (child instanceof Modifiable m)
            {
                if (m.isModified())
                    return true;
            }
            else if (child instanceof Container cc && isModified(cc))
                return true;
        }
        return false;
    }

    static void setModified(Container c, boolean modified)
    {
        for (Component child : c.getComponents())
        {
            if (child instanceof Modifiable m)
                m.setModified(modified);
            else if (child instanceof Container cc)
                setModified(cc, modified);
        }
    }

    /** Validates the visible, enabled controls below c; stops at the first failure. */
    static boolean validate(Container c, boolean showWarn, boolean allowModify)
    {
        for (Component child : c.getComponents())
        {
            if (!child.isVisible() || !child.isEnabled())
                continue;
            if (child instanceof Validatable v)
            {
                if (!v.validateData(showWarn, allowModify))
                    return false;
            }
            else if (child instanceof Container cc && !validate(cc, showWarn, allowModify))
                return false;
        }
        return true;
    }

    /** Tells the panels that hold src that one of their controls changed. */
    static void fireChanged(Component src)
    {
        for (Container p = src.getParent(); p != null; p = p.getParent())
        {
            if (p instanceof guiPanel gp)
                gp.getComm().touch(src);
        }
    }
}
