/* Stand-in for the platform's application info: the number of one row of T_META_BIZAPP. */
package kd.bos.entity;

public class AppInfo {

    private final String number;

    public AppInfo(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
