package kd.fi.er.common;

import kd.bos.entity.botp.runtime.TableDefine;

/**
 * 单据转换关系中的节点
 */
public class BotpPO {

    /** 下游单据节点：所在表与主键 */
    public static class downNodeBill {

        private final TableDefine tableDefine;
        private final Long pk;

        public downNodeBill(TableDefine tableDefine, Long pk) {
            this.tableDefine = tableDefine;
            this.pk = pk;
        }

        public Long getPk() {
            return pk;
        }

        public TableDefine getTableDefine() {
            return tableDefine;
        }
    }
}
