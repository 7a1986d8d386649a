/*
 * Stand-in for the platform's metadata service: rebuilding re-reads every form of an app (and its
 * entity) from the design tables. Per app it answers "success" (form numbers read), "failed"
 * ("<number>: <error>", or a line saying the app has no forms) and "count" (forms found).
 */
package kd.bos.service.metadata;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.AppInfo;
import kd.bos.entity.meta.resource.MetadataResourceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;

public class MetadataService {

    private static final Log log = LogFactory.getLog(MetadataService.class);

    /**
     * @param clearCache empty the app's cached language resources afterwards
     * @param apps       app ids or numbers
     */
    public Map<String, Object> rebuildByApps(boolean clearCache, List<String> apps) {
        Map<String, Object> result = new LinkedHashMap<>();
        for (String app : apps) {
            String appId = app.trim();
            if (appId.isEmpty()) {
                continue;
            }
            List<String[]> forms = DB.query(DBRoute.meta,
                    "select fid,fnumber,fentityid from t_meta_formdesign where fbizappid = ? or fbizappid in (select fid from t_meta_bizapp where fnumber = ?) order by fnumber",
                    new Object[]{appId, appId}, rs -> {
                        List<String[]> list = new ArrayList<>();
                        while (rs.next()) {
                            list.add(new String[]{rs.getString("fid"), rs.getString("fnumber"), rs.getString("fentityid")});
                        }
                        return list;
                    });
            List<String> success = new ArrayList<>();
            List<String> failed = new ArrayList<>();
            for (String[] form : forms) {
                try {
                    MetadataDao.readMeta(form[0], MetaCategory.Form, true);
                    if (StringUtils.isNotBlank(form[2])) {
                        MetadataDao.readMeta(form[2], MetaCategory.Entity, true);
                    }
                    success.add(form[1]);
                } catch (RuntimeException e) {
                    log.error("rebuild " + form[1] + " failed", e);
                    failed.add(form[1] + ": " + e.getMessage());
                }
            }
            if (forms.isEmpty()) {
                failed.add("app " + appId + " has no forms");
            }
            AppInfo appInfo = MetadataDao.getMasterAppInfo(appId);
            if (clearCache && appInfo != null) {
                MetadataResourceFactory.getResourceProvider().clearResDBCache(appInfo.getNumber());
            }
            Map<String, Object> appResult = new HashMap<>(4);
            appResult.put("success", success);
            appResult.put("failed", failed);
            appResult.put("count", forms.size());
            result.put(appId, appResult);
        }
        return result;
    }
}
