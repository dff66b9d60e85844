/*
 * Collects linked row ids; the LinkedHashSet drops repeats, keeps insertion order and is filled
 * through its getter.
 */
package kd.fi.er.common.invoice.model;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * 主视角一行所关联的另一视角各行内码
 */
public class InvoiceRelation {

    private final Set<Long> otherViewIds = new LinkedHashSet<>();

    public Set<Long> getOtherViewIds() {
        return otherViewIds;
    }
}
