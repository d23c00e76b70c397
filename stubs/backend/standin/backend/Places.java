// Stand-in for the app's HTTP backend (BACKEND.md): its place table. The server names the country, state and city
// ids that profiles hold; it takes the names from the table the app ships (res/raw/bbwink.zip, an SQLite file with
// country/state/city tables), read with the SQLite JDBC driver.
package standin.backend;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipInputStream;

final class Places {
    static final Path BUNDLED = Path.of("src/main/res/raw/bbwink.zip");
    /** "table/id" -> the row's columns (id, name, then iso or the parent's id). */
    private final Map<String, Object[]> rows = new HashMap<>();

    Places(Path zip) {
        if (!Files.exists(zip)) return;
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip))) {
            in.getNextEntry();
            Path db = Files.createTempFile("places", ".db");
            Files.write(db, in.readAllBytes());
            try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + db)) {
                for (String[] t : new String[][] {{"country", "iso"}, {"state", "country_id"}, {"city", "state_id"}}) {
                    ResultSet r = c.createStatement().executeQuery("SELECT id, name, " + t[1] + " FROM " + t[0]);
                    while (r.next()) rows.put(t[0] + "/" + r.getString(1), new Object[] {r.getLong(1), r.getString(2), r.getObject(3)});
                }
            } finally {
                Files.delete(db);
            }
        } catch (IOException | SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The place as the app reads it: {id, name, iso | country_id | state_id}; the bare id when unknown. */
    Map<String, Object> node(String table, String id, String thirdKey) {
        Object[] r = rows.getOrDefault(table + "/" + id, new Object[] {id, id, ""});
        return Backend.obj("id", r[0], "name", r[1], thirdKey, r[2]);
    }
}
