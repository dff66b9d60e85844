/*
 * For each bill being validated, finds the bills it was directly drawn from and keeps those whose
 * entity is a trip request. It then queries er_tripreqbill for any of them that are marked
 * ischange and whose billstatus is not E. If any match, one error that lists their bill numbers is
 * added to that bill.
 */
package kd.fi.er.opplugin.web;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.utils.BotpDrawServiceUtil;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.common.BotpPO.downNodeBill;

public class TripChangedValidator  extends AbstractValidator {

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        String entityKey = this.getEntityKey();

        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject bill = dataEntity.getDataEntity();
            Long pk = ErCommonUtils.getPk(bill);
            // Each bill gets its own track-up lookup with a one-element key array. The map's lists
            // are flattened together because only the upstream ids are needed.
            Map<Long, List<downNodeBill>> directTrackUpBills = BotpDrawServiceUtil.getDirectTrackUpBills(entityKey, new Long[]{pk});
            List<Long> tripBillIds = directTrackUpBills.values().stream()
                    .flatMap(Collection::stream)
                    .filter(e->ErEntityTypeUtils.isTripReqBill(e.getTableDefine().getEntityKey()))
                    .map(downNodeBill::getPk)
                    .collect(Collectors.toList());

            // All three filters must hold, so an upstream trip request that is not flagged
            // ischange, or whose status is E, causes no error.
            DynamicObjectCollection tripBillColl = QueryServiceHelper.query("er_tripreqbill", "id,billno",
                    new QFilter[]{new QFilter("ischange", "=", true), new QFilter("billstatus", "!=", "E"),
                    new QFilter("id", "in", tripBillIds)});
            if (tripBillColl.size() > 0) {
                // Bill numbers TR01 and TR02 are joined as "TR01，TR02" with a full-width comma and
                // fill the %1$s slot of the message.
                List<String> billno = tripBillColl.stream().map(e -> e.getString("billno")).collect(Collectors.toList());
                addErrorMessage(dataEntity, String.format(ResManager.loadKDString("关联出差申请单 %1$s 不为审核通过状态，请重新选择。",
                                "TripChangedValidator_0", "fi-er-opplugin", new Object[0]), String.join("，", billno)));
            }
        }
    }
}
