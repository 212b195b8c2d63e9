/*
 * Base for actions on objects that support the visibility property locally. Unless an action is
 * built always-enabled, it watches IMerlinObj selection changes and sets its enabled state from
 * whether any selected object passes the filter. The same filter picks both the selected set and
 * the whole-model collection.
 */
package evdator.actions;

import java.util.Collection;
import java.util.Set;
import java.util.function.Predicate;

import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;

import evdator.EvdatorApp;
import evdator.data.IMerlinObj;
import evdator.data.EvdatorData;
import evdator.util.MerlinUtil;

public abstract class AVisibilityAction extends
		AMerlinOp implements IEventObserver
{
	public AVisibilityAction()
	{
		this(false);
	}
	
	public AVisibilityAction(boolean alwaysEnabled)
	{
		if ( !alwaysEnabled )
		{
			SelectionObserver.add(this, IMerlinObj.class);
			// Sets the starting enabled state before any selection event arrives.
			update(null);
		}
	}
	
	@Override
	public void update(Events events)
	{
		EvdatorData md = EvdatorApp.getApp().getData();
		setEnabled(!getSelectedObjs(md).isEmpty());
	}
	
	protected static Predicate<IMerlinObj> getFilter()
	{
		return obj -> obj.isSupportedLocally(EvdatorData.VISIBILITY);
	}
	
	protected static Set<? extends IMerlinObj> getSelectedObjs(EvdatorData md)
	{
		return md.selection.flatten(IMerlinObj.class, getFilter());
	}
	
	protected static Collection<? extends IMerlinObj> getAllObjects(
			EvdatorData md)
	{
		return MerlinUtil.flatten(md.getChildren(), IMerlinObj.class,
				getFilter());
	}
}
