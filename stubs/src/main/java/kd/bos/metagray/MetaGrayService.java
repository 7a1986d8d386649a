/* Stand-in for the platform's gray-release metadata service: keeps gray infos (T_META_GRAYINFO, one row per app group) and gray app infos (T_META_GRAYAPPINFO) on the meta route. */
package kd.bos.metagray;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.gray.GrayAppInfo;
import kd.bos.entity.gray.GrayInfo;

public class MetaGrayService {

    public void saveGrayInfo(GrayInfo info) {
        GrayInfo old = getGrayInfo(info.getAppGroup());
        Object[] group = {info.getAppGroup()};
        if (old != null && !"0".equals(old.getReleaseStatus())) {
            // the previous gray of this group has ended: a new one starts with no apps
            DB.execute(DBRoute.meta, "delete from T_META_GRAYAPPINFO where FAPPGROUP = ?", group);
        }
        DB.execute(DBRoute.meta, "delete from T_META_GRAYINFO where FAPPGROUP = ?", group);
        Timestamp createTime = info.getCreateTime() == null ? null : new Timestamp(info.getCreateTime().getTime());
        DB.execute(DBRoute.meta, "insert into T_META_GRAYINFO (FAPPGROUP, FVER, FCREATETIME, FRELEASESTATUS) values (?, ?, ?, ?)",
                new Object[]{info.getAppGroup(), info.getVer(), createTime, info.getReleaseStatus()});
    }

    public void saveGrayAppInfo(List<GrayAppInfo> list) {
        for (GrayAppInfo gai : list) {
            DB.execute(DBRoute.meta, "delete from T_META_GRAYAPPINFO where FAPPGROUP = ? and FAPPID = ?", new Object[]{gai.getAppGroup(), gai.getAppId()});
            DB.execute(DBRoute.meta, "insert into T_META_GRAYAPPINFO (FID, FAPPID, FAPPGROUP, FVERSION, FITERATION) values (?, ?, ?, ?, ?)",
                    new Object[]{gai.getId(), gai.getAppId(), gai.getAppGroup(), gai.getVersion(), gai.getIteration()});
        }
    }

    public GrayInfo getGrayInfo(String appGroup) {
        return DB.query(DBRoute.meta, "select FVER, FCREATETIME, FRELEASESTATUS from T_META_GRAYINFO where FAPPGROUP = ?", new Object[]{appGroup}, rs -> {
            if (!rs.next()) {
                return null;
            }
            GrayInfo info = new GrayInfo();
            info.setAppGroup(appGroup);
            info.setVer(rs.getString(1));
            info.setCreateTime(rs.getTimestamp(2));
            info.setReleaseStatus(rs.getString(3));
            return info;
        });
    }

    public List<GrayAppInfo> getGrayAppInfos(String appGroup) {
        return DB.query(DBRoute.meta, "select FID, FAPPID, FVERSION, FITERATION from T_META_GRAYAPPINFO where FAPPGROUP = ? order by FID", new Object[]{appGroup}, rs -> {
            List<GrayAppInfo> list = new ArrayList<>();
            while (rs.next()) {
                GrayAppInfo gai = new GrayAppInfo();
                gai.setId(rs.getLong(1));
                gai.setAppId(rs.getString(2));
                gai.setAppGroup(appGroup);
                gai.setVersion(rs.getString(3));
                gai.setIteration(rs.getString(4));
                list.add(gai);
            }
            return list;
        });
    }

    public void updateReleaseStatus(String appGroup, String releaseStatus) {
        DB.execute(DBRoute.meta, "update T_META_GRAYINFO set FRELEASESTATUS = ? where FAPPGROUP = ?", new Object[]{releaseStatus, appGroup});
    }
}
