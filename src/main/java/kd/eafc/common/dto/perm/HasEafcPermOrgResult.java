package kd.eafc.common.dto.perm;

import java.util.List;

/**
 * 用户有权限的档案组织
 */
public class HasEafcPermOrgResult {
    private final boolean allOrgPerm;
    private final List<Long> hasPermOrgs;

    public HasEafcPermOrgResult(boolean allOrgPerm, List<Long> hasPermOrgs) {
        this.allOrgPerm = allOrgPerm;
        this.hasPermOrgs = hasPermOrgs;
    }

    public boolean isAllOrgPerm() {
        return allOrgPerm;
    }

    /**
     * 有权限的档案组织（eafc_arc_org）id
     */
    public List<Long> getHasPermOrgs() {
        return hasPermOrgs;
    }
}
