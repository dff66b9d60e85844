/*
 * Rejects trip rows whose dates overlap. It applies to er_tripreqbill bills that have a tripentry
 * property and are not traveler bills. Each row's start is compared with the end of the row before
 * it, and every overlap adds one message.
 */
package kd.fi.er.validator;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 出差申请行程 保存拦截校验功能
 * 
 */
public class TripRequestDateValidator extends AbstractValidator {

	@Override
	public void validate() {
		ExtendedDataEntity[] dataEntities = this.getDataEntities();

		for (ExtendedDataEntity dataEntity : dataEntities) {
			DynamicObject item = dataEntity.getDataEntity();
			if ("er_tripreqbill".equals(item.getDataEntityType().getName())) {
				if (item.getDynamicObjectType().getProperties().get("tripentry") != null
						&& !item.getBoolean("istravelers")) {
					DynamicObjectCollection tripentryCollection = item
							.getDynamicObjectCollection("tripentry");
					/** 后一行程的开始时间不能早于前一行程的结束时间 **/
					Date endDate = null;
					// index starts at 1 so it can be shown as the trip number; the first row only
					// seeds endDate.
					for (int index = 1; index <= tripentryCollection.size(); index++) {
						DynamicObject dynamicObject = (DynamicObject) tripentryCollection.get(index - 1);
						if (index == 1) {
							endDate = dynamicObject.getDate("enddate");
						} else {
							Date start = dynamicObject.getDate("startdate");
							// A start equal to the previous end is allowed; only a strict overlap
							// fails. A row with no start is not compared.
							if (endDate != null && start != null && endDate.after(start)) {
								// The resource text is loaded without arguments and then filled by
								// String.format. If row 2 starts on the 9th while row 1 ends on
								// the 10th, the two slots get 2 and 1.
								this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString(
										"第%1$s程行程期间不能早于第%2$s程行程期间。", "TripEntryEdit_12", "fi-er-formplugin", new Object[0]), index, index-1));
							}
							// endDate is taken from every row, even when it is null, so a row with
							// no end date means the next row is not compared.
							endDate = dynamicObject.getDate("enddate");

						}
					}
				}
			}
		}
	}
}
