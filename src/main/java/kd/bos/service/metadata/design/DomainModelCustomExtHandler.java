/*
 * Adjusts a domain-model tree, already parsed into maps and lists, before the designer shows it.
 * Both entry points walk Categories, then ElementTypes, then Properties, and change the maps in
 * place. extHandler runs only for MODEL_TYPES and stamps a LockType on each property whose
 * extension lock type from ExtensibleDao is anything other than the default.
 * rewriteCustomDesignerPropertyGroup hides some categories and element types for MODEL_TYPES and
 * moves selected properties of any model type into group "2".
 */
package kd.bos.service.metadata.design;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.metadata.extensible.ExtLockTypeEnum;
import kd.bos.metadata.extensible.ExtensibleDao;

/**
 * 自定义拓展项 设计态处理类
 * 用于解析领域模型，将自定义拓展项添加到相应属性上
 */
public class DomainModelCustomExtHandler {

    /**
     * 领域模型JSON键名
     */
    private static final String KEY_CATEGORIES = "Categories";
    private static final String KEY_ELEMENTS_TYPE = "ElementTypes";
    private static final String KEY_PROPERTIES = "Properties";
    private static final String KEY_PROPERTY_NAME = "PropertyName";
    private static final String KEY_ID = "Id";

    /**
     * 领域模型设计树进行过滤的模型类型
     */
    private static final Set<String> MODEL_TYPES = new HashSet<>(Arrays.asList("BillFormModel",
            "BaseFormModel", "BillListCardViewModel", "MobileBillFormModel", "MobileListModel"));

    /**
     * 需要隐藏的领域模型元素类型
     */
    private static final Set<String> HIDDEN_ELEMENT_TYPES = new HashSet<>(Arrays.asList("EntryEntity",
            "SubEntryEntity", "TreeEntryEntity", "TreeSubEntryEntity"));

    /**
     * 重组分组时忽略的属性
     */
    private static final Set<String> IGNORED_PROPERTIES = new HashSet<>(Arrays.asList("Language",
            "ClientRules", "_Type_", "Operations", "NetworkControl", "PermissionItems", "PermissionControl"));

    // 需要重组的分组
    private static final Set<String> SPECIAL_GROUPS = new HashSet<>(Arrays.asList("13", "14"));
    // 需要重组的属性名称
    private static final Set<String> SPECIAL_PROPERTIES = new HashSet<>(Arrays.asList("BusinessControl", "BatchFeaturesEdit", "Plugins"));

    private static final Set<String> SPECIAL_ELEMENT  = new HashSet<>(Arrays.asList("BillEntity", "BaseEntity"));

    /**
     * 设计树处理：为属性标注扩展锁定类型
     */
    public static void extHandler(Map<String, Object> modelMap, String modelType) {

        // 判断是否为处理范围
        if (!MODEL_TYPES.contains(modelType)) {
            return;
        }

        // Only the Categories entry is processed; each category must be a map, or the cast throws
        // ClassCastException.
        for (Map.Entry<String, Object> kv : modelMap.entrySet()) {
            if (kv.getKey().equals(KEY_CATEGORIES)) {
                List<Object> categoryList = (List<Object>) kv.getValue();
                for (Object category : categoryList) {
                    Map<String, Object> categoryMap = (Map<String, Object>) category;
                    getExtLockTypeByJson(categoryMap, modelType);
                }
            }
        }
    }

    /**
     * 重组分组信息，并隐藏部分功能区与元素
     */
    static void rewriteCustomDesignerPropertyGroup(String modelType, Map<String, Object> domain) {
        // There is no model-type guard here: hiding is limited to MODEL_TYPES, but the regrouping
        // below applies to every model type.
        for (Map.Entry<String, Object> kv : domain.entrySet()) {
            if (kv.getKey().equals(KEY_CATEGORIES)) {
                List<Object> categoryList = (List<Object>) kv.getValue();
                for (Object category : categoryList) {
                    Map<String, Object> categoryMap = (Map<String, Object>) category;
                    // 共性基类隐藏功能区
                    String categoryId = (String) categoryMap.get(KEY_ID);
                    // Hides the CommonField and BusinessField categories as whole categories;
                    // their element types are still processed below.
                    if (MODEL_TYPES.contains(modelType) && ("CommonField".equals(categoryId) || "BusinessField".equals(categoryId))) {
                        // Categories 定义项
                        categoryMap.put("Visible", false);
                    }

                    // Every category must carry an ElementTypes list; a missing list makes the
                    // loop throw a NullPointerException.
                    List<Map<String, Object>> elementTypeList = (List<Map<String, Object>>) categoryMap.get(KEY_ELEMENTS_TYPE);
                    for (Map<String, Object> elementTypeMap : elementTypeList) {
                        // 需要隐藏的领域模型元素
                        String elementTypeId = (String) elementTypeMap.get(KEY_ID);
                        if (MODEL_TYPES.contains(modelType) && HIDDEN_ELEMENT_TYPES.contains(elementTypeId)) {
                            elementTypeMap.put("Visible", false);
                        }
                        List<Map<String, Object>> propertyList = (List<Map<String, Object>>) elementTypeMap.get(KEY_PROPERTIES);
                        if (propertyList == null) {
                            continue;
                        }

                        for (Map<String, Object> propertyMap : propertyList) {
                            // A property without a GroupId counts as group "2", so it can only
                            // move if its name is special.
                            String groupId = String.valueOf(propertyMap.getOrDefault("GroupId", "2"));
                            String propertyName = String.valueOf(propertyMap.get(KEY_PROPERTY_NAME));

                            // Example: "Plugins" in group "5" moves to "2"; "Language" in group
                            // "13" is skipped because ignored names win; "Caption" in group "7" is
                            // skipped as neither special group nor special name.
                            if (IGNORED_PROPERTIES.contains(propertyName) || (!SPECIAL_GROUPS.contains(groupId) && !SPECIAL_PROPERTIES.contains(propertyName))) {
                                continue;
                            }
                            propertyMap.put("GroupId", "2");
                            // Name is placed first in group "2", but only when Name itself was in
                            // group "13" or "14".
                            if ("Name".equals(propertyName)){
                                propertyMap.put("GroupSubSeq", 1);
                            }
                        }
                    }
                }
            }
        }
    }


    /**
     * 根据领域模型获取拓展项锁定类型并写入属性
     */
    private static void getExtLockTypeByJson(Map<String, Object> categoryMap, String modelType) {

        // 遍历元素类型
        List<Object> elementTypeList = (List<Object>) categoryMap.get(KEY_ELEMENTS_TYPE);
        // Element types without a Properties list are skipped; a category without ElementTypes
        // makes this loop throw a NullPointerException.
        for (Object value : elementTypeList) {
            Map<String, Object> elementTypeMap = (Map<String, Object>) value;

            String elementName = (String) elementTypeMap.get(KEY_ID);
            String ownerTypeId = (String) elementTypeMap.get("OwnerTypeId");

            // 属性对象解析与识别判断
            List<Object> propertyList = (List<Object>) elementTypeMap.get(KEY_PROPERTIES);
            if (propertyList == null) {
                continue;
            }

            // 遍历目前属性列表
            for (Object o : propertyList) {
                Map<String, Object> property = (Map<String, Object>) o;

                String propertyName = (String) property.get(KEY_PROPERTY_NAME);
                // 分录实体-实体名属性，不返回action
                if (("EntryEntity".equals(elementName) || "EntryEntity".equals(ownerTypeId)) && "TableName".equals(propertyName)) {
                    property.remove("Action");
                }

                // The lookup is keyed by "Field", the model type, the element type id and the
                // property name.
                ExtLockTypeEnum lockTypeEnum = ExtensibleDao.getCommonExtLockType("Field",
                        modelType, elementName, propertyName);

                // 不是锁定情况，跳过
                if (lockTypeEnum == null || lockTypeEnum == ExtLockTypeEnum.defaults) {
                    // A null or default lock type adds no LockType key, so the property stays as
                    // it was.
                    continue;
                }

                // The enum constant's name is stored as a string so the tree stays plain JSON
                // data.
                property.put("LockType", lockTypeEnum.name());
            }
        }
    }
}
