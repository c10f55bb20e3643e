/*
 * Creates the int bit sets the steps keep their row index sets in.
 */
package kd.mmc.mrp.utils.bitset;

public final class BitSetFactory {

    private BitSetFactory() {
    }

    public static IntBitSet createIntBitSet() {
        return new IntBitSet();
    }
}
