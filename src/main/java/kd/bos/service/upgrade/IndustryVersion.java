/*
 * Version store for an industry product, reading and writing its row in T_BAS_INDUSTRYVERSION by
 * product number and ISV, so the base class's checkVer and saveVer work per product.
 */
package kd.bos.service.upgrade;

import java.sql.Timestamp;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.dbversion.IndustryVersionService;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.service.upgrade.entity.DeployParam;

/**
 * 行业产品的版本：按产品编码及开发商存于 T_BAS_INDUSTRYVERSION
 */
public class IndustryVersion extends AbsractVersion {

    public IndustryVersion(DeployParam deployParam) {
        super(deployParam);
    }

    @Override
    public String getVer() {
        return IndustryVersionService.getVer(getDeployParam().getProductNumber(), getDeployParam().getIsv());
    }

    @Override
    public void saveVer() {
        DeployParam param = getDeployParam();
        if (StringUtils.isBlank(param.getProductNumber())) {
            throw new KDException(BosErrorCode.bOS, new Object[]{"productNumber is blank, industry version not saved."});
        }
        String productNumber = param.getProductNumber().trim();
        // A null ISV or product name becomes empty, so the key matches rows saved with an empty
        // ISV.
        String isv = param.getIsv() == null ? "" : param.getIsv().trim();
        String productName = param.getProductName() == null ? "" : param.getProductName().trim();
        // With no name given, the stored name is read first so the replace below does not wipe it;
        // a missing row gives an empty name.
        if (productName.isEmpty()) {
            // 只改版本（如降版本）时保留原产品名称
            productName = DB.query(DBRoute.meta, "select FPRODUCTNAME from T_BAS_INDUSTRYVERSION where FPRODUCTNUMBER = ? and FISV = ?", new Object[]{productNumber, isv},
                    rs -> rs.next() && rs.getString(1) != null ? rs.getString(1) : "");
        }
        // Delete then insert leaves one row for this product and ISV; the cache is cleared
        // afterwards so later reads see the new version.
        DB.execute(DBRoute.meta, "delete from T_BAS_INDUSTRYVERSION where FPRODUCTNUMBER = ? and FISV = ?", new Object[]{productNumber, isv});
        DB.execute(DBRoute.meta, "insert into T_BAS_INDUSTRYVERSION (FPRODUCTNUMBER, FISV, FPRODUCTNAME, FVER, FUPGRADETIME) values (?, ?, ?, ?, ?)",
                new Object[]{productNumber, isv, productName, param.getFullVer(), new Timestamp(System.currentTimeMillis())});
        IndustryVersionService.clearCache(productNumber, isv);
    }
}
