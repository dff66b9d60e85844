/*
 * Checks and fills in each imported invoice cloud configuration row before it is saved. The row's
 * org number must match a bos_org record, or the row is rejected. Any existing
 * er_kdinvoicecloudcfg for that org decides the outcome by import type: new fails when one exists,
 * override fails when none exists, and a found config's id is copied into the row. A blank Excel
 * tax number is filled from the existing config, else from the org. The row is enabled only if a
 * tax number ends up present. Returning false rejects the row with the message added to
 * importlogs.
 */
package kd.fi.er.opplugin.invoicecloud.excel;

import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.IImportPlugin;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 发票云配置导入解析类
 */
public class InvoiceCloudCfgImportPlugin implements IImportPlugin {

    private static final Log log = LogFactory.getLog(InvoiceCloudCfgImportPlugin.class);
    /**
     * Values of the importtype option compared below.
     */
    public static final String NEW = "new";
    public static final String OVERRIDE = "override";
    public static final String OVERRIDE_NEW = "overridenew";

    @Override
    public boolean beforeImportData(Map<String, Object> data, Map<String, Object> option, List<ImportLogger.ImportLog> importlogs) {
        log.info("导入发票云配置数据:" + data);
        String importType = (String)option.get("importtype");
        JSONObject jsonObject = new JSONObject(data);
        String orgNumber = jsonObject.getJSONObject("org").getString("number");

        // The org's ftaxregnum is fetched here as the last fallback for the tax number.
        DynamicObject org = QueryServiceHelper.queryOne("bos_org", "id,number,ftaxregnum",  new QFilter[]{QFilter.of("number=?", new Object[]{orgNumber})});
        if (org == null) {
            log.info("系统中不存编号为:" + orgNumber +"的组织");
            importlogs.add(new ImportLogger.ImportLog("公司编码" + orgNumber + "，组织编码不正确，导入失败"));
            return false;
        }

        //如果已存在配置需要获取配置的id和纳税人识别号用于更新
        DynamicObject cfg = QueryServiceHelper.queryOne("er_kdinvoicecloudcfg", "id,taxregnum",  new QFilter[]{QFilter.of("org.number=?", new Object[]{orgNumber})});
        //如果从excel中获取的纳税人识别号为空, 取系统中的值, 系统中也没有则取组织的 ftaxregnum; 如果excel中有取excel的
        String taxRegNumFromExcel = jsonObject.getString("taxregnum");
        if (StringUtils.isBlank(taxRegNumFromExcel)) {
            if (cfg != null) {
                data.put("taxregnum", cfg.getString("taxregnum"));
            } else {
                data.put("taxregnum", org.getString("ftaxregnum"));
            }
        }

        //按新增导入时，从系统中查询该公司的配置是否已存在，存在则导入失败
        if (StringUtils.equals(importType, NEW) && cfg != null) {
            importlogs.add(new ImportLogger.ImportLog("新增失败, 因为公司编码为:" + orgNumber + "的发票云配置数据已存在"));
            return false;
        }

        // Putting the existing id into the row makes the import update that config rather than add
        // one; this happens for override and overridenew alike, while overridenew with no existing
        // config passes through without an id.
        if (cfg != null) {
            data.put("id", cfg.getLong("id"));
        } else if (StringUtils.equals(importType, OVERRIDE) && cfg == null) {
            importlogs.add(new ImportLogger.ImportLog("覆盖失败, 因为公司编码为:" + orgNumber + "的发票云配置数据不存在, 请选择新增或覆盖新增导入方式"));
            return false;
        }

        // Reads from data, not the Excel value, so the fallback filled in above counts; a row with
        // no tax number anywhere is still imported but disabled, with a warning logged.
        Object taxRegNum = data.get("taxregnum");
        if (taxRegNum == null || StringUtils.isBlank(taxRegNum.toString())) {
            log.info("公司编码" + orgNumber + ", 需在【发票云配置】补齐税号;");
            importlogs.add(new ImportLogger.ImportLog("公司编码" + orgNumber + ", 需在【发票云配置】补齐税号;"));
            data.put("enable", Boolean.FALSE);
        } else {
            data.put("enable", Boolean.TRUE);
        }
        return true;
    }
}
