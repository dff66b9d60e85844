/*
 * Validator that reports required attachments missing from a bill. The required names come from
 * the fee-standard settings of the bill's bizitem. The attachments checked are those carried in
 * the operation option under AttachmentPanel plus those stored for the bill in its
 * attachmentpanel. All required names that no attachment satisfies go into one message for that
 * bill.
 */
package kd.fi.er.validator;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.fi.er.business.amount.control.feestandard.FeeStandardHelper;
import kd.fi.er.business.utils.ErCommonUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * description:必填附件校验器
 *
 */
public class AttachmentSubmitValidator extends AbstractValidator {

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();

        if (dataEntities.length == 0) {
            return;
        }

        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject bill = (DynamicObject) dataEntity.getDataEntity();
            Long bizitem = ErCommonUtils.getPk(bill.get("bizitem"));
            // Bills with no bizitem, or a key of 0, have no required attachments and are skipped.
            if (bizitem == null || bizitem.equals(0L)) {
                continue;
            }

            Map<String, String> attachmentNames = FeeStandardHelper.getAttachmentCheckName(bizitem);
            if (attachmentNames == null || attachmentNames.size() == 0) {
                continue;
            }

            // Only the map values are used as required names; the keys are ignored.
            Set<String> attas = Sets.newHashSetWithExpectedSize(attachmentNames.size());
            for (Map.Entry<String, String> entry : attachmentNames.entrySet()) {
                attas.add(entry.getValue());
            }

            OperateOption option = this.getOption();
            List<Map<String, Object>> attachents = new ArrayList<>(10);
            if (option.containsVariable("AttachmentPanel")) {
                // The JSON is read as AttachmentInfo, then attachmentpanel, then a list of
                // attachment maps, so attachments in the request count alongside stored ones.
                String attaJson = (String) option.getVariableValue("AttachmentPanel");

                Map jsonMap = SerializationUtils.fromJsonString(attaJson, Map.class);
                Map<String, Object> attachmentInfo = (Map<String, Object>) jsonMap.get("AttachmentInfo");
                List<Map<String, Object>> list = (List<Map<String, Object>>) attachmentInfo.get("attachmentpanel");

                if (list != null && list.size() > 0) {
                    attachents.addAll(list);
                }
            }

            List<Map<String, Object>> attachmentList = AttachmentServiceHelper.getAttachments(
                    bill.getDynamicObjectType().getName(), bill.getPkValue(), "attachmentpanel");
            attachents.addAll(attachmentList);

            Set<String> containFile = Sets.newHashSetWithExpectedSize(4);
            for (Map<String, Object> attachment : attachents) {
                String originName = (String) attachment.get("name");
                if (StringUtils.isNotBlank(originName)) {
                    // Only the part before the first dot is compared, so "hotel.invoice.pdf"
                    // becomes "hotel"; a name with no dot is used whole.
                    String name = originName.split("\\.")[0];

                    for (String attaName : attas) {
                        // A required name counts as supplied when FeeStandardHelper.check returns
                        // false for it against this attachment name; one such attachment is
                        // enough.
                        if (!FeeStandardHelper.check(attaName, name)) {
                            containFile.add(attaName);
                        }
                    }
                }
            }

            attas.removeAll(containFile);

            if (attas.size() > 0) {
                String msg = ResManager.loadKDString("当前单据缺少%1$s附件，请上传附件。", "AttachmentSubmitValidator_0", 
                    "fi-er-opplugin", new Object[0]);
                List<String> list = new ArrayList<>(attas.size());
                // Each missing name is quoted and joined by commas. For example, missing Hotel and
                // Ticket give "Hotel","Ticket" in place of %1$s. The order follows the hash set
                // and is not fixed.
                attas.forEach(attaItem -> list.add("\"" + attaItem + "\""));
                msg = String.format(msg, String.join(",", list.toArray(new String[0])));
                addErrorMessage(dataEntity, msg);
            }
        }
    }
}
