/*
 * Finds a node of the tidy menu tree by id.
 */
package kd.eafc.common.util;

import java.util.List;

import kd.eafc.common.dto.tree.TidyMenuTreeMenuDto;

/**
 * 整理菜单树工具
 */
public class VoucherTidyTipUtil {

    private VoucherTidyTipUtil() {
    }

    /** 深度优先查找 id 对应的节点；id 为 null 或找不到时为 null */
    public static TidyMenuTreeMenuDto getTreeMenuById(List<TidyMenuTreeMenuDto> tree, String id) {
        if (tree == null || id == null) {
            return null;
        }
        // Pre-order: a node is checked before its children, and an earlier sibling's subtree
        // before later siblings, so the first match wins if ids repeat.
        for (TidyMenuTreeMenuDto node : tree) {
            if (id.equals(node.getId())) {
                return node;
            }
            // A node with null children returns null from the guard, so leaves need no separate
            // check.
            TidyMenuTreeMenuDto found = getTreeMenuById(node.getChildren(), id);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
