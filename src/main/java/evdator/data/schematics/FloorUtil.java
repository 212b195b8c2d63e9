package evdator.data.schematics;

import evdator.data.EvdatorData;

/**
 * Utility methods for use in operations involving floor.
 *
 */
public class FloorUtil {
    /** Returns the nearest Floor among the object and its ancestors, or null
     * if there is none.
     */
    public static Floor getFloor(EvdatorData md, Object obj) {
        // Walks up the hierarchy until it reaches a Floor or runs out of parents; obj itself may
        // be the floor.
        for(; obj != null && !(obj instanceof Floor); obj = md.hierarchy.getParent(obj));
        return (Floor) obj;
    }
}
