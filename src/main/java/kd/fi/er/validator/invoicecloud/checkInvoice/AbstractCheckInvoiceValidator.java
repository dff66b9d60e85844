/*
 * Checks the invoice data of each bill in the operation and adds messages to that bill rather than
 * stopping at the first problem. Bills with no "company" are skipped. Every other bill runs six
 * checks in a fixed order: image template, row currency, required invoices, unbound invoices,
 * invoice amount, and buyer title with tax number. Subclasses supply the bill type, the list of
 * detail rows, the per-row amount, item, invoice and currency checks, and the row message texts,
 * and they may override the company field names. The two row-message hooks do nothing here, so a
 * subclass that leaves them alone reports nothing for those cases.
 */
package kd.fi.er.validator.invoicecloud.checkInvoice;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.image.ImageServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.business.utils.InvoiceUtils;
import kd.fi.er.business.utils.ReimburseControlUtils;
import kd.fi.er.business.utils.SystemParamterUtil;
import kd.fi.er.business.utils.model.DetailExpenseModel;

import org.apache.commons.lang3.StringUtils;

public abstract class AbstractCheckInvoiceValidator extends AbstractValidator {

    private static final Log log = LogFactory.getLog(AbstractCheckInvoiceValidator.class);

    @Override
    public void validate() {
        // Each data entity is validated on its own, so one bill's messages never depend on another
        // bill.
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            validateEachDataEntity(dataEntity);
        }
    }

    private void validateEachDataEntity(ExtendedDataEntity dataEntity) {
        DynamicObject bill = dataEntity.getDataEntity();
        DynamicObject company = bill.getDynamicObject("company");
        // Returning here protects the later checks that read "company" and call getPkValue() on it
        // without a null test.
        if (company == null) {
            return ;
        }
        // The checks do not short-circuit, so a bill can get messages from several of them in this
        // order.
        checkInvoiceImageTemp(bill, dataEntity);
        checkExpenseItemInvoiceCurrency(bill, dataEntity);
        checkNoInvoice(bill, dataEntity);
        checkMustMapInvoice(bill, dataEntity);
        checkInvoiceAmount(bill, dataEntity);
        checkInvoiceTitle(bill, dataEntity);
    }

    /**
     * 明细行校验发票
     * @param bill
     * @param dataEntity
     */
    protected void checkNoInvoice(DynamicObject bill, ExtendedDataEntity dataEntity) {
        log.info("检查发票号必录");

        DynamicObject company = bill.getDynamicObject("company");
        // The primary key is cast to Long, so the company entity must use a Long key.
        Long companyId = (Long) company.getPkValue();
        Boolean invoiceIsMust = ReimburseControlUtils.invoiceIsMust(companyId);
        // The per-company switch is read first; when it is off, none of the bill's rows are
        // examined.
        if (!invoiceIsMust) {
            return ;
        }
        // 是否补充发票
        boolean supplementInvoice = bill.getBoolean("needsuppleinvoice");
        if (supplementInvoice) {
            return;
        }
        // 单据头的没有发票复选框
        Boolean billHeadNoInvoice = bill.getBoolean("noinvoice");
        if (billHeadNoInvoice) {
            return;
        }
        // 检查每笔费用明细的校验
        List<DetailExpenseModel> detailExpenseEntry = getDetailExpenseEntry(bill, dataEntity);
        for (DetailExpenseModel expenseModel : detailExpenseEntry) {
            DynamicObject expenseEntry = expenseModel.getDynamicObject();
            int rowIndex = expenseModel.getRowIndex();
            int parentIndex = expenseModel.getParentIndex();
            boolean amountOk = checkReimAmount(expenseEntry, bill, dataEntity, rowIndex, parentIndex);
            if (!amountOk) {
                continue;
            }
            boolean itemOk = checkItem(expenseEntry, bill, dataEntity, rowIndex, parentIndex);
            if (!itemOk) {
                continue;
            }
            boolean invoiceOk = checkDetailExpenseInvoice(expenseEntry, bill, dataEntity, rowIndex, parentIndex);
            if (!invoiceOk) {
                addErrorMessage(dataEntity, bill, rowIndex, parentIndex);
            }
        }
    }

    protected void checkInvoiceImageTemp(DynamicObject bill, ExtendedDataEntity dataEntity) {
        log.info("检查影像模板");

        DynamicObjectCollection invoiceEntries = bill.getDynamicObjectCollection("invoiceentry");
        // With no invoice rows there is nothing to tie to an image template, so neither the
        // parameter nor the template is looked up.
        if (invoiceEntries.size() <= 0) {
            log.info("发票分录没有发票，不进行校验");
            return;
        }

        DynamicObject company = bill.getDynamicObject("company");
        String mainEntityId = bill.getDataEntityType().getName();
        if (company == null) {
            log.info("申请人公司为空，不进行校验");
            return;
        }
        Long companyId = (Long) company.getPkValue();
        // The template is required only when the company parameter for invoice-cloud imaging is
        // on. A blank configured print template form number then gives one bill-level error.
        boolean isImageTemp = SystemParamterUtil.isMapInvoiceCloudImage(companyId);
        if (isImageTemp) {
            String configPrintTemplateFormId = ImageServiceHelper.getConfigedPrintTplFormNumber(bill, mainEntityId, companyId);
            if (StringUtils.isBlank(configPrintTemplateFormId)) {
                addErrorMessage(dataEntity, ResManager.loadKDString("未设置单据影像模板，请联系管理员设置。", "AbstractCheckInvoiceValidator_0", "fi-er-opplugin"));
            }
        } else {
            log.info("没有集成发票云影像，不进行校验");
        }
    }

    /**
     * 检查发票是否一定要和费用明细关联
     * @param bill
     * @param dataEntity
     */
    protected void checkMustMapInvoice(DynamicObject bill, ExtendedDataEntity dataEntity) {
        log.info("检查发票是否一定要和费用明细关联");
        // This switch comes from a standard config read with no company argument, unlike the
        // company-level parameters used by the other checks. Each string returned by
        // checkUnbindInvoice becomes its own error.
        if (ErStdConfig.getInvoiceMustWithExpense()) {
            List<String> results = InvoiceUtils.checkUnbindInvoice(bill, dataEntity);
            for (String result : results) {
                addErrorMessage(dataEntity, result);
            }
        }
    }

    private void checkInvoiceAmount(DynamicObject bill, ExtendedDataEntity dataEntity) {
        log.info("检查发票金额");

        DynamicObject company = bill.getDynamicObject("company");
        // The subclass's bill type tells checkAmount which bill layout it is reading.
        InvoiceUtils.BillEntityType billType = getEntityType();
        Long companyId = (Long) company.getPkValue();
        // 超额发票不校验
        Boolean mustCheck = SystemParamterUtil.isAmountOverInvoice(companyId);
        // Amounts are checked only when the company does not allow invoices to exceed the amount;
        // every returned string is added as an error.
        if (!mustCheck) {
            List<String> results = InvoiceUtils.checkAmount(bill, billType);
            for (String result : results) {
                addErrorMessage(dataEntity, result);
            }
        }
    }

    private void checkInvoiceTitle(DynamicObject bill, ExtendedDataEntity dataEntity) {
        log.info("检查发票抬头税号");
        // The buyer-side organisation comes from the overridable cost-company field, not from the
        // field the earlier checks use.
        DynamicObject invoiceOrgDO = bill.getDynamicObject(getCostCompanyField());
        List<String> results = InvoiceUtils.checkBuyerNameAndTaxNo(bill, ErCommonUtils.getPk(invoiceOrgDO), invoiceOrgDO, false);
        ErrorLevel level;
        // The check runs first with false as its last argument, and any results are errors. Only
        // when that call returns nothing does the call with true run, and its results are
        // warnings, so one bill never gets both levels from this check.
        if (results.size() > 0) {
            level = ErrorLevel.Error;
        } else {
            level = ErrorLevel.Warning;
            results = InvoiceUtils.checkBuyerNameAndTaxNo(bill, ErCommonUtils.getPk(invoiceOrgDO), invoiceOrgDO, true);
        }

        for (String result : results) {
            addMessage(dataEntity, result, level);
        }
    }

    /**
     * 校验发票和费用币种
     *
     * @param billObject
     * @param dataEntity
     */
    private void checkExpenseItemInvoiceCurrency(DynamicObject billObject, ExtendedDataEntity dataEntity) {

        DynamicObject companyDynamicObj = billObject.getDynamicObject(getCompanyField());
        String checkType = SystemParamterUtil.checkInvoiceCurrencyType(ErCommonUtils.getPk(companyDynamicObj));
        // The parameter has three cases: "0" turns the check off, "2" makes mismatches errors, and
        // any other value, for example "1", makes them warnings.
        if ("0".equals(checkType)) {
            return;
        }

        ErrorLevel errorLevel = "2".equals(checkType) ? ErrorLevel.Error : ErrorLevel.Warning;

        // The chosen level goes unchanged to the subclass's checkDetailCurrency for each row.
        List<DetailExpenseModel> detailExpenseEntry = getDetailExpenseEntry(billObject, dataEntity);
        for (DetailExpenseModel expenseModel : detailExpenseEntry) {
            int rowIndex = expenseModel.getRowIndex();
            int parentIndex = expenseModel.getParentIndex();
            DynamicObject detailExpense = expenseModel.getDynamicObject();
            checkDetailCurrency(detailExpense, billObject, dataEntity, errorLevel, rowIndex, parentIndex);
        }
    }

    /**
     * This default is the field read by the title check; subclasses may point it elsewhere.
     */
    public String getCostCompanyField() {
        return "costcompany";
    }

    /**
     * This is the field whose company decides the currency-check parameter; the other checks still
     * read "company" directly.
     */
    public String getCompanyField() {
        return "company";
    }

    /**
     * Supplies the bill type that checkAmount needs.
     */
    public abstract InvoiceUtils.BillEntityType getEntityType();

    /**
     * 获取费用明细分录
     * 一行就生成对象，需要List
     * @param bill
     * @param dataEntity
     * @return
     */
    public abstract List<DetailExpenseModel> getDetailExpenseEntry(DynamicObject bill, ExtendedDataEntity dataEntity);

    /**
     * 检查行上的金额，可能是子行，可能是主行
     * @param detailExpense
     * @param billObject
     * @param dataEntity
     * @param rowIndex
     * @param parentIndex
     * @return true 需要进行校验
     */
    public abstract boolean checkReimAmount(DynamicObject detailExpense, DynamicObject billObject, ExtendedDataEntity dataEntity, int rowIndex, int parentIndex);

    /**
     * 检查费用项目
     * @param detailExpense
     * @param billObject
     * @param dataEntity
     * @param rowIndex
     * @param parentIndex
     * @return true 需要进行校验
     */
    public abstract boolean checkItem(DynamicObject detailExpense, DynamicObject billObject, ExtendedDataEntity dataEntity, int rowIndex, int parentIndex);

    /**
     * 检查币种
     * @param detailExpense
     * @param billObject
     * @param dataEntity
     * @param errorLevel
     * @param rowIndex
     * @param parentIndex
     */
    public abstract void checkDetailCurrency(DynamicObject detailExpense, DynamicObject billObject, ExtendedDataEntity dataEntity, ErrorLevel errorLevel, int rowIndex, int parentIndex);

    /**
     * 检查费用明细的发票信息
     * @param detailExpense
     * @param billObject
     * @param dataEntity
     * @param rowIndex
     * @param parentIndex
     * @return true 校验通过，不用校验下面
     */
    public abstract boolean checkDetailExpenseInvoice(DynamicObject detailExpense, DynamicObject billObject, ExtendedDataEntity dataEntity, int rowIndex, int parentIndex);

    /**
     * This hook is called by checkNoInvoice for each row that fails the invoice check; the default
     * body adds nothing.
     */
    public void addErrorMessage(ExtendedDataEntity dataEntity, DynamicObject billObject, int rowIndex, int parentIndex) {

    }

    /**
     * This hook is meant to be called from a subclass's checkDetailCurrency; the default body adds
     * nothing.
     */
    public void addCurrencyErrorMessage(ExtendedDataEntity dataEntity, DynamicObject billObject, ErrorLevel errorLevel, int rowIndex, int parentIndex) {

    }
}
