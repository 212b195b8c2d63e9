// Stand-in for the native 3D renderer (framework scene3d): how a cursor tool chooses the hits under the cursor.
package thunderheadeng.scene3d.navtools;

public enum SnapMode
{
    /** The nearest hits of anything. */
    ANY,
    /** The nearest hits the filter accepts. */
    FILTERED_ONE_PASS,
    /** The nearest hits the filter accepts; when there are none, the nearest hits of anything. */
    FILTERED_TWO_PASS
}
