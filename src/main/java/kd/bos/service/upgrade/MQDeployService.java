/*
 * Service contract of map-in, map-out entry points for deploy, app deploy, package deploy,
 * metadata rebuild and SQL generation, plus getVer and getAppIteration; the three deprecated
 * methods take content or a SQL list directly.
 */
package kd.bos.service.upgrade;

import java.util.List;
import java.util.Map;

/**
 * 部署服务：管理控制台(MC)调用的部署、重建、部署包及脚本执行入口
 */
public interface MQDeployService {
    Map<String, Object> deployMC(Map<String, Object> params);

    Map<String, Object> AppDeploy(Map<String, Object> params);

    Map<String, Object> DeployPackageMC(Map<String, Object> params);

    Map<String, Object> rebuildDym(Map<String, Object> params);

    Map<String, Object> genDeploySql(Map<String, Object> params);

    @Deprecated
    Map<String, Object> deploySql(Map<String, Object> params, List<String> sqlList);

    @Deprecated
    List<String> deployDym(Map<String, Object> params, String content);

    @Deprecated
    Map<String, Object> deployXML(Map<String, Object> params, String content);

    String getVer();

    String getAppIteration(String appId);
}
