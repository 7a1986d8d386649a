/* Stand-in for the platform's pre-upgrade strategy: a deploy that belongs to the pre-upgrade with the given id, as the task with the given id. */
package kd.bos.metadata.upgrade;

public class PreUpgradeStrategy implements UpgradeStrategy {
    private final long id;
    private final long taskId;

    public PreUpgradeStrategy(long id, long taskId) {
        this.id = id;
        this.taskId = taskId;
    }

    @Override
    public String toString() {
        return String.format("PreUpgradeStrategy(id:%s, taskId:%s)", id, taskId);
    }
}
