/*
 * Prepares imported daily apply bill rows before the base batch save. Each row goes to a fresh
 * `ErDailyApplyBillImportHandle`. The handle processes head data first and the expense entry only
 * when head handling returns true. Both calls receive the live list iterator and the logger.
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
import kd.fi.er.opplugin.daily.web.importplugin.importdatahandle.importdatahandleimpl.ErDailyApplyBillImportHandle;

public class ErdailyApplyBillImportDataPlugin extends BatchImportPlugin {

    @Override
    protected ApiResult save(List<ImportBillData> rowdatas, ImportLogger logger) {
        ErBillImportDataHandle importHandle = this.getHandle();
        // A `ListIterator` is passed to the handle. The cast requires `rowdatas` to really be an
        // `ArrayList`, otherwise it throws `ClassCastException`.
        ListIterator<ImportBillData> iterator = ((ArrayList)rowdatas).listIterator();

        // The outer loop runs once, because the inner loop ends and the method returns.
        while(true) {
            while(iterator.hasNext()) {
                ImportBillData next = iterator.next();
                if (importHandle.handleHeadData(next, iterator, logger)) {
                    importHandle.handleExpenseEntry(next, iterator, logger);
                }
            }

            return super.save(rowdatas, logger);
        }
    }

    /**
     * A new handle is built on every save, and a subclass can supply another by overriding this
     * method.
     */
    public ErBillImportDataHandle getHandle() {
        return new ErDailyApplyBillImportHandle();
    }
}
