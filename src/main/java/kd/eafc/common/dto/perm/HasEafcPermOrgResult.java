/*
 * Holds the permitted archive org ids in a final field; the list is stored as passed, so later
 * changes by the caller show through the getter.
 */
package kd.eafc.common.dto.perm;

import java.util.List;

/**
 * 用户有权限的档案组织
 */
public class HasEafcPermOrgResult {
    private final List<Long> hasPermOrgs;

    public HasEafcPermOrgResult(List<Long> hasPermOrgs) {
        this.hasPermOrgs = hasPermOrgs;
    }

    /**
     * 有权限的档案组织（eafc_arc_org）id
     */
    public List<Long> getHasPermOrgs() {
        return hasPermOrgs;
    }
}
