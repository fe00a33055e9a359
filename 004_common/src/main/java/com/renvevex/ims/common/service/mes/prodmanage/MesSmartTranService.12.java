package com.renvevex.ims.common.service.mes.prodmanage;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.util.BaseService;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class MesSmartTranService extends BaseService
{
    private void checkPdTfNotDsPostMn(DataRow olds, DataRow result)
    {
    	if (result.exists("t_post_deal_type") && result.getInt("t_post_deal_type") == 1) {
    		return;
    	}
    	
    	DataTable dsPostMn = result.getObject("ds_post_mn",DataTable.class);
    	//当前作业计划无生产准备
    	if(dsPostMn.isEmpty()) {
    		result.setInt("t_post_deal_type", 1);
    		return;
    	}

    	//把匹配到的工号对应的实际数和所需数记录下来
    	DataTable dsPostLd = result.getObject("ds_post_ld",DataTable.class);
    	Map<String,Long> aList = new HashMap<>(dsPostLd.size());
    	result.setObject("a_list", aList);
    	
    	dsPostLd.forEach(b -> {
    		//查询工号是否有配置跟当前工序
    		checkPdTfNotDsPostMnDsCk(olds, result, b);
    		DataTable dsCheckPost = result.getObject("ds_check_post",DataTable.class);
    		//工号无岗位或岗位没有配置组织工群
    		if (dsCheckPost.isEmpty()) {
    			result.setInt("t_post_deal_type", 1);
    			// This return only ends the current row's lambda and the loop continues. The flag
    			// still makes checkPostDownTfTpdt1 set every row to post_deal_type 1.
    			return;
    		}
    		
    		//查询组织工群和层级
    		checkPdTfNotDsPostMnMgl(olds, result);
    		
    		//默认不需要调度
    		boolean isTf=false;
    		// Reset for every row so that a true from an earlier row cannot leak into this one.
    		result.setObject("is_tf", isTf);
    		
    		//如果工号有生产准备
    		checkPdTfDsPostLdIsEmDs(olds, result);
    		checkPdTfNotDsPostMnFor(olds, result, b);
    		checkPdTfNotDpmDmswmNot(olds, result, b);
    		
    	});
    	
    }
    private void checkPdTfNotDpmDmswmNot(DataRow olds, DataRow result, DataRowImpl b){
    	Map<String,Long> aList = result.getObject("a_list",Map.class);
    	DataTable dsMoSchedWpMatch = result.getObject("ds_mo_sched_wp_match",DataTable.class);
    	if(dsMoSchedWpMatch.isEmpty()){
    		ckPdTfNotDpmDmswmNotIsTf(olds, result, b);
    		return;
    	}
    	
    	String psCode = b.getString("ps_code");
		String wpCode = b.getString("wp_code");
		String wuCode = b.getString("wu_code");
		// Codes are joined with no separator, e.g. "P1"+"W2"+"U3" gives "P1W2U3". A null wu_code
		// adds the text "null" to the key.
		String pww=psCode+wpCode+wuCode;
    	boolean key=aList.containsKey(pww);
    	long onlineqty=0;//正在生产数量
    	
    	if(!key) {
    		DataRow temp = new DataRowImpl();
    		temp.setObject("org_code", olds.getObject("org_code"));
    		temp.setObject("mo_code_t", olds.getObject("mo_code_t"));
    		temp.setObject("wp_code", wpCode);
    		temp.setObject("ps_code", psCode);
    		String sql="select count(1) onlineqty  \n"+
    				"from mes_mo_post_ld \n"+
    				"where org_code=:org_code \n"+
    				"and mo_code=:mo_code_t  and wp_code=:wp_code \n"+
    				"and ps_code=:ps_code and pstld_stat=1";
        	// The work-unit filter uses the request's wu_code, not the row's. Without it the count
        	// covers every work unit of the process.
        	if(olds.existsAndNotEmpty("wu_code")){
        		sql+=" and wu_code=:wu_code ";
        		temp.setObject("wu_code",olds.getObject("wu_code"));
        }
    	// The first row for a key queries the database. Later rows reuse and raise the cached
    	// count, so rows handled earlier in the same run count as online.
    	DataRow dataRow = masterDaoHelper.selectOne(sql, temp);
    	aList.put(pww, dataRow.getLong("onlineqty"));
    	onlineqty=dataRow.getLong("onlineqty");
    	}else {
    		onlineqty=aList.get(pww);
    	}
    	
    	DataTable dsPostMnMatchs = result.getObject("ds_post_mn_match",DataTable.class);
    	//匹配生产控制项最大的配置
    	DataRow dsPostMnMatch = dsPostMnMatchs.get(dsPostMnMatchs.size()-1);
		long stdPunm = dsPostMnMatch.getLong("std_pnum");
		// For example, with std_pnum 3 and 2 people online, this row is flagged and the cached
		// count becomes 3. The next row with the same key sees 3, is not flagged, and stays
		// post_deal_type 1.
		if (onlineqty < stdPunm) {
			onlineqty+=1;
			aList.put(pww, onlineqty);
			result.setObject("is_tf", true);
		}
		
		ckPdTfNotDpmDmswmNotIsTf(olds, result, b);
    }
    private void ckPdTfNotDpmDmswmNotIsTf(DataRow olds, DataRow result, DataRowImpl b){
    	// Unboxing is safe because the caller always stores is_tf before this runs. Per the
    	// comments, 2 means waiting for dispatch and 1 means no dispatch.
    	Boolean isTf = result.getObject("is_tf",Boolean.class);
    	if (isTf) {
		    //需要调度，等待调度
    		b.setInt("post_deal_type", 2);
        }else {
		    //不需要调度
    		b.setInt("post_deal_type", 1);
        }
    	b.setObject("tf_code", olds.getObject("tf_code"));
    }
    private void checkPdTfNotDsPostMnFor(DataRow olds, DataRow result, DataRowImpl b){
    	DataTable dsPostMn = result.getObject("ds_post_mn",DataTable.class);
    	String psCode = b.getString("ps_code");
    	String wpCode = b.getString("wp_code");

    	dsPostMn.forEach(k -> {
    		String psCodek=k.getString("ps_code");
    		String wpCodek=k.getString("wp_code");
    		// Matches on process and post only. Work units are compared later, against the
    		// schedule plans.
    		if (!(psCode + wpCode).equals(psCodek + wpCodek)) {
    			return;
    		}
    		
    		//如果生产准备有配组织工群
    		if(k.existsAndNotEmpty("gop_code")) {
    			checkPdTfNotDsPostMnMglm(olds, result, k);
    			DataRow moGopLevelMn = result.getObject("mo_gop_level_mn",DataRow.class);
        		DataRow moGopLevel = result.getObject("mo_gop_level",DataRow.class);
        		
        		//如果生产准备维护的层阶大于操作工号的层级
        		if(moGopLevelMn.getInt("gop_level")>moGopLevel.getInt("gop_level")) {
        			return;
        		}
        	}
    		
    	    DataTable dsPostMnMatch = result.getObject("ds_post_mn_match",DataTable.class);
    	    dsPostMnMatch.add(k);
    		
    		// 查询当前工单的加工计划
    		checkPdTfNotDsPostMnDmsw(olds, result, k);
    	    // 保存满足条件的作业计划
    		checkPdTfNotDsPostMnDmswFor(olds, result, b, k);
    	});
    	
    }
    /**
     * Keeps at most one plan per setting: the first whose wu_code equals the row's, or the first
     * where both are empty. A plan that has a work unit when the row has none, or the reverse,
     * never matches.
     */
    private void checkPdTfNotDsPostMnDmswFor(DataRow olds, DataRow result, DataRowImpl b,DataRowImpl k){
    	DataTable dsMoSchedWp = result.getObject("ds_mo_sched_wp",DataTable.class);
        DataTable dsMoSchedWpMatch = result.getObject("ds_mo_sched_wp_match",DataTable.class);
        
        for (int i=0; i < dsMoSchedWp.size(); i++){
           DataRow dataRow=dsMoSchedWp.get(i);
           DataRowImpl temp=new DataRowImpl();
           // Copied into a new row, so the match table holds its own row and not the query
           // result's row.
           temp.addAll(dataRow);
           
           //本工单本工序数据和作业计划数据都没有工作单元的话，则保存作业计划
           if((b.notExistsOrIsEmpty("wu_code")) 
          		 && (dataRow.notExistsOrIsEmpty("wu_code"))){
             dsMoSchedWpMatch.add(temp);
             break;
           }else if(dataRow.existsAndNotEmpty("wu_code")
          		 && b.existsAndNotEmpty("wu_code")){
              if (StringUtils.equals(dataRow.getString("wu_code"),b.getString("wu_code"))) {
                  dsMoSchedWpMatch.add(temp);
                  break;
                  }
             } else{
          	  continue;
           }
       }
    }
    private void checkPdTfNotDsPostMnDmsw(DataRow olds, DataRow result, DataRowImpl k){
    	String sql="select a.global_id, a.org_code, a.mo_code, a.seq, a.mo_tpwp_id, a.wu_code, a.p_qty, a.wp_pbdate, a.wp_pedate, a.std_cy, a.person_num, a.is_cancel from bs_mo_sched_wp a \n"+
    	            "left join bs_mo_tpwp b on a.mo_tpwp_id=b.mo_tpwp_id  \n"+
    			    "where a.org_code=:org_code and a.mo_code=:mo_code \n"+
    	            "and b.wp_code=:wp_code and a.is_cancel ='n' ";
    	DataRow temp=new DataRowImpl();
    	temp.setObject("org_code", olds.getObject("org_code"));
    	temp.setObject("mo_code",olds.getObject("mo_code_t"));
    	temp.setObject("wp_code",k.getObject("wp_code"));
    	
    	DataTable dts = masterDaoHelper.select(sql, temp);
    	result.setObject("ds_mo_sched_wp", dts);
    }
    
    private void checkPdTfNotDsPostMnMglm(DataRow olds, DataRow result, DataRowImpl k){
    	DataRow in = new DataRowImpl();
        in.setObject("model_code", "bs_gop");
        in.setObject("org_code", olds.getObject("org_code"));
        in.setObject("gop_code", k.getObject("gop_code"));
        in.setLong("check_type", 1);
        DataRow dataRow =  checkHelper.checkData(in);
        
    	result.setObject("mo_gop_level_mn", dataRow);
    }
    
    private void checkPdTfNotDsPostMnMgl(DataRow olds, DataRow result){
    	DataTable dsCheckPost=result.getObject("ds_check_post",DataTable.class);
    	// Only the first post row is used. The caller has already returned when this table is
    	// empty.
    	DataRow tempData=dsCheckPost.get(0);
    	//如果操作工号的工序下的岗位没有配置组织工群的话，层级取0
    	if(tempData.notExistsOrIsEmpty("gop_code")){
    	  DataRow temp = new DataRowImpl();
    	  temp.setInt("gop_level", 0);
    	  result.setObject("mo_gop_level", temp);
    	  return;
    	}
    	DataRow in = new DataRowImpl();
        in.setObject("model_code", "bs_gop");
        in.setObject("org_code", olds.getObject("org_code"));
        in.setObject("gop_code",dsCheckPost.get(0).getObject("gop_code"));
        in.setLong("check_type", 1);
        DataRow dataRow =  checkHelper.checkData(in);
    	result.setObject("mo_gop_level", dataRow);
    }
    
    private void checkPdTfNotDsPostMnDsCk(DataRow olds, DataRow result,DataRowImpl b) {
    	DataRow temp = new DataRowImpl();
    	temp.setObject("pstld_user",b.getObject("pstld_user"));
    	temp.setObject("ps_code",b.getObject("ps_code"));
    	String sql = "select gop_code from bs_emp_post where em_code =:pstld_user and ps_code =:ps_code ";
    	DataTable dts = masterDaoHelper.select(sql, temp);
    	result.setObject("ds_check_post", dts);
    }
    
    private void checkPostDownTfTpdt1(DataRow olds, DataRow result) {
    	DataTable dsPostLd = result.getObject("ds_post_ld",DataTable.class);
    	int tPostDealType = result.getInt("t_post_deal_type");
    	// When the overall type is 1, every row is forced to 1 whatever the per-row matching
    	// decided, so post_tf_list ends up empty.
    	if(1 == tPostDealType) {
    		dsPostLd.forEach(b -> {
    			b.setObject("post_deal_type", tPostDealType);
    			b.setObject("tf_code", olds.getObject("tf_code"));
    		});
    	}
    	
    	DataTable postTfList = new DataTable();
    	result.setObject("post_tf_list", postTfList);
    	dsPostLd.forEach(b -> {
    		if(b.getInt("post_deal_type") == 2) {
    			postTfList.add(b);
    		}
    	});
    }
    /**
     * 判断生产准备有配组织工群的是否需要调度
     */
    private void checkPdTfDsPostLdIsEm(DataRow olds, DataRow result)
    {
    	// Reset on every call. Any post_tf_type other than 1 or 2 leaves it 0 and builds none of
    	// the data sets.
    	result.setInt("t_post_deal_type", 0);
    	
    	if(olds.getInt("post_tf_type")==1) {
    		result.setInt("t_post_deal_type", 1);//只处理调度前操作
    		return;
    	}
    	if(olds.getInt("post_tf_type")==2) {//下达后调度处理操作
    		if(olds.notExistsOrIsEmpty("mo_code_t")) {
    			result.setInt("t_post_deal_type", 1);
    			return;
    		}
    		//是否分工序领料的工单
    		if(checkMoProgWpStat(olds,result)) {
    			result.setInt("t_post_deal_type", 1);
    			return;
    		}
    		
    		// Must run before the preparation query, which binds wp_list in its IN clause.
    		checkPdTfDsPostLdIsEmWpList(olds,result);
        	//查询生产准备
        	checkPdTfDsPostLdIsEmDsPostMn(olds,result);
        	//初始化数据集
        	checkPdTfDsPostLdIsEmDs(olds,result);
    	}
    	
    	
    }
    
    /**
     * 判断目标工单当前工序和工作单元是否有状态为4的加工进度
     * @param olds
     * @param result
     * @return  true：存在此类加工进度
     */
    private boolean checkMoProgWpStat(DataRow olds, DataRow result) {
    	if(olds.notExistsOrIsEmpty("mo_code_t")) return false;
    	//是否分工序领料的工单
    	DataRow in = new DataRowImpl();
        in.setObject("model_code", "bs_mo");
        in.setObject("org_code", olds.getObject("org_code"));
        in.setObject("mo_code", olds.getObject("mo_code_t"));
        in.setLong("check_type", 1);

        DataRow motHd=checkHelper.checkData(in);
        // Only orders with cal_res_type 2 are checked, and only when both wp_code and wu_code are
        // given. Every other case returns false.
        if (2==motHd.getInt("cal_res_type")) {
        	if(olds.notExistsOrIsEmpty("wp_code") || olds.notExistsOrIsEmpty("wu_code")) return false;
        	//取消或报废的加工单不再提示
        	String sql = "select 1  from bs_mo_prog_wp a\n"+
					"left join bs_mo_tpwp b on a.org_code = b.org_code and a.mo_code = b.mo_code and a.mo_tpwp_id = b.mo_tpwp_id \n"+
					"where a.org_code = :org_code and a.mo_code =:mo_code and a.is_cancel ='n' \n"+
					"and b.wp_code =:wp_code and a.wu_code = :wu_code and a.wp_stat = 4 ";
        	DataRow t = new DataRowImpl();
        	t.addAll(olds, new String[] {"org_code", "wp_code","wu_code"});
        	t.setObject("mo_code", olds.getObject("mo_code_t"));
        	if(masterDaoHelper.hasData(sql, t)) {
        		return true;
        	}
        	
        }
        return false;
    }
    
    private void checkPdTfDsPostLdIsEmDs(DataRow olds, DataRow result) {
    	//初始化匹配到的生产准备控制项
    	DataTable dsPostMnMatch =new DataTable();
    	DataTable dsMoSchedWpMatch =new DataTable();
        result.setObject("ds_post_mn_match", dsPostMnMatch);
        //保存匹配到的作业计划
        result.setObject("ds_mo_sched_wp_match", dsMoSchedWpMatch);
        
    }
    /**
     * 工单的生产准备
     * @param olds
     * @param result
     */
    private void checkPdTfDsPostLdIsEmDsPostMn(DataRow olds, DataRow result) {
    	List wpList = result.getObject("wp_list",List.class);
    	DataRow temp = new DataRowImpl();
    	temp.setObject("org_code", olds.getObject("org_code"));
    	temp.setObject("mo_code_t", olds.getObject("mo_code_t"));
    	temp.setObject("wp_list",wpList);
    	// Skips processes that already have an uncancelled progress record with wp_pstld_stat 10
    	// and no tf_code.
    	String sql = "select a.global_id, a.org_code, a.mo_code, a.seq, a.wp_code, a.ps_code, a.gop_code, a.std_pnum from bs_mo_mn_post a where a.org_code=:org_code and a.mo_code=:mo_code_t and a.wp_code in (:wp_list)\n"+
    			     "and not exists " + 
    			     " (select 1 from bs_mo_prog_wp x \n" + 
    			     "   inner join bs_mo_tpwp y on x.org_code=y.org_code and x.mo_code=y.mo_code and x.mo_tpwp_id=y.mo_tpwp_id \n" + 
    			     "   where x.org_code=a.org_code and x.mo_code=a.mo_code and y.wp_code=a.wp_code and x.wp_pstld_stat=10 \n" + 
    			     "   and x.org_code=:org_code and x.mo_code=:mo_code_t and x.is_cancel='n' and x.tf_code is null)";

    	
    	DataTable dts = masterDaoHelper.select(sql, temp);
    	result.setObject("ds_post_mn", dts);
    }
    
    
    
    /**
     * HashMap keys remove duplicate process codes. The list order follows the map, not ds_post_ld.
     */
    private void checkPdTfDsPostLdIsEmWpList(DataRow olds, DataRow result) {
    	DataTable dsPostLd = result.getObject("ds_post_ld",DataTable.class);
    	Map<String,Object> wpMap = new HashMap<>(dsPostLd.size());
    	dsPostLd.forEach(b -> {
    		wpMap.put(b.getString("wp_code"), b);
    	});
    	
    	List<String> wpList = new ArrayList<>(dsPostLd.size());
    	result.setObject("wp_list", wpList);
    	for (Iterator iterator = wpMap.keySet().iterator(); iterator.hasNext();) {
    		wpList.add((String)iterator.next());
		}
    	
    }
    /**
     * 查询工单的在岗记录
     */
    private void checkPdTfDsPostLd(DataRow olds, DataRow result) {
    	DataRow moHd = result.getObject("mo_hd",DataRow.class);
    	int calResType=moHd.getInt("cal_res_type");
    	//查询在岗记录
    	String sql = "select post_ld_id, org_code, mo_code, wp_code, pl_code,\n"+
            "dev_code, wu_code, pstld_stat, pstld_date, pstld_user,\n"+
            "ps_code, gop_code, this_op_times, tot_op_times, aup_op_times,\n"+
            "skd_pstld_user, ptud_date, tf_code, post_deal_type\n"+
            "from mes_mo_post_ld where org_code=:org_code and mo_code=:mo_code \n"+
            "and pstld_stat=1 ";
    	DataRow temp = new DataRowImpl();
    	temp.setObject("org_code", olds.getObject("org_code"));
    	temp.setObject("mo_code", olds.getObject("mo_code"));
    	// For cal_res_type 2 the search narrows to the given process and work unit. Otherwise it
    	// covers every on-post record of the order.
    	if(2==calResType){//具体工序
    	   if(olds.existsAndNotEmpty("wp_code")){
    		 sql+=" and wp_code=:wp_code ";
    		 temp.setObject("wp_code", olds.getObject("wp_code"));
    	   }
    	      if(olds.existsAndNotEmpty("wu_code")){
    		     sql+=" and wu_code=:wu_code ";
    		     temp.setObject("wu_code", olds.getObject("wu_code"));
    	    }
    	}
      
    	DataTable dts = masterDaoHelper.select(sql, temp);
    	//如果无需调度
    	if(dts.isEmpty()) {
    		// ds_post_ld is left unset on this path, so later steps must stop when end is "y".
    		olds.setObject("end", "y");
    		return;
    	}
    	result.setObject("ds_post_ld", dts);
    }
    private void ckPostDownTfParams(DataRow olds){
    	checkHelper.checkParams(olds, new String[]{"org_code","mo_code","post_tf_type","tf_code"}, 3);
    	//清除上次的结束标记
    	if(olds.exists("end")) {
    		olds.remove("end");
    	}
    	
    	// The row and the order header are built only once. Later calls on the same olds reuse the
    	// cached mo_hd.
    	if(olds.notExists("row")) {
    		DataRow row = new DataRowImpl();
    		olds.setObject("row",row);
    		//工单基础数据
    		DataRow in = new DataRowImpl();
    	    in.setString("model_code", "bs_mo");
    	    in.setObject("org_code", olds.getObject("org_code"));
    	    in.setObject("mo_code", olds.getObject("mo_code"));
    	    in.setLong("check_type", 1);
    	    DataRow dataRow = checkHelper.checkData(in);
    		row.setObject("mo_hd", dataRow);
    	}
    }
    private void checkPostDownTr(DataRow olds) {
    	ckPostDownTrParams(olds);
    	DataRow row = olds.getObject("row",DataRow.class);
    	// The row's tf_code replaces any tf_code passed in the request.
    	olds.setObject("tf_code",row.getObject("tf_code"));
    	//查询调度单
    	DataRow in = new DataRowImpl();
        in.setObject("model_code", "bs_mo_tf");
        in.setObject("org_code", olds.getObject("org_code"));
        in.setObject("tf_code", olds.getObject("tf_code"));
        in.setLong("check_type", 1);
        DataRow dataRow = checkHelper.checkData(in);
        // If the dispatch has no mo_code_t, the previous value in olds stays.
        if (dataRow.existsAndNotEmpty("mo_code_t")) {
        	olds.setObject("mo_code_t",dataRow.getObject("mo_code_t"));
        }
    }
    private void ckPostDownTrParams(DataRow olds){
    	checkHelper.checkParams(olds, new String[]{"org_code","mo_code","post_tf_type","row"}, 3);
    }
    
    private void upExceData(DataRow olds, DataRow result) {
    	// One server time is read first, so every updated record gets the same completion date.
    	Date startTime = masterDaoHelper.getServerDateTime();
		DataTable bsExceHandles = result.getObject("bs_exce_handles",DataTable.class);
		if (bsExceHandles.isEmpty()) return;
		
		//集合参数
		DataTable ups = new DataTable();
		bsExceHandles.forEach(b -> {
		DataRowImpl up = new DataRowImpl();
		ups.add(up);	
		up.setObject("old_org_code", olds.getObject("org_code"));
		up.setObject("old_mo_code", olds.getObject("mo_code"));
		up.setObject("old_exce_hand_inc", b.getObject("exce_hand_inc"));
		up.setObject("old_exce_hand_stat", b.getObject("exce_hand_stat"));
		up.setObject("exce_hand_stat", 1);//状态强制为已处理
		up.setObject("exce_hand_cmp_date", startTime);
		up.setObject("old_exce_hand_user", b.getObject("exce_hand_user"));
		up.setObject("exce_hand_user", requestHelper.getUser().getUserCode());
		up.setObject("old_exce_hand_method", b.getObject("exce_hand_method"));
		up.setObject("exce_hand_method", messageHelper.getAsFormat("smt.msg.0894", new Object[] {olds.getObject("tf_code")}));
		});
		
		if (ups.isNotEmpty()) masterDaoHelper.updateTable("bs_exce_handle", ups.getRows());
    }
    
   private void upExceHandleGetData(DataRow olds, DataRow result) {
   	String sql = "select exce_hand_inc,exce_hand_stat,exce_hand_user,exce_hand_method\n"+
   	                "from bs_exce_handle\n"+
   	                "where org_code=:org_code and doc_code=:mo_code and exce_hand_stat = 0";
		DataRow temp = new DataRowImpl();
		temp.setObject("org_code", olds.getObject("org_code"));
		temp.setObject("mo_code", olds.getObject("mo_code"));
		DataTable dts = masterDaoHelper.select(sql,temp);
		result.setObject("bs_exce_handles", dts);
   }
    private void upExceHandleParams(DataRow olds) {
    	checkHelper.checkParams(olds, new String[] {"org_code", "mo_code", "tf_code", "row"}, 3);
    }
    private void sdMoTfWuWpsPar(DataRow olds) {
		checkHelper.checkParams(olds, new String[] { "org_code", "mo_code", "tf_mo_stat", "mtrl_tf_type", "mtool_tf_type", "post_tf_type", "row" }, 3);
		// When no new line is given, it defaults to the current pl_code.
		if(olds.notExistsOrIsEmpty("new_pl_code")) {
			olds.setObject("new_pl_code", olds.getObject("pl_code"));
		}
	}
    private void cfQtyDsWpTqtys(DataRow olds) {
    	String sql = "select count(1) cn \n"+
    	                 "from bs_mo_prog_wp\n"+
    	                 "where org_code=:org_code and mo_code=:mo_code and (tf_code='-' or tf_code is null) and wp_tqty>0";
    	DataRow temp = new DataRowImpl();
		temp.setObject("org_code", olds.getObject("org_code"));
		temp.setObject("mo_code", olds.getObject("mo_code"));
		DataRow data = masterDaoHelper.selectOne(sql, temp);
		olds.setObject("ds_wp_tqtys", data);
    }
    private void cfQtyDsTqtys(DataRow olds) {
    	// Quantities are split by whether the progress row has a tf_code, and here '-' counts as
    	// dispatched. An order with no progress rows gets t_qty 0 but a null this_tqty, because
    	// the left join yields one row whose tf_code is null and whose t_qty is null.
    	String sql = "select a.p_qty,sum(case when b.tf_code is not null then b.t_qty else 0 end) t_qty,\n "+
    	                 "sum(case when b.tf_code is not null then b.scrap_qty else 0 end) scrap_qty,\n "+
    	                 "sum(case when b.tf_code is null then b.t_qty else 0 end) this_tqty,\n "+
    	                 "sum(case when b.tf_code is null then b.scrap_qty else 0 end) this_scrapqty\n "+
    	                 "from bs_mo a left join bs_mo_prog b on a.org_code=b.org_code and a.mo_code=b.mo_code \n "+
    	                 "where a.org_code=:org_code and a.mo_code=:mo_code\n "+
    	                 "group by a.p_qty ";
		DataRow temp = new DataRowImpl();
		temp.setObject("org_code", olds.getObject("org_code"));
		temp.setObject("mo_code", olds.getObject("mo_code"));
		DataRow data = masterDaoHelper.selectOne(sql, temp);
		olds.setObject("ds_tqtys", data);
	}
    private void cfQtyParams(DataRow olds)
	{
	    checkHelper.checkParams(olds, new String[] { "org_code", "mo_code" }, 3);
	}
    private void checkUserPass(DataRow olds)
	{
	}
    private void checkUserParams(DataRow olds)
	{
	    checkHelper.checkParams(olds, new String[] { "user_code", "pass" }, 3);
	}
}
