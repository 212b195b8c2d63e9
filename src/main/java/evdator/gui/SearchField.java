package evdator.gui;

import java.awt.Color;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Stream;

import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import thunderheadeng.util.IObservable;
import thunderheadeng.util.IObserver;

import evdator.Intl;

/**
 * A search box over a set of objects: its filter keeps the objects whose text holds what was typed,
 * ignoring case. Observers hear every edit; pressing Enter tells them {@link #SHOW_ALL_MATCHES}.
 * The text turns red when nothing matches.
 */
public class SearchField<T> extends JTextField implements IObservable
{
	private static final long serialVersionUID = 1L;

	/** The event of Enter: every match should be shown. */
	public static final Object SHOW_ALL_MATCHES = "SearchField.SHOW_ALL_MATCHES";

	private final Supplier<Stream<T>> d_objs;
	private final Function<T, String> d_format;
	private final List<Object> d_observers = new ArrayList<>();

	public SearchField(Supplier<Stream<T>> objs, Function<T, String> format)
	{
		d_objs = objs;
		d_format = format;
		putClientProperty("JTextField.placeholderText", Intl.intl("Search"));
		putClientProperty("JTextField.showClearButton", true);
		getDocument().addDocumentListener(new DocumentListener()
		{
			@Override
			public void insertUpdate(DocumentEvent e) { changed(null); }

			@Override
			public void removeUpdate(DocumentEvent e) { changed(null); }

			@Override
			public void changedUpdate(DocumentEvent e) { }
		});
		addActionListener(e -> changed(SHOW_ALL_MATCHES));
	}

	public void clear()
	{
		setText("");
	}

	public boolean isEmpty()
	{
		return getText().isEmpty();
	}

	/** Keeps the objects whose text holds the typed text; everything while nothing is typed. */
	public Predicate<T> getFilter()
	{
		// Locale.ROOT gives the same case folding in every locale, such as for the Turkish dotted
		// i.
		String text = getText().toLowerCase(Locale.ROOT);
		if (text.isEmpty())
			return obj -> true;
		return obj -> {
			String s = d_format.apply(obj);
			// An object whose text is null never matches.
			return s != null && s.toLowerCase(Locale.ROOT).contains(text);
		};
	}

	@Override
	public void addObserver(IObserver observer, boolean weakRef)
	{
		// An observer added twice is told twice; deleteObserver removes every entry for it.
		d_observers.add(weakRef ? new WeakReference<>(observer) : observer);
	}

	@Override
	public void deleteObserver(IObserver observer)
	{
		d_observers.removeIf(o -> o == observer || (o instanceof WeakReference<?> w && w.get() == observer));
	}

	private void changed(Object evt)
	{
		// Empty text counts as a match, so it is never red. Otherwise the objects are searched on
		// every edit.
		boolean matches = isEmpty() || d_objs.get().anyMatch(getFilter());
		setForeground(matches ? UIManager.getColor("TextField.foreground") : Color.RED);
		d_observers.removeIf(o -> o instanceof WeakReference<?> w && w.get() == null);
		// A copy, so observers may add or delete observers while being told.
		for (Object o : new ArrayList<>(d_observers))
		{
			IObserver obs = (IObserver) (o instanceof WeakReference<?> w ? w.get() : o);
			if (obs != null)
				obs.update(this, evt);
		}
	}
}
