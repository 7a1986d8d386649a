/* Stand-in for the platform's data-centre account: its database instances. */
package kd.bos.dc.api.model;

import java.util.List;

public class Account {

    private final List<DBInstance> dbInstances;

    public Account(List<DBInstance> dbInstances) {
        this.dbInstances = dbInstances;
    }

    public List<DBInstance> getDBInstanceList() {
        return dbInstances;
    }
}
