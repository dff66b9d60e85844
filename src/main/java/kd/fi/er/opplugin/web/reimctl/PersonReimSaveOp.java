/*
 * Validates and fills in personal reimbursement quota records when they are saved. The validator
 * batches the subordinate-org lookup for all companies and the position lookup for all employees.
 * It rejects a record when the company enforces the user-company relation and none of the
 * employee's posts is in a department under that company. beginOperationTransaction fills an empty
 * dept, trying first the non-part-time posts under the company, then the part-time posts, and
 * falling back to the company itself. The user data is loaded once per call, and each company's
 * subordinate orgs are cached for that call.
 */
package kd.fi.er.opplugin.web.reimctl;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.fi.er.business.servicehelper.OrgServiceHelper;
import kd.fi.er.business.servicehelper.ReimburseAmountServiceHelper;
import kd.fi.er.business.utils.ReimburseControlUtils;

/**
 * 个人保存 保存组织的值
 */
public class PersonReimSaveOp extends AbstractOperationServicePlugIn {

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		// Company, employee, dept and expense item are all read by the validator or the
		// transaction step, so they must be loaded.
		List<String> keys = e.getFieldKeys();
		keys.add("company");
		keys.add("employee");
		keys.add("dept");
		keys.add("expenseitem");
	}

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		List<AbstractValidator> validators = e.getValidators();
		validators.add(new AbstractValidator() {
			@Override
			public void validate() {
				ExtendedDataEntity[] dataEntities = this.getDataEntities();

				// This empty map is replaced by the batch query result when there is at least one
				// company.
				Map<Long, List<Long>> allOrgListMap = new HashMap<>(dataEntities.length);
				Map<Long, DynamicObject> userDOMap = new HashMap<>(dataEntities.length);

				List<Long> companySet = new ArrayList<>(dataEntities.length);
				List<Long> userSet = new ArrayList<>(dataEntities.length);
				// The first pass only collects ids, so both lookups below run once for the whole
				// batch instead of once per record.
				for (ExtendedDataEntity dataEntity : dataEntities) {
					DynamicObject dynamicObject = dataEntity.getDataEntity();
					Long companyPk = (Long) dynamicObject.getDynamicObject("company").getPkValue();
					Long userId = (Long) dynamicObject.getDynamicObject("employee").getPkValue();
					// 收集
					companySet.add(companyPk);
					userSet.add(userId);
				}

				// 查询公司及子公司
				if (!companySet.isEmpty()) {
					allOrgListMap = OrgUnitServiceHelper.getAllSubordinateOrgMap(1L,
							companySet, true);
				}

				// 查询用户信息
				if (!userSet.isEmpty()) {
					QFilter qf = new QFilter("id", "in", userSet);
					// Only the user id and each post entry's department are loaded, which is all
					// the membership test needs.
					DynamicObject[] userDOs = BusinessDataServiceHelper.load("bos_user", "id,entryentity.id,entryentity.dpt", new QFilter[]{qf});
					for (int i = 0; i < userDOs.length; ++i) {
						userDOMap.put(userDOs[i].getLong("id"), userDOs[i]);
					}
				}

				for (ExtendedDataEntity dataEntity : dataEntities) {
					DynamicObject dynamicObject = dataEntity.getDataEntity();
					DynamicObject company = dynamicObject.getDynamicObject("company");
					DynamicObject employee = dynamicObject.getDynamicObject("employee");

					Long companyId = (Long) company.getPkValue();
					Long userId = (Long) employee.getPkValue();
					boolean isAllowAdd = false;
					List<Long> allOrgList = null;

					// 判断是否启用用户与组织之间关联控制参数，true-启用 false-否
					boolean isUserRelateWithCompany = ReimburseControlUtils.isUserRelateWithCompany(companyId);
					if (!isUserRelateWithCompany) {
						// 没有启用参数则默认控制成功
						isAllowAdd = true;
					} else if (allOrgListMap.containsKey(companyId)) {
						// 不是所有人都可以,获取该公司下的所有子公司
						allOrgList = allOrgListMap.get(companyId);
					}

					// 启用用户与组织之间控制并查询到信息时再走该方法
					if (!isAllowAdd && allOrgList != null && userDOMap.containsKey(userId)) {
						DynamicObject userDO = userDOMap.get(userId);
						List<Long> finalAllOrgList = allOrgList;
						// Passes when any post entry's dpt id is in the company's org list. A user
						// with no post entries fails.
						isAllowAdd = userDO.getDynamicObjectCollection("entryentity").stream().anyMatch(entry -> {
							return finalAllOrgList.contains(entry.getDynamicObject("dpt").getPkValue());
						});
					}

					// The message is filled with the company name and then the employee name.
					if (!isAllowAdd) {
						// 提示该用户在该公司下没有职位，不允许新增额度
						this.addErrorMessage(dataEntity,
								String.format(ResManager.loadKDString("%1$s下%2$s没有职位，不允许在该公司新增额度。",
												"PersonReimSaveOp_2", "fi-er-opplugin", new Object[0]),
										company.getString("name"),
										employee.get("name")));
					}
				}
			}
		});
	}

	/***
	 * 该方法中处理未填写部门的数据
	 * 根据用户的任职信息取部门：先取非兼职任职中属于该公司下级组织的部门，找不到时再从兼职任职的部门中取。按照以上规则，实在取不到时取公司
	 *
	 * 获取公司 --> 获取公司的所有下级组织 ->  获取用户的非兼职/兼职部门的集合 ->  判断部门是否是该公司下的组织  ：取相同的返回
	 */
	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		DynamicObject[] dataEntities = e.getDataEntities();
		Map<Long, Set<Long>> allOrgListMap = new HashMap<>(dataEntities.length);
		Map<Long, DynamicObject> userDOMap = new HashMap<>(dataEntities.length);

		List<Long> userSet = new ArrayList<>(dataEntities.length);
		// 收集用户id
		for (DynamicObject dataEntity : dataEntities) {
			Long userId = (Long) dataEntity.getDynamicObject("employee").getPkValue();

			userSet.add(userId);
		}
		if (!userSet.isEmpty()) {
			QFilter qf = new QFilter("id", "in", userSet);
			// ispartjob is loaded here as well, because the dept fill-in ranks posts by it.
			DynamicObject[] userDOs = BusinessDataServiceHelper.load("bos_user",
					"id,entryentity.id,entryentity.dpt,entryentity.ispartjob", new QFilter[] {qf});
			for (int i = 0; i < userDOs.length; ++i) {
				userDOMap.put(userDOs[i].getLong("id"), userDOs[i]);
			}
		}

		for (DynamicObject dataEntity : dataEntities) {
			if (null == dataEntity.getDynamicObject("dept")) {
				Long userPk = (Long) dataEntity.getDynamicObject("employee").getPkValue();
				Long companyPk = (Long) dataEntity.getDynamicObject("company").getPkValue();
				// 默认取公司
				Long deptId = companyPk;

				// Both buckets are created in advance, so get(isPartJob) below never returns null,
				// even for a user with no posts.
				Map<Boolean, List<DynamicObject>> groupByIsPartJob = new HashMap<>(2);
				groupByIsPartJob.put(true, new ArrayList<>());
				groupByIsPartJob.put(false, new ArrayList<>());

				if (userDOMap.containsKey(userPk)) {
					DynamicObject userDO = userDOMap.get(userPk);
					userDO.getDynamicObjectCollection("entryentity").forEach(entry -> {
						boolean isPartJob = entry.getBoolean("ispartjob");
						groupByIsPartJob.get(isPartJob).add(entry.getDynamicObject("dpt"));
					});
				}

				// 判断用户的任职部门是否是该公司下的组织 保证获取到该公司下面的部门
				Set<Long> deptIds = null;

				// 当前公司下的所有子部门 缓存的key是公司id  value是该公司下的所有部门
				if (allOrgListMap.containsKey(companyPk)) {
					deptIds = allOrgListMap.get(companyPk);
				} else {
					List<Long> allSubOrgWithoutCompany = OrgServiceHelper.getAllSubOrgWithoutCompany(Lists.newArrayList(companyPk), true);
					deptIds = new HashSet<>(allSubOrgWithoutCompany);

					allOrgListMap.put(companyPk, deptIds);
				}

				boolean found = false;
				// 先遍历非兼职下的部门的集合
				for (DynamicObject org : groupByIsPartJob.get(false)) {
					if (deptIds.contains(org.getPkValue())) {
						// 循环找到一个
						deptId = (Long) org.getPkValue();
						found = true;
						break;
					}
				}

				// 非兼职下面部门没找到时
				if (!found) {
					// This loop runs only when no non-part-time match was found, so a found flag
					// is not needed here.
					for (DynamicObject org : groupByIsPartJob.get(true)) {
						if (deptIds.contains(org.getPkValue())) {
							// 循环找到一个
							deptId = (Long) org.getPkValue();
							break;
						}
					}
				}

				// The id is written to dept_id directly rather than setting a loaded dept object.
				dataEntity.set("dept_id", deptId);
			}

		}
	}

	/**
	 * Fills an empty dept with the id that ReimburseAmountServiceHelper.getDept returns for the
	 * record.
	 */
	private void setDept(DynamicObject dataEntity) {
		if (null == dataEntity.getDynamicObject("dept")) {
			Long deptId = ReimburseAmountServiceHelper.getDept(dataEntity);
			dataEntity.set("dept_id", deptId);
		}
	}

}
