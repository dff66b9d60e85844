/*
 * Checks the header of an imported row that links an expense item to a fund-flow item. It
 * requires, in order, a leaf enabled expense item, an enabled fund-flow item, and a create
 * organization found in the org structure whose view number is "01". The first failure logs a
 * message against the bill's start index and returns false. Expense and account entries are
 * accepted without any checks.
 */
package kd.fi.er.opplugin.daily.web.importplugin.importdatahandle.importdatahandleimpl;

import com.alibaba.fastjson.JSONObject;

import java.util.Iterator;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.opplugin.daily.web.importplugin.importdatahandle.ErBillImportDataHandle;

/**
 * 关联费用与资金用途关系数据导入类型处理类
 */
public class RelExpenseFundflowHandle implements ErBillImportDataHandle {

    @Override
    public boolean handleHeadData(ImportBillData data, Iterator<ImportBillData> iterator, ImportLogger logger) {
        //单据头数据
        Map<String, Object> dataMap = data.getData();
        //费用项目
        JSONObject expenseitem = (JSONObject) dataMap.get("expenseitem");
        // A JSON object without a number counts the same as a missing field.
        if (expenseitem == null || expenseitem.get("number") == null) {
            fail(data.getStartIndex(), iterator, logger, ResManager.loadKDString("费用项目不能为空。", "RelExpenseFundflowHandle_1", "fi-er-opplugin"));
            return false;
        }
        //费用项目为叶子节点且启用
        String number = expenseitem.getString("number");
        // Number, enabled and leaf must all match in one query, so a disabled item is also
        // reported as not a leaf or not existing.
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache("er_expenseitemedit", "enable,isleaf", new QFilter[]{new QFilter("number", "=", number), new QFilter("enable", "=", true), new QFilter("isleaf", "=", true)});
        if (dynamicObject == null) {
            fail(data.getStartIndex(), iterator, logger, String.format(ResManager.loadKDString("编码为“%1$s”的费用项目不是叶子节点或不存在。", "RelExpenseFundflowHandle_2", "fi-er-opplugin"), number));
            return false;
        }

        //资金用途
        JSONObject fundflowitemJs = (JSONObject) dataMap.get("fundflowitem");
        if (fundflowitemJs == null || fundflowitemJs.get("number") == null) {
            fail(data.getStartIndex(), iterator, logger, ResManager.loadKDString("资金用途不能为空。", "RelExpenseFundflowHandle_3", "fi-er-opplugin"));
            return false;
        }
        //资金用途存在且启用
        DynamicObject fundflowitem = BusinessDataServiceHelper.loadSingleFromCache("cas_fundflowitem", "number", new QFilter[]{new QFilter("number", "=", fundflowitemJs.get("number")), new QFilter("enable", "=", true)});
        if (fundflowitem == null) {
            fail(data.getStartIndex(), iterator, logger, String.format(ResManager.loadKDString("编码为“%1$s”的资金用途不存在。", "RelExpenseFundflowHandle_4", "fi-er-opplugin"), fundflowitemJs.get("number")));
            return false;
        }

        //创建组织
        JSONObject createorgJS = (JSONObject) dataMap.get("createorg");
        if (createorgJS == null || createorgJS.get("number") == null) {
            fail(data.getStartIndex(), iterator, logger, ResManager.loadKDString("创建组织不能为空。", "RelExpenseFundflowHandle_5", "fi-er-opplugin"));
            return false;
        }
        //行政组织视图
        DynamicObject createorg = BusinessDataServiceHelper.loadSingleFromCache("bos_org_structure", "number", new QFilter[]{new QFilter("org.number", "=", createorgJS.get("number")), new QFilter("view.number", "=", "01")});
        if (createorg == null) {
            fail(data.getStartIndex(), iterator, logger, String.format(ResManager.loadKDString("编码为“%1$s”的创建组织不存在。", "RelExpenseFundflowHandle_6", "fi-er-opplugin"), createorgJS.get("number")));
            return false;
        }

        return true;
    }

    /**
     * No entry validation applies to this import type; every row is accepted.
     */
    @Override
    public boolean handleExpenseEntry(ImportBillData data, Iterator<ImportBillData> iterator, ImportLogger logger) {
        return true;
    }

    /**
     * Account entries are likewise accepted without checks.
     */
    @Override
    public boolean handleAccountEntry(ImportBillData data, Iterator<ImportBillData> iterator, ImportLogger logger) {
        return true;
    }


}
