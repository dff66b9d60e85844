/*
 * Prepares payee records before they are saved. A record flagged as default has the other defaults
 * of the same payer cleared through PayeeServiceHelper. The name comes from the linked payer for
 * employees and from outpayer otherwise. The account is stripped of whitespace and split into two
 * derived account fields. A bank logo and background image are then looked up from a
 * three-character prefix of the bank number, with the otherBankNumForFinorg code used when no
 * image is found. An employee record without a payer cancels the operation.
 */
package kd.fi.er.opplugin.web;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.servicehelper.PayeeServiceHelper;

/**
 * @description 收款人单据保存前，若为默认收款人，则抹掉其他默认收款人
 */

public class PayeeSaveOp extends AbstractOperationServicePlugIn {

	public static final String otherBankNumForFinorg = "JRJG00019"; // 其他银行的编码

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		List<String> fieldKeys = e.getFieldKeys();

		fieldKeys.add("createorg");
		fieldKeys.add("currency");
	}

	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
		super.beforeExecuteOperationTransaction(e);
		DynamicObject[] dos = e.getDataEntities();
		for (DynamicObject d : dos) {
			CommonServiceHelper.getCurrentUserID();

			// The cast unboxes the isdefault value to a primitive boolean.
			boolean isdefault = (boolean) d.get("isdefault");
			if (isdefault) {
				Long payerId = d.getLong("payer_id");
				PayeeServiceHelper.changeIsDefaultPayers(payerId, d.getPkValue());
			}

			// When the payee is an employee and no payer is set, the operation is cancelled and
			// the method returns at once. Records later in the array are left unprocessed.
			if (d.getBoolean("isemployee")) {
				DynamicObject payer = (DynamicObject) d.get("payer");
				if(null == payer){
					e.setCancel(true);
					e.setCancelMessage(ResManager.loadKDString("请填写收款人。", "PayeeSaveOp_2", "fi-er-opplugin", new Object[0]));
					return;
				}
				d.set("name", payer.get("name"));
			} else {
				d.set("name", d.get("outpayer"));
			}

			// 保证对外支付方名称和收款人名称保持一致
			if (d.get("name") != null && d.get("outpayer") != null
					&& StringUtils.isNotBlank(d.getString("name"))
					&& StringUtils.isNotBlank(d.getString("outpayer"))
					&& !d.getString("name").equalsIgnoreCase(d.getString("outpayer")))
				d.set("outpayer", d.get("name"));

			// 收款账号保存时去空格
			String payeraccount = d.getString("payeraccount");
			// Spaces are removed before the 80-character cut, so the limit counts only the
			// remaining characters.
			payeraccount = payeraccount.replaceAll(" ", "");
			if (payeraccount.length() > 80) {
				payeraccount = payeraccount.substring(0, 80);
			}
			// Tabs, line breaks and other whitespace are removed after the cut, so the stored
			// value can end up shorter than 80.
			payeraccount = payeraccount.replaceAll("\\s","");   // 过滤掉不可见的空白字符

			// The cleaned account is passed to PayeeServiceHelper, which returns the values for
			// payeraccount01 and payeraccount02.
			Map<String, String> ret = PayeeServiceHelper.getAllTypePayerAccount(payeraccount);
			d.set("payeraccount", payeraccount);
			d.set("payeraccount01", ret.get("payeraccount01"));
			d.set("payeraccount02", ret.get("payeraccount02"));

			String logo = null;
			String backgroundimg = null;
			DynamicObject payerbank = d.getDynamicObject("payerbank");
			String bankNumForFinorg = null;
			if(payerbank!=null) {
				String bankNumber = payerbank.getString("number");
				// A prefix is taken only when the number has more than four characters. For
				// example, "10200123" gives "102". Shorter or missing numbers pass null to the
				// lookup.
				if(bankNumber!=null && bankNumber.length() >4) {
					bankNumForFinorg = bankNumber.substring(0,3);
				}
			}
			// 按银行编码获取图标
			Map<String, String> map = PayeeServiceHelper.getPayerBankPicUrl(bankNumForFinorg);
			if(map.size() > 0 ){
				logo = map.get("logo");
				backgroundimg = map.get("backgroundimg");
			}
			// 没有返回则使用其他银行图标
			if(map.size() == 0 || logo == null || backgroundimg == null) {
				map = PayeeServiceHelper.getPayerBankPicUrl(otherBankNumForFinorg);
				logo = map.get("logo");
				backgroundimg = map.get("backgroundimg");
			}

			// Each field is overwritten only when a value was found, so an existing logo or
			// background is otherwise kept.
			if(logo != null)
				d.set("banklogo", logo);
			if(backgroundimg != null)
				d.set("backgroundimg", backgroundimg);
		}
	}
}
