/*
 * Reads the stored design metadata of the forms whose numbers are given and extracts, for one
 * language, the translatable property entries of each form and, when the form shares its id with
 * an entity, of that entity too. The caller runs analysisMultiLang, which first fills the
 * delete/insert SQL templates and then looks up each number's id, inheritance path and model type
 * in t_meta_formdesign. One task per number then runs on a shared pool of ten threads, and the
 * caller waits for all of them. Each task adds one MultiLangInfo or one ErrorInfo to thread-safe
 * lists, which the getters return as live lists after the run.
 */
package kd.bos.service.metadata.multilangapi.service;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.clr.DataEntityType;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.SqlBuilder;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.multilang.DifferenceExtractionEntryBuilder;
import kd.bos.metadata.dao.multilang.LocalDetailItem;
import kd.bos.metadata.dao.multilang.MetaDataXmlReader;
import kd.bos.metadata.dao.multilang.MetaNode;
import kd.bos.metadata.dao.multilang.MetaTree;
import kd.bos.metadata.dao.multilang.MultiLangInfo;
import kd.bos.metadata.dao.multilang.PropertyDesc;
import kd.bos.metadata.dao.multilang.SqlParam;
import kd.bos.metadata.entity.DesignEntityMeta;
import kd.bos.metadata.form.DesignFormMeta;
import kd.bos.service.metadata.multilangapi.model.MetaInfo;
import kd.bos.service.metadata.multilangapi.result.ErrorInfo;
import kd.bos.service.metadata.multilangapi.result.SqlStruct;
import kd.bos.threads.ThreadPools;

public class MultiLangAnalysis {

    
    private static final Log log = LogFactory.getLog(MultiLangAnalysis.class);
    
    /**
     * Static, so every instance shares the same ten threads; tasks from concurrent analyses queue
     * behind one another.
     */
    private static final ExecutorService es;
    
    /**
     * Joined to the converted node id to form the resource id of the name entry, for example
     * "abc.Name".
     */
    private static final String NAME_PROP_NAME = "Name";
    
    private static final String FORM_NAME_ID = "FormMetadata.Name";
    
    private static final String ENTITY_NAME_ID = "EntityMetadata.Name";
    
    static {
        es = ThreadPools.newExecutorService("MultiLangDifferentialLoadPool", 10);
    }

    /**
     * Each entry becomes one pool task, so a duplicated number is analysed twice and yields two
     * results.
     */
    private final List<String> numberList;
    
    private final List<String> langList;
    
    /**
     * Filled in the order tasks finish, not the order of numberList.
     */
    private final List<MultiLangInfo> metaMultiLangInfo;

    private final List<ErrorInfo> error;
    
    /**
     * Only written by buildSqlStruct before any task starts, so a plain HashMap is enough here.
     */
    private final Map<String, SqlStruct> sqlStructMap;
    
    /**
     * Passed to getRes to filter the extracted entries; the constructor always replaces this
     * initial value.
     */
    private String filterLang = "zh_CN";

    public List<MultiLangInfo> getMetaMultiLangInfo() {
        return metaMultiLangInfo;
    }

    public List<ErrorInfo> getError() {
        return error;
    }

    public Map<String, SqlStruct> getSqlStructMap() {
        return sqlStructMap;
    }

    public MultiLangAnalysis(List<String> numberList, String lang, String filterLang) {
        this.numberList =  numberList;
        // The readers and ensureNameItem only ever see this single language.
        langList = Collections.singletonList(lang);
        // 多线程并发写入，需线程安全
        metaMultiLangInfo = Collections.synchronizedList(new ArrayList<>(10));
        error = Collections.synchronizedList(new ArrayList<>(10));
        sqlStructMap = new HashMap<>(16);
        this.filterLang = filterLang;
    }

    /**
     * The SQL templates are built first so they exist even when every task fails.
     */
    public void analysisMultiLang() {
        buildSqlStruct();
        analysisMultiLangInfo();
    }

    private void analysisMultiLangInfo() {

        List<Future<?>> futureList = new ArrayList<>(numberList.size());
        // Keyed by form number; numbers missing from the table are simply absent and fail later
        // inside their task.
        Map<String, MetaInfo> formInfo = buildFormMetaInfo();
        // 获取所有继承路径下的表单
        List<Object> ids = getFormIdList(formInfo);
        // One batch query resolves every ancestor id on every path to its number, instead of one
        // query per form.
        Map<String, String> numberMap = buildIdNumberMapping(ids);
        for (String number : numberList) {
            // The task captures formInfo and numberMap read-only and writes only to the
            // synchronized lists.
            Future<?> submit = es.submit(() -> {
                try {
                    MetaInfo metaInfo = formInfo.get(number);
                    if (metaInfo == null) {
                        // Caught by the catch below, so an unknown number is recorded in error
                        // instead of stopping the other tasks.
                        throw new KDBizException("number not exists");
                    }
                    String formId = metaInfo.getId();
                    DataEntityType dataEntityType = (DataEntityType) OrmUtils.getDataEntityType(DesignFormMeta.class);
                    MetaDataXmlReader reader = new MetaDataXmlReader(formId, dataEntityType, langList);
                    reader.readData();
                    MetaTree formMetaTree = reader.getMetaTree();
                    Map<String, String> inheritPathMapping = getInheritPath(metaInfo.getInheritPath(), numberMap);
                    // The tree is stamped with the requested number, which later becomes the key
                    // of the MultiLangInfo.
                    formMetaTree.getMetaNode().setNumber(number);
                    MetaTree entityMetaTree = null;
                    // 若表单 id 与 实体 id 一致
                    if (formId.equals(metaInfo.getEntityId())) {
                        dataEntityType = (DataEntityType) OrmUtils.getDataEntityType(DesignEntityMeta.class);
                        reader = new MetaDataXmlReader(formId, dataEntityType, langList);
                        reader.readData();
                        entityMetaTree = reader.getMetaTree();
                    }
                    analysisMultiLangProperty(formMetaTree, entityMetaTree, metaInfo, inheritPathMapping);
                } catch (Throwable e) {
                    ErrorInfo errorInfo = new ErrorInfo(number, e.getMessage());
                    error.add(errorInfo);
                    log.error("analysis formId {} error", number, e);
                }
            });
            futureList.add(submit);
        }
        for (Future<?> future : futureList) {
            try {
                // Each future gets its own 120-minute limit, so the total wait can exceed that;
                // timeouts and interruptions are only logged and add nothing to error.
                future.get(120L, TimeUnit.MINUTES);
            } catch (ExecutionException | TimeoutException | InterruptedException e) {
                log.error("analysisMultiLangInfo error", e);
            }
        }
    }

    /**
     * Keeps path order through LinkedHashMap and skips blank segments, so "a,,b" gives {a→number
     * of a, b→number of b}; an id missing from idMapping maps to null.
     */
    private Map<String, String> getInheritPath(String inheritPath, Map<String, String> idMapping) {
        if (StringUtils.isBlank(inheritPath)) {
            return new LinkedHashMap<>(16);
        }
        String[] split = inheritPath.split(",");
        Map<String, String> inheritPathMapping = new LinkedHashMap<>(16);
        for (String id : split) {
            if (StringUtils.isNotBlank(id)) {
                inheritPathMapping.put(id, idMapping.get(id));
            }
        }
        return inheritPathMapping;
    }

    /**
     * 从表单map中获取所有出现过的表单的id列表(继承路径下)
     */
    private List<Object> getFormIdList(Map<String, MetaInfo> formInfo) {
        // The set removes ids shared by several forms; order is lost, which is harmless because
        // the list only feeds an IN clause.
        Set<String> idSet = new HashSet<>(formInfo.size());
        for (Map.Entry<String, MetaInfo> entry : formInfo.entrySet()) {
            String inheritPath = entry.getValue().getInheritPath();
            if (StringUtils.isBlank(inheritPath)) {
                continue;
            }
            String[] split = inheritPath.split(",");
            for (String id : split) {
                if (StringUtils.isNotBlank(id)) {
                    idSet.add(id);
                }
            }
        }
        return new ArrayList<>(idSet);
    }

    private Map<String, MetaInfo> buildFormMetaInfo() {
        SqlBuilder sqlBuilder = new SqlBuilder();

        sqlBuilder.append("select fid,fentityid,fnumber,finheritpath,fmodeltype from t_meta_formdesign where ");
        // Rows come back only for numbers that exist in t_meta_formdesign.
        sqlBuilder.appendIn("fnumber", numberList.toArray());

        return DB.query(DBRoute.meta, sqlBuilder, rs -> {
            Map<String, MetaInfo> map = new HashMap<>(16);
            while (rs.next()) {
                String number = rs.getString("fnumber");
                String id = rs.getString("fid");
                String inheritPath = rs.getString("finheritpath");
                String entityId = rs.getString("fentityid");
                String modelType = rs.getString("fmodeltype");
                MetaInfo metaInfo = new MetaInfo();
                metaInfo.setId(id);
                metaInfo.setInheritPath(inheritPath);
                metaInfo.setEntityId(entityId);
                metaInfo.setModelType(modelType);
                metaInfo.setNumber(number);
                // If two rows share a number, the later row overwrites the earlier one.
                map.put(number, metaInfo);
            }
            return map;
        });
    }

    private Map<String, String> buildIdNumberMapping(List<Object> ids) {
        // Skips the query when no form has an inheritance path, as an empty IN list would not form
        // valid SQL.
        if (ids.isEmpty()) {
            return Collections.emptyMap();
        }
        SqlBuilder builder = new SqlBuilder();
        builder.append("select fid,fnumber from t_meta_formdesign where ");
        builder.appendIn("fid", ids);
        return DB.query(DBRoute.meta, builder, new ResultSetHandler<Map<String, String>>() {
            @Override
            public Map<String, String> handle(ResultSet resultSet) throws SQLException {
                Map<String, String> map = new HashMap<>(16);
                while (resultSet.next()) {
                    map.put(resultSet.getString("fid"), resultSet.getString("fnumber"));
                }
                return map;
            }
        });
    }

    /**
     * 解析表单及实体的多语言属性
     */
    private void analysisMultiLangProperty(MetaTree formMetaTree, MetaTree entityMetaTree, MetaInfo metaInfo, Map<String, String> inheritPathMapping) {
        MetaNode formMetaNode = formMetaTree.getMetaNode();
        String modelType = metaInfo.getModelType();
        // 处理表单数据
        DifferenceExtractionEntryBuilder builder = new DifferenceExtractionEntryBuilder(formMetaNode, formMetaNode.getId(), modelType);
        builder.build();
        List<PropertyDesc> propertyDescList = builder.getPropertyDescList();
        List<LocalDetailItem> detailItems = builder.getRes(propertyDescList, filterLang);
        // Runs after extraction so that a name entry is added only when extraction did not already
        // produce one.
        ensureNameItem(detailItems, formMetaNode, true);
        MultiLangInfo multiLangInfo = new MultiLangInfo(formMetaNode.getNumber());
        multiLangInfo.setInheritPath(inheritPathMapping);
        multiLangInfo.setName(formMetaNode.getName());
        // The id is made safe for use in resource ids; see replaceId.
        multiLangInfo.setId(replaceId(formMetaNode.getId()));
        multiLangInfo.setForm(detailItems);
        // 处理实体数据
        MetaNode entityMetaNode = null;
        if (entityMetaTree != null) {
            entityMetaNode = entityMetaTree.getMetaNode();
            // A blank model type on the entity node falls back to the form's model type.
            String entityModelType = (StringUtils.isNotBlank(entityMetaNode.getModelType())) ? entityMetaNode.getModelType() : modelType;
            builder = new DifferenceExtractionEntryBuilder(entityMetaNode, entityMetaNode.getId(), entityModelType);
            builder.build();
            List<PropertyDesc> entityPropertyDescList = builder.getPropertyDescList();
            List<LocalDetailItem> entityItems = builder.getRes(entityPropertyDescList, filterLang);
            ensureNameItem(entityItems, entityMetaNode, false);
            multiLangInfo.setEntity(entityItems);
        }
        // The map holds "form", plus "entity" only when entity metadata was read, matching the
        // keys of sqlStructMap.
        multiLangInfo.setSqlParam(getSqlParamMap(metaInfo, formMetaNode, entityMetaNode));
        metaMultiLangInfo.add(multiLangInfo);
    }

    /**
     * Replacements run in order: for "ab+c/d=", "=" first gives "ab+c/d_", then "+" gives
     * "ab_1_c/d_", then "/" gives "ab_1_c_2_d_".
     */
    private String replaceId(String id) {
        return id.replace("=", "_").replace("+", "_1_").replace("/", "_2_");
    }
    
    private void ensureNameItem(List<LocalDetailItem> detailItems, MetaNode metaNode, boolean isForm) {
        Map<String, String> nameMap = metaNode.getName();
        // With no name on the node there is nothing to add.
        if (nameMap == null || nameMap.isEmpty()) {
            return;
        }
        String nameResId = replaceId(metaNode.getId()) + "." + NAME_PROP_NAME;
        // An entry whose resource id already ends in ".Name" for this node blocks a duplicate.
        for (LocalDetailItem item : detailItems) {
            if (nameResId.equals(item.getResid())) {
                return;
            }
        }
        LocaleString nameValue = new LocaleString();
        // Blank values are dropped; if every language is blank no entry is added.
        for (String lang : langList) {
            String val = nameMap.get(lang);
            if (StringUtils.isNotBlank(val)) {
                nameValue.put(lang, val);
            }
        }
        if (nameValue.isEmpty()) {
            return;
        }
        LocalDetailItem nameItem = new LocalDetailItem();
        nameItem.setPropname(NAME_PROP_NAME);
        nameItem.setResid(nameResId);
        nameItem.setId(isForm? FORM_NAME_ID: ENTITY_NAME_ID);
        nameItem.setValue(nameValue);
        // Inserted at index 0 so the name comes first among the entries.
        detailItems.add(0, nameItem);
    }

    private Map<String, SqlParam> getSqlParamMap(MetaInfo metaInfo, MetaNode metaNode, MetaNode entityNode) {
        Map<String, SqlParam> sqlParamMap = new HashMap<>(4);
        sqlParamMap.put("form", buildSqlParam(metaInfo, metaNode, true));
        if (entityNode != null) {
            sqlParamMap.put("entity", buildSqlParam(metaInfo, metaNode, false));
        }
        return sqlParamMap;
    }

    private SqlParam buildSqlParam(MetaInfo metaInfo, MetaNode metaNode, boolean isForm) {
        SqlParam sqlParam = new SqlParam();
        // The delete key holds only fid, while the delete templates also bind flocaleid.
        Map<String, Object> delParams = new HashMap<>(8);
        // Both form and entity params use the form id from MetaInfo, which equals the entity id
        // whenever entity params are built.
        delParams.put("fid", metaInfo.getId());
        sqlParam.setDelParams(delParams);
        Map<String, Object> insParams = new HashMap<>(16);
        insParams.put("fnumber", metaInfo.getNumber());
        insParams.put("fid", metaInfo.getId());
        String dataXml;
        if (isForm) {
            // Print models get a PrintMetadata root and other forms a FormMetadata root; entities
            // get EntityMetadata, so fdata holds an empty document of the matching kind.
            dataXml = "PrintModel".equals(metaInfo.getModelType())? "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
                    "\n" +
                    "<PrintMetadata/>": "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
                    "\n" +
                    "<FormMetadata/>";
        } else {
            dataXml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
                    "\n" +
                    "<EntityMetadata/>";
        }
        insParams.put("fdata", dataXml);
        sqlParam.setInsParams(insParams);
        return sqlParam;
    }
    private void buildSqlStruct() {
        SqlStruct formSqlStruct = new SqlStruct();
        // Delete then insert per id and locale replaces the stored language row.
        formSqlStruct.setDeleteSql("delete from t_meta_formdesign_l where fid = ? and flocaleid = ?");

        formSqlStruct.setInsertSql("insert into t_meta_formdesign_l(fpkid,fnumber,fid,flocaleid,fname,fdata,fversion) values(?,?,?,?,?,?,?)");
        // Column names follow the order of the seven placeholders in the insert, fversion last;
        // the entity template has six and no fversion.
        formSqlStruct.setColumns(Arrays.asList("fpkid","fnumber","fid","flocaleid","fname","fdata","fversion"));
        formSqlStruct.setDelColumns(Arrays.asList("fid","flocaleid"));
        
        SqlStruct entitySqlStruct = new SqlStruct();
        entitySqlStruct.setDeleteSql("delete from t_meta_entitydesign_l where fid = ? and flocaleid = ?");
        entitySqlStruct.setInsertSql("insert into t_meta_entitydesign_l(fpkid,fnumber,fid,flocaleid,fname,fdata) values(?,?,?,?,?,?)");
        entitySqlStruct.setColumns(Arrays.asList("fpkid","fnumber","fid","flocaleid","fname","fdata"));
        entitySqlStruct.setDelColumns(Arrays.asList("fid","flocaleid"));
        sqlStructMap.put("form", formSqlStruct);
        sqlStructMap.put("entity", entitySqlStruct);
    }
}
