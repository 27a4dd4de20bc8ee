/*
 * Page-level helpers for form plugins. They map records to archive orgs, and back, through the
 * fpy_rel_arcorgdata table, and gather the archive orgs on which the current user holds a
 * permission item. They also track child page ids in a parent's page cache, keep serializable
 * objects in a page cache as Base64 text, and refresh a list. The child-page lookups only find
 * what putChildPageIdCache stored under the same pageKey.
 */
package kd.eafc.common.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.list.IListView;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.eafc.common.dto.perm.HasEafcPermOrgResult;

/**
 * 页面工具
 */
public class PageUtils {

    /** 数据与核准单位的关联表 */
    private static final String REL_ARC_ORG_DATA = "fpy_rel_arcorgdata";

    private PageUtils() {
    }

    /**
     * The archive orgs (eafc_arc_org ids) related to the given records of the form, without repeats.
     */
    public static List<Long> getDataRelArcOrg(String formId, List<Long> dataIds) {
        return getRelIds(formId, "fpy_data_pk", dataIds, "fpy_arcorg_pk");
    }

    /**
     * The records of the form (their pks) related to the given archive orgs, without repeats; none
     * for no orgs.
     */
    public static List<Long> getArcOrgRelData(String formId, List<Long> arcOrgIds) {
        return getRelIds(formId, "fpy_arcorg_pk", arcOrgIds, "fpy_data_pk");
    }

    /** The other side's ids of the form's relation rows whose one side is among the ids, without repeats. */
    private static List<Long> getRelIds(String formId, String idField, List<Long> ids, String relField) {
        List<Long> result = new ArrayList<>();
        // No ids gives an empty list without querying, so no in filter is built over an empty
        // list.
        if (ids == null || ids.isEmpty()) {
            return result;
        }
        // Rows are limited to the form, so the same pk used by two forms never mixes.
        QFilter filter = new QFilter("fpy_formid", "=", formId).and(new QFilter(idField, "in", ids));
        for (DynamicObject row : QueryServiceHelper.query(REL_ARC_ORG_DATA, relField, filter.toArray())) {
            long relId = row.getLong(relField);
            // A 0 id is skipped, and repeats are dropped by a linear contains that keeps
            // first-seen order. Example: rows 5, 0, 7, 5 give [5, 7].
            if (relId != 0L && !result.contains(relId)) {
                result.add(relId);
            }
        }
        return result;
    }

    /**
     * The archive orgs (eafc_arc_org ids) on which the current user holds the permission item of the
     * entity in the app; a permission on every org gives every archive org.
     */
    public static HasEafcPermOrgResult hasPermOrgIds(String appId, String entityId, String permItemId) {
        // The check is made for the current request's user.
        HasPermOrgResult permOrgResult = PermissionServiceHelper.getAllPermOrgs(RequestContext.get().getUserId(), appId, entityId, permItemId);
        List<Long> orgIds = new ArrayList<>();
        // With permission on every org, all eafc_arc_org keys are listed, so the result is always
        // an explicit list of ids.
        if (permOrgResult.hasAllOrgPerm()) {
            for (Object pk : QueryServiceHelper.queryPrimaryKeys("eafc_arc_org", null, null, -1)) {
                // Each key is cast to Long, so the eafc_arc_org key must be a long.
                orgIds.add((Long) pk);
            }
        } else {
            orgIds.addAll(permOrgResult.getHasPermOrgs());
        }
        return new HasEafcPermOrgResult(orgIds);
    }

    /**
     * 父页面中按 pageKey 缓存了页面 id 的子页面；没有缓存或子页面已关闭时为 null
     */
    public static IFormView getChildView(IFormView parent, String pageKey) {
        // A missing cache entry gives null without asking for a view.
        String pageId = parent.getPageCache().get(pageKey);
        return pageId == null ? null : parent.getView(pageId);
    }

    /**
     * 父页面中按 pageKey 缓存的子页面 id，子页面仍打开时才返回；否则为 null
     */
    public static String getChildPageIdCacheIfExist(IFormView parent, String pageKey) {
        // The cached id is returned only while that child is still open, so the id of a closed
        // page is never handed back; the cache is read twice.
        return getChildView(parent, pageKey) == null ? null : parent.getPageCache().get(pageKey);
    }

    /**
     * 在父页面缓存中按 pageKey 记下子页面 id
     */
    public static void putChildPageIdCache(IFormView parent, String pageId, String pageKey) {
        // Argument order is pageId then pageKey, while the cache itself takes key then value.
        parent.getPageCache().put(pageKey, pageId);
    }

    /**
     * 以序列化（Base64）形式存入页面缓存
     */
    public static void putPageCacheSer(IPageCache pageCache, String key, Serializable value) {
        // Java serialization to bytes, then Base64, because the page cache holds strings; the
        // value and everything it references must be Serializable.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(value);
        } catch (IOException e) {
            // The IOException is wrapped in a business exception that keeps only its message.
            throw new KDBizException("页面缓存序列化失败：" + e.getMessage());
        }
        pageCache.put(key, Base64.getEncoder().encodeToString(bytes.toByteArray()));
    }

    /**
     * 页面缓存中以序列化（Base64）形式存放的对象；没有时为 defaultValue
     */
    public static Object getPageCacheSerOrElse(IPageCache pageCache, String key, Object defaultValue) {
        String value = pageCache.get(key);
        // Empty text counts as absent, the same as null.
        if (value == null || value.isEmpty()) {
            return defaultValue;
        }
        // The result comes back as Object, and callers cast it to the type stored under the key. A
        // class missing here gives ClassNotFoundException, which is wrapped like I/O errors.
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(value)))) {
            return in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            throw new KDBizException("页面缓存反序列化失败：" + e.getMessage());
        }
    }

    /**
     * 刷新列表：按列表的过滤条件重新查询并显示
     */
    public static void refreshList(IListView view) {
        // Delegates to the list view's own refresh.
        view.refresh();
    }
}
