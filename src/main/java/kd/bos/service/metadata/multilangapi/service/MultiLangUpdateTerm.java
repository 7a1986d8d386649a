/*
 * Applies translated term values to form, entity and print design metadata for each requested
 * language. updateMultiLangTerm first resolves every term number to its metadata id, model type,
 * app id and existing JSON language rows, then runs one task per UpdateTermInfo on a shared pool.
 * Print models are rewritten through PrintMetadata and LangWriter. Other numbers get new language
 * rows, a plain row and a "_J" JSON row per language, which replace the old rows inside one
 * transaction. Outcomes collect in the success and error lists, and resource caches are cleared
 * once all tasks have finished.
 */
package kd.bos.service.metadata.multilangapi.service;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityType;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.AppInfo;
import kd.bos.entity.meta.resource.MetadataResourceFactory;
import kd.bos.id.Base39Coder;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.AbstractDesignMeta;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.DesignMetaL;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.dao.MetadataSerializer;
import kd.bos.metadata.dao.MetadataWriter;
import kd.bos.metadata.entity.DesignEntityMetaL;
import kd.bos.metadata.form.DesignFormMetaL;
import kd.bos.metadata.form.PrintMetadata;
import kd.bos.metadata.lang.LangWriter;
import kd.bos.service.metadata.multilangapi.model.MetaInfo;
import kd.bos.service.metadata.multilangapi.model.UpdateTermInfo;
import kd.bos.service.metadata.multilangapi.result.ErrorInfo;
import kd.bos.service.metadata.multilangapi.util.MultiLangUtils;
import kd.bos.service.metadata.util.MultilingualTranslationUtil;
import kd.bos.threads.ThreadPools;

@SuppressWarnings("unchecked")
public class MultiLangUpdateTerm {

    private static final Log log = LogFactory.getLog(MultiLangUpdateTerm.class);
    /**
     * Static pool of 10 threads shared by every instance, so tasks from concurrent calls queue
     * behind one another.
     */
    private static final ExecutorService es = ThreadPools.newExecutorService("MultiLangDifferentialUpdatePool", 10);
    private final List<String> targetLang;
    private final List<UpdateTermInfo> updateTermInfoList;
    /**
     * Blank XML templates loaded at most once per instance and used as the data of every non-JSON
     * language row.
     */
    private String formBlankXml;
    private String entityBlankXml;
    private String printBlankXml;
    /**
     * Failures keyed by metadata number with the exception message; numbers added to success are
     * never added here by the same path.
     */
    private final List<ErrorInfo> error;
    private final List<String> success;

    public List<ErrorInfo> getError() {
        return error;
    }

    public List<String> getSuccess() {
        return success;
    }

    public MultiLangUpdateTerm(List<String> targetLang, List<UpdateTermInfo> updateTermInfoList) {
        this.targetLang = targetLang;
        this.updateTermInfoList = updateTermInfoList;
        // Tasks on the pool add to both lists at once, so the lists are synchronized.
        this.error = Collections.synchronizedList(new ArrayList<>(10));
        this.success = Collections.synchronizedList(new ArrayList<>(10));
    }

    public void updateMultiLangTerm() {
        // Templates are loaded before any task is submitted because setDesignMetaL reads these
        // fields from worker threads.
        if (printBlankXml == null) {
            this.printBlankXml = MultiLangUtils.getBlankMetaXml("PrintMetadata");
        }
        if (formBlankXml == null) {
            this.formBlankXml = MultiLangUtils.getBlankMetaXml("FormMetadata");
        }
        if (entityBlankXml == null) {
            this.entityBlankXml = MultiLangUtils.getBlankMetaXml("EntityMetadata");
        }
        List<Object> numbers = new ArrayList<>(updateTermInfoList.size());
        updateTermInfoList.forEach(updateInfo -> numbers.add(updateInfo.getNumber()));
        // Both lookups run once for all numbers, so each task only reads these maps.
        Map<String, MetaInfo> formMetaInfo = buildNumber2MetaInfoMapping("t_meta_formdesign", numbers);
        Map<String, MetaInfo> entityMetaInfo = buildNumber2MetaInfoMapping("t_meta_entitydesign", numbers);
        IDataEntityType formType = OrmUtils.getDataEntityType(DesignFormMetaL.class);
        IDataEntityType entityType = OrmUtils.getDataEntityType(DesignEntityMetaL.class);
        List<Future<?>> futureList = new ArrayList<>(updateTermInfoList.size());
        for (UpdateTermInfo info : updateTermInfoList) {
            futureList.add(es.submit(() -> {
                MetaInfo formMeta = formMetaInfo.get(info.getNumber());
                // Print models are detected only from the form design table's model type and
                // bypass the DesignMetaL path entirely.
                if (formMeta != null && "PrintModel".equals(formMeta.getModelType())) {
                    updatePrintMetaTerm(info, formMeta);
                    return;
                }
                // The result is copied into an ArrayList because buildDesignMetaL may return the
                // immutable Collections.emptyList, on which addAll would throw.
                List<DesignMetaL> designMetaLList = new ArrayList<>(buildDesignMetaL(info, formMetaInfo, formType));
                List<DesignMetaL> designEntityMetaLList = buildDesignMetaL(info, entityMetaInfo, entityType);
                designMetaLList.addAll(designEntityMetaLList);
                // A number with no terms for either form or entity writes nothing and is reported
                // in neither list.
                if (!designMetaLList.isEmpty()) {
                    saveDesignMeta(designMetaLList);
                }
            }));
        }
        // Waits for each task in submission order, up to 120 minutes each; a task that threw puts
        // its number in the error list, and a timed-out task is not cancelled, the loop just moves on.
        for (Future<?> future : futureList) {
            try {
                future.get(120, TimeUnit.MINUTES);
            } catch (ExecutionException e) {
                String number = updateTermInfoList.get(futureList.indexOf(future)).getNumber();
                error.add(new ErrorInfo(number, e.getCause().getMessage()));
                log.error("updateMultiLangTerm error", e);
            } catch (TimeoutException | InterruptedException e) {
                log.error("updateMultiLangTerm error", e);
            }
        }
        // Runs only after every wait has returned, using the app ids found in the form design
        // table.
        clearCache(formMetaInfo);
    }

    /**
     * 清理缓存
     *
     * @param formMetaInfo formMetaInfo
     */
    private void clearCache(Map<String, MetaInfo> formMetaInfo) {
        // The set removes duplicate app numbers, so each app's cache is cleared once even when
        // many numbers belong to it.
        Set<String> appNumber = new HashSet<>(16);
        for (Map.Entry<String, MetaInfo> entry : formMetaInfo.entrySet()) {
            MetaInfo value = entry.getValue();
            String bizAppId = value.getBizAppId();
            if (StringUtils.isNotBlank(bizAppId)) {
                AppInfo appInfo = MetadataDao.getMasterAppInfo(bizAppId);
                if (appInfo != null && StringUtils.isNotBlank(appInfo.getNumber())) {
                    appNumber.add(appInfo.getNumber());
                }
            }
        }
        appNumber.forEach(number -> MetadataResourceFactory.getResourceProvider().clearResDBCache(number));
    }

    /**
     * 更新数据
     *
     * @param designDatas designDatas
     */
    private void saveDesignMeta(List<DesignMetaL> designDatas) {
        // Each number gets its own new transaction, so one failing number does not roll back
        // another.
        try (TXHandle tx = TX.requiresNew()) {
            try {
                //批量删除后批量新增，最大限度保证数据统一，信息全部成功或者全部失败
                MetadataWriter writer = new MetadataWriter();
                // Every old row is deleted before any new row is saved.
                for (AbstractDesignMeta meta : designDatas) {
                    writer.deleteDesignMeta(meta);
                }
                for (AbstractDesignMeta meta : designDatas) {
                    writer.saveDesignMeta(meta);
                }
                // The list is never empty here because the caller checks it, and all rows carry
                // the same number from setDesignMetaL.
                success.add(designDatas.get(0).getNumber());
            } catch (Throwable ex) {
                ErrorInfo errorInfo = new ErrorInfo(designDatas.get(0).getNumber(), ex.getMessage());
                error.add(errorInfo);
                // The exception is swallowed after marking rollback, so the task's future
                // completes normally and the failure shows only in the error list.
                tx.markRollback();
                log.error("save design meta error", ex);
            }
        }
    }

    /**
     * 更新打印元模型多语言信息
     *
     * @param info     info
     * @param metaInfo metaInfo
     */
    private void updatePrintMetaTerm(UpdateTermInfo info, MetaInfo metaInfo) {
        try {
            //清除脏数据
            cleanPrintMetaJsonDirtyData(metaInfo.getId());
            // Cleaning runs first, before the print metadata is read and saved.
            AbstractMetadata abstractMetadata = MultilingualTranslationUtil.readMeta(metaInfo.getId(), MetaCategory.Form, true);
            if (!(abstractMetadata instanceof PrintMetadata)) {
                ErrorInfo errorInfo = new ErrorInfo(info.getNumber(), "not a PrintMetadata");
                error.add(errorInfo);
                return;
            }
            PrintMetadata printMetaData = (PrintMetadata) abstractMetadata;
            Map<String, Map<String, String>> form = info.getForm();
            // An empty term map counts as success, even though the JSON rows were already deleted
            // above.
            if (form == null || form.isEmpty()) {
                success.add(info.getNumber());
                return;
            }
            // Each term becomes its own single-key map, with the language values copied into a
            // HashMap of Object values.
            List<Map<String, Map<String, Object>>> items = new ArrayList<>(form.size());
            for (Map.Entry<String, Map<String, String>> entry : form.entrySet()) {
                Map<String, Map<String, Object>> map = new HashMap<>(1);
                map.put(entry.getKey(), new HashMap<>(entry.getValue()));
                items.add(map);
            }
            MetadataSerializer serializer = new MetadataSerializer(printMetaData.getModelType());
            LangWriter langWriter = new LangWriter(serializer.getBinder(), printMetaData, items);
            langWriter.setLoaceValue(targetLang);
            MetadataWriter writer = new MetadataWriter(printMetaData.getModelType());
            writer.save(printMetaData);
            success.add(info.getNumber());
        } catch (Throwable e) {
            ErrorInfo errorInfo = new ErrorInfo(info.getNumber(), e.getMessage());
            error.add(errorInfo);
            log.error("update print meta term error, number: " + info.getNumber(), e);
        }
    }

    /**
     * 清除脏数据
     *
     * @param metaId metaId
     */
    private void cleanPrintMetaJsonDirtyData(String metaId) {
        // Each target language gains the "_J" suffix, so "en_US" becomes "en_US_J", matching the
        // locale ids of JSON rows.
        List<Object> jLangs = new ArrayList<>(targetLang.size());
        for (String lang : targetLang) {
            jLangs.add(lang + "_J");
        }
        //清楚打印元模型json脏数据
        SqlBuilder sqlBuilder = new SqlBuilder();
        // Only the JSON rows of this metadata id for the target languages are deleted; plain
        // language rows stay.
        sqlBuilder.append("delete from t_meta_formdesign_l where fid = ?", metaId)
                .append(" and ")
                .appendIn("flocaleid", jLangs.toArray());
        DB.execute(DBRoute.meta, sqlBuilder);
    }

    /**
     * 构建多语言元数据实例
     *
     * @param info 词条信息
     * @return 元数据多语言实例列表
     */
    private List<DesignMetaL> buildDesignMetaL(UpdateTermInfo info, Map<String, MetaInfo> metaInfoMap, IDataEntityType type) {
        MetaInfo metaInfo = metaInfoMap.get(info.getNumber());
        // A number absent from this design table yields no rows for this type.
        if (metaInfo == null) {
            return Collections.emptyList();
        }
        // True only for the form type, which selects the form terms; the entity type selects the
        // entity terms.
        boolean isForm = ((DataEntityType) type).getDataEntityClass().isAssignableFrom(DesignFormMetaL.class);
        Map<String, Map<String, String>> form = isForm ? info.getForm() : info.getEntity();
        if (form == null || form.isEmpty()) {
            return Collections.emptyList();
        }
        Map<String, Map<String, String>> localeIdMap = new HashMap<>(targetLang.size());
        // Term keys are stored with the master app number as a prefix, "bos" when there is no app.
        AppInfo appInfo = MetadataDao.getMasterAppInfo(metaInfo.getBizAppId());
        String appNumber = appInfo == null ? "bos" : appInfo.getNumber();
        for (String lang : targetLang) {
            Map<String, String> langMap = new HashMap<>(form.size());
            //遍历要写入的所有词条
            for (Map.Entry<String, Map<String, String>> entry : form.entrySet()) {
                // For app number "abc" and term key "k1", the stored key is "abc.k1".
                String key = appNumber + "." + entry.getKey();
                Map<String, String> value = entry.getValue();
                if (value == null || value.isEmpty()) {
                    // A term with no values still writes its key with a null value, which
                    // overwrites an existing value when merged below.
                    langMap.put(key, null);
                } else {
                    // A language missing from the term's value map also yields null.
                    langMap.put(key, value.get(lang));
                }
            }
            localeIdMap.put(lang, langMap);
        }
        // Only the plain rows are returned; each JSON row travels attached to its plain row
        // through setRefJsonRes.
        List<DesignMetaL> designMetaLList = new ArrayList<>(targetLang.size());
        //遍历要写入的语言，每个语言有一份正文数据和json正文数据
        for (String lang : targetLang) {
            //正文
            DesignMetaL designFormMetaL = (DesignMetaL) type.createInstance();
            setDesignMetaL(designFormMetaL, lang, info, metaInfo, false);
            // The name is looked up with the metadata id set in setDesignMetaL, against the
            // unprefixed term keys.
            designFormMetaL.setName(getName(form, designFormMetaL.getId(), lang));
            //json正文
            DesignMetaL jsonDesignMetaL = (DesignMetaL) type.createInstance();
            setDesignMetaL(jsonDesignMetaL, lang + "_J", info, metaInfo, true);
            jsonDesignMetaL.setName(getName(form, jsonDesignMetaL.getId(), lang));
            // Existing JSON data for this language, loaded by buildNumber2MetaInfoMapping, is merged
            // rather than replaced: {"abc.x":"old","abc.y":"keep"} plus {"abc.x":"new"} gives
            // {"abc.x":"new","abc.y":"keep"}.
            if (!metaInfo.getJsonData().isEmpty() && metaInfo.getJsonData().getItem(lang + "_J") != null) {
                String item = metaInfo.getJsonData().getItem(lang + "_J");
                Map<String, String> itemMap = SerializationUtils.fromJsonString(item, Map.class);
                //覆盖
                itemMap.putAll(localeIdMap.get(lang));
                jsonDesignMetaL.setDataXml(SerializationUtils.toJsonString(itemMap));
            } else {
                jsonDesignMetaL.setDataXml(SerializationUtils.toJsonString(localeIdMap.get(lang)));
            }
            designFormMetaL.setRefJsonRes(jsonDesignMetaL);
            designMetaLList.add(designFormMetaL);
        }
        return designMetaLList;
    }

    /**
     * 设置多语言元数据
     *
     * @param designMetaL 多语言元数据
     * @param lang        语种
     * @param info        词条信息
     * @param metaInfo    元数据信息
     * @param isJson      是否为json
     */
    private void setDesignMetaL(DesignMetaL designMetaL, String lang, UpdateTermInfo info, MetaInfo metaInfo, boolean isJson) {
        // All rows of one metadata share its id and differ by locale id, while each gets a fresh
        // primary key.
        designMetaL.setId(metaInfo.getId());
        designMetaL.setLocaleId(lang);
        designMetaL.setPkId(Base39Coder.toString(DB.genGlobalLongId()));
        designMetaL.setNumber(info.getNumber());
        if (designMetaL instanceof DesignFormMetaL) {
            // A non-numeric version makes Long.parseLong throw, and the failure surfaces through
            // the task's future.
            if (info.getVer() != null) {
                ((DesignFormMetaL) designMetaL).setVersion(Long.parseLong(info.getVer()));
            }
            // JSON rows get their data later in buildDesignMetaL, so only plain rows receive a
            // blank template here.
            if (!isJson) {
                if ("PrintModel".equals(metaInfo.getModelType())) {
                    designMetaL.setDataXml(printBlankXml);
                } else {
                    designMetaL.setDataXml(formBlankXml);
                }
            }
        } else {
            if (!isJson) {
                designMetaL.setDataXml(entityBlankXml);
            }
        }
    }


    /**
     * 获取名称
     *
     * @param map  词条
     * @param id   metaid
     * @param lang 语种
     * @return 名称
     */
    private String getName(Map<String, Map<String, String>> map, String id, String lang) {
        // The id is mapped to a resource key by replacing "=" with "_", "+" with "_1_" and "/"
        // with "_2_": id "ab+c/d=" gives "ab_1_c_2_d_.Name".
        String resId = (id + ".Name").replace("=", "_").replace("+", "_1_").replace("/", "_2_");
        Map<String, String> value = map.get(resId);
        if (value == null) {
            return null;
        }
        return value.get(lang);
    }

    /**
     * 构建number到元数据id的映射
     *
     * @param tableName 表名
     * @param numbers   元数据number
     * @return number到元数据id的映射
     */
    private Map<String, MetaInfo> buildNumber2MetaInfoMapping(String tableName, List<Object> numbers) {
        // The map is keyed by number and holds the id, model type, app id and JSON rows.
        Map<String, MetaInfo> metaInfoMap = new HashMap<>(16);
        SqlBuilder builder = new SqlBuilder();
        builder.append("select fid,fnumber,fmodeltype,fbizappid from ")
                .append(tableName)
                .append(" where ")
                .appendIn("fnumber", numbers);
        DB.query(DBRoute.meta, builder, rs -> {
            while (rs.next()) {
                String number = rs.getString("fnumber");
                String id = rs.getString("fid");
                String modelType = rs.getString("fmodeltype");
                String bizAppId = rs.getString("fbizappid");
                MetaInfo metaInfo = new MetaInfo();
                metaInfo.setId(id);
                metaInfo.setModelType(modelType);
                metaInfo.setBizAppId(bizAppId);
                // If several rows share a number, the last one read wins.
                metaInfoMap.put(number, metaInfo);
            }
            return null;
        });
        SqlBuilder sqlBuilder = new SqlBuilder();
        // The second query loads only the existing "_J" rows of the numbers from the first query,
        // keyed by their locale id.
        sqlBuilder.append("select flocaleid, fnumber, fdata from ")
                .append(tableName + "_L")
                .append(" where ")
                .appendIn("fnumber", numbers)
                .append(" and ")
                .appendIn("flocaleid", getJsonLangs());
        DB.query(DBRoute.meta, sqlBuilder, rs -> {
            while (rs.next()) {
                String number = rs.getString("fnumber");
                String data = rs.getString("fdata");
                String localeId = rs.getString("flocaleid");
                MetaInfo metaInfo = metaInfoMap.get(number);
                // Language rows whose number was not found by the first query are ignored.
                if (metaInfo != null) {
                    metaInfo.getJsonData().setItem(localeId, data);
                }
            }
            return null;
        });
        return metaInfoMap;
    }

    /**
     * Builds the same "_J" locale ids as cleanPrintMetaJsonDirtyData, used to select the JSON
     * rows.
     */
    private List<Object> getJsonLangs() {
        List<Object> langJ = new ArrayList<>(10);
        targetLang.forEach(lang -> {
            langJ.add(lang + "_J");
        });
        return langJ;
    }

}
