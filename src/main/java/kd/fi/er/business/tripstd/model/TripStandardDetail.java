/*
 * Value object whose equals and hashCode both use currency, trip area and standard type, so
 * matching details collapse to one entry in hash sets and maps.
 */
package kd.fi.er.business.tripstd.model;

import java.util.Objects;

/**
 * 差旅标准分录：出差地域、标准类型、币种相同即相同
 */
public class TripStandardDetail {

    private String currency;
    private String tripArea;
    private String tripstandardtype;

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public void setTripArea(String tripArea) {
        this.tripArea = tripArea;
    }

    public void setTripstandardtype(String tripstandardtype) {
        this.tripstandardtype = tripstandardtype;
    }

    @Override
    public boolean equals(Object o) {
        // instanceof rejects null and also accepts subclasses.
        if (!(o instanceof TripStandardDetail)) {
            return false;
        }
        TripStandardDetail other = (TripStandardDetail) o;
        // Objects.equals treats two null fields as equal.
        return Objects.equals(currency, other.currency) && Objects.equals(tripArea, other.tripArea)
                && Objects.equals(tripstandardtype, other.tripstandardtype);
    }

    @Override
    public int hashCode() {
        // Changing a field after the object has been put in a hash set or map changes this hash.
        return Objects.hash(currency, tripArea, tripstandardtype);
    }
}
