/*
 * Occupies budget in an external system before a bill goes through, by running
 * integration-platform start schemes through the isc service. A static block reads the scheme
 * numbers once, when the class first loads, from the er_isc_setting record. validate filters each
 * bill against a whitelist, gets its scheme numbers from getStartSchemaNumbers and calls synBill
 * once per scheme. Trip reimbursement bills may run two schemes, one for the cash amount and one
 * for the monthly-settled amount; other bills run one. Each failure is added as an error on the
 * bill.
 */
package kd.fi.er.ext.opplugin.budget;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 单据提交前事件，星空集成预算台账数据。
 */
public class BillCheckBudgetXKValidator extends AbstractValidator {
    private static final Log logger = LogFactory.getLog(BillCheckBudgetXKValidator.class);
    // 星空预算同步配置项编码与启动方案的映射
    private final static Map<String, String> SYN_START_SCHEMA_MAP;
    static {
        // A record numbered setting must exist when the class first loads; a null result fails
        // class initialization.
        DynamicObject setting = BusinessDataServiceHelper.loadSingleFromCache("er_isc_setting",
            "id,entryentity.key,entryentity.value", new QFilter[] {new QFilter("number", "=", "setting")});

        // Keeps only entry rows whose key starts with er_ and ends with _xk_buget, mapping key to
        // value. A repeated key or a null value in a kept row makes Collectors.toMap throw, which
        // also fails class initialization.
        Map<String, String> map =
            setting.getDynamicObjectCollection("entryentity").stream().filter(row -> {
                String key = row.getString("key");
                return key != null && key.startsWith("er_") && key.endsWith("_xk_buget");
            }).collect(Collectors.toMap(row -> row.getString("key"), row -> row.getString("value")));

        Set<String> set = Stream
            .of("er_publicreimbursebill", "er_repaymentbill", "er_dailyreimbursebill",
                "er_dailyloanbill", "er_tripreqbill", "er_tripreimbursebill")
            .collect(Collectors.toSet());
        // Maps a payer-type entity name to the segment used inside a scheme key, for example
        // bd_supplier to supplier.
        Map<String, String> mapTwo = Stream
            .of(new String[][] {{"bd_supplier", "supplier"}, {"bd_customer", "customer"},
                {"er_payeer", "payeer"}})
            .collect(Collectors.toMap(item -> item[0], item -> item[1]));

        SYN_START_SCHEMA_MAP = Collections.unmodifiableMap(map);
        PAYER_TYPE_SUFIX_MAP = Collections.unmodifiableMap(mapTwo);
        VALIDATE_BILL_SET = Collections.unmodifiableSet(set);
    }

    private final static Map<String, String> PAYER_TYPE_SUFIX_MAP;
    // 预算同步白名单
    public final static Set<String> VALIDATE_BILL_SET;
    @Override
    public void validate() {
        ExtendedDataEntity[] billEntitys = getDataEntities();
        for (ExtendedDataEntity billEntity : billEntitys) {
            DynamicObject srcBill = billEntity.getDataEntity();
            // 跳过不需要进行预算占用的数据，不需要向星空发送数据
            String entityName = srcBill.getDynamicObjectType().getName();
            // Bills outside VALIDATE_BILL_SET pass without any external call.
            if (isSkipValidate(entityName)) {
                continue;
            }
            // 差旅申请单未勾选借款时，不需要进行星空预算占用
            if ("er_tripreqbill".equals(entityName) && !srcBill.getBoolean("isloan")) {
                continue;
            }
            // A key missing from the setting adds no entry, so a bill type that is not configured
            // stops here with an error.
            List<String> startSchemaNumbers = getStartSchemaNumbers(srcBill);
            if (startSchemaNumbers.isEmpty()) {
                addErrorMessage(billEntity,
                    String.format(ResManager.loadKDString(
                        "星空集成，%1$s获取星空启动方案为空。", "BillCheckBudgetXKValidator_2", "fi-er-opplugin", new Object[0]),
                        entityName));
                logger.info(String.format("星空集成,%1$s预算同步启动方案为空", entityName));
                continue;
            }
            // 星空集成，差旅报销单需要单独同步两个预算，其他单据都只需要占用一次。
            if (StringUtils.equals(entityName, "er_tripreimbursebill")) {
                // 星空集成,现金和月结给星空发起两次同步预算。
                boolean encashSynFlag = true;
                boolean monthSynFlag = true;
                // Null lookups are dropped from the list, so fewer than two entries means the cash
                // or the monthly key is not configured. No call is made until both are present.
                if(startSchemaNumbers.size()<2){
                    addErrorMessage(billEntity,String.format(ResManager.loadKDString("获取差旅报销单启动方案失败。",
                            "BillCheckBudgetXKValidator_3", "fi-er-opplugin", new Object[0]), entityName));
                    continue;
                }
                // 如果现金或者月结为 0 ，不向星空发起调用
                if (srcBill.getBigDecimal("encashamount").compareTo(BigDecimal.ZERO) != 0||srcBill.getDynamicObjectCollection("clearloanentry").size()>0) {
                    encashSynFlag = synBill(billEntity, startSchemaNumbers.get(0));
                }
                if (srcBill.getBigDecimal("monthsettleamount").compareTo(BigDecimal.ZERO) != 0) {
                    monthSynFlag = synBill(billEntity, startSchemaNumbers.get(1));
                }
                if (encashSynFlag && monthSynFlag) {
                    // 两个预算都占用成功
                } else {
                    logger.info(
                        String.format("差旅报销单同步星空占用预算失败， 付现同步成功:%1$s 付现 %2$s  月结同步成功:%3$s 月结%4$s  ",
                            encashSynFlag, srcBill.getBigDecimal("encashamount").toString(), monthSynFlag,
                            srcBill.getBigDecimal("monthsettleamount").toString()));
                    // synBill has already added its own error for the failed call, so this adds a
                    // second, summary message.
                    addErrorMessage(billEntity,
                            String.format(
                                    ResManager.loadKDString("差旅报销单同步星空占用预算失败。付现同步成功：%1$s，月结同步成功：%2$s。",
                                            "BillCheckBudgetXKValidator_6", "fi-er-opplugin", new Object[0]),
                                    encashSynFlag, monthSynFlag));
                    continue;
                }
            } else {
                // 其他单据同步预算
                if (!synBill(billEntity, startSchemaNumbers.get(0))) {
                    continue;
                }
            }
            logger.info("同步成功，占用星空预算");
        }
    }

    // 同步预算，同步失败则添加错误信息，返回是否同步成功
    private boolean synBill(ExtendedDataEntity billEntity, String startSchemaNumber) {
        // The scheme gets a filter map that holds only this bill's id.
        long billid = billEntity.getDataEntity().getLong("id");
        // 传参为对接单据的id字段
        Map<String, Object> filterParam = Stream.of(new Object[][] {{"id", billid}})
            .collect(Collectors.toMap(item -> (String)item[0], item -> item[1]));
        Map<String, Object> response = null;
        try {
            long invokeStartTime = System.currentTimeMillis(); 
            // The call is synchronous, and any exception it throws becomes an error that carries
            // the exception message.
            response = (Map<String, Object>)DispatchServiceHelper.invokeBizService("isc", "iscb",
                "ISCDataCopyService", "syncExecute", new Object[] {startSchemaNumber, filterParam});
            logger.info("iscbudgetxk syncExecute 方法耗时: " + (System.currentTimeMillis() - invokeStartTime) + " 毫秒");
        } catch (Exception e) {
            addErrorMessage(billEntity,
                String.format(ResManager.loadKDString("提交占用星空预算失败，原因：%1$s。",
                    "BillCheckBudgetXKValidator_5", "fi-er-opplugin", new Object[0]),
                    e.getMessage()));
            return false;
        }
        if (response == null) {
            addErrorMessage(billEntity,
                ResManager.loadKDString("提交失败。", "BillCheckBudgetXKValidator_1", "fi-er-opplugin", new Object[0]));
            return false;
        }
        // The response must hold a Boolean success entry; a missing one throws when it is unboxed.
        if (!(boolean)response.get("success")) {
            String msg = (String)response.get("msg");
            // 返回的异常信息可能包含日志原文，只保留花括号中的信息。
            int satrtIndex = msg.indexOf("{");
            int endInex = msg.indexOf("}");
            if (endInex > satrtIndex + 1 && satrtIndex > -1) {
                msg = msg.substring(satrtIndex + 1, endInex);
            }
            addErrorMessage(billEntity,
                String.format(ResManager.loadKDString("提交占用星空预算失败，原因：%1$s。",
                    "BillCheckBudgetXKValidator_5", "fi-er-opplugin", new Object[0]),
                    msg));
            return false;
        }
        String executionState = (String)response.get("execution_state");
        // Success alone is not enough: the execution state must be S. Otherwise the trigger
        // scheme, execution number and state are reported so they can be looked up in the
        // platform's execution log.
        if (!StringUtils.equals("S", executionState)) {
            String triggerNumber = (String)response.get("trigger_number");
            String executionNUmber = (String)response.get("execution_number");
            addErrorMessage(billEntity,
                String.format(ResManager.loadKDString(
                    "提交占用星空预算失败， 触发启动方案：%1$s，执行结果编码：%2$s，执行结果状态：%3$s， 具体原因请在集成平台数据集成执行日志处查询。",
                    "BillCheckBudgetXKValidator_4", "fi-er-opplugin", new Object[0]),
                    triggerNumber, executionNUmber, executionState));
            return false;
        }
        return true;
    }

    /**
     * 获取单据对应的占用星空启动方案，每种单据的占用星空启动方案可能有多个，比如差旅报销单需要同时占用两个方案，所以用List封装。
     */
    protected List<String> getStartSchemaNumbers(DynamicObject entry) {
        String entryId = entry.getDynamicObjectType().getName();
        String startSuffix = String.join("", entryId, "_");
        String endSuffix = "_xk_buget";
        List<String> list = new ArrayList<>();
        // Scheme keys follow entity_segment_xk_buget. Trip request and daily reimbursement bills
        // use the fixed payeer segment, and trip reimbursement always asks for the cash scheme and
        // then the monthly scheme.
        switch (entryId) {
            case "er_tripreqbill":
                list.add(SYN_START_SCHEMA_MAP.get("er_tripreqbill_payeer_xk_buget"));
                break;
            case "er_publicreimbursebill":
            case "er_dailyloanbill":
                // Only the first account row's payer type decides the scheme, and get(0) throws if
                // there are no rows. Example: er_dailyloanbill with payer type bd_customer looks
                // up er_dailyloanbill_customer_xk_buget. An unknown payer type joins the text null
                // into the key, which matches nothing.
                DynamicObject accountEntry = entry.getDynamicObjectCollection("accountentry").get(0);
                String billpayertype = accountEntry.getString("payertype");
                list.add(SYN_START_SCHEMA_MAP.get(String.join("", startSuffix, PAYER_TYPE_SUFIX_MAP.get(billpayertype), endSuffix)));
                break;
            case "er_dailyreimbursebill":
                list.add(SYN_START_SCHEMA_MAP.get("er_dailyreimbursebill_payeer_xk_buget"));
                break;
            case "er_repaymentbill":
                // Repayment bills read the payer type from the header, not from an account row.
                String paytype = entry.getString("payertype");
                list.add(SYN_START_SCHEMA_MAP.get(String.join("",startSuffix,PAYER_TYPE_SUFIX_MAP.get(paytype),endSuffix)));
                break;
            case "er_tripreimbursebill":
                list.add(SYN_START_SCHEMA_MAP.get("er_tripreimbursebill_cash_xk_buget"));
                list.add(SYN_START_SCHEMA_MAP.get("er_tripreimbursebill_monthly_xk_buget"));
                break;
            default:
                return Collections.emptyList();
        }
        // Null lookups are removed, so callers see only configured scheme numbers, still in the
        // order they were added.
        return list.stream().filter(item -> item != null).collect(Collectors.toList());
    }

    /**
     * 判断单据是否跳过预算占用
     */
    protected boolean isSkipValidate(String entryId) {
        return !VALIDATE_BILL_SET.contains(entryId);
    }
}
