/*
 * After each operation's transaction ends, asks TripCommonUtil whether a usable trip service
 * provider exists. It stores the answer as the string "true" or "false" in the application cache
 * under trip_flag_isEnableServer and logs it.
 */
package kd.fi.er.opplugin.trip.base;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.utils.ErCommonUtils;

public class ErBizInfoUpdateCacheOp extends AbstractOperationServicePlugIn {

	private static final Log logger = LogFactory.getLog(ErBizInfoUpdateCacheOp.class);

	@Override
	public void endOperationTransaction(EndOperationTransactionArgs e) {
		super.endOperationTransaction(e);
		Boolean isHaveEnableServer = TripCommonUtil.reqBookIsEnableServer(Boolean.FALSE);
		String enableKey = "trip_flag_isEnableServer";

		ErCommonUtils.putKeyValueToAppCache(enableKey,isHaveEnableServer.toString());
		logger.info("是否存在可用的服务商：" + isHaveEnableServer);
	}
}
