// Stand-in of the kd.bos platform: an upgrade service run after the upgrade's SQL.
package kd.bos.service.upgrade;

public interface IUpgradeService {
    UpgradeResult afterExecuteSqlWithResult(String runningVersion, String dbRouteKey, String dataRePairNumber, String sqlFileName);
}
