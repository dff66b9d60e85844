/*
 * Bundles what is needed to generate one bill pool record: five field groups and a list of
 * relation groups. Each field group is a PoolModel subclass whose setters fill a map from field
 * name to value. The class only holds references, and no setter copies or checks its argument. A
 * part that is never set reads back as null, and the relation list is the caller's own list
 * object.
 */
package kd.fi.er.common.model.invoice.pool;

import java.util.List;

/**
 * 生成一条账单池记录所需的各组字段与关联
 */
public class PoolGenerateModel {

    private PoolHeadModel poolHeadModel;
    private PoolSellerPurchaserModel poolSellerPurchaserModel;
    private PoolTravelModel poolTravelModel;
    private PoolAmountModel poolAmountModel;
    private PoolOtherModel poolOtherModel;
    /**
     * Holds one relation group per related bill or invoice entry. The getter returns the very list
     * that was set, so a change made through either reference is seen by both.
     */
    private List<PoolRelationModel> poolRelationModels;

    public PoolHeadModel getPoolHeadModel() {
        return poolHeadModel;
    }

    public void setPoolHeadModel(PoolHeadModel poolHeadModel) {
        this.poolHeadModel = poolHeadModel;
    }

    public PoolSellerPurchaserModel getPoolSellerPurchaserModel() {
        return poolSellerPurchaserModel;
    }

    public void setPoolSellerPurchaserModel(PoolSellerPurchaserModel poolSellerPurchaserModel) {
        this.poolSellerPurchaserModel = poolSellerPurchaserModel;
    }

    public PoolTravelModel getPoolTravelModel() {
        return poolTravelModel;
    }

    public void setPoolTravelModel(PoolTravelModel poolTravelModel) {
        this.poolTravelModel = poolTravelModel;
    }

    public PoolAmountModel getPoolAmountModel() {
        return poolAmountModel;
    }

    public void setPoolAmountModel(PoolAmountModel poolAmountModel) {
        this.poolAmountModel = poolAmountModel;
    }

    public PoolOtherModel getPoolOtherModel() {
        return poolOtherModel;
    }

    public void setPoolOtherModel(PoolOtherModel poolOtherModel) {
        this.poolOtherModel = poolOtherModel;
    }

    public List<PoolRelationModel> getPoolRelationModels() {
        return poolRelationModels;
    }

    public void setPoolRelationModels(List<PoolRelationModel> poolRelationModels) {
        this.poolRelationModels = poolRelationModels;
    }
}
