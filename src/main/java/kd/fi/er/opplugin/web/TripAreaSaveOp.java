/*
 * Attaches TripAreaSaveValidator to the save operation and supplies the month and day fields of
 * the start and end of the area's period.
 */
package kd.fi.er.opplugin.web;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.fi.er.validator.TripAreaSaveValidator;

/**
 * @description 出差地新增校验规则
 *
 **/
public class TripAreaSaveOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // setFieldKeys replaces the platform's list rather than appending to it, so this hook
        // requests exactly these four keys.
        List<String> fieldList = new ArrayList<>();
        fieldList.add("startmonth");
        fieldList.add("startday");
        fieldList.add("endmonth");
        fieldList.add("endday");
        e.setFieldKeys(fieldList);
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new TripAreaSaveValidator());
    }
}
