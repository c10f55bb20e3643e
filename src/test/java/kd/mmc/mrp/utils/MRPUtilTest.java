/*
 * MRPUtil's rules: value conversion and its defaults, exception number lists and which codes stop a
 * row, unit precision and rounding from the unit data, yield, and plan order numbers.
 */
package kd.mmc.mrp.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import host.CalcNodeHost;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.integrate.KDCloudCPSEnv;

class MRPUtilTest {

    @Test
    void valuesConvertToTheTypeOfTheDefaultOrGiveTheDefault() {
        assertEquals(Long.valueOf(80601L), MRPUtil.convert("80601", 0L));
        assertEquals(Long.valueOf(12L), MRPUtil.convert(new BigDecimal("12.0"), 0L));
        assertEquals(Integer.valueOf(10030), MRPUtil.convert(10030L, 10070));
        assertEquals(new BigDecimal("2.5"), MRPUtil.convert("2.5", BigDecimal.ZERO));
        assertEquals(Boolean.TRUE, MRPUtil.convert("1", Boolean.FALSE));
        assertEquals(Boolean.TRUE, MRPUtil.convert("true", Boolean.FALSE));
        assertEquals(Boolean.FALSE, MRPUtil.convert(0L, Boolean.TRUE));
        assertEquals("1.50", MRPUtil.convert(new BigDecimal("1.50"), ""));
        assertEquals(new Date(1709251200000L), MRPUtil.convert(1709251200000L, new Date(0L)));
        assertEquals(Long.valueOf(1709251200000L), MRPUtil.convert(new Date(1709251200000L), 0L));
        // null, empty, "null" and what is no value of the type give the default; a null default passes the value on
        assertEquals(Long.valueOf(7L), MRPUtil.convert(null, 7L));
        assertEquals(Long.valueOf(7L), MRPUtil.convert("", 7L));
        assertEquals(Long.valueOf(7L), MRPUtil.convert("null", 7L));
        assertEquals(Integer.valueOf(3), MRPUtil.convert("abc", 3));
        assertEquals(Boolean.FALSE, MRPUtil.convert("maybe", Boolean.FALSE));
        assertEquals("x", MRPUtil.convert("x", (Object) null));
        assertNull(MRPUtil.toBigDecimal("abc"));
        assertEquals(new BigDecimal("0.3333333333"), MRPUtil.toBigDecimal(new BigDecimal("0.333333333333")));
        assertEquals(new HashSet<>(Arrays.asList(80601L)), MRPUtil.setStringParseLong(Arrays.asList("80601", "x", null)));
    }

    @Test
    void exceptionNumbersAreAListOfCodesOfWhichSomeStopTheRow() {
        assertEquals("30", MRPUtil.appendExceptionNumber(null, "30"));
        assertEquals("30", MRPUtil.appendExceptionNumber("null", "30"));
        assertEquals("30,113", MRPUtil.appendExceptionNumber("30", "113"));
        assertEquals("30,113", MRPUtil.appendExceptionNumber("30,113", "30"));
        // a code is a whole item of the list, not a part of another one
        assertEquals("300,30", MRPUtil.appendExceptionNumber("300", "30"));
        assertEquals("a;b", MRPUtil.appendExceptionMsg("a", "b"));
        assertEquals("a;b", MRPUtil.appendExceptionMsg("a;b", "b"));

        // requirements: adjusted by a supply suggestion (113) or at inventory water level (98) are still planned
        assertFalse(MRPUtil.hasException(""));
        assertFalse(MRPUtil.hasException("null"));
        assertFalse(MRPUtil.hasException("98,113"));
        assertTrue(MRPUtil.hasException("113,95"));
        // supplies: occupied at water level (98) stays usable, out of the calculation range (103) does not
        assertFalse(MRPUtil.hasExceptionSupply("null"));
        assertFalse(MRPUtil.hasExceptionSupply("98"));
        assertTrue(MRPUtil.hasExceptionSupply("98,103"));
        // no plan order for a cancelled (114) or jumped virtual (112) requirement; 87 leaves the order's entries
        assertTrue(MRPUtil.noPlanOrderException("30,114"));
        assertTrue(MRPUtil.noPlanOrderException("112"));
        assertFalse(MRPUtil.noPlanOrderException("1140,113"));
        assertTrue(MRPUtil.hasRemoveOrderEntryException("87"));
        assertFalse(MRPUtil.hasRemoveOrderEntryException("870"));
    }

    @Test
    void quantitiesTakeThePrecisionAndRoundingOfTheirUnit() {
        // 80610: 2 decimals truncated; 80611: whole numbers rounded up; 80612: 1 decimal half up
        CalcNodeHost.seed(JSON.parseObject("{'tables': {"
                + "'t_mrp_plansetting': [{'fid': 80601, 'fplanmode': 'B'}],"
                + "'t_mrp_caculate_log': [{'fid': 80600, 'fnumber': 'RUN-80600', 'fplan': 80601, 'fisass': '0'}],"
                + "'t_bd_measureunits': [{'fid': 80610, 'fprecision': 2, 'fprecisionaccount': '2'},"
                + "  {'fid': 80611, 'fprecision': 0, 'fprecisionaccount': '3'},"
                + "  {'fid': 80612, 'fprecision': 1, 'fprecisionaccount': '1'}]}}"));
        IMRPEnvProvider ctx = KDCloudCPSEnv.create("80600");

        MRPUtil.UnitPrecisionParam unit = MRPUtil.getUnitPrecisionParam(80610L, ctx);
        assertEquals(2, unit.scale);
        assertEquals(RoundingMode.DOWN, unit.roundingMode);
        MRPUtil.UnitPrecisionParam unknown = MRPUtil.getUnitPrecisionParam(80619L, ctx);
        assertEquals(10, unknown.scale);
        assertEquals(RoundingMode.HALF_UP, unknown.roundingMode);
        assertEquals(new BigDecimal("3.33"), MRPUtil.multiply2(ctx, 80610L, new BigDecimal("1.111"), new BigDecimal("3")));
        assertEquals(new BigDecimal("4"), MRPUtil.multiply2(ctx, "80611", new BigDecimal("1.01"), new BigDecimal("3")));
        assertEquals(new BigDecimal("0.4"), MRPUtil.divide(ctx, 80612L, new BigDecimal("1"), new BigDecimal("3"), RoundingMode.UP));
        assertEquals(BigDecimal.ZERO, MRPUtil.divide(ctx, 80612L, BigDecimal.ONE, BigDecimal.ZERO, RoundingMode.UP));

        // yield: a requirement plans for qty / yield, a supply yields qty x yield; no yield only rounds
        assertEquals(new BigDecimal("14"), MRPUtil.calcYield(new BigDecimal("0.75"), 80611L, BigDecimal.TEN, ctx, false));
        assertEquals(new BigDecimal("12.5"), MRPUtil.calcYield(new BigDecimal("0.8"), 80612L, BigDecimal.TEN, ctx, false));
        assertEquals(new BigDecimal("7.50"), MRPUtil.calcYield(new BigDecimal("0.75"), 80610L, BigDecimal.TEN, ctx, true));
        assertEquals(new BigDecimal("10.12"), MRPUtil.calcYield(null, 80610L, new BigDecimal("10.129"), ctx, false));
        assertEquals(new BigDecimal("10.1"), MRPUtil.calcYield(BigDecimal.ZERO, 80612L, new BigDecimal("10.06"), ctx, true));

        // plan order numbers are new each time and name the requirement organisation
        String one = MRPUtil.genPONum(ctx, "80620");
        String[] batch = MRPUtil.genBatchPONum(ctx, "80620", 3);
        HashSet<String> all = new HashSet<>(Arrays.asList(batch));
        all.add(one);
        assertEquals(4, all.size());
        for (String num : all) {
            assertTrue(num.contains("80620"), num);
        }
        assertEquals(0, MRPUtil.genBatchPONum(ctx, "80620", 0).length);
    }
}
