// Stand-in for the host platform's ORM: hands out ids from the store's generator.
package kd.bos.orm;

public class ORM {

    public static ORM create() {
        return new ORM();
    }

    public long[] genLongIds(String entity, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = Store.newId();
        }
        return ids;
    }
}
