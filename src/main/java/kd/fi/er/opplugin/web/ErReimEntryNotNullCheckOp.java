/*
 * This plugin blocks a bill operation when a required entry collection is empty. It registers an
 * inner validator that, for each bill, looks up a field map by bill type and checks the payment
 * account rows, the main detail rows and the write-off rows. isReimburseBill maps bill types to
 * codes 1 to 5, and the static recorder map turns each code into the field names to check; types
 * with no code are neither validated nor logged. Inside the transaction, beginOperationTransaction
 * logs the row count of every entry collection of each mapped bill. onPreparePropertys requests
 * the amount and entry fields that the maps name.
 */
package kd.fi.er.opplugin.web;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.invoicecloud.ItemFrom;
import kd.fi.er.business.utils.ErEntityTypeUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 交易校验：
 * 单据操作时，检查单据的明细或者收付款信息是否为空值
 */
public class ErReimEntryNotNullCheckOp extends AbstractOperationServicePlugIn {
	//付款金额
	private static final String PAYAMOUNT = "payamount";
	//冲销金额
	private static final String WRITEOFFAMOUNT = "writeoffamount";
	//冲销分录
	private static final String WRITEOFF_ENTITY_ID = "writeoffEntityId";
	//明细分录
	private static final String ENTRY_ENTITY_ID = "entryEntityId";
	private static final Log logger = LogFactory.getLog(ErReimEntryNotNullCheckOp.class);


	/* dynamic object properties */
    private String BILLSTATUS = "billstatus";

    private String TRIP_PAYAMOUNT = "encashamount";

    private String EXPENSEENTRYENTITY = "expenseentryentity";

    private String TRIPENTRY = "tripentry";
    private String TRIPDETAILENTRY = "tripentry.entryentity";

	private String ACCOUNTENTRY = "accountentry";
	/**
	 * The outer keys are the codes that isReimburseBill returns. Each inner map uses the constants
	 * above as keys and the bill's own field names as values. A key missing from an inner map
	 * means that bill type has no field name for that check.
	 */
	private static Map<Integer,Map<String,String>> recorder;
	static {
		//日常费用报销单，对公报销单
		Map<String,String> ReimIdRecord = new HashMap<>();
		ReimIdRecord.put(ENTRY_ENTITY_ID, "expenseentryentity");
		ReimIdRecord.put(PAYAMOUNT,"payamount");
		ReimIdRecord.put(WRITEOFFAMOUNT,"totalaccloanamount");
		ReimIdRecord.put(WRITEOFF_ENTITY_ID,"writeoffmoney");
		//差旅费报销单
		Map<String,String> TripReimIdRecord = new HashMap<>();
		TripReimIdRecord.put(ENTRY_ENTITY_ID, "tripentry");
		TripReimIdRecord.put(PAYAMOUNT,"encashamount");
		// Trip reimbursement reads its write-off amount from checkloanamount and its write-off
		// rows from clearloanentry. Code 1 instead uses totalaccloanamount and writeoffmoney.
		TripReimIdRecord.put(WRITEOFF_ENTITY_ID,"clearloanentry");
		TripReimIdRecord.put(WRITEOFFAMOUNT,"checkloanamount");
		//日常借款单，预付单
		Map<String,String> loanRecord = new HashMap<>();
		loanRecord.put(ENTRY_ENTITY_ID, "expenseentryentity");
		// Loan and prepayment bills use approveamount as the amount that makes payment account
		// rows mandatory.
		loanRecord.put(PAYAMOUNT,"approveamount");
		//差旅费申请单
		Map<String,String> tripReqRecord = new HashMap<>();
		tripReqRecord.put(ENTRY_ENTITY_ID, "tripentry");
		tripReqRecord.put(PAYAMOUNT,"approveamount");
		// Only the trip request map carries isloan. Its presence makes the payment account check
		// depend on the bill's own isloan flag.
		tripReqRecord.put("isloan","isloan");
		//日常费用申请单，项目申请单
		Map<String,String> applyRecord = new HashMap<>();
		// Code 5 bills have no PAYAMOUNT entry, so only the detail entry check applies to them.
		applyRecord.put(ENTRY_ENTITY_ID, "expenseentryentity");
		recorder = new HashMap<>();
		recorder.put(1,ReimIdRecord);
		recorder.put(2,TripReimIdRecord);
		recorder.put(3,loanRecord);
		recorder.put(4,tripReqRecord);
		recorder.put(5,applyRecord);
	}

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {

        // Every field named as a value in the recorder maps is requested here, so that the
        // validator and the logging step can read it from the loaded bill.
        List<String> list = e.getFieldKeys();

        list.add("approveamount");
        list.add(BILLSTATUS);
        list.add("payamount");
        list.add("encashamount");
        list.add(TRIP_PAYAMOUNT);

        list.add(EXPENSEENTRYENTITY);

		list.add(ACCOUNTENTRY);

        list.add(TRIPENTRY);

        list.add(TRIPDETAILENTRY);

		list.add("totalaccloanamount");
		list.add("writeoffmoney");

        /*冲销分录*/
		list.add("clearloanentry");
		list.add("checkloanamount");

		//来源发票云
		list.add("itemfrom");
		//发票信息
		list.add("invoiceentry");
		//发票明细信息
		list.add("invoiceitementry");

		/*是否借款*/
		list.add("isloan");
	}

	/**
	 * 添加数据校验器
	 */
	@Override
	public void onAddValidators(AddValidatorsEventArgs args) {

		// add validator
		args.addValidator(new ErReimEntryNotNullValidator());
	}

	/**
	 * 将各分录的条数记录到日志
	 */
	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		DynamicObject[] bills = e.getDataEntities();
		for(DynamicObject bill : bills){
			// A null map means the bill type has no code, so nothing is logged for that bill.
			Map<String,String> reimburseBill = isReimburseBill(bill.getDataEntityType().getName());
			if (null != reimburseBill) {
				recordEntryCount(e.getOperationKey(),bill);
			}
		}
	}

	/**
	 * 统计分录集合条数
	 */
	private void recordEntryCount(String operateKey,DynamicObject ddo){
		DynamicObjectType type = ddo.getDynamicObjectType();
		DataEntityPropertyCollection properties = type.getProperties();
		StringBuilder sb = new StringBuilder();
		sb.append("bill entityid：").append(ddo.getDataEntityType().getName()).append(",pk:").append(ddo.getPkValue()).append("。")
				.append("invoke：").append(operateKey).append(",verify information：");
		for (int i = 0; i < properties.size(); i++) {
			IDataEntityProperty iDataEntityProperty = properties.get(i);
			if (iDataEntityProperty instanceof EntryProp) {
				// Each entry-typed property adds a segment such as ek:[expenseentryentity]:c{3};
				// for a collection with three rows. Properties that are not entries are skipped.
				sb.append("ek:[").append(iDataEntityProperty.getName()).append("]:c{")
						.append(((DynamicObjectCollection)iDataEntityProperty.getValue(ddo)).size()).append("};");
			}
		}
		logger.info(sb.toString());
	}

	/**
	 * 按单据类型取校验字段映射，不需校验的单据返回null
	 */
	private Map<String,String> isReimburseBill(String entityId){
		// i stays 0 when no type test matches, and recorder has no key 0, so the lookup returns
		// null. The tests run in order, and the first match decides the code.
		int i = 0;
		//两种类型的借款单，两种类型的报销单
		if(ErEntityTypeUtils.isDailyReimburseBill(entityId)||ErEntityTypeUtils.isPublicReimburseBill(entityId)) i=1;
		else if(ErEntityTypeUtils.isTripReimburseBill(entityId)) i=2;
		else if(ErEntityTypeUtils.isDailyLoanBill(entityId)||ErEntityTypeUtils.isPrePayBill(entityId)) i=3;
		else if(ErEntityTypeUtils.isTripReqBill(entityId)) i=4; //差旅费申请单
		else if(ErEntityTypeUtils.isDailyApplyBill(entityId)||ErEntityTypeUtils.isApplyProjectBill(entityId)) i=5; //日常费用申请单

		return recorder.get(i);
	}

	/**
	 * 交易校验器：操作类型附加检查，有些操作类型不需要检查
	 */
	class ErReimEntryNotNullValidator extends AbstractValidator {

        /**
         * 收付款信息和费用信息的校验
         */
        private boolean entrysValidate(final ExtendedDataEntity extendedDataEntity) {
            boolean stop=false;
            final DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            final String entityId = dataEntity.getDataEntityType().getName();

            String operateType = this.getOperateType();
            // These exemptions compare the operate type. The save exemption below compares the
            // operate key instead.
            if(StringUtils.equalsAny(operateType,"delete","unaudit","unsubmit")){
                /* 放过删除、反审核、反提交 */
                return stop;
            }
            //暂存时，单据状态为跳过状态则不校验
            if (StringUtils.equals(this.getOperateKey(),"save") && isSkipStatus(dataEntity)) {
                // When the key is save, bills in status A or D pass without any check.
                return stop;
            }
            /*不需校验的单据类型，不执行校验*/
			Map<String,String> reimburseBill = isReimburseBill(entityId);
			if(null == reimburseBill){
                return stop;
            }

            /*付款金额不为0时，收款信息不能为空*/
			if(reimburseBill.get(PAYAMOUNT)!=null) {
				// The amount field depends on bill type: payamount for code 1, encashamount for
				// code 2, and approveamount for codes 3 and 4.
				BigDecimal payamount = dataEntity.getBigDecimal(reimburseBill.get(PAYAMOUNT));

				// Any nonzero amount, negative included, makes payment account rows mandatory. A
				// zero amount skips this check.
				if (BigDecimal.ZERO.compareTo(payamount) != 0) {
					final DynamicObjectCollection accountentry = dataEntity.getDynamicObjectCollection(ACCOUNTENTRY);
					if (accountentry == null || accountentry.isEmpty()) {
						// With no isloan key the check always applies; for trip requests it
						// applies only when isloan is true. Example: a trip request with
						// approveamount 300, no accountentry rows and isloan false passes, while a
						// trip reimbursement with encashamount 500 and no rows fails.
						if ((reimburseBill.get("isloan") == null) || dataEntity.getBoolean("isloan")) {//不借款时不校验收款信息
							// 收款信息 不可为空!，请补充完整
							String receiveInfo = ResManager.loadKDString("收款信息", "ErReimEntryNotNullCheckOp_2",
									"fi-er-opplugin", new Object[0]);
							this.addErrorMessage(extendedDataEntity,
									String.format(ResManager
													.loadKDString("%1$s失败：%2$s为空。", "ErReimEntryNotNullCheckOp_1",
															"fi-er-opplugin", new Object[0]), getOperationName(), receiveInfo));
							// The error is recorded and checking continues, so one bill can
							// collect several messages.
							stop = true;
						}
					}
				}
			}

            // The detail collection is mandatory for every mapped type: expenseentryentity for
            // codes 1, 3 and 5, and tripentry for codes 2 and 4.
            final DynamicObjectCollection entryentity0 = dataEntity.getDynamicObjectCollection(reimburseBill.get(ENTRY_ENTITY_ID));
            if (entryentity0 == null || entryentity0.isEmpty()) {
                // The message names the entry by its display name in the current locale, not by
                // its key.
                String entry0_zh_CN = (dataEntity.getDataEntityType().getProperties().get(reimburseBill.get(ENTRY_ENTITY_ID))).getDisplayName().getLocaleValue();
				this.addErrorMessage(extendedDataEntity,String.format(ResManager.loadKDString( "%1$s失败：%2$s为空。","ErReimEntryNotNullCheckOp_1", "fi-er-opplugin", new Object[0]), getOperationName(), entry0_zh_CN));
                stop = true;
            }

			// This check runs only when the bill type declares the write-off entry property. A
			// positive write-off amount with no write-off rows is then reported; zero or negative
			// amounts pass.
			if(dataEntity.getDynamicObjectType().getProperty(reimburseBill.get(WRITEOFF_ENTITY_ID)) != null) {
				BigDecimal writeoffamount = dataEntity.getBigDecimal(reimburseBill.get(WRITEOFFAMOUNT));
				if (writeoffamount.compareTo(BigDecimal.ZERO) > 0) {
					DynamicObjectCollection writeOffMoneyCollection = dataEntity.getDynamicObjectCollection(reimburseBill.get(WRITEOFF_ENTITY_ID));
					if (writeOffMoneyCollection.isEmpty()) {
						String entry0_zh_CN = (dataEntity.getDataEntityType().getProperties().get(reimburseBill.get(WRITEOFF_ENTITY_ID))).getDisplayName().getLocaleValue();
						this.addErrorMessage(extendedDataEntity, String.format(ResManager.loadKDString("%1$s失败：%2$s数据异常，若页面上不为空，请联系管理员。", "ErReimEntryNotNullCheckOp_3", "fi-er-opplugin", new Object[0]), getOperationName(), entry0_zh_CN));
						stop = true;
					}
				}
			}


            return stop;
        }

		/**
		 * This returns true when the entry's itemfrom equals the InvoiceCloud item source value.
		 * In that case it also records the invoiceentry data error message against the bill.
		 */
		private boolean fromInvoiceCloud(DynamicObject entry, ExtendedDataEntity extendedDataEntity) {
			boolean fromInvoiceCloud = ItemFrom.InvoiceCloud.getValue().equals(entry.getString("itemfrom"));
			if (fromInvoiceCloud){
                // 数据异常，若页面上不为空，请联系管理员。
                String entry_zh_CN = (extendedDataEntity.getDataEntity().getDataEntityType().getProperties().get("invoiceentry")).getDisplayName().getLocaleValue();
                this.addErrorMessage(extendedDataEntity,String.format(ResManager.loadKDString( "%1$s失败：%2$s数据异常，若页面上不为空，请联系管理员。","ErReimEntryNotNullCheckOp_3", "fi-er-opplugin", new Object[0]), getOperationName(), entry_zh_CN));
            }
			return fromInvoiceCloud;
		}

        /**
         * 单据状态为A或D时，暂存不执行校验
         */
        private boolean isSkipStatus(DynamicObject dataEntity){
            String billStatus = dataEntity.getString("billstatus");
            // Status A or D exempts a save from checking. Any other status, including a null one,
            // is validated.
            return  StringUtils.equalsAny(billStatus, "A", "D");
        }
        
        @Override
        public void validate() {

            final ExtendedDataEntity[] extendedDataEntities = this.getDataEntities();
            // Each bill is checked independently, and its errors are attached to its own
            // ExtendedDataEntity through addErrorMessage.
            for (final ExtendedDataEntity extendedDataEntity : extendedDataEntities) {

                //分录校验
                entrysValidate(extendedDataEntity);
            }
        }
	}
}
