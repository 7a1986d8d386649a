/*
 * Stand-in for the platform's metadata DAO: reads and writes the design rows on DBRoute.meta.
 *
 * Design document format (the one place it is defined). A document is XML whose root is
 * FormMetadata, EntityMetadata or PrintMetadata:
 *
 *   <FormMetadata Id="F1" Number="demo_form" ModelType="BillFormModel" BizappId="demo" EntityId="F1">
 *     <Name><zh_CN>演示单</zh_CN></Name>
 *     <Items>
 *       <Field Id="f1" Key="billno"><Name><zh_CN>单号</zh_CN></Name></Field>
 *     </Items>
 *     <EntityMetadata Id="F1">
 *       <Name><zh_CN>演示单</zh_CN></Name>
 *       <Field Id="e1" Key="billno"><Name><zh_CN>单据编号</zh_CN></Name></Field>
 *     </EntityMetadata>
 *   </FormMetadata>
 *
 * - Root attributes: Id (when missing: the id already stored under the Number, else a new one),
 *   Number (required), ModelType (PrintModel by default for PrintMetadata), BizappId (the app id or
 *   number; an app not yet in T_META_BIZAPP is added there with its id as number), EntityId and
 *   InheritPath (comma list of ancestor form ids) for forms.
 * - Every element with an Id (the root included) is an item; wrapper elements without Id (Items)
 *   only group. A child of an item whose children are all locale elements (zh_CN, en_US, ...) is a
 *   localizable property, one text per locale. Its resource id is "<item id>.<property>" (id with
 *   "=" "+" "/" written "_" "_1_" "_2_"); with the app number as bundle the resource key is
 *   "<app number>.<resource id>" (the plain resource id when there is no app).
 * - An EntityMetadata child of FormMetadata is the form's entity, stored as its own document in
 *   t_meta_entitydesign (Id defaults to the form's EntityId or Id; Number and BizappId to the
 *   form's). An EntityMetadata document may also be deployed on its own.
 *
 * Rows: the main row (t_meta_formdesign for forms and print templates, t_meta_entitydesign for
 * entities) holds the document with the values of the locales it was written with. The _l table
 * holds per locale a plain row (flocaleid "en_US", fdata a document of the same root with, flat
 * under it, the items that have a value in that locale, only those values) and a "_J" row
 * (flocaleid "en_US_J", fdata a JSON map of resource key to text). Reading applies the main row,
 * then the plain rows, then the "_J" rows.
 */
package kd.bos.metadata.dao;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.AppInfo;
import kd.bos.entity.meta.resource.MetadataResourceFactory;
import kd.bos.exception.KDBizException;
import kd.bos.id.Base39Coder;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.PrintMetadata;

public final class MetadataDao {

    private static final Log log = LogFactory.getLog(MetadataDao.class);

    private static final String FORM_TABLE = "t_meta_formdesign";
    private static final String ENTITY_TABLE = "t_meta_entitydesign";

    private MetadataDao() {
    }

    private static String table(MetaCategory category) {
        return category == MetaCategory.Entity ? ENTITY_TABLE : FORM_TABLE;
    }

    private static String queryString(String sql, Object... params) {
        return DB.query(DBRoute.meta, sql, params, rs -> rs.next() ? rs.getString(1) : null);
    }

    public static String getIdByNumber(String number, MetaCategory category) {
        return queryString("select fid from " + table(category) + " where fnumber = ?", number);
    }

    public static String getEntityNumberById(String id) {
        return queryString("select fnumber from t_meta_entitydesign where fid = ?", id);
    }

    /**
     * The app (by id or number) from T_META_BIZAPP, or null.
     */
    public static AppInfo getMasterAppInfo(String appId) {
        if (StringUtils.isBlank(appId)) {
            return null;
        }
        return DB.query(DBRoute.meta, "select fnumber from t_meta_bizapp where fid = ? or fnumber = ?", new Object[]{appId, appId},
                rs -> rs.next() ? new AppInfo(rs.getString("fnumber")) : null);
    }

    public static AbstractMetadata readMeta(String id, MetaCategory category, boolean ignoreDirtyLocale) {
        return readDesign(table(category), id, null, ignoreDirtyLocale);
    }

    /**
     * Reads one id of a design table with the rows of the given locales (all when null). With
     * ignoreDirtyLocale a "_J" row whose plain row is missing is dirty and skipped.
     */
    public static AbstractMetadata readDesign(String table, String id, Collection<String> locales, boolean ignoreDirtyLocale) {
        boolean form = FORM_TABLE.equalsIgnoreCase(table);
        String sql = "select fid,fnumber,fmodeltype,fbizappid," + (form ? "fentityid,finheritpath," : "") + "fdata from " + table + " where fid = ?";
        Document doc = DB.query(DBRoute.meta, sql, new Object[]{id}, rs -> {
            if (!rs.next()) {
                return null;
            }
            Document d = AbstractMetadata.parse(rs.getString("fdata"));
            Element root = d.getDocumentElement();
            setAttr(root, "Id", rs.getString("fid"));
            setAttr(root, "Number", rs.getString("fnumber"));
            setAttr(root, "ModelType", rs.getString("fmodeltype"));
            setAttr(root, "BizappId", rs.getString("fbizappid"));
            if (form) {
                setAttr(root, "EntityId", rs.getString("fentityid"));
                setAttr(root, "InheritPath", rs.getString("finheritpath"));
            }
            return d;
        });
        if (doc == null) {
            return null;
        }
        AbstractMetadata meta = create(doc);
        SqlBuilder sb = new SqlBuilder().append("select flocaleid,fdata from " + table + "_l where fid = ?", id);
        if (locales != null) {
            List<Object> ids = new ArrayList<>();
            for (String locale : locales) {
                ids.add(locale);
                ids.add(locale + "_J");
            }
            sb.append(" and ").appendIn("flocaleid", ids);
        }
        Map<String, String> rows = DB.query(DBRoute.meta, sb, rs -> {
            Map<String, String> map = new LinkedHashMap<>();
            while (rs.next()) {
                map.put(rs.getString("flocaleid"), rs.getString("fdata"));
            }
            return map;
        });
        rows.forEach((localeId, data) -> {
            if (!localeId.endsWith("_J") && StringUtils.isNotBlank(data)) {
                meta.applyLocaleXml(data);
            }
        });
        rows.forEach((localeId, data) -> {
            if (!localeId.endsWith("_J") || StringUtils.isBlank(data)) {
                return;
            }
            String plain = localeId.substring(0, localeId.length() - 2);
            if (ignoreDirtyLocale && !rows.containsKey(plain)) {
                return;
            }
            Map<String, Object> res = SerializationUtils.fromJsonString(data, Map.class);
            res.forEach((key, text) -> {
                if (text != null) {
                    meta.setLocaleValue(meta.toResId(key), plain, text.toString());
                }
            });
        });
        return meta;
    }

    private static void setAttr(Element e, String name, String value) {
        if (value != null) {
            e.setAttribute(name, value);
        }
    }

    private static AbstractMetadata create(Document doc) {
        String root = doc.getDocumentElement().getTagName();
        AbstractMetadata meta;
        if ("FormMetadata".equals(checkRoot(root))) {
            meta = new FormMetadata(doc);
        } else if ("PrintMetadata".equals(root)) {
            meta = new PrintMetadata(doc);
        } else {
            meta = new EntityMetadata(doc);
        }
        AppInfo app = getMasterAppInfo(meta.getBizappId());
        meta.setResBundleName(app != null ? app.getNumber() : null);
        return meta;
    }

    private static String checkRoot(String root) {
        if (!"FormMetadata".equals(root) && !"PrintMetadata".equals(root) && !"EntityMetadata".equals(root)) {
            throw new KDBizException("unknown metadata root: " + root);
        }
        return root;
    }

    /**
     * Stores a design document (format above) with its per-locale rows; answers the form ids.
     */
    public static List<String> deployMetadata(String xmlContent) {
        Document doc = AbstractMetadata.parse(xmlContent);
        Element root = doc.getDocumentElement();
        boolean entity = "EntityMetadata".equals(checkRoot(root.getTagName()));
        normalize(root, entity ? MetaCategory.Entity : MetaCategory.Form);
        if ("PrintMetadata".equals(root.getTagName()) && !root.hasAttribute("ModelType")) {
            root.setAttribute("ModelType", "PrintModel");
        }
        Document entityDoc = null;
        for (Element child : AbstractMetadata.children(root)) {
            if (!entity && "EntityMetadata".equals(child.getTagName())) {
                root.removeChild(child);
                entityDoc = AbstractMetadata.newDocument();
                Element er = (Element) entityDoc.importNode(child, true);
                entityDoc.appendChild(er);
                defaultAttr(er, "Id", root.hasAttribute("EntityId") ? root.getAttribute("EntityId") : root.getAttribute("Id"));
                defaultAttr(er, "Number", root.getAttribute("Number"));
                defaultAttr(er, "BizappId", root.getAttribute("BizappId"));
                defaultAttr(root, "EntityId", er.getAttribute("Id"));
            }
        }
        registerApp(root.getAttribute("BizappId"));
        List<AbstractMetadata> metas = new ArrayList<>(2);
        List<String> formIds = new ArrayList<>(1);
        AbstractMetadata meta = create(doc);
        metas.add(meta);
        if (!entity) {
            formIds.add(meta.getId());
        }
        if (entityDoc != null) {
            metas.add(create(entityDoc));
        }
        new MetadataWriter(meta.getModelType()).save(metas.toArray(new AbstractMetadata[0]));
        log.info("deployed metadata " + meta.getNumber() + " id " + meta.getId());
        return formIds;
    }

    private static void normalize(Element root, MetaCategory category) {
        String number = root.getAttribute("Number");
        if (StringUtils.isBlank(number)) {
            throw new KDBizException("metadata " + root.getTagName() + " has no Number");
        }
        if (StringUtils.isBlank(root.getAttribute("Id"))) {
            String id = getIdByNumber(number, category);
            root.setAttribute("Id", id != null ? id : Base39Coder.toString(DB.genGlobalLongId()));
        }
    }

    private static void defaultAttr(Element e, String name, String value) {
        if (StringUtils.isBlank(e.getAttribute(name)) && StringUtils.isNotBlank(value)) {
            e.setAttribute(name, value);
        }
    }

    private static void registerApp(String appId) {
        if (StringUtils.isNotBlank(appId) && getMasterAppInfo(appId) == null) {
            DB.execute(DBRoute.meta, "insert into t_meta_bizapp(fid,fnumber) values(?,?)", new Object[]{appId, appId});
        }
    }

    private static Element rootOf(String content) {
        return AbstractMetadata.parse(content).getDocumentElement();
    }

    private static String required(Element root, String... names) {
        for (String name : names) {
            if (StringUtils.isNotBlank(root.getAttribute(name))) {
                return root.getAttribute(name);
            }
        }
        throw new KDBizException(root.getTagName() + " has no " + names[0]);
    }

    private static String optional(Element root, String name) {
        return root.hasAttribute(name) ? root.getAttribute(name) : null;
    }

    /**
     * Deletes then inserts, in one transaction.
     */
    private static void replace(String deleteSql, Object[] deleteParams, String insertSql, Object[] insertParams) {
        try (TXHandle tx = TX.required()) {
            try {
                DB.execute(DBRoute.meta, deleteSql, deleteParams);
                DB.execute(DBRoute.meta, insertSql, insertParams);
            } catch (RuntimeException e) {
                tx.markRollback();
                throw e;
            }
        }
    }

    /**
     * <ScriptMetadata ClassName="demo.Plugin" Number="demo_plugin" Type="js">script</ScriptMetadata>
     * into t_meta_pluginscript, replacing the script of that class name.
     */
    public static void deployScript(String content) {
        Element root = rootOf(content);
        String className = required(root, "ClassName");
        replace("delete from t_meta_pluginscript where fclassname = ?", new Object[]{className},
                "insert into t_meta_pluginscript(fclassname,fscriptnumber,fscripttype,fscriptcontext_tag) values(?,?,?,?)",
                new Object[]{className, required(root, "Number", "ClassName"), optional(root, "Type"), root.getTextContent().trim()});
    }

    /**
     * A card document (root attribute Number or Id) into t_meta_dymcontent, type "card".
     */
    public static void deployCard(String content) {
        saveContent("card", content);
    }

    /**
     * A schema document (root attribute Number or Id) into t_meta_dymcontent, type "sch".
     */
    public static void deploySchema(String content) {
        saveContent("sch", content);
    }

    private static void saveContent(String type, String content) {
        String number = required(rootOf(content), "Number", "Id");
        replace("delete from t_meta_dymcontent where ftype = ? and fnumber = ?", new Object[]{type, number},
                "insert into t_meta_dymcontent(ftype,fnumber,fdata) values(?,?,?)", new Object[]{type, number, content});
    }

    /**
     * <CloudMetadata Id="c1" Number="democloud"/> into t_meta_bizcloud (Id defaults to Number).
     */
    public static void deployCloud(String content) {
        Element root = rootOf(content);
        String id = required(root, "Id", "Number");
        replace("delete from t_meta_bizcloud where fid = ?", new Object[]{id},
                "insert into t_meta_bizcloud(fid,fnumber) values(?,?)", new Object[]{id, required(root, "Number")});
    }

    /**
     * <AppMetadata Id="demo" Number="demo" Name="Demo" Version="1.0" BizCloudId="c1"/> into
     * T_META_BIZAPP (Id defaults to Number).
     */
    public static void deployAppMetadata(String content) {
        Element root = rootOf(content);
        String id = required(root, "Id", "Number");
        replace("delete from t_meta_bizapp where fid = ?", new Object[]{id},
                "insert into t_meta_bizapp(fid,fnumber,fname,fversion,fbizcloudid) values(?,?,?,?,?)",
                new Object[]{id, required(root, "Number"), optional(root, "Name"), optional(root, "Version"), optional(root, "BizCloudId")});
    }

    /**
     * Empties the cached language resources of the form's app.
     */
    public static void clearLangResourceCache(String formId, String bizappId) {
        AppInfo app = getMasterAppInfo(bizappId);
        if (app != null) {
            MetadataResourceFactory.getResourceProvider().clearResDBCache(app.getNumber());
        }
        log.info("cleared language resources of form " + formId);
    }
}
