/*
 * Prepares imported expense fund-flow rows before the base batch save. A
 * `RelExpenseFundflowHandle` handles only the head data of each row, with the live iterator and
 * logger, and its result is not used.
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
import kd.fi.er.opplugin.daily.web.importplugin.importdatahandle.importdatahandleimpl.RelExpenseFundflowHandle;

public class RelExpenseFundflowImportPlugin extends BatchImportPlugin  {

    @Override
    protected ApiResult save(List<ImportBillData> rowdatas, ImportLogger logger) {
        ErBillImportDataHandle importHandle = this.getHandle();

        ListIterator iterator;
        // The loop body is empty. The update clause takes the next row and passes it with the
        // iterator to `handleHeadData`, repeating until the iterator is exhausted.
        for(iterator = ((ArrayList)rowdatas).listIterator(); iterator.hasNext(); importHandle.handleHeadData((ImportBillData)iterator.next(), iterator, logger)) {
        }

        // The rows left after head handling go to the base save.
        return super.save(rowdatas, logger);
    }

    /**
     * A new handle is built on each save call.
     */
    public ErBillImportDataHandle getHandle() {
        return new RelExpenseFundflowHandle();
    }
}
