/*
 * Checks DomainModelCustomExtHandler on a small designer tree written as single-quoted JSON:
 * categories contain element types, which contain properties. extHandler is checked against
 * lock-type rows seeded into T_META_EXTLOCKTYPE. rewriteCustomDesignerPropertyGroup is checked for
 * the regrouping and hiding it applies. The category, element and prop helpers address a node by
 * its list indexes, so every index in the assertions points into TREE.
 */
package kd.bos.service.metadata.design;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

class DomainModelCustomExtHandlerTest {

    /**
     * Index map: category 0 holds I9Text (0), EntryEntity (1), I9Dec (2, owned by EntryEntity) and
     * I9Empty (3, with no properties); category 1 is empty. Key's GroupId is the number 14, not a
     * string.
     */
    private static final String TREE = "{'Categories':[{'Id':'CommonField','ElementTypes':["
            + "{'Id':'I9Text','Properties':[{'PropertyName':'MaxLength','GroupId':'5'},{'PropertyName':'Caption','GroupId':'7'},"
            + "{'PropertyName':'Width'},{'PropertyName':'TableName','Action':'a'}]},"
            + "{'Id':'EntryEntity','Properties':[{'PropertyName':'TableName','Action':'a','GroupId':'13'},"
            + "{'PropertyName':'I9Seq','Action':'a'},{'PropertyName':'Name','GroupId':'13'},{'PropertyName':'Language','GroupId':'13'},"
            + "{'PropertyName':'Plugins','GroupId':'5'},{'PropertyName':'Key','GroupId':14},{'PropertyName':'BusinessControl'}]},"
            + "{'Id':'I9Dec','OwnerTypeId':'EntryEntity','Properties':[{'PropertyName':'TableName','Action':'a'},"
            + "{'PropertyName':'Name','GroupId':'7'}]},"
            + "{'Id':'I9Empty'}]},{'Id':'I9Cat','ElementTypes':[]}]}";

    @BeforeEach
    void lockRows() {
        // Deletes and then reinserts the rows for the two element types, so each test starts from
        // the same four rows.
        DB.execute(DBRoute.meta, "delete from T_META_EXTLOCKTYPE where FELEMENTTYPE in ('I9Text', 'EntryEntity')", null);
        String insert = "insert into T_META_EXTLOCKTYPE (FKIND, FMODELTYPE, FELEMENTTYPE, FPROPERTYNAME, FLOCKTYPE) values (?, ?, ?, ?, ?)";
        DB.execute(DBRoute.meta, insert, new Object[]{"Field", "BillFormModel", "I9Text", "MaxLength", "locked"});
        DB.execute(DBRoute.meta, insert, new Object[]{"Field", "BillFormModel", "I9Text", "Caption", "defaults"});
        // Same element and property, but model type BaseFormModel, so a BillFormModel run must
        // ignore this row.
        DB.execute(DBRoute.meta, insert, new Object[]{"Field", "BaseFormModel", "I9Text", "Width", "locked"});
        DB.execute(DBRoute.meta, insert, new Object[]{"Field", "BillFormModel", "EntryEntity", "I9Seq", "readonly"});
    }

    /** The /design/ext job, with the model parsed from the request body as the host does. */
    @Test
    void extHandlerStampsLockTypesAndDropsEntryTableNameAction() {
        // fastjson accepts the single quotes in TREE; the model is the JSONObject nested in the
        // body, passed as a Map.
        JSONObject body = JSON.parseObject("{'modelType':'BillFormModel','model':" + TREE + "}");
        Map<String, Object> model = body.getJSONObject("model");
        DomainModelCustomExtHandler.extHandler(model, body.getString("modelType"));

        // locked and readonly rows stamp; a 'defaults' row, another model type's row and no row do not
        assertEquals("locked", prop(model, 0, 0, 0).get("LockType"));
        assertNull(prop(model, 0, 0, 1).get("LockType"));
        assertNull(prop(model, 0, 0, 2).get("LockType"));
        assertEquals("readonly", prop(model, 0, 1, 1).get("LockType"));
        // Action leaves TableName of the entry entity and of its children only
        assertEquals("a", prop(model, 0, 0, 3).get("Action"));
        assertFalse(prop(model, 0, 1, 0).containsKey("Action"));
        // I9Seq keeps its Action, because only TableName is affected.
        assertEquals("a", prop(model, 0, 1, 1).get("Action"));
        // I9Dec counts as a child through its OwnerTypeId of EntryEntity.
        assertFalse(prop(model, 0, 2, 0).containsKey("Action"));
    }

    @Test
    void extHandlerLeavesOtherModelTypesUntouched() {
        Map<String, Object> model = JSON.parseObject(TREE);
        DomainModelCustomExtHandler.extHandler(model, "DynamicFormModel");
        // Compares against a freshly parsed tree, so any change at all fails the test.
        assertEquals(JSON.parseObject(TREE), model);
    }

    @Test
    void rewriteRegroupsAndHidesForListedModelTypes() {
        Map<String, Object> model = JSON.parseObject(TREE);
        DomainModelCustomExtHandler.rewriteCustomDesignerPropertyGroup("BillFormModel", model);

        // For BillFormModel, category 0 and element EntryEntity get Visible false, while category
        // 1 and I9Text get no Visible key.
        assertEquals(false, category(model, 0).get("Visible"));
        assertNull(category(model, 1).get("Visible"));
        assertEquals(false, element(model, 0, 1).get("Visible"));
        assertNull(element(model, 0, 0).get("Visible"));
        // group 13/14 and the special names move to "2"; ignored names and other groups stay
        assertEquals("2", prop(model, 0, 1, 0).get("GroupId"));
        // Name, EntryEntity's property 2 in group 13, also gets GroupSubSeq 1.
        assertEquals(1, prop(model, 0, 1, 2).get("GroupSubSeq"));
        // Language keeps 13 although it is in that group, which makes it one of the ignored names.
        assertEquals("13", prop(model, 0, 1, 3).get("GroupId"));
        // Plugins was in group 5 and BusinessControl had no group, yet both move by name; Key
        // moves because its group is the number 14.
        assertEquals("2", prop(model, 0, 1, 4).get("GroupId"));
        assertEquals("2", prop(model, 0, 1, 5).get("GroupId"));
        assertEquals("2", prop(model, 0, 1, 6).get("GroupId"));
        // MaxLength keeps 5 under I9Text, so group 5 alone does not move a property.
        assertEquals("5", prop(model, 0, 0, 0).get("GroupId"));
        assertEquals("7", prop(model, 0, 0, 1).get("GroupId"));
        // A Name outside group 13 keeps its group and gets no GroupSubSeq.
        assertEquals("7", prop(model, 0, 2, 1).get("GroupId"));
        assertNull(prop(model, 0, 2, 1).get("GroupSubSeq"));
    }

    @Test
    void rewriteRegroupsButHidesNothingForOtherModelTypes() {
        Map<String, Object> model = JSON.parseObject(TREE);
        // Another model type is still regrouped, as the Plugins check shows, but no Visible flag
        // is set.
        DomainModelCustomExtHandler.rewriteCustomDesignerPropertyGroup("DynamicFormModel", model);

        assertNull(category(model, 0).get("Visible"));
        assertNull(element(model, 0, 1).get("Visible"));
        assertEquals("2", prop(model, 0, 1, 4).get("GroupId"));
    }

    /**
     * Each helper casts one level of the tree, so a wrong index throws IndexOutOfBoundsException
     * rather than returning null.
     */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> category(Map<String, Object> model, int c) {
        return ((List<Map<String, Object>>) model.get("Categories")).get(c);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> element(Map<String, Object> model, int c, int e) {
        return ((List<Map<String, Object>>) category(model, c).get("ElementTypes")).get(e);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> prop(Map<String, Object> model, int c, int e, int p) {
        return ((List<Map<String, Object>>) element(model, c, e).get("Properties")).get(p);
    }
}
