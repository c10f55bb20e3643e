/*
 * The adjustment limits of a requirement in working days: how far the balance may look for
 * supplies before (advance) and after (delay) the requirement date, and how far a supply may be
 * pushed back (tolerance of delay) or brought forward (tolerance of forward) by an adjustment
 * suggestion.
 */
package kd.mmc.mrp.model.table;

public class AdjustParameter {

    private final int advanceAdjust;

    private final int delayAdjust;

    private final int tolerOfDelay;

    private final int tolerOfForward;

    public AdjustParameter(int advanceAdjust, int delayAdjust, int tolerOfDelay, int tolerOfForward) {
        this.advanceAdjust = advanceAdjust;
        this.delayAdjust = delayAdjust;
        this.tolerOfDelay = tolerOfDelay;
        this.tolerOfForward = tolerOfForward;
    }

    public int getAdvanceAdjust() {
        return advanceAdjust;
    }

    public int getDelayAdjust() {
        return delayAdjust;
    }

    public int getTolerOfDelay() {
        return tolerOfDelay;
    }

    public int getTolerOfForward() {
        return tolerOfForward;
    }
}
