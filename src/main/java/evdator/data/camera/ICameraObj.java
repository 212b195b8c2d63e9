package evdator.data.camera;

import evdator.data.INamedMerlinObj;

/** Common interface for camera objects. */
public interface ICameraObj extends INamedMerlinObj
{

}
