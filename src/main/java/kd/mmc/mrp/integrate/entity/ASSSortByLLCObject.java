/*
 * The kitting (齐套) of one top requirement of a shortage analysis: how much of the quantity the
 * top requirement has to build (topQty) its components allow, and when, layer by layer down the
 * low-level codes. The rows are calculation details (one requirement part and the supply that
 * serves it); rows of one component (same parent BOM and material, or replacement plan: main
 * and replacement materials) form a node, and the nodes
 * under a BOM are the components of the node (or top) whose BOM it is. A node is available from
 * its existing supplies in date order (isshortage null; "A" marks a part served by a new plan or
 * by nothing), and, for the part still missing, from what its own components kit, after its
 * lead time. An existing order that the store records as kitted for the requirement
 * ("order_cps_qty") counts only with its kitted quantity and date.
 * The entry gets the kitted quantities (all supplies: totalcpsqty; inventory only: invcpsqty;
 * the rest: onwaycpsqty; each also by the top's requirement date with suffix 1) and the kitting
 * date; every row becomes a sub-entry with its level path (clevel: "0" for the top rows, as the
 * kitting reports read it, "1", "2", ... for its components, "1.1", ... for theirs), the quantity
 * it contributes (ccpsqty, ccpsdate), what the kit requires of it (crequirecpsqty), its shortage
 * and its parent's kitting date (pcpsdate, pcpscalc).
 */
package kd.mmc.mrp.integrate.entity;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.mmc.mrp.framework.cache.MRPRedisStore;
import kd.mmc.mrp.utils.MRPUtil;

public class ASSSortByLLCObject {
    private static final String INVENTORY = "im_inv_realbalance";
    private static final String ORDER_CPS_QTY = "order_cps_qty";
    private static final long DAY = 86400000L;
    private static final int MAX_DEPTH = 99;

    private final MRPRedisStore dStore;
    private final boolean isOrder;
    private final boolean isKeyPart;
    private final JSONObject entry;
    private final List<JSONObject> subEntrys = new ArrayList<>();
    /** parent BOM id -> the component nodes under it, in row order */
    private final Map<String, List<Node>> nodesByParent = new LinkedHashMap<>();

    public ASSSortByLLCObject(MRPRedisStore dStore, JSONObject top, String topBomId, JSONArray topList, BigDecimal topQty,
            List<JSONObject> children, boolean isOrder, boolean isKeyPart, boolean outputKeyPartOnly) {
        this.dStore = dStore;
        this.isOrder = isOrder;
        this.isKeyPart = isKeyPart;
        BigDecimal need = MRPUtil.convert(topQty, BigDecimal.ZERO);
        BigDecimal topRequire = BigDecimal.ZERO;
        for (int i = 0; topList != null && i < topList.size(); i++) {
            topRequire = topRequire.add(MRPUtil.convert(topList.getJSONObject(i).get("crequireqty"), BigDecimal.ZERO));
        }
        List<Node> topNodes = buildNodes(topBomId, children);
        // the components are required for the part of the top that is to be built (topQty)
        deriveUsage(topNodes, need.signum() > 0 ? need : topRequire, 0);

        Date requireDate = toDate(top.get("crequiredate"));
        Long deadline = requireDate == null ? null : requireDate.getTime();
        Kit total = kitTop(topNodes, need, false, null);
        Kit inv = kitTop(topNodes, need, true, null);
        Kit total1 = kitTop(topNodes, need, false, deadline);
        Kit inv1 = kitTop(topNodes, need, true, deadline);

        entry = new JSONObject(new LinkedHashMap<>(top));
        entry.put("requirematerial", top.get("cmaterial"));
        entry.put("requireqty", need);
        entry.put("requiredate", requireDate);
        entry.put("llc", top.get("cllc"));
        entry.put("leadtime", top.get("cleadtime"));
        entry.put("totalcpsqty", total.qty);
        entry.put("invcpsqty", inv.qty);
        entry.put("onwaycpsqty", total.qty.subtract(inv.qty));
        entry.put("cpsdate", total.qty.signum() > 0 ? total.date : null);
        entry.put("totalcpsqty1", total1.qty);
        entry.put("invcpsqty1", inv1.qty);
        entry.put("onwaycpsqty1", total1.qty.subtract(inv1.qty));

        Date cpsDate = total.qty.signum() > 0 ? total.date : null;
        allocateTop(topList, total.qty, cpsDate);
        int seq = 0;
        for (Node node : topNodes) {
            if (node.usage != null) {
                allocate(node, String.valueOf(++seq), need.multiply(node.usage), cpsDate, outputKeyPartOnly, 0);
            }
        }
    }

    public JSONObject getEntry() {
        return entry;
    }

    public List<JSONObject> getSubEntrys() {
        return subEntrys;
    }

    // ------------------------------------------------------------------ structure

    /** One component: the rows of a material (or of a replacement plan) under one parent BOM. */
    private static class Node {
        final List<JSONObject> rows = new ArrayList<>(2);
        final Set<String> bomIds = new HashSet<>(2);
        BigDecimal usage;
        boolean keyPart;
        int leadTime;
        List<Supply> supplies;

        BigDecimal require() {
            BigDecimal require = BigDecimal.ZERO;
            for (JSONObject row : rows) {
                require = require.add(MRPUtil.convert(row.get("crequireqty"), BigDecimal.ZERO));
            }
            return require;
        }

        /** The part to be built (rows no existing supply serves), whose components the rows below are. */
        BigDecimal toBuild() {
            BigDecimal build = BigDecimal.ZERO;
            for (JSONObject row : rows) {
                if (row.get("isshortage") != null) {
                    build = build.add(MRPUtil.convert(row.get("crequireqty"), BigDecimal.ZERO));
                }
            }
            return build.signum() > 0 ? build : require();
        }
    }

    /** A node without a usage of its own gets its requirement per unit of its parent's requirement. */
    private void deriveUsage(List<Node> nodes, BigDecimal parentRequire, int depth) {
        for (Node node : nodes) {
            if (node.usage == null && parentRequire.signum() > 0) {
                node.usage = node.require().divide(parentRequire, 10, RoundingMode.HALF_UP);
            }
            if (depth < MAX_DEPTH) {
                deriveUsage(componentsOf(node), node.toBuild(), depth + 1);
            }
        }
    }

    /** The nodes of the rows; returns those directly under the top (topBomId, or a BOM no row owns). */
    private List<Node> buildNodes(String topBomId, List<JSONObject> rows) {
        Map<String, Node> nodes = new LinkedHashMap<>();
        Set<String> ownedBoms = new HashSet<>();
        for (JSONObject row : rows) {
            String parent = id(row.get("cparentbomid"));
            // the main and replacement materials of a replacement plan together supply one component
            String replace = id(row.get("creplacedata"));
            String component = replace.isEmpty() ? id(row.get("cmaterial")) : "replace\u0001" + replace;
            Node node = nodes.computeIfAbsent(parent + "\u0001" + component, k -> {
                Node n = new Node();
                nodesByParent.computeIfAbsent(parent, p -> new ArrayList<>(4)).add(n);
                return n;
            });
            node.rows.add(row);
            String bom = id(row.get("cbomid"));
            if (!bom.isEmpty()) {
                node.bomIds.add(bom);
                ownedBoms.add(bom);
            }
            node.keyPart |= MRPUtil.convert(row.get("ciskeypart"), Boolean.FALSE);
            node.leadTime = Math.max(node.leadTime, MRPUtil.convert(row.get("cleadtime"), 0));
            if (node.usage == null) {
                node.usage = MRPUtil.toBigDecimal(row.get("cusage") != null ? row.get("cusage") : row.get("cbomqty"));
            }
        }
        List<Node> top = new ArrayList<>(8);
        String topBom = id(topBomId);
        for (Map.Entry<String, List<Node>> e : nodesByParent.entrySet()) {
            if (e.getKey().equals(topBom) || !ownedBoms.contains(e.getKey())) {
                top.addAll(e.getValue());
            }
        }
        return top;
    }

    private List<Node> componentsOf(Node node) {
        List<Node> components = new ArrayList<>(4);
        for (String bom : node.bomIds) {
            List<Node> under = nodesByParent.get(bom);
            if (under != null) {
                components.addAll(under);
            }
        }
        return components;
    }

    /** The nodes that limit a kit: with key parts only, the key parts; never a node without usage. */
    private List<Node> counted(List<Node> nodes) {
        List<Node> result = new ArrayList<>(nodes.size());
        for (Node node : nodes) {
            if (node.usage != null && node.usage.signum() > 0 && (!isKeyPart || node.keyPart)) {
                result.add(node);
            }
        }
        return result;
    }

    // ------------------------------------------------------------------ kitting

    private static class Kit {
        final BigDecimal qty;
        final Date date;

        Kit(BigDecimal qty, Date date) {
            this.qty = qty;
            this.date = date;
        }
    }

    /** A usable supply of a row. */
    private static class Supply {
        final JSONObject row;
        final BigDecimal qty;
        final Date date;
        final boolean inventory;

        Supply(JSONObject row, BigDecimal qty, Date date, boolean inventory) {
            this.row = row;
            this.qty = qty;
            this.date = date;
            this.inventory = inventory;
        }
    }

    /** How many top units the components kit (at most need), and when. */
    private Kit kitTop(List<Node> topNodes, BigDecimal need, boolean inventoryOnly, Long deadline) {
        List<Node> counted = counted(topNodes);
        if (need.signum() <= 0 || counted.isEmpty()) {
            return new Kit(BigDecimal.ZERO, null);
        }
        return kitFrom(counted, need, inventoryOnly, deadline, 0);
    }

    /** Parent units the components kit (at most need) and the date the last of them is there. */
    private Kit kitFrom(List<Node> components, BigDecimal need, boolean inventoryOnly, Long deadline, int depth) {
        BigDecimal units = need;
        for (Node node : components) {
            Kit kit = available(node, need.multiply(node.usage), inventoryOnly, deadline, depth + 1);
            units = units.min(kit.qty.divide(node.usage, 10, RoundingMode.DOWN));
        }
        Date date = null;
        if (units.signum() > 0) {
            for (Node node : components) {
                date = later(date, available(node, units.multiply(node.usage), inventoryOnly, deadline, depth + 1).date);
            }
        }
        return new Kit(units, date);
    }

    /** How much of need the node has (existing supplies by date, then what its components kit), and when. */
    private Kit available(Node node, BigDecimal need, boolean inventoryOnly, Long deadline, int depth) {
        BigDecimal got = BigDecimal.ZERO;
        Date date = null;
        for (Supply supply : supplies(node)) {
            if (got.compareTo(need) >= 0) {
                break;
            }
            if ((inventoryOnly && !supply.inventory) || (deadline != null && supply.date != null && supply.date.getTime() > deadline)) {
                continue;
            }
            got = got.add(supply.qty.min(need.subtract(got)));
            date = later(date, supply.date);
        }
        List<Node> components = counted(componentsOf(node));
        BigDecimal missing = need.subtract(got);
        if (missing.signum() > 0 && !components.isEmpty() && depth < MAX_DEPTH) {
            Kit made = kitFrom(components, missing, inventoryOnly, deadline, depth);
            Date madeDate = addDays(made.date, node.leadTime);
            // by a deadline, only what is built by then counts
            if (made.qty.signum() > 0 && (deadline == null || madeDate == null || madeDate.getTime() <= deadline)) {
                got = got.add(made.qty);
                date = later(date, madeDate);
            }
        }
        return new Kit(got, date);
    }

    /** The node's existing supplies in date order. */
    private List<Supply> supplies(Node node) {
        if (node.supplies != null) {
            return node.supplies;
        }
        List<Supply> supplies = new ArrayList<>(node.rows.size());
        for (JSONObject row : node.rows) {
            BigDecimal qty = MRPUtil.convert(row.get("csupplyqty"), BigDecimal.ZERO);
            if (row.get("isshortage") != null || qty.signum() <= 0) {
                continue;
            }
            Date date = toDate(row.get("csupplydate"));
            Object[] share = isOrder || dStore == null || id(row.get("supplybillid")).isEmpty() ? null
                    : (Object[]) dStore.mapGet(ORDER_CPS_QTY, String.join("\u0001", id(row.get("cmaterial")),
                            id(row.get("supplybillid")), id(row.get("supplybillentryid")), id(row.get("billid")),
                            id(row.get("billentryid"))));
            if (share != null) {
                qty = qty.min(MRPUtil.convert(share[2], BigDecimal.ZERO));
                date = share[1] instanceof Date ? (Date) share[1] : date;
            }
            String type = MRPUtil.convert(row.get("csupplysourceentity"), "");
            type = type.isEmpty() ? MRPUtil.convert(row.get("csupplytypef7"), "") : type;
            supplies.add(new Supply(row, qty, date, INVENTORY.equals(type)));
        }
        supplies.sort((a, b) -> Long.compare(a.date == null ? 0L : a.date.getTime(), b.date == null ? 0L : b.date.getTime()));
        node.supplies = supplies;
        return supplies;
    }

    // ------------------------------------------------------------------ sub-entries

    /** The top rows: existing supplies keep their own, the parts to build share the kitted quantity. */
    private void allocateTop(JSONArray topList, BigDecimal kitted, Date cpsDate) {
        BigDecimal left = kitted;
        for (int i = 0; topList != null && i < topList.size(); i++) {
            JSONObject row = topList.getJSONObject(i);
            JSONObject sub = new JSONObject(new LinkedHashMap<>(row));
            BigDecimal require = MRPUtil.convert(row.get("crequireqty"), BigDecimal.ZERO);
            BigDecimal cps;
            Date date;
            if (row.get("isshortage") == null) {
                cps = MRPUtil.convert(row.get("csupplyqty"), BigDecimal.ZERO).min(require);
                date = toDate(row.get("csupplydate"));
            } else {
                cps = left.min(require).max(BigDecimal.ZERO);
                left = left.subtract(cps);
                date = cpsDate;
            }
            finish(sub, "0", require, cps, date, null);
            subEntrys.add(sub);
        }
    }

    /**
     * need: what the node's parent has to build requires of it; parentDate: when the parent's
     * components are all there. The node contributes its supplies by date, and for the part still
     * missing what its own components kit; its components are then asked for that missing part.
     */
    private void allocate(Node node, String level, BigDecimal need, Date parentDate, boolean keyPartOnly, int depth) {
        BigDecimal nodeRequire = node.require();
        Map<JSONObject, BigDecimal> cps = new LinkedHashMap<>();
        Map<JSONObject, Date> dates = new LinkedHashMap<>();
        BigDecimal got = BigDecimal.ZERO;
        for (Supply supply : supplies(node)) {
            BigDecimal take = supply.qty.min(need.subtract(got)).max(BigDecimal.ZERO);
            got = got.add(take);
            cps.merge(supply.row, take, BigDecimal::add);
            if (take.signum() > 0) {
                dates.put(supply.row, later(dates.get(supply.row), supply.date));
            }
        }
        List<Node> components = componentsOf(node);
        List<Node> limiting = counted(components);
        BigDecimal missing = need.subtract(got).max(BigDecimal.ZERO);
        Date builtDate = null;
        if (missing.signum() > 0 && !limiting.isEmpty() && depth < MAX_DEPTH) {
            Kit built = kitFrom(limiting, missing, false, null, depth);
            builtDate = built.date;
            BigDecimal left = built.qty;
            for (JSONObject row : node.rows) {
                if (row.get("isshortage") != null && left.signum() > 0) {
                    BigDecimal take = left.min(MRPUtil.convert(row.get("crequireqty"), BigDecimal.ZERO));
                    left = left.subtract(take);
                    cps.merge(row, take, BigDecimal::add);
                    dates.put(row, addDays(builtDate, node.leadTime));
                }
            }
        }
        if (!keyPartOnly || node.keyPart) {
            for (JSONObject row : node.rows) {
                JSONObject sub = new JSONObject(new LinkedHashMap<>(row));
                BigDecimal require = MRPUtil.convert(row.get("crequireqty"), BigDecimal.ZERO);
                sub.put("cusage", node.usage);
                sub.put("crequirecpsqty", nodeRequire.signum() > 0
                        ? require.multiply(need).divide(nodeRequire, 10, RoundingMode.HALF_UP) : BigDecimal.ZERO);
                finish(sub, level, require, cps.getOrDefault(row, BigDecimal.ZERO), dates.get(row), parentDate);
                subEntrys.add(sub);
            }
        }
        if (depth < MAX_DEPTH) {
            int seq = 0;
            for (Node component : components) {
                if (component.usage != null) {
                    allocate(component, level + '.' + (++seq), missing.multiply(component.usage), builtDate, keyPartOnly,
                            depth + 1);
                }
            }
        }
    }

    private static void finish(JSONObject sub, String level, BigDecimal require, BigDecimal cps, Date date, Date parentDate) {
        BigDecimal shortage = require.subtract(cps).max(BigDecimal.ZERO);
        sub.put("clevel", level);
        sub.put("ccpsqty", cps);
        sub.put("ccpsdate", cps.signum() > 0 ? date : null);
        sub.put("cshortageqty", shortage);
        sub.put("cisshortage", shortage.signum() > 0 ? "A" : null);
        sub.putIfAbsent("crequirecpsqty", require);
        sub.put("pcpsdate", parentDate);
        sub.put("pcpscalc", parentDate != null);
    }

    // ------------------------------------------------------------------ values

    private static String id(Object value) {
        String text = value == null ? "" : String.valueOf(value).trim();
        return "0".equals(text) || "null".equals(text) ? "" : text;
    }

    private static Date toDate(Object value) {
        if (value == null || value instanceof Date) {
            return (Date) value;
        }
        long millis = MRPUtil.convert(value, 0L);
        return millis > 0L ? new Date(millis) : null;
    }

    private static Date later(Date a, Date b) {
        return a == null ? b : (b == null || !b.after(a) ? a : b);
    }

    private static Date addDays(Date date, int days) {
        return date == null ? null : new Date(date.getTime() + days * DAY);
    }
}
