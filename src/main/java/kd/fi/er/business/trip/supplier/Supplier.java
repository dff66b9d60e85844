/*
 * Lists the travel service providers, each paired with the lower-case code that is matched against
 * er_bizinfo.servers.
 */
package kd.fi.er.business.trip.supplier;

/** 商旅服务商 */
public enum Supplier {
    ALI("ali"),
    CHAILVYIHAO("chailvyihao"),
    MEIYA("meiya");

    private final String value;

    Supplier(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
