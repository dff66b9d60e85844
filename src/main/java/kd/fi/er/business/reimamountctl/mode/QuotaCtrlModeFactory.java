/*
 * Maps an expense item's control type to a mode: "1" counts by reimburser, "2" by control
 * department, and anything else, null included, gives null, which callers must check.
 */
package kd.fi.er.business.reimamountctl.mode;

import kd.fi.er.business.reimamountctl.model.QuotaAmountBO;

/** 按费用项目的额度控制类型取控制模式，无额度控制时为 null */
public class QuotaCtrlModeFactory {

    public static QuotaCtrlMode getQuotaCtrlMode(QuotaAmountBO bo) {
        if ("1".equals(bo.getCtlType())) {
            return new QuotaCtrlMode("reimburser");
        }
        if ("2".equals(bo.getCtlType())) {
            return new QuotaCtrlMode("reimctldept");
        }
        return null;
    }
}
