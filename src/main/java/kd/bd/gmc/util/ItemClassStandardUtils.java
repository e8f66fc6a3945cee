/*
 * Finds the goods class standard records that an organization may use, by collecting the
 * organizations above it in its structure, and also derives ancestor long numbers from
 * dot-separated codes. getGroupStandard runs three queries in sequence: structure rows for the
 * entity's control view and the org, enabled org IDs matching the split codes, then standard IDs
 * created by those orgs. getGroupStandardFilter wraps that set in an id "in" filter.
 */
package kd.bd.gmc.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import kd.bd.gmc.common.enums.EnableStatusEnum;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

public class ItemClassStandardUtils {
	private static Log logger = LogFactory.getLog(ItemClassStandardUtils.class);
	public static final String EntityID_Org_structure = "bos_org_structure";
	public static final String EntityID_Org_org = "bos_org";
	
	public static QFilter getGroupStandardFilter(final String entityNumber,final Long createOrg,final boolean isAddEnable){
		Set<Long> standardSetIds = getGroupStandard(entityNumber, createOrg, isAddEnable);
		QFilter standardFilter = new QFilter("id", "in", standardSetIds);
		
		return standardFilter;
		
	}
	
	public static Set<Long> getGroupStandard(final String entityNumber,final Long createOrg,final boolean isAddEnable){
		
		Set<Long> standardSetIds = new HashSet<Long>();
		try{
		
			DynamicObject ctrlview = BaseDataServiceHelper.getCtrlview(entityNumber);
			// With no control view for the entity, no query runs and the empty set is returned.
			if(ctrlview == null) return standardSetIds;
			ORM orm = ORM.create();
	
			//当前创建组织所属的上级组织（含本级）
			QFilter f1 = new QFilter("view.id", "=", ctrlview.getPkValue());
			QFilter f2 = new QFilter("org", "=" ,createOrg);
			
			Set<String> orglongnumberSets = new HashSet<String>();//上级组织 长编码
			// Each data set is closed in its own finally block, so a failing iteration still
			// releases it.
			DataSet ds = orm.queryDataSet(ItemClassStandardUtils.class.getName(), EntityID_Org_structure, "longnumber", new QFilter[]{f1,f2});
			try{
			Iterator<Row> iter = ds.iterator();
			while(iter.hasNext()) {
			      Row row = iter.next();
			      if(row.getString("longnumber")!=null){
			    	  orglongnumberSets.add(row.getString("longnumber"));
			      }
			}
			}finally{
		        if (ds != null) {
			          ds.close();
			    }
			 }
			
			Set<String> orgnumberSets = new HashSet<String>();//上级组织 编码
			// The set merges duplicate codes that appear in more than one long number.
			for(String orglongnumber : orglongnumberSets){
				String[] orgnumbers = orglongnumber.split("!");
				//把 3!2!1 分割为 3 2 1
				orgnumberSets.addAll(Arrays.asList(orgnumbers));
			}
			//按编码查询 bos_org，获取组织ID
			QFilter f = new QFilter("number", "in", orgnumberSets);
			// f2 is reused below, so this enable condition also limits the standard records when
			// isAddEnable is true.
			f2 = new QFilter("enable","=",EnableStatusEnum.ENABLE.getValue());//排除未启用的组织
			QFilter[] qFilters =new QFilter[]{f,f2};
			Set<Long> orgIdSets = new HashSet<Long>();//上级组织 ID 集合
			
			DataSet ds1 = orm.queryDataSet(ItemClassStandardUtils.class.getName(), EntityID_Org_org, "id", qFilters);
			try{
			Iterator<Row> iter = ds1.iterator();
			while(iter.hasNext()) {
			      Row row = iter.next();
			      if(row.getLong("id")!=null){
			    	  orgIdSets.add(row.getLong("id"));
			      }
			}
			}finally{
		        if (ds1 != null) {
			          ds1.close();
			    }
			 }
			
			f = new QFilter("createorg", "in", orgIdSets);
			
			// If isAddEnable is true, only enabled standards are kept; otherwise standards of any
			// status from those orgs are returned.
			if(isAddEnable){
				qFilters =new QFilter[]{f,f2};
			}else{
				qFilters =new QFilter[]{f};
			}
			
			
			DataSet ds2 = orm.queryDataSet(ItemClassStandardUtils.class.getName(), "bd_goodsclassstandard", "id", qFilters,"id");
			try{    	
			Iterator<Row> iter = ds2.iterator();
			while(iter.hasNext()) {
			      Row row = iter.next();
			      if(row.get("id")!=null){
			    	  // The id is read untyped and parsed from its text form.
			    	  standardSetIds.add(Long.parseLong(row.get("id").toString()));
			      }
			}
			}finally{
				if (ds2 != null) {
					ds2.close();
			    }
			 }
		}catch(Exception ex){
			// Any exception is only logged, so callers get whatever IDs were gathered before it,
			// possibly none.
			logger.error(ex);
		}
		
		
		return standardSetIds;
	}
	
	
	/**
	 * 获取所有上级长编码（以"."分隔），不含本级，包含根级
	 * 
	 * @param longnumber  为空或不含"."时返回空列表
	 */
	public static List<String> getAllSuperiorLongnumber(String longnumber){
		
		if(StringUtils.isBlank(longnumber)||longnumber.indexOf('.')==-1) return new ArrayList<String>(0);
		List<String> superiorLongnumberSet = new ArrayList<String>(32);
		String superiorLongnumber = StringUtils.substringBeforeLast(longnumber, ".");
		superiorLongnumberSet.add(superiorLongnumber);
		
		// For "1.2.3", the first cut gives "1.2" and this loop adds "1". Because the check is
		// greater than zero, a remainder that starts with a dot stops the loop.
		while(superiorLongnumber.indexOf('.')>0){
			superiorLongnumber = StringUtils.substringBeforeLast(superiorLongnumber, ".");
			superiorLongnumberSet.add(superiorLongnumber);
		}
		
		return superiorLongnumberSet;
	}
	

}
