/*
 * Picks a pay-by-head submit validator according to the bill's EntityTypeEnum and registers it on
 * the operation. Unrecognised entity names get a validator that rejects every entity with a
 * misconfiguration message.
 */
package kd.fi.er.opplugin.web;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.common.EntityTypeEnum;
import kd.fi.er.validator.AbstractPayByHeadSubmitValidator;
import kd.fi.er.validator.DailyBillPayByHeadSubmitValidator;
import kd.fi.er.validator.TripLoanPayByHeadSubmitValidator;
import kd.fi.er.validator.TripReimPayByHeadSbumitValidator;

public class ErBillPayByHeadSubimitOp extends AbstractOperationServicePlugIn {

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		String entityType = this.billEntityType.getName();
		EntityTypeEnum typeEnum = ErEntityTypeUtils.getEntityType(entityType);
		AbstractValidator validator;
		// When the type is null, the fallback validator adds the same error to every entity, so
		// none of them passes.
		if (typeEnum != null) {
			validator = this.getPayByHeadValidator(typeEnum);
		} else {
			validator = new AbstractValidator() {
				@Override
				public void validate() {
					ExtendedDataEntity[] dataEntities = this.getDataEntities();
					for (ExtendedDataEntity extendedDataEntity : dataEntities) {
						this.addErrorMessage(extendedDataEntity,
								ResManager.loadKDString("扩展单据实体类型设置错误，请联系管理员。", "ErBillPayByHeadSubimitOp_0",
										"fi-er-opplugin", new Object[0]));
					}
				}
			};
		}
		// Recognised types with no case in getPayByHeadValidator return null; then no validator is
		// added and no pay-by-head check runs.
		if (validator != null) {
			e.addValidator(validator);
		}
	}

	private AbstractPayByHeadSubmitValidator getPayByHeadValidator(EntityTypeEnum typeEnum) {

		AbstractPayByHeadSubmitValidator validator = null;
		// Daily loan, daily reimbursement and public reimbursement bills share one validator; the
		// trip request uses the trip loan validator, and trip reimbursement has its own.
		switch (typeEnum) {
		case DAILYLOANBILL:
		case DAILYREIMBURSEBILL:
		case PUBLICREIMBURSEBILL:
			validator = new DailyBillPayByHeadSubmitValidator();
			break;
		case TRIPREQBILL:
			validator = new TripLoanPayByHeadSubmitValidator();
			break;
		case TRIPREIMBURSEBILL:
			validator = new TripReimPayByHeadSbumitValidator();
			break;
		default:
			break;
		}
		return validator;
	}
}
