/*
 * Blocks saving an image template when two print-template entry rows for the same form have
 * duplicate conditions. It checks rows within the bill and rows of other saved templates with the
 * same creating org and control strategy. validate groups entry rows by form id and compares rows
 * pairwise within the bill. It then queries er_image_tpl for saved rows of those forms and
 * compares each new row with them. check decides duplication from the condition tags. For tags
 * that are not trivially equal or one-sided, it parses them into QFilters, which compare matches
 * structurally using splitQfilter's property_cp_value strings.
 */
package kd.fi.er.validator;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.er.business.utils.FilterConditionUtil;

import org.apache.commons.lang3.StringUtils;

public class ImageTplSaveOpValidator extends AbstractValidator {
    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = getDataEntities();
        entityLoop:
        for (ExtendedDataEntity dataEntity : dataEntities) {
            final DynamicObjectCollection collect = dataEntity.getDataEntity().getDynamicObjectCollection("print_tpl_entry");
            // Rows without a form are dropped. Grouping by entitymeta.id means only rows for the
            // same form are ever compared.
            List<DynamicObject> collection = collect.stream().filter(m -> !Objects.isNull(m.get("entitymeta.id"))).collect(Collectors.toList());
            final Map<Object, List<DynamicObject>> map = collection.stream().collect(Collectors.groupingBy(m -> m.get("entitymeta.id")));

            //  本地比较
            for (Map.Entry<Object, List<DynamicObject>> entry : map.entrySet()) {

                // 快速通道
                if (entry.getValue().size() == 1) {
                    continue;
                }

                final List<DynamicObject> values = entry.getValue();
                final int size = values.size();
                for (int i = 0; i < size; i++) {
                    for (int j = i + 1; j < size; j++) {

                        if (j < size) {
                            DynamicObject d1 = values.get(i);
                            DynamicObject d2 = values.get(j);
                            // At the first duplicate, check adds the error, and the labelled
                            // continue moves on to the next bill, skipping the remote query.
                            if (check(dataEntity, d1, d2)) {
                                continue entityLoop;
                            }

                        }
                    }
                }


            }
            // With no form rows left there is nothing to query for this bill.
            if (map.size() == 0){
                continue;
            }

            //  远程获取比较
            QFilter qFilter =new QFilter("id", "!=", dataEntity.getDataEntity().getPkValue());
            List<QFilter> qFilterList = new ArrayList<>(10);
            qFilterList.add(qFilter);
            QFilter orQfilter = null;
            for (Map.Entry<Object, List<DynamicObject>> entry : map.entrySet()) {
                final DynamicObject d = entry.getValue().get(0);
                final QFilter q = new QFilter("createorg", "=", dataEntity.getDataEntity().get("createorg.id"));
                // One AND clause per form is OR-ed into the next, so a single query fetches saved
                // rows of every form in this bill under the same creating org and control
                // strategy.
                q.and(new QFilter("ctrlstrategy", "=", dataEntity.getDataEntity().get("ctrlstrategy"))).and(new QFilter("print_tpl_entry.entitymeta", "=", d.get("entitymeta.id")));
                if (orQfilter == null){
                    orQfilter = q;
                }else {
                    orQfilter=orQfilter.or(q);
                }
            }
            if (orQfilter==null){
                return;
            }
            final QFilter orFilter = orQfilter;
            qFilterList.add(orFilter);
            // Entry fields are aliased to the names the local rows use, so check and compare read
            // both sides the same way.
            final DynamicObjectCollection coll = QueryServiceHelper.query("er_image_tpl",
                    "print_tpl_entry.entitymeta.name as entitymeta.name,print_tpl_entry.entitymeta.id as entitymeta.id,print_tpl_entry.condition_tag as condition_tag," +
                            "print_tpl_entry.entitymeta.number  as entitymeta.number," +
                            "print_tpl_entry.condition as condition", qFilterList.toArray(new QFilter[0]));

            if (coll.size() == 0) {
                continue;
            }
            Map<Object, List<DynamicObject>> oldMap = coll.stream().collect(Collectors.groupingBy(m -> m.get("entitymeta.id")));
            for (Map.Entry<Object, List<DynamicObject>> entry : map.entrySet()) {

                for (DynamicObject d1 : entry.getValue()) {
                    List<DynamicObject> olds = oldMap.get(d1.getString("entitymeta.id"));
                    if (CollectionUtils.isEmpty(olds)) {
                        continue;
                    }
                    for (DynamicObject d2 : olds) {
                        // break stops at the first duplicate for this row only. Later rows are
                        // still compared, so one bill can collect several identical errors.
                        if (check(dataEntity, d1, d2)) {
                            break;
                        }
                    }
                }
            }


        }
    }


    /**
     * 校验两行的条件是否重复，重复时添加错误信息并返回true。
     */
    private boolean check(ExtendedDataEntity dataEntity, DynamicObject d1, DynamicObject d2) {
        final String tag1 = d1.getString("condition_tag");
        final String tag2 = d2.getString("condition_tag");

        String msg = ResManager.loadKDString("“创建组织”、“控制策略”、“单据”和“条件”的组合值与其他表单重复，请至少修改一项。", "ImageTplSaveOpValidator_0", "fi-er-opplugin", new Object[0]);
        // Two empty tags, such as null and an empty string, or two equal tags count as the same
        // condition without any parsing.
        if ((StringUtils.isEmpty(tag1) && StringUtils.isEmpty(tag2))
                || (tag1 != null && tag1.equals(tag2))) {
            addErrorMessage(dataEntity, msg);
            return true;
        }
        // A blank tag against a non-blank one is not a duplicate, since one row has a condition
        // and the other has none.
        if (StringUtils.isBlank(tag1) && StringUtils.isNotBlank(tag2)
                || (StringUtils.isNotBlank(tag1)) && StringUtils.isBlank(tag2)) {
            return false;
        }
        // Each tag is parsed against its own row's form number before the structural comparison.
        QFilter qFilter1 = FilterConditionUtil.convertStringToQFilter(tag1, d1.getString("entitymeta.number")).getQFilter();
        QFilter qFilter2 = FilterConditionUtil.convertStringToQFilter(tag2, d2.getString("entitymeta.number")).getQFilter();
        if (!compare(d1, qFilter1, qFilter2)) {
            addErrorMessage(dataEntity, msg);
            return true;
        }
        return false;
    }

    /**
     * 比较两个qfilter：相同（重复）返回false，不同返回true。
     * 1.任一方没有nests时，比较两者拆分出的 property、cp、value 集合是否相同。
     * 2.两者都有nests且连接符相同时，先比较首个条件与对方的两个条件，再递归比较剩余的nests。
     */
    private boolean compare(DynamicObject d1, QFilter qFilter1, QFilter qFilter2) {
        // If either side has no nests, both chains are flattened to sets, so order does not
        // matter: a=1 AND b=2 matches b=2 AND a=1. Equal sizes plus an empty difference mean the
        // sets are equal.
        if (qFilter1.getNests(false).size() == 0 || qFilter2.getNests(false).size() == 0) {
            final Set s1 = splitQfilter(qFilter1);
            final Set s2 = splitQfilter(qFilter2);
            boolean size = s1.size() == s2.size();
            s1.removeAll(s2);
            boolean zero = s1.size() == 0;
            // 相同即重复，返回false
            if (size && zero) {
                return false;
            } else {
                return true;
            }
        } else {
            // q11 and q21 copy only the head condition of each filter, without its nests, so they
            // compare as single conditions.
            QFilter q11 = new QFilter(qFilter1.getProperty(), qFilter1.getCP(), qFilter1.getValue());
            QFilter q21 = new QFilter(qFilter2.getProperty(), qFilter2.getCP(), qFilter2.getValue());
            QFilter q22 = qFilter2.getNests(false).get(0).getFilter();
            String op1 = qFilter1.getNests(false).get(0).getOp();
            String op2 = qFilter2.getNests(false).get(0).getOp();
            // Differing first connectors, such as AND against OR, are treated as different
            // filters.
            if (op1 != null && op1.equals(op2)) {
                boolean r1 = compare(d1, q11, q21);
                boolean r2 = compare(d1, q11, q22);
                // 与对方两个条件都相同时，视为重复
                if (!r1 && !r2) {
                    return false;
                }
                if (!r1) {
                    // The heads match, so the remainders after the first nest are compared.
                    return compare(d1, qFilter1.getNests(false).get(0).getFilter(), qFilter2.getNests(false).get(0).getFilter());
                } else if (!r2) {
                    // The first head matches the second's nest, so the first's remainder is
                    // compared with the second's head. This lets two swapped conditions count as
                    // duplicates.
                    return compare(d1, qFilter1.getNests(false).get(0).getFilter(), q21);
                }
                return true;
            }
            return true;
        }

    }

    /**
     * 用几个字段拼接字符串成为一个元素，加入到set中，每个qfilter的多个字段拼接成多个字符串，多个字符串放进set。
     */
    private Set splitQfilter(QFilter qFilter) {
        // Only the first nest at each level is followed. Because the set drops repeats, a=1 AND
        // a=1 yields the single element a_=_1.
        final Set set = Sets.newHashSetWithExpectedSize(10);
        StringBuilder sb = new StringBuilder().append(qFilter.getProperty()).append("_").append(qFilter.getCP())
                .append("_").append((qFilter.getValue()));
        set.add(sb.toString());
        while (qFilter.getNests(false).size() > 0) {
            qFilter = qFilter.getNests(false).get(0).getFilter();
            sb = new StringBuilder().append(qFilter.getProperty()).append("_").append(qFilter.getCP())
                    .append("_").append((qFilter.getValue()));
            set.add(sb.toString());
        }
        return set;
    }
}
