/*
 * Holds data used when tracing bill conversion links; downNodeBill pairs a linked bill's primary
 * key with the TableDefine describing its table, both fixed at construction.
 */
package kd.fi.er.common;

import kd.bos.entity.botp.runtime.TableDefine;

/**
 * 单据转换关系的数据
 */
public class BotpPO {

    /** 关联单据：单据内码及其表定义 */
    public static class downNodeBill {

        private final Long pk;
        private final TableDefine tableDefine;

        public downNodeBill(Long pk, TableDefine tableDefine) {
            this.pk = pk;
            this.tableDefine = tableDefine;
        }

        public Long getPk() {
            return pk;
        }

        public TableDefine getTableDefine() {
            return tableDefine;
        }
    }
}
