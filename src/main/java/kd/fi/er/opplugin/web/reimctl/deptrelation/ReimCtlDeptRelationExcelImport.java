/*
 * Validates imported department reimbursement-limit bills and fills each deptrelation entry's
 * reimdeptstruct and deptstruct with org-structure ids before saving. save calls
 * UnifiedVerification, which runs validateAllExpItem and then validateAllOrg, stopping at the
 * first failing stage. Every failure goes through assertFalse, which logs the message against an
 * import row and marks the logger failed. getOrgStructureDO resolves an org number to its
 * structure record in the org view configured on the entry field. ImportBasedata is the shape used
 * to read the dept and reimdept values.
 */
package kd.fi.er.opplugin.web.reimctl.deptrelation;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.entity.property.OrgProp;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.servicehelper.OrgServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.common.utils.Er;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 部门额度控制表单 Excel导入插件
 */
public class ReimCtlDeptRelationExcelImport extends BatchImportPlugin {

	/**
	 * If validation fails, the list passed to super.save stays empty, so no bill from this batch
	 * is saved. If it passes, every bill is saved, with its entries carrying the structure
	 * references added below.
	 */
	@Override
	public ApiResult save(List<ImportBillData> rowdatas, ImportLogger logger) {
		List<ImportBillData> afterFilterRowDatas = Lists.newArrayListWithExpectedSize(rowdatas.size());
		
		if (UnifiedVerification(rowdatas, logger)) {
			for (ImportBillData rowData : rowdatas) {
				afterFilterRowDatas.add(rowData);

				// Entries are edited in place on the row's JSON, so the struct values written
				// below reach super.save with the same ImportBillData.
				JSONArray deptRelationEntryRows = rowData.getData().getJSONArray("deptrelation");

				for (int rowIndex = 0; rowIndex < deptRelationEntryRows.size(); rowIndex++) {
					JSONObject row = deptRelationEntryRows.getJSONObject(rowIndex);

					// A blank number, or a number with no structure record, leaves reimdeptstruct
					// unset here; SaveOp fills empty struct fields later from the saved org.
					ImportBasedata reimDept = row.getObject("reimdept", ImportBasedata.class);
					if (StringUtils.isNotBlank(reimDept.getNumber())) {
						DynamicObject reimDeptStructureDO = getOrgStructureDO("reimdept", reimDept.getNumber());
						if (reimDeptStructureDO != null) {
							JSONObject reimDeptStructure = new JSONObject();
							// importprop id makes the import match the structure record by its
							// primary key rather than by a number.
							reimDeptStructure.put("importprop", "id");
							reimDeptStructure.put("id", reimDeptStructureDO.getPkValue());

							row.put("reimdeptstruct", reimDeptStructure);
						}
					}

					ImportBasedata dept = row.getObject("dept", ImportBasedata.class);
					if (StringUtils.isNotBlank(dept.getNumber())) {
						DynamicObject deptStructureDO = getOrgStructureDO("dept", dept.getNumber());
						if (deptStructureDO != null) {
							JSONObject reimDeptStructure = new JSONObject();
							reimDeptStructure.put("importprop", "id");
							reimDeptStructure.put("id", deptStructureDO.getPkValue());

							row.put("deptstruct", reimDeptStructure);
						}
					}
				}

			}
		}
		return super.save(afterFilterRowDatas, logger);
	}

	protected boolean isForceBatch() {
		return true;
	}

	/**
	 * Because of &&, the org checks run only after every expense item passes, so one import
	 * reports failures from at most one of the two stages.
	 */
	private boolean UnifiedVerification(List<ImportBillData> rowdatas, ImportLogger logger) {
		return validateAllExpItem(rowdatas, logger) && validateAllOrg(rowdatas, logger);
	}
	
	/**
	 * Returns false, in this order, on the first entry with an empty dept or reimdept number, on
	 * any number missing from bos_org, and on any org with no unfrozen structure in view number
	 * 01.
	 */
	private boolean validateAllOrg(List<ImportBillData> rowdatas, ImportLogger logger) {

		// 行号及该行的额度归口部门编码、部门编码
		Map<Integer, Tuple<String, String>> importIndexAndReimdeptNum = new HashMap<>(rowdatas.size());
		Set<String> orgNumbers = new HashSet<>(rowdatas.size());
		
		for (ImportBillData rowdata : rowdatas) {
			JSONArray deptrelation = (JSONArray)rowdata.getData().get("deptrelation");
			for (int i = 0; i < deptrelation.size(); i++) {
				JSONObject deptrelationRow = (JSONObject)deptrelation.get(i);
				// rowNum is the entry's own import row and keys the map, so a later entry with the
				// same rowNum replaces an earlier one.
				int rowIndex = deptrelationRow.getInteger("rowNum");
				
				String deptNum = deptrelationRow.getJSONObject("dept").getString("number");
				if (deptNum == null || deptNum.isEmpty()) {
					return assertFalse(logger, rowIndex, ResManager.loadKDString("部门编码为空，不允许导入。",
							"ReimCtlDeptRelationExcelImport_8", "fi-er-opplugin"));
				}
				String reimdeptNum = deptrelationRow.getJSONObject("reimdept").getString("number");
				if (reimdeptNum == null || reimdeptNum.isEmpty()) {
					return assertFalse(logger, rowIndex, ResManager.loadKDString("额度归口部门编码为空，不允许导入。",
							"ReimCtlDeptRelationExcelImport_7", "fi-er-opplugin"));
				}
				
				orgNumbers.add(deptNum);
				orgNumbers.add(reimdeptNum);
				// The tuple holds the reimdept number first and the dept number second; unmatchOrg
				// tests only membership, so the order doesn't change results.
				importIndexAndReimdeptNum.put(rowIndex, new Tuple(reimdeptNum, deptNum));
			}
		}
		
		// Having fewer result rows than distinct requested numbers is taken to mean that some
		// number was not found.
		DynamicObjectCollection bos_orgs = QueryServiceHelper
				.query("bos_org", "id,number", new QFilter[] { new QFilter("number", "in", orgNumbers) });
		// bos_org 找不到
		if (bos_orgs.size() < orgNumbers.size()) {
			// This keeps only the missing numbers. For example, importing {D1, R1} when only D1
			// exists leaves {R1}, and the first row that uses R1 is reported with [R1].
			orgNumbers.removeIf(e -> bos_orgs.stream().anyMatch(org -> org.getString("number").equals(e)));
			return unmatchOrg(logger, orgNumbers, importIndexAndReimdeptNum,
					ResManager.loadKDString("编码为：%1$s未找到相应的组织，请修改后重新导入。",
							"ReimCtlDeptRelationExcelImport_5", "fi-er-opplugin"));
		}
		// Keys are bos_org ids and values are their numbers; if an id repeats, the merge function
		// keeps the first number.
		Map<Long, String> orgNumAndPk = bos_orgs.stream().collect(Collectors.toMap((org)->org.getLong("id"), (org)->org.getString("number"), (a, b) -> a));
		// 找不到 或者 封存的组织
		List<Long> unfreezeOrg = BusinessDataServiceHelper.loadFromCache("bos_adminorg_structure", new QFilter[] { new QFilter("org", "in", orgNumAndPk.keySet()),
        		new QFilter("view.number", "=", "01"),
        		new QFilter("isfreeze", "=", Boolean.FALSE) })
				.values().stream().map((org)->ErCommonUtils.getPk(org.getDynamicObject("org"))).collect(Collectors.toList());
		
		// What remains are orgs with no such structure, and their numbers get the frozen-org
		// message; an empty map makes unmatchOrg return true.
		orgNumAndPk.entrySet().removeIf(next -> unfreezeOrg.contains(next.getKey()));
		return unmatchOrg(logger, orgNumAndPk.values(), importIndexAndReimdeptNum,
				ResManager.loadKDString("编码：%1$s的组织已封存，请修改后重新导入。",
						"ReimCtlDeptRelationExcelImport_6", "fi-er-opplugin"));
	}
	
	/**
	 * Fails on the first row whose reimdept or dept number is in compareSet and formats that
	 * intersection into msg. HashMap iteration order decides which row is reported when several
	 * rows match. Returns true only when no row matches.
	 */
	private boolean unmatchOrg(ImportLogger logger, Collection<String> compareSet, Map<Integer, Tuple<String, String>> comparedMap,
			String msg) {

		Set<Map.Entry<Integer, Tuple<String, String>>> entries = comparedMap.entrySet();
		for (Map.Entry<Integer, Tuple<String, String>> entry : entries) {
			Integer index = entry.getKey();
			Tuple<String, String> reimdeptAnddept = comparedMap.get(index);
			// 交集
			Collection<String> intersection = CollectionUtils.intersection(compareSet,
					new HashSet<String>(Arrays.asList(reimdeptAnddept.item1, reimdeptAnddept.item2)));
			if (!intersection.isEmpty()) {
				return assertFalse(logger, index, String.format(msg, intersection.toString()));
			}
		}
		
		return true;
	}
	
	/**
	 * 1. 校验费用项目是否能找到，是否启用的</br>
	 * 	2. 校验费用项目是否被重复使用
	 * @param rowDatas
	 * @return
	 */
	private boolean validateAllExpItem(List<ImportBillData> rowDatas,ImportLogger logger) {
		// Maps each expense item number to the start index of the bill that lists it. If several
		// bills use the same number, the last bill's index is kept, so messages point there.
		Map<String, Integer> importExpNumAndIndex = new HashMap<>();
		// 费用项目编码及其所在的导入行号
		for (ImportBillData rowData : rowDatas) {
			int index = rowData.getStartIndex();
			Map<String, Object> expItemMap = (Map<String, Object>) rowData.getData().get("expenseitems");
			
			String expItemNumbers = (String)expItemMap.get("number");
			
			// The number value is a comma-separated list, so "A,B" gives entries A and B with the
			// same index.
			for (String expItemNumber : expItemNumbers.split(",")) {
				importExpNumAndIndex.put(expItemNumber, index);
				
			}
		}
		
		// One query fetches all imported numbers; numbers with no result row are caught by the
		// disjunction below.
		DynamicObjectCollection exsitExpItemDOs = QueryServiceHelper
				.query("er_expenseitemedit", "id,number, enable, isreimburseamountctl", new QFilter[] { new QFilter("number", "in", importExpNumAndIndex.keySet()) });
		
		Map<Long, String> exsitExpPkAndNum = new HashMap<>();
		
		for (DynamicObject expItem : exsitExpItemDOs) {
			String expNumber = expItem.getString("number");
			Long expPk = expItem.getLong("id");
			
			// The first disabled item, or the first whose isreimburseamountctl isn't "2", ends
			// validation, taken in query result order.
			if (!expItem.getBoolean("enable")) {
				return assertFalse(logger, importExpNumAndIndex.get(expNumber),
						ResManager.loadKDString("该费用项目未启用", "ReimCtlDeptRelationExcelImport_2", "fi-er-opplugin"));
			}
			if (!StringUtils.equals(expItem.getString("isreimburseamountctl"),"2")) {
				return assertFalse(logger, importExpNumAndIndex.get(expNumber),
						ResManager.loadKDString("该费用项目不是采用部门额度控制。",
								"ReimCtlDeptRelationExcelImport_3", "fi-er-opplugin"));
			}
			
			exsitExpPkAndNum.put(expPk, expNumber);
		}
		// 获取（导入数据的费用项目编码 和 根据这些费用项目编码检索出的费用项目）的差集
		Collection<String> disjunctionColl = CollectionUtils.disjunction(importExpNumAndIndex.keySet(),
				exsitExpPkAndNum.values());
		// 将所有找不到的费用项目编码谝历标记出来
		for (String disjunction : disjunctionColl) {
			// Unlike the checks above, every missing number is logged before returning, so a
			// single import reports all unknown codes.
			assertFalse(logger, importExpNumAndIndex.get(disjunction), ResManager
					.loadKDString("系统中无法检索到费用项目编码对应的数据。", "ReimCtlDeptRelationExcelImport_1", "fi-er-opplugin"));
		}
		if (!disjunctionColl.isEmpty()) {
			return false;
		}
		// Any id found in t_er_reimctl_expenseitems counts as already used, and the import is
		// rejected.
		String sql = String.format("select fbasedataid from t_er_reimctl_expenseitems where fbasedataid in (%s)",
				Er.join(exsitExpPkAndNum.keySet(), ","));
		
		Map<Integer, Set<String>> usedItemNumbers = DB.query(DBRoute.of("er"), sql, rs ->{
			
			Map<Integer, Set<String>> usedItemNumber = new HashMap<>(exsitExpPkAndNum.size());
			while (rs.next()) {

				Long fbasedataid = rs.getLong("fbasedataid");
				String expNumber = exsitExpPkAndNum.get(fbasedataid);
				if (expNumber != null) {
					
					Integer index = importExpNumAndIndex.get(expNumber);
					Set<String> expItems = usedItemNumber.get(index);
					// Starts a set for an index not seen yet, so all used numbers of one import
					// row end up in a single message.
					if (expItems == null || expItems.isEmpty()) {
						expItems = new HashSet<String>();
					}
					expItems.add(expNumber);
					usedItemNumber.put(index, expItems);
				}
			}
			
			return usedItemNumber;
		});
		
		if (!usedItemNumbers.isEmpty()) {
			// Only the lowest start index is reported, with its used numbers. For example, {5=[B],
			// 2=[A]} reports row 2 with [A].
			List<Integer> rowIndexs = usedItemNumbers.keySet().stream().sorted().collect(Collectors.toList());
			return assertFalse(logger, rowIndexs.get(0),
					String.format(ResManager.loadKDString("费用项目%s已被使用，请重新选择。", "ReimCtlDeptRelationExcelImport_9", "fi-er-opplugin"),
							usedItemNumbers.get(rowIndexs.get(0))));
		}
		return true;
	}

	/**
	 * Logs the message, marks the import failed and returns false, so callers can write return
	 * assertFalse(...).
	 */
	private boolean assertFalse(ImportLogger logger, int rowIndex, String msg) {

		logger.log(rowIndex, msg);
		logger.fail();
		return false;
	}

	/**
	 * expenseitem is the default key field and the only option offered in the override
	 * configuration below.
	 */
	public String getDefaultKeyFields() {
		return "expenseitem";
	}

	public List<ComboItem> getOverrideFieldsConfig() { 
		
		return Lists.newArrayList(new ComboItem(new LocaleString(ResManager.loadKDString("费用项目", "ReimCtlDeptRelationExcelImport_4", "fi-er-opplugin")),
				"expenseitem"));
	}

	/**
	 * Reads the org view scheme configured on the orgFieldName property of the deptrelation entry
	 * in er_reimctldept_relation. It then looks up the org by number through the cache and returns
	 * the org's structure record in that view. Returns null when no bos_org has the number.
	 */
	private DynamicObject getOrgStructureDO(String orgFieldName, String orgNumber) {
		
		MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType("er_reimctldept_relation");
		EntityType entryentity = mainEntityType.getAllEntities().get("deptrelation");
		
		OrgProp reimDeptProp = (OrgProp) entryentity.getProperty(orgFieldName);
		String orgViewId = reimDeptProp.getOrgViewScheme().getId();
		
		DynamicObject orgDO = BusinessDataServiceHelper.loadSingleFromCache("bos_org", "id, number", new QFilter[] { QFilter.of("number=?", orgNumber )});
		if (orgDO == null) {
			return null;
		}
		DynamicObject bosOrgStructureDO = OrgServiceHelper.getBosOrgStructureDO((Long)orgDO.getPkValue(), Long.valueOf(orgViewId));
		return bosOrgStructureDO;
	}
	
	/**
	 * Target type for fastjson when reading an entry's dept and reimdept values; save uses only
	 * getNumber.
	 */
	public static class ImportBasedata{
		private String importprop;
		private String number;
		
		public ImportBasedata(String importprop, String number) {
			super();
			this.importprop = importprop;
			this.number = number;
		}

		public String getImportprop() {
			return importprop;
		}

		public void setImportprop(String importprop) {
			this.importprop = importprop;
		}

		public String getNumber() {
			return number;
		}

		public void setNumber(String number) {
			this.number = number;
		}
		
		/**
		 * Serializes the bean to a JSON string and parses it back, so the result holds its
		 * properties as plain JSON keys.
		 */
		public JSONObject toJSONObject() {
			return JSON.parseObject(JSON.toJSONString(this));
		}
		
	}
}
