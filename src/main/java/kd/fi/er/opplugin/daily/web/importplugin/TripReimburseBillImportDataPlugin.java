/*
 * Prepares imported travel reimbursement bill rows before the base batch save. A
 * `TripReimburseBillImportHandle` processes each row as head data, then expense entry, then
 * account entry. A step is skipped when the one before it returned false. Every step receives the
 * row, the live list iterator and the import logger.
 */
package kd.fi.er.opplugin.daily.web.importplugin;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.fi.er.opplugin.daily.web.importplugin.importdatahandle.ErBillImportDataHandle;
import kd.fi.er.opplugin.daily.web.importplugin.importdatahandle.importdatahandleimpl.TripReimburseBillImportHandle;

/**
 * @Description: 差旅报销单Excel导入插件
 */
@SuppressWarnings("unused")
public class TripReimburseBillImportDataPlugin extends BatchImportPlugin {

    /**
     * The unchecked suppression covers the cast of `rowdatas` to `ArrayList<ImportBillData>`. The
     * cast fails at runtime if the list is another type.
     */
    @SuppressWarnings("unchecked")
    @Override
    protected ApiResult save(List<ImportBillData> rowdatas, ImportLogger logger) {

        ErBillImportDataHandle importHandle = getHandle();
        ListIterator<ImportBillData> iterator = ((ArrayList<ImportBillData>) rowdatas).listIterator();
        while (iterator.hasNext()) {
            ImportBillData next = iterator.next();
            // Head handling acts as the gate: when it returns false, neither entry step runs for
            // this row.
            if (importHandle.handleHeadData(next,iterator,logger)) {
                if (importHandle.handleExpenseEntry(next,iterator,logger))
                    importHandle.handleAccountEntry(next,iterator,logger);
            }

        }
        // The base plugin saves the list as left after the handle processed every row.
        return super.save(rowdatas,logger);
    }

    /**
     * A new handle is created per save, and a subclass can override this to change how rows are
     * handled.
     */
    public ErBillImportDataHandle getHandle(){
        return new TripReimburseBillImportHandle();
    }
}
