// Stand-in for the product SDK's extension point that may replace the checks when a trip request is closed.
package kd.sdk.fi.er.extpoint.trip;

import kd.bos.dataentity.entity.DynamicObject;

public interface ITripCheckReqBillCloseService {

    Boolean checkReqBillClose(DynamicObject bill, String operateKey);
}
