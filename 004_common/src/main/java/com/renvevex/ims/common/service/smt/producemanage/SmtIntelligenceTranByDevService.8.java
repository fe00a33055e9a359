package com.renvevex.ims.common.service.smt.producemanage;

import com.renvevex.ims.bs.service.BsPhasePrmService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.common.service.mes.feedingmanage.MesLpnOfflineService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class SmtIntelligenceTranByDevService extends BaseService {
	
	private Logger logger = LoggerFactory.getLogger(SmtIntelligenceTranByDevService.class);
	
	@Autowired
	private BsPhasePrmService bsPhasePrmService;
	
	@Autowired
	private BsService bsService;
	
	@Autowired
	private MesLpnOfflineService mesLpnOfflineService;

	private int invokeBsGetPcbCanUseTag(String orgCode,String moCode) {
		// The called service expects its parameter names with an "a" prefix.
		DataRow p = DataRowImpl.create();
		p.setObject("aorg_code", orgCode);
		p.setObject("amo_code", moCode);
		DataRow resultRow = bsService.bsGetPcbCanUseTag(p);
		int pcbTag = resultRow.getInt("pcb_tag");
		return pcbTag; 
	}
	
	private DataTable getMoPlDevFeedBindType(String orgCode, String plCode)
	{
		// Returns only devices on the line whose model has is_need_bind='y', with the feed bind
		// type of that model.
		String sql  = "select a.dev_code,c.fed_bind_type  \n"
				+ " from bs_pl_dev a \n"
				+ " inner join bs_dev b on a.org_code =b.org_code and a.dev_code =b.dev_code \n"
				+ " inner join bs_dev_md_smt c on b.org_code=c.org_code and b.dmd_code =c.dmd_code \n"
				+ " where a.org_code =:org_code and a.pl_code =:pl_code and c.is_need_bind ='y' "
				;
		
		DataRow p = DataRowImpl.create();
		p.setObject("org_code", orgCode);
		p.setObject("pl_code", plCode);
		
		return this.masterDaoHelper.select(sql, p);
	}
	
	private DataTable getMoMtrllocPosCode(String orgCode,String moCode,String devCode) {
		// The per-position columns take their value only from the is_main='y' row of each
		// main_code/wp_code/dev_code/pos_code group, so non-main rows in that group report the
		// main row's values. The sums cover all main rows of a main_code, and cn counts rows per
		// main_code and mtrl_code. Only materials whose mtrl_spcl is 1 or 4 are included.
		String sql = "select main_code,mtrl_code,dev_code,pos_code, \n"
				+ " max(case when is_main='y' then track_num else 0 end) over(partition by main_code,wp_code,dev_code,pos_code) track_num, \n"
				+ " max(case when is_main='y' then is_mixed else null end) over(partition by main_code,wp_code,dev_code,pos_code) is_mixed, \n"
				+ " max(case when is_main='y' then dosage else 0 end) over(partition by main_code,wp_code,dev_code,pos_code) dosage, \n"
				+ " max(case when is_main='y' then top_dosage else 0 end) over(partition by main_code,wp_code,dev_code,pos_code) top_dosage, \n"
				+ " max(case when is_main='y' then bot_dosage else 0 end) over(partition by main_code,wp_code,dev_code,pos_code) bot_dosage, \n"
				+ " sum(case when is_main='y' then dosage else 0 end)over (partition by main_code) dosages, \n"
				+ " sum(case when is_main='y' then top_dosage else 0 end) over(partition by main_code) top_dosages, \n"
				+ " sum(case when is_main='y' then bot_dosage else 0 end) over(partition by main_code) bot_dosages, \n"
				+ " sum(case when is_main='y' and is_mixed='y' then dosage  else 0 end) over(partition by main_code)mixed_dosages, \n"
				+ " sum(case when is_main='y' and track_num=1 then dosage else 0 end) over(partition by main_code) one_dosages, \n"
				+ " sum(case when is_main='y' and track_num=2 then dosage else 0 end) over(partition by main_code) two_dosages, \n"
				+ " count(1) over(partition by main_code,mtrl_code) cn \n"
				+ " from bs_mo_mtrlloc a \n"
				+ " where a.org_code =:org_code \n"
				+ " and a.mo_code =:mo_code \n"
				+ " and a.dev_code=:dev_code \n"
				+ " and exists (select 1 from bs_mtrl x where a.org_code =x.org_code and  a.mtrl_code =x.mtrl_code and x.mtrl_spcl in (1,4)) "
				;
			
		DataRow p = DataRowImpl.create();
		p.setObject("org_code", orgCode);
		p.setObject("mo_code", moCode);
		p.setObject("dev_code", devCode);
		
		return this.masterDaoHelper.select(sql, p);
	}
	
	private DataTable getMoMnMtrl(String orgCode, String moCode) {
		String sql="select a.main_code ,a.dosage ,b.mtrl_lev  \n"
				+ " from bs_mn_mtrl a \n"
				+ " inner join bs_mtrl b on a.org_code =b.org_code and a.mtrl_code =b.mtrl_code \n"
				+ " where a.org_code =:org_code and a.mn_code=:mo_code and a.is_main ='y' \n";
		
		DataRow p = DataRowImpl.create();
		p.setObject("org_code", orgCode);
		p.setObject("mo_code", moCode);
		
		return this.masterDaoHelper.select(sql, p);
	}
	
	private DataTable getMoMtrlLd(String orgCode, String moCode,String devCode) {
		// The inner query sums one row per position, taking used_qty instead of ld_qty when
		// ld_stat=3. The outer window sums those rows per main_code. is_online_check comes from a
		// left join, so it is null when bs_mn_lpn has no matching row in the date window.
		String sql="select main_code,dev_code,sub_code,pos_code,ld_qty,used_qty,loss_qty,is_online_check, \n"
				+ " sum(ld_qty) over (partition by main_code)ld_qtys, \n"
				+ " sum(used_qty) over (partition by main_code) used_qtys, \n"
				+ " sum(loss_qty) over (partition by main_code) loss_qtys \n"
				+ " from (select a.main_code,a.dev_code,a.sub_code,a.pos_code,sum(case when a.ld_stat=3 then a.used_qty else a.ld_qty end) ld_qty, \n"
				+ " sum(a.used_qty) used_qty, \n"
				+ " sum(loss_qty) loss_qty, \n"
				+ " b.is_online_check \n"
				+ " from mes_mo_mtrl_ld a \n"
				+ " left join (select main_code,max(is_online_check) as is_online_check from bs_mn_lpn where org_code =:org_code and mn_code =:mo_code \n"
				+ " and dev_code=:dev_code \n"
				+ " and ld_date between :ld_date1 and :ld_date2 \n"
				+ " group by main_code )b on a.main_code =b.main_code \n"
				+ " where a.org_code=:org_code and a.mo_code=:mo_code \n"
				+ " and dev_code=:dev_code \n"
				+ " and a.tf_code is null and ld_date between :ld_date1 and :ld_date2 \n"
				+ " group by a.main_code,a.dev_code,a.sub_code,a.pos_code,b.is_online_check) x ";
		
		DataRow p = DataRowImpl.create();
		p.setObject("org_code", orgCode);
		p.setObject("mo_code", moCode);
		p.setObject("dev_code", devCode);
		// Load records are read from 180 days before to 1 day after the server time. Each bound
		// reads the server time separately.
		p.setObject("ld_date1", CoreUtils.beforeOfDay(this.masterDaoHelper.getServerDateTime(),180));
		p.setObject("ld_date2", CoreUtils.afterOfDay(this.masterDaoHelper.getServerDateTime(),1));
		
		return this.masterDaoHelper.select(sql, p);
	}
	
	private DataTable getMoRel(String orgCode,String moCode) {
		String sql = "select * from smt_mo_rel smr where org_code =:org_code and mo_code =:mo_code ";
		DataRow p = DataRowImpl.create();
		p.setObject("org_code", orgCode);
		p.setObject("mo_code", moCode);
		return this.masterDaoHelper.select(sql, p);
	}
	
	private DataTable getMoLdLpn(String orgCode,String moCode) {
		// Keeps only the newest ld_inc of each mn_inc for the order, together with its ld_stat.
		String sql="select ld_inc,ld_stat from mes_mo_mtrl_ld a \n"
				+ " inner join (select max(ld_inc) max_ld_inc from mes_mo_mtrl_ld where org_code=:org_code \n"
				+ " and mo_code=:mo_code group by mn_inc)b on a.ld_inc =b.max_ld_inc \n"
				+ " where org_code=:org_code and mo_code=:mo_code \n"
				;
		DataRow p = DataRowImpl.create();
		p.setObject("org_code", orgCode);
		p.setObject("mo_code", moCode);
		return this.masterDaoHelper.select(sql, p);		
	}
	
	private DataTable getMoBindBsMnLpn(String orgCode,String moCode) {
		// Only bound records (is_bind='y') whose mn_out_date falls in the 180-day window are
		// returned.
		String sql="select org_code, pl_code ,mn_inc ,mn_code ,dev_code ,sub_code ,pos_code, wp_code ,\n"
				+ " mtrl_code ,main_code ,is_main ,lpn_mp_stat ,lpn_id ,lpn ,feeder_code ,is_bind ,bind_by ,bind_date ,\n"
				+ " unbind_by ,unbind_date  \n"
				+ " from bs_mn_lpn a \n"
				+ "where org_code=:org_code and mn_code=:mo_code \n"
				+ "and is_bind ='y' and mn_out_date between :mn_out_date1 and :mn_out_date2 "
				;
		DataRow p = DataRowImpl.create();
		p.setObject("org_code", orgCode);
		p.setObject("mo_code", moCode);
		p.setObject("mn_out_date1", CoreUtils.beforeOfDay(this.masterDaoHelper.getServerDateTime(),180));
		p.setObject("mn_out_date2", CoreUtils.afterOfDay(this.masterDaoHelper.getServerDateTime(),1));
		return this.masterDaoHelper.select(sql, p);		
	}
	
	private DataTable getMoUseUpLpnId(String orgCode,String moCode,String devCode) {
		// Only the latest bs_mn_lpn record of each lpn_id is considered. An lpn_id is returned
		// only if that latest record has lpn_mp_stat=3; an earlier record with status 3 does not
		// count.
		String sql="select a.mn_inc from bs_mn_lpn a \n"
				+ " inner join ( \n"
				+ "        select max(mn_inc) max_mn_inc \n"
				+ "                from bs_mn_lpn \n"
				+ "                where org_code=:org_code and mn_code=:mo_code and dev_code=:dev_code \n"
				+ "                group by lpn_id \n"
				+ "            ) b  on a.mn_inc=b.max_mn_inc \n"
				+ " where org_code=:org_code and mn_code=:mo_code and dev_code=:dev_code and a.lpn_mp_stat=3 ";
		
		DataRow p = DataRowImpl.create();
		p.setObject("org_code", orgCode);
		p.setObject("mo_code", moCode);
		p.setObject("dev_code", devCode);
		return this.masterDaoHelper.select(sql, p);	
		
	}
	
	private DataTable getMoTbUseQty(String orgCode,String moCode,String devCode) {
		// Lists the records whose lpn_mp_stat is not 3, limited to the same 180-days-back to
		// 1-day-ahead window on mn_out_date.
		String sql="select mn_inc ,lpn_id,lpn,remain_qty  \n"
				+ " from bs_mn_lpn \n"
				+ " where org_code =:org_code \n"
				+ " and mn_code =:mo_code \n"
				+ " and dev_code=:dev_code \n"
				+ " and lpn_mp_stat <>3 \n"
				+ " and mn_out_date between :mn_out_date1 and :mn_out_date2 \n";
		
		DataRow p = DataRowImpl.create();
		p.setObject("org_code", orgCode);
		p.setObject("mo_code", moCode);
		p.setObject("dev_code",devCode);
		p.setObject("mn_out_date1", CoreUtils.beforeOfDay(this.masterDaoHelper.getServerDateTime(),180));
		p.setObject("mn_out_date2", CoreUtils.afterOfDay(this.masterDaoHelper.getServerDateTime(),1));
		return this.masterDaoHelper.select(sql, p);
		
	}
	
	/**
	 * 获取生产领料记录表数据
	 */
	private List<DataRow> getBsMnLpnBatch(String orgCode,List<Long> mnIncList)
	{
		List<DataRow> resultList = new ArrayList<DataRow>();
	
		String sql = "select * from bs_mn_lpn where org_code=:org_code and mn_inc in(:mn_inc_list) ";
		
		List<Long> tmpList = new ArrayList<Long>();
		
		int segIndex = 0;
		
		for(int i=0;i<mnIncList.size();i++)
		{
			tmpList.add(mnIncList.get(i));
			
			segIndex++;
			
			// Flush when 500 ids are collected or at the last element, so each IN query carries at
			// most 500 values and a trailing partial batch is still queried. An empty input list
			// runs no query and returns an empty list.
			if(segIndex>=500 || i>=mnIncList.size()-1)
			{
				DataRow p = DataRowImpl.create();
				p.setString("org_code", orgCode);
				p.setObject("mn_inc_list", tmpList);
				DataTable tmpTable = this.masterDaoHelper.select(sql, p);
				
				if(tmpTable.isNotEmpty())
				{
					resultList.addAll(tmpTable.getRows());
				}
				
				// The same list object is reused for every batch, so it is cleared only after the
				// select for that batch has returned.
				tmpList.clear();
				segIndex = 0;
			}
		}
		
		return resultList;
	}
	
	/**
	 * 获取物料批次库存表数据
	 */
	private List<DataRow> getBsLpnStockBatch(String orgCode,List<String> lpnIdList)
	{
		List<DataRow> resultList = new ArrayList<DataRow>();

		String sql = "select * from bs_lpn_stock where org_code=:org_code and lpn_id in(:lpn_id_list) ";

		List<String> tmpList = new ArrayList<String>();
		
		int segIndex = 0;
		
		for(int i=0;i<lpnIdList.size();i++)
		{
			tmpList.add(lpnIdList.get(i));
			
			segIndex++;
			
			// Same batching as the mn_inc lookup: at most 500 lpn_ids per IN query, the last
			// partial batch included, and no query for an empty list.
			if(segIndex>=500 || i>=lpnIdList.size()-1)
			{
				DataRow p = DataRowImpl.create();
				p.setString("org_code", orgCode);
				p.setObject("lpn_id_list", tmpList);
				DataTable tmpTable = this.masterDaoHelper.select(sql, p);

				if(tmpTable.isNotEmpty())
				{
					resultList.addAll(tmpTable.getRows());
				}
				
				tmpList.clear();
				segIndex = 0;
			}
		}
		
		return resultList;
	}
	
	private int getBsp001(String orgCode, String phaseCode)
	{
		// Unlike the other parameters here, this one is read with getInt rather than a
		// default-value getter.
		int bsp001 = this.bsPhasePrmService.getInt(orgCode, phaseCode, "bsp0001",true);
		
		return bsp001;
	}
	
	private int getMesp0045(String orgCode, String phaseCode) 
	{
		int mesp0045 = this.bsPhasePrmService.getIntDef(orgCode, phaseCode, "mesp0045",0);
		
		return mesp0045;
	}
	
	private int getMesp0089(String orgCode, String phaseCode)
	{
		// mesp0089, mesp0097 and mesp0114 default to 1 when unset; the other integer parameters
		// default to 0 and the numeric ones to zero.
		int mesp0089 = bsPhasePrmService.getIntDef(orgCode, phaseCode, "mesp0089",1);
		
		return mesp0089;
	}
	
	private int getMesp0094(String orgCode, String phaseCode)
	{
		int mesp0094 = bsPhasePrmService.getIntDef(orgCode, phaseCode, "mesp0094",0);
		
		return mesp0094;
	}
	
	private BigDecimal getMesp0095(String orgCode, String phaseCode)
	{
		BigDecimal mesp0095 = bsPhasePrmService.getNumericDef(orgCode, phaseCode, "mesp0095",BigDecimal.ZERO);
		
		return mesp0095;
	}
	
	private BigDecimal getMesp0096(String orgCode, String phaseCode)
	{
		BigDecimal mesp0096 = bsPhasePrmService.getNumericDef(orgCode, phaseCode, "mesp0096",BigDecimal.ZERO);
		
		return mesp0096;
	}
	
	private int getMesp0097(String orgCode, String phaseCode)
	{
		int mesp0097 = bsPhasePrmService.getIntDef(orgCode, phaseCode, "mesp0097",1);
		
		return mesp0097;
	}
	private BigDecimal getMesp0098(String orgCode, String phaseCode)
	{
		BigDecimal mesp0098 = bsPhasePrmService.getNumericDef(orgCode, phaseCode, "mesp0098",BigDecimal.ZERO);
		
		return mesp0098;
	}
	private BigDecimal getMesp0099(String orgCode, String phaseCode)
	{
		BigDecimal mesp0099 = bsPhasePrmService.getNumericDef(orgCode, phaseCode, "mesp0099",BigDecimal.ZERO);
		
		return mesp0099;
	}
	private int getMesp0038(String orgCode, String phaseCode)
	{
		 int mesp0038 = bsPhasePrmService.getIntDef(orgCode, phaseCode, "mesp0038",0);
		 
		 return mesp0038;
	}
	private int getMesp0039(String orgCode, String phaseCode)
	{
		 int mesp0039 = bsPhasePrmService.getIntDef(orgCode, phaseCode, "mesp0039",0);
		 
		 return mesp0039;
	}
	private int getMesp0040(String orgCode, String phaseCode)
	{
		 int mesp0040 = bsPhasePrmService.getIntDef(orgCode, phaseCode, "mesp0040",0);
		 
		 return mesp0040;
	}
	private BigDecimal getMesp0041(String orgCode, String phaseCode)
	{
		BigDecimal mesp0041 = bsPhasePrmService.getNumericDef(orgCode, phaseCode, "mesp0041",BigDecimal.ZERO);
		
		return mesp0041;
	}
	private BigDecimal getMesp0042(String orgCode, String phaseCode)
	{
		BigDecimal mesp0042 = bsPhasePrmService.getNumericDef(orgCode, phaseCode, "mesp0042",BigDecimal.ZERO);
		
		return mesp0042;
	}
	private BigDecimal getMesp0043(String orgCode, String phaseCode)
	{
		BigDecimal mesp0043 = bsPhasePrmService.getNumericDef(orgCode, phaseCode, "mesp0043",BigDecimal.ZERO);
		
		return mesp0043;
	}
	
	private int getMesp0034(String orgCode, String phaseCode)
	{
		 int mesp0034 = bsPhasePrmService.getIntDef(orgCode, phaseCode, "mesp0034",0);
		 
		 return mesp0034;
	}
	
	private int getMesp0114(String orgCode, String phaseCode)
	{
		 int mesp0114 = bsPhasePrmService.getIntDef(orgCode, phaseCode, "mesp0114",1);
		 
		 return mesp0114;
	}
	
	private boolean isReCalTypeIsStandardAndExtr(int mtrlLev,Map<Integer,Integer> abcReCalRemainQtyTypeMap)
	{
		boolean result = false;
		
		// The map must hold an entry for mtrlLev; a missing entry fails when it is unboxed to int,
		// before the level is checked. Only levels 1 to 3 are accepted, and this returns true when
		// the mapped value is 2.
		int mtrlLevReCalType = abcReCalRemainQtyTypeMap.get(mtrlLev);
		
		if(mtrlLev==1)
		{
			if(mtrlLevReCalType ==2)
			{
				result = true;
			}
		}
		else if(mtrlLev==2)
		{
			if(mtrlLevReCalType ==2)
			{
				result = true;
			}
		}
		else if(mtrlLev==3)
		{
			if(mtrlLevReCalType ==2)
			{
				result = true;
			}
		}
		else
		{
			throw new BusinessException("Unknow mtrl_lev:"+"["+mtrlLev+"]");
		}
		
		return result;
	}
	
	private boolean isReCalTypeIsStandard(int mtrlLev,Map<Integer,Integer> abcReCalRemainQtyTypeMap)
	{
		boolean result = false;
		
		// Same preconditions as the check above; this returns true when the mapped value is 1.
		int mtrlLevReCalType = abcReCalRemainQtyTypeMap.get(mtrlLev);
		
		if(mtrlLev==1)
		{
			if(mtrlLevReCalType ==1)
			{
				result = true;
			}
		}
		else if(mtrlLev==2)
		{
			if(mtrlLevReCalType ==1)
			{
				result = true;
			}
		}
		else if(mtrlLev==3)
		{
			if(mtrlLevReCalType ==1)
			{
				result = true;
			}
		}
		else
		{
			throw new BusinessException("Unknow mtrl_lev:"+"["+mtrlLev+"]");
		}
		
		return result;
	}
	
	private boolean isReCalTypeIsNo(int mtrlLev,Map<Integer,Integer> abcReCalRemainQtyTypeMap)
	{
		boolean result = false;
		
		// Same preconditions as the checks above; this returns true when the mapped value is 0.
		int mtrlLevReCalType = abcReCalRemainQtyTypeMap.get(mtrlLev);
		
		if(mtrlLev==1)
		{
			if(mtrlLevReCalType ==0)
			{
				result = true;
			}
		}
		else if(mtrlLev==2)
		{
			if(mtrlLevReCalType ==0)
			{
				result = true;
			}
		}
		else if(mtrlLev==3)
		{
			if(mtrlLevReCalType ==0)
			{
				result = true;
			}
		}
		else
		{
			throw new BusinessException("Unknow mtrl_lev:"+"["+mtrlLev+"]");
		}
		
		return result;
	}
	
	private void invokeOffline(DataRow params) 
	{
		// org_code and lpn_id are mandatory. rq and loss_rate are passed on only when present and
		// non-empty, as arq and awastage_t.
		this.checkHelper.checkParams(params, new String[] {"org_code","lpn_id"}, 5L);
		
		String orgCode = params.getString("org_code");
		String lpnId = params.getString("lpn_id");
		BigDecimal rq = params.existsAndNotEmpty("rq")?params.getNumeric("rq"):null;
		BigDecimal lossRate = params.existsAndNotEmpty("loss_rate")?params.getNumeric("loss_rate"):null;
		DataRow p = DataRowImpl.create();
		p.setString("aorg_code",orgCode);
		p.setString("alpn_id",lpnId);
		if(null != rq)
		{
			p.setObject("arq",rq);
		}
		if(null != lossRate)
		{
			p.setObject("awastage_t", lossRate);
		}
		// The same result row is given to the check and then to the save, so the save sees
		// whatever the check wrote into it.
		DataRow row2 = DataRowImpl.create();
		this.mesLpnOfflineService.checkLpnOffline(p,row2);
		this.mesLpnOfflineService.saveLpnOffline(p, row2);
		
	}
	
	//根据机台编码 从预上料表中获取预上料子阶
	private List<String> getDistinctSubCodeInSmtMoPrescanHdByDev(String orgCode,String moCode,String devCode)
	{
		List<String> subCodeList = new ArrayList<String>();
		
		// Only prescan headers with presl_stat=1 are read. Sub codes are distinct, so each appears
		// once.
		String sql = " select distinct sub_code from smt_mo_prescan_hd \n"
				+ " where org_code =:org_code \n"
				+ " and mo_code =:mo_code \n"
				+ " and dev_code =:dev_code \n"
				+ " and presl_stat =1\n";
		
		DataRow p = DataRowImpl.create();
		p.setObject("org_code", orgCode);
		p.setObject("mo_code",moCode);
		p.setObject("dev_code", devCode);
		
		DataTable tmpTable = this.masterDaoHelper.select(sql, p);
		
		tmpTable.forEach(x->subCodeList.add(x.getString("sub_code")));
		
		return subCodeList;
	}
	
	/**
	 * 获取预上料表中的数据
	 * @param orgCode
	 * @param moCode
	 * @param preslStat
	 * @return
	 */
	private DataTable getSmtMoPrescanHdData(String orgCode,String moCode,int preslStat)
	{
		String sql = "select mo_code ,wp_code ,dev_code ,sub_code ,pos_type ,presl_stat \n"
				+ " from smt_mo_prescan_hd \n"
				+ " where org_code=:org_code \n"
				+ " and mo_code=:mo_code \n"
				+ " and presl_stat=:presl_stat";
		
		DataRow p = DataRowImpl.create();
		p.setObject("org_code", orgCode);
		p.setObject("mo_code", moCode);
		p.setObject("presl_stat", preslStat);
		
		return this.masterDaoHelper.select(sql, p);
		
	}
	private DataRow getBsPlSmt(String orgCode,String plCode)
	{
		DataRow p = DataRowImpl.create();
		p.setObject("org_code", orgCode);
		p.setObject("pl_code", plCode);
		// Looks up the bs_pl_smt row for the org and line through the check helper.
		DataRow resultRow = this.checkHelper.checkData("bs_pl_smt", p, 0L);
		return resultRow;
	}
	
	private void debug(String log, Object... objs) {
		// Checks the level first, so the debug call is skipped when debug logging is off.
		if (logger.isDebugEnabled()) {
			logger.debug(log, objs);
		}
	}
	
}
