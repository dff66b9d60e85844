/*
 * Base class for opening-balance bill imports. For each row, save runs the head step of the handle
 * supplied by the subclass, runs its expense-entry step only if the head passed, and then hands
 * the surviving rows to the batch save.
 */
package kd.fi.er.opplugin.publicbiz.bill.importinit;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.fi.er.opplugin.daily.web.importplugin.importdatahandle.ErBillImportDataHandle;
import kd.fi.er.opplugin.publicbiz.bill.importhandle.ContractBillImportHandle;

/**
 * @description: 通用单据期初导入
 */
public abstract class ErPubBillInitImportPlugin extends BatchImportPlugin {

    @Override
    protected ApiResult save(List<ImportBillData> rowdatas, ImportLogger logger) {
        ErBillImportDataHandle importHandle = getHandle();
        ListIterator<ImportBillData> iterator = ((ArrayList<ImportBillData>) rowdatas).listIterator();
        // Contract handles are skipped here because the contract plugin has already run these
        // steps, plus party entries, before calling this save.
        if (!(importHandle instanceof ContractBillImportHandle)) {
            while (iterator.hasNext()) {
                ImportBillData next = iterator.next();
                if (importHandle.handleHeadData(next, iterator, logger)) {
                    importHandle.handleExpenseEntry(next, iterator, logger);
                }
            }
        }

        return super.save(rowdatas, logger);
    }

    /**
     * Called once per save; each subclass returns a new handle.
     */
    protected abstract ErBillImportDataHandle getHandle();

}
