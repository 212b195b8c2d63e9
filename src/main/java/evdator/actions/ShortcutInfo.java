/*
 * Pairs a shortcut's saved id with the category it is listed under.
 */
package evdator.actions;

import evdator.Intl;

/**
 * What a keyboard shortcut is known by: the id its keys are saved under, and its category.
 */
public class ShortcutInfo
{
    public enum Category
    {
        /**
         * Display names are translated once, when the enum is initialized. toString returns them,
         * so lists and menus that show a Category print the translated name.
         */
        EDIT(Intl.intl("Edit")),
        SELECTION(Intl.intl("Selection")),
        MODEL(Intl.intl("Model")),
        TOOL(Intl.intl("Tools")),
        SIMULATION(Intl.intl("Simulation")),
        RESULTS(Intl.intl("Results")),
        CONTEXT(Intl.intl("Context Menu"));

        private final String d_displayName;

        Category(String displayName)
        {
            d_displayName = displayName;
        }

        @Override
        public String toString()
        {
            return d_displayName;
        }
    }

    private final String d_id;
    private final Category d_category;

    /**
     * Neither argument is checked, so a null id or category is stored as given.
     */
    public ShortcutInfo(String id, Category category)
    {
        d_id = id;
        d_category = category;
    }

    public String getId()
    {
        return d_id;
    }

    public Category getCategory()
    {
        return d_category;
    }
}
