/*
 * A set of non-negative int values (row indexes), iterated in ascending order.
 */
package kd.mmc.mrp.utils.bitset;

import java.util.BitSet;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Wraps a java.util.BitSet whose set bit positions are the members, so membership, union and
 * ascending iteration all come straight from the bit array.
 */
public class IntBitSet implements Iterable<Integer> {

    private final BitSet bits = new BitSet();

    public void set(int value) {
        // The value must be non-negative, since BitSet.set throws IndexOutOfBoundsException for a
        // negative index.
        bits.set(value);
    }

    public boolean get(int value) {
        // A negative value answers false here instead of reaching BitSet.get, which would throw.
        return value >= 0 && bits.get(value);
    }

    /** Adds every value of other to this set. */
    public void or(IntBitSet other) {
        // Passing null leaves the set unchanged.
        if (other != null) {
            bits.or(other.bits);
        }
    }

    @Override
    public Iterator<Integer> iterator() {
        return new Iterator<Integer>() {
            // nextSetBit gives -1 when no bit is set, so an empty set has hasNext false from the
            // start.
            private int next = bits.nextSetBit(0);

            @Override
            public boolean hasNext() {
                return next >= 0;
            }

            @Override
            public Integer next() {
                if (next < 0) {
                    throw new NoSuchElementException();
                }
                int current = next;
                // The lookahead reads the live bits, so values added above current during
                // iteration are still visited.
                next = bits.nextSetBit(current + 1);
                return current;
            }
        };
    }
}
