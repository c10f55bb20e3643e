/*
 * An exact rational number, kept reduced with a positive denominator. Replacement ratios are held
 * as fractions so that converting a quantity forth and back loses nothing before the final
 * rounding: multiply(q) gives q × this, dividedBy(q) gives q ÷ this.
 */
package kd.mmc.mrp.model.struct;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;

public final class Fraction implements Serializable {
    private static final long serialVersionUID = 1L;

    public static final Fraction ONE = new Fraction(BigInteger.ONE, BigInteger.ONE);

    private final BigInteger numerator;
    private final BigInteger denominator;

    public Fraction(BigInteger numerator, BigInteger denominator) {
        if (denominator.signum() == 0) {
            throw new ArithmeticException("denominator is zero");
        }
        BigInteger gcd = numerator.gcd(denominator);
        if (gcd.signum() == 0) {
            gcd = BigInteger.ONE;
        }
        if (denominator.signum() < 0) {
            gcd = gcd.negate();
        }
        this.numerator = numerator.divide(gcd);
        this.denominator = denominator.divide(gcd);
    }

    public BigInteger getNumerator() {
        return numerator;
    }

    public BigInteger getDenominator() {
        return denominator;
    }

    public Fraction multiply(Fraction other) {
        return new Fraction(numerator.multiply(other.numerator), denominator.multiply(other.denominator));
    }

    /**
     * qty × this, rounded to scale.
     */
    public BigDecimal multiply(BigDecimal qty, int scale, RoundingMode roundingMode) {
        return qty.multiply(new BigDecimal(numerator)).divide(new BigDecimal(denominator), scale, roundingMode);
    }

    /**
     * qty ÷ this, rounded to scale.
     */
    public BigDecimal dividedBy(BigDecimal qty, int scale, RoundingMode roundingMode) {
        return qty.multiply(new BigDecimal(denominator)).divide(new BigDecimal(numerator), scale, roundingMode);
    }

    public BigDecimal toDecimal(int scale, RoundingMode roundingMode) {
        return new BigDecimal(numerator).divide(new BigDecimal(denominator), scale, roundingMode);
    }

    @Override
    public String toString() {
        return numerator + "/" + denominator;
    }
}
