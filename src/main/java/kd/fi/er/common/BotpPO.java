package kd.fi.er.common;

import kd.bos.entity.botp.runtime.TableDefine;

/**
 * 单据关联的节点
 */
public class BotpPO {

    /** 关联的一张单据：主键及其实体表 */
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
