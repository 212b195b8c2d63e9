/*
 * Offers a combo box of every floor in the model, ordered by ascending working Z so lower floors
 * come first; the one-argument constructor passes a null nullName.
 */
package evdator.gui;

import thunderheadeng.util.Predicates;

import evdator.data.EvdatorData;
import evdator.data.schematics.Floor;

public class BasicFloorComboBox extends MerlinComboBox<Floor> {

    private static final long serialVersionUID = 3972878896281373370L;

    public BasicFloorComboBox(EvdatorData md) {
        this(md, null);
    }

    public BasicFloorComboBox(EvdatorData md, String nullName) {
        super(md, ObjSource.fromModelRobust(md, Floor.class, nullName, Predicates.alwaysTrue(), (o1, o2) -> o1.getWorkingZ().compareTo(o2.getWorkingZ())));
    }
}
