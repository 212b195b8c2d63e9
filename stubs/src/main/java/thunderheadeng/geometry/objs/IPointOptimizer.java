package thunderheadeng.geometry.objs;

/** Gives a shared instance for equal points, so optimized geometry holds each point once. */
public interface IPointOptimizer
{
}
