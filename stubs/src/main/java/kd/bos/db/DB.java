// Stand-in for the host platform's raw SQL access: one in-memory H2 database made from the schema resource
// (/schema.sql). A table that the schema marks "-- mirror: <table> = <entity>.<entry> (<column> = <field>, ...)" holds
// the rows of that entry (or multi base data field) of the stored records: "fid" the record's id, each column named the
// row's field. It is refreshed from the store before each statement, and a delete on it removes the stored rows.
package kd.bos.db;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.Store;

public class DB {

    private static final Pattern MIRROR = Pattern.compile("--\\s*mirror:\\s*(\\w+)\\s*=\\s*(\\w+)\\.(\\w+)\\s*\\(([^)]*)\\)");
    private static final Map<String, String[]> MIRRORS = new LinkedHashMap<>();
    private static Connection connection;

    /**
     * Unlike the platform's DB, which reaches the configured database, this stub builds its tables
     * only from /schema.sql, run once on first use with its comments stripped.
     */
    private static synchronized Connection connection() throws Exception {
        if (connection == null) {
            connection = DriverManager.getConnection("jdbc:h2:mem:er;DB_CLOSE_DELAY=-1");
            String schema;
            try (InputStream in = DB.class.getResourceAsStream("/schema.sql"); Scanner s = new Scanner(in, StandardCharsets.UTF_8.name())) {
                schema = s.useDelimiter("\\A").next();
            }
            Matcher m = MIRROR.matcher(schema);
            while (m.find()) {
                MIRRORS.put(m.group(1), (m.group(2) + "," + m.group(3) + ",fid," + m.group(4)).replace(" ", "").split(","));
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

    /**
     * Before every statement each mirror table is emptied and refilled from the stored records, so
     * rows inserted or updated there by SQL are gone at the next statement.
     */
    private static void mirror(Connection c) throws Exception {
        for (Map.Entry<String, String[]> m : MIRRORS.entrySet()) {
            String[] columns = columns(m.getValue());
            try (Statement st = c.createStatement()) {
                st.execute("delete from " + m.getKey());
            }
            try (PreparedStatement ps = c.prepareStatement("insert into " + m.getKey() + " (" + String.join(", ", columns)
                    + ") values (?" + String.join("", Collections.nCopies(columns.length - 1, ", ?")) + ")")) {
                for (DynamicObject record : Store.find(m.getValue()[0])) {
                    for (DynamicObject row : record.getDynamicObjectCollection(m.getValue()[1])) {
                        List<Object> values = values(m.getValue(), record, row);
                        for (int i = 0; i < values.size(); i++) {
                            ps.setObject(i + 1, values.get(i));
                        }
                        ps.executeUpdate();
                    }
                }
            }
        }
    }

    private static String[] columns(String[] mirror) {
        return Arrays.stream(mirror, 2, mirror.length).map(pair -> pair.split("=")[0]).toArray(String[]::new);
    }

    /** The row's values in the mirror's columns: "fid" the record's id, the others the row's fields. */
    private static List<Object> values(String[] mirror, DynamicObject record, DynamicObject row) {
        List<Object> values = new ArrayList<>();
        for (String pair : Arrays.copyOfRange(mirror, 2, mirror.length)) {
            String[] column = pair.split("=");
            values.add(Store.key("fid".equals(column[0]) ? record.getPkValue() : row.get(column[1])));
        }
        return values;
    }

    /** After a delete, the stored rows that a mirror table no longer holds leave their records. */
    private static void deleteMirrored(Connection c) throws Exception {
        for (Map.Entry<String, String[]> m : MIRRORS.entrySet()) {
            Set<List<Object>> kept = new HashSet<>();
            try (Statement st = c.createStatement();
                    ResultSet rs = st.executeQuery("select " + String.join(", ", columns(m.getValue())) + " from " + m.getKey())) {
                while (rs.next()) {
                    List<Object> values = new ArrayList<>();
                    for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                        values.add(Store.key(rs.getObject(i)));
                    }
                    kept.add(values);
                }
            }
            for (DynamicObject record : Store.find(m.getValue()[0])) {
                if (record.getDynamicObjectCollection(m.getValue()[1]).removeIf(row -> !kept.contains(values(m.getValue(), record, row)))) {
                    Store.save(record);
                }
            }
        }
    }

    /**
     * The route is ignored here, unlike on the platform, where it picks the database; every query
     * runs on the one in-memory H2 database.
     */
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
        try {
            Connection c = connection();
            mirror(c);
            int[] counts;
            try (PreparedStatement ps = c.prepareStatement(sql)) {
                for (Object[] row : params) {
                    for (int i = 0; i < row.length; i++) {
                        ps.setObject(i + 1, row[i]);
                    }
                    ps.addBatch();
                }
                counts = ps.executeBatch();
            }
            // Only a statement beginning with delete reaches the stored records, by dropping each
            // stored row whose values its mirror table no longer holds; other writes change only
            // the tables.
            if (sql.trim().toLowerCase().startsWith("delete")) {
                deleteMirrored(c);
            }
            return counts;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
