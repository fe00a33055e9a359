package com.renvevex.ims.common.service.smt.producemanage;

import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.common.service.smt.materialmanage.SmtRelieveCommonService;
import com.renvevex.ims.common.util.SmtServiceIntercept;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;
import com.renvevex.ims.fa.web.util.FormatHelper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Runs an SMT order transfer, moving progress, material, traceback and schedule data over in one
 * master transaction.
 */
public class SmtIntelligenceTranService extends BaseService {

	@Autowired
	private BsService bsService;
	@Autowired
	private ColumnMapHelper columnMapHelper;
	@Autowired
	private SmtRelieveCommonService smtRelieveCommonService;
	@Autowired
	private FormatHelper formatHelper;
	@Autowired
	private SmtServiceIntercept smtServiceIntercept;
	
	private boolean existsInAaJsonList(String wpCode, String devCode, String subCode, String posCode, List<String> aJsonList) {
		// Parts are joined with no separator, the same way addToAaJsonList builds its entries. A
		// null part is joined as the text "null".
		String tmp = wpCode+devCode+subCode+posCode;
		boolean anyMatch = aJsonList.stream().anyMatch(x -> StringUtils.equals(x, tmp));
		return anyMatch;
	}
	
	/**
	 * aJsonList元素都是上料数据的wp_code,dev_code,sub_code,pos_code或者main_code的拼接，此方法用于添加
	 */
	private void addToAaJsonList(String wpCode, String devCode, String subCode, String posCodeOrMainCode, List<String> ajsonList) {
		if (null==ajsonList) ajsonList = new ArrayList<>();
		ajsonList.add(wpCode+devCode+subCode+posCodeOrMainCode);
	}
	
	/**
	 * Rejects orders that are transfer-locked or cancelled. When target_mo_stats is given, it also
	 * rejects any mo_stat outside that list.
	 */
	public void checkBeforeSave(DataRow params) {
		String orgCode = params.getString("org_code");
		String moCode = params.getString("mo_code");
		String targetMoStats = params.existsAndNotEmpty("target_mo_stats") ? params.getString("target_mo_stats") : null;
		
		DataRow p = DataRowImpl.create();
		p.setObject("org_code", orgCode);
		p.setObject("mo_code", moCode);
		DataRow bsMoRow = checkHelper.checkData("bs_mo", p, 5L);
		
		int moStat = bsMoRow.getInt("mo_stat");
		String isCancel = bsMoRow.getString("is_cancel");
		String isTfLock = bsMoRow.getString("is_tf_lock");
		if (StringUtils.equals(isTfLock, "y")) {//工单转移锁定
			String errMsg = messageHelper.getAsFormat("smt.msg.1380", new Object[]{moCode});
			throw new BusinessException(errMsg);
		}
		if (StringUtils.equals(isCancel, "y")) {//工单已取消
			String errMsg = messageHelper.getAsFormat("smt.msg.1381", new Object[]{moCode});
			throw new BusinessException(errMsg);
		}
		
		if (StringUtils.isNotEmpty(targetMoStats)) {
			// Entries are split on commas with no trimming and compared as text. For example,
			// "3,4" accepts mo_stat 3 or 4, but " 4" with a space never matches.
			String[] targetMoStatArr = targetMoStats.split(",");
			List<String> targetMoStatList = Arrays.asList(targetMoStatArr);
			String moStatStr = moStat+"";
			if (!targetMoStatList.contains(moStatStr)) {
				String moStatValueName = columnMapHelper.getColumnValueName("mo_stat", moStat);
				String errMsg = messageHelper.getAsFormat("smt.msg.0502", new Object[]{moCode, moStatValueName});
				throw new BusinessException(errMsg);
			}
		}
	}
	
	@MasterTransactional
	public DataRow save(final DataRow params) {
		String[] fieldArr = new String[]{"org_code", "pl_code", "mo_code", "tf_mo_stat", "mtrl_tf_type", "is_rx_bind_k", "is_rx_bind_c", "mtool_tf_type", "post_tf_type"};
		checkHelper.checkParams(params, fieldArr, 5L);
		
		// The custom check runs before any row is read or changed.
		checkHelper.checkCustomInterfaceCall(() -> smtServiceIntercept.smtIntelligenceTranCheckForApi(params));
		
		String orgCode = params.getString("org_code");
		String plCode = params.getString("pl_code");
		String moCode = params.getString("mo_code");
		int tfMoStat = params.getInt("tf_mo_stat");
		params.getInt("mtrl_tf_type");
		params.getString("is_rx_bind_k");
		params.getString("is_rx_bind_c");
		int mtoolTfType = params.getInt("mtool_tf_type");
		int postTfType = params.getInt("post_tf_type");
		String moCodeT = params.existsAndNotEmpty("mo_code_t") ? params.getString("mo_code_t") : null;
		
		Date begin = masterDaoHelper.getServerDateTime(true);
		String[] custTfParamFieldArr = new String[]{"mtrl_tf_type", "tf_mo_stat", "is_rx_bind_k", "is_rx_bind_c", "mtool_tf_type", "post_tf_type"};
		DataRow custTfParam = DataRowImpl.create();
		// Only these transfer settings are carried into the new bs_mo_tf row and the later result
		// and pre/post transfer calls.
		custTfParam.addAll(params, custTfParamFieldArr);
		BigDecimal thisTqty = null;
		BigDecimal thisScrapQty = null;
		String cause = params.existsAndNotEmpty("cause") ? params.getString("cause") : null;
		String confirmUserCode = (params.existsAndNotEmpty("user_code") ? params.getString("user_code") : requestHelper.getUser().getUserCode());
		
		BigDecimal thisTopTqty = null;
		BigDecimal thisBotTqty = null;
		String traceOneIsTop = null;
		BigDecimal thisOneQty = null;
		BigDecimal thisTwoQty = null;

		DataRow p = DataRowImpl.create();
		p.clear();
		p.setString("org_code", orgCode);
		p.setString("mo_code", moCode);
		DataRow bsMoSchedRow = checkHelper.checkData("bs_mo_sched", p, 5L);
		
		p.clear();
		p.setObject("org_code", orgCode);
		p.setObject("pl_code", plCode);
		DataRow bsPlSmtRow = checkHelper.checkData("bs_pl_smt", p, 5L);
		
		p.clear();
		p.setString("org_code", orgCode);
		p.setString("mo_code", moCode);
		DataRow bsMoRow = checkHelper.checkData("bs_mo", p, 5L);

		DataRow bsMoSmtRow = checkHelper.checkData("bs_mo_smt", p, 5L);
		// Read before updateBsMo. A null result means no pre-transfer row exists yet.
		DataRow bsMoPreTranDataRow = getMoPreTranDataRow(p);
		
		int tQtyType = bsMoSmtRow.getInt("t_qty_type");
		checkParamsWithTqtyType(tQtyType, params);
		
		// t_qty_type selects which quantity fields the request must carry: 0/1 finished, 2/3 top
		// and bottom, 4 side one and side two.
		if (isTqtyInTarget(tQtyType, 0, 1)) {//是SMT，程控SMT( 是检测)
			thisTqty = params.getNumeric("this_t_qty");			//完成数量
			thisScrapQty = params.getNumeric("this_scrap_qty");	//良品报废数量
		}
		if (isTqtyInTarget(tQtyType, 2)) {//AIO
			thisTopTqty = params.getNumeric("this_top_t_qty");	//顶面完成数量
			thisBotTqty = params.getNumeric("this_bot_t_qty");	//底面完成数量
			thisScrapQty = params.getNumeric("this_scrap_qty");	//良品报废数量
		}
		if (isTqtyInTarget(tQtyType, 3)) {//双面不同检测需要 
			thisTopTqty = params.getNumeric("this_top_t_qty");	//顶面完成数量
			thisBotTqty = params.getNumeric("this_bot_t_qty");	//底面完成数量
			traceOneIsTop = params.getString("trace_one_is_top");//该顶面数量是否是需要追踪底面的那一组值的一面
			thisScrapQty = params.getNumeric("this_scrap_qty");	//良品报废数量
		}
		if (isTqtyInTarget(tQtyType, 4)) {//双面不同检测需要
			thisOneQty = params.getNumeric("this_oneqty");			//完成数量
			thisTwoQty = params.getNumeric("this_twoqty");			//完成数量
			// Type 4 finishes the sum of both sides. For example, 30 + 20 gives this_t_qty 50,
			// which is written back into params.
			thisTqty = NumberUtils.add(thisOneQty,thisTwoQty);
			thisScrapQty = params.getNumeric("this_scrap_qty");//良品报废数量
			params.setObject("this_t_qty", thisTqty);
			params.setObject("this_scrap_qty", thisScrapQty);
		}
		
		DataRow bsMoUpdateParam = updateBsMo(tfMoStat, bsMoRow);
		
		// 更新完之后需要重新获取mo的row
		p.clear();
		p.setObject("org_code", orgCode);
		p.setObject("mo_code", moCode);
		// Reloaded after updateBsMo, so the mo_stat used at the later steps is the new status: 4
		// after a full transfer and 5 after a pause. phase_code also comes from this reloaded row.
		bsMoRow = checkHelper.checkData("bs_mo", p, 5L);
		String phaseCode = bsMoRow.getString("phase_code");
		if (null==bsMoPreTranDataRow) {//如果不存在预转移数据,那就生成一条预转移数据
			insertBsMoTf(plCode,bsMoRow,custTfParam);//插入转移数据
			
			p.clear();
			p.setString("org_code", orgCode);
			p.setString("mo_code", moCode);
			// Read again after the insert, because the tf_code is generated inside insertBsMoTf
			// and is only known from the stored row.
			bsMoPreTranDataRow = getMoPreTranDataRow(p);
		}
		String tfCode = bsMoPreTranDataRow.getString("tf_code");
		
		// p still holds org_code and mo_code from the lookup above.
		DataRow moProgsRow = getMoAccumData(p);
		
		// Top/bottom types derive the finished quantity as min(total top + this top, total bottom
		// + this bottom) - total finished. For example, totals 100/90/90 with this 20/30 give
		// min(120,120) - 90 = 30. If either side is missing, thisTqty stays null.
		if (null!=thisTopTqty && null!=thisBotTqty) {
			// 完成数量：thisTqty = min(累计顶面+本次顶面, 累计底面+本次底面) - 累计完成数量
			BigDecimal topTqtys = moProgsRow.getNumeric("top_t_qtys");
			BigDecimal botTqtys = moProgsRow.getNumeric("bot_t_qtys");
			BigDecimal tQtys = moProgsRow.getNumeric("t_qtys");
			
			BigDecimal tmpTops = NumberUtils.add(thisTopTqty, topTqtys);
			BigDecimal tmpBots = NumberUtils.add(thisBotTqty, botTqtys);
			BigDecimal min = NumberUtils.min(new BigDecimal[] {tmpTops,tmpBots});
			thisTqty = NumberUtils.subtract(min,tQtys);
		}
		
		//未传入的顶面、底面数量按0处理
		if (null==thisTopTqty) thisTopTqty = BigDecimal.ZERO;
		if (null==thisBotTqty) thisBotTqty = BigDecimal.ZERO;
		//若是双面，则需要将thisTopTqty和thisBotTqty分别计算到thisOneQty和thisTwoQty字段上，双面AIO追踪需要
		String isTwoway = bsPlSmtRow.getString("is_twoway");
		int devModel = bsPlSmtRow.getInt("dev_model");
		boolean tmpBool = StringUtils.equals(isTwoway, "y") && devModel==1;
		boolean tmpBool2 = tQtyType==3;//不同
		// Only a two-way line with dev_model 1 and t_qty_type 3 maps top and bottom onto sides one
		// and two. Other types keep the values from the request, or zero.
		if (tmpBool&&tmpBool2) {//双面AIO需要
			//若为双面，根据参数trace_one_is_top的值将thisTopTqty和thisBotTqty分别计算到thisOneQty和thisTwoQty字段上
			if (StringUtils.equals(traceOneIsTop, "y")) {
				thisOneQty = thisTopTqty;
				thisTwoQty = thisBotTqty;
			}else {
				thisOneQty = thisBotTqty;
				thisTwoQty = thisTopTqty;
			}
		}

		// From here the one, two and scrap quantities are never null. thisTqty has no such
		// default.
		if (null==thisOneQty) thisOneQty = BigDecimal.ZERO;
		if (null==thisTwoQty) thisTwoQty = BigDecimal.ZERO;
		if (null==thisScrapQty) thisScrapQty = BigDecimal.ZERO;
		
		
		params.setObject("this_t_qty", thisTqty);					//完成数量
		params.setObject("this_scrap_qty", thisScrapQty);			//良品报废数量
		
		params.setObject("this_top_t_qty", thisTopTqty);			//顶面完成数量
		params.setObject("this_bot_t_qty", thisBotTqty);			//底面完成数量
		
		params.setObject("this_oneqty", thisOneQty);				//1面完成数量
		params.setObject("this_twoqty", thisTwoQty);				//2面完成数量
		
		//如果最后一条子批进度中的tf_code字段为空或'-'，则直接更新而不是添加一条进度记录
		DataRow lastBsMoProgRow = getLastMoProg(orgCode, moCode);
				
		p.clear();
		p.setObject("this_t_qty", thisTqty);					//完成数量
		p.setObject("this_scrap_qty", thisScrapQty);			//良品报废数量
		p.setObject("this_top_t_qty", thisTopTqty);			//顶面完成数量
		p.setObject("this_bot_t_qty", thisBotTqty);			//底面完成数量
		p.setObject("this_oneqty", thisOneQty);				//1面完成数量
		p.setObject("this_twoqty", thisTwoQty);				//2面完成数量
		
		DataRow bsMoProgUpdateParam = null;
		// The last progress row is updated in place only while its tf_code is empty or "-". With
		// no progress row, or one already tied to a transfer, a new row is inserted.
		boolean tmpUpdateMoProgBool = null!=lastBsMoProgRow && (lastBsMoProgRow.existsAndIsEmpty("tf_code") || StringUtils.equals(lastBsMoProgRow.getString("tf_code"), "-"));
		if (tmpUpdateMoProgBool) {//其实就是最新一条是否是未完工状态
			bsMoProgUpdateParam = updateBsMoProg(tfCode, lastBsMoProgRow, bsMoRow, p);				//更新子批未完工进度
		}else {//本次转移已结束
			BigDecimal stdCy = bsMoSchedRow.getNumeric("std_cy");
			bsMoProgUpdateParam = insertBsMoProg(plCode,tfCode,stdCy,bsMoRow,p);				//新增子批进度
		}
		
		// 此处需要将数量变量重新赋值，因为函数中可能会修改
		thisTqty = bsMoProgUpdateParam.getNumeric("t_qty");//完成数量
		thisTopTqty = bsMoProgUpdateParam.getNumeric("top_t_qty");//顶面完成数量
		thisBotTqty = bsMoProgUpdateParam.getNumeric("bot_t_qty");	//底面完成数量
		thisScrapQty = bsMoProgUpdateParam.getNumeric("scrap_qty");//报废数量
		
		DataRow invokeResultRow = invokeToGetTbResult(orgCode,moCode,moCodeT, custTfParam);
		DataTable tbResultTable = (DataTable)invokeResultRow.getObject("tb_result", DataTable.class);//内存中的数据
		DataTable tbResultDbTable = (DataTable)invokeResultRow.getObject("tb_result_db", DataTable.class);//数据库中对应的数据
		//获取最新一次的转移进度记录
		lastBsMoProgRow = getLastMoProg(orgCode, moCode);
		updateBsMoProgTfFields(tfCode,lastBsMoProgRow);
		
		// 3.更新子批工序进度
		int moStat = bsMoRow.getInt("mo_stat");
		DataTable waittingUpdateBsMoProgWpTable = getWaittingUpdateBsMoProgWpTable(orgCode,moCode, moStat);
		updateBsMoProgWp(moStat,tfCode,waittingUpdateBsMoProgWpTable);

		insertBsDocLog(confirmUserCode,cause,bsMoPreTranDataRow,bsMoUpdateParam,bsMoProgUpdateParam);
		
		//是检测还是SMT都要进行的
		//5.上料追溯表回写
		p.clear();
		p.setObject("org_code", orgCode);
		p.setObject("pl_code", plCode);
		p.setObject("mo_code", moCode);
		p.setObject("tf_mo_stat", tfMoStat);
		
		fillUpMtrlTraceBackDataWhenComplete(p);
		
		//6.把预调整置为已调整
		p.clear();
		p.setObject("aorg_code", orgCode);
		p.setObject("amo_code", moCode);
		p.setObject("remove_tag", 2);
		p.setObject("aremark", messageHelper.get("smt.msg.1385"));
		smtRelieveCommonService.smtRemovePreSL(p);
		
		// 算法自动调整及监听跨线更新
		p.clear();
		p.addAll(params);
		p.setObject("this_t_qty", thisTqty);					//完成数量
		p.setObject("this_scrap_qty", thisScrapQty);			//良品报废数量
		p.setObject("this_top_t_qty", thisTopTqty);			//顶面完成数量
		p.setObject("this_bot_t_qty", thisBotTqty);			//底面完成数量
		p.setObject("this_oneqty", thisOneQty);				//1面完成数量
		p.setObject("this_twoqty", thisTwoQty);				//2面完成数量
		p.setObject("tb_result", tbResultTable);			//内存中的数据
		handleSlMtrlData(p);
		
		// mo_grp_type为2时，将tf_m_stat为3且自动上料的数据写入工单预扫描
		int moGrpType = bsMoRow.getInt("mo_grp_type");
		if (moGrpType==2) {
			// Only rows with tf_m_stat 3 and auto_sl "y" go to prescan. The prescan header is
			// looked up by mo_code_t, which may be null.
			List<DataRow> dsPreScanRowList = tbResultTable.stream().filter(x -> x.getInt("tf_m_stat")==3 && StringUtils.equals(x.getString("auto_sl"), "y")).collect(Collectors.toList());
			DataTable smtMoPrescanHdDataTable = getSmtMoPrescanHdData(orgCode,moCodeT,1);
			insertSmtMoPrescan(orgCode,smtMoPrescanHdDataTable,dsPreScanRowList);
		}
		
		//7.更新当前转移工单对应领料单的转移单号
		updateMesMoMtrlLdTfCode(orgCode,moCode,tfCode);
		
		//8.执行转移过账先转移未领走的物料
		DataTable tbUseUpTable = getMoUseUpLpnId(orgCode,moCode);
		List<DataRow> tmpUnUseUpRowList = new ArrayList<>();
		// Only result rows whose mn_inc is absent from the used-up table are moved here. The loop
		// below applies the same filter when it writes transfer material rows.
		for (DataRow tbResultRow : tbResultTable.getRows()) {
			long mnInc = tbResultRow.getLong("mn_inc");
			boolean nonMatch = tbUseUpTable.stream().noneMatch(x -> x.getLong("mn_inc") == mnInc);
			if (nonMatch) {
				tmpUnUseUpRowList.add(tbResultRow);
			}
		}
		batchUpdateWithUnUseUpList(orgCode,tfCode,moCode,tmpUnUseUpRowList);
		//9.领料转移
		DataTable tbUseQtyTable = getMoTbUseQty(orgCode,moCode);//按批号统计的领料数量
		for (DataRow tbResultRow : tbResultTable.getRows()) {
			long mnInc = tbResultRow.getLong("mn_inc");
			boolean nonMatch = tbUseUpTable.stream().noneMatch(x -> x.getLong("mn_inc") == mnInc);
			if (nonMatch) {
				insertBsMoTfMtrl(orgCode,tfCode,bsMoRow,tbResultRow,tbUseQtyTable);
			}
		}
		insertBsMoTfMtrlByTbResultDb(orgCode,tfCode,bsMoPreTranDataRow,tbResultDbTable);
		updateBsMnLpnTfCode(orgCode,tfCode,moCode);
		
		//11.挂机转移时的处理
		if (tfMoStat==2) {
			int newMoMpStat = invokeToGetMoMpStat(orgCode,moCode);
			updateBsMoMoMpStatWhenStopWork(newMoMpStat,bsMoRow);

			p.clear();
			p.setString("org_code", orgCode);
			p.setString("mo_code", moCode);
			// Reloaded so the stop-work progress and schedule steps see the mo_mp_stat just
			// written.
			bsMoRow = checkHelper.checkData("bs_mo", p, 5L);

			DataRow newBsMoProgRow = insertBsMoProgWhenStopWork(bsMoRow,bsMoSmtRow,bsMoSchedRow);
			invokeBsCrtMoPrewk(orgCode,bsMoRow,bsMoSmtRow,newBsMoProgRow);
			updateAndInsertBsMoProgWpWhenStopWork(waittingUpdateBsMoProgWpTable);
			upBsMoSchedWhenStopWork(bsMoRow,bsMoSmtRow,bsMoSchedRow);

			p.clear();
			p.setObject("org_code", orgCode);
			p.setObject("mo_code", moCode);
			bsMoSchedRow = checkHelper.checkData("bs_mo_sched", p, 5L);

			updateMesMoSubScan(orgCode,moCode);
		}
		
		//13.全部完成转移时更新工单排程
		if (tfMoStat==1) {
			updateBsMoSchedWhenSuccessWork(bsMoSchedRow);
 
			p.clear();
			p.setObject("org_code", orgCode);
			p.setObject("mo_code", moCode);
			bsMoSchedRow = checkHelper.checkData("bs_mo_sched", p, 5L);
		}
		
		//更新前后工序转移单据
		updateBsMoTfToAlready(custTfParam,bsMoPreTranDataRow);
		
		scraperAndMeshOffLine(orgCode,moCode,tfCode);
		
		updateMesMoEamAndBsDev(orgCode,plCode,moCode);
		
		// 15.根据传入的参数进行后工序转移处理
		p.clear();
		p.setObject("org_code", orgCode);
		p.setObject("mo_code", moCode);
		p.setObject("post_tf_type", postTfType);
		p.setObject("tf_code", tfCode);
		p.setObject("mo_code_t", moCodeT);
		invokePostDownTf(p);
		
		// The exception record uses the requesting user, not the confirm user taken from
		// user_code.
		updateBsExceHandle(orgCode,moCode,requestHelper.getUser().getUserCode(),tfCode);
		
		p.clear();
		p.setObject("org_code", orgCode);
		p.setObject("mo_code", moCode);
		p.setObject("mtool_tf_type", mtoolTfType);
		p.setObject("tf_code", tfCode);
		p.setObject("mo_code_t", moCodeT);
		invokeMtoolDownTf(p);
		
		//16.有效工单完成转移，根据mesp0044.判定要不要去触发入库
		if (moStat==4) {
			int mesp0044Val = getMesp0044(orgCode,phaseCode);
			if (mesp0044Val==0) {//若入库无需首检，直接电子入库
				String isComplexMo = bsMoRow.getString("is_complex_mo");
				if (StringUtils.equals(isComplexMo,"n")) {//非复杂工单
					insertBsQueueWithNotComplexMo(bsMoRow);
				}else {//复杂工单
					insertBsQueueWithComplexMo(bsMoRow);
				}
			}
		}
		
		updateBsMoIsMtrlOverWhenComplete(orgCode,moCode);

		//记录本次转移耗时
		Date end = masterDaoHelper.getServerDateTime(true);
		// The elapsed milliseconds are divided by 1000 for the log, so 2500 ms is reported as
		// seconds.
		long gap = end.getTime() - begin.getTime();
		BigDecimal gapDecimal = new BigDecimal(gap+"");
		BigDecimal takes =  NumberUtils.divide(gapDecimal, 1000);
		String remark = messageHelper.getAsFormat("mes.msg.0206", new Object[]{formatHelper.formatDateTime(begin),formatHelper.formatDateTime(end),takes.toString()});
		DataRow logParams = new DataRowImpl();
		logParams.setString("log_type", "m");
		logParams.setString("doc_code", moCode);
		logParams.setObject("remark", remark);
		masterDaoHelper.insertImsLog(logParams);
		
		checkHelper.checkCustomInterfaceCall(() -> smtServiceIntercept.smtIntelligenceTranSaveForApi(params));

		// The returned row is p as last filled for the mould-tool transfer call.
		return p;
	}
	
	/**
	 * 批量更新mes_mo_wp_et中的数量
	 */
	private void batchUpdateMesMoWpEt(DataTable mesMoWpEtTable, BigDecimal append, String remark) {
		// Each update matches the old wpet_inc and the old t_qty, so a row whose t_qty changed
		// after it was read is left as it is. For example, old t_qty 10 with append 5 is written
		// as 15 only while the row still holds 10.
		String updateSql = "update mes_mo_wp_et set \n" + 
				" t_qty=:t_qty, \n" + 
				" remark=:remark, \n" + 
				" updated_by=:updated_by, \n" + 
				" updated_date=:updated_date \n" + 
				" where wpet_inc=:old_wpet_inc and t_qty=:old_t_qty";
		List<DataRow> updatePpRowList = new ArrayList<>();
		mesMoWpEtTable.forEach(x -> {
			DataRow updateP = DataRowImpl.create();
			BigDecimal oldTqty = x.getNumeric("t_qty");
			BigDecimal tQty = NumberUtils.add(oldTqty, append);
			updateP.setObject("t_qty", tQty);
			updateP.setObject("remark", remark);
			updateP.setObject("updated_by", requestHelper.getUser().getUserCode());
			updateP.setObject("updated_date", masterDaoHelper.getServerDateTime());
			updateP.setObject("old_wpet_inc", x.getObject("wpet_inc"));
			updateP.setObject("old_t_qty", x.getObject("t_qty"));
			updatePpRowList.add(updateP);
		});
		masterDaoHelper.batchUpdate(updateSql, updatePpRowList);
	}
	
	private DataRow updateBsMo(int tfMoStat, DataRow bsMoRow) {
		int moStat = bsMoRow.getInt("mo_stat");
		// tf_mo_stat 1 sets mo_stat 4 and 2 sets mo_stat 5. Any other value writes the current
		// status back unchanged.
		if (tfMoStat==1) {
			moStat = 4;
		}
		if (tfMoStat==2) {
			moStat = 5;
		}
		
		DataRow p = DataRowImpl.create();
		p.setObject("mo_stat", moStat);
		p.setObject("old_mo_stat", bsMoRow.getObject("mo_stat"));
		// have_paused is set only when the transfer pauses the order.
		if (tfMoStat==2) {
			p.setObject("have_paused", "y");
			p.setObject("old_have_paused", bsMoRow.getObject("have_paused"));
		}
		p.setObject("old_org_code", bsMoRow.getObject("org_code"));
		p.setObject("old_mo_code", bsMoRow.getObject("mo_code"));
		
		masterDaoHelper.updateTable("bs_mo", p);
		
		// Returned so the document log gets both the old and the new status values.
		return p;
	}
	
	private void insertBsMoTf(String plCode,DataRow bsMoRow,DataRow tfParam) {
		DataRow p = DataRowImpl.create();
		p.setObject("org_code", bsMoRow.getObject("org_code"));
		p.setObject("dn_rule_code", "BS_TF_CODE");
		String tfCode = bsService.createCode(p);
		
		p.clear();
		p.setObject("tf_code", tfCode);
		p.addAll(bsMoRow,new String[] {"org_code", "mo_code", "prod_code"});
		p.addAll(tfParam);
		p.setObject("pl_code", plCode);
		// A new pre-transfer row starts at tf_stat 1 under a code drawn from the BS_TF_CODE rule.
		p.setObject("tf_stat", 1);
		
		p.setObject("btf_user", requestHelper.getUser().getUserCode());
		p.setObject("btf_date", masterDaoHelper.getServerDateTime());
		
		p.setObject("remark", messageHelper.get("smt.msg.0742"));
		masterDaoHelper.insertTable("bs_mo_tf", p);
	}
}
