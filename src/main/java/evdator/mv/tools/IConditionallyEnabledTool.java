package evdator.mv.tools;

import evdator.data.EvdatorData;

/**
 * A tool of the model view that is offered only while the model allows it, e.g. a tool that
 * places objects into rooms needs a room.
 */
public interface IConditionallyEnabledTool {
   /**
    * Asked with the current model whether the tool may be offered.
    */
   boolean isEnabled(EvdatorData vd);

   boolean cancel();

   void finish();

   void reset();
}
