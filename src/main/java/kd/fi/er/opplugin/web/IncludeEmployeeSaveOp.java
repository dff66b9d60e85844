/*
 * After the save transaction ends, writes a localized summary of each saved include-employee
 * record into its trip standard's includeperson field. The trip standard is loaded through a DAO
 * chosen by the record's sourcebilltype. If entryentity has rows, the text carries the row count.
 * If it has none, a "not added" text is written and the er_include_employee record linked to that
 * trip standard is deleted. The trip standard is saved once per data entity in both cases.
 */
package kd.fi.er.opplugin.web;

import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.er.business.dao.IErDao;
import kd.fi.er.business.dao.factory.ErDaoFactory;
import kd.fi.er.validator.IncludeEmployeeSaveValidator;

/**
 * 差旅标准包含人员保存插件，反写差旅标准的包含人员字段
 */
public class IncludeEmployeeSaveOp extends AbstractOperationServicePlugIn {

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);

	}

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		super.onAddValidators(e);
		// Added after the base class validators.
		e.addValidator(new IncludeEmployeeSaveValidator());
	}

	@Override
	public void endOperationTransaction(EndOperationTransactionArgs e) {
		DynamicObject[] dataEntities = e.getDataEntities();
		Stream.of(dataEntities).forEach(v -> {
			//保存的标准包含人员个人数
			DynamicObjectCollection dynamicObjectCollection = v.getDynamicObjectCollection("entryentity");
			int size = dynamicObjectCollection.size();
			//获取差旅标准ID
			long tripStandardId = v.getLong("tripstandard");
			//获取来源单据类型
			String entityNumber = v.getString("sourcebilltype");
			// The DAO depends on the source bill type, so include-employee records from different
			// sources can update different trip standard entities.
			IErDao dao = ErDaoFactory.getInstance(entityNumber);
			// Loads the trip standard by id with only the includeperson property, which is the one
			// field updated below.
			DynamicObject tripStandardObject = dao.queryOne("includeperson",tripStandardId);
			if ((size>0)){
				//更新差旅标准包含人员字段。
				tripStandardObject.set("includeperson",String.format(ResManager.loadKDString("已添加(%s)","IncludeEmployeeSaveOp_2","fi-er-opplugin"),size));
			}else{
				tripStandardObject.set("includeperson", ResManager.loadKDString("未添加","IncludeEmployeeSaveOp_1","fi-er-opplugin"));
				// An emptied list removes the include-employee record itself; it is looked up by
				// trip standard id, loading only its id.
				DynamicObject includeEmployee = BusinessDataServiceHelper.loadSingle("er_include_employee", "id", new QFilter[]{new QFilter("tripstandard", "=", tripStandardId)});
				// loadSingle yields null when no record matches, so there is nothing to delete.
				if (includeEmployee != null) {
					BusinessDataServiceHelper.delete(includeEmployee.getDataEntityType(),new Object[]{includeEmployee.getPkValue()});
				}
			}
			// Runs for both branches, so the summary text is always persisted.
			SaveServiceHelper.save(new DynamicObject[]{tripStandardObject});
		});
	}
}
