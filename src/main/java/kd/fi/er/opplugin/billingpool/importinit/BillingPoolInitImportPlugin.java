/*
 * Concrete import plugin for the billing pool that keeps the inherited save flow and supplies a
 * BillingPoolDataHandleImpl built over the rows being imported.
 */
package kd.fi.er.opplugin.billingpool.importinit;

import java.util.List;

import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.fi.er.opplugin.billingpool.importhandle.BillingPoolDataHandle;
import kd.fi.er.opplugin.billingpool.importhandle.BillingPoolDataHandleImpl;

/**
 * @desc 初始化导入插件
 */
public class BillingPoolInitImportPlugin extends AbstractInitImportPlugin {

    @Override
    protected ApiResult save(List<ImportBillData> srcRowDataList, ImportLogger failLogger) {
        return super.save(srcRowDataList, failLogger);
    }

    @Override
    public BillingPoolDataHandle getHandle(List<ImportBillData> srcRowDataList) {
        // A new handle is built on every save call, using that call's row list.
        return new BillingPoolDataHandleImpl(srcRowDataList);
    }
}
