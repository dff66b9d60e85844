/*
 * Refreshes checking bill headers from their detail bills, one header per number, saving each
 * header as soon as its status is decided.
 */
package kd.fi.er.business.servicehelper;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** 对账单服务。 */
public class CheckingBillServiceHelper {

    /** 按对账单号刷新对账单头的状态：其下对账单据全部已审核时为已审核，否则为暂存 */
    public static void updatCheckingHeaderBillStatusList(Set<String> checkingBillNums) {
        for (String num : checkingBillNums) {
            // Null numbers and numbers with no header are skipped without error.
            if (num == null) {
                continue;
            }
            DynamicObject header = BusinessDataServiceHelper.loadSingle("er_checkingbill", "id,billstatus",
                    new QFilter[]{new QFilter("billno", "=", num)});
            if (header == null) {
                continue;
            }
            // Any detail of this number whose status is not C makes the header A; a number with no
            // details at all becomes C.
            boolean notAudited = QueryServiceHelper.exists("er_allcheckingbill",
                    new QFilter[]{new QFilter("checkingbillnum", "=", num), new QFilter("billstatus", "!=", "C")});
            header.set("billstatus", notAudited ? "A" : "C");
            SaveServiceHelper.save(new DynamicObject[]{header});
        }
    }
}
