/*
 * When a contract signing bill is submitted, the contract bill named by its "contractid" is
 * loaded. The contract receives status "F", the signing date and the signing address. Party
 * details are copied row by row from the signing bill's "contractpartyentry" into the contract's
 * own party rows. The party names are grouped by the "signcontract" code into three
 * semicolon-joined lists, and the first party of codes "0" and "1" is set on the contract. All
 * changed contracts are saved together in one call. Other operation keys do nothing.
 */
package kd.fi.er.opplugin.publicbiz.bill.contract;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class ContractSignSaveOp extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // These keys make the signing bill's header and party fields available in
        // beginOperationTransaction.
        e.getFieldKeys().add("signdate");
        e.getFieldKeys().add("er_contractbill");
        e.getFieldKeys().add("contractid");
        e.getFieldKeys().add("billstatus");
        e.getFieldKeys().add("signaddress");
        e.getFieldKeys().add("signaddressdetail");
        e.getFieldKeys().add("contractpartyentry");
        e.getFieldKeys().add("partaperson");
        e.getFieldKeys().add("partotherperson");
        e.getFieldKeys().add("partaperson");
        e.getFieldKeys().add("partbperson");
        e.getFieldKeys().add("contractpartyentry");
        e.getFieldKeys().add("signcontract");
        e.getFieldKeys().add("partytype");
        e.getFieldKeys().add("contractparty");
        e.getFieldKeys().add("signtel");
        e.getFieldKeys().add("partysrcentryid");
        e.getFieldKeys().add("taxcertificate");
    }
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // The operation key decides the work. Only "submit" updates contracts.
        String operateKey = e.getOperationKey();
        DynamicObject[] dataEntitys = e.getDataEntities();
        // 提交
        if (StringUtils.equals("submit", operateKey)) {
            List<DynamicObject> ContList = new ArrayList<>(1);
            for (DynamicObject contractSignBill : dataEntitys) {
                // The contract is loaded by the signing bill's "contractid", which is cast to
                // Long.
                DynamicObject contract = BusinessDataServiceHelper.loadSingle(
                        (Long) contractSignBill.get("contractid"),"er_contractbill");

                //1、更新状态、签约时间、签约地点
                contract.set("billstatus","F");
                contract.set("signdate",contractSignBill.get("signdate"));
                contract.set("signaddress",contractSignBill.get("signaddress"));
                contract.set("signaddressdetail",contractSignBill.get("signaddressdetail"));
                //2、将签约单的合同方及签订人等信息写入合同
                DynamicObjectCollection contractpartyentry = contract.getDynamicObjectCollection("contractpartyentry");
                DynamicObjectCollection signpartycoll = contractSignBill.getDynamicObjectCollection("contractpartyentry");
                // If either side has no party rows, the contract is queued with only its status
                // and signing fields changed. Its party names and party A or B are left untouched.
                if(contractpartyentry.size() == 0 || signpartycoll.size()==0 ) {
                    ContList.add(contract);
                    continue;
                }
                String partanames = "";
                String partbnames = "";
                String partothernames = "";
                Boolean isfirst_a = Boolean.TRUE;
                Boolean isfirst_b = Boolean.TRUE;
                // Rows are paired by position over the contract's party rows. The signing bill
                // must have at least that many rows, and any extra rows on the signing bill are
                // not read.
                for (int j = 0;j<contractpartyentry.size();j++){
                    DynamicObject dynamicObjecta = contractpartyentry.get(j);
                    DynamicObject contractparty = ((DynamicObject) signpartycoll.get(j)).getDynamicObject("contractparty");
                    dynamicObjecta.set("contractparty",contractparty);
                    dynamicObjecta.set("partperson",(((DynamicObject) signpartycoll.get(j)).getString("partperson")));
                    dynamicObjecta.set("contactperson",(((DynamicObject) signpartycoll.get(j)).getString("contactperson")));
                    dynamicObjecta.set("signtel",(((DynamicObject) signpartycoll.get(j)).getString("signtel")));
                    dynamicObjecta.set("taxcertificate",(((DynamicObject) signpartycoll.get(j)).getString("taxcertificate")));
                    String partIsigncontract = ((DynamicObject) signpartycoll.get(j)).getString("signcontract");
                    // Rows with a null party still receive the copied contact fields but add no
                    // name to any list.
                    if("0".equals(partIsigncontract) && contractparty != null ){
                        // Names are joined with ";". For example, two code "0" parties named X and
                        // Y give "X;Y", and X also becomes "partanew".
                        partanames ="".equals(partanames)?contractparty.getString("name"):String.format("%1$s%2$s%3$s", partanames,";",contractparty.get("name"));
                        if(isfirst_a){
                            contract.set("partanew", contractparty);
                            isfirst_a = Boolean.FALSE;
                        }
                    }else if("1".equals(partIsigncontract) && contractparty != null){
                        // Code "1" builds the second list in the same way, and its first party
                        // becomes "partb".
                        partbnames ="".equals(partbnames)?contractparty.getString("name"):String.format("%1$s%2$s%3$s", partbnames,";",contractparty.get("name"));
                        if(isfirst_b){
                            contract.set("partb", contractparty);
                            isfirst_b = Boolean.FALSE;
                        }
                    }else if("2".equals(partIsigncontract) && contractparty != null){
                        // Code "2" only builds the name list. No single party field is set for it.
                        partothernames ="".equals(partothernames)?contractparty.getString("name"):String.format("%1$s%2$s%3$s", partothernames,";",contractparty.get("name"));
                    }

                }
                // Each joined list is cut to at most 1000 characters before it is stored.
                contract.set("partanews", truncateString(partanames,1000));
                contract.set("partbnews", truncateString(partbnames,1000));
                contract.set("partother", truncateString(partothernames,1000));
                // Contracts are gathered so that one save call writes them all after the loop.
                ContList.add(contract);
            }

            //将获取到的合同信息进行保存
            SaveServiceHelper.save(ContList.toArray(new DynamicObject[ContList.size()]));

        }

    }
    /**
     * The string is returned unchanged when its length is at most maxLenght, otherwise its first
     * maxLenght UTF-16 chars.
     */
    private static String truncateString(String str, int maxLenght) {
        if (str.length() <= maxLenght) return str;
        return str.substring(0, maxLenght);
    }
}
