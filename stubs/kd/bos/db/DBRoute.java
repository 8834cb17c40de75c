/*
 * Stand-in for the host platform's database route (not part of this module): names the logical
 * database a statement goes to. Every route of this stand-in reaches the one H2 database of DB.
 */
package kd.bos.db;

public class DBRoute {
    public static final DBRoute log = new DBRoute();
    public static final DBRoute base = new DBRoute();
    public static final DBRoute basedata = new DBRoute();

    private DBRoute() {
    }
}
