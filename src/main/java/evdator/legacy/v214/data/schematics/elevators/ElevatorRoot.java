/*
 * Deprecated top-level container for elevator objects, labeled with the localized "Elevators" text
 * and holding a sequential name generator built on the localized "Elevator" prefix.
 */
package evdator.legacy.v214.data.schematics.elevators;

import evdator.Intl;
import evdator.data.GeomComposite;
import evdator.data.INameGenerator;
import evdator.data.SequentialNameGen;

@Deprecated
public class ElevatorRoot extends GeomComposite<Elevator>
{
	private static final long serialVersionUID = 342354923948723948L;
	private INameGenerator d_nameGen = new SequentialNameGen(Intl.intl("Elevator"), 2);
	
	public ElevatorRoot() { super(Intl.intl("Elevators")); }
}
