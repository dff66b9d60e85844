/*
 * Static helpers that spread one approved amount over the month, quarter or total fields of a
 * DynamicObject. Each field name is a prefix plus "month" or "quarter" plus an index, or the
 * prefix plus "totalamount". The prefix is "reimctl" when the object's entity type is named
 * reimctlentryentity, and empty otherwise. The calculate methods write the amount into each period
 * covered by a month range and zero every other period. The sum methods then read those twelve or
 * four fields back and store their total, so they must run after a calculate call has filled every
 * field.
 */
package kd.fi.er.opplugin.web.reimctl.apply;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class ErApplyReimburseAmountUtil {

	private static final String monthPrefix = "month";

	private static final String quarterPrefix = "quarter";

	/**
	 * Calendar.MONTH counts from 0, so the +1 gives 1 for January through 12 for December, using
	 * the default time zone.
	 */
	protected static int getMonth(Date date) {
		Calendar cal = Calendar.getInstance();
		cal.clear();
		cal.setTime(date);

		return cal.get(Calendar.MONTH) + 1;
	}

	/**
	 * 根据日期返回年份
	 */
	protected static int getYear(Date date) {
		Calendar cal = Calendar.getInstance();
		cal.clear();
		cal.setTime(date);

		return cal.get(Calendar.YEAR);
	}

	/**
	 * 计算每月/每月累计的数据
	 */
	protected static void calculateMonthAmount(int monthAf, int monthDue, int yearAf, int yearDue,
			BigDecimal approveamount, DynamicObject bill) {

		String prefix = "";
		if ("reimctlentryentity".equalsIgnoreCase(bill.getDataEntityType().getName())) {
			prefix = "reimctl";
		}

		List<Integer> hasVals = new ArrayList<>();

		// Example: effective in November, due in March of the next year gives yearNum 1. Pass 0
		// writes months 11 and 12, pass 1 writes months 1 to 3, and the zeroing loop below clears
		// months 4 to 10. If the due year is earlier than the effective year, no pass runs and all
		// twelve months become zero.
		int yearNum = yearDue - yearAf;
		int oldMonthDue = monthDue;
		for (int y = 0; y <= yearNum; y++) {
			if (y != 0) {// 第一个循环月份按照现有的数值，后续循环都从1开始
				monthAf = 1;
				monthDue = oldMonthDue;
			}
			if (y != yearNum) { // 中间年份按照1-12月的情况来处理
				monthDue = 12;
			}
			for (int i = monthAf; i <= monthDue; i++) {
				// The same month index reached in different years is written again with the same
				// amount, so a span longer than a year fills all twelve months.
				bill.set(prefix + monthPrefix + i, approveamount);
				hasVals.add(i);
			}
		}

		// Every month not written above is set to zero. This means all twelve fields hold a value,
		// which sumMonthAmount relies on.
		for (int m = 1; m <= 12; m++) {
			if (!hasVals.contains(m)) {
				bill.set(prefix + monthPrefix + m, BigDecimal.ZERO);
			}
		}
	}

	/**
	 * 按季度计算
	 */
	protected static void calculateQuarterAmount(int monthAf, int monthDue, int yearAf, int yearDue,
			BigDecimal approveamount, DynamicObject bill) {

		String prefix = "";
		if ("reimctlentryentity".equalsIgnoreCase(bill.getDataEntityType().getName())) {
			prefix = "reimctl";
		}

		List<Integer> hasVals = new ArrayList<>();

		int s = 1;
		Boolean isContainsQuarter = false;
		int yearNum = yearDue - yearAf;
		int oldMonthDue = monthDue;
		for (int y = 0; y <= yearNum; y++) {
			if (y != 0) {// 第一个循环月份按照现有的数值，后续循环都从1开始
				monthAf = 1;
				monthDue = oldMonthDue;
			}
			if (y != yearNum) { // 中间年份按照1-12月的情况来处理
				monthDue = 12;
			}

			// s walks the months of the current year and must restart at 1 for each year.
			// Otherwise it would already be 13 after the first year, and no quarter would be
			// scanned.
			s = 1;
			for (int q = 1; q <= 4; q++) {
				isContainsQuarter = false;
				// Scans months s to q*3. s ends at q*3+1, where the next quarter starts. Example:
				// months 2 to 7 flag quarter 1 (month 2), quarter 2 (months 4 to 6) and quarter 3
				// (month 7), and leave quarter 4 for zeroing.
				for (int i = s; i <= q * 3; i++) {
					if (i >= monthAf && i <= monthDue) {
						isContainsQuarter = true;
					}
					s++;
				}

				if (isContainsQuarter) {
					bill.set(prefix + quarterPrefix + q, approveamount);
					hasVals.add(q);
				}
			}
		}

		for (int m = 1; m <= 4; m++) {
			if (!hasVals.contains(m)) {
				bill.set(prefix + quarterPrefix + m, BigDecimal.ZERO);
			}
		}
	}

	/**
	 * 按年计算金额
	 */
	protected static void calculateTotalAmount(BigDecimal approveamount, DynamicObject bill) {
		String prefix = "";
		if ("reimctlentryentity".equalsIgnoreCase(bill.getDataEntityType().getName())) {
			prefix = "reimctl";
		}
		bill.set(prefix + "totalamount", approveamount);
	}

	/**
	 * 将月的金额进行累计求和
	 */
	protected static void sumMonthAmount(DynamicObject bill) {
		String prefix = "";
		if ("reimctlentryentity".equalsIgnoreCase(bill.getDataEntityType().getName())) {
			prefix = "reimctl";
		}

		BigDecimal sumAmt = BigDecimal.ZERO;
		for (int i = 1; i <= 12; i++) {
			// Each month field is cast and added, so all twelve must be non-null. Example: amount
			// 100 in months 11 and 12 with zeros elsewhere gives a total of 200.
			BigDecimal monthAmt = (BigDecimal) bill.get(prefix + monthPrefix + i);
			sumAmt = sumAmt.add(monthAmt);
		}

		bill.set(prefix + "totalamount", sumAmt);
	}

	/**
	 * 将季度的金额进行累计求和
	 */
	protected static void sumQuarterAmount(DynamicObject bill) {
		String prefix = "";
		if ("reimctlentryentity".equalsIgnoreCase(bill.getDataEntityType().getName())) {
			prefix = "reimctl";
		}

		BigDecimal sumAmt = BigDecimal.ZERO;
		// Same as the monthly sum over the four quarter fields. Two filled quarters of 100 give
		// 200.
		for (int i = 1; i <= 4; i++) {
			BigDecimal quarterAmt = (BigDecimal) bill.get(prefix + quarterPrefix + i);
			sumAmt = sumAmt.add(quarterAmt);
		}

		bill.set(prefix + "totalamount", sumAmt);
	}
}
