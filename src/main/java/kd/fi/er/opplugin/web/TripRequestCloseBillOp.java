/*
 * Handles the close operation for a trip request bill. It has the platform load the form id, bill
 * number, applier and loan flag onto each bill, then registers TripRequestCloseBillValidator so
 * its checks run before the close goes ahead.
 */
package kd.fi.er.opplugin.web;

import java.util.List;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.validator.TripRequestCloseBillValidator;

/**
 * @Description 商旅关闭单据
 */
public class TripRequestCloseBillOp extends AbstractOperationServicePlugIn
{

	private static final Log		logger	= LogFactory.getLog(TripRequestCloseBillOp.class);

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e)
	{
		super.onPreparePropertys(e);
		List<String> fieldKeys = e.getFieldKeys();
		fieldKeys.add("formid");
		fieldKeys.add("billno");
		fieldKeys.add("applier");
		fieldKeys.add("isloan");
	}

	@Override
	public void onAddValidators(AddValidatorsEventArgs e)
	{
		super.onAddValidators(e);
		// Each call creates a new validator, so no validator state carries over from one operation
		// to the next.
		e.addValidator(new TripRequestCloseBillValidator());
	}

}
