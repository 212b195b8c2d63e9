package evdator.actions.copypaste;

import thunderheadeng.geometry.objs.transform.TransformInfo;
import thunderheadeng.geometry.objs.transform.TransformUtil;

/**
 * How one pasted object is to be placed: whether to ask the user for an offset (it lands on
 * existing geometry), and the transform to move it by.
 */
public class PasteHints
{
    /** True to ask the user for an offset before pasting. */
    public boolean geomTransformShouldPrompt = false;

    /** The transform applied to pasted geometry. */
    public TransformInfo geomTransform = TransformUtil.IDENTITY_INFO;
}
