/*
 * Prepares imported public reimbursement bill rows before the base batch save. A
 * `PubReimburseBillImportHandle` processes each row in three steps: head data, then expense entry,
 * then account entry. Each step runs only if the previous one returned true, and every step
 * receives the live iterator and logger.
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
import kd.fi.er.opplugin.daily.web.importplugin.importdatahandle.importdatahandleimpl.PubReimburseBillImportHandle;

/**
 * desc: 公共事务费用报销单导入插件
 */
public class PubReimburseBillImportDataPlugin  extends BatchImportPlugin {


    @Override
    protected ApiResult save(List<ImportBillData> rowdatas, ImportLogger logger) {

        ErBillImportDataHandle importHandle = getHandle();
        // The cast requires the incoming list to be an `ArrayList`, so that a `ListIterator` can
        // be handed to the handle.
        ListIterator<ImportBillData> iterator = ((ArrayList<ImportBillData>) rowdatas).listIterator();
        while (iterator.hasNext()) {
            ImportBillData next = iterator.next();
            // If head handling returns false, both entry steps are skipped for this row.
            if (importHandle.handleHeadData(next,iterator,logger)) {
                if (importHandle.handleExpenseEntry(next,iterator,logger))
                    importHandle.handleAccountEntry(next,iterator,logger);
            }

        }
        // Whatever rows remain in `rowdatas` after handling are saved by the base plugin.
        return super.save(rowdatas,logger);
    }

    /**
     * A new handle is created for each save, and overriding this method swaps the handling logic.
     */
    public ErBillImportDataHandle getHandle(){
        return new PubReimburseBillImportHandle();
    }
}
