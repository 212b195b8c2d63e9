package evdator.treeview;

import java.awt.Component;
import java.awt.Font;
import java.awt.font.TextAttribute;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.UIManager;

import evdator.EntryPoint;
import evdator.data.EvdatorData;
import evdator.data.schematics.SimError;

/**
 * How objects of one type show in the model tree: name, icon, font, errors, children and parent.
 * Each is a callback given at construction, so every type brings its own rules.
 */
public class TVEntryPoint<T>
{
	private final EntryPoint.Getter<T, Collection<? extends SimError>> d_getErrors;
	private final EntryPoint.Getter<T, Collection<? extends SimError>> d_getRuntimeErrors;
	private final EntryPoint.Getter<T, String> d_getName;
	private final EntryPoint.Getter<T, Boolean> d_canRename;
	private final EntryPoint.AsyncGetter<T, Icon> d_getIcon;
	private final EntryPoint.Getter<T, Font> d_getBaseFont;
	private final EntryPoint.Getter<T, Boolean> d_isVisible;
	private final EntryPoint.Getter<T, Boolean> d_isEnabled;
	private final EntryPoint.Getter<T, Boolean> d_getForcedAutoexpand;
	private final EntryPoint.Getter<T, Collection<?>> d_getChildren;
	private final EntryPoint.Getter<T, Object> d_getParent;

	/**
	 * setName and isLeaf are taken here but not kept; the other callbacks are stored as given.
	 */
	public TVEntryPoint(EntryPoint.Getter<T, Collection<? extends SimError>> getErrors,
						EntryPoint.Getter<T, Collection<? extends SimError>> getRuntimeErrors,
						EntryPoint.Getter<T, String> getName,
						EntryPoint.Setter<T, String> setName,
						EntryPoint.Getter<T, Boolean> canRename,
						EntryPoint.AsyncGetter<T, Icon> getIcon,
						EntryPoint.Getter<T, Font> getBaseFont,
						EntryPoint.Getter<T, Boolean> isVisible,
						EntryPoint.Getter<T, Boolean> isEnabled,
						EntryPoint.Getter<T, Boolean> getForcedAutoexpand,
						EntryPoint.Getter<T, Boolean> isLeaf,
						EntryPoint.Getter<T, Collection<?>> getChildren,
						EntryPoint.Getter<T, Object> getParent)
	{
		d_getErrors = getErrors;
		d_getRuntimeErrors = getRuntimeErrors;
		d_getName = getName;
		d_canRename = canRename;
		d_getIcon = getIcon;
		d_getBaseFont = getBaseFont;
		d_isVisible = isVisible;
		d_isEnabled = isEnabled;
		d_getForcedAutoexpand = getForcedAutoexpand;
		d_getChildren = getChildren;
		d_getParent = getParent;
	}

	/**
	 * The model errors of obj followed by the errors found checking it for a run; an error reported
	 * in both lists (the same cause) is given once.
	 */
	public Collection<? extends SimError> getErrors(EvdatorData md, T obj)
	{
		Collection<? extends SimError> errors = d_getErrors.get(md, obj);
		Collection<? extends SimError> runtime = getRuntimeErrors(md, obj);
		// With no runtime errors, the model error collection is returned as the callback gave it,
		// without a copy.
		if (runtime.isEmpty())
			return errors;
		List<SimError> all = new ArrayList<>(errors);
		for (SimError error : runtime)
			if (errors.stream().noneMatch(e -> e.cause.equals(error.cause)))
				all.add(error);
		return all;
	}

	public Collection<? extends SimError> getRuntimeErrors(EvdatorData md, T obj)
	{
		Collection<? extends SimError> errors = d_getRuntimeErrors.get(md, obj);
		// A null from the callback counts as no runtime errors.
		return errors != null ? errors : Collections.emptyList();
	}

	public String getName(EvdatorData md, T obj)
	{
		return d_getName.get(md, obj);
	}

	public boolean canRename(EvdatorData md, T obj)
	{
		// The callback must not return null, because unboxing it throws NullPointerException. The
		// same holds for every Boolean getter here.
		return d_canRename.get(md, obj);
	}

	/**
	 * The icon of obj, then the same icon drawn disabled. An icon still loading shows later:
	 * redecorate runs once it is there.
	 */
	public Icon[] getIcons(EvdatorData md, Component comp, T obj, Runnable redecorate)
	{
		// The icon may be null while it loads. The callback drops the delivered icon and only runs
		// redecorate, which asks again.
		Icon icon = d_getIcon.get(md, obj, i -> redecorate.run());
		Icon disabled = icon == null ? null
				: UIManager.getLookAndFeel().getDisabledIcon(comp instanceof JComponent jc ? jc : null, icon);
		// Both entries are set whenever an icon is: with no disabled form, the plain icon stands
		// in. With no icon, both are null.
		return new Icon[] { icon, disabled != null ? disabled : icon };
	}

	public Font getBaseFont(EvdatorData md, T obj)
	{
		return d_getBaseFont.get(md, obj);
	}

	/** The base font, struck through while obj is disabled. */
	public Font getFont(EvdatorData md, T obj)
	{
		Font font = getBaseFont(md, obj);
		// A null base font stays null. isEnabled is asked only when there is a font.
		if (font == null || isEnabled(md, obj))
			return font;
		// The derived font keeps the family, size and style and only adds the strike-through.
		return font.deriveFont(Map.of(TextAttribute.STRIKETHROUGH, TextAttribute.STRIKETHROUGH_ON));
	}

	public boolean isVisible(EvdatorData md, T obj)
	{
		return d_isVisible.get(md, obj);
	}

	public boolean isEnabled(EvdatorData md, T obj)
	{
		return d_isEnabled.get(md, obj);
	}

	/** Whether obj is expanded whenever it shows, e.g. the groups. */
	public boolean getForcedAutoexpand(EvdatorData md, T obj)
	{
		return d_getForcedAutoexpand.get(md, obj);
	}

	public Collection<?> getChildren(EvdatorData md, T obj)
	{
		Collection<?> children = d_getChildren.get(md, obj);
		// A null from the callback means no children.
		return children != null ? children : Collections.emptyList();
	}

	/** The node obj shows under, or null if it is not in the tree. */
	public Object getParent(EvdatorData md, T obj)
	{
		return d_getParent.get(md, obj);
	}
}
