// Stand-in for the host platform's database route: the stand-in has one database, so every route leads to it.
package kd.bos.db;

public class DBRoute {

    public static DBRoute of(String routeKey) {
        return new DBRoute();
    }
}
