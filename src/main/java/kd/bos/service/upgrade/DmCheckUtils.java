/*
 * Static checks on deploy input: checkDmParam rejects a blank package URL or version and logs the
 * failure under the task id, and checkAppGroup accepts only a non-empty string of ASCII letters,
 * digits and underscores.
 */
package kd.bos.service.upgrade;

import java.util.regex.Pattern;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.service.upgrade.entity.DeployCategory;
import kd.bos.service.upgrade.entity.DeployLog;
import kd.bos.service.upgrade.entity.DeployParam;

/**
 * 部署参数校验
 */
public class DmCheckUtils {
    private static final Pattern APP_GROUP = Pattern.compile("[A-Za-z0-9_]+");

    private DmCheckUtils() {
    }

    /**
     * 部署包地址与版本号不能为空
     */
    public static boolean checkDmParam(DeployParam param, String uid) {
        if (StringUtils.isBlank(param.getDmUrl()) || StringUtils.isBlank(param.getFullVer())) {
            DeployLog.error(param.getTaskId(), param.getFullVer(), DeployCategory.Package, String.format(ResManager.loadKDString("部署参数校验失败，dmurl:%1$s, ver:%2$s, uid:%3$s", "DmCheckUtils_0", "bos-mservice-form"), param.getDmUrl(), param.getFullVer(), uid), null);
            return false;
        }
        return true;
    }

    /**
     * 灰度应用分组只能由字母、数字和下划线组成
     */
    public static boolean checkAppGroup(Object appGroup) {
        // Null and non-String input fail instanceof; matches needs the whole string to fit, so
        // gray_1 passes while gray-1 and an empty string fail.
        return appGroup instanceof String && APP_GROUP.matcher((String) appGroup).matches();
    }
}
