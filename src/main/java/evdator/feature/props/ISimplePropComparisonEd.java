/*
 * Comparison editor whose test looks only at the value. getPredicate adapts that test to the
 * object-and-value form.
 */
package evdator.feature.props;

import java.util.function.BiPredicate;
import java.util.function.Predicate;

import evdator.data.IMerlinObj;

public interface ISimplePropComparisonEd<ValT> extends IPropComparisonEd<IMerlinObj, ValT> {
    public Predicate<? super ValT> getSimplePredicate();

    @Override
    public default BiPredicate<? super IMerlinObj, ? super ValT> getPredicate() {
        // The simple predicate is fetched once per getPredicate call, and the returned BiPredicate
        // keeps that instance and ignores obj.
        Predicate<? super ValT> simple = getSimplePredicate();
        return (obj, v) -> simple.test(v);
    }
}
