package thunderheadeng.gui.dialogs;

import java.awt.Window;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.function.BiPredicate;
import java.util.function.Function;
import java.util.stream.Collectors;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiButtonGroup;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiRadioButton;
import thunderheadeng.util.LinkedIdentityHashSet;

/** Asks how to find the objects carrying the selected tags, and whether to select or list them. */
public class ShowTaggedObjsDialog extends guiDialog
{
    private static final long serialVersionUID = 1L;

    /** Supplies the objects that can carry tags and the tags of each. */
    public interface ICallback<O, T>
    {
        Collection<? extends O> getAllTaggable();

        Set<? extends T> getTags(O obj);
    }

    /** How an object's tags must relate to the chosen tags. */
    public enum TagsCombine
    {
        ANY("with any of"), ALL("with all of"), ONLY("with only"), EXACT("with exactly");

        public final String desc;

        TagsCombine(String desc)
        {
            this.desc = desc;
        }
    }

    public enum ShowMode
    {
        SELECT, LIST
    }

    private final guiLabel d_tagsLbl = new guiLabel();
    private final guiRadioButton[] d_combine = new guiRadioButton[TagsCombine.values().length];
    private final guiRadioButton d_select = new guiRadioButton("Select the objects", true);
    private final guiRadioButton d_list = new guiRadioButton("List the objects");

    public ShowTaggedObjsDialog(Window owner)
    {
        super(owner, "Show Tagged Objects", OK | CANCEL);
        GridBagHelper gb = new GridBagHelper(getDialogPane());
        gb.addRow(d_tagsLbl, GridBagHelper.REMAINING);
        gb.addRow("Find objects:", GridBagHelper.REMAINING);
        gb.indent();
        for (TagsCombine c : TagsCombine.values())
        {
            d_combine[c.ordinal()] = new guiRadioButton(String.format("%s the tags", c.desc), c == TagsCombine.ANY);
            gb.addRow(d_combine[c.ordinal()], GridBagHelper.REMAINING);
        }
        gb.unindent();
        new guiButtonGroup(d_combine);
        gb.addRow("Then:", GridBagHelper.REMAINING);
        gb.indent();
        gb.addRow(d_select, GridBagHelper.REMAINING);
        gb.addRow(d_list, GridBagHelper.REMAINING);
        gb.unindent();
        new guiButtonGroup(d_select, d_list);
        gb.finalizeRows();
    }

    /** Shows the chosen tags by their names. */
    public <T> void setTags(Collection<? extends T> tags, Function<? super T, String> name)
    {
        d_tagsLbl.setText("Tags: " + tags.stream().map(name).sorted().collect(Collectors.joining(" ")));
    }

    public TagsCombine getTagsCombine()
    {
        for (TagsCombine c : TagsCombine.values())
            if (d_combine[c.ordinal()].isSelected())
                return c;
        return TagsCombine.ANY;
    }

    public ShowMode getShowMode()
    {
        return d_list.isSelected() ? ShowMode.LIST : ShowMode.SELECT;
    }

    /** The objects matching the chosen tags in the chosen way. */
    public <O, T> Set<? extends O> getTaggedObjs(ICallback<O, T> cb, Collection<? extends T> tags)
    {
        Set<T> set = new HashSet<>(tags);
        return switch (getTagsCombine())
        {
            case ANY -> getObjsAny(cb, set);
            case ALL -> getObjsAll(cb, set);
            case ONLY -> getObjsOnly(cb, set);
            case EXACT -> getObjsExact(cb, set);
        };
    }

    /** Objects carrying at least one of the tags. */
    public static <O, T> LinkedIdentityHashSet<? extends O> getObjsAny(ICallback<O, T> cb, Set<T> tags)
    {
        return filter(cb, tags, (objTags, t) -> objTags.stream().anyMatch(t::contains));
    }

    /** Objects carrying all of the tags. */
    public static <O, T> LinkedIdentityHashSet<? extends O> getObjsAll(ICallback<O, T> cb, Set<T> tags)
    {
        return filter(cb, tags, (objTags, t) -> objTags.containsAll(t));
    }

    /** Objects carrying some of the tags and no other tag. */
    public static <O, T> LinkedIdentityHashSet<? extends O> getObjsOnly(ICallback<O, T> cb, Set<T> tags)
    {
        return filter(cb, tags, (objTags, t) -> !objTags.isEmpty() && t.containsAll(objTags));
    }

    /** Objects carrying exactly these tags. */
    public static <O, T> LinkedIdentityHashSet<? extends O> getObjsExact(ICallback<O, T> cb, Set<T> tags)
    {
        return filter(cb, tags, (objTags, t) -> objTags.size() == t.size() && objTags.containsAll(t));
    }

    private static <O, T> LinkedIdentityHashSet<O> filter(ICallback<O, T> cb, Set<T> tags,
            BiPredicate<Set<? extends T>, Set<T>> test)
    {
        LinkedIdentityHashSet<O> result = new LinkedIdentityHashSet<>();
        for (O obj : cb.getAllTaggable())
        {
            Set<? extends T> objTags = cb.getTags(obj);
            if (objTags != null && test.test(objTags, tags))
                result.add(obj);
        }
        return result;
    }
}
