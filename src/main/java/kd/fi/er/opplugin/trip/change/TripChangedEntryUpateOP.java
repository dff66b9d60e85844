/*
 * After a trip-request change transaction, pushes the changed itinerary onto downstream trip
 * reimbursement bills. Bills flagged ischange are traced through BOTP to their direct downstream
 * bills, and the trip reimbursement bills among them are loaded. Each writeoffapply row whose
 * sourceapplybillid matches the request's id gets the from, to, start date and end date of the
 * request's first tripentry row. Each request's reimbursement bills are saved in their own call.
 */
package kd.fi.er.opplugin.trip.change;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.er.business.utils.BotpDrawServiceUtil;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.common.BotpPO.downNodeBill;

public class TripChangedEntryUpateOP extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("ischange");
        fieldKeys.add("tripentry");
        fieldKeys.add("startdate");
        fieldKeys.add("enddate");
        fieldKeys.add("from");
        fieldKeys.add("to");
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        // 获取单据否则退出操作
        DynamicObject[] bills = e.getDataEntities();
        if (bills == null || bills.length == 0) {
            return;
        }
        // 单据编码
        String entityNumber = bills[0].getDataEntityType().getName();
        // 单据内码
        Long[] billIds = Arrays.stream(bills).filter(bill -> bill.getBoolean("ischange"))
                .map(ErCommonUtils::getPk).toArray(Long[]::new);
        // 查询单据变更下游单据
        Map<Long, List<downNodeBill>> directTrackDownBills = BotpDrawServiceUtil
                .getDirectTrackDownBills(entityNumber, billIds);
        // 无下游单据则退出
        if (directTrackDownBills == null || directTrackDownBills.isEmpty()) {
            return;
        }
        for (DynamicObject bill : bills) {
            // 当前单据未变更则不进行后续操作
            if (!bill.getBoolean("ischange")) {
                continue;
            }
            // 行程分录第一行
            DynamicObject tripFirstRow = (DynamicObject) bill.getDynamicObjectCollection("tripentry").get(0);
            // 获取单据id
            Long pk = ErCommonUtils.getPk(bill);
            // A null pk is replaced by 0 so it can serve as a map key and be compared as text
            // below.
            if (pk == null) {
                pk = 0L;
            }
            // 筛选出下游出差报销单
            DynamicObject[] er_tripreimbursebills = BusinessDataServiceHelper.load(directTrackDownBills.get(pk)
                    .stream().filter(db -> ErEntityTypeUtils.isTripReimburseBill(db.getTableDefine().getEntityKey()))
                    .map(downNodeBill::getPk).distinct().toArray(), (DynamicObjectType) MetadataServiceHelper.getDataEntityType("er_tripreimbursebill"));
            // The lambda needs an effectively final copy of pk.
            Long finalPk = pk;
            Arrays.stream(er_tripreimbursebills)
                    .flatMap(db -> db.getDynamicObjectCollection("writeoffapply").stream()).forEach(db -> {
                        // 判断是否是变更单回写过来的值 源单id 相同才回写
                        if (db.getString("sourceapplybillid").equals(finalPk.toString())) {
                                db.set("applyfromcity",tripFirstRow.get("from"));
                                db.set("applytocity",tripFirstRow.get("to"));
                                db.set("applystartdate",tripFirstRow.get("startdate"));
                                db.set("applyenddate",tripFirstRow.get("enddate"));
                        }
                    });
            // 保存
            SaveServiceHelper.save(er_tripreimbursebills);
        }

    }

}
