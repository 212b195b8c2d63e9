package evdator.legacy.v214.data.schematics.elevators;

import evdator.data.AMerlinObj;
import evdator.feature.props.PropertyDefs;

/** A point connecting different vertical levels to each other */
@Deprecated
public class Elevator extends AMerlinObj
{
	/**
	 * A fixed serial id keeps streams that were written earlier readable.
	 */
	private static final long serialVersionUID = 2273482934324398172L;
	
	@Override
	protected PropertyDefs<Elevator> getPropertyDefs()
	{
		return null;
	}
	
	@Override
	public void restoreFrom(Object obj)
	{
		
	}
}
