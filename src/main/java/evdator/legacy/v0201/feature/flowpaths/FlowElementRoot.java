/*
 * Legacy composite of flow elements whose nested enum maps each old default element kind to a
 * default in the current flow-path root; for example, DOOR resolves as AREA_ITEM and ELEVATOR as
 * SHAFT.
 */
package evdator.legacy.v0201.feature.flowpaths;

import evdator.data.Composite;
import evdator.feature.flowpaths.FlowElement;

public class FlowElementRoot extends Composite<FlowElement> {

  private static final long serialVersionUID = 1L;

  public FlowElementRoot(String name) {
    super(name);
  }

  public static enum Default {
    WALL(evdator.feature.flowpaths.FlowElementRoot.Default.AREA_AREA),
    DOOR(evdator.feature.flowpaths.FlowElementRoot.Default.AREA_ITEM),
    STAIRWELL(evdator.feature.flowpaths.FlowElementRoot.Default.STAIRWELL),
    ELEVATOR(evdator.feature.flowpaths.FlowElementRoot.Default.SHAFT),
    HOLE(evdator.feature.flowpaths.FlowElementRoot.Default.ORIFICE);
    
    /**
     * The current default that this legacy constant stands for.
     */
    public final evdator.feature.flowpaths.FlowElementRoot.Default resolveAs;
    
    private Default(evdator.feature.flowpaths.FlowElementRoot.Default resolveAs) {
      this.resolveAs = resolveAs;
    }
  }
}
