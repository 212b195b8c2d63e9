/*
 * Provides a combo box whose entries come from an ObjSource and that stays current by observing
 * the data's events. A custom renderer formats values that are instances of the source's type with
 * the source's formatter, and names other values through MerlinUtil. When notified of events, it
 * rebuilds its entries only if objects of the source's type were added or removed; if they were
 * only changed, it just repaints. Rebuilding keeps the current selection when it is still present
 * and otherwise falls back to the first entry. A one-permit semaphore makes an update that arrives
 * while the permit is held be skipped.
 */
package evdator.gui;

import java.awt.Component;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;
import javax.swing.SwingUtilities;

import thunderheadeng.gui.guiComboBox;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.IEventRecord;
import thunderheadeng.util.Predicates;

import evdator.EntryPoint;
import evdator.EntryPointFactory;
import evdator.Intl;
import evdator.data.IMerlinObj;
import evdator.data.EvdatorData;
import evdator.util.MerlinUtil;

public class MerlinComboBox<T extends IMerlinObj> extends guiComboBox<T> implements IEventObserver {
	private static final long serialVersionUID = 1L;

	private final EvdatorData d_data;
	/**
	 * A single permit; while it is held, by an update or by a caller of getUpdateLock, incoming
	 * updates are dropped, not queued.
	 */
	private Semaphore d_updateLock = new Semaphore(1);

	private ObjSource<T> d_source;

	public MerlinComboBox(EvdatorData md, Class<T> type, T... specialValues) {
		this(md, type, Predicates.alwaysTrue(), specialValues);
	}

	public MerlinComboBox(EvdatorData md, Class<T> type, Predicate<? super T> filter, T... specialValues) {
		this(md, type, filter, null, specialValues);
	}

	public MerlinComboBox(final EvdatorData md, Class<T> type, 
						  Predicate<? super T> filter, final Comparator<T> sorter, 
						  T... specialValues) {
		// Builds a source from the data model with a null message, the filter, the sorter and the
		// special values.
		this(md, ObjSource.fromModelRobust(md, type, null, filter, sorter, specialValues));
	}

	public MerlinComboBox(final EvdatorData md, ObjSource<T> source) {
		d_data = md;

		d_source = source;
		// Registration is deferred to a later event-thread turn, so no update can reach the box
		// before its constructor has finished.
		SwingUtilities.invokeLater(() -> md.getEvents().addObserver(this));

		setRenderer(new DefaultListCellRenderer () {
			private static final long serialVersionUID = 1L;

			@Override
			public Component getListCellRendererComponent(JList<?> list, Object value, int index,
					boolean isSelected, boolean cellHasFocus) {
				super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
				// Values of the source's type use the source's formatter; anything else, including
				// special values of another class, falls back to MerlinUtil.getName.
				Function<IMerlinObj, String> format = (v) -> (source.type() != null
															  && (source.type().isInstance(v)) ?
															  source.format().apply(source.type().cast(v)) :
															  MerlinUtil.getName(v));
				if (value == null)
					this.setText((String)d_source.format().apply(null));
				else {
					if (!guiUtil.decorateComboRenderer(md, MerlinComboBox.this, list, format, value, 
													   this, isSelected, cellHasFocus))
						this.setText("");
				}
				return this;
			}
		});

		updateEntries();
	}

	public Semaphore getUpdateLock() {
		return d_updateLock;
	}

	/**
	   Sets the source of the entries and refreshes them if it changed.
	 */
	public void setSource(ObjSource<T> source) {
		// An equal source keeps the current entries, so no rebuild happens.
		if (this.d_source.equals(source)) return;

		this.d_source = source;
		updateEntries();
	}

	public ObjSource<T> getSource() {
		return d_source;
	}

	protected String getName(EvdatorData md, Object o) {
		// Values that are not data objects show their toString, and null shows an empty string;
		// data objects are named through the entry point registered for them.
		if (!(o instanceof IMerlinObj)) return o == null ? "" : o.toString();
		@SuppressWarnings("unchecked")
		EntryPoint<IMerlinObj> ep = EntryPointFactory.get((IMerlinObj)o);
		return ep.tvEntryPoint.getName(md, (IMerlinObj)o);
	}

	protected List<T> getItems(EvdatorData md) {
		// A fresh stream is taken from the source on each call, so results reflect the data at
		// that moment.
		return d_source.getObjs().get().collect(Collectors.toList());
	}

	/**
	   Update the cached values in this combo box. If possible, the current
	   selected item will be preserved.
	 */
	private void updateEntries() {
		T selItem = (T) getSelectedItem();
		List<T> items = getItems(d_data);

		setItems(items);
		// The old selection survives only if the new list contains an equal item; otherwise the
		// first item is selected, and an empty list leaves the selection to setItems.
		if (items.contains(selItem))
			setSelectedItem(selItem);
		else if (!items.isEmpty()) setSelectedIndex(0);
	}

	@Override
	public void update(Events events) {
		// With no type there is no event record to query, so all events are ignored.
		if (d_source.type() == null) return;
		if (!d_updateLock.tryAcquire()) return;
		try {
			IEventRecord<?> evt = events.getEvents(d_source.type());
			// For example, an event that only renames an existing object has no added or removed
			// objects, so the box repaints without rebuilding its list.
			if (evt.getAddedObjs().isEmpty() && evt.getRemovedObjs().isEmpty())
			{	//No new objects
				if (evt.hasChangedObjs()) this.repaint(); //Just repaint the GUI to reflect the change
			}
			else updateEntries();
		} finally {
			d_updateLock.release();
		}
	}
	
	/**
	 * Variant whose source sorts by name and carries an empty-option message, defaulting to the
	 * localized "[None]".
	 */
	public static class MerlinComboBoxWithEmptyOption<T extends IMerlinObj> extends MerlinComboBox<T> {
		private static final long serialVersionUID = 1L;

		public MerlinComboBoxWithEmptyOption(EvdatorData md, Class<T> type, String msg, 
											 Predicate<? super T> filter) {
			super(md, ObjSource.fromModelRobust(md, type, msg, filter, new MerlinUtil.SortByName()));
		}
		
		public MerlinComboBoxWithEmptyOption(EvdatorData md, Class<T> type, String msg) {
			this(md, type, msg, Predicates.alwaysTrue());
		}

		public MerlinComboBoxWithEmptyOption(EvdatorData md, Class<T> type, Predicate<? super T> filter) {
			this(md, type, Intl.intl("[None]"), filter);
		}

		public MerlinComboBoxWithEmptyOption(EvdatorData md, Class<T> type) {
			this(md, type, Intl.intl("[None]"));
		}

		@Override
		public int getSelectedIndex() {
			int index = super.getSelectedIndex();
			// An index of -1 (no selection) is reported as 0, the position of the first entry.
			if (index == -1) index = 0;
			return index;
		}
	}
}
