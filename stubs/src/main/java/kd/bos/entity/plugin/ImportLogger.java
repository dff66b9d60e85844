// Stand-in for the host platform's import log: messages by Excel row, and whether the import failed.
package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.List;

public class ImportLogger {

    private final List<String> messages = new ArrayList<>();
    private int failed;

    public ImportLogger log(Integer rowIndex, String message) {
        messages.add("row " + rowIndex + ": " + message);
        return this;
    }

    public ImportLogger fail() {
        failed++;
        return this;
    }

    public List<String> getMessages() {
        return messages;
    }

    public int getFailed() {
        return failed;
    }

    /** A message of an import plug-in about one row. */
    public static class ImportLog {

        private final String message;

        public ImportLog(String message) {
            this.message = message;
        }

        public String getMessage() {
            return message;
        }
    }
}
