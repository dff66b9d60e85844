/*
 * Parses a saved filter condition against an entity's metadata. It returns the builder after
 * buildFilter has run, so the built filter is ready to read.
 */
package kd.fi.er.business.utils;

import kd.bos.entity.filter.FilterBuilder;
import kd.bos.servicehelper.MetadataServiceHelper;

/**
 * 过滤条件工具
 */
public class FilterConditionUtil {

    /**
     * 保存的过滤条件按单据转为过滤
     */
    public static FilterBuilder convertStringToQFilter(String condition, String entityNumber) {
        FilterBuilder builder = new FilterBuilder(MetadataServiceHelper.getDataEntityType(entityNumber), condition);
        builder.buildFilter();
        return builder;
    }
}
