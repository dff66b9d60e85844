/*
 * Checks a field-mapping bill on save, then rewrites its two sample-message fields before the save
 * transaction. A validator added in onAddValidators walks each bill in turn. Filled request and
 * response samples must parse as JSON objects, and the plugin field must contain '#'. Active query
 * and filter rows must keep brackets balanced and at most one level deep. Active mapping rows need
 * exactly one primary key, unique target fields, and a source field when the value type is "1".
 * beforeExecuteOperationTransaction then passes each non-empty sample through
 * TripSyncLogUtils.genClobJsonStr.
 */
package kd.fi.er.opplugin.trip.fieldmapping;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.er.business.trip.exception.TripSyncLogUtils;

import org.apache.commons.lang3.StringUtils;

public class FieldmappingBillSaveOp extends AbstractOperationServicePlugIn{
	@Override
	public void onAddValidators(final AddValidatorsEventArgs e) {
		super.onAddValidators(e);
		e.addValidator(new AbstractValidator()
		{
			@Override
			public void validate()
			{ 
				ExtendedDataEntity[] billEntitys = this.getDataEntities();
				for (ExtendedDataEntity billEntity:billEntitys){
					DynamicObject bill = billEntity.getDataEntity();
					
					//判断请求参数是否为Json格式
					String paramsjson_tag = bill.getString("paramsjson_tag");
					// A blank sample is allowed; only non-empty text must parse, and any exception
					// from fastjson parseObject, such as on malformed text or a JSON array,
					// becomes an error on this bill.
					if(null != paramsjson_tag && !paramsjson_tag.isEmpty()){
						try{
							JSON.parseObject(paramsjson_tag);
						}catch(Exception ee){
							addErrorMessage(billEntity, ResManager.loadKDString("请求参数报文示例格式只能是为JsonObject。", "FieldmappingBillSaveOp_08", "fi-er-opplugin"));
						}
					}
					
					//判断返回数据是否为Json格式
					String datajson_tag = bill.getString("datajson_tag");
					if(null != datajson_tag && !datajson_tag.isEmpty()){
						try{
							JSON.parseObject(datajson_tag);
						}catch(Exception ee){
							addErrorMessage(billEntity, ResManager.loadKDString("返回数据报文示例格式只能是为JsonObject。", "FieldmappingBillSaveOp_07", "fi-er-opplugin"));
						}
					}
					
					//判断插件是否填写或插件格式是否正确
					String classforname = bill.getString("classforname");
					// Only the presence of '#' is checked, so "a#" passes while a null or empty
					// value fails.
					if(null == classforname || !classforname.contains("#")){
						addErrorMessage(billEntity, ResManager.loadKDString("请填写插件或插件格式不正确。", "FieldmappingBillSaveOp_14", "fi-er-opplugin"));
					}
					
					DynamicObjectCollection queryentry = bill.getDynamicObjectCollection("queryentry");
					if(null != queryentry && !queryentry.isEmpty()){
						// count holds the current bracket depth over active rows only; rows whose
						// querystatus is not "1" are skipped and neither open nor close a bracket.
						int count = 0;
						for(int i=0; i<queryentry.size(); i++){
							DynamicObject query = (DynamicObject) queryentry.get(i);
							//判断查询条件是否生效
							if(!"1".equals(query.getString("querystatus"))){
								continue;
							}

							if("(".equals(query.getString("queryleftbracket"))){
								count++;
							}
							// The depth check runs after this row's opening bracket but before its
							// closing one, so rows "(" then "( )" reach depth 2 and are reported,
							// while a single "( )" row goes 1 then 0 and passes.
							if(count > 1){
								addErrorMessage(billEntity, ResManager.loadKDString("查询条件配置错误，左右括号不一致。", "FieldmappingBillSaveOp_04", "fi-er-opplugin"));
							}
							if(")".equals(query.getString("queryrightbracket"))){
								count--;
							}
							// A closing bracket with nothing open drives count to -1; count is not
							// reset, so later active rows can add the same message while it stays
							// negative.
							if(count < 0){
								addErrorMessage(billEntity, ResManager.loadKDString("查询条件配置错误，左右括号不一致。", "FieldmappingBillSaveOp_04", "fi-er-opplugin"));
							}
							String queryfield = query.getString("queryfield");
							// StringUtils.isNumeric accepts only digits, so "20" passes while
							// "-1", "1.5", empty or null fail; the row number given is one-based.
							if(queryfield.equals("pageIndex") && !StringUtils.isNumeric(query.getString("queryvalue"))){
								addErrorMessage(billEntity, ResManager.loadKDString("第%s行，当字段是pageIndex时，值请填入整数。", "FieldmappingBillSaveOp_15", "fi-er-opplugin", i+1));
							}
							if(queryfield.equals("pageSize") && !StringUtils.isNumeric(query.getString("queryvalue"))){
								addErrorMessage(billEntity, ResManager.loadKDString("第%s行，当字段是pageSize时，值请填入整数。", "FieldmappingBillSaveOp_13", "fi-er-opplugin", i+1));
							}
						}
					}
					
					DynamicObjectCollection filterentry = bill.getDynamicObjectCollection("filterentry");
					if(null != filterentry && !filterentry.isEmpty()){
						// The filter entries follow the same bracket rule, keyed on filterstatus
						// and the filter bracket fields.
						int count = 0;
						for(DynamicObject dynamicObject : filterentry){
							//判断数据过滤是否生效
							if(!"1".equals(dynamicObject.getString("filterstatus"))){
								continue;
							}
							
							if("(".equals(dynamicObject.getString("filterleftbracket"))){
								count++;
							}
							if(count > 1){
								addErrorMessage(billEntity, ResManager.loadKDString("数据过滤配置错误，左右括号数量不一致。", "FieldmappingBillSaveOp_01", "fi-er-opplugin"));
							}
							if(")".equals(dynamicObject.getString("filterrightbracket"))){
								count--;
							}
							if(count < 0){
								addErrorMessage(billEntity, ResManager.loadKDString("数据过滤配置错误，左右括号数量不一致。", "FieldmappingBillSaveOp_01", "fi-er-opplugin"));
							}
						}
					}
					
					// A missing or empty mapping entry ends this bill's checks here, so the
					// primary-key rules below apply only when at least one mapping row exists.
					DynamicObjectCollection fieldmapentry = bill.getDynamicObjectCollection("fieldmapentry");
					//判断字段映射中主键是否选择且唯一
					if(null == fieldmapentry || fieldmapentry.isEmpty())
						continue;
					
					//记录主键的数量
					int pkcount = 0;
					//记录已出现的目标字段
					List<String> fileds = new ArrayList<String>(fieldmapentry.size());
					// Only rows with mapstatus "1" take part in the key count, duplicate check and
					// source-field checks.
					for(int i=0 ; i<fieldmapentry.size() ; i++){
						DynamicObject fieldmap = (DynamicObject) fieldmapentry.get(i);
						//校验主键
						if("1".equals(fieldmap.getString("mapstatus"))){
							Boolean mapprimarykey = fieldmap.getBoolean("mapprimarykey");
							if(mapprimarykey){
								pkcount++;
							}
						
							//校验目标字段是否有重复
							String maptargetfield = fieldmap.getString("maptargetfield");
							// The first row using a target field is kept; each later active row
							// with the same field is reported, e.g. rows 1 and 3 mapping one field
							// give an error naming row 3.
							if(fileds.contains(maptargetfield)){
								addErrorMessage(billEntity, String.format(ResManager.loadKDString("字段映射第%1$s行，目标单字段%2$s重复。", "FieldmappingBillSaveOp_05", "fi-er-opplugin"),i+1,maptargetfield));
							}else{
								fileds.add(maptargetfield);
							}
							
							//判断第一个源单字段是否有值(一开中的源单字段)
							String maptype = fieldmap.getString("maptype");
							String fmapsourcefield = fieldmap.getString("mapsourcefield");
							// With maptype "1" a source field is required; whitespace-only text
							// counts as empty because of trim. The extended pair below is checked
							// the same way on its own.
							if("1".equals(maptype) && (null == fmapsourcefield || fmapsourcefield.trim().isEmpty())){
								addErrorMessage(billEntity, String.format(ResManager.loadKDString("字段映射第%s行，取值方式为源单字段，源单字段的值必填。", "FieldmappingBillSaveOp_06", "fi-er-opplugin"), i+1));
							}
							
							//判断第二个源单字段是否有值(二开中的源单字段)
							String maptypeext = fieldmap.getString("maptypeext");
							String mapsourcefieldext = fieldmap.getString("mapsourcefieldext");
							if("1".equals(maptypeext) && (null == mapsourcefieldext || mapsourcefieldext.trim().isEmpty())){
								addErrorMessage(billEntity, String.format(ResManager.loadKDString("字段映射第%s行，取值方式(二开)为源单字段，源单字段(二开)的值必填。", "FieldmappingBillSaveOp_09", "fi-er-opplugin"), i+1));
							}
						}
					}
					//校验是否有主键
					if(pkcount == 0){
						// Together with the next check this requires exactly one active row marked
						// as primary key; zero or two both fail.
						addErrorMessage(billEntity, ResManager.loadKDString("字段映射未设置主键。", "FieldmappingBillSaveOp_02", "fi-er-opplugin"));
					}
					//校验主键是否唯一
					if(pkcount > 1){
						addErrorMessage(billEntity, ResManager.loadKDString("字段映射不能设置多个主键。", "FieldmappingBillSaveOp_03", "fi-er-opplugin"));
					}
				}
			} 
		});
	}

	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
		super.beforeExecuteOperationTransaction(e);
		// Only non-empty samples are replaced with the value genClobJsonStr returns; empty or null
		// ones are left unchanged.
		DynamicObject[] objects = e.getDataEntities();	
		for(DynamicObject d:objects){
			String paramsjson_tag = d.getString("paramsjson_tag");
			if(null != paramsjson_tag && !paramsjson_tag.isEmpty()){
				d.set("paramsjson_tag", TripSyncLogUtils.genClobJsonStr(paramsjson_tag));
			}
			
			String datajson_tag = d.getString("datajson_tag");
			if(null != datajson_tag && !datajson_tag.isEmpty()){
				d.set("datajson_tag", TripSyncLogUtils.genClobJsonStr(datajson_tag));
			}
		}
	}
}
