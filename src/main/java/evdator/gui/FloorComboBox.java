package evdator.gui;

import java.awt.event.ItemEvent;

import javax.swing.SwingUtilities;

import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;

import evdator.EvdatorApp;
import evdator.actions.AMerlinOp;
import evdator.actions.UIHook;
import evdator.data.EvdatorData;
import evdator.data.schematics.Floor;
import evdator.data.schematics.FloorComposite;

/**
 * The "Level:" chooser: shows the active level and makes the level chosen in it active.
 */
public class FloorComboBox extends BasicFloorComboBox
{
	private static final long serialVersionUID = 1L;

	private final EvdatorData d_md;
	/** Set while the box shows the active level, so that is not taken for a choice. */
	private boolean d_syncing = false;

	public FloorComboBox(EvdatorData md)
	{
		super(md);
		d_md = md;
		// Shows the active level from the start.
		syncActive();
		md.getEvents().addObserver(new IEventObserver()
		{
			@Override
			public void update(Events events)
			{
				if (events.isAffected(Floor.class) || events.isAffected(FloorComposite.class)
						|| events.getEvents(EvdatorData.class).containsChange(EvdatorData.MODEL_RESET)
						|| events.getEvents(EvdatorData.class).containsChange(EvdatorData.MODEL_LOADED))
					// Later, so the list is refilled first.
					SwingUtilities.invokeLater(() -> syncActive());
			}
		});
		addItemListener(e -> {
			// Refills of the list hold the update lock; only a choice of the user makes a level active.
			if (!d_syncing && getUpdateLock().availablePermits() > 0 && e.getStateChange() == ItemEvent.SELECTED
					&& e.getItem() instanceof Floor floor)
				setActive(floor);
		});
	}

	private void syncActive()
	{
		// setSelectedItem fires item events, which the listener must not treat as a choice.
		d_syncing = true;
		try
		{
			setSelectedItem(d_md.activeFloor());
		}
		finally
		{
			d_syncing = false;
		}
	}

	private void setActive(Floor floor)
	{
		// Choosing the level that is already active runs no operation.
		if (floor == d_md.activeFloor())
			return;
		AMerlinOp op = new AMerlinOp()
		{
			@Override
			public void run(EvdatorApp app, EvdatorData md)
			{
				// The active level is changed under the model's write lock.
				try (EvdatorData.WriteLock lock = md.lockWrite())
				{
					md.floors.setActive(floor);
				}
			}
		};
		UIHook.run(this, "FloorComboBox.setActive", op, 0);
	}
}
