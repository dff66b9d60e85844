// Stand-in for the host platform's import plug-in interface: the host shows it each parsed row before storing it; false (with its logs) refuses the row.
package kd.bos.entity.plugin;

import java.util.List;
import java.util.Map;

public interface IImportPlugin {

    boolean beforeImportData(Map<String, Object> data, Map<String, Object> option, List<ImportLogger.ImportLog> importlogs);
}
