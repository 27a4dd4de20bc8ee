/*
 * An upgrade hook that runs after SQL execution and appends permission-item authorizations for
 * store forms. It first reads the platform version of cosmic_bos. If the major version is 5 or
 * lower, or the version cannot be read, it reports success without changing anything. Otherwise it
 * turns five "form:app:item" strings into rows and passes them to
 * PermissionServiceHelper.appendPermItemAuthUpgrade. Any failure there is returned as an
 * unsuccessful result with the stack trace.
 */
package kd.eafc.store.upgrade.service;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Set;

import kd.bos.dbversion.IndustryVersionInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.constant.PermApiConst;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.dbversion.IndustryVersionServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.ExceptionUtils;

public class PermissionUpgradeService implements IUpgradeService {
    private static final Log log = LogFactory.getLog(PermissionUpgradeService.class);

    @Override
    public UpgradeResult afterExecuteSqlWithResult(String runningVersion, String dbRouteKey, String dataRePairNumber, String sqlFileName) {
        UpgradeResult upgradeResult = new UpgradeResult();
        try {
            IndustryVersionInfo version = IndustryVersionServiceHelper.getVersion("cosmic_bos", "kingdee");
            // The text before the first dot is taken as the major number. For example, "5.0.1"
            // gives 5 and is skipped, while "6.0" gives 6 and proceeds. A non-numeric or null
            // version throws and lands in the catch below.
            if (Integer.parseInt(version.getVersion().split("\\.")[0]) <= 5) {
                log.info("当前苍穹版本小于等于5.0 不升级权限。");
                upgradeResult.setSuccess(true);
                return upgradeResult;
            }
        } catch (Exception e) {
            log.error("升级程序获取版本号失败，默认不升级权限。", e);
            // A version lookup failure is still reported as success, so the upgrade continues
            // without granting these permissions.
            upgradeResult.setSuccess(true);
            return upgradeResult;
        }
        // 格式：表单编码:应用ID:权限项ID
        Set<String> permCfgSet = Sets.newHashSetWithExpectedSize(4);
        permCfgSet.add("eafc_store_config_base:47150e89000000ac:47156aff000000ac");
        permCfgSet.add("eafc_store_config_base:47150e89000000ac:0=KX5+QVF5+R");
        permCfgSet.add("eafc_archive_box_info:47150e89000000ac:51DUPQU786ZV");
        permCfgSet.add("eafc_archive_box_info:47150e89000000ac:51DUS/PP5BJL");
        permCfgSet.add("eafc_archive_box_info:47150e89000000ac:51DUTQ1RBRFQ");

        try {
            log.info("eafc_store 开始升级权限 ......");
            List<Object[]> oldEntPerItem2NewMapList = Lists.newArrayListWithExpectedSize(permCfgSet.size());
            for (String permCfg : permCfgSet) {
                // Splitting on ":" expects exactly three parts, so none of the parts may contain a
                // colon.
                String[] split = permCfg.split(":");
                // Each row holds the form code, the app id, the form code again, the permission
                // item id, and a one-element array with the PermApiConst entry id.
                Object[] data = new Object[]{
                        split[0],
                        split[1],
                        split[0],
                        split[2],
                        new Long[]{PermApiConst.THREE_STRATEGY_3_SECURITY_ENTRYID}
                };
                oldEntPerItem2NewMapList.add(data);
            }

            PermissionServiceHelper.appendPermItemAuthUpgrade(oldEntPerItem2NewMapList, null);
            log.info("eafc_store 升级权限结束 ......");
        } catch (Exception e) {
            upgradeResult.setSuccess(false);
            log.error("eafc_store 权限升级失败");
            // The error info carries the full stack trace, while the log line itself records only
            // a message.
            upgradeResult.setErrorInfo(ExceptionUtils.getExceptionStackTraceMessage(e));
            return upgradeResult;
        }
        upgradeResult.setSuccess(true);
        return upgradeResult;
    }
}
