/*
 * Defines the per-row checks for imported billing pool rows. An implementation handles each row's
 * header data and can drop a bad row through fail. isMustInput reads the import column mapping to
 * see whether a field was marked as required.
 */
package kd.fi.er.opplugin.billingpool.importhandle;

import java.util.Iterator;
import java.util.Map;

import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.form.plugin.impt.ImportEntityMapping;

/**
 * @desc 处理导入数据
 */
public interface BillingPoolDataHandle {

    /**
     * Called once per row with the same iterator the caller is walking, so an implementation may
     * remove the current row.
     */
    boolean handleHeadData(ImportBillData billData, Iterator<ImportBillData> iterator, ImportLogger logger);

    // 失败数据操作
    default void fail(int dataIndex, Iterator<ImportBillData> iterator, ImportLogger logger, String msg) {
        // Logs the message under the row index, counts one failure, then removes the current row;
        // per Iterator.remove, call this only after next() and at most once per row.
        logger.log(dataIndex, msg);
        logger.fail();
        iterator.remove();
    }

    /**
     * Returns false when the entity or the column has no mapping or a null one, so only a mapped
     * column flagged as required gives true.
     */
    default boolean isMustInput(ImportBillData billData, String entityKey, String propertyKey) {
        Map<String, ImportEntityMapping> ems = billData.getEntityMapping().getEntries();
        if (!ems.containsKey(entityKey) || null == ems.get(entityKey)) {
            return false;
        }
        ImportEntityMapping em = ems.get(entityKey);
        Map<String, ImportEntityMapping.ColInfo> cols = em.getCols();
        if (!cols.containsKey(propertyKey) || null == cols.get(propertyKey)) {
            return false;
        }
        return cols.get(propertyKey).isMustInput();
    }
}
