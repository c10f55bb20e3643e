/*
 * The supplying organizations of a demanding organization and material in a supply network,
 * keyed by organization id, in network order.
 */
package kd.mmc.mrp.model.struct;

import java.util.LinkedHashMap;
import java.util.Map;

public class SupplyOrgTypeStruct {

    private final Map<String, OrgSupplyStruct> map = new LinkedHashMap<>(2);

    public Map<String, OrgSupplyStruct> getMap() {
        return map;
    }
}
