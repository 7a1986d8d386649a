/*
 * Applies translated text from a web API request to a form's or print template's stored metadata.
 * doCustomService lets only super or admin users through. It reads the request's target languages,
 * flags and version into instance fields, optionally gunzips the locale list, and groups the items
 * under "form" or the entity key. updateLocaleMeta reads the metadata, prefixes each item key with
 * the resource bundle name, and writes the values in through LangWriter. It then either saves the
 * whole metadata or saves only the per-language design rows for the target languages. The helper
 * methods read the fields that doCustomService sets, so they depend on it running first in the
 * same call.
 */
package kd.bos.service.metadata;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.AbstractDesignMeta;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.DesignMetaL;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.dao.MetadataSerializer;
import kd.bos.metadata.dao.MetadataWriter;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.PrintMetadata;
import kd.bos.metadata.lang.LangWriter;
import kd.bos.service.metadata.util.GzipUtils;
import kd.bos.service.metadata.util.MultiParam;
import kd.bos.service.metadata.util.MultilingualTranslationUtil;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 在线多语
 */
public class MultiLangMetadataUpdate implements IBillWebApiPlugin {

    // LOG
    private static final Log log = LogFactory.getLog(MultiLangMetadataUpdate.class);

    /**
     * Key in localeItemMap for every locale list whose "type" is anything other than "form".
     */
    private static final String ENTITY = "entity";

    /**
     * Replaced in convertTo for each metadata's model type; restoreLang reads its binder, so
     * convertTo must set it before restoreLang runs.
     */
    private MetadataSerializer serializer;
    // target language
    private List<String> tlangs;
    private String slang = "zh_CN";

    /**
     * Kept only so the error log in doCustomService can name the form being updated.
     */
    private String curFormId = "";
    /**
     * Passed to MultilingualTranslationUtil.readMeta when the form, entity or print metadata is
     * loaded.
     */
    private boolean ignoreDirtyLocale = true;

    // true即为关闭多语子项覆盖，不会每次都重建多语子项字典
    private Boolean cancelRebuild = Boolean.FALSE;

    /**
     * Sent to the locale metadata writer through MultiParam; keeps its previous value (initially
     * 0) when a request has no version.
     */
    private Long version = 0L;

    /**
     * Writes the locale items into meta in place and returns the same object; the serializer is
     * switched first so the binder matches this metadata's model type.
     */
    private AbstractMetadata convertTo(AbstractMetadata meta, List<Map<String, Map<String, Object>>> localeItemMap){

        String modelType = meta.getModelType();
        serializer = new MetadataSerializer(modelType);
        restoreLang(meta, localeItemMap);
        return meta;
    }

    /**
     * 检测是否有权限，检测是否是管理员
     */
    private boolean checkUserPerm(){
        long userId = RequestContext.get().getCurrUserId();
        // Either flag grants access; any other user is rejected before the request is parsed.
        return PermissionServiceHelper.isSuperUser(userId) || PermissionServiceHelper.isAdminUser(userId);
    }


    @Override
    public ApiResult doCustomService(Map<String, Object> localeDataMap) {
        try {
            if (!this.checkUserPerm()) {
                // Returns before anything is read or written, so a rejected call leaves the
                // metadata untouched.
                return ApiResult.fail("-1", "permission error");
            }

            String formId = (String)localeDataMap.get("id");
            this.tlangs = (List)localeDataMap.get("tlangs");
            // A missing flag gives String.valueOf(null) = "null", which parses to false, so by
            // default the full rebuild path runs.
            this.cancelRebuild = Boolean.parseBoolean(String.valueOf(localeDataMap.get("cancelRebuild")));
            // Defaults to "true" when absent; any value other than a case-insensitive "true" turns
            // it off.
            this.ignoreDirtyLocale = Boolean.parseBoolean(String.valueOf(localeDataMap.getOrDefault("ignoreDirtyLocale", "true")));
            if (localeDataMap.get("version") != null) {
                this.version = Long.parseLong(String.valueOf(localeDataMap.get("version")));
            }

            // A missing value also gives "null" and so false; it is unboxed in the if below.
            Boolean isEncrypt = Boolean.valueOf(String.valueOf(localeDataMap.get("isEncrypt")));

            // With no target languages, only "en_US" is written.
            if (this.tlangs == null || this.tlangs.isEmpty()) {
                this.tlangs = new ArrayList<>();
                //默认就写入一个英文
                this.tlangs.add("en_US");
            }

            this.curFormId = formId;

            //根据number获取id
            String id = MetadataDao.getIdByNumber(formId, MetaCategory.Form);

            //详细日志也把原文一起打出来了
            log.info("begin update localevalue , formid = " + formId + ",data :" + SerializationUtils.toJsonString(localeDataMap));

            List<Map<String, Object>> list = null;
            // When the flag is set, localeList is a gzip-compressed string that is inflated as
            // utf-8 JSON text and parsed into the same list shape as the plain branch.
            if (isEncrypt){
                list = (List<Map<String, Object>>) SerializationUtils.fromJsonString((GzipUtils.uncompress(localeDataMap.get("localeList").toString(),"utf-8")), List.class);
            }else {
                list = (List<Map<String, Object>>) localeDataMap.get("localeList");
            }

            // Each entry of type "form" goes under "form", and every other type goes under the
            // entity key. A later entry of the same type replaces an earlier one. An entry without
            // "type" throws and ends up in the catch below.
            Map<String, Object> localeItemMap = new HashMap<>();
            for (Map<String, Object> locales : list) {
                Map<String, Object> localeItems = (Map<String, Object>) locales.get("data");
                if (locales.get("type").toString().equals("form")){
                    localeItemMap.put("form", localeItems);
                }else {
                    localeItemMap.put(ENTITY, localeItems);
                }
            }

            // Uses the id looked up from the form number, not the number passed in the request.
            this.updateLocaleMeta(id, localeItemMap);
        } catch (Exception e) {
            // Every failure, including casts and parsing, is logged and turned into a failed
            // ApiResult, so nothing propagates to the caller.
            log.error("apply localevalue fail, formId : {}, data : {}, 更新多语言词条失败：{}",  this.curFormId, SerializationUtils.toJsonString(localeDataMap), e.getMessage());
            return ApiResult.fail(String.format(ResManager.loadKDString("更新多语言词条失败%s", "MultiLangMetadataUpdate_0", "bos-mservice-form"), e.getMessage()));
        }
        return ApiResult.success(ResManager.loadKDString("更新多语言词条成功", "MultiLangMetadataUpdate_1", "bos-mservice-form"));
    }

    /**
     * restoreLang 恢复多语
     */
    private void restoreLang(AbstractMetadata metadata, List<Map<String, Map<String, Object>>> localeItems) {
        LangWriter writer = new LangWriter(this.serializer.getBinder(), metadata, localeItems);
        writer.setLoaceValue(this.tlangs);
    }

    /**
     * 读取元数据
     */
    private AbstractMetadata readMeta(String id, MetaCategory category) {
        return MultilingualTranslationUtil.readMeta(id,category,this.ignoreDirtyLocale);
    }

    /**
     * 更新多语言词条信息
     */
    public void updateLocaleMeta(String id, Map<String, Object> localeItemMap) {
        // Always read under the Form category. Only FormMetadata and PrintMetadata are handled;
        // any other result is ignored without error.
        AbstractMetadata abstractMetadata = this.readMeta(id, MetaCategory.Form);
        if (abstractMetadata instanceof FormMetadata) {
            FormMetadata formMetaData = (FormMetadata) abstractMetadata;
            //先读实体并绑定到表单
            if (StringUtils.isNotBlank(MetadataDao.getEntityNumberById(id))) {
                EntityMetadata entityMetaData = (EntityMetadata) this.readMeta(id, MetaCategory.Entity);
                // Binding the entity lets the entity branch below write its items and lets both
                // objects be saved together.
                formMetaData.bindEntityMetadata(entityMetaData);
            }

            // The resource bundle name becomes the prefix of every item key built below.
            String appNumber = abstractMetadata.getResBundleName();
            // 更新表单的多语言
            if (localeItemMap.get("form") != null) {
                List<Map<String, Map<String, Object>>> items = new ArrayList<>();
                Map<String, Map<String, Object>> itemdatas = (Map<String, Map<String, Object>>) localeItemMap.get("form");
                this.buildLocaleItem(appNumber, itemdatas, items);
                this.convertTo(formMetaData, items);
            }

            // 更新实体的多语言
            if (formMetaData.getId().equals(formMetaData.getEntityId()) && localeItemMap.get(ENTITY) != null && formMetaData.getEntityMetadata() != null) {
                // Entity items are applied only when the form's id equals its entity id and an
                // entity was bound above; otherwise they are dropped.
                List<Map<String, Map<String, Object>>> items = new ArrayList<>();
                Map<String, Map<String, Object>> itemdatas = (Map<String, Map<String, Object>>) localeItemMap.get(ENTITY);
                this.buildLocaleItem(appNumber, itemdatas, items);
                this.convertTo(formMetaData.getEntityMetadata(), items);
            }

            // The writer receives the version and target languages, so the save is limited by
            // them.
            MultiParam param = new MultiParam(this.version, this.tlangs);
            MetadataWriter writer = MultilingualTranslationUtil.getLocaleMetadataWriter(param, formMetaData.getModelType());

            // 转换为存储用的多语言字典
            if (!cancelRebuild) {
                // The full save writes the form together with its entity when one is bound.
                if (formMetaData.getEntityMetadata() != null)
                    writer.save(new AbstractMetadata[]{formMetaData, formMetaData.getEntityMetadata()});
                else
                    writer.save(new AbstractMetadata[]{formMetaData});
            } else {
                // With rebuild cancelled, the metadata is only converted to design rows, and
                // saveDesignToDB stores just the rows for the target languages. When no entity is
                // bound, abstractMetadata is the same object as formMetaData.
                List<AbstractDesignMeta> designeMetas = new ArrayList<>(2);
                if (formMetaData.getEntityMetadata() != null) {
                    designeMetas.addAll(writer.convertToDesignMeta(new AbstractMetadata[]{formMetaData,
                            formMetaData.getEntityMetadata()}));
                }
                else {
                    designeMetas.addAll(writer.convertToDesignMeta(new AbstractMetadata[]{abstractMetadata}));
                }
                for (AbstractDesignMeta dmeta : designeMetas) {
                    saveDesignToDB(writer,dmeta);
                }
                // The rows were written directly, so the cached language resources for this form
                // and app are cleared.
                MetadataDao.clearLangResourceCache(formMetaData.getId(), formMetaData.getBizappId());
            }
        }
        else if (abstractMetadata instanceof PrintMetadata) {
            PrintMetadata printMetaData = (PrintMetadata) abstractMetadata;
            String appNumber = abstractMetadata.getResBundleName();
            // 更新表单的多语言
            if (localeItemMap.get("form") != null) {
                List<Map<String, Map<String, Object>>> items = new ArrayList<>();
                Map<String, Map<String, Object>> itemdatas = (Map<String, Map<String, Object>>) localeItemMap.get("form");
                this.buildPrintLocaleItem(appNumber, itemdatas, items);
                this.convertTo(printMetaData, items);
            }

            // Print templates use a plain MetadataWriter built from the model type alone, without
            // the MultiParam of the form branch.
            MetadataWriter writer = new MetadataWriter(printMetaData.getModelType());
            // 转换为存储用的多语言字典
            if (!cancelRebuild) {
                writer.save(new AbstractMetadata[]{printMetaData});
            } else {
                List<AbstractDesignMeta> designeMetas = writer.convertToDesignMeta(new AbstractMetadata[]{printMetaData});
                for (AbstractDesignMeta dmeta : designeMetas) {
                    saveDesignToDB(writer,dmeta);
                }
            }
        }
    }

    /**
     * Only DesignMetaL rows whose locale id matches a target language, ignoring case, are stored;
     * each is deleted and then saved again. Other design rows are skipped. A language listed twice
     * repeats the delete and save for the same row.
     */
    private void saveDesignToDB(MetadataWriter writer,AbstractDesignMeta dmeta) {
        if (dmeta instanceof DesignMetaL) {
            for(String lan : tlangs) {
                if (lan.equalsIgnoreCase(((DesignMetaL)dmeta).getLocaleId())) {
                    MetadataWriter.delFormMetadataLang((DesignMetaL)dmeta);
                    writer.saveDesignMeta(dmeta);
                }
            }
        }
    }


    /**
     * Each entry becomes its own single-entry map keyed "bundle.key". For example, bundle "fi" and
     * key "billno" give "fi.billno", and a null bundle gives "bos.billno".
     */
    private void buildLocaleItem(String baseName, Map<String, Map<String, Object>> itemdatas, List<Map<String, Map<String, Object>>> items) {
        if (baseName == null) {
            baseName = "bos";
        }

        for (Map.Entry<String, Map<String, Object>> item : itemdatas.entrySet()) {
            Map<String, Map<String, Object>> map = new HashMap();
            map.put(baseName + "." + item.getKey(), item.getValue());
            items.add(map);
        }
    }

    /**
     * 打印模板的词条key，没有应用编码时不加前缀
     */
    private void buildPrintLocaleItem(String baseName, Map<String, Map<String, Object>> itemdatas, List<Map<String, Map<String, Object>>> items) {

        // Same shape as buildLocaleItem, but a null bundle leaves the key unchanged, so "billno"
        // stays "billno".
        for (Map.Entry<String, Map<String, Object>> item : itemdatas.entrySet()) {
            Map<String, Map<String, Object>> map = new HashMap();
            if (baseName == null) {
                map.put(item.getKey(), item.getValue());
            } else {
                map.put(baseName + "." + item.getKey(), item.getValue());
            }
            items.add(map);
        }
    }
}
