package kd.bos.service.upgrade;

/**
 * Stand-in for the host platform's upgrade step, called after the upgrade's SQL has run.
 */
public interface IUpgradeService {

    UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName);
}
