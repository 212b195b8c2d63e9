package evdator.actions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Function;

import thunderheadeng.util.TypedProp;

import evdator.EvdatorApp;
import evdator.data.Composite;
import evdator.data.IMerlinObj;
import evdator.data.EvdatorData;
import evdator.gui.ManagerDlg;
import evdator.util.MerlinUtil;

/**
 * Edit a group of objects of a given type.
 *
 * @param <T>
 *            type of objects
 */
public class EditObjects<T extends IMerlinObj> extends AMerlinOp
{
    private final TypedProp<String> d_propName;
    private final Function<EvdatorData, Composite<? super T>> d_getRoot;
    private final BiConsumer<CompositeManager<T>, T> d_createDlg;

    private final Class<T> d_clazz;

    /**
     * @param propName
     *            property holding the name of the objects
     * @param getRoot
     *            function returning the composite from the data instance
     * @param createDlg
     *            function creating the dialog
     * @param clazz
     *            class instance representing the type to manage
     */
    public EditObjects(TypedProp<String> propName, Function<EvdatorData, Composite<? super T>> getRoot, BiConsumer<CompositeManager<T>, T> createDlg, Class<T> clazz)
    {
        this.d_propName = propName;
        this.d_getRoot = getRoot;
        this.d_createDlg = createDlg;
        this.d_clazz = clazz;
    }

    @Override
    public void run(EvdatorApp app, EvdatorData md)
    {
        Composite<? super T> group = d_getRoot.apply(md);
        editObject(app, md, null, d_propName, group, d_createDlg, d_clazz);
    }

    /**
     * Show the edit object dialog on the edt.
     *
     * @param app
     *            application instance
     * @param md
     *            data object
     * @param init
     *            optional initial value to show in the dialog
     * @param propName
     *            property type representing the name
     * @param group
     *            root group containing the items to manage
     * @param createDlg
     *            consumer that creates the dialog
     * @param clazz
     *            class instance representing the type to manage
     */
    public static <T extends IMerlinObj, TDlg extends ManagerDlg<?, ?>> void editObject(EvdatorApp app, EvdatorData md, T init, TypedProp<String> propName,
            Composite<? extends IMerlinObj> group, BiConsumer<CompositeManager<T>, T> createDlg, Class<T> clazz)
    {
        Runnable r = new Runnable()
        {
            @Override
            public void run()
            {
                Comparator<T> cmp = new Comparator<>()
                {
                    @Override
                    public int compare(T o1, T o2)
                    {
                        // Objects with no name sort as the empty string, so they come first. The
                        // comparison ignores case.
                        String n1 = o1.getWithDetails(propName).orElse(""); //$NON-NLS-1$
                        String n2 = o2.getWithDetails(propName).orElse(""); //$NON-NLS-1$
                        return n1.compareToIgnoreCase(n2);
                    }
                };
                CompositeManager<T> mgr = new CompositeManager<>(group, cmp, clazz);
                createDlg.accept(mgr, init);
            }
        };
        // The manager and dialog are built on the UI thread, so this method may be called from any
        // thread and returns before the dialog exists.
        md.uiLater(r);
    }

    /**
     * Simple adapter to work a Composite.
     *
     * @param <T>
     *            type of object
     */
    public static class CompositeManager<T extends IMerlinObj> implements ManagerDlg.IManager<T>
    {
        private final Composite<?> d_objs;
        private final Class<T> d_clazz;
        private final Comparator<T> d_cmp;

        public CompositeManager(Composite<?> objs, Comparator<T> cmp, Class<T> clazz)
        {
            d_objs = objs;
            d_clazz = clazz;
            d_cmp = cmp;
        }

        @Override
        public String describe(T obj)
        {
            return MerlinUtil.getName(obj);
        }

        @Override
        public Collection<T> getSorted()
        {
            // Return objects descending from the group
            List<T> sorted = new ArrayList<>(d_objs.flatten(d_clazz));
            Collections.sort(sorted, d_cmp);
            return sorted;
        }

        @Override
        public int size()
        {
            // Flattens again instead of caching, so the count stays consistent with getSorted.
            return d_objs.flatten(d_clazz).size();
        }
    }
}
