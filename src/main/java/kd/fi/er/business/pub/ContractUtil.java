/*
 * Validates and fills contract ledger bills, mainly for opening-balance import. It checks that a
 * contract code is unique, sets the standard bill type, derives amounts from the expense rows and
 * resolves party references to ids. The import handlers work on a raw data map whose entries are
 * fastjson arrays, and they edit the JSON rows in place. Each check returns a message for the
 * first problem it finds, or null when the data passes.
 */
package kd.fi.er.business.pub;

import java.math.BigDecimal;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import org.apache.commons.lang3.StringUtils;

/**
 * 合同台账单的公共处理
 */
public class ContractUtil {

    /**
     * 合同编号校验：合同台账单（标准单据类型）的合同编号不能被其他合同台账单（单据编号不同）占用；变更、终止单沿用原合同编号
     */
    public static String checkContractCode(DynamicObject stdbilltype, String code, String billNo) {
        // Only the standard bill type is checked, so any other type, a blank code or a missing
        // type yields null without a query.
        if (StringUtils.isBlank(code) || stdbilltype == null || !"er_contractbill_BT_S".equals(stdbilltype.getString("number"))) {
            return null;
        }
        // Bills with the same billNo are excluded, so saving a bill again with its own code is not
        // a clash.
        boolean used = QueryServiceHelper.exists("er_contractbill", new QFilter[]{new QFilter("contractcode", "=", code),
                new QFilter("billno", "!=", billNo)});
        return used ? String.format(ResManager.loadKDString("合同编号%s已存在。", "ContractUtil_3", "fi-er-business"), code) : null;
    }

    /**
     * 期初导入的合同台账单：单据类型取合同台账单的标准单据类型
     */
    public static void handleHeadDataForContractBill(Map<String, Object> dataMap) {
        // If the standard type is not found, the map is left without stdbilltype.
        DynamicObject stdbilltype = BusinessDataServiceHelper.loadSingleFromCache("bos_billtype", "id",
                new QFilter[]{new QFilter("number", "=", "er_contractbill_BT_S")});
        if (stdbilltype != null) {
            dataMap.put("stdbilltype", stdbilltype);
        }
    }

    /**
     * 合同费用明细：金额须大于 0；可用金额为合同金额，已用为 0；合计为单头的未付金额
     */
    public static String handleExpEntryDataForContractBill(Map<String, Object> dataMap) {
        JSONArray expenseEntry = (JSONArray) dataMap.get("expenseentryentity");
        if (expenseEntry == null) {
            return ResManager.loadKDString("费用明细分录不能为空。", "ContractUtil_4", "fi-er-business");
        }
        BigDecimal total = BigDecimal.ZERO;
        // Each row's available amount starts at its full amount with nothing used; e.g. rows of
        // 100 and 50 give orinotpayamount 150.
        for (int i = 0; i < expenseEntry.size(); i++) {
            JSONObject row = expenseEntry.getJSONObject(i);
            BigDecimal amount = row.getBigDecimal("expenseamount");
            if (amount == null || amount.compareTo(BigDecimal.ZERO) <= 0) {
                // The row number is 1-based (i + 1); rows before the failing one have already been
                // edited when this returns.
                return String.format(ResManager.loadKDString("第%s行费用明细的金额需大于0。", "ContractUtil_0", "fi-er-business"), i + 1);
            }
            row.put("oriavailableamount", amount);
            row.put("oriusedamount", BigDecimal.ZERO);
            total = total.add(amount);
        }
        dataMap.put("orinotpayamount", total);
        return null;
    }

    /**
     * 签约方分录：不能为空，签约方按签约方类型（实体编码）与编码须存在
     */
    public static String handlepartyEntryDataForContractBill(Map<String, Object> dataMap) {
        JSONArray partyEntry = (JSONArray) dataMap.get("contractpartyentry");
        if (partyEntry == null || partyEntry.isEmpty()) {
            return ResManager.loadKDString("签约方分录不能为空。", "ContractUtil_1", "fi-er-business");
        }
        for (int i = 0; i < partyEntry.size(); i++) {
            JSONObject row = partyEntry.getJSONObject(i);
            JSONObject party = row.getJSONObject("contractparty");
            String number = party == null ? null : party.getString("number");
            // The row's partytype is used as the entity name to search, so the number is looked up
            // in whichever entity the row names; a missing party, number or record gives the
            // message below.
            DynamicObject partyDO = number == null ? null : BusinessDataServiceHelper.loadSingleFromCache(row.getString("partytype"),
                    "id", new QFilter[]{new QFilter("number", "=", number)});
            if (partyDO == null) {
                return String.format(ResManager.loadKDString("编码为%s的签约方不存在。", "ContractUtil_2", "fi-er-business"), number);
            }
            // The resolved primary key is written into the JSON party object so the import can
            // bind it by id.
            party.put("id", partyDO.getPkValue());
        }
        return null;
    }
}
