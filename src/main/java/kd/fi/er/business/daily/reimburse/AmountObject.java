/*
 * Mutable pair of amounts. Both start at zero, so the getters return null only after a setter has
 * stored null.
 */
package kd.fi.er.business.daily.reimburse;

import java.math.BigDecimal;

/**
 * 一种币种的金额：原币与本位币
 */
public class AmountObject {

    private BigDecimal orgiAmount = BigDecimal.ZERO;
    private BigDecimal currAmount = BigDecimal.ZERO;

    public BigDecimal getOrgiAmount() {
        return orgiAmount;
    }

    public void setOrgiAmount(BigDecimal orgiAmount) {
        this.orgiAmount = orgiAmount;
    }

    public BigDecimal getCurrAmount() {
        return currAmount;
    }

    public void setCurrAmount(BigDecimal currAmount) {
        this.currAmount = currAmount;
    }
}
