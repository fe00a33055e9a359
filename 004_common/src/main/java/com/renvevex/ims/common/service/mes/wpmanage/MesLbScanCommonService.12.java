package com.renvevex.ims.common.service.mes.wpmanage;

import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.web.util.BaseService;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;
import org.springframework.beans.factory.annotation.Autowired;

public class MesLbScanCommonService extends BaseService{

	@Autowired
	private MesLbScanCheckService mesLbScanCheckService;
	@Autowired
	private ColumnMapHelper columnMapHelper;
	
	/**
	 * 检查前工序
	 */
	private void mesCheckBtUpMoTfPreWpSd(DataRow params) {
		String orgCode=params.getString("aorg_code");
		String moCode=params.getString("amo_code");
		String wpCode=params.getString("awp_code");
		List<DataRowImpl> bsMoTpwpForms=mesLbScanCheckService.getWpList(orgCode, moCode);
		List<DataRowImpl> tpstruList=mesLbScanCheckService.getTpstruList(orgCode, moCode, bsMoTpwpForms);
		DataRow bsMoTpwpDataRow=new DataRowImpl();
		bsMoTpwpDataRow.setObject("mo_code", moCode);
		bsMoTpwpDataRow.setObject("wp_code", wpCode);
		bsMoTpwpDataRow.setObject("org_code", orgCode);
		DataTable list=disForPreWp(bsMoTpwpDataRow);
		if(list.isEmpty()) {
			return;
		}
		//前工序为不良处理工序时不检查
		if("y".equals(list.get(0).getString("is_ngdeal_wp"))) {
			return;
		}
		// The process and structure lists are kept on row so later steps can reuse them.
		DataRow row=(DataRow)params.getObject("row", DataRow.class);
		row.setObject("bs_mo_tpwp_forms", bsMoTpwpForms);
		row.setObject("tpstru_list", tpstruList);
		row.setObject("pre_wp_list", list.getRows());
		mesCheckBtUpMoTfPreWpOneSd(params, list.getRows());
	}
	
	/**
	 * 检查前工序(含工序组)的状态,状态4和5视为已完成
	 */
	private void mesCheckBtUpMoTfPreWpOneSd(DataRow params, List<DataRowImpl> list) {
		DataRow row=(DataRow)params.getObject("row", DataRow.class);
		// Only the first previous-process row is checked.
		DataRow dataRow=list.get(0);
		DataRow temp=new DataRowImpl();
		temp.setObject("org_code", params.getObject("aorg_code"));
		temp.setObject("mo_code", params.getObject("amo_code"));
		temp.setObject("wp_code", dataRow.getObject("wp_code"));
		String sql="select a.org_code, a.mo_code, a.seq, a.mo_tpwp_id, a.wu_code, a.wp_ld_stat, a.wp_mtld_stat, a.wp_pstld_stat, a.wp_stat, a.is_cancel, a.std_cy, a.wp_tbdate, a.wp_tedate, a.wp_tqty, a.wp_psqty, a.wp_fpsqty, a.wp_ngqty, a.wp_ngqty_seq, a.wp_scqty, a.wp_rwqty, a.wp_mjqty, a.wp_flqty, a.wp_clqty, a.tb_date, a.tb_user, a.tf_date, a.tf_user, a.tf_code, a.pspl_fst_rs, b.wp_code, b.par_wp_grp, b.par_wp_grp_type\n"
				+" from bs_mo_prog_wp a\n"
				+"left join bs_mo_tpwp b on a.org_code = b.org_code\n"
				+"and a.mo_code = b.mo_code and a.mo_tpwp_id = b.mo_tpwp_id  \n"
				+"left join bs_wp c on a.org_code = c.org_code and c.wp_code = b.wp_code \n"
				+"where a.org_code =:org_code and a.mo_code =:mo_code and a.is_cancel ='n' ";
		DataTable progs=masterDaoHelper.select(sql, temp);
		row.setObject("bs_mo_prog_wps", progs);
		// A work order with no uncancelled progress rows is an error, not a pass.
		if(progs.isEmpty()) {
			String msg=messageHelper.getAsFormat("mes.msg.0042", params.getString("aorg_code"), params.getString("amo_code"));
			throw new BusinessException(msg);
		}
		List<DataRowImpl> progWps=(List)progs.stream()
				.filter(b->b.getString("wp_code").equals(dataRow.getString("wp_code"))).collect(Collectors.toList());
		if(progWps.isEmpty()) {
			return;
		}
		
		//不属于工序组:只要有一行已完成即可通过
		AtomicBoolean flag1=new AtomicBoolean(true);
		StringBuilder s1=new StringBuilder();
		progWps.forEach(b->{
			if(b.notExistsOrIsEmpty("par_wp_grp")) {
				// A row in status 4 or 5 clears the check; any other status records a message, but
				// only the first one, because the return below acts as a continue inside forEach.
				if(5!=b.getInt("wp_stat")&&4!=b.getInt("wp_stat")) {
					String name=columnMapHelper.getColumnValueName("wp_stat", b.getInt("wp_stat"));
					String msg1=messageHelper.getAsFormat("mes.msg.0981", b.getString("wp_code"), name);
					if(s1.toString().length()>0) {
						return;
					}
					s1.append(msg1);
				}else {
					flag1.set(false);
				}
			}
		});
		// Whether the previous process belongs to a group is decided by its first matching
		// progress row alone. Outside a group, the check fails only when no row reached status 4
		// or 5 and a message was recorded.
		if(progWps.get(0).notExistsOrIsEmpty("par_wp_grp")) {
			if(flag1.get()&&s1.toString().length()>0) {
				throw new BusinessException(s1.toString());
			}
			return;
		}
		
		String parWpGrp=progWps.get(0).getString("par_wp_grp");
		List<DataRowImpl> progGrp=(List)progs.stream().filter(b->parWpGrp.equals(b.getString("par_wp_grp")))
				.collect(Collectors.toList());
		List<DataRow> preWps=new ArrayList<>();
		StringBuilder msgs=new StringBuilder();
		StringBuilder msgVals=new StringBuilder();
		AtomicBoolean flag=new AtomicBoolean(false);
		List<String> wpStopSuccess1=new ArrayList<>();
		List<String> wpStopSuccess2=new ArrayList<>();
		//工序组类型1:组内每个工序都需已完成
		if(1==progWps.get(0).getInt("par_wp_grp_type")) {
			progGrp.forEach(b->{
				if(!wpStopSuccess2.contains(b.getString("wp_code"))) {
					wpStopSuccess2.add(b.getString("wp_code"));
				}
				if(5!=b.getInt("wp_stat")&&4!=b.getInt("wp_stat")) {
					preWps.add(b);
				}else if(!wpStopSuccess1.contains(b.getString("wp_code"))) {
					wpStopSuccess1.add(b.getString("wp_code"));
				}
			});
			// wpStopSuccess2 holds every distinct process code in the group and wpStopSuccess1
			// holds those with at least one finished row. Any difference means some process has no
			// finished row. For example, with codes A and B where only A finished, the counts are
			// 1 and 2, so the check fails.
			if(wpStopSuccess1.size()!=wpStopSuccess2.size()) {
				flag.set(true);
			}
		}
		//工序组类型2:组内至少一个工序已完成
		if(2==progWps.get(0).getInt("par_wp_grp_type")) {
			progGrp.forEach(b->{
				if(5!=b.getInt("wp_stat")&&4!=b.getInt("wp_stat")) {
					preWps.add(b);
				}else if(!wpStopSuccess1.contains(b.getString("wp_code"))) {
					wpStopSuccess1.add(b.getString("wp_code"));
				}
			});
			// Type 2 fails only when no process code in the group has a finished row.
			if(wpStopSuccess1.size()==0) {
				flag.set(true);
			}
		}
		
		List<String> wps=new ArrayList<>();
		if(flag.get()) {
			//提示信息中最多列出3个工序
			for(int i=0;i<preWps.size();i++) {
				// Only codes with no finished row are listed, each once. Duplicate rows for the
				// same code are skipped.
				if(!wps.contains(preWps.get(i).getString("wp_code"))
						&&!wpStopSuccess1.contains(preWps.get(i).getString("wp_code"))) {
					if(wps.size()==3) {
						break;
					}
					wps.add(preWps.get(i).getString("wp_code"));
					msgs.append(preWps.get(i).getString("wp_code")+messageHelper.get("common.stopsign"));
					String value=columnMapHelper.getColumnValueName("wp_stat", preWps.get(i).getInt("wp_stat"));
					msgVals.append(value+messageHelper.get("common.stopsign"));
				}
			}
			// Trimming one character drops the trailing separator, so this assumes common.stopsign
			// is a single character. When flag is set, at least one code has been appended.
			String names=msgs.substring(0, msgs.length()-1);
			String nameVals=msgVals.substring(0, msgVals.length()-1);
			String msg=messageHelper.getAsFormat("mes.msg.0981", names, nameVals);
			throw new BusinessException(msg);
		}
	}
	
	private void mesCheckBtUpMoTfWpSd(DataRow params) {
			
		getBtWpInvestData(params);
		DataRow row=(DataRow)params.getObject("row", DataRow.class);
		DataTable moProgWps=(DataTable)row.getObject("mo_prog_wps", DataTable.class);
		moProgWps.forEach(b->{
			// Every progress row must be in status 2 or 3 and must not be a defect-handling
			// process. The first row that fails throws.
			if((b.getInt("wp_stat")!=2)&&(b.getInt("wp_stat")!=3)) {
				String name=columnMapHelper.getColumnValueName("wp_stat", b.getInt("wp_stat"));
				String msg=messageHelper.getAsFormat("mes.msg.1712", params.getString("awp_code"),name);
				throw new BusinessException(msg);
			}
			if("y".equals(b.getString("is_ngdeal_wp"))) {
				String msg=messageHelper.getAsFormat("bs.msg.0942", params.getString("awp_code"));
				throw new BusinessException(msg);
			}
		});
		
	}

	
	/**
	 * 检查工单 
	 */
	private void mesCheckBtUpMoTfMoSd(DataRow params) {
		DataRow in=new DataRowImpl();
		
		in.setString("model_code","bs_mo");
		in.setString("org_code", params.getString("aorg_code"));
		in.setString("mo_code", params.getString("amo_code"));
		in.setLong("check_type", 1L);
		DataRow moHd=checkHelper.checkData(in);
		((DataRow)params.getObject("row", DataRow.class)).setObject("mo_hd", moHd);
		
		// in is reused here. model_code, org_code and check_type are overwritten, and mo_code is
		// left from the previous lookup.
		in.setString("model_code","bs_phase");
		in.setString("org_code", params.getString("aorg_code"));
		in.setString("phase_code", moHd.getString("phase_code"));
		in.setLong("check_type", 1L);
		DataRow phaseHd=checkHelper.checkData(in);
		((DataRow)params.getObject("row", DataRow.class)).setObject("phase_hd", phaseHd);
		
		// Only work orders with cal_res_type 2 may pass.
		if(2!=moHd.getInt("cal_res_type")) {
			String name=columnMapHelper.getColumnValueName("cal_res_type", moHd.getInt("cal_res_type"));
			String msg=messageHelper.getAsFormat("mes.msg.0561", moHd.getString("mo_code"),name);
			throw new BusinessException(msg);
		}
	}
	/**
	 * 进出站参数校验 
	 */
	private void mesCheckBtUpMoTfSdParams(DataRow params) {


		if(params.notExistsOrIsEmpty("aorg_code")) {
			checkHelper.checkDataRow(params,new String[] {"org_code"} , 3L);
		}
		if(params.notExistsOrIsEmpty("amo_code")) {
			checkHelper.checkDataRow(params,new String[] {"mo_code"} , 3L);
		}
		if(params.notExistsOrIsEmpty("awp_code")) {
			checkHelper.checkDataRow(params,new String[] {"wp_code"} , 3L);
		}
		
		
		// An empty row is created so later steps can store results on it without a null check.
		if (params.notExistsOrIsEmpty("row")) {
			params.setObject("row", new DataRowImpl());
		}
		
	}
	
	
	/**
     * 引导作业
     * @param params
     */
    public  void guideJob(DataRow params){
    	guideJobParams(params);
    	//查询工单信息
    	guideJobMoData(params);
    	//查询工序SOP
    	guideJobDsSop(params);
    }
    //查询工序SOP
    private void guideJobDsSop(DataRow params) {   
    	DataRow row=(DataRow)params.getObject("row", DataRow.class);   	
    	DataTable dts=null;    	   	
    	DataRow temp=new DataRowImpl();    	
    	temp.setObject("org_code", params.getObject("aorg_code"));
    	String sql="select a.global_id,a.sop_code,a.sop_name,b.tp_code\n"
    			+"from bs_prod_sop a\n"
    			+"inner join bs_prod_sop_wp b on a.sop_code=b.sop_code\n"
    			+"where b.org_code=:org_code and b.prod_code=:prod_code and b.bom_side=:bom_side and a.is_valid='y' ";
    	if(params.existsAndNotEmpty("awp_code")) {
    		// A SOP with no wp_code applies to every process.
    		sql+=" and ( b.wp_code is null or b.wp_code=:wp_code )";
    		temp.setObject("wp_code", params.getObject("awp_code"));
    	}
    	if(row.existsAndNotEmpty("amo_hd")) {
    		DataRow moHd=(DataRow)row.getObject("amo_hd", DataRow.class);
    		sql+=" and (b.tp_code is null or tp_code=:tp_code) ";    		
    		temp.setObject("prod_code", moHd.getObject("prod_code"));
    		temp.setObject("tp_code", moHd.getObject("tp_code"));
    		temp.setObject("bom_side", moHd.getObject("bom_side"));
    		if(moHd.existsAndNotEmpty("bom_ver")) {
    			sql+=" and b.bom_ver=:bom_ver ";
    			temp.setObject("bom_ver", moHd.getObject("bom_ver"));
    		}
    		// This appends the same bom_ver clause again under the same parameter name. Both
    		// clauses bind the later value, so abom_ver takes precedence over the work order's
    		// bom_ver.
    		if(params.existsAndNotEmpty("abom_ver")) {
    			sql+=" and b.bom_ver=:bom_ver ";
    			temp.setObject("bom_ver", params.getObject("abom_ver"));
    		}
    		// An explicit abom_side overrides the side read from the work order.
    		if(params.existsAndNotEmpty("abom_side")) {
    			temp.setObject("bom_side", params.getObject("abom_side"));
    		}
    		
    		dts=masterDaoHelper.select(sql, temp);
    		
    		// The query above has already run, so temp can be reused for the product lookup.
    		temp.clear();
    		temp.setString("model_code", "vi_bs_prod");    		
    		temp.setString("org_code",params.getString("aorg_code"));
    		temp.setString("prod_code", moHd.getString("prod_code"));    		
    		temp.setLong("check_type", 1L);
    		DataRow prodHd=checkHelper.checkData(temp);
    		params.setObject("prod_hd",prodHd);
    		
    	}else {
    		
    		temp.setObject("prod_code", params.getObject("aprod_code"));    		
    		if(params.notExistsOrIsEmpty("abom_side")) {
    			// With no side given, side 0 is used, matching the default that guideJobMoData
    			// applies when bs_mo_smt has no row.
    			temp.setObject("bom_side", 0);
    		}else {
    			temp.setObject("bom_side", params.getObject("abom_side"));
    		}
    		if(params.notExistsOrIsEmpty("atp_code")) {
    			// With no tp_code, only SOPs not tied to any tp_code match.
    			sql+=" and b.tp_code is null ";
    		}else {
    			sql+=" and (b.tp_code is null or tp_code=:tp_code) ";
    			temp.setObject("tp_code", params.getObject("atp_code"));
    		}
    		if(params.existsAndNotEmpty("abom_ver")) {
    			sql+=" and b.bom_ver=:bom_ver ";
    			temp.setObject("bom_ver", params.getObject("abom_ver"));
    		}
    		
    		dts=masterDaoHelper.select(sql, temp);
    	}
    	
    	params.setObject("ds_sop",dts);
    	if(dts.isEmpty()) {
    		return;
    	}
    			
		String attSql="select global_id, att_code, att_ref_id, att_name, att_st_type, compress_flg, att_size, mime_type, model_code, att_spec "
				+ "from ims_atts where att_ref_id in(:att_ref_ids)";
		DataTable atts=new DataTable();
		params.setObject("dt_atts",atts);
		
		if(dts.isNotEmpty()) {
			//按每批200个查询附件
			List<String> list=new ArrayList<>();
			// The ids go into an IN list 200 at a time. For example, 450 SOP rows give queries of
			// 200, 200 and 50, and the tail query below handles the last 50.
			int count=200;
			// Clearing leaves att_ref_ids as the only bound parameter for the attachment query.
			temp.clear();
			
			for(DataRowImpl b:dts.getRows()) {
				list.add(b.getString("global_id"));
				if(list.size()>=count ) {
					temp.setObject("att_ref_ids", list);
					DataTable attList=masterDaoHelper.select(attSql, temp);
					if(attList.isNotEmpty()) {
						atts.addRows(attList.getRows());
					}
					list.clear();
				}
			}
			if(list.size()>0) {
				temp.setObject("att_ref_ids", list);
    			DataTable attList=masterDaoHelper.select(attSql, temp);
    			if(attList.isNotEmpty()) {
					atts.addRows(attList.getRows());
				}
    		}
		}
		
    }
    
    //查询工单信息
    private void guideJobMoData(DataRow params) {  

    	if(params.existsAndNotEmpty("amo_code")) {
    		
    		// The left join plus the case expression make bom_side 0 when the work order has no
    		// bs_mo_smt row.
    		String sql="select a.prod_code,a.tp_code,a.bom_ver,case when b.bom_side is null then 0 else b.bom_side end bom_side\n"
    					+"from bs_mo a\n"
    					+"left join bs_mo_smt b on a.org_code=b.org_code and a.mo_code=b.mo_code \n"
    					+"where a.org_code=:aorg_code and a.mo_code=:amo_code";
    		DataRow temp=new DataRowImpl();
    		temp.setObject("aorg_code", params.getObject("aorg_code"));
    		temp.setObject("amo_code", params.getObject("amo_code"));
    		DataRow dataRow=masterDaoHelper.selectOne(sql,temp);
    		if(null==dataRow) {
    			// When a process code is given, the error names both the process and the work
    			// order.
    			if(params.existsAndNotEmpty("awp_code")) {
    				String msg=messageHelper.getAsFormat("mes.msg.0148", params.getString("awp_code"),params.getString("amo_code"));
					throw new BusinessException(msg);
    			}
    			// The column-undefined message is built from the plain org_code and mo_code names,
    			// so the values are copied under those keys.
    			temp.setObject("mo_code",params.getObject("amo_code"));
    			temp.setObject("org_code",params.getObject("aorg_code"));
				throw new BusinessException(checkHelper.getColumnUndefinedMsg(temp, new String[] {"org_code","mo_code"}));
    		}
			((DataRow)params.getObject("row", DataRow.class)).setObject("amo_hd", dataRow);

    	}
    	
    }
    
    //引导作业参数
	private void guideJobParams(DataRow params) {
		
		if(params.notExistsOrIsEmpty("aorg_code")) {
			//组织不能为空
			checkHelper.checkDataRow(params, new String[] {"org_code"}, 3L);			
		}
		
		if(params.existsAndNotEmpty("awp_code")) {
			checkHelper.checkParams(params, new String[] {"awp_code"}, 3L);
		}
		
		
		// The same applies here: guideJobMoData writes amo_hd onto row.
		if(params.notExistsOrIsEmpty("row")) {
			params.setObject("row", new DataRowImpl());
		}
				
		//工单和产品至少存在一个
		if(params.notExistsOrIsEmpty("amo_code")&&params.notExistsOrIsEmpty("aprod_code")) {
			//工单不能为空
			checkHelper.checkDataRow(params, new String[] {"mo_code"}, 3L);
		}
		
	}
	
	
	/**
	 * 检查工单工序是否关联工站
	 */
	public void checkMoWpIsWu(DataRow params) {
		
		checkHelper.checkDataRow(params, new String[] {"mo_code", "wp_code", "org_code"}, 3L);
		    	
		String sql="select 1 from bs_mo_tpwp where org_code =:org_code and mo_code =:mo_code and wp_code =:wp_code";
		// is_wu defaults to n and becomes y only when the work order has this process.
		params.setString("is_wu", "n");
		if(masterDaoHelper.hasData(sql, params)) {
			params.setString("is_wu", "y");
		}		
		
	}
	/**
	 * 检查工单工序在清站工站的工单工序是否已经加工完
	 */
	public void checkMoWpIsClearWu(DataRow params) {
		
		checkHelper.checkDataRow(params, new String[] {"org_code", "wu_code"}, 3L);
				
		if(params.existsAndNotEmpty("mo_code")) {
		
			DataRow in=new DataRowImpl();
			in.setObject("model_code","bs_mo");
			in.setObject("org_code", params.getObject("org_code"));
			in.setObject("mo_code", params.getObject("mo_code"));
			in.setLong("check_type", 1L);
			DataRow moHd=checkHelper.checkData(in);
			// For a work order with cal_res_type 2, the station counts as clear unless an
			// uncancelled progress row exists at this station (and this process, when given). The
			// return skips the is_mas check below.
			if(2==moHd.getInt("cal_res_type")) {
				params.setString("is_clear_wu", "y");
				
				String sql="select 1 from bs_mo_prog_wp a\n"
						+"left join bs_mo_tpwp b on a.org_code = b.org_code and a.mo_code = b.mo_code \n"
						+"and a.mo_tpwp_id = b.mo_tpwp_id \n"
						+"where a.org_code =:org_code and a.mo_code =:mo_code and a.wu_code =:wu_code and a.is_cancel ='n' ";
				if(params.existsAndNotEmpty("wp_code")) {
					sql+=" and b.wp_code =:wp_code";
				}
				if(masterDaoHelper.hasData(sql, params)) {
					params.setString("is_clear_wu", "n");
				}
				
				return;
			}
					
		}
		
		// When neither branch applies, is_clear_wu is left unset.
		if(params.existsAndNotEmpty("is_mas")&&"y".equals(params.getString("is_mas"))) {
			
			params.setString("is_clear_wu", "y");
			
			// The station counts as not clear when it is linked to the given process in bs_wp_wu.
			String sql="select 1 from bs_wu \n"
					+"where org_code =:org_code and wu_code =:wu_code \n"
					+"and exists \n"
					+"(select 1 from bs_wp_wu x \n"
					+"where x.org_code = bs_wu.org_code and x.wu_code = bs_wu.wu_code and x.wp_code =:wp_code)";
			DataRow t=new DataRowImpl();
			//注意生产GSN日志的时候主表和工单工序单元信息是同一行,如果要需要把wp_code,wu_code等赋值
			t.addAll(params, new String[] {"org_code", "wu_code", "wp_code"});
			if(masterDaoHelper.hasData(sql, t)) {
				params.setString("is_clear_wu", "n");
			}
		}
		
	}

}
