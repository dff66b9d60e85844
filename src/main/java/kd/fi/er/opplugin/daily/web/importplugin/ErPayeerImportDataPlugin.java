/*
 * Validates imported payee rows and fills in a missing payee account name before handing the rows
 * to the base batch save. `save` runs each row through `validate`. A failing row is logged and
 * removed from the list, and `payeraccountname` is filled from either the external payer or the
 * employee payer's name. `validate` applies three rules in order and returns the first error
 * message. `hasDefaultPayee` and the currency rule keep state in two fields: the set of user ids
 * already marked default, and a cached system parameter. Both last for the life of this plugin
 * instance.
 */
package kd.fi.er.opplugin.daily.web.importplugin;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Sets;

import java.util.Iterator;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.servicehelper.PayeeServiceHelper;
import kd.fi.er.business.utils.SystemParamterUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * desc: 收款人外部导入
 */
public class ErPayeerImportDataPlugin extends BatchImportPlugin {
    @Override
    protected void importData() throws Throwable {
        super.importData();
    }

    @Override
    protected ApiResult save(List<ImportBillData> rowdatas, ImportLogger logger) {

        // An explicit iterator is used so rows that fail validation can be removed from `rowdatas`
        // while it is being traversed.
        Iterator<ImportBillData> iterator = rowdatas.iterator();
        while (iterator.hasNext()) {
            ImportBillData data = iterator.next();
            String errorMsg = validate(data);
            if (StringUtils.isNotBlank(errorMsg)) {
                // The error is recorded against the row's start index, and the logger is told the
                // row failed.
                logger.log(data.getStartIndex(), errorMsg);
                logger.fail();
                iterator.remove();
            }

            /**
             * 这里是根据外部导入来设置收款人姓名的
             */
            JSONObject jsonObject = data.getData();

            // The name is filled only when `payeraccountname` is empty. For example, a row with
            // `isemployee` absent and `outpayer` "A" gets `payeraccountname` "A". A row with
            // `isemployee` true and a payer name gets that name.
            if(jsonObject != null && StringUtils.isEmpty(jsonObject.getString("payeraccountname"))) {
                // 当外部导入项有收款人，但没有收款人账户名称时
                if(!Boolean.TRUE.equals((jsonObject.getBoolean("isemployee")))) {
                    if(StringUtils.isNotEmpty(jsonObject.getString("outpayer"))){
                        jsonObject.put("payeraccountname", jsonObject.get("outpayer"));
                    }
                } else {
                    if(jsonObject.getJSONObject("payer") != null &&
                            StringUtils.isNotEmpty(jsonObject.getJSONObject("payer").getString("name"))) {
                        jsonObject.put("payeraccountname", jsonObject.getJSONObject("payer").getString("name"));
                    }
                }
            }
        }
        // Rows removed above no longer reach the base save.
        return super.save(rowdatas, logger);
    }

    /**
     * 收款人校验，返回错误信息，校验通过时返回 null
     */
    private String validate(ImportBillData data) {
        /** 校验规则一、同一收款人有且只能有一个默认收款人 */
        if (hasDefaultPayee(data)) {
            return ResManager.loadKDString("收款人已存在默认收款信息，无法再设置。", "BankCardManagementPlugin_0",
                    "fi-er-formplugin", new Object[0]);
        }
        /** 校验规则二、非职员的收款信息不能设置成默认。 */
        JSONObject jsonObject = data.getData();
        // A null `isemployee` counts as non-employee here too, so a row marked default without
        // `isemployee` fails this rule.
        Boolean isemployee = jsonObject.getBoolean("isemployee");
        Boolean isdefault = jsonObject.getBoolean("isdefault");
        if (Boolean.TRUE.equals(isdefault) && !Boolean.TRUE.equals(isemployee)) {
            return ResManager.loadKDString("非职员的收款信息不能设置成默认。",
                    "PayerList_4", "fi-er-formplugin", new Object[0]);
        }
        /** 校验规则三、 收款分录取账户币种时，必须输入币种*/
        if (isgetaccountcurrency == null) {
            // The parameter is read once and then reused. The org comes from the current user's
            // company; if there is none, from the user's main org; and if that is zero, from the
            // request context.
            Long currentUserID = CommonServiceHelper.getCurrentUserID();
            Long createOrgId = CommonServiceHelper.getCompanyIdByUserId(currentUserID);
            if (createOrgId == null) {
                createOrgId = UserServiceHelper.getUserMainOrgId(currentUserID);
                // A main org id of zero is treated as no org.
                if (createOrgId.floatValue() == 0.0F) {
                    createOrgId =  RequestContext.get().getOrgId();
                }
            }
            isgetaccountcurrency = SystemParamterUtil.isgetaccountcurrency(createOrgId);
        }
        // Only the exact string "1" turns the rule on. A missing or null `currency` then fails the
        // row.
        if ("1".equals(isgetaccountcurrency) && jsonObject.get("currency") == null) {
            return ResManager.loadKDString("收款分录取账户币种值，请输入“币种”。",
                    "PayeeSaveOp_0", "fi-er-opplugin", new Object[0]);
        }
        // Null means every rule passed.
        return null;
    }

    /**
     * Holds the ids of users already given a default payee row during this instance, so a second
     * default row for the same user is rejected without a database check.
     */
    private Set<Long> hasDefautPayer = Sets.newHashSetWithExpectedSize(4);
    /**
     * Null until the first validation reads the system parameter.
     */
    private String isgetaccountcurrency = null;

    /**
     * Returns true only for a row that is both default and employee whose payer resolves to a
     * `bos_user`. That user must either already be in `hasDefautPayer` or have other default
     * accounts returned by `PayeeServiceHelper`.
     */
    private boolean hasDefaultPayee(ImportBillData data) {
        JSONObject jsonObject = data.getData();
        Boolean isdefault = jsonObject.getBoolean("isdefault");
        Boolean isemployee = jsonObject.getBoolean("isemployee");
        if (Boolean.TRUE.equals(isdefault) && Boolean.TRUE.equals(isemployee)) {
            JSONObject payerInfo = jsonObject.getJSONObject("payer");
            if (payerInfo != null) {
                String importprop = payerInfo.getString("importprop");
                // `importprop` names which payer property identifies the user, and that property's
                // value is used to filter `bos_user`.
                String importValue = payerInfo.getString(importprop);
                DynamicObject payer = QueryServiceHelper.queryOne("bos_user","id",
                        new QFilter[]{new QFilter(importprop, "=", importValue)});
                if (payer != null) {
                    Long payerId = payer.getLong("id");
                    // The id is recorded before the database check, so a row rejected by that
                    // check still claims the user for later rows.
                    if(!hasDefautPayer.add(payerId)){
                        return true;
                    }
                    List<DynamicObject> otherDefaultAccountByPayerID = PayeeServiceHelper.getOtherDefaultAccountByPayerID(payerId,0,false);
                    if(!otherDefaultAccountByPayerID.isEmpty()){
                        return true;
                    }
                }
            }
        }
        return false;
    }

}
