/*
 * Stand-in for the platform's database kinds: the stand-in serves only H2.
 */
package kd.bos.db;

public enum DBType {
    H2
}
