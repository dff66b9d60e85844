/*
 * Runs the contract-ledger opening-balance import. Before the batch save, each imported row goes
 * through the contract handle's head and expense-entry steps and then the party-entry step defined
 * here. A failing row is logged and dropped through the shared list iterator. Because the handle
 * is a ContractBillImportHandle, the parent save skips its own head and expense pass, so each row
 * is checked once before the surviving rows are saved.
 */
package kd.fi.er.opplugin.publicbiz.bill.importinit;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.pub.ContractUtil;
import kd.fi.er.opplugin.daily.web.importplugin.importdatahandle.ErBillImportDataHandle;
import kd.fi.er.opplugin.publicbiz.bill.importhandle.ContractBillImportHandle;

import org.apache.commons.lang3.StringUtils;

/**
 * @description: 合同台账期初导入
 */
public class ContractBillInitImportPlugin extends ErPubBillInitImportPlugin {

    /**
     * Shadowed by the parameter named logger in save and handlePartyEntry, so only
     * handlePartyEntryData writes to this Log.
     */
    private static Log logger = LogFactory.getLog(ContractBillInitImportPlugin.class);

    @Override
    protected ApiResult save(List<ImportBillData> rowdatas, ImportLogger logger) {
        // 自定义校验
        ListIterator<ImportBillData> iterator = ((ArrayList<ImportBillData>) rowdatas).listIterator();
        ErBillImportDataHandle importHandle = getHandle();
        while (iterator.hasNext()) {
            ImportBillData next = iterator.next();
            // Each step runs only when the previous one passed, since a failing handler has
            // already removed the current row through the shared iterator.
            if(importHandle.handleHeadData(next, iterator, logger)
                    && importHandle.handleExpenseEntry(next, iterator, logger)){
                handlePartyEntry(next, iterator, logger);
            }
        }
        return super.save(rowdatas, logger);
    }


    @Override
    protected ErBillImportDataHandle getHandle() {
        return new ContractBillImportHandle();
    }

    public boolean handlePartyEntry(ImportBillData data, Iterator<ImportBillData> iterator, ImportLogger logger) {
        // 导入的数据
        Map<String, Object> dataMap = (Map<String, Object>)data.getData();
        String errMsg = this.handlePartyEntryData(dataMap);
        if(StringUtils.isNotBlank(errMsg)) {
            logger.log(data.getStartIndex(), errMsg);
            logger.fail();
            // Removes the element last returned by next(), so it must be called while the caller's
            // iterator is still positioned on this row.
            iterator.remove();
            return false;
        }
        return true;
    }

    protected String handlePartyEntryData(Map<String, Object> dataMap) {
        logger.info("ContractBillImportHandle.handleCustomHeadData>>>>>>>>>>>>>>>>>>>>>合同台账单导入单头数据结束>>>>>>>>>>");
        return ContractUtil.handlepartyEntryDataForContractBill(dataMap);
    }
}
