/*
 * Blocks withdrawal of any bill whose bill number appears as oabillnum on an er_allorderbill
 * record, adding one error per such bill. The order DAO is fetched once and reused for every bill.
 */
package kd.fi.er.validator;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.fi.er.business.dao.IErDao;
import kd.fi.er.business.dao.factory.ErDaoFactory;

/**
 * 出差申请单撤销校验：存在商旅订单时不能撤销
 *
 */
@Deprecated
public class TripReqUnSubmitValidator extends AbstractValidator {

	@Override
	public void validate() {
		ExtendedDataEntity[] dataEntities = this.getDataEntities();
		IErDao allOrderDao = ErDaoFactory.getInstance("er_allorderbill");
		for (ExtendedDataEntity dataEntity : dataEntities) {
			String billNo = dataEntity.getBillNo();
			// Orders are matched by bill number text, not by primary key.
			QFilter orderFilter = new QFilter("oabillnum", "=", billNo);
 			boolean isHaveOrder = allOrderDao.isExist(orderFilter);
 			// 存在订单出错
 			if(isHaveOrder){
 				this.addErrorMessage(dataEntity, ResManager.loadKDString("只能撤销不存在商旅订单的出差申请单。", "TripReqUnSubmitValidator_0", "fi-er-opplugin", new Object[0]));
			}
		}

	}

}
