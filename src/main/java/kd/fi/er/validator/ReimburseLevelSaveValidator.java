/*
 * Blocks saving a reimbursement level whose name is already used by another level record under the
 * same creating organization. For each entity, it queries er_reimburselevel for any record with
 * the same createorg.id and name, excluding the entity's own primary key. If such a record exists,
 * the entity gets an error.
 */
package kd.fi.er.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 费用标准档次保存操作校验器
 *
 */
public class ReimburseLevelSaveValidator extends AbstractValidator {

	@Override
	public void validate() {
		ExtendedDataEntity[] dataEntities = this.getDataEntities();
		for(ExtendedDataEntity dataEntity : dataEntities){
			DynamicObject data = dataEntity.getDataEntity();
			Long createOrgId = data.getLong("createorg.id"); // 创建组织
			String name = data.getString("name"); // 名称

			// 校验同一组织下，档位名称是否唯一
			QFilter filter = new QFilter("createorg.id", "=", createOrgId);
			filter.and(new QFilter("name", "=", name));
			// Excluding the entity's own key keeps an existing record from matching itself when it
			// is saved again under the same name.
			filter.and("id", "!=", dataEntity.getBillPkId());
			DynamicObject reimLevels = QueryServiceHelper.queryOne("er_reimburselevel", "id", new QFilter[] { filter });
			if (reimLevels != null) {
				// 同一组织下，名称不可重复。
				this.addErrorMessage(dataEntity,
						ResManager.loadKDString("同一组织下，名称不可重复。", "ReimburseLevelSaveValidator_0", "fi-er-opplugin"));
			}
		}
	}
}
