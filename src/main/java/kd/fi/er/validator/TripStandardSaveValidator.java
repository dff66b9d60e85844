/*
 * Validates travel accommodation and vehicle standards on save. Each bill first goes through the
 * row required-field check, and a bill that fails it gets no further checks. Next, its
 * reimbursement levels are checked for clashes with other standards of the same creating org.
 * Finally, its name must not match another standard visible to that org through the base-data
 * filter. Both queries exclude the bill's own id, so re-saving an existing standard does not match
 * itself.
 */
package kd.fi.er.validator;

import com.google.common.collect.Sets;

import java.io.IOException;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.config.client.util.JSONUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.er.business.dao.IErDao;
import kd.fi.er.business.dao.factory.ErDaoFactory;
import kd.fi.er.business.tripstd.model.TripStandardDetail;

/**
 * 出差差旅住宿交通标准保存校验器
 * 
 */
public class TripStandardSaveValidator extends AbstractValidator {

	/**
	 * Records the duplicate-check filter built in checkReimburseLevel.
	 */
	private static Log logger = LogFactory.getLog(TripStandardSaveValidator.class);

	@Override
	public void validate() {
		ExtendedDataEntity[] dataEntities = getDataEntities();
		// 同一组织下，标准名称不可重复
		for (ExtendedDataEntity dataEntity : dataEntities) {
			String entityNumber = dataEntity.getDataEntity().getDataEntityType().getName();
			boolean checkresult = checkMustInput(dataEntity);
			// 验证住宿标准必填信息
			if (!checkresult) {
				continue;// 验证不通过，跳过后续校验
			}
			// 同一组织下报销级别及分录信息不能重复
			checkReimburseLevel(dataEntity, entityNumber);

			DynamicObject tripStandard = dataEntity.getDataEntity();
			String standardName = tripStandard.getString("name");
			// This check runs even when checkReimburseLevel has already added messages, so one
			// bill can report several problems.
			if (standardName == null) {
				addErrorMessage(dataEntity,
						ResManager.loadKDString("名称必填", "TripStandardSaveValidator_0", "fi-er-opplugin", new Object[0]));
			} else {
				// 查询重复的标准名称
				DynamicObject createOrg = (DynamicObject) dataEntity.getValue("createorg");
				if (createOrg == null) {
					addErrorMessage(dataEntity, ResManager.loadKDString("创建组织信息获取失败。",
							"TripStandardSaveValidator_1", "fi-er-opplugin", new Object[0]));
				} else {
					// For any entity number other than the two handled below, bills stays null and
					// the name check is skipped.
					DynamicObjectCollection bills = null;
					QFilter filter;
					if ("er_tripstand_accmodation".equals(entityNumber)) {
						filter = new QFilter("name", "=", standardName);
						filter.and(new QFilter("id", "!=", dataEntity.getBillPkId()));
						// When the helper returns a base-data filter, it limits the name search to
						// standards visible to the creating org. Without one, the name is compared
						// with every other record of the entity.
						QFilter baseDataProFilter = BaseDataServiceHelper
								.getBaseDataFilter("er_tripstand_accmodation", createOrg.getLong("id"));
						if (null != baseDataProFilter) {
							filter.and(baseDataProFilter);
						}
						bills = QueryServiceHelper.query("er_tripstand_accmodation", "id",
								new QFilter[] { filter });
					} else if ("er_tripstandard_vehicle".equals(entityNumber)) {
						filter = new QFilter("name", "=", standardName);
						filter.and(new QFilter("id", "!=", dataEntity.getBillPkId()));
						QFilter baseDataProFilter = BaseDataServiceHelper
								.getBaseDataFilter("er_tripstandard_vehicle", createOrg.getLong("id"));
						if (null != baseDataProFilter) {
							filter.and(baseDataProFilter);
						}
						bills = QueryServiceHelper.query("er_tripstandard_vehicle", "id",
								new QFilter[] { filter });
					}
					if (bills != null && bills.size() > 0) {
						addErrorMessage(dataEntity, ResManager.loadKDString("同一组织下，名称不可重复。",
								"TripStandardSaveValidator_2", "fi-er-opplugin", new Object[0]));
					}
				}
			}
		}
	}

	/**
	 * 保存住宿标准，标准类型、出差地域、币种为必填
	 */
	private boolean checkMustInput(ExtendedDataEntity dataEntity) {
		// Returns true with nothing checked when the type has no entryentity property or the entry
		// has no rows.
		boolean result = true;
		DataEntityPropertyCollection tripStandardProperties = dataEntity.getDataEntity().getDynamicObjectType()
				.getProperties();
		if (!tripStandardProperties.containsKey("entryentity")) {
			return result;
		}
		DynamicObject tripStandard = dataEntity.getDataEntity();
		DynamicObjectCollection entryEntity = tripStandard.getDynamicObjectCollection("entryentity");
		if (null != entryEntity && entryEntity.size() > 0) {
			// Each row is checked for all three fields independently. A row missing all three adds
			// three messages, and every bad row is reported, not just the first.
			for (int i = 0; i < entryEntity.size(); i++) {
				DynamicObject v = (DynamicObject) entryEntity.get(i);
				Object tripstandardtype = v.get("tripstandardtype");// 标准类型
				if (tripstandardtype == null) {
					addErrorMessage(dataEntity,
							ResManager.loadKDString("标准类型不能为空。", "TripStandardSaveValidator_3", "fi-er-opplugin", new Object[0]));
					result = false;
				}
				Object triparea = v.get("triparea"); // 出差地域
				if (triparea == null) {
					addErrorMessage(dataEntity,
							ResManager.loadKDString("出差地域不能为空。", "TripStandardSaveValidator_4", "fi-er-opplugin", new Object[0]));
					result = false;
				}
				Object currency = v.get("currency"); // 币种
				if (currency == null) {
					addErrorMessage(dataEntity,
							ResManager.loadKDString("币种不能为空", "TripStandardSaveValidator_5", "fi-er-opplugin", new Object[0]));
					result = false;
				}
			}
		}
		return result;
	}

	/**
	 * 处理交通、住宿标准时，判断报销级别、分录内的其他属性，在同一公司下不能重复
	 */
	private void checkReimburseLevel(ExtendedDataEntity dataEntity, String entityNumber) {
		DynamicObject tripStandard = dataEntity.getDataEntity();
		DynamicObjectCollection coll = tripStandard.getDynamicObjectCollection("reimburselevel");
		// Keys of the selected reimbursement levels, in row order. They feed both the vehicle "in"
		// filter and the per-level accommodation queries.
		List<Object> pkIds = coll.stream().map(v -> v.getDynamicObject("fbasedataid").getPkValue())
				.collect(Collectors.toList());

		IErDao erDao = ErDaoFactory.getInstance(entityNumber);
		DynamicObject createOrg = (DynamicObject) dataEntity.getValue("createorg");
		if (createOrg == null) {
			addErrorMessage(dataEntity,
					ResManager.loadKDString("创建组织信息获取失败。", "TripStandardSaveValidator_1", "fi-er-opplugin", new Object[0]));
			return;
		}
		// Base filter shared by both branches: other records (own id excluded) of the same
		// creating org.
		QFilter qFilter = new QFilter("id", "!=", dataEntity.getBillPkId());
		qFilter = qFilter.and(new QFilter("createorg", "=", createOrg.getPkValue()));
		if ("er_tripstandard_vehicle".equalsIgnoreCase(entityNumber)) {
			// A vehicle standard clashes when another record of the org has the same standard type
			// and shares at least one reimbursement level.
			qFilter = qFilter.and(new QFilter("standardtype", "=", dataEntity.getValue("standardtype")));
			qFilter = qFilter.and(new QFilter("reimburselevel.fbasedataid_id", "in", pkIds));
			if (erDao.isExist(qFilter)) {
				addErrorMessage(dataEntity, ResManager.loadKDString("同一公司报销级别、标准类型不能重复。",
						"TripStandardSaveValidator_6", "fi-er-opplugin", new Object[0]));
			}
		} else if ("er_tripstand_accmodation".equalsIgnoreCase(entityNumber)) {

			DynamicObjectCollection entryEntity = tripStandard.getDynamicObjectCollection("entryentity");
			// Rows are collected as TripStandardDetail values that hold the key strings of
			// currency, area and standard type. If the set ends up smaller than the row count, it
			// treated some rows as equal, and one message is added.
			Set<TripStandardDetail> details = Sets.newHashSet();
			for (DynamicObject entry : entryEntity) {

				TripStandardDetail detail = new TripStandardDetail();
				// checkMustInput has already reported rows where these fields are empty, and
				// validate only reaches this method when that check returned true.
				detail.setCurrency(((DynamicObject) entry.get("currency")).getPkValue().toString());
				detail.setTripArea(((DynamicObject) entry.get("triparea")).getPkValue().toString());
				detail.setTripstandardtype(
						((DynamicObject) entry.get("tripstandardtype")).getPkValue().toString());
				details.add(detail);
			}

			if (details.size() < entryEntity.size()) {
				addErrorMessage(dataEntity,
						ResManager.loadKDString("分录出差地域、标准类型和币种必须唯一。", "TripStandardSaveValidator_7", "fi-er-opplugin", new Object[0]));
			}

			// 找到第一条重复记录即提示并结束校验
			pkLoop:
			for (Object pkId : pkIds) {
				for (DynamicObject entry : entryEntity) {
					// copy() leaves qFilter unchanged between iterations, so each query adds its
					// own conditions to the same base and the log below still shows the base
					// filter.
					QFilter lastQFilter = qFilter.copy().and("reimburselevel.fbasedataid_id", "=", pkId)
							.and("entryentity.tripstandardtype", "=", ((DynamicObject) entry.get("tripstandardtype")).getPkValue())
							.and("entryentity.triparea", "=", ((DynamicObject) entry.get("triparea")).getPkValue())
							.and("entryentity.currency", "=", ((DynamicObject) entry.get("currency")).getPkValue());
					if (erDao.isExist(lastQFilter)) {
						addErrorMessage(dataEntity,
								ResManager.loadKDString("同一公司报销级别、出差地域、标准类型和币种必须唯一。", "TripStandardSaveValidator_8", "fi-er-opplugin", new Object[0]));
						break pkLoop;
					}
				}
			}
		}
		try {
			// For accommodation the logged filter is the base one; the per-row copies are not
			// logged. A serialization failure only logs its message.
			logger.info("差旅标准保存校验，查询条件：" + JSONUtils.toString(qFilter));
		} catch (IOException e) {
			logger.info(e.getMessage());
		}

	}

}
