// Stand-in for AzureFrameLib's SQLite helper: opens a sqlite-jdbc connection with foreign keys enforced.
package ddraig.net.azureframelib.db;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

public final class SQLiteHelper {

    private SQLiteHelper() {
    }

    /** Opens (and creates if missing) the database file; parent folders are created first. */
    public static Connection openConnection(File file) throws SQLException {
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        Connection connection = DriverManager.getConnection("jdbc:sqlite:" + file.getAbsolutePath());
        // SQLite leaves foreign keys off per connection; ON DELETE CASCADE needs them on.
        try (Statement statement = connection.createStatement()) {
            statement.execute("PRAGMA foreign_keys = ON");
        }
        return connection;
    }
}
