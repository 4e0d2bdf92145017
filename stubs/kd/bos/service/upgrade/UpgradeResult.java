package kd.bos.service.upgrade;

/**
 * Stand-in for the host platform's upgrade result; the services answer it empty.
 */
public class UpgradeResult {
}
