/*
 * Looks up a form's main entity metadata by passing the form id straight to EntityMetadataCache as
 * the entity name.
 */
package kd.eafc.common.util;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;

/**
 * 元数据工具
 */
public class MetadataUtil {

    private MetadataUtil() {
    }

    /** 表单（或列表）所显示实体的元数据 */
    public static MainEntityType getFormEntityType(String formId) {
        return EntityMetadataCache.getDataEntityType(formId);
    }
}
