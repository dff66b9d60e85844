/*
 * Validates trip-area records on save in three steps. The name must be unique among records
 * visible to the create org. The cities in the entry grid must not repeat within the record or
 * appear in another record of the same create org. The month-day ranges in the date grid must be
 * real dates, correctly ordered and not overlapping. Date rows are parsed as days of the fixed
 * leap year 2020, so ranges compare by month and day only. Errors are added to the entity and do
 * not stop later entities.
 */
package kd.fi.er.validator;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.er.business.dao.IErDao;
import kd.fi.er.business.dao.factory.ErDaoFactory;

import org.apache.commons.lang3.StringUtils;

/**
 * 出差地域保存时校验
 *
 * 
 */
public class TripAreaSaveValidator extends AbstractValidator {

    private static final Log log = LogFactory.getLog(TripAreaSaveValidator.class);

    /**
     * Field names of the date grid and its month and day columns, which validateDate reads as
     * strings.
     */
    private static final String DATE_GRID = "dateentry";
    private static final String START_MONTH = "startmonth";
    private static final String START_DAY = "startday";
    private static final String END_MONTH = "endmonth";
    private static final String END_DAY = "endday";
    /**
     * Holds months 4, 6, 9 and 11, which have 30 days; a day of 31 in any of them is rejected
     * before parsing.
     */
    private static final Set<String> LUNAR_MONTH =
            Collections.unmodifiableSet(Arrays.stream(new String[]{"4", "6", "9", "11"}).collect(Collectors.toSet()));

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            final DynamicObject data = dataEntity.getDataEntity();
            // 地域名称重复校验
            String name = data.getString("name");
            QFilter filter = new QFilter("name", "=", name);
            // Excludes the record being saved, so re-saving an unchanged name does not count as a
            // duplicate.
            filter.and(new QFilter("id", "!=", dataEntity.getBillPkId()));
            Long createOrgId = data.getLong("createorg.id");
            // The base-data filter limits the search to records this create org can use. When it
            // returns null, the name is checked across all trip areas.
            QFilter baseFilter = BaseDataServiceHelper.getBaseDataFilter("er_triparea", createOrgId);
            if (null != baseFilter) {
                filter.and(baseFilter);
            }
            DynamicObject bills = QueryServiceHelper.queryOne("er_triparea", "id", new QFilter[]{filter});
            if (bills != null) {
                this.addErrorMessage(dataEntity,
                        ResManager.loadKDString("同一组织不能创建相同名称的出差地域。", "TripAreaSaveValidator_0",
                                "fi-er-opplugin", new Object[0]));
            }
            // 地域，城市重复校验
            if (data.getDynamicObjectCollection("entryentity") != null
                    && data.getDynamicObjectCollection("entryentity").isEmpty() == false) {
                // Rows without a city are left out, so empty rows never count as duplicates.
                List<Object> ids = data.getDynamicObjectCollection("entryentity").stream()
                        .filter(v -> v.getDynamicObject("city") != null).map(v -> v.getDynamicObject("city").get("id"))
                        .collect(Collectors.toList());
                Set<Long> idSet = ids.stream().map(v -> (Long) v).collect(Collectors.toSet());
                // A repeated city makes the set smaller than the list. For example, cities 10, 20,
                // 10 give a list of 3 and a set of 2, so an error is added.
                if (idSet.size() != ids.size()) {
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("城市重复", "TripAreaSaveValidator_2",
                            "fi-er-opplugin", new Object[0]));
                }

                Long fnumber = data.getLong("id");
                IErDao dao = ErDaoFactory.getInstance("er_triparea");
                // Finds any other trip area of the same create org whose entry holds one of these
                // cities. Unlike the name check, this uses the createorg field directly instead of
                // the base-data filter.
                DynamicObject[] result = dao.query(new QFilter("id", "!=", fnumber)
                        .and(new QFilter("entryentity.city.id", "in", ids).and(new QFilter("createorg", "=", createOrgId))));
                if (result != null && result.length > 0) {
                    this.addErrorMessage(dataEntity,
                            ResManager.loadKDString("城市重复！！", "TripAreaSaveValidator_1",
                                    "fi-er-opplugin", new Object[0]));
                }
            }
            // 校验日期
            validateDate(dataEntity);
        }
    }

    // 日期字段校验
    private void validateDate(ExtendedDataEntity dataEntity) {
        final String dateTemplate = "yyyy-MM-dd";
        final DynamicObject data = dataEntity.getDataEntity();
        DynamicObjectCollection dateEntry = data.getDynamicObjectCollection(DATE_GRID);
        for (int i = 0; i < dateEntry.size(); i++) {
            DynamicObject row = dateEntry.get(i);
            // 当前日期
            String startMonth = row.getString(START_MONTH);
            String startDay = row.getString(START_DAY);
            String endMonth = row.getString(END_MONTH);
            String endDay = row.getString(END_DAY);
            try {
                // 4、6、9、11月没有31日
                if ((StringUtils.equals("31", startDay) && LUNAR_MONTH.contains(startMonth))
                        || (StringUtils.equals("31", endDay) && LUNAR_MONTH.contains(endMonth))) {
                    this.addErrorMessage(dataEntity,
                            String.format(ResManager.loadKDString("第%1$s行月份不存在31号，请重新编辑。", "TripAreaSaveValidator_3",
                                    "fi-er-opplugin", new Object[0]), (i + 1)));
                }
                // 2月不存在30、31号
                if ((StringUtils.equalsAny(startDay, "30", "31") && StringUtils.equals(startMonth, "2"))
                        || (StringUtils.equalsAny(endDay, "30", "31") && StringUtils.equals(endMonth, "2"))) {
                    this.addErrorMessage(dataEntity,
                            String.format(ResManager.loadKDString("第%1$s行2月最多只能选择到29号，请重新编辑。",
                                    "TripAreaSaveValidator_4", "fi-er-opplugin", new Object[0]), (i + 1)));
                    // After this error the method returns, so later rows of this record are not
                    // checked.
                    return;
                }
                // A row with any empty part ends the date checks for this record at this point.
                if (!StringUtils.isNoneEmpty(startMonth, startDay, endMonth, endDay)) {
                    return;
                }
                SimpleDateFormat dateFormat = new SimpleDateFormat(dateTemplate);
                // 当前日期
                Date startDate = dateFormat.parse("2020" + "-" + startMonth + "-" + startDay);
                Date endDate = dateFormat.parse("2020" + "-" + endMonth + "-" + endDay);
                // 开始时间大于结束时间
                if (endDate.before(startDate)) {
                    this.addErrorMessage(dataEntity,
                            String.format(ResManager.loadKDString("第%1$s行开始时间大于结束时间，请重新编辑。",
                                    "TripAreaSaveValidator_5", "fi-er-opplugin", new Object[0]), (i + 1)));
                    return;
                }
                List<Integer> confictRows = new ArrayList<>();
                if (!StringUtils.isNoneEmpty(startMonth, startDay, endMonth, endDay)) {
                    return;
                }
                // 开始校验时间冲突
                for (int j = 0; j < dateEntry.size(); j++) {
                    if (i == j) {
                        continue;
                    }
                    DynamicObject otherRow = dateEntry.get(j);
                    String rowStartMonth = otherRow.getString(START_MONTH);
                    String rowStartDay = otherRow.getString(START_DAY);
                    String rowEndMonth = otherRow.getString(END_MONTH);
                    String rowEndDay = otherRow.getString(END_DAY);

                    Date rowStartDate = dateFormat.parse("2020" + "-" + rowStartMonth + "-" + rowStartDay);
                    Date rowEndDate = dateFormat.parse("2020" + "-" + rowEndMonth + "-" + rowEndDay);
                    // 如果相同，或者交叉，那么就时间冲突

                    if ((rowStartDate.getTime() == startDate.getTime() && rowEndDate.getTime() == endDate.getTime())
                            || (rowStartDate.getTime() <= endDate.getTime() && rowEndDate.getTime() >= startDate.getTime())) {
                        confictRows.add(j + 1);
                    }
                }
                // 没有冲突的行,直接处理下一行
                if (confictRows.isEmpty()) {
                    continue;
                }
                // Conflicting row numbers are 1-based and joined with commas; for example, row 1
                // against rows 3 and 5 gives "3,5".
                String msg =
                        confictRows.stream().map(integer -> integer.toString()).collect(Collectors.joining(","));
                this.addErrorMessage(dataEntity,
                        String.format(ResManager.loadKDString("第%1$s与第%2$s行时间冲突，请重新编辑。",
                                "TripAreaSaveValidator_6", "fi-er-opplugin", new Object[0]), (i + 1), msg));
                return;
            } catch (ParseException e) {
                StringWriter out = new StringWriter();
                e.printStackTrace(new PrintWriter(out, true));
                String errMsg = out.toString();
                log.error(errMsg);
            }
        }
    }
}
