/*
 * Immutable triple with public final fields; the private constructor leaves apply as the only way
 * to create one.
 */
package shz.core.tuple;

public final class Tuple3<A, B, C> {
    public final A _1;
    public final B _2;
    public final C _3;

    private Tuple3(A _1, B _2, C _3) {
        this._1 = _1;
        this._2 = _2;
        this._3 = _3;
    }

    public static <A, B, C> Tuple3<A, B, C> apply(A _1, B _2, C _3) {
        return new Tuple3<>(_1, _2, _3);
    }
}
