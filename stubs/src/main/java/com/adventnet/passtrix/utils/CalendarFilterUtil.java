// Stands in for the host application's calendar (date range) filter.
package com.adventnet.passtrix.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;

import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CalendarFilterUtil {

	private static Logger logger = Logger.getLogger(CalendarFilterUtil.class.getName());

	/**
	 * Rows from the start (inclusive) to the end of the end day. A date is either milliseconds or
	 * yyyy-MM-dd. Null when neither bound is given.
	 */
	public static Criteria buildDateRangeCriteria(String table, String column, String startDate, String endDate) {
		Criteria criteria = null;
		try {
			if (startDate != null && !startDate.trim().isEmpty()) {
				criteria = new Criteria(Column.getColumn(table, column), toTimestamp(startDate.trim(), false), QueryConstants.GREATER_EQUAL);
			}
			if (endDate != null && !endDate.trim().isEmpty()) {
				Criteria end = new Criteria(Column.getColumn(table, column), toTimestamp(endDate.trim(), true), QueryConstants.LESS_THAN);
				criteria = criteria == null ? end : criteria.and(end);
			}
		} catch (Exception e) {
			logger.log(Level.INFO, "Invalid date range " + startDate + " - " + endDate, e);
			return null;
		}
		return criteria;
	}

	private static Timestamp toTimestamp(String date, boolean isEnd) {
		if (date.matches("\\d+")) {
			long millis = Long.parseLong(date);
			return new Timestamp(isEnd ? millis + 1 : millis);
		}
		LocalDate day = LocalDate.parse(date);
		if (isEnd) {
			day = day.plusDays(1);
		}
		return new Timestamp(day.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli());
	}
}
