/*
 * Validates trial-organisation records on save so that each function is set up with only one trial
 * style. It first compares records within the same save batch, keeping the first style seen for
 * each function in a map. It then compares each record with another stored er_trialorg record of
 * the same function. Either mismatch adds an error that shows the display names of the combo
 * values.
 */
package kd.fi.er.validator;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 试用组织保存，校验数据是否符合要求
 *
 *
 */
public class TrialOrgSaveValidator extends AbstractValidator {

	@Override
	public void validate() {
		ExtendedDataEntity[] dataEntities = this.getDataEntities();
		// Maps each function to the first trialstyle met in this batch. The map is shared across
		// the loop, so the order of the entities decides which one gets the error.
		Map<Object, Object> functionStyleMap = new HashMap<Object, Object>(10);
		for (ExtendedDataEntity dataEntity : dataEntities) {
			DynamicObject data = dataEntity.getDataEntity();
			// 功能
			Object function = data.getString("function");
			// 试用方式
			String trialstyle = data.getString("trialstyle");
			// A record missing either value is skipped entirely, including the database check.
			if (function == null || trialstyle == null) {
				continue;
			}
			// 校验传入数据的功能、设置方式的关系是否统一
			// 导入可能会产生不同的组织对应不同的设置方式
			if (!functionStyleMap.containsKey(function)) {
				functionStyleMap.put(function, trialstyle);
			} else {
				Object lastTrialstyle = functionStyleMap.get(function);
				// Only the later record gets the conflict message. For example, if A has style x
				// and then B has style y for the same function, B is flagged and A passes this
				// step.
				if (!lastTrialstyle.equals(trialstyle)) {
					// 设置方式 = %s，导入设置方式冲突。
					ComboProp trialstyleCombo = (ComboProp) data.getDynamicObjectType().getProperty("trialstyle");
					this.addErrorMessage(dataEntity,
							String.format(
									ResManager.loadKDString("%s，导入设置方式冲突。", "TrialOrgSaveValidator_0",
											"fi-er-opplugin", new Object[0]),
									trialstyleCombo.getItemByName(trialstyle)));
				}
			}
			// 校验数据库的功能、设置方式的关系是否统一
			// 一种功能只能用一种方式来设置
			QFilter functionFilter = new QFilter("function", "=", function);
			// Excluding the record's own id stops an edit from conflicting with its stored copy.
			functionFilter.and("id", "!=", data.getPkValue());
			QFilter[] qFilters = new QFilter[] { functionFilter };
			DynamicObject trial = BusinessDataServiceHelper.loadSingleFromCache("er_trialorg",
					"function, trialstyle, entryentity.trialorg", qFilters);
			if (trial == null) {
				continue;
			}
			String dbTrialStyle = trial.getString("trialstyle");
			// Unlike the batch check, this comparison ignores case. The message names the
			// organisation in the first entry row of the stored record.
			if (!trialstyle.equalsIgnoreCase(dbTrialStyle)) {
				// {1}已在{2}设置为{3}，当前设置为{4}，设置方式冲突。
				DynamicObjectCollection trialEntry = trial.getDynamicObjectCollection("entryentity");
				String trialorgName = ((DynamicObject) trialEntry.get(0)).getDynamicObject("trialorg").getString("name");
				ComboProp functionCombo = (ComboProp) data.getDynamicObjectType().getProperty("function");
				ComboProp trialstyleCombo = (ComboProp) data.getDynamicObjectType().getProperty("trialstyle");
				this.addErrorMessage(dataEntity, String.format(
						ResManager.loadKDString("%1$s已在%2$s设置为%3$s，当前设置为%4$s，设置方式冲突。",
								"TrialOrgSaveValidator_5", "fi-er-opplugin", new Object[0]),
						functionCombo.getItemByName(function.toString()), trialorgName,
						trialstyleCombo.getItemByName(dbTrialStyle), trialstyleCombo.getItemByName(trialstyle)));
			}
		}
	}
}
