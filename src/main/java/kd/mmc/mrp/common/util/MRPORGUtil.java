/*
 * Which organizations may use a base data record under the record's control strategy: a shared
 * record ("5" global share, "6" share within the control scope, or no strategy) serves every
 * candidate organization, any other record only the organization that created it.
 */
package kd.mmc.mrp.common.util;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.utils.StringUtils;

public class MRPORGUtil {

    /**
     * The candidate organizations that may use the record (dataId of entity) created by createOrg.
     */
    public Set<Long> getRelationOrg(Long createOrg, Long dataId, String entity, String ctrlStrategy,
            Set<Long> candidateOrgs) {
        Set<Long> orgs = new HashSet<>(candidateOrgs == null ? 1 : candidateOrgs.size());
        if (candidateOrgs == null || candidateOrgs.isEmpty()) {
            return orgs;
        }
        if (StringUtils.isBlank(ctrlStrategy) || "5".equals(ctrlStrategy) || "6".equals(ctrlStrategy)) {
            orgs.addAll(candidateOrgs);
        } else if (createOrg != null && candidateOrgs.contains(createOrg)) {
            orgs.add(createOrg);
        }
        return orgs;
    }
}
