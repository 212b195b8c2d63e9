/*
 * Takes four arguments and returns one result.
 */
package thunderheadeng.util;

@FunctionalInterface
public interface QuadFunction<A, B, C, D, R>
{
    R apply(A a, B b, C c, D d);
}
