/*
 * Before the operation transaction, rebuilds each contract bill's party summary fields from its
 * contractpartyentry rows. A signcontract of "0" marks party A, "1" party B and "2" an other
 * party; rows with no contractparty are ignored. Names of each kind are joined with ";" and cut to
 * 1000 characters. The first A row and the first B row also set the party reference and type
 * fields. onPreparePropertys loads the fields that the rebuild reads and writes.
 */
package kd.fi.er.opplugin.publicbiz.bill.contract;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;

/** 
 * 合同台账 操作插件
 * 
 */
public class ErContractOpPlugin extends AbstractOperationServicePlugIn {

	/**
	 * Loads the party entry and every head field that beforeExecuteOperationTransaction reads or
	 * overwrites.
	 */
	@Override
    public void onPreparePropertys(PreparePropertysEventArgs e)
    {
		List<String> fieldKeys = e.getFieldKeys();
		fieldKeys.add("contractpartyentry");
		fieldKeys.add("contractparty");
		fieldKeys.add("signcontract");
		fieldKeys.add("partanews");
		fieldKeys.add("partbnews");
		fieldKeys.add("partatypenew");
		fieldKeys.add("partanew");
		fieldKeys.add("partb");
    	fieldKeys.add("partbtype");
    	fieldKeys.add("partother");
		fieldKeys.add("parta");
		fieldKeys.add("partytype");
    }
	
	@Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e)
    {
    	super.beforeExecuteOperationTransaction(e);

		for(DynamicObject contarctBill : e.getDataEntities())
    	{
    		// An empty string marks "no name yet" for each role, so the first name is stored
    		// without a leading separator.
    		String partanames = "";
    		String partbnames = "";
    		String partothernames = "";
			DynamicObjectCollection conpartyentrycoll = contarctBill.getDynamicObjectCollection("contractpartyentry");
			Boolean isfirst_a = true;
			Boolean isfirst_b = true;
    		if(conpartyentrycoll.size() == 0 ) {
    			contarctBill.set("parta", null);
    			contarctBill.set("partanew", null);
    			contarctBill.set("partanews", "");
    			contarctBill.set("partb", null);
    			contarctBill.set("partbnews", "");
    			contarctBill.set("partother", "");
    		}
    		for(int i = 0; i < conpartyentrycoll.size(); i++) {
				DynamicObject partI = (DynamicObject) conpartyentrycoll.get(i);
				DynamicObject contract = (DynamicObject) partI.get("contractparty");
				String partIsigncontract = partI.getString("signcontract");
				// A row with no party object is skipped, so it neither adds a name nor counts as
				// the first A or first B.
				if(contract != null) {
					//甲方
					if("0".equals(partIsigncontract)) {
						// The first name is stored as it is and later names are appended after
						// ";", e.g. "X" then "X;Y".
						partanames = "".equals(partanames) ? contract.getString("name") : String.format("%1$s%2$s%3$s", partanames, ";", contract.get("name"));
						// Only the first party A row sets partatypenew, partanew and parta; later
						// A rows only add their names.
						if(isfirst_a) {
							contarctBill.set("partatypenew",partI.getString("partytype"));
							contarctBill.set("partanew", partI.getDynamicObject("contractparty"));
							String partytype = partI.getString("partytype");
							// parta holds the party only when the party type is bos_org; partanew
							// keeps the party whatever its type.
							if ("bos_org".equals(partytype)){
								contarctBill.set("parta", partI.getDynamicObject("contractparty"));
							}else {
								contarctBill.set("parta", null);
							}
							isfirst_a = false;
						}
					//乙方
					}else if ("1".equals(partIsigncontract)){
						partbnames = "".equals(partbnames) ? contract.getString("name") : String.format("%1$s%2$s%3$s", partbnames, ";", contract.get("name"));
						// Only the first party B row sets partbtype and partb.
						if(isfirst_b) {
							contarctBill.set("partbtype",partI.getString("partytype"));
							contarctBill.set("partb", partI.getDynamicObject("contractparty"));
							isfirst_b = false;
						}
					}else if("2".equals(partIsigncontract)) {
						partothernames = "".equals(partothernames) ? contract.getString("name") : String.format("%1$s%2$s%3$s", partothernames, ";", contract.get("name"));
					}
				}
			}
    		// When no A row with a party exists, the reference fields are cleared so they do not
    		// keep values from before the rebuild.
    		if(isfirst_a) {
				contarctBill.set("partanew", null);
				contarctBill.set("parta", null);
			}
			if(isfirst_b) {
				contarctBill.set("partb", null);
			}
			// Each joined list is cut to at most 1000 characters before it is stored.
			contarctBill.set("partanews", truncateString(partanames, 1000));
    		contarctBill.set("partbnews", truncateString(partbnames, 1000));
    		contarctBill.set("partother", truncateString(partothernames, 1000));
        }
    }
    
    /**
     * 截取字符串，超过长度的部分截去
     * @param str 原字符串
     * @param maxLenght 最大长度
     * @return 截取后的字符串
     */
    private static String truncateString(String str, int maxLenght) {
    	// Strings of maxLenght characters or fewer are returned unchanged; longer ones keep their
    	// first maxLenght characters, so 1005 characters become the first 1000.
    	if (str.length() <= maxLenght) {
    		return str;
    	}else {
    		return str.substring(0, maxLenght);
    	}
    }
    
    

}
