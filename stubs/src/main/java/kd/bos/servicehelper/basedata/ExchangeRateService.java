// Stand-in for the host platform's exchange rate service over the stored bd_exrate records (curr, tocurr,
// rate, effectdate, directquote).
package kd.bos.servicehelper.basedata;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.Store;
import kd.bos.orm.query.QFilter;

public class ExchangeRateService {

    /** Whether the rate from one currency to another is quoted indirectly, as of the date; direct when none is kept. */
    public static boolean getRateConversionConfig(Long fromCurrency, Long toCurrency, Date date) {
        for (DynamicObject rate : Store.find("bd_exrate", new QFilter("curr", "=", fromCurrency), new QFilter("tocurr", "=", toCurrency))) {
            if (date == null || rate.getDate("effectdate") == null || !rate.getDate("effectdate").after(date)) {
                return rate.getBoolean("indirectquote");
            }
        }
        return false;
    }
}
