/*
 * Declares only its serialization version and carries no data of its own.
 */
package kd.eafc.common.dto.tree;

import java.io.Serializable;

/**
 * 树即页切换节点时缓存的页面状态
 */
public class TidyMenuSwitchCacheDto implements Serializable {
    private static final long serialVersionUID = 1L;
}
