/* Stand-in for the platform's extension lock types: defaults (no lock) and the kinds T_META_EXTLOCKTYPE.FLOCKTYPE holds, by constant name. */
package kd.bos.metadata.extensible;

public enum ExtLockTypeEnum {
    /** 默认：不锁定 */
    defaults,
    /** 扩展时锁定，不可修改 */
    locked,
    /** 扩展时只可查看 */
    readonly
}
