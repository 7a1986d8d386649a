/*
 * Stand-in for the platform's metadata writer: stores metadata objects as design rows (format: see
 * MetadataDao). A metadata becomes its main row (the document with the values of the locales it was
 * stored with) and, per locale, a plain row and its "_J" JSON row. A writer made with locales saves
 * the rows of those locales only, with the given version in fversion.
 */
package kd.bos.metadata.dao;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.id.Base39Coder;
import kd.bos.metadata.AbstractDesignMeta;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.DesignMetaL;
import kd.bos.metadata.entity.DesignEntityMeta;
import kd.bos.metadata.entity.DesignEntityMetaL;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.form.DesignFormMeta;
import kd.bos.metadata.form.DesignFormMetaL;
import kd.bos.metadata.form.FormMetadata;

public class MetadataWriter {

    private final List<String> locales;
    private final Long version;

    public MetadataWriter() {
        this(null, null, null);
    }

    /**
     * The model type picks the serializer in the platform; the stand-in's documents need none.
     */
    public MetadataWriter(String modelType) {
        this(modelType, null, null);
    }

    public MetadataWriter(String modelType, List<String> locales, Long version) {
        this.locales = locales;
        this.version = version;
    }

    public void save(AbstractMetadata... metas) {
        List<AbstractDesignMeta> designMetas = convertToDesignMeta(metas);
        try (TXHandle tx = TX.required()) {
            try {
                for (AbstractDesignMeta meta : designMetas) {
                    deleteDesignMeta(meta);
                    saveDesignMeta(meta);
                }
            } catch (RuntimeException e) {
                tx.markRollback();
                throw e;
            }
        }
        for (AbstractMetadata meta : metas) {
            MetadataDao.clearLangResourceCache(meta.getId(), meta.getBizappId());
        }
    }

    public List<AbstractDesignMeta> convertToDesignMeta(AbstractMetadata[] metas) {
        List<AbstractDesignMeta> list = new ArrayList<>();
        for (AbstractMetadata meta : metas) {
            boolean entity = meta instanceof EntityMetadata;
            AbstractDesignMeta main = entity ? new DesignEntityMeta() : new DesignFormMeta();
            fill(main, meta);
            main.setModelType(meta.getModelType());
            main.setBizappId(meta.getBizappId());
            main.setDataXml(meta.toXml(meta.getBaseLocales()));
            if (meta instanceof FormMetadata) {
                ((DesignFormMeta) main).setEntityId(((FormMetadata) meta).getEntityId());
                ((DesignFormMeta) main).setInheritPath(((FormMetadata) meta).getInheritPath());
            }
            list.add(main);
            Collection<String> localeIds = locales != null ? locales : meta.getLocales();
            for (String localeId : localeIds) {
                DesignMetaL row = newLocaleRow(meta, entity, localeId);
                row.setDataXml(meta.toLocaleXml(localeId));
                DesignMetaL json = newLocaleRow(meta, entity, localeId + "_J");
                Map<String, String> res = new LinkedHashMap<>();
                meta.getLocaleValues(localeId).forEach((resId, text) -> res.put(meta.toResKey(resId), text));
                json.setDataXml(SerializationUtils.toJsonString(res));
                row.setRefJsonRes(json);
                list.add(row);
            }
        }
        return list;
    }

    private DesignMetaL newLocaleRow(AbstractMetadata meta, boolean entity, String localeId) {
        DesignMetaL row = entity ? new DesignEntityMetaL() : new DesignFormMetaL();
        fill(row, meta);
        row.setPkId(Base39Coder.toString(DB.genGlobalLongId()));
        row.setLocaleId(localeId);
        row.setName(meta.getName(localeId.endsWith("_J") ? localeId.substring(0, localeId.length() - 2) : localeId));
        if (row instanceof DesignFormMetaL) {
            ((DesignFormMetaL) row).setVersion(version);
        }
        return row;
    }

    private static void fill(AbstractDesignMeta row, AbstractMetadata meta) {
        row.setId(meta.getId());
        row.setNumber(meta.getNumber());
    }

    public void saveDesignMeta(AbstractDesignMeta meta) {
        if (meta instanceof DesignFormMetaL) {
            DesignFormMetaL row = (DesignFormMetaL) meta;
            DB.execute(DBRoute.meta, "insert into t_meta_formdesign_l(fpkid,fnumber,fid,flocaleid,fname,fdata,fversion) values(?,?,?,?,?,?,?)",
                    new Object[]{row.getPkId(), row.getNumber(), row.getId(), row.getLocaleId(), row.getName(), row.getDataXml(), row.getVersion()});
        } else if (meta instanceof DesignMetaL) {
            DesignMetaL row = (DesignMetaL) meta;
            DB.execute(DBRoute.meta, "insert into t_meta_entitydesign_l(fpkid,fnumber,fid,flocaleid,fname,fdata) values(?,?,?,?,?,?)",
                    new Object[]{row.getPkId(), row.getNumber(), row.getId(), row.getLocaleId(), row.getName(), row.getDataXml()});
        } else if (meta instanceof DesignFormMeta) {
            DesignFormMeta row = (DesignFormMeta) meta;
            DB.execute(DBRoute.meta, "insert into t_meta_formdesign(fid,fnumber,fentityid,finheritpath,fmodeltype,fbizappid,fdata) values(?,?,?,?,?,?,?)",
                    new Object[]{row.getId(), row.getNumber(), row.getEntityId(), row.getInheritPath(), row.getModelType(), row.getBizappId(), row.getDataXml()});
        } else {
            DB.execute(DBRoute.meta, "insert into t_meta_entitydesign(fid,fnumber,fmodeltype,fbizappid,fdata) values(?,?,?,?,?)",
                    new Object[]{meta.getId(), meta.getNumber(), meta.getModelType(), meta.getBizappId(), meta.getDataXml()});
        }
        if (meta instanceof DesignMetaL && ((DesignMetaL) meta).getRefJsonRes() != null) {
            saveDesignMeta(((DesignMetaL) meta).getRefJsonRes());
        }
    }

    public void deleteDesignMeta(AbstractDesignMeta meta) {
        if (meta instanceof DesignMetaL) {
            delFormMetadataLang((DesignMetaL) meta);
        } else {
            DB.execute(DBRoute.meta, "delete from " + meta.getTableName() + " where fid = ?", new Object[]{meta.getId()});
        }
    }

    /**
     * Deletes the locale's rows of the design row's id: the plain row and the "_J" row.
     */
    public static void delFormMetadataLang(DesignMetaL meta) {
        String localeId = meta.getLocaleId();
        String plain = localeId.endsWith("_J") ? localeId.substring(0, localeId.length() - 2) : localeId;
        DB.execute(DBRoute.meta, "delete from " + meta.getTableName() + " where fid = ? and flocaleid in (?,?)",
                new Object[]{meta.getId(), plain, plain + "_J"});
    }
}
