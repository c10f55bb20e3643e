/*
 * The day, week and month periods of the supply analyses (J27, J28), counted from the plan date.
 */
package kd.mmc.mrp.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;

import org.junit.jupiter.api.Test;

class ASSDatePeriodCalculatorTest {

    @Test
    void numbersPeriodsFromThePlanDateAndGivesTheirBounds() {
        Date plan = date(2026, 3, 10); // a Tuesday
        // Day sequence is the day count from the plan date plus one: the plan day is 1, the day
        // before is 0.
        assertEquals(1, ASSDatePeriodCalculator.calcDaySeq(plan, plan));
        assertEquals(0, ASSDatePeriodCalculator.calcDaySeq(plan, date(2026, 3, 9)));
        // weeks run Monday to Sunday: the plan week ends on 03-15
        assertEquals(1, ASSDatePeriodCalculator.calcWeekSeq(plan, date(2026, 3, 15)));
        // Week 2 starts the next Monday, 03-16; 03-08 falls in the week before the plan week, so
        // it is 0.
        assertEquals(2, ASSDatePeriodCalculator.calcWeekSeq(plan, date(2026, 3, 16)));
        assertEquals(0, ASSDatePeriodCalculator.calcWeekSeq(plan, date(2026, 3, 8)));
        assertEquals(1, ASSDatePeriodCalculator.calcMonthSeq(plan, date(2026, 3, 31)));
        assertEquals(2, ASSDatePeriodCalculator.calcMonthSeq(plan, date(2026, 4, 1)));
        // Month numbering also counts backwards: January is two months before March, so it is 1 −
        // 2 = −1, and February is 0.
        assertEquals(-1, ASSDatePeriodCalculator.calcMonthSeq(plan, date(2026, 1, 31)));

        // getPeriodDate returns the first day of period n and getPeriodEndDate its last: week 2 is
        // 03-16 to 03-22, and month 2 is all of April.
        assertEquals(date(2026, 3, 16), ASSDatePeriodCalculator.getPeriodDate(plan, "W", 2));
        assertEquals(date(2026, 3, 22), ASSDatePeriodCalculator.getPeriodEndDate(plan, "W", 2));
        assertEquals(date(2026, 4, 1), ASSDatePeriodCalculator.getPeriodDate(plan, "M", 2));
        assertEquals(date(2026, 4, 30), ASSDatePeriodCalculator.getPeriodEndDate(plan, "M", 2));
        // Day period 0 is the day before the plan date, so it ends on 03-09.
        assertEquals(date(2026, 3, 9), ASSDatePeriodCalculator.getPeriodEndDate(plan, "D", 0));
    }

    private static Date date(int y, int m, int d) {
        return Date.from(LocalDate.of(y, m, d).atStartOfDay(ZoneId.systemDefault()).toInstant());
    }
}
