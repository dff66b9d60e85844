/*
 * Returns a new BeforeShareBillGenerator for the given entity on every call.
 */
package kd.fi.er.business.share.befshare;

/** 前分摊单生成器工厂：按报销单实体取生成器。 */
public class BeforeShareBillGeneratorFactory {

    public static BeforeShareBillGenerator get(String entity) {
        return new BeforeShareBillGenerator(entity);
    }
}
