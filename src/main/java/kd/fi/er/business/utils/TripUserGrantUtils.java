/*
 * Pushes granted users to trip service providers through TripSupplierServer.syncUser, once for
 * each user and provider pair named in a grant.
 */
package kd.fi.er.business.utils;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import tripsupplier.TripSupplierServer;

/**
 * 差旅人员授权
 */
public class TripUserGrantUtils {

    /**
     * 授权人员同步到所授权的每个服务商；servers、userNo 不为空时只同步该服务商、该人员
     */
    public static void syncData(List<DynamicObject> grants, String servers, String userNo) {
        for (DynamicObject grant : grants) {
            String grantUserNo = grant.getString("grantuserno");
            // A null userNo means every grant is processed.
            if (userNo != null && !userNo.equals(grantUserNo)) {
                continue;
            }
            for (String server : grant.getString("grantservers").split(",")) {
                // Empty segments of the comma list are skipped; e.g. "a,,b" with null servers
                // syncs a and b.
                if (!server.isEmpty() && (servers == null || servers.equals(server))) {
                    TripSupplierServer.syncUser(server, grantUserNo);
                }
            }
        }
    }
}
