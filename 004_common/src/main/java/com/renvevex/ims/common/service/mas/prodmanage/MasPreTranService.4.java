package com.renvevex.ims.common.service.mas.prodmanage;

import com.renvevex.ims.bs.service.BsPhasePrmService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.util.DateTimeUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;
import org.springframework.beans.factory.annotation.Autowired;

public class MasPreTranService extends BaseService {
	@Autowired
	private BsPhasePrmService bsPhasePrmService;
	/**
	 * 合并生产订单时的来源单据检查：
	 * 参数mesp0035不为2且fns_mo_flg为n时，加载来源单据数据并逐行检查
	 * @param pars
	 * @param mainrow
	 */
	private void ngMergeMoTagSysCle(DataRow pars,DataRow mainrow){
		// mainrow must already hold bs_mo_fm_hd.
		DataRow bsMo = (DataRow)mainrow.getObject("bs_mo_fm_hd", DataRow.class);//来源单据
		String phaseCode = bsMo.getString("phase_code");
		String org_code = bsMo.getString("org_code");
		String mesp0035 = "mesp0035";
		int value35 = this.bsPhasePrmService.getInt(org_code,phaseCode, mesp0035,true);
		// Source checks run only when mesp0035 is not 2 and fns_mo_flg is "n".
		if(2 !=value35
			&& "n".equals(pars.getString("fns_mo_flg"))){
			//来源单据的检查
			this.ngMergeMoFmMn(pars,mainrow);	//单据
			this.ngMergeMoFmQty(pars,mainrow);	//数量
			this.ngMergeMoFmLd(pars,mainrow);
			this.ngMergeMoFmBup(pars,mainrow);
			this.ngMergeMoFmTbResult(pars,mainrow);
		}
	}
	/**
	 * 来源检查
	 * @param pars
	 * @param mainrow
	 */
	private void ngMergeMoFmTbResult(DataRow pars,DataRow mainrow){
		DataTable tb_result = (DataTable)pars.getObject("tb_result", DataTable.class);//操作结果集
		tb_result.forEach((DataRowImpl b)->{
			this.ngMergeMoFmTrBsMoMtrlloc(pars,mainrow,b);
			// ngMergeMoFmTrBsMoMtrlloc sets "end" when the row has no matching bs_mo_mtrlloc
			// record or is already flagged with is_check_qty "y". In both cases the quantity
			// checks are skipped and the row is not given a new error.
			if(mainrow.exists("end")){
				mainrow.remove("end");
				// A return inside forEach only ends this row's lambda, so the loop goes on with
				// the next result row. The "end" flag is a signal from the called check; it is
				// removed here so the next row starts without it.
				return;
			}
			this.ngMergeMoFmTrThisQty(pars,mainrow,b);
		});
	}
	/**
	 * 来源数量检查
	 * @param pars
	 * @param mainrow
	 * @param b
	 */
	private void ngMergeMoFmTrThisQty(DataRow pars,DataRow mainrow,DataRowImpl b){
		DataTable fm_qty = (DataTable) mainrow.getObject("fm_qty", DataTable.class);
		String wp_code = b.getString("wp_code");
		List<DataRowImpl> wps = fm_qty.stream().filter(k-> k.getString("wp_code").equals(wp_code)).collect(Collectors.toList());
		// Only the first fm_qty row for this wp_code is read. If there is no such row, get(0)
		// throws.
		BigDecimal p_qty = wps.get(0).getNumeric("p_qty");
		BigDecimal t_qtys = wps.get(0).getNumeric("t_qtys");
		BigDecimal t_qty = wps.get(0).getNumeric("t_qty");
		BigDecimal thisQty = null;
		// If the plan quantity fits in t_qtys minus t_qty, nothing more needs merging. Example:
		// p_qty 80, t_qtys 120, t_qty 30 gives 80 <= 90, so thisQty is 0. With p_qty 100 the test
		// fails and thisQty is 30.
		if(NumberUtils.lessEqual(p_qty, NumberUtils.subtract(t_qtys , t_qty))){//计划数量<=可合并数量
			thisQty = BigDecimal.ZERO;
		}else{
			thisQty = t_qty;
		}
		//领料通知单检查
		this.ngMergeMoFmTrTqFmMnFmLd(mainrow,b,thisQty);
		// "end" means main_code+wp_code is missing from fm_mn or fm_ld. Without this stop, the
		// rule check would run with dosage and dosages left at zero.
		if(mainrow.exists("end")){
			mainrow.remove("end");
			return;
		}
		//数量规则检查
		this.ngMergeMoFmTrTqRule(pars,mainrow,b,thisQty);
	}
	/**
	 * 数量规则主要检查
	 * @param pars
	 * @param mainrow
	 * @param b
	 */
	private void ngMergeMoFmTrTqRule(DataRow pars,DataRow mainrow,DataRowImpl b,BigDecimal thisQty){
		DataRow bsMo = (DataRow)mainrow.getObject("bs_mo_fm_hd", DataRow.class);//来源单据
		String phaseCode = bsMo.getString("phase_code");
		String org_code = pars.getString("forg");
		DataTable fm_ld = (DataTable)mainrow.getObject("fm_ld", DataTable.class);//来源领料数量
		DataTable fm_mn = (DataTable)mainrow.getObject("fm_mn", DataTable.class);//来源班次要货
		String main_code = b.getString("main_code");
		int lpn_mp_stat = b.getInt("lpn_mp_stat");
		String wms035 = "mesp0035";
		// The parameter is read with org code forg here, not the source order's org_code.
		int value35 = this.bsPhasePrmService.getInt(org_code,phaseCode, wms035,true);
		BigDecimal used_qty = BigDecimal.ZERO;
		BigDecimal dosage = BigDecimal.ZERO;
		BigDecimal dosages = BigDecimal.ZERO;
		BigDecimal ld_qty = BigDecimal.ZERO;
		// 物料编号+工序代码为key
		String sumCode = b.getString("main_code") + b.getString("wp_code");
		List<DataRowImpl> fmLdSums= fm_ld.stream().filter(j-> sumCode.equals(j.getString("main_code") + j.getString("wp_code"))).collect(Collectors.toList());
		List<DataRowImpl> fmMnSums= fm_mn.stream().filter(j-> sumCode.equals(j.getString("main_code") + j.getString("wp_code"))).collect(Collectors.toList());
		if(fmLdSums.size() >0){
			used_qty = fmLdSums.get(0).getNumeric("used_qty");
			ld_qty = fmLdSums.get(0).getNumeric("ld_qty");
		}
		if(fmMnSums.size() >0){
			dosage = fmMnSums.get(0).getNumeric("dosage");
			dosages = fmMnSums.get(0).getNumeric("dosages");
		}
		// Quantity needed for this merge. Example: dosage 2, thisQty 30, dosages 4 gives 15.
		BigDecimal div = NumberUtils.divide(NumberUtils.multiply(dosage, thisQty), dosages);//当前合并数量要领用量
		// With mesp0035 at 0, only the used quantity is compared. Otherwise the issued quantity is
		// compared first, and the used quantity only when lpn_mp_stat is 2.
		if(value35 == 0){
			if(used_qty.compareTo(div) == -1){ //领料已用数量小于要领用量不允许合并
				b.setObject("is_check_qty", "y");
				b.setObject("check_cause", this.messageHelper.getAsFormat("mes.msg.0223",new Object[]{main_code,used_qty,div,thisQty,NumberUtils.divide(dosage, dosages)}));
				return;
			}
		}else{
			if(ld_qty.compareTo(div) == -1){ //领料数量小于要领用量不允许合并
				b.setObject("is_check_qty", "y");
				b.setObject("check_cause", this.messageHelper.getAsFormat("mes.msg.0998",new Object[]{main_code,ld_qty,div,thisQty,NumberUtils.divide(dosage, dosages)}));
				return;
			}
			if(used_qty.compareTo(div) == -1 && lpn_mp_stat ==2){ //领料已用数量小于要领用量不允许合并
				b.setObject("is_check_qty", "y");
				b.setObject("check_cause", this.messageHelper.getAsFormat("mes.msg.0223",new Object[]{main_code,used_qty,div,thisQty,NumberUtils.divide(dosage, dosages)}));
				return;
			}
		}
		DataTable fm_bup = (DataTable)mainrow.getObject("fm_bup", DataTable.class);//来源批退
		if(lpn_mp_stat == 2){
			String mtrl_code = b.getString("mtrl_code");
			String wp_code = b.getString("wp_code");
			String wu_code = b.getString("wu_code");
			String dev_code = b.getString("dev_code");
			String pos_code = b.getString("pos_code");
			String temp1 = mtrl_code + wp_code + wu_code + dev_code + pos_code;
			fm_bup.forEach(k-> {
				String mtrl_codeb = k.getString("mtrl_code");
				String wp_codeb = k.getString("wp_code");
				String wu_codeb = k.getString("wu_code");
				String dev_codeb = k.getString("dev_code");
				String pos_codeb = k.getString("pos_code");
				String temp2 = mtrl_codeb + wp_codeb + wu_codeb + dev_codeb + pos_codeb;
				if(temp1.equals(temp2)){
					b.setObject("is_check_qty", "y");
					b.setObject("check_cause", this.messageHelper.getAsFormat("mes.msg.0224",new Object[]{k.getString("lpn")}));
					// This return does not stop the forEach. Every matching batch-return row
					// writes check_cause, so the lpn of the last match is the one kept.
					return;
				}
			});
		}
	}
	/**
	 * 领料通知单与班次要货结构差异不合并
	 * @param mainrow
	 * @param b
	 * @param thisQty
	 */
	private void ngMergeMoFmTrTqFmMnFmLd(DataRow mainrow,DataRowImpl b,BigDecimal thisQty){
		DataTable fm_mn = (DataTable)mainrow.getObject("fm_mn", DataTable.class);//来源班次要货
		DataTable fm_ld = (DataTable)mainrow.getObject("fm_ld", DataTable.class);//来源领料数量
		String main_code = b.getString("main_code");
		String wp_code = b.getString("wp_code");
		String sumb = main_code + wp_code;//物料编号+工序代码
		//检查结构
		AtomicBoolean mnFlag = new AtomicBoolean(false);
		fm_mn.forEach(k-> {
			String mtrl_code = k.getString("main_code");
			String wp_code_mn = k.getString("wp_code");
			if((mtrl_code + wp_code_mn).equals(sumb)){
				mnFlag.set(true);
			}
		});
		AtomicBoolean ldFlag = new AtomicBoolean(false);
		fm_ld.forEach(k-> {
			String mtrl_code = k.getString("main_code");
			String wp_code_ld = k.getString("wp_code");
			if((mtrl_code + wp_code_ld).equals(sumb)){
				ldFlag.set(true);
			}
		});
		// "end" is set whenever either table lacks the key. The row is flagged only if a positive
		// quantity would be merged.
		if(!mnFlag.get() || !ldFlag.get()){
			mainrow.setObject("end", "y");
			if(NumberUtils.greater(thisQty, BigDecimal.ZERO)){
				b.setObject("is_check_qty", "y");
				b.setObject("check_cause", this.messageHelper.getAsFormat("mes.msg.0222",new Object[]{main_code}));
			}
		}
	}
	/**
	 * 是否是合并基本料
	 * @param pars
	 * @param b
	 */
	private void ngMergeMoFmTrBsMoMtrlloc(DataRow pars,DataRow mainrow,DataRowImpl b){
		String sql = "select mtrlloc_id,nctl_ld from bs_mo_mtrlloc \n"
				+ "where org_code =:org_code and mo_code =:mo_code \n" 
				+ "and mtrl_code =:mtrl_code and  is_main =:is_main and main_code =:main_code and wp_code=:wp_code ";
		DataRow in = new DataRowImpl();
		in.setObject("org_code", pars.getObject("forg"));
		in.setObject("mo_code", pars.getObject("fm"));
		in.setObject("wp_code", b.getObject("wp_code"));
		in.setObject("mtrl_code", b.getObject("mtrl_code"));
		in.setObject("is_main", b.getObject("is_main"));
		in.setObject("main_code", b.getObject("main_code"));
		DataRow dataRow =  this.masterDaoHelper.selectOne(sql, in);
		// No allocation record means no further source checks for this row. The row is not
		// flagged.
		if(null == dataRow){
			mainrow.setObject("end", "y");
			return;
		}
		if("y".equals(b.getString("is_check_qty"))){
			mainrow.setObject("end", "y");
			return;
		}
	}
	/**
	 * 来源单据批退信息
	 * @param pars
	 * @param mainrow
	 */
	private void ngMergeMoFmBup(DataRow pars,DataRow mainrow){
		// Only rows with chkqty_stat 1 are read. Each group reports its smallest lpn.
		String sql = "select main_code,wp_code,wu_code,dev_code,pos_code,min(lpn) lpn,a.mtrl_code  \n"
				+ "from mes_mo_mtrl_ld a \n"
				+ "where a.mo_code=:fm  and a.org_code=:org_code  and chkqty_stat=1 and a.ld_date>=:date1   "
				+ "\n"
				+ "group by main_code,wp_code,wu_code,dev_code,pos_code, mtrl_code";
		DataRow in = new DataRowImpl();
		in.setObject("org_code", pars.getObject("forg"));
		in.setObject("fm", pars.getObject("fm"));
		// The 180-day window is counted back from the database server time, not the application
		// clock.
		in.setObject("date1", DateTimeUtils.addDays(this.masterDaoHelper.getServerDateTime(), -180));
		DataTable dts = this.masterDaoHelper.select(sql,in);
		mainrow.setObject("fm_bup", dts);
	}
	/**
	 * 来源单据领料数量
	 * @param pars
	 * @param mainrow
	 */
	private void ngMergeMoFmLd(DataRow pars,DataRow mainrow){
		// Rows with ld_stat 3 count their used quantity as issued. Rows already carrying a tf_code
		// are left out.
		String sql = "select main_code,wp_code,"
				+ "sum(case when a.ld_stat =3 then used_qty else ld_qty end) ld_qty, \n"
				+ "sum(used_qty) used_qty \n" 
				+ "from mes_mo_mtrl_ld a \n"
				+ "where  a.mo_code=:fm  and a.org_code=:org_code  and a.tf_code is null \n"
				+ "and a.ld_date>=:date1 group by a.main_code ,a.wp_code  ";
		DataRow in = new DataRowImpl();
		in.setObject("org_code", pars.getObject("forg"));
		in.setObject("fm", pars.getObject("fm"));
		in.setObject("date1", DateTimeUtils.addDays(this.masterDaoHelper.getServerDateTime(), -180));
		DataTable dts = this.masterDaoHelper.select(sql,in);
		mainrow.setObject("fm_ld", dts);
	}
	/**
	 * 获取来源单据各工序的计划数量及工序数量
	 * @param pars
	 * @param mainrow
	 */
	private void ngMergeMoFmQty(DataRow pars,DataRow mainrow){
		// p_qty uses max because the joins repeat the order row. t_qtys counts all process
		// quantities; t_qty counts only those without a tf_code.
		String sql = "select max(a.p_qty) p_qty,c.wp_code,sum(b.wp_tqty) t_qtys,\n"
				+"sum(case when b.tf_code is null then b.wp_tqty else 0 end) t_qty \n"
				+ "from bs_mo a \n"
				+ "left join bs_mo_prog_wp b on a.org_code=b.org_code and a.mo_code=b.mo_code \n"
				+ "left join bs_mo_tpwp c on a.org_code=c.org_code and b.mo_tpwp_id=c.mo_tpwp_id \n"
				+ "where a.org_code=:org_code and a.mo_code=:fm group by c.wp_code";
		DataRow in = new DataRowImpl();
		in.setObject("org_code", pars.getObject("forg"));
		in.setObject("fm", pars.getObject("fm"));
		DataTable dataRow = this.masterDaoHelper.select(sql, in);
		mainrow.setObject("fm_qty", dataRow);
	}
	/**
	 * 来源单据班次要货
	 * @param pars
	 * @param mainrow
	 */
	private void ngMergeMoFmMn(DataRow pars,DataRow mainrow){
		// Zero dosages are replaced by 1, so prod_dosage never divides by zero. Example: mn dosage
		// 2, mo dosage 3, prod_dosage 0 gives dosage 6. dosages sums the mo dosage over all
		// wp_code rows of the same main_code.
		String sql = "select a.main_code,b.wp_code, case when a.dosage=0 then 1 else a.dosage end * \n"
				+"case when b.dosage=0 then 1 else b.dosage end / case when b.prod_dosage=0 \n"
				+"then 1 else b.prod_dosage end dosage,\n"
				+"  sum(case when b.dosage=0 then 1 else b.dosage end) over(partition by b.main_code) dosages \n"
				+"from (select main_code,max(dosage) dosage from bs_mn_mtrl a where a.is_main='y' \n"
				+"and a.org_code=:org_code and a.mn_code=:fm group by main_code) a \n"
				+"  inner join (select main_code,wp_code,max(dosage) dosage,max(prod_dosage) prod_dosage \n"
				+"  from bs_mo_mtrlloc where org_code=:org_code and mo_code=:fm \n "
				+"  group by main_code,wp_code) b on a.main_code=b.main_code";
		DataRow in = new DataRowImpl();
		in.setObject("org_code", pars.getObject("forg"));
		in.setObject("fm", pars.getObject("fm"));
		DataTable dts = this.masterDaoHelper.select(sql,in);
		mainrow.setObject("fm_mn", dts);
	}
	/**
	 * 数量及状态检查
	 * @param pars
	 * @param mainrow
	 */
	private void ngMergeMoTbResults(DataRow pars,DataRow mainrow){
		DataTable tb_result = (DataTable)pars.getObject("tb_result", DataTable.class);//操作结果集
		DataRow bsMo = (DataRow)mainrow.getObject("bs_mo_fm_hd", DataRow.class);//生产订单
		tb_result.forEach((DataRowImpl b)->{
			BigDecimal remainQty = b.getNumeric("remain_qty");
			// A negative remaining quantity is flagged, but the row still goes through the later
			// steps. The error can be cleared there.
			if(remainQty.compareTo(BigDecimal.ZERO)==-1){//负数
				b.setObject("is_check_qty", "y");
				b.setObject("check_cause",this.messageHelper.get("mes.msg.0225"));
			}
			boolean f1 = "y".equals(b.getString("is_rc"));
			boolean f2 = 0 ==bsMo.getInt("mo_type") || 3 == bsMo.getInt("mo_type");
			boolean f3 = 2 == bsMo.getInt("mo_type")
						&& !bsMo.getString("prod_code").equals(b.getString("mtrl_code"))
						&& b.notExistsOrIsEmpty("lpnattr_type")
					;
			boolean f4 = 1 == bsMo.getInt("mo_type")
					&& !bsMo.getString("prod_code").equals(b.getString("mtrl_code"))
				
				;
			// tf_m_stat: 1 blind entry, 2 prompt for a merge mode, 3 direct merge. The is_rc rule
			// wins first, then a selected mn_code_t, then tfy. The tb_bk override applies only in
			// that last branch.
			if(f1
					&&(f2
						||f3	
						||f4
						) 
				){
					b.setObject("tf_m_stat", 1);  //盲录
			}else if(b.existsAndNotEmpty("mn_code_t")){ //选择了班次要货的直接合并
				b.setObject("tf_m_stat", 3);  //直接合并
			}else{
				if(1 !=pars.getInt("tfy") && 2 != pars.getInt("tfy")){
					b.setObject("tf_m_stat", 2);  //提示窗口选择合并哪种模式
				}else{
					b.setObject("tf_m_stat", 1);  //盲录
				}
					
				//tb_bk 中存在该物料时改为盲录
				if(mainrow.exists("tb_bk")){
					DataTable tb_bk = (DataTable)mainrow.getObject("tb_bk", DataTable.class);
					if(tb_bk.isNotEmpty()){
						String mtrl_code = b.getString("mtrl_code");
						List<DataRowImpl> mtrl_bk = tb_bk.stream().filter(k-> mtrl_code.equals(k.getString("mtrl_code"))).collect(Collectors.toList());
						if(mtrl_bk.size() >0){
							b.setObject("tf_m_stat", 1);  //盲录
						}
					}
				}
			}
			// checkMoLpnLd is called only when the remaining quantity is above zero.
			if(NumberUtils.greater(remainQty, BigDecimal.ZERO)
					&& this.checkMoLpnLd(pars,b)){
				//剩余数量大于0时进行基本料检查
				this.ngMergeMoNctlLd(pars,b);//良品仓库超发基本料
			}
			this.ngMergeMoCrtWpArray(pars,mainrow,b);
		});
	}
	/**
     * 按工序数组检查物料所在工序状态，调整合并方式
     * @param mainrow
     */
    private void ngMergeMoCrtWpArray(DataRow pars,DataRow mainrow,DataRowImpl b){
    	DataRow moHd = (DataRow)mainrow.getObject("bs_mo_fm_hd", DataRow.class);//生产订单
    	if(moHd.getInt("cal_res_type") ==2 && pars.exists("wp_array") && pars.existsAndNotEmpty("wp_array")){
    		// Rows already set to prompt (2) are left unchanged.
    		if(!(b.getInt("tf_m_stat")==1 || b.getInt("tf_m_stat")==3)){//盲录或直接合并，其他的提示窗口选择
    			return;
    		}
    		DataTable dts = this.getngMergeMoDsMtrlWpStat(pars,b);
    		// Only emptiness is tested, so any returned row, whatever its wp_stat, switches the
    		// row to prompt.
    		if(dts.isEmpty()){
    			return;
    		}
    		//查询有结果时改为提示窗口选择，并清除错误信息
    		b.setObject("tf_m_stat", 2);
    		// Clearing here also drops any earlier error on this row, including the
    		// negative-remaining message.
    		b.setObject("is_check_qty", "n");  //不是错误信息
    		b.setObject("check_cause", "");   //错误信息
    		return;
    	}
    }
    /**
     * 查询各物料所在工序的状态：工序或工位不在 wp_array/wu_array 内且状态为1、2、3时 wp_stat 为1
     * @param pars
     * @param b
     * @return
     */
    private DataTable getngMergeMoDsMtrlWpStat(DataRow pars,DataRowImpl b){
    	// For each mo_tpwp_id and wu_code, only the latest progress row (highest seq) is kept.
    	// wp_stat is 1 for a material if any such row is in state 1 to 3 outside wp_array, or
    	// inside it on a workstation outside wu_array.
    	String sql = "select mtrl_code,max(case when b.wp_stat in(1,2,3) and \n"
    			+ "(a.wp_code not in (:wp_array) or a.wp_code in(:wp_array) and b.wu_code not in (:wu_array))  then 1 else 0 end) wp_stat  \n"
    			+ "from (select mtrl_code,wp_code  from bs_mo_mtrlloc where org_code=:org_code and mo_code=:mo_code group by mtrl_code,wp_code) a \n"
    			+ "  inner join (\n"
    			
    			+ "select wp_code,wp_stat,wu_code \n"
    			+ "from (select c.wp_code,b.wu_code,b.wp_stat,row_number() over(partition by b.mo_tpwp_id, b.wu_code \n"
    			+ "order by b.mo_tpwp_id, b.wu_code,b.seq desc) rw\n"
    			

    			+ "from bs_mo a \n " 
    			+ "inner join bs_mo_prog_wp b on a.org_code=b.org_code and a.mo_code=b.mo_code \n"
    			+ "inner join bs_mo_tpwp c on a.org_code=c.org_code and b.mo_tpwp_id=c.mo_tpwp_id \n"
    			+ "where a.org_code=:org_code and a.mo_code=:mo_code and c.is_ngdeal_wp='n' and is_rnd_wp_type=1 \n "
    			+ ") x where rw=1 \n "
    			
    			+ ") b on a.wp_code=b.wp_code   group by mtrl_code";
		DataRow in = new DataRowImpl();
		// This query uses the row's own org_code and mo_code, not forg and fm.
		in.setObject("org_code", b.getObject("org_code"));
		in.setObject("mo_code", b.getObject("mo_code"));
		in.setObject("wp_array", pars.getObject("wp_array"));	
		in.setObject("wu_array", pars.getObject("wu_array"));	
		return this.masterDaoHelper.select(sql,in);
    }
	/**
	 * 良品仓库超发基本料
	 * @param pars
	 * @param b
	 */
	private void ngMergeMoNctlLd(DataRow pars,DataRowImpl b){
		String sql = "select mtrlloc_id,nctl_ld from bs_mo_mtrlloc \n"
				+ "where org_code =:org_code and mo_code =:mo_code and is_main ='y' and nctl_ld = 'y' and main_code =:main_code ";
		DataRow in = new DataRowImpl();
		in.setObject("org_code", pars.getObject("forg"));
		in.setObject("mo_code", pars.getObject("fm"));
		in.setObject("main_code", b.getObject("main_code"));
		// Without a wp_code, any process of the main material matches.
		if(b.existsAndNotEmpty("wp_code")){
			in.setObject("wp_code", b.getObject("wp_code"));
			sql += " and wp_code=:wp_code ";
		}
		DataRow dataRow =  this.masterDaoHelper.selectOne(sql, in);
		if(null == dataRow){
			return;
		}
		String sql1 = "select 1 from mes_mo_mtrl_ld where org_code =:org_code and mo_code =:mo_code and mn_inc =:mn_inc ";
		in.clear();
		in.setObject("org_code", pars.getObject("forg"));
		in.setObject("mo_code", pars.getObject("fm"));
		in.setObject("mn_inc", b.getObject("mn_inc"));
		// The row is flagged when the order's issue records have no row with this mn_inc. The
		// message names the lpn if present, else the material code.
		if(!this.masterDaoHelper.hasData(sql1, in)){//该生产订单领料中没有该物料，判定物料不正确
			b.setObject("is_check_qty", "y");
			if(b.existsAndNotEmpty("lpn")){
				String val = this.checkHelper.getColumnNameAndValue(b, "lpn");
				b.setObject("check_cause",this.messageHelper.getAsFormat("mes.msg.0299",new Object[]{val}));
			}else{
				String val = this.checkHelper.getColumnNameAndValue(b, "mtrl_code");
				b.setObject("check_cause",this.messageHelper.getAsFormat("mes.msg.0299",new Object[]{val}));
			}
		}
	}
	/**
	 * 读取合并检查参数 wmsp0007、wmsp0008、wmsp0009，放入 cr
	 * @param pars
	 * @param mainrow
	 */
	private void ngMergeMoTfCkCr(DataRow pars,DataRow mainrow){
		DataRow bsMo = (DataRow)mainrow.getObject("bs_mo_fm_hd", DataRow.class);//来源生产订单
		String phaseCode = bsMo.getString("phase_code");
		String org_code = pars.getString("forg");
		String wmsp0007 = "wmsp0007";
		String wmsp0008 = "wmsp0008";
		String wmsp0009 = "wmsp0009";
		String value7 = this.bsPhasePrmService.getString(org_code,phaseCode, wmsp0007,false);
		String value8 = this.bsPhasePrmService.getString(org_code,phaseCode, wmsp0008,false);
		String value9 = this.bsPhasePrmService.getString(org_code,phaseCode, wmsp0009,false);
		DataRow cr = new DataRowImpl();
		cr.setObject(wmsp0007, value7);
		cr.setObject(wmsp0008, value8);
		cr.setObject(wmsp0009, value9);
		mainrow.setObject("cr", cr);
	}
	/**
	 * 电子料，工具检查
	 * @param pars
	 * @param mainrow
	 */
	private void ngMergeMoTfCkTbTm(DataRow pars,DataRow mainrow){
		this.ngMergeMoTfGetTbBk(pars,mainrow);//获取下一工序电子料
		// For tfy 1 or 4 only tb_bk is loaded, and the tool checks are skipped.
		if(1 ==pars.getInt("tfy") || 4 ==pars.getInt("tfy")){
			return;
		}
		this.ngMergeMoTfGetTmMn(pars,mainrow);
		this.ngMergeMoTfGetTmMnOpts(pars,mainrow);
		this.ngMergeMoTfTbTmTbResult(pars,mainrow);
	}
	/**
	 * 工具通用法包含班次要货及标准备料
	 * @param pars
	 * @param mainrow
	 */
	private void ngMergeMoTfGetTmMnOpts(DataRow pars,DataRow mainrow){
		String org_code = pars.getString("forg");
		//合并标准备料
		String sql = "select mtrl_code,sku_code,sup_code  \n"
				+ "from bs_mn_opts \n"
				+ "where org_code=:org_code and mn_code=:tm \n"
				+ "and sku_mn_qty>0 and sku_code is not null ";
		DataRow in = new DataRowImpl();
		in.setObject("tm", pars.getObject("tm"));
		in.setObject("org_code", org_code);
		DataTable dts = this.masterDaoHelper.select(sql, in);
		mainrow.setObject("tm_mn_opts", dts);//标准备料
	}
}
