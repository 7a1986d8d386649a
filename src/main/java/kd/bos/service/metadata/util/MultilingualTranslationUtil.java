package kd.bos.service.metadata.util;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.dao.MetadataWriter;

/**
 * 在线多语：元数据读取及按语种保存
 */
public class MultilingualTranslationUtil {

    private MultilingualTranslationUtil() {
    }

    /**
     * Reads the design metadata of the id with all its language rows; a missing id is an error.
     */
    public static AbstractMetadata readMeta(String id, MetaCategory category, boolean ignoreDirtyLocale) {
        AbstractMetadata meta = MetadataDao.readMeta(id, category, ignoreDirtyLocale);
        if (meta == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("元数据不存在：%s", "MultilingualTranslationUtil_0", "bos-mservice-form"), id));
        }
        return meta;
    }

    /**
     * A writer that saves the language rows of the param's languages only, with its version.
     */
    public static MetadataWriter getLocaleMetadataWriter(MultiParam param, String modelType) {
        return new MetadataWriter(modelType, param.getLangs(), param.getVersion());
    }
}
