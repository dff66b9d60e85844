/*
 * Fills the trip part of a pool record as entries of the inherited ordered field map: flight or
 * train numbers, seat grade, boarding and leaving times, cities, provinces and passenger details.
 */
package kd.fi.er.common.model.invoice.pool;

import java.util.Date;

/**
 * 账单池的行程信息（字段名到值）
 */
public class PoolTravelModel extends PoolModel {

    public void setFlightTrainNums(String value) {
        set("flighttrainnums", value);
    }

    public void setSeatGrade(String value) {
        set("seatgrade", value);
    }

    /**
     * Boarding and leaving times are stored as the given Date objects.
     */
    public void setTimeGetOn(Date value) {
        set("timegeton", value);
    }

    public void setTimeGetOff(Date value) {
        set("timegetoff", value);
    }

    public void setInvoiceFromCity(String value) {
        set("invoicefromcity", value);
    }

    public void setInvoiceToCity(String value) {
        set("invoicetocity", value);
    }

    /**
     * The setters whose names start with i write keys that keep that leading i: istartprovince,
     * idestprovince, istartcity and idestcity.
     */
    public void setiStartProvince(String value) {
        set("istartprovince", value);
    }

    public void setiDestProvince(String value) {
        set("idestprovince", value);
    }

    public void setiStartCity(String value) {
        set("istartcity", value);
    }

    public void setiDestCity(String value) {
        set("idestcity", value);
    }

    public void setPassengerName(String value) {
        set("passengername", value);
    }

    public void setCustomerIdNumber(String value) {
        set("customeridnumber", value);
    }
}
