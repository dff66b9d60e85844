/*
 * Imports cost estimate bills by passing head and entry data directly to the base class's shared
 * project-or-estimate handling and returning its result.
 */
package kd.fi.er.opplugin.publicbiz.bill.importhandle;

import java.util.Map;

/** 
 * 成本控制单 导入处理
 */
public class EstimateBillImportHandle extends ErPubBillInitImportBaseHandle {

    @Override
    protected String handleCustomHeadData(Map<String,Object> dataMap) {
        return super.handleHeadDataForProjectOrEstimateBill(dataMap);
    }

    @Override
    protected String handleCustomEntryData(Map<String,Object> dataMap) {
        return super.handleEntryDataForProjectOrEstimateBill(dataMap);
    }
}
