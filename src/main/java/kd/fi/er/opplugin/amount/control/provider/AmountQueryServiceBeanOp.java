/*
 * Operation plugin for the er_extamountquery records. It has the number field loaded and clears
 * the invoice service bean cached by ReimAmountServiceFactory once the operation's transaction
 * ends. Its one validator depends on the operation key. For "enable", a record fails when another
 * enabled record already exists or when it is not the first in the batch. For "delete", a record
 * fails when its number is the preset one.
 */
package kd.fi.er.opplugin.amount.control.provider;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.daily.amount.service.factory.ReimAmountServiceFactory;

import org.apache.commons.lang3.StringUtils;

public class AmountQueryServiceBeanOp extends AbstractOperationServicePlugIn {
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);  
		// The delete validator reads number from each entity, so the field is requested here for
		// loading.
		e.getFieldKeys().add("number");
	}

	@Override
	public void endOperationTransaction(EndOperationTransactionArgs e) {
		super.endOperationTransaction(e);
		// Runs for every operation key, not just enable or delete, once the transaction has ended.
		ReimAmountServiceFactory.clearInvoiceServiceBean();
	}

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		super.onAddValidators(e);


		// Any key other than "enable" or "delete" gets no validator from this plugin.
		String key = (String)this.operateMeta.get("key");

		if (StringUtils.equals(key, "enable")) {
			e.addValidator(new AbstractValidator() {
				@Override
				public void validate() {
					ExtendedDataEntity[] extDataEntities = this.getDataEntities();
					int enableDataEntityCount = 0;
					for (ExtendedDataEntity extDatatity : extDataEntities) {
						// The counter includes the current entity. In a batch of three, the second
						// and third fail on the count alone. The first fails only if another
						// enabled record is found.
						enableDataEntityCount++;

						// The record's own id is excluded, so enabling a record that is already
						// enabled does not count it against itself.
						QFilter qFilter = QFilter.of("id != ? and enable = true", new Object[]{extDatatity.getBillPkId()});
						Map<Object, DynamicObject> providers = BusinessDataServiceHelper.loadFromCache("er_extamountquery",new QFilter[]{qFilter});

						if (!providers.isEmpty()||enableDataEntityCount>1) {
							String errorMessage = ResManager.loadKDString("只允许一条数据处于可用状态。请先禁用其他可用数据，再启用此条数据。", "AmountQueryServiceBeanOp_0", "fi-er-opplugin", new Object[0]);
							addErrorMessage(extDatatity, errorMessage);
						}
					}

				}
			});
		}else if(StringUtils.equals(key, "delete")){
            e.addValidator(new AbstractValidator() {
                @Override
                public void validate() {
                    ExtendedDataEntity[] extDataEntities = this.getDataEntities();
                    for (ExtendedDataEntity extDatatity : extDataEntities) {
                        String number = extDatatity.getDataEntity().getString("number");
                        // Only an exact, case-sensitive match on the preset number blocks
                        // deletion; other numbers pass.
                        if (StringUtils.equals(number, "kingdee")) {
                            String errorMessage = ResManager.loadKDString("预置的标准产品额度控制，不允许删除。", "AmountQueryServiceBeanOp_1", "fi-er-opplugin", new Object[0]);
                            addErrorMessage(extDatatity, errorMessage);
                        }
                    }                	
                }
            });
		}
	}

}
