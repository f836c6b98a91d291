/*
 * Stand-in for the framework's progress of one component's upgrade, which no registry serves:
 * kept as a status and a count.
 */
package oracle.ias.upgrade;

public class UpgradeProgress {

    private String status = "NOT_STARTED";
    private int currentCount;

    public void statusUpgrading() {
        status = "UPGRADING";
    }

    public void statusUpgraded() {
        status = "UPGRADED";
    }

    public void statusValid() {
        status = "VALID";
    }

    public void incCurrentCount() {
        currentCount++;
    }

    public String getStatus() {
        return status;
    }

    public int getCurrentCount() {
        return currentCount;
    }
}
