/* Stand-in for the platform's standard upgrade strategy: the package is applied as an ordinary deploy. */
package kd.bos.metadata.upgrade;

public class StandUpgradeStrategy implements UpgradeStrategy {
    @Override
    public String toString() {
        return "StandUpgradeStrategy";
    }
}
