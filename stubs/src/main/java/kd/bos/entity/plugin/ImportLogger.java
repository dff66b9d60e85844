// Stand-in for the host platform's import log: the messages of each row and the count of failed rows.
package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class ImportLogger {

    private final Map<Integer, List<String>> messages = new TreeMap<>();
    private int failed;

    public ImportLogger log(Integer rowIndex, String message) {
        messages.computeIfAbsent(rowIndex, k -> new ArrayList<>()).add(message);
        return this;
    }

    public ImportLogger fail() {
        failed++;
        return this;
    }

    public Map<Integer, List<String>> getMessages() {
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
