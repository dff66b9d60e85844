/*
 * Adds range validation for every amount field of the bill, including fields inside entry
 * collections at any depth. The runtime sub-entity type is walked recursively. Each amount field
 * gets a scope validator, and amount properties with no data scope are first given a wide default
 * range. Each scope validator shares this validator's context, but it runs only if entities match
 * its entity key. Its error infos and prompt fields are copied into this validator's own result.
 */
package kd.fi.er.validator.amount.control;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.IValidatorHanlder;
import kd.bos.entity.validate.ScopeValidator;
import kd.bos.entity.validate.ValidateContext;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class AmounRangeValidator extends AbstractValidator {

    private static final Log log = LogFactory.getLog(AmounRangeValidator.class);

    /**
     * Upper bound with 13 integer digits and 12 decimals; the same digits with a leading minus
     * form the lower bound.
     */
    private static final String MAX_AMOUNT = "9999999999999.999999999999";

    @Override
    public void validate() {
        long start = System.currentTimeMillis();
        MainEntityType subMainType = validateContext.getSubEntityType(); // 这个是数据运行时的实体类型，包含了最新的字段
        List<AbstractValidator> requiredValidators = buildFieldDefaultValidators(subMainType);
        for (AbstractValidator v : requiredValidators) {
            // The sub-validator must be wired before its entities are checked, because its data
            // entities are set only inside this helper.
            setValidateContext(getValidateContext(), v);
            // A validator whose entity key matched no entities is skipped instead of run on
            // nothing.
            if ((v.getDataEntities() == null) || (v.getDataEntities().length == 0)) {
                continue;
            }
            v.validate();
            ValidateResult res = v.getValidateResult();
            if (!res.isSuccess()) {
                for (OperateErrorInfo operateInfo : res.getAllErrorInfo()) {
                    this.validateResult.addErrorInfo(operateInfo);
                }
                // Prompt fields are merged after the error infos, and the sub-validator's set is
                // cleared only after this merge.
                this.validateResult.addPromptField(res.getPromptField());
                res.getPromptField().clear();
            }
        }
    }

    /**
     * Order matters: context and entity set come first, then configuration, and only a validator
     * with a non-blank key and matching entities gets its data entities and initialize() call.
     * Otherwise it keeps no entities, and the caller skips it.
     */
    static void setValidateContext(ValidateContext validateContext, AbstractValidator validator) {
        ExtendedDataEntitySet entitySet = validateContext.getExtendedDataEntitySet();
        validator.setValidateContext(validateContext);
        validator.setExtendedDataEntitySet(entitySet);
        validator.initializeConfiguration();
        if (StringUtils.isBlank(validator.getEntityKey())) {
            return;
        }
        // The key was set to the owning type's name, so a validator built for an entry field finds
        // that entry's rows, not the header.
        ExtendedDataEntity[] array = entitySet.FindByEntityKey(validator.getEntityKey());
        if ((array == null) || (array.length == 0)) {
            return;
        }
        validator.setDataEntities(array);
        validator.initialize();
    }

    /**
     * Returns one scope validator per amount-compared property of this type, followed by those of
     * its nested entry types.
     */
    private List<AbstractValidator> buildFieldDefaultValidators(IDataEntityType entityType) {
        List<AbstractValidator> defaultValidators = new ArrayList<>();
        for (IDataEntityProperty prop : entityType.getProperties()) {
            if ((prop instanceof IValidatorHanlder)) {
                IValidatorHanlder validatorHanlder = (IValidatorHanlder) prop;
                if ((validatorHanlder.getCompareProp() instanceof AmountProp)) {
                    AmountProp amountProp = (AmountProp) validatorHanlder.getCompareProp();
                    // This changes the property object itself, so after the first run the scope is
                    // no longer blank and the defaults are not set again.
                    if (null == amountProp.getDataScope() || amountProp.getDataScope().trim().isEmpty()) {
                        amountProp.setMax(new BigDecimal(MAX_AMOUNT));
                        amountProp.setMin(new BigDecimal("-" + MAX_AMOUNT));
                        // Closed interval, so both the maximum and its negative are accepted
                        // values.
                        amountProp.setDataScope("[-" + MAX_AMOUNT + "," + MAX_AMOUNT + "]");
                    }

                    ScopeValidator scopeValidator =
                            new ScopeValidator(validatorHanlder.getCompareProp(), prop.getName(), "");
                    scopeValidator.setEntityKey(entityType.getName());
                    scopeValidator.setOperateKey(this.validateContext.getOperateKey());
                    scopeValidator.setOperateType(this.validateContext.getOperateType());
                    scopeValidator.setOperationName(this.validateContext.getOperateName());
                    // The validation setting and the error level come from this validator, so the
                    // scope errors match its severity.
                    scopeValidator.setValidation(this.getValidation());
                    scopeValidator.setErrorLevel(this.getErrorLevl());
                    defaultValidators.add(scopeValidator);
                }
            }
            // This check is separate from the amount check above, so a property is tested for
            // both, and entry types are walked recursively.
            if ((prop instanceof EntryProp)) {
                ICollectionProperty collectionProp = (ICollectionProperty) prop;
                IDataEntityType refItemType = collectionProp.getItemType();
                defaultValidators.addAll(buildFieldDefaultValidators(refItemType));
            }
        }
        return defaultValidators;
    }

}
