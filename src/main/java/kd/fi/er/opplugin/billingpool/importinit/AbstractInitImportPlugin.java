/*
 * Runs each imported batch through a handle that the subclass supplies, one row at a time, before
 * the standard batch save. Rows the handle removes are not saved.
 */
package kd.fi.er.opplugin.billingpool.importinit;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.fi.er.opplugin.billingpool.importhandle.BillingPoolDataHandle;

/**
 * 导入抽象类
 */
public abstract class AbstractInitImportPlugin extends BatchImportPlugin {

    /**
     * 数据处理
     */
    @Override
    protected ApiResult save(List<ImportBillData> srcRowDataList, ImportLogger failLogger) {
        BillingPoolDataHandle importHandle = getHandle(srcRowDataList);
        // The list is walked as an ArrayList, so removals made through this iterator also shrink
        // srcRowDataList, which super.save then receives.
        ListIterator<ImportBillData> iterator = ((ArrayList<ImportBillData>) srcRowDataList).listIterator();
        while (iterator.hasNext()) {
            ImportBillData curData = iterator.next();
            importHandle.handleHeadData(curData, iterator, failLogger);
        }
        // Runs only after every row has been handled, so the save sees the filtered list.
        return super.save(srcRowDataList, failLogger);
    }

    protected boolean isForceBatch() {
        return true;
    }

    protected abstract BillingPoolDataHandle getHandle(List<ImportBillData> srcRowDataList);
}
