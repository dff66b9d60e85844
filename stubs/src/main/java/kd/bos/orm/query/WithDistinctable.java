// Stand-in for the host platform's query option that drops repeated rows.
package kd.bos.orm.query;

public class WithDistinctable {

    public static WithDistinctable get() {
        return new WithDistinctable();
    }
}
