/*
 * Opening-balance import for estimate bills. It only plugs an EstimateBillImportHandle into the
 * parent save's shared head and expense-entry checks.
 */
package kd.fi.er.opplugin.publicbiz.bill.importinit;

import java.util.List;

import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.fi.er.opplugin.daily.web.importplugin.importdatahandle.ErBillImportDataHandle;
import kd.fi.er.opplugin.publicbiz.bill.importhandle.EstimateBillImportHandle;

public class EstimateBillInitImportPlugin extends ErPubBillInitImportPlugin {

    /**
     * Adds nothing; all row checks come from the parent.
     */
    @Override
    protected ApiResult save(List<ImportBillData> rowdatas, ImportLogger logger) {
        return super.save(rowdatas, logger);
    }

    @Override
    public ErBillImportDataHandle getHandle() {
        return new EstimateBillImportHandle();
    }
}
