/*
 * Registers fields for the trip reimbursement audit and adds a validator that requires an end date
 * on every trip row when billkind is "0". After the operation transaction, the audited bills go to
 * the before-share generator. handleBeforeShare collects the primary keys of all data entities in
 * the event into a set. It passes that set in one call to the generator that
 * BeforeShareBillGeneratorFactory returns for er_tripreimbursebill.
 */
package kd.fi.er.opplugin.web;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.share.befshare.BeforeShareBillGeneratorFactory;

public class TripReimburseAuditOp extends AbstractOperationServicePlugIn {
    private static final Log logger = LogFactory.getLog(TripReimburseAuditOp.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> registerList = e.getFieldKeys();
        registerList.add("isloan");
        registerList.add("tripentry");
        registerList.add("clearloanentry");
        registerList.add("costcompany");
        registerList.add("costdept");

        registerList.add("entryentity");
        registerList.add("orderformid");
        registerList.add("ordernum");
        registerList.add("reqaccountentryid");
        registerList.add("loanclearamount");
        registerList.add("loanclearoriamount");
        registerList.add("snaploanclearamount");
        registerList.add("snaploanclearoriamount");
        registerList.add("accbalamount");
        registerList.add("oriaccbalamount");
        registerList.add("billno");
        registerList.add("isapprove");
        registerList.add("expcommitcomnum");
        registerList.add("expcommitdepnum");
        registerList.add("tripentry");
        
      	// The validator reads billkind and the trip rows' enddate, and this group is where those
      	// two keys are registered.
      	List<String> fieldKeys = e.getFieldKeys();
          fieldKeys.add("sourcebillid");
          fieldKeys.add("company");
          fieldKeys.add("costcompany");
          fieldKeys.add("costdept");
          fieldKeys.add("billno");
          fieldKeys.add("entryentity");
          fieldKeys.add("orderformid");
          fieldKeys.add("ordernum");
          fieldKeys.add("provider");
          fieldKeys.add("enddate");
          fieldKeys.add("billkind");
    }


    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // super.onAddValidators is not called, so this inline validator is the only one this
        // plugin adds.
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                for (ExtendedDataEntity entity : getDataEntities()) {
                    DynamicObject dynamicObject = entity.getDataEntity();
                    DynamicObjectCollection dynamicObjects = dynamicObject.getDynamicObjectCollection("tripentry");
                    // billkind is read once per bill. For any value other than "0", including
                    // null, no row is checked.
                    String billKind = dynamicObject.getString("billkind");
                    for (int i = 0; i < dynamicObjects.size(); i++) {
                        DynamicObject entry = dynamicObjects.get(i);
                        // i+1 gives a 1-based row number, so an empty enddate on the third row (i
                        // = 2) produces 第3行. Each empty row adds its own message.
                        if("0".equals(billKind) && null == entry.getDate("enddate")){
                            this.addErrorMessage(entity, String.format(ResManager.loadKDString("第%s行，行程信息“结束日期”不能为空。",
                            	"TripReimburseAuditOp_2", "fi-er-opplugin", new Object[0]), i+1));
                        }
                    }
                }
            }
        });
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        // The superclass runs first, then before-share generation runs for the whole batch of
        // bills.
        super.endOperationTransaction(e);
        handleBeforeShare(e);
    }

    private void handleBeforeShare(EndOperationTransactionArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        // Collecting into a set means each primary key is passed only once, even if the same key
        // appears on more than one entity.
        Set<Object> reimBillIds = Stream.of(dataEntities)
                .map(v->v.getPkValue())
                .collect(Collectors.toSet());
        // The generator is looked up by entity key on each call, and all ids go in one call.
        BeforeShareBillGeneratorFactory.get("er_tripreimbursebill").genBeforeShareBill(reimBillIds);
    }
}
