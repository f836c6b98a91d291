/*
 * Stand-in for the framework's command environment, which no registry serves: the mode and target
 * type the run was started with, its progress, and the post-upgrade text kept for the launcher to print.
 */
package oracle.ias.upgrade;

public class Environment {

    private final boolean guiMode;
    private final String targetType;
    private final UpgradeProgress upgradeProgress = new UpgradeProgress();
    private final StringBuilder postUpgradeText = new StringBuilder();

    public Environment(boolean guiMode, String targetType) {
        this.guiMode = guiMode;
        this.targetType = targetType;
    }

    public boolean isGUIMode() {
        return guiMode;
    }

    public String getTargetType() {
        return targetType;
    }

    public UpgradeProgress getUpgradeProgress() {
        return upgradeProgress;
    }

    public void appendPostUpgradeText(String text) {
        postUpgradeText.append(text);
    }

    public String getPostUpgradeText() {
        return postUpgradeText.toString();
    }
}
