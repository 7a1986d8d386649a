/* Stand-in for the platform's upgrade strategy: the way a deploy package is applied, carried by the deploy parameters. */
package kd.bos.metadata.upgrade;

public interface UpgradeStrategy {
}
