/*
 * Batch import of invoice history rows. save runs validate on every row, logs and drops each row
 * that returns a message, counts it as failed, and passes the remaining rows to the parent save.
 * validate returns an empty string for a good row and stops at the first failed check with a
 * localized message. Along the way it changes the row itself: it sets the currency from the
 * matching bill, sets count to 1, and truncates long text fields, so these values are what the
 * parent save stores.
 */
package kd.fi.er.opplugin.invoicecloud.excel;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.lang3.StringUtils;

public class InvoiceHistoryInfoImportPlugin extends BatchImportPlugin {

    @Override
    public ApiResult save(List<ImportBillData> rowDatas, ImportLogger logger) {
        Map<String, Object> option = this.ctx.getOption();
        Iterator<ImportBillData> iterator = rowDatas.iterator();
        while (iterator.hasNext()) {
            ImportBillData rowData = iterator.next();
            String errMsg = validate(rowData, option);
            if (StringUtils.isNotEmpty(errMsg)) {
              logger.log(rowData.getStartIndex(), errMsg);
              logger.fail();
              // Removing through the iterator rather than the list lets the loop drop rows while
              // it walks them without a ConcurrentModificationException.
              iterator.remove();
            }
        }
        return super.save(rowDatas, logger);
    }

    private String validate(ImportBillData billData, Map<String, Object> option) {
      JSONObject data = billData.getData();
      if (data == null) {
        // A row without data counts as valid and is kept.
        return "";
      }
      // A missing invoicedate becomes "null", which fails the date check and returns a message.
      if (!validDate(String.valueOf(data.get("invoicedate")))) {
        return ResManager.loadKDString("日期格式不正确;", "InvoiceHistoryInfoImportPlugin_0", "fi-er-opplugin");
      }

      Object billno = data.get("billno");
      String billType = (String) data.get("billtype");
      QFilter billnoFilter = new QFilter("billno", "=", billno);
      // The billtype cell names the entity to query, so the bill number is looked up in that bill
      // type; only the first match's currency is used.
      DynamicObjectCollection billColl = QueryServiceHelper.query(billType, "id,currency", new QFilter[] {billnoFilter});
      if (billColl.size() == 0) {
        return ResManager.loadKDString("单据编号不存在;", "InvoiceHistoryInfoImportPlugin_1", "fi-er-opplugin");
      }
      //为币别赋值
      Object currency = ((DynamicObject) billColl.get(0)).get("currency");
      data.put("currency.id", currency);

      //导入份数默认赋值为1
      data.put("count", 1);

      // A missing tax rate defaults to -1, which passes the integer check and then fails the range
      // check. For example 13 passes, while 13.5 fails because its intValue 13 differs from 13.5.
      // A non-numeric value throws NumberFormatException instead of returning a message.
      Object rawTaxRate = data.getOrDefault("taxrate_invoice", "-1");
      Double taxrate_invoice = Double.parseDouble(rawTaxRate.toString());
      if (taxrate_invoice.intValue() != taxrate_invoice.doubleValue()) {
        return ResManager.loadKDString("税率是范围[0,100]的整数;", "InvoiceHistoryInfoImportPlugin_2", "fi-er-opplugin");
      }
      if (taxrate_invoice < 0 || taxrate_invoice > 100) {
        return ResManager.loadKDString("税率范围[0,100],当前税率不合法;", "InvoiceHistoryInfoImportPlugin_3", "fi-er-opplugin");
      }
      String importType = (String) option.get("importtype");
      String invoicetype = (String) data.get("invoicetype");

      // Rows whose invoicetype is one of these codes must carry both an invoice code and number,
      // and on new imports must be unique.
      List<String> invoiceTypes = Lists.newArrayList("4", "1", "3", "5", "15");
      boolean valueAddInvoice = invoiceTypes.contains(invoicetype);

      // Missing keys give empty strings, so only a value stored as null reaches the null checks
      // below.
      String invoicecode = (String) data.getOrDefault("invoicecode", "");
      String invoiceno = (String) data.getOrDefault("invoiceno", "");
      // Only new imports check uniqueness: an existing er_invoiceinforptbill with the same code,
      // number and bill number rejects the row.
      if (valueAddInvoice && "new".equals(importType)) {
        QFilter invoicecodeFilter = new QFilter("invoicecode", "=", invoicecode);
        QFilter invoicenoFilter = new QFilter("invoiceno", "=", invoiceno);
        DynamicObject invoiceInfo = QueryServiceHelper.queryOne("er_invoiceinforptbill", "id", new QFilter[] {invoicecodeFilter, invoicenoFilter, billnoFilter});
        if (invoiceInfo != null) {
          return ResManager.loadKDString("唯一性校验失败：发票号码+发票代码+单据编号;", "InvoiceHistoryInfoImportPlugin_4", "fi-er-opplugin");
        }
      }
      if (valueAddInvoice && (StringUtils.isBlank(invoicecode) || StringUtils.isBlank(invoiceno))) {
        return ResManager.loadKDString("发票代码和发票号码必须填写;", "InvoiceHistoryInfoImportPlugin_5", "fi-er-opplugin");
      }
      // The 12-character limits on code and number apply to every invoice type, not only the
      // listed ones.
      if (invoicecode != null && invoicecode.length() > 12) {
        return ResManager.loadKDString("发票代码超长，长度最多12;", "InvoiceHistoryInfoImportPlugin_6", "fi-er-opplugin");
      }

      if (invoiceno != null && invoiceno.length() > 12) {
        return ResManager.loadKDString("发票号码超长，长度最多12;", "InvoiceHistoryInfoImportPlugin_7", "fi-er-opplugin");
      }

      // Long text fields are cut rather than rejected; for example a 150-character goodsname keeps
      // its first 100 characters.
      subStr(data, "goodsname", 100);
      subStr(data, "buyerorgname", 255);
      subStr(data, "makeoutcompname", 255);
      subStr(data, "passengername", 80);
      return "";
    }

    /**
     * A missing key gives an empty string and a null value is left as is, so only a present string
     * longer than length is rewritten in place.
     */
    private void subStr(Map<String, Object> data, String prop, int length) {
        String value = (String) data.getOrDefault(prop, "");
        if (value == null) {
          return;
        }
        if (value.length() > length) {
          data.put(prop, value.substring(0, length));
        }
    }


    /**
     * Returns true when the text parses as a strict yyyy-MM-dd date; parse(String) needs only a
     * valid leading date, so text after it is still accepted.
     */
    public static boolean validDate(String dateStr) {
        boolean convertSuccess = true;
        // 指定日期格式为四位年-两位月份-两位日期，注意yyyy-MM-dd区分大小写；
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        try {
            // 设置lenient为false.
            // 否则SimpleDateFormat会比较宽松地验证日期，比如2007/02/29会被接受，并转换成2007/03/01
            format.setLenient(false);
            format.parse(dateStr);
        } catch (ParseException e) {
            // 解析失败说明日期格式不对
            convertSuccess = false;
        }
        return convertSuccess;
    }
}
