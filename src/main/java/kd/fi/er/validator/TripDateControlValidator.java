/*
 * Rejects trip bills whose trip dates collide, when the company has both the trip date control and
 * trip standard parameters on. validate reads the fields that onPreparePropertys asks to load,
 * renumbers detail rows' seq 1-based in place, and hands ordered row lists to validRowDate, which
 * compares each row's start with the previous row's end and returns the numbers of the later rows.
 * For bills of kind "1", a second pass switched on by configuration groups accommodation rows by
 * travellers and flags any pair of overlapping stays within a group.
 */
package kd.fi.er.validator;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.business.utils.SystemParamterUtil;
import kd.fi.er.common.constant.ErTripExpenseItemConstant;

import org.apache.commons.lang3.StringUtils;

/**
 * 行程使用的交通日期不能与行程期间存在交叉。
 */
public class TripDateControlValidator extends AbstractValidator {


    /**
     * Used only to log date parse failures in the accommodation overlap check.
     */
    private static Log logger = LogFactory.getLog(TripDateControlValidator.class);

    /**
     * Adds the header and entry fields that validate reads so they are loaded on the data
     * entities; the seq keys let detail line numbers be read and rewritten.
     */
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("company");
        fieldKeys.add("istravelers");
        fieldKeys.add("isopentripstd");
        fieldKeys.add("billkind");
        fieldKeys.add("expenseitem");
        fieldKeys.add("startdate");
        fieldKeys.add("enddate");
        fieldKeys.add("trip2startdate");
        fieldKeys.add("trip2enddate");
        fieldKeys.add("caldaycount");
        fieldKeys.add("tripentry.seq");
        fieldKeys.add("tripentry.entryentity.seq");
    }

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        for (final ExtendedDataEntity dataEntity : dataEntities) {
            final DynamicObject bill = dataEntity.getDataEntity();
            String billKind = bill.getString("billkind");
            DynamicObjectCollection tripEntry = bill.getDynamicObjectCollection("tripentry");
            // Stays empty unless a date conflict is found; any non-empty value raises the first
            // error message.
            String errMsg = "";
            Long companyId = ErCommonUtils.getPk(bill.getDynamicObject("company"));
            // Each of these three checks skips the bill entirely, including the accommodation
            // check further down: date control off, istravelers set without travelerssamestd, or
            // trip standard off.
            if (!SystemParamterUtil.isOpenTripDateControl(companyId)) {
                continue;
            }
            if (bill.getBoolean("istravelers")) {
                if (!bill.getBoolean("travelerssamestd")) {
                    continue;
                }
            }
            if (!SystemParamterUtil.isEnableTripStandard(companyId)) {
                continue;
            }
            // Kind "0" checks the trip entry rows themselves by startdate/enddate; kind "1" checks
            // the detail rows of the first trip entry by trip2startdate/trip2enddate; other kinds
            // add no date error here.
            switch (billKind) {
                case "0":
                    errMsg = validRowDate((tripEntry), billKind);
                    break;
                case "1":
                    // get(0) requires at least one trip entry row; details of later trip entries
                    // are not examined.
                    DynamicObjectCollection detailEntry = ((DynamicObject) tripEntry.get(0)).getDynamicObjectCollection("entryentity");
                    Map<Long, List<DynamicObject>> itemsRowMap = IntStream
                            .range(0, detailEntry.size())
                            .mapToObj(idx -> {
                                DynamicObject row = (DynamicObject) detailEntry.get(idx);
                                // Overwrites each detail row's seq on the bill with its 1-based
                                // position, so the third row gets seq 3 and reported numbers match
                                // row order.
                                row.set("seq", idx + 1);
                                return row;
                            })
                            .filter(v -> Objects.nonNull(v.getDynamicObject("expenseitem"))
                                    && StringUtils.equals(ErTripExpenseItemConstant.Attribute.Subsidy.getValue(),
                                    (v.getDynamicObject("expenseitem")).getString("attribute"))
                                    && Objects.nonNull(v.getDate("trip2startdate"))
                                    && Objects.nonNull(v.getDate("trip2enddate")))
                            .collect(Collectors.groupingBy(v -> (v.getDynamicObject("expenseitem")).getLong("id")));
                    // validRowDate compares each row only with the one just before it in the list,
                    // so the order inside each group matters.
                    itemsRowMap = itemsRowMap.entrySet().stream().collect(Collectors.toMap(
                            Map.Entry::getKey,
                            v -> v.getValue().stream()
                                    .sorted(Comparator.comparing(row -> Integer.parseInt(row.getString("seq"))))
                                    .collect(Collectors.toList())
                    ));
                    // 根据费用项目Id分组，并对分组内的行程按照行序排
                    errMsg = itemsRowMap.entrySet().stream()
                            .map(item -> validRowDate((item.getValue()), billKind))
                            .filter(v -> !StringUtils.isBlank(v))
                            .collect(Collectors.joining(","));
                    break;
                default:
                    break;
            }
            // errMsg holds comma-joined row numbers such as "2,4", inserted after the company
            // name.
            if (!StringUtils.isEmpty(errMsg)) {
                this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("“%1$s”已开启“行程期间控制”系统参数。第%2$s行与之前的行程日期有冲突，请重新调整行程的行程日期。", "TripDateControlValidator_0", "fi-er-opplugin", new Object[0]), bill.getDynamicObject("company").getString("name"), errMsg));
            }
            //互斥控制
            if ("true".equals(ErStdConfig.get("tripreimbill_period_confliction_check")) && "1".equals(billKind)) {
                // Runs whether or not the date error above was raised. Keeps accommodation detail
                // rows with both dates and groups them by a comma-joined string of their traveller
                // ids, so only rows sharing that key are compared.
                DynamicObjectCollection detailEntry = ((DynamicObject) tripEntry.get(0)).getDynamicObjectCollection("entryentity");
                Map<String, List<DynamicObject>> itemsRowMap = IntStream
                        .range(0, detailEntry.size())
                        .mapToObj(idx -> {
                            DynamicObject row = (DynamicObject) detailEntry.get(idx);
                            row.set("seq", idx + 1);
                            return row;
                        })
                        .filter(v -> Objects.nonNull(v.getDynamicObject("expenseitem"))
                                && StringUtils.equals(ErTripExpenseItemConstant.Attribute.Accommodation.getValue(),
                                (v.getDynamicObject("expenseitem")).getString("attribute"))
                                && Objects.nonNull(v.getDate("trip2startdate"))
                                && Objects.nonNull(v.getDate("trip2enddate")))
                        //根据同住人分组
                        .collect(Collectors.groupingBy(v ->
                                String.join(",",
                                        v.getDynamicObjectCollection("trip2travelers").stream()
                                                .sorted(
                                                        (o1, o2) ->
                                                                (((Long) o1.get("fbasedataid_id")).longValue() - ((Long) o2.get("fbasedataid_id")).longValue())>0?1:0
                                                ).map(it -> String.valueOf(it.get("fbasedataid_id"))).collect(Collectors.toSet()))
                        )
                );
                // Single-row groups cannot overlap and are dropped; each remaining group yields
                // the distinct seq numbers of conflicting later rows, and groups with none are
                // filtered out.
                List<String> collect = itemsRowMap.entrySet().stream()
                        .filter(it -> it.getValue().size() > 1)
                        .map(it -> {
                            List<DynamicObject> itemList = it.getValue().stream()
                                    .sorted(Comparator.comparingInt(o -> o.getInt("seq")))
                                    .collect(Collectors.toList());
                            // 每行与其后所有行对比
                            Set<String> res = new HashSet<>();
                            // Formatting then parsing with a date-only pattern drops the time of
                            // day, so stays are compared by calendar day.
                            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                            for (int i = 0; i < itemList.size(); i++) {
                                DynamicObject dynamic = itemList.get(i);
                                try {
                                    Date startdate = sdf.parse(sdf.format(dynamic.getDate("trip2startdate")));
                                    Date enddate = sdf.parse(sdf.format(dynamic.getDate("trip2enddate")));
                                    for (int j = i + 1; j < itemList.size(); j++) {
                                        DynamicObject dynamicObject = itemList.get(j);
                                        Date startdateIn = sdf.parse(sdf.format(dynamicObject.getDate("trip2startdate")));
                                        Date enddateIn = sdf.parse(sdf.format(dynamicObject.getDate("trip2enddate")));
                                        // Strict overlap: row 1 on the 1st–3rd and row 2 on the
                                        // 2nd–4th conflict (2nd < 3rd and 4th > 1st), and row 2 is
                                        // reported; row 2 on the 3rd–5th does not, since a stay
                                        // may start the day another ends.
                                        if (startdateIn.compareTo(enddate) < 0 && enddateIn.compareTo(startdate) > 0) {
                                            res.add(dynamicObject.getString("seq"));
                                        }
                                    }
                                } catch (ParseException e) {
                                    // A parse failure is logged and skips the remaining
                                    // comparisons for row i; the loop continues with the next row.
                                    e.printStackTrace();
                                    logger.error(e);
                                }
                            }
                            return String.join(",", res);
                        }).filter(it -> !"".equals(it)).collect(Collectors.toList());
                // Conflicting rows of all groups go into one error, for example "2,5".
                if (collect.size() > 0) {
                    this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("第%1$s行与前序行程日期有冲突，请检查并调整行程日期或出差人。", "TripDateControlValidator_1", "fi-er-opplugin", new Object[0]), String.join(",", collect)));
                }
            }
        }
    }

    //区分行程头单据格式和分摊单 一个使用起止时间，一个使用交通信息中时间
    private String validRowDate(Collection<DynamicObject> row, String billKind) {
        // Empty input has no pairs to compare.
        if (row.size() == 0) {
            return "";
        }
        // Kind "0" rows carry startdate/enddate; other kinds carry the trip2 dates.
        String startDate = StringUtils.equals("0", billKind) ? "startdate" : "trip2startdate";
        String endDate = StringUtils.equals("0", billKind) ? "enddate" : "trip2enddate";
        // 错位获取每行的开始日期和结束日期
        List<Date> startDates = row.stream().map(v -> v.getDate(startDate)).skip(1).collect(Collectors.toList());
        // startDates holds rows 1..n-1 and endDates rows 0..n-2, so index i pairs row i+1's start
        // with row i's end; only adjacent rows are compared.
        List<Date> endDates = row.stream().map(v -> v.getDate(endDate)).limit(row.size() - 1).collect(Collectors.toList());
        // Kind "0" uses positions 1..n-1, shifted up by one in the result to give the 1-based
        // number of the later row; other kinds use the later row's seq.
        List<String> seqList = StringUtils.equals("0", billKind) ?
                IntStream.range(1, row.size()).mapToObj(idx -> String.valueOf(idx)).collect(Collectors.toList()) :
                row.stream().map(v -> v.getString("seq")).skip(1).collect(Collectors.toList());
        // A single row leaves both lists empty, so there is no conflict.
        if (startDates.isEmpty() && endDates.isEmpty()) {
            return "";
        }
        // A row conflicts when it starts strictly before the previous row ends; equal instants
        // pass and pairs with a null date are skipped. Example, kind "0": row 1 ends on the 10th
        // and row 2 starts on the 9th, so "2" is returned.
        return IntStream.range(0, startDates.size()).mapToObj(
                        index -> startDates.get(index) != null && endDates.get(index) != null && startDates.get(index).getTime() < endDates.get(index).getTime() ? seqList.get(index) : null)
                .filter(v -> v != null).map(it -> StringUtils.equals("0", billKind) ? String.valueOf(Integer.parseInt(it) + 1) : it).collect(Collectors.joining(","));
    }
}
