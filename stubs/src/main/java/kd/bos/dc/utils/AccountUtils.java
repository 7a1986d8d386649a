/*
 * Stand-in for the platform's data-centre account lookup: every account has one database instance
 * per route the DB stand-in serves; each in-memory H2 database is told apart by its route key and
 * has no port.
 */
package kd.bos.dc.utils;

import java.util.ArrayList;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.api.model.DBInstance;

public final class AccountUtils {

    private AccountUtils() {
    }

    public static Account getAccountById(String accountId) {
        List<DBInstance> list = new ArrayList<>();
        for (String routeKey : DB.getRouteKeys()) {
            String dbType = DB.getDBType(new DBRoute(routeKey)).toString();
            list.add(new DBInstance(routeKey, dbType, "mem-" + routeKey, null, routeKey, "sa"));
        }
        return new Account(list);
    }
}
