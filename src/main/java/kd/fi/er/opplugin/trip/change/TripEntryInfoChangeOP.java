/*
 * Records a trip request change. Validation limits changes to approved, unreimbursed bills that
 * are not loan bills. After the transaction each bill is flagged ischange, and every current
 * tripentry row is copied into a new tripchangehistoryentry row before the bills are saved again.
 * The field mapping from TripReqChangeUtil decides both the fields loaded and which history field
 * receives each trip field.
 */
package kd.fi.er.opplugin.trip.change;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.trip.util.TripReqChangeUtil;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.common.ErBillStatusEnum;

public class TripEntryInfoChangeOP
extends AbstractOperationServicePlugIn{
  public void onPreparePropertys(PreparePropertysEventArgs e)
  {
    List<String> fieldKeys = e.getFieldKeys();
    fieldKeys.add("isloan");
    fieldKeys.add("reimbursetime");
    fieldKeys.add("billstatus");
    fieldKeys.add("ischange");
    fieldKeys.add("srcentryid");
    fieldKeys.add("srcentrydata");
    fieldKeys.add("srcentrydata_tag");
    fieldKeys.add("changetime");
    fieldKeys.add("changer");
    // Both sides of each mapping entry are loaded, so the trip values can be read and the history
    // fields written.
    for (Map.Entry<String, String> entry : TripReqChangeUtil.getTriphistoryMappingresult().entrySet()) {
      fieldKeys.add(entry.getKey());
      fieldKeys.add(entry.getValue());
    }
  }
  
  public void onAddValidators(AddValidatorsEventArgs e)
  {
    addTripEntryChangeValidator(e);
  }
  
  public void endOperationTransaction(EndOperationTransactionArgs e)
  {
    DynamicObject[] bills = e.getDataEntities();
    if (bills.length > 0)
    {
      billsEntryChange(bills);
      // This save persists the ischange flag and the new history rows, which are set here after
      // the transaction.
      SaveServiceHelper.save(bills);
    }
  }
  
  protected void billsEntryChange(DynamicObject[] bills)
  {
    for (DynamicObject bill : bills)
    {
      bill.set("ischange", Boolean.valueOf(true));
      addTripEntryHistory(bill);
    }
  }
  
  protected void addTripEntryHistory(DynamicObject bill)
  {
    DynamicObjectCollection tripColl = bill.getDynamicObjectCollection("tripentry");
    DynamicObjectCollection historyColl = bill.getDynamicObjectCollection("tripchangehistoryentry");
    // One timestamp is shared by all history rows made in this call.
    Date changeDate = new Date();
    // Sequence numbers continue after existing history rows. With 2 history rows and 3 trip rows,
    // the new rows get 3, 4 and 5, because seq advances once per mapped seq field.
    int seq = historyColl.size() + 1;
    for (int i = 0; i < tripColl.size(); i++)
    {
      DynamicObject oldTripEntry = (DynamicObject)tripColl.get(i);
      DynamicObject newHistory = historyColl.addNew();
      newHistory.set("srcentryid", oldTripEntry.getPkValue());
      String srcData = SerializationUtils.toJsonString(oldTripEntry);
      // The display field holds at most the first 100 characters plus "...", while
      // srcentrydata_tag keeps the full JSON.
      newHistory.set("srcentrydata", srcData.length() > 100 ? srcData.substring(0, 100) + "..." : srcData);
      newHistory.set("srcentrydata_tag", srcData);
      newHistory.set("changetime", changeDate);
      newHistory.set("changer_id", CommonServiceHelper.getCurrentUserID());
      for (Map.Entry<String, String> mappingEntry : TripReqChangeUtil.getTriphistoryMappingresult().entrySet())
      {
        String mappingKey = mappingEntry.getKey();
        String value = mappingEntry.getValue();
        // The seq mapping key is rewritten so the value lands in the history row's own seq and
        // takes the running counter instead of the trip row's seq.
        if ("tripchangehistoryentry.seq".equals(mappingKey))
        {
          mappingKey = "seq";
          value = "seq";
        }
        // Multi-value fields are copied element by element, keeping only the base data primary key
        // of each element.
        if ((oldTripEntry.get(value) instanceof DynamicObjectCollection))
        {
          DynamicObjectCollection histroryCollection = newHistory.getDynamicObjectCollection(mappingKey);
          for (DynamicObject d : oldTripEntry.getDynamicObjectCollection(value))
          {
            DynamicObject n = histroryCollection.addNew();
            n.set("fbasedataid_id", ErCommonUtils.getPk(d.getDynamicObject("fbasedataid")));
          }
        }
        else
        {
          newHistory.set(mappingKey, "seq".equals(value) ? Integer.valueOf(seq++) : oldTripEntry.get(value));
        }
      }
    }
  }
  
  protected void addTripEntryChangeValidator(AddValidatorsEventArgs e)
  {
    e.addValidator(new TripEntryInfoChangeValiator());
  }
  
  /**
   * Returns a new instance of the same validator that onAddValidators registers.
   */
  public AbstractValidator getTripEntryInfoChangeValiator()
  {
    return new TripEntryInfoChangeValiator();
  }
  
  private static class TripEntryInfoChangeValiator
  extends AbstractValidator
  {
    public void validate()
    {
      ExtendedDataEntity[] dataEntities = this.getDataEntities();
      for (ExtendedDataEntity dataEntity : dataEntities)
      {
        DynamicObject billObj = dataEntity.getDataEntity();
        // The checks are exclusive per bill, so only the first failing rule adds a message: loan
        // bills first, then any status other than E, then a positive reimbursetime.
        if (billObj.getBoolean("isloan")) {
          addErrorMessage(dataEntity, ResManager.loadKDString("出差借款单不能变更。", "TripEntryInfoChangeOP_0", "fi-er-opplugin", new Object[0]));
        } else if (!billObj.getString("billstatus").equals(ErBillStatusEnum.E.name())) {
          addErrorMessage(dataEntity, ResManager.loadKDString("只有审核通过的出差申请单才能变更。", "TripEntryInfoChangeOP_1", "fi-er-opplugin", new Object[0]));
        } else if (billObj.getInt("reimbursetime") > 0) {
          addErrorMessage(dataEntity, ResManager.loadKDString("出差申请单已经报销，不能变更。", "TripEntryInfoChangeOP_2", "fi-er-opplugin", new Object[0]));
        }
      }
    }
  }
}
