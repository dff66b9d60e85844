// Stand-in for the host platform's raw SQL access: runs statements on an in-memory H2 database whose
// tables come from the schema resource.
package kd.bos.db;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.Scanner;

public class DB {

    private static Connection connection;

    static synchronized Connection connection() throws SQLException {
        if (connection == null) {
            connection = DriverManager.getConnection("jdbc:h2:mem:er;DB_CLOSE_DELAY=-1");
            try (InputStream in = DB.class.getResourceAsStream("/schema.sql");
                    Scanner scanner = new Scanner(in, StandardCharsets.UTF_8.name()).useDelimiter(";");
                    Statement st = connection.createStatement()) {
                while (scanner.hasNext()) {
                    String sql = scanner.next().trim();
                    if (!sql.isEmpty()) {
                        st.execute(sql);
                    }
                }
            } catch (IOException e) {
                throw new SQLException(e);
            }
        }
        return connection;
    }

    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> params) {
        try (PreparedStatement ps = connection().prepareStatement(sql)) {
            for (Object[] row : params) {
                for (int i = 0; i < row.length; i++) {
                    ps.setObject(i + 1, row[i]);
                }
                ps.addBatch();
            }
            return ps.executeBatch();
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }
}
