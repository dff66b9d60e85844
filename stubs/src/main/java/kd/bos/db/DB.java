// Stand-in for the host platform's raw SQL access: one in-memory H2 database made from the schema resource
// (/schema.sql). A table that the schema marks "-- mirror: <table> = <entity>.<field>" holds the multi base data
// rows (fid, fbasedataid) of that field of the stored records; it is refreshed from the store before each query.
package kd.bos.db;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.List;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.Store;

public class DB {

    private static final Pattern MIRROR = Pattern.compile("--\\s*mirror:\\s*(\\w+)\\s*=\\s*(\\w+)\\.(\\w+)");
    private static final Map<String, String[]> MIRRORS = new LinkedHashMap<>();
    private static Connection connection;

    private static synchronized Connection connection() throws Exception {
        if (connection == null) {
            connection = DriverManager.getConnection("jdbc:h2:mem:er;DB_CLOSE_DELAY=-1");
            String schema;
            try (InputStream in = DB.class.getResourceAsStream("/schema.sql"); Scanner s = new Scanner(in, StandardCharsets.UTF_8.name())) {
                schema = s.useDelimiter("\\A").next();
            }
            Matcher m = MIRROR.matcher(schema);
            while (m.find()) {
                MIRRORS.put(m.group(1), new String[]{m.group(2), m.group(3)});
            }
            try (Statement st = connection.createStatement()) {
                for (String sql : schema.replaceAll("--[^\\n]*", "").split(";")) {
                    if (!sql.trim().isEmpty()) {
                        st.execute(sql);
                    }
                }
            }
        }
        return connection;
    }

    private static void mirror(Connection c) throws Exception {
        for (Map.Entry<String, String[]> m : MIRRORS.entrySet()) {
            try (Statement st = c.createStatement()) {
                st.execute("delete from " + m.getKey());
            }
            try (PreparedStatement ps = c.prepareStatement("insert into " + m.getKey() + " (fid, fbasedataid) values (?, ?)")) {
                for (DynamicObject record : Store.find(m.getValue()[0])) {
                    for (DynamicObject row : record.getDynamicObjectCollection(m.getValue()[1])) {
                        ps.setObject(1, record.getPkValue());
                        ps.setObject(2, DynamicObject.refId(row.get("fbasedataid")));
                        ps.executeUpdate();
                    }
                }
            }
        }
    }

    public static synchronized <T> T query(DBRoute route, String sql, ResultSetHandler<T> handler) {
        try {
            Connection c = connection();
            mirror(c);
            try (Statement st = c.createStatement(); ResultSet rs = st.executeQuery(sql)) {
                return handler.handle(rs);
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static synchronized int[] executeBatch(DBRoute route, String sql, List<Object[]> params) {
        try (PreparedStatement ps = connection().prepareStatement(sql)) {
            for (Object[] row : params) {
                for (int i = 0; i < row.length; i++) {
                    ps.setObject(i + 1, row[i]);
                }
                ps.addBatch();
            }
            return ps.executeBatch();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
