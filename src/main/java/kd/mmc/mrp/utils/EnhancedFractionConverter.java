/*
 * Turns the ratio of two decimals into an exact fraction (model.struct.Fraction), so that ratios
 * of quantities can be chained and applied without rounding errors.
 */
package kd.mmc.mrp.utils;

import java.math.BigDecimal;
import java.math.BigInteger;

import kd.mmc.mrp.model.struct.Fraction;

public final class EnhancedFractionConverter {

    private EnhancedFractionConverter() {
    }

    /**
     * num / den exactly, reduced. A null numerator counts as 0; a null or zero denominator leaves
     * no ratio to speak of, so the neutral ratio 1 is returned.
     */
    public static Fraction convertToFraction(BigDecimal num, BigDecimal den) {
        if (den == null || den.signum() == 0) {
            return Fraction.ONE;
        }
        if (num == null) {
            num = BigDecimal.ZERO;
        }
        // a·10^-sa / b·10^-sb = a·10^sb / b·10^sa; negative scales work the same way.
        BigInteger numerator = num.unscaledValue();
        BigInteger denominator = den.unscaledValue();
        int shift = den.scale() - num.scale();
        if (shift > 0) {
            numerator = numerator.multiply(BigInteger.TEN.pow(shift));
        } else if (shift < 0) {
            denominator = denominator.multiply(BigInteger.TEN.pow(-shift));
        }
        return new Fraction(numerator, denominator);
    }
}
