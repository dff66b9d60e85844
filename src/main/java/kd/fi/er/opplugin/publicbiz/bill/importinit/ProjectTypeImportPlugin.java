/*
 * Checks each imported project-type row before the batch save. The row's first expense entry must
 * name an expense item, and if an enabled item with that number exists, it must be a leaf. Rows
 * that fail are logged at their start index, marked failed and removed through the list iterator,
 * so only passing rows reach super.save.
 */
package kd.fi.er.opplugin.publicbiz.bill.importinit;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.ListIterator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * @description: 项目类型维护-导入项目类型新增校验项目类型费用项目是非叶子节点不允许导入
 */
public class ProjectTypeImportPlugin extends BatchImportPlugin {

    @Override
    protected ApiResult save(List<ImportBillData> rowdatas, ImportLogger logger) {
        // Removing rows through this iterator requires rowdatas to support remove.
        ListIterator<ImportBillData> iterator = rowdatas.listIterator();
        while(iterator.hasNext()) {
            ImportBillData data=iterator.next();
            String validMsg = this.validBillData(data);
            if(StringUtils.isNotBlank(validMsg)) {
                logger.log(data.getStartIndex(), validMsg).fail();
                iterator.remove();
            }
        }
        return super.save(rowdatas, logger);
    }

    /**
     * Returns an error message for a rejected row, or null when the row passes.
     */
    private String validBillData(ImportBillData data){
        JSONArray entryentity=data.getData().getJSONArray("entryentity");
        // A missing or empty entry list, or a null first entry, passes with no check; only index 0
        // is inspected.
        if(entryentity != null && !entryentity.isEmpty()) {
            JSONObject entry = (JSONObject)entryentity.get(0);
            if (entry!=null){
                JSONObject expenseItem = entry.getJSONObject("expenseitem");
                if (expenseItem == null) {
                    return ResManager.loadKDString("费用项目不能为空。", "ProjectTypeImportPlugin_1", "fi-er-opplugin", new Object[0]);
                }
                String expenseItemNumber = expenseItem.getString("number");
                QFilter qfNumber = new QFilter("number", "=", expenseItemNumber);
                QFilter qfEnable = new QFilter("enable", "=", true);
                //查询该编码的费用项目是非叶子节点不允许导入
                DynamicObject expenseItemDO = QueryServiceHelper.queryOne("er_expenseitemedit", "isleaf",
                        new QFilter[]{qfNumber, qfEnable});
                if(expenseItemDO != null && Boolean.FALSE.equals(expenseItemDO.getBoolean("isleaf"))) {
                    return String.format(ResManager.loadKDString("编码为%s的费用项目不是叶子节点。", "ProjectTypeImportPlugin_0", "fi-er-opplugin", new Object[0]), expenseItemNumber);
                }
            }
        }
        return null;
    }

}
