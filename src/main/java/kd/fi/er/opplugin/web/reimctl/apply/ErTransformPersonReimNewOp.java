/*
 * Runs on an expense application bill, rebuilding its quota control rows (reimctlentryentity) from
 * its expense rows and then checking them before the operation goes ahead. For each bill the
 * validator first calls handleReimctlEntry, which clears the control rows and adds one per
 * calendar year spanned by each expense row's effective period. It then checks each control row
 * according to its expense item's control method (yearly, monthly or accumulative, quarterly). The
 * checks look for the same period repeated inside the bill, an er_reimburseamount record with the
 * same dimensions, and another er_reimctlapplybill holding them. Each bill gets at most one error,
 * after which the validator moves on to the next bill.
 */
package kd.fi.er.opplugin.web.reimctl.apply;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.utils.OperateUtils;
import kd.fi.er.common.constant.ErExpenseItemConstant;

/**
 * <p>将费用申请单协同费用额度校验，将申请单数据转换为个人额度更新申请单
 */
public class ErTransformPersonReimNewOp extends AbstractOperationServicePlugIn {

    private static final Log logger = LogFactory.getLog(ErTransformPersonReimNewOp.class);

    /**
     * 属性填充事件，新增全部字段
     *
     * @param e PreparePropertysEventArgs
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // The validator reads entry fields and properties of referenced objects (name, enable,
        // reimburseamountctlmethod), so all of the bill's fields are requested for this operation.
        OperateUtils.addAllFields(e, billEntityType, operateMeta);
    }

    /**
     * 添加校验器
     *
     * @param e AddValidatorsEventArgs
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // This validator also writes to the bill: handleReimctlEntry replaces reimctlentryentity
        // on every run, so the rows checked here are always freshly derived from
        // expenseentryentity.
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                ExtendedDataEntity[] billEntities = this.getDataEntities();
                // The label lets the row loops below jump straight to the next bill with continue
                // billLoop. Every addErrorMessage here is followed by a continue, so a bill never
                // collects more than one message from this validator.
                billLoop:
                for (ExtendedDataEntity billEntity : billEntities) {
                    DynamicObject bill = billEntity.getDataEntity();
                    // 额度明细分录赋值
                    String errormsg = handleReimctlEntry(bill);
                    if (!StringUtils.isBlank(errormsg)) {
                        this.addErrorMessage(billEntity, errormsg);
                        // Continuing here moves on to validate the remaining bills in this batch.
                        continue;
                    }
                    // Read after the rebuild so the checks see the rows just derived, not whatever
                    // the bill held before.
                    DynamicObjectCollection reimctlentryentity = bill.getDynamicObjectCollection("reimctlentryentity");
                    // 校验重复数据
                    Map<String, Integer> map = new HashMap<>();
                    for (int i = 0; i < reimctlentryentity.size(); i++) {
                        DynamicObject reimctlEntry = reimctlentryentity.get(i);
                        DynamicObject reimctlemployee = (DynamicObject) reimctlEntry.get("reimctlemployee");
                        DynamicObject reimctlcompany = (DynamicObject) reimctlEntry.get("reimctlcompany");
                        DynamicObject reimctlexpenseitem = (DynamicObject) reimctlEntry.get("reimctlexpenseitem");
                        // Starting from an empty string means a row without an expense item
                        // matches none of the method branches, though such rows are skipped just
                        // below anyway.
                        String reimburseamountctlmethod = "";
                        if (reimctlexpenseitem != null) {
                            reimburseamountctlmethod = reimctlexpenseitem.getString("reimburseamountctlmethod");
                        }
                        DynamicObject reimctlcurrency = (DynamicObject) reimctlEntry.get("reimctlcurrency");
                        String reimctldatayear = (String) reimctlEntry.get("reimctldatayear");

                        // 维度存在为空的情况
                        if (reimctlemployee == null || reimctlcompany == null || reimctlexpenseitem == null || reimctlcurrency == null) {
                            continue;
                        }
                        // 按年控制个人报销额度
                        if (StringUtils.equals(ErExpenseItemConstant.ReimburseAmountCtlMethod.Yearly.getValue(),
                                reimburseamountctlmethod)) {

                            // The key is a plain concatenation without separators. For example,
                            // employee 101, company 2, item 33, currency 1 and year "2024" give
                            // "10123312024".
                            String newKey = reimctlemployee.getPkValue().toString()
                                    + reimctlcompany.getPkValue() + reimctlexpenseitem.getPkValue()
                                    + reimctlcurrency.getPkValue() + reimctldatayear;

                            // Matches er_reimburseamount records with the same employee, company,
                            // expense item, currency and year, limited to auditstatus '1'.
                            QFilter qf = new QFilter("employee", "=", reimctlemployee.getPkValue());
                            qf.and(new QFilter("company", "=", reimctlcompany.getPkValue()));
                            qf.and(new QFilter("expenseitem", "=", reimctlexpenseitem.getPkValue()));
                            qf.and(new QFilter("currency", "=", reimctlcurrency.getPkValue()));
                            qf.and(new QFilter("auditstatus", "=", '1'));
                            qf.and(new QFilter("dateyear", "=", reimctldatayear));

                            // Matches other er_reimctlapplybill bills with a control row carrying
                            // the same dimensions and year. The id condition keeps a saved copy of
                            // this bill from matching itself.
                            QFilter qf2 = new QFilter("reimctlentryentity.reimctlemployee", "=", reimctlemployee.getPkValue());
                            qf2.and(new QFilter("reimctlentryentity.reimctlcompany", "=", reimctlcompany.getPkValue()));
                            qf2.and(new QFilter("reimctlentryentity.reimctlexpenseitem", "=", reimctlexpenseitem.getPkValue()));
                            qf2.and(new QFilter("reimctlentryentity.reimctlcurrency", "=", reimctlcurrency.getPkValue()));
                            qf2.and(new QFilter("reimctlentryentity.reimctldatayear", "=", reimctldatayear));
                            qf2.and(new QFilter("id", "<>", bill.get("id")));

                            //个人额度表中已存在对应人员的额度
                            DynamicObject dB_PersonReimDym_id = QueryServiceHelper.queryOne("er_reimburseamount", "id", qf.toArray());
                            // A single matching amount record rejects the whole bill, naming the
                            // year and the four dimensions in the message.
                            if (dB_PersonReimDym_id != null) {
                                String msg = String.format(ResManager.loadKDString("%1$s年，公司为%2$s，职员为%3$s，费用项目为%4$s，币种为%5$s的报销额度数据已存在，不允许新增，若要调整请联系管理员在个人额度表中做额度调整。", "ErTransformPersonReimNewOp_1", "fi-er-opplugin", new Object[]{}),
                                        reimctldatayear, reimctlcompany.get("name"), reimctlemployee.get("name"), reimctlexpenseitem.get("name"), reimctlcurrency.get("name"));
                                this.addErrorMessage(billEntity, msg);
                                continue billLoop;
                            }

                            //控制重复数据
                            if (map.containsKey(newKey)) {
                                String msg = String.format(ResManager.loadKDString("申请明细第%1$s行与第%2$s行有效期间包含相同年度，请修改后提交。", "ErTransformPersonReimNewOp_5",
                                        "fi-er-opplugin", new Object[]{}), String.valueOf(map.get(newKey) + 1), String.valueOf(i + 1));
                                this.addErrorMessage(billEntity, msg);
                                continue billLoop;
                            } else {
                                map.put(newKey, i);
                            }

                            //个人额度更新申请单中存在了对应人员的额度
                            DynamicObjectCollection dB_ReimctlApp_id = QueryServiceHelper.query("er_reimctlapplybill", "id", qf2.toArray());
                            // Any matching row at all means another application bill already
                            // claims this year for these dimensions.
                            if (dB_ReimctlApp_id != null && dB_ReimctlApp_id.size() > 0) {
                                String msg = String.format(ResManager.loadKDString("%1$s年，公司为%2$s，职员为%3$s，费用项目为%4$s，币种为%5$s的报销额度数据已存在，不允许新增，若要调整请联系管理员在个人额度表中做额度调整。", "ErTransformPersonReimNewOp_1", "fi-er-opplugin", new Object[]{}),
                                        reimctldatayear, reimctlcompany.get("name"), reimctlemployee.get("name"), reimctlexpenseitem.get("name"), reimctlcurrency.get("name"));
                                this.addErrorMessage(billEntity, msg);
                                continue billLoop;
                            }

                        } else if (StringUtils.equals(ErExpenseItemConstant.ReimburseAmountCtlMethod.Accumulative.getValue(),
                                reimburseamountctlmethod)
                                || StringUtils.equals(ErExpenseItemConstant.ReimburseAmountCtlMethod.Monthly.getValue(),
                                reimburseamountctlmethod)) {
                            // Monthly and accumulative items share this branch, and each month
                            // field of the row is checked on its own. Two rows for the same year
                            // with disjoint non-zero months, such as 1–6 and 7–12, produce
                            // different keys and do not clash.
                            for (int j = 1; j <= 12; j++) {
                                String key = "reimctlmonth" + j;
                                BigDecimal amount = reimctlEntry.getBigDecimal(key);
                                // A zero month amount counts as that month not being requested, so
                                // it is neither keyed nor queried.
                                if (amount.compareTo(BigDecimal.ZERO) == 0) {
                                    continue;
                                }
                                String newKey = reimctlemployee.getPkValue().toString()
                                        + reimctlcompany.getPkValue() + reimctlexpenseitem.getPkValue()
                                        + reimctlcurrency.getPkValue() + reimctldatayear + key;

                                //控制重复数据
                                if (map.containsKey(newKey)) {
                                    String msg = String.format(ResManager.loadKDString("申请明细第%1$s行与第%2$s行包含相同有效期间，请修改后提交。", "ErTransformPersonReimNewOp_8",
                                            "fi-er-opplugin", new Object[]{}), String.valueOf(map.get(newKey) + 1), String.valueOf(i + 1));
                                    this.addErrorMessage(billEntity, msg);
                                    continue billLoop;
                                } else {
                                    map.put(newKey, i);
                                }

                                QFilter qf = new QFilter("employee", "=", reimctlemployee.getPkValue());
                                qf.and(new QFilter("company", "=", reimctlcompany.getPkValue()));
                                qf.and(new QFilter("expenseitem", "=", reimctlexpenseitem.getPkValue()));
                                qf.and(new QFilter("currency", "=", reimctlcurrency.getPkValue()));
                                qf.and(new QFilter("auditstatus", "=", '1'));
                                qf.and(new QFilter("dateyear", "=", reimctldatayear));
                                // Only amount records holding a non-zero value in the same month
                                // block the row, so a record covering other months of the same
                                // year does not.
                                qf.and(new QFilter("month" + j, "!=", BigDecimal.ZERO));

                                QFilter qf2 = new QFilter("reimctlentryentity.reimctlemployee", "=", reimctlemployee.getPkValue());
                                qf2.and(new QFilter("reimctlentryentity.reimctlcompany", "=", reimctlcompany.getPkValue()));
                                qf2.and(new QFilter("reimctlentryentity.reimctlexpenseitem", "=", reimctlexpenseitem.getPkValue()));
                                qf2.and(new QFilter("reimctlentryentity.reimctlcurrency", "=", reimctlcurrency.getPkValue()));
                                qf2.and(new QFilter("reimctlentryentity.reimctldatayear", "=", reimctldatayear));
                                qf2.and(new QFilter("id", "<>", bill.get("id")));
                                // Likewise, another application bill only counts if its matching
                                // control row has a non-zero amount in this month.
                                qf2.and(new QFilter("reimctlentryentity.reimctlmonth" + j, "!=", BigDecimal.ZERO));

                                //个人额度表中已存在对应人员的额度
                                DynamicObject dB_PersonReimDym_id = QueryServiceHelper.queryOne("er_reimburseamount", "id", qf.toArray());
                                if (dB_PersonReimDym_id != null) {
                                    // Argument 6 receives j, so the message names the month number
                                    // that clashed.
                                    String msg = String.format(ResManager.loadKDString("%1$s年第%6$s月，公司为%2$s，职员为%3$s，费用项目为%4$s，币种为%5$s的报销额度数据已存在，不允许新增，若要调整请联系管理员在个人额度表中做额度调整。", "ErTransformPersonReimNewOp_6", "fi-er-opplugin", new Object[]{}),
                                            reimctldatayear, reimctlcompany.get("name"), reimctlemployee.get("name"), reimctlexpenseitem.get("name"), reimctlcurrency.get("name"), j);
                                    this.addErrorMessage(billEntity, msg);
                                    continue billLoop;
                                }

                                //个人额度更新申请单中存在了对应人员的额度
                                DynamicObjectCollection dB_ReimctlApp_id = QueryServiceHelper.query("er_reimctlapplybill", "id", qf2.toArray());
                                if (dB_ReimctlApp_id != null && dB_ReimctlApp_id.size() > 0) {
                                    String msg = String.format(ResManager.loadKDString("%1$s年第%6$s月，公司为%2$s，职员为%3$s，费用项目为%4$s，币种为%5$s的报销额度数据已存在，不允许新增，若要调整请联系管理员在个人额度表中做额度调整。", "ErTransformPersonReimNewOp_6", "fi-er-opplugin", new Object[]{}),
                                            reimctldatayear, reimctlcompany.get("name"), reimctlemployee.get("name"), reimctlexpenseitem.get("name"), reimctlcurrency.get("name"), j);
                                    this.addErrorMessage(billEntity, msg);
                                    continue billLoop;
                                }
                            }
                        } else if (StringUtils.equals(ErExpenseItemConstant.ReimburseAmountCtlMethod.Quarterly.getValue(),
                                reimburseamountctlmethod)) {
                            // Same scheme as the monthly branch, over the four quarter fields
                            // reimctlquarter1..4 and the quarter1..4 columns of the amount table.
                            for (int j = 1; j <= 4; j++) {
                                String key = "reimctlquarter" + j;
                                BigDecimal amount = reimctlEntry.getBigDecimal(key);
                                if (amount.compareTo(BigDecimal.ZERO) == 0) {
                                    continue;
                                }
                                String newKey = reimctlemployee.getPkValue().toString()
                                        + reimctlcompany.getPkValue() + reimctlexpenseitem.getPkValue()
                                        + reimctlcurrency.getPkValue() + reimctldatayear + key;

                                //控制重复数据
                                if (map.containsKey(newKey)) {
                                    String msg = String.format(ResManager.loadKDString("申请明细第%1$s行与第%2$s行包含相同有效期间，请修改后提交。", "ErTransformPersonReimNewOp_8",
                                            "fi-er-opplugin", new Object[]{}), String.valueOf(map.get(newKey) + 1), String.valueOf(i + 1));
                                    this.addErrorMessage(billEntity, msg);
                                    continue billLoop;
                                } else {
                                    map.put(newKey, i);
                                }

                                QFilter qf = new QFilter("employee", "=", reimctlemployee.getPkValue());
                                qf.and(new QFilter("company", "=", reimctlcompany.getPkValue()));
                                qf.and(new QFilter("expenseitem", "=", reimctlexpenseitem.getPkValue()));
                                qf.and(new QFilter("currency", "=", reimctlcurrency.getPkValue()));
                                qf.and(new QFilter("auditstatus", "=", '1'));
                                qf.and(new QFilter("dateyear", "=", reimctldatayear));
                                qf.and(new QFilter("quarter" + j, "!=", BigDecimal.ZERO));

                                QFilter qf2 = new QFilter("reimctlentryentity.reimctlemployee", "=", reimctlemployee.getPkValue());
                                qf2.and(new QFilter("reimctlentryentity.reimctlcompany", "=", reimctlcompany.getPkValue()));
                                qf2.and(new QFilter("reimctlentryentity.reimctlexpenseitem", "=", reimctlexpenseitem.getPkValue()));
                                qf2.and(new QFilter("reimctlentryentity.reimctlcurrency", "=", reimctlcurrency.getPkValue()));
                                qf2.and(new QFilter("reimctlentryentity.reimctldatayear", "=", reimctldatayear));
                                qf2.and(new QFilter("id", "<>", bill.get("id")));
                                qf2.and(new QFilter("reimctlentryentity.reimctlquarter" + j, "!=", BigDecimal.ZERO));

                                //个人额度表中已存在对应人员的额度
                                DynamicObject dB_PersonReimDym_id = QueryServiceHelper.queryOne("er_reimburseamount", "id", qf.toArray());
                                if (dB_PersonReimDym_id != null) {
                                    // Argument 6 carries the quarter number j.
                                    String msg = String.format(ResManager.loadKDString("%1$s年第%6$s季度，公司为%2$s，职员为%3$s，费用项目为%4$s，币种为%5$s的报销额度数据已存在，不允许新增，若要调整请联系管理员在个人额度表中做额度调整。", "ErTransformPersonReimNewOp_7", "fi-er-opplugin", new Object[]{}),
                                            reimctldatayear, reimctlcompany.get("name"), reimctlemployee.get("name"), reimctlexpenseitem.get("name"), reimctlcurrency.get("name"), j);
                                    this.addErrorMessage(billEntity, msg);
                                    continue billLoop;
                                }

                                //个人额度更新申请单中存在了对应人员的额度
                                DynamicObjectCollection dB_ReimctlApp_id = QueryServiceHelper.query("er_reimctlapplybill", "id", qf2.toArray());
                                if (dB_ReimctlApp_id != null && dB_ReimctlApp_id.size() > 0) {
                                    String msg = String.format(ResManager.loadKDString("%1$s年第%6$s季度，公司为%2$s，职员为%3$s，费用项目为%4$s，币种为%5$s的报销额度数据已存在，不允许新增，若要调整请联系管理员在个人额度表中做额度调整。", "ErTransformPersonReimNewOp_7", "fi-er-opplugin", new Object[]{}),
                                            reimctldatayear, reimctlcompany.get("name"), reimctlemployee.get("name"), reimctlexpenseitem.get("name"), reimctlcurrency.get("name"), j);
                                    this.addErrorMessage(billEntity, msg);
                                    continue billLoop;
                                }
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * 处理单据数据，额度明细分录赋值
     *
     * @param bill Bill DataEntity
     */

    protected String handleReimctlEntry(DynamicObject bill) {
        logger.info("额度明细分录赋值，开始");
        // Turns each expense row into one control row per year of its effective period, copying
        // the dimensions and filling period amounts according to the expense item's control
        // method. It returns a message on the first invalid expense row, or null once every row
        // has been processed.
        DynamicObjectCollection expenseentryentity = bill.getDynamicObjectCollection("expenseentryentity");
        DynamicObjectCollection reimctlentryentity = bill.getDynamicObjectCollection("reimctlentryentity");
        // Clearing first means repeated runs do not pile up rows, and any hand-entered control
        // rows are replaced.
        reimctlentryentity.clear();
        // Records, for each complete set of dimensions plus year, the 1-based expense row that
        // produced it. A later expense row with the same key overwrites the earlier entry.
        HashMap<String, Integer> dataMap = new HashMap<>();
        for (int i = 0; i < expenseentryentity.size(); i++) {
            DynamicObject applyEntry = (DynamicObject) expenseentryentity.get(i);
            DynamicObject entrycompany = (DynamicObject) applyEntry.get("entrycompany");//公司
            DynamicObject entryemployee = (DynamicObject) applyEntry.get("entryemployee");//申请人
            DynamicObject entrycostcompany = (DynamicObject) applyEntry.get("entrycostcompany");//核算组织
            DynamicObject expenseitem = (DynamicObject) applyEntry.get("expenseitem");//费用项目
            DynamicObject entrycurrency = (DynamicObject) applyEntry.get("entrycurrency");//币种
            BigDecimal expenseamount = (BigDecimal) applyEntry.get("expenseamount");//费用金额
            String controlmethod = null;
            if (expenseitem != null) {
                // Stays null when the row has no expense item, in which case no amounts are
                // computed for its control rows.
                controlmethod = (String) expenseitem.get("reimburseamountctlmethod");//控制方法
            }
            // An accounting organisation whose enable value is "0" stops the rebuild at once, and
            // the message gives the 1-based expense row number.
            if (null != entrycostcompany && "0".equals(entrycostcompany.getString("enable"))) {
                String msg = String.format(ResManager.loadKDString("申请明细第%d行的“核算组织”已经禁用。", "ErTransformPersonReimNewOp_9", "fi-er-opplugin", new Object[]{}), i + 1);
                return msg;
            }
            Date entryeffectivedate = (Date) applyEntry.get("entryeffectivedate");//有效期间开始
            Date entryduedate = (Date) applyEntry.get("entryduedate");//有效期间结束
            // Both ends of the effective period are required, because the year and month split
            // below is derived from them.
            if (entryeffectivedate == null || entryduedate == null) {
                String msg = String.format(ResManager.loadKDString("费用明细有效期间不能为空。", "ErTransformPersonReimNewOp_3", "fi-er-opplugin", new Object[]{}), i);
                return msg;
            }
            int yearAf = ErApplyReimburseAmountUtil.getYear(entryeffectivedate);
            int yearDue = ErApplyReimburseAmountUtil.getYear(entryduedate);
            // For example, if the start date gives year 2023 and the end date gives 2025, yearNum
            // is 2 and y runs 0..2, adding rows for 2023, 2024 and 2025. If the end year is before
            // the start year, yearNum is negative and no rows are added.
            int yearNum = yearDue - yearAf;
            for (int y = 0; y <= yearNum; y++) {
                int currYear = yearAf + y;
                DynamicObject newReimctlEntry = reimctlentryentity.addNew();
                int monthAf = ErApplyReimburseAmountUtil.getMonth(entryeffectivedate);
                int monthDue = ErApplyReimburseAmountUtil.getMonth(entryduedate);
                // Only the first year keeps the start month and only the last year keeps the end
                // month; middle years span 1..12. With start month 11 and end month 2 over
                // 2023–2025, the rows cover 11–12, 1–12 and 1–2. A single-year period keeps both
                // months.
                if (y != 0) {
                    monthAf = 1;
                }
                if (y != yearNum) {
                    monthDue = 12;
                }
                // Dimensions are copied even when null. Such rows are kept but later skipped by
                // the validator's dimension check.
                newReimctlEntry.set("reimctlcompany", entrycompany);
                newReimctlEntry.set("reimctlemployee", entryemployee);
                newReimctlEntry.set("reimctlcostcompany", entrycostcompany);
                newReimctlEntry.set("reimctlexpenseitem", expenseitem);
                newReimctlEntry.set("reimctlcurrency", entrycurrency);
                // The year is stored as a string, and it is this string that the validator puts in
                // its keys and compares against dateyear and reimctldatayear.
                newReimctlEntry.set("reimctldatayear", String.valueOf(currYear));
                newReimctlEntry.set("reimctlremark", applyEntry.get("entryremark"));//申请明细备注
                // Only complete dimension sets are recorded, keyed by the same four values and
                // year that the validator uses.
                if (entrycompany != null && entryemployee != null && expenseitem != null && entrycurrency != null) {
                    dataMap.put(entrycompany.getPkValue().toString() + entryemployee.getPkValue().toString() + expenseitem.getPkValue().toString() + entrycurrency.getPkValue().toString() + currYear, i + 1);
                }
                // The branches mirror the validator's: yearly fills a total, quarterly fills
                // quarter fields, and monthly or accumulative fill month fields. Each year row is
                // passed the full expenseamount of its expense row.
                if (controlmethod != null) {
                    if (controlmethod.equalsIgnoreCase((ErExpenseItemConstant.ReimburseAmountCtlMethod.Yearly.getValue()))) {
                        ErApplyReimburseAmountUtil.calculateTotalAmount(expenseamount, newReimctlEntry);
                    }
                    if (controlmethod.equalsIgnoreCase((ErExpenseItemConstant.ReimburseAmountCtlMethod.Quarterly.getValue()))) {
                        // The start and end year are both currYear because each control row covers
                        // exactly one year, bounded by monthAf and monthDue.
                        ErApplyReimburseAmountUtil.calculateQuarterAmount(monthAf, monthDue, currYear, currYear, expenseamount, newReimctlEntry);
                        ErApplyReimburseAmountUtil.sumQuarterAmount(newReimctlEntry);
                    }
                    if (controlmethod.equalsIgnoreCase((ErExpenseItemConstant.ReimburseAmountCtlMethod.Monthly.getValue())) ||
                            controlmethod.equalsIgnoreCase((ErExpenseItemConstant.ReimburseAmountCtlMethod.Accumulative.getValue()))) {
                        ErApplyReimburseAmountUtil.calculateMonthAmount(monthAf, monthDue, currYear, currYear, expenseamount, newReimctlEntry);
                        ErApplyReimburseAmountUtil.sumMonthAmount(newReimctlEntry);
                    }
                }
            }
        }
        // Null tells the validator the rebuild succeeded; StringUtils.isBlank treats it as no
        // error.
        return null;
    }

}
