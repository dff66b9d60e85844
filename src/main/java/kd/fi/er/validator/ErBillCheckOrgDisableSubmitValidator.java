/*
 * Checks each bill in a submit batch: its head company and department must not be frozen in the
 * organization structure, and its cost-bearing department and company must be enabled. Each
 * failing field gets an error. validate checks the head fields through checkOrgDisable. Except for
 * REIMCTLAPPLYBILL, it then asks BillType where the cost-bearing fields live, and that constant
 * calls back into checkOrgDisable for head values or checkEntryOrgDisable for entry rows.
 * Head-field messages are dropped when checkPropertyAndCollectionExsit finds the bill linked to
 * upstream data, but row messages are always kept.
 */
package kd.fi.er.validator;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.common.EntityTypeEnum;
import kd.fi.er.opplugin.daily.web.CreateImageOp;

import org.apache.commons.lang3.StringUtils;

public class ErBillCheckOrgDisableSubmitValidator extends AbstractValidator {


    private static final Log logger = LogFactory.getLog(CreateImageOp.class);
    /**
     * Set once by the constructor; it decides whether cost-bearing checks run at all and which
     * BillType is picked.
     */
    private final EntityTypeEnum entityTypeEnum;

    /**
     * Each constant knows where a bill keeps its cost-bearing department and company and checks
     * them there; getBillTypeByEntityTypeEnum chooses the constant.
     */
    public  enum BillType{
        UseTripEntry("tripentry") {
            @Override
            public void volidate(ErBillCheckOrgDisableSubmitValidator organizationDisableValidator, ExtendedDataEntity dataEntity) {
                DynamicObject bill = dataEntity.getDataEntity();
                DynamicObjectCollection tripEntry = bill.getDynamicObjectCollection("tripentry");
                // Both fields are checked over all rows of the same entry, so a row with both
                // disabled yields two messages.
                organizationDisableValidator.checkEntryOrgDisable(tripEntry,"entrycostdept",dataEntity);
                organizationDisableValidator.checkEntryOrgDisable(tripEntry,"entrycostcompany",dataEntity);
            }
        },
        UseExpenseEntry("expenseentryentity") {
            @Override
            public void volidate(ErBillCheckOrgDisableSubmitValidator organizationDisableValidator, ExtendedDataEntity dataEntity) {
                DynamicObject bill = dataEntity.getDataEntity();
                DynamicObjectCollection expenseEntry = bill.getDynamicObjectCollection("expenseentryentity");
                organizationDisableValidator.checkEntryOrgDisable(expenseEntry,"entrycostdept",dataEntity);
                organizationDisableValidator.checkEntryOrgDisable(expenseEntry,"entrycostcompany",dataEntity);
            }
        },
        UseHead(null) {
            @Override
            public void volidate(ErBillCheckOrgDisableSubmitValidator organizationDisableValidator, ExtendedDataEntity dataEntity) {
                DynamicObject bill = dataEntity.getDataEntity();

                Object costDept = bill.get("costdept");
                Object cosCompany = bill.get("costcompany");
                organizationDisableValidator.checkOrgDisable(costDept,"costdept",dataEntity);
                organizationDisableValidator.checkOrgDisable(cosCompany,"costcompany",dataEntity);
            }
        };
        private String entityName;
        BillType(String entityName){
            this.entityName = entityName;
        }

        public String getEntityName() {
            return entityName;
        }

        public abstract void volidate(ErBillCheckOrgDisableSubmitValidator organizationDisableValidator, ExtendedDataEntity dataEntity);

        /**
         * Entry mode needs two conditions together: the bill type must have an
         * expensesassumeshowtypes property, and the company's parameter of that name must equal
         * "2". For example, a DAILYREIMBURSEBILL with parameter "2" gets UseExpenseEntry and a
         * TRIPREQBILL gets UseTripEntry. The same bills with any other value, and every other
         * entity type, get UseHead.
         */
        public static BillType getBillTypeByEntityTypeEnum(EntityTypeEnum typeEnum, DynamicObject bill){
            Object company = bill.get("company");
            // The company parameter is read before the property check, so this lookup also runs
            // for bill types that then fall back to UseHead.
            String showType = (String) ErCommonUtils.getEMParameter(ErCommonUtils.getPk(company),
                    "expensesassumeshowtypes");
            if(bill.getDataEntityType().getProperties().get("expensesassumeshowtypes") != null && StringUtils.equals(showType,"2")){
                switch ( typeEnum){
                    case DAILYLOANBILL:
                    case DAILYAPPLYBILL:
                    case DAILYREIMBURSEBILL:
                    case PUBLICREIMBURSEBILL:
                        return UseExpenseEntry;
                    case TRIPREQBILL:
                    case TRIPREIMBURSEBILL:
                        return UseTripEntry;
                    default:
                        // NO-OP
                }
            }
            return UseHead;
        }
    }

    public ErBillCheckOrgDisableSubmitValidator(EntityTypeEnum  entityTypeEnum){
        this.entityTypeEnum = entityTypeEnum;
    }

    /**
     * Lists every head, entry and entry-row field the checks below read, so they are loaded on the
     * bills given to validate; a newly read field belongs here too.
     */
    public Set<String> preparePropertys() {
        Set<String> preparePropertys = super.preparePropertys();
        preparePropertys.add("billno");
        preparePropertys.add("company");
        preparePropertys.add("org");
        preparePropertys.add("costdept");
        preparePropertys.add("costcompany");
        preparePropertys.add("expensesassumeshowtypes");
        preparePropertys.add("tripentry");
        preparePropertys.add("expenseentryentity");
        preparePropertys.add("writeoffapply");
        preparePropertys.add("writeoffmoney");
        preparePropertys.add("entrycostdept");
        preparePropertys.add("entrycostcompany");
        preparePropertys.add("repaymententry");
        preparePropertys.add("wbsrcbilltype");
        return preparePropertys;
    }

    /**
     * A missing company skips the remaining checks for that bill only; bills after it in the same
     * batch are still checked.
     */
    public void validate(){
        ExtendedDataEntity[] dataEntities = getDataEntities();
        for (ExtendedDataEntity dataEntity : dataEntities){
            DynamicObject bill = dataEntity.getDataEntity();
            bill.getDataEntityType();
            Object company = bill.get("company");
            // A missing company gets its own message and ends checking for this bill, so the later
            // checks never see a null company.
            if(null == company){
                addErrorMessage(dataEntity, ResManager.loadKDString("申请人公司为空，请联系管理员设置。",
                        "ErBillCheckOrgDisableSubmitValidator_13", "fi-er-opplugin"));
                continue;
            }
            Object dept = bill.get("org");
            checkOrgDisable(company,"company",dataEntity );
            checkOrgDisable(dept,"org",dataEntity );
            // 如果报账管控单不需要走分录校验
            if(EntityTypeEnum.REIMCTLAPPLYBILL != entityTypeEnum){
                BillType billType = BillType.getBillTypeByEntityTypeEnum(entityTypeEnum, bill);
                billType.volidate(this,dataEntity);
            }
        }

    }


    /**
     * The test depends on the field name. org and company use the frozen flag from the
     * organization structure; costdept and costcompany use the organization's own enable flag. Any
     * other name leaves disableFlag false, so nothing is reported. The lookup runs first, and an
     * upstream-linked bill then returns without a message whatever the result.
     */
    private void checkOrgDisable(Object org, String propName, ExtendedDataEntity dataEntity){
        Long orgId = ErCommonUtils.getPk(org);
        boolean disableFlag = false;

        if (StringUtils.equals("org",propName) ||  StringUtils.equals("company",propName)) {
            disableFlag = orgIsFreeze(orgId);
        }else if (StringUtils.equals("costdept",propName) || StringUtils.equals("costcompany",propName)) {
            disableFlag =orgIsDisable(orgId);
        }

        if(orgIsFromUpNodeBill(dataEntity)){
            return;
        }
        if (disableFlag) {
            switch (propName) {
                case "org": addErrorMessage(dataEntity, ResManager.loadKDString("单头“部门”已封存，请重新填写后提交。",
                        "ErBillCheckOrgDisableSubmitValidator_7", "fi-er-opplugin"));
                    break;
                case "company": addErrorMessage(dataEntity, ResManager.loadKDString("单头“公司”已封存，请重新填写后提交。",
                        "ErBillCheckOrgDisableSubmitValidator_8", "fi-er-opplugin"));
                    break;
                case "costdept": addErrorMessage(dataEntity, ResManager.loadKDString("单据单头“费用承担部门”已禁用，请重新填写后提交。",
                        "ErBillCheckOrgDisableSubmitValidator_9", "fi-er-opplugin"));
                    break;
                case "costcompany": addErrorMessage(dataEntity, ResManager.loadKDString("费用承担公司为空，请联系管理员设置。",
                        "ErExpenseBaseEdit_2", "fi-er-formplugin"));
                    break;
                default:
                    // NO-OP
            }
        }
    }

    /**
     * 判断单据是否由上游单据生成
     */
    private boolean orgIsFromUpNodeBill(ExtendedDataEntity dataEntity) {
        return checkPropertyAndCollectionExsit(dataEntity, "writeoffapply","writeoffmoney","repaymententry","expenseentryentity");
    }

    /**
     * Returns true once one listed entry qualifies; after that the !flag guard skips every later
     * id. A plain entry qualifies when it has at least one row, and expenseentryentity when some
     * row has a non-empty wbsrcbilltype. Ids whose property the bill type lacks are skipped. For
     * example, a bill with one writeoffapply row returns true without looking at the rest.
     */
    private boolean checkPropertyAndCollectionExsit(ExtendedDataEntity dataEntity, String... entryIds) {
        DataEntityPropertyCollection properties = dataEntity.getDataEntity().getDynamicObjectType().getProperties();
        boolean flag =false;
        for (String entryId:entryIds) {
            IDataEntityProperty collectionProperty = (IDataEntityProperty) properties.get(entryId);
            DynamicObjectCollection collection;
            if(!flag && collectionProperty != null && (collection = dataEntity.getDataEntity().getDynamicObjectCollection(entryId)) != null){
                if (entryId.equals("expenseentryentity")) {
                    EntryProp expEntryProp = (EntryProp) collectionProperty;
                    DataEntityPropertyCollection expEntryProperties = expEntryProp.getDynamicCollectionItemPropertyType().getProperties();
                    IDataEntityProperty field = (IDataEntityProperty) expEntryProperties.get("wbsrcbilltype");
                    // If the expense entry has no wbsrcbilltype field the method returns at once;
                    // flag is still false here because of the guard above.
                    if(field == null){
                        return  flag;
                    }
                    flag = collection.stream().anyMatch(e -> e.getString("wbsrcbilltype") != null && !e.getString("wbsrcbilltype").equals(""));
                }else {
                    flag = collection.size() != 0;
                }
            }
        }
        return flag;
    }


    /**
     * Reported row numbers are the zero-based index plus one, so the first row is row 1. Each
     * disabled row adds its own message.
     */
    private void checkEntryOrgDisable(DynamicObjectCollection expenseEntry, String propName, ExtendedDataEntity dataEntity) {
        for (int i = 0; i< expenseEntry.size(); i++){
            DynamicObject row = (DynamicObject) expenseEntry.get(i);
            Object org = row.get(propName);
            if(orgIsDisable(ErCommonUtils.getPk(org))){
                if (StringUtils.equals("entrycostdept",propName)) {
                    addErrorMessage(dataEntity, String.format(ResManager.loadKDString("第%d行费用承担部门已禁用，请重新填写后提交。",
                            "ErBillCheckOrgDisableSubmitValidator_11", "fi-er-opplugin"),( i + 1)));
                }else{
                    addErrorMessage(dataEntity, String.format(ResManager.loadKDString("第%d行费用承担公司已禁用, 请重新填写后提交。",
                            "ErBillCheckOrgDisableSubmitValidator_12", "fi-er-opplugin"),( i + 1)));
                }
            }
        }
    }

    /**
     * Reads isfreeze from the structure row in view number "01" for this organization; when no row
     * is found the organization counts as frozen.
     */
    private Boolean orgIsFreeze(Long orgId) {
        String selectFields = "isfreeze";
        QFilter treeTypeFilter = new QFilter("view.number", "=", "01");
        QFilter orgFilter = new QFilter("org", "=", orgId);
        QFilter[] filters = { treeTypeFilter, orgFilter };
        DynamicObject orgDy = BusinessDataServiceHelper.loadSingleFromCache("bos_org_structure", selectFields, filters);
        if (orgDy == null) {
            return Boolean.TRUE;
        }
        return orgDy.getBoolean(selectFields);
    }

    /**
     * Returns the negation of the organization's enable flag; an organization that cannot be
     * loaded counts as disabled.
     */
    private Boolean orgIsDisable(Long orgId) {
        String selectFields = "enable";
        QFilter orgFilter = new QFilter("id", "=", orgId);
        QFilter[] filters = { orgFilter };
        DynamicObject orgDy = BusinessDataServiceHelper.loadSingleFromCache("bos_org", selectFields, filters);
        logger.info("入参orgID："+orgId);
        if (orgDy == null) {
            return Boolean.TRUE;
        }
        return !orgDy.getBoolean(selectFields);
    }
}
