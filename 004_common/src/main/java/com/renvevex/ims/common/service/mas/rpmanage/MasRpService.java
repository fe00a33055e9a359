/*
 * Prepares, validates, creates, prints and merges scrap documents for production lots, moving all
 * data through one mutable DataRow that each method reads and enriches. getRpInfo fills in a new
 * or existing scrap header and its NG items, and rpInfoSaveCheck runs scrapInfo to split the scrap
 * quantity into IW and PW scrap lots before checkMergeWp narrows the merge processes. rpInfoCreate
 * inserts the header and its NG items, and rpInfoCreateCheck holds the matching duplicate and NG
 * checks. mergeRpCheck must run before mergeRp, because it writes merge_lb_code, merge_rp_code,
 * mo_tpwp_id, new_Lb_qty and each row's rp_info, and mergeRp reads all of them. rpLbMerge runs
 * mergeRpCheck once for each lot row that carries a scrap code.
 */
package com.renvevex.ims.common.service.mas.rpmanage;

import com.renvevex.ims.bs.service.BsMoLbRpService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.common.service.mas.reportworkmanage.MasReportWorkPublicFunService;
import com.renvevex.ims.common.service.mes.meslbmanage.MesMoLbCommonService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * 功能描述 MasRpService，报废相关的公共处理类
 *
 */
public class MasRpService extends BaseService {

	/**
	 * Generates document numbers through createCode, with the numbering rule passed as
	 * dn_rule_code.
	 */
	@Autowired
	private BsService bsService;

	/**
	 * Generates new lot codes from a lot type code in getNewLb.
	 */
	@Autowired
	private MesMoLbCommonService mesMoLbCommonService;

	/**
	 * Turns coded column values into display names, used for the rp_result 2 label in error
	 * messages.
	 */
	@Autowired
	protected ColumnMapHelper columnMapHelper;

	/**
	 * Handles the all-bad and TF lot checks, parsing of process structure text and merge info
	 * setup for rpInfoSaveCheck.
	 */
	@Autowired
	protected BsMoLbRpService bsMoLbRpService;

	/**
	 * Supplies the merge relationship rows for a scrap code in mergeRpCheck.
	 */
	@Autowired
	protected MasReportWorkPublicFunService masReportWorkPublicFunService;

	/**
	 * 功能描述 报废信息获取
	 *
	 * @param inParam params
	 */
	public void getRpInfo(DataRow inParam) {
		// 参数校验
		checkHelper.checkParams(inParam, new String[] { "org_code", "lb_code", "lbwp_id" }, 3L);

		// Holds the one row read either from the existing scrap header (edit) or from the lot
		// (new).
		DataRow lbWp;
		final String wpOutSql;
		// With rp_code, quantities and the scrap process come from the header. Without it they
		// come from mes_mo_lb, with lb_qty read as lb_rp_qty and the process taken from
		// bs_mo_tpwp, matched on lbwp_id alone.
		if (inParam.existsAndNotEmpty("rp_code")) {
			// SQL语句
			wpOutSql = "select a.lb_code,a.org_code,a.mo_tpwp_id,b.mo_code,b.prod_code,d.prod_name,d.prod_desc,bs_phase.phase_type,\n" +
					"a.rp_wp_code,b.phase_code,bs_phase.phase_name,e.wp_name rp_wp_name,ims_org.org_name,a.lb_rp_qty \n" +
					"from MAS_RP_HD a \n" +
					"left join bs_mo b on a.mo_code = b.mo_code and a.org_code = b.org_code \n" +
					"left join bs_phase on b.phase_code = bs_phase.phase_code and b.org_code = bs_phase.org_code \n" +
					"left join ims_org on a.org_code = ims_org.org_code \n" +
					"left join vi_bs_prod d on b.prod_code = d.prod_code and b.org_code = d.org_code \n" +
					"left join bs_wp e on a.rp_wp_code = e.wp_code and a.org_code = e.org_code \n" +
					"where a.rp_code =:rp_code and a.org_code=:org_code";

		} else {
			// SQL语句
			wpOutSql = "select a.lb_code,a.org_code,a.mo_tpwp_id,a.wp_rs,b.mo_code,b.prod_code," +
					"d.prod_name,d.prod_desc,bs_phase.phase_type,\n" +
					"c.wp_code rp_wp_code,b.phase_code,bs_phase.phase_name,e.wp_name rp_wp_name,ims_org.org_name,a.lb_qty lb_rp_qty \n" +
					"from mes_mo_lb a \n" +
					"left join bs_mo b on a.mo_code = b.mo_code and a.org_code = b.org_code \n" +
					"left join bs_phase on b.phase_code = bs_phase.phase_code and b.org_code = bs_phase.org_code \n" +
					"left join ims_org on a.org_code = ims_org.org_code \n" +
					"left join bs_mo_tpwp c on a.mo_tpwp_id = c.mo_tpwp_id and a.mo_code = c.mo_code \n" +
					"  and a.org_code = c.org_code \n" +
					"left join vi_bs_prod d on b.prod_code = d.prod_code and b.org_code = d.org_code \n" +
					"left join bs_wp e on c.wp_code = e.wp_code and c.org_code = e.org_code \n" +
					"where a.lbwp_id =:lbwp_id";
		}
		// 数据查询
		lbWp = this.masterDaoHelper.selectOne(wpOutSql, inParam);

		// undefined check
		if (lbWp == null) {
			// The message is formatted with lbwp_id on both paths, even when the lookup was by
			// rp_code.
			throw new BusinessException(this.messageHelper
					.getAsFormat("common.multi.column.undefined", inParam.getString("lbwp_id")));
		}

		// Runs check type 6145 against bs_mo on the fetched row before any of its values are
		// copied to the caller.
		this.checkHelper.checkData("bs_mo", lbWp, 6145L);

		// 参数追加
		inParam.setString("org_name", lbWp.getString("org_name"));
		// Copies the looked-up fields into inParam so that the caller receives them with the
		// request.
		inParam.setString("phase_code", lbWp.getString("phase_code"));
		inParam.setString("phase_name", lbWp.getString("phase_name"));
		inParam.setString("mo_tpwp_id", lbWp.getString("mo_tpwp_id"));
		inParam.setString("mo_code", lbWp.getString("mo_code"));
		inParam.setString("prod_code", lbWp.getString("prod_code"));
		inParam.setString("prod_name", lbWp.getString("prod_name"));
		inParam.setString("prod_desc", lbWp.getString("prod_desc"));
		inParam.setString("lb_code", lbWp.getString("lb_code"));
		// lb_rp_qty is the header quantity on edit and the whole lot quantity on a new scrap.
		inParam.setNumeric("lb_rp_qty", lbWp.getNumeric("lb_rp_qty"));
		inParam.setString("rp_wp_code", lbWp.getString("rp_wp_code"));
		inParam.setString("rp_wp_name", lbWp.getString("rp_wp_name"));
		inParam.setInt("phase_type", lbWp.getInt("phase_type"));

		// Editing is allowed only while the header has rp_hd_stat 1 and rp_result 0, as checkStat
		// requires.
		if (inParam.existsAndNotEmpty("rp_code")) {
			// 主表数据check
			DataRow rpInfo = this.checkHelper.checkData("mas_rp_hd", inParam, 1L);
			this.checkHelper.checkStat(rpInfo, "rp_code", "rp_hd_stat", 1);
			this.checkHelper.checkStat(rpInfo, "rp_code", "rp_result", 0);
			// 编辑
			inParam.setString("rp_code", rpInfo.getString("rp_code"));
			// Loads the NG items already saved for this scrap document, together with their names.
			final String ngItemSql = "select a.*,b.ng_item_name \n" +
					"from mas_rp_ng_item a \n" +
					" left join bs_ng_item b on a.ng_item_code = b.ng_item_code and a.org_code = b.org_code \n" +
					"where a.rp_code =:rp_code and a.org_code=:org_code";

			DataTable ngItem;
			ngItem = this.masterDaoHelper.select(ngItemSql, inParam);
			inParam.setObject("ng_item", ngItem);
		} else {
			// A new scrap gets a fresh number from the MAS_MO_JOB_CODE rule, and nothing is
			// inserted here.
			DataRow codes = new DataRowImpl();
			codes.setString("org_code", inParam.getString("org_code"));
			codes.setString("dn_rule_code", "MAS_MO_JOB_CODE");

			// 生成报废单号码
			inParam.setString("rp_code", this.bsService.createCode(codes));

			// NG items recorded on the lot work record become the starting NG list of the new
			// scrap document.
			final String ngItemSql = "select a.*,b.ng_item_name  from mes_mo_lbwp_rp a\n" +
					"left join mes_mo_lbwp c on a.lbwp_id = c.lbwp_id \n" +
					"left join bs_ng_item b on a.ng_item_code = b.ng_item_code and c.org_code = b.org_code \n" +
					"where a.lbwp_id =:lbwp_id ";

			DataTable ngData;
			ngData = this.masterDaoHelper.select(ngItemSql, inParam);
			DataTable ngItem = new DataTable();
			DataRowImpl ngInfo;
			// Each source row becomes an NG row with a fresh id and ng_item_rs 2, with
			// spl_item_value carried over as ng_item_value. No source rows gives an empty ng_item
			// table.
			for (int i = 0; i < ngData.size(); i++) {
				ngInfo = new DataRowImpl();
				ngInfo.setString("mas_rp_ng_id", this.uuidHelper.next());
				ngInfo.setString("org_code", inParam.getString("org_code"));
				ngInfo.setString("rp_code", inParam.getString("rp_code"));
				ngInfo.setString("ng_item_code", ngData.get(i).getString("ng_item_code"));
				ngInfo.setInt("ng_item_rs", 2);
				ngInfo.setString("ng_item_value", ngData.get(i).getString("spl_item_value"));
				ngInfo.setString("ng_item_name", ngData.get(i).getString("ng_item_name"));
				ngInfo.setString("ng_cause", ngData.get(i).getString("ng_cause"));
				ngItem.add(ngInfo);

			}
			inParam.setObject("ng_item", ngItem);
		}

		// 报废单状态
		inParam.setInt("rp_hd_stat", 1);

		// 批次工作进行单号
		inParam.setString("lbwp_id", inParam.getString("lbwp_id"));

		// 判断结果
		inParam.setInt("rp_result", 0);
		// These defaults are written on both paths, so an edited header is returned with status 1,
		// result 0, merge status 1, not split and zero IW/PW quantities.
		inParam.setInt("lb_merge_stat", 1);

		// 批次拆分标记
		inParam.setString("is_split_lb", "n");

		inParam.setNumeric("iw_qty",BigDecimal.ZERO);
		inParam.setNumeric("pw_qty",BigDecimal.ZERO);

		// Checks bs_mo again with check type 1, using the enriched inParam that now holds mo_code.
		this.checkHelper.checkData("bs_mo", inParam, 1L);
	}

	/**
	 * rpInfoSaveCheck
	 *
	 * @param inParam params
	 */
	public void rpInfoSaveCheck(DataRow inParam) {
		//基本参数校验
		this.checkHelper.checkParams(inParam, new String[]{"org_code", "lb_code", "lbwp_id", "rp_code", "mo_code"}, 3L);
		//非必须参数校验
		this.checkHelper.checkParams(inParam, new String[]{"merge_wp_code"}, 1L);
		//工单信息
		DataRow moParams = new DataRowImpl();
		// The _stat_values_in_ keys pass allowed mo_stat values 5, 1, 2 and 3 and phase_type 5 to
		// checkData, together with check type 6177.
		moParams.setObject("_stat_values_in_mo_stat", Arrays.asList(new Integer[]{5, 1, 2, 3}));
		moParams.setObject("_stat_values_in_phase_type", Collections.singletonList(5));
		moParams.setString("model_code", "bs_mo");
		moParams.setLong("check_type", 6177L);
		moParams.setString("mo_code", inParam.getString("mo_code"));
		moParams.setString("org_code", inParam.getString("org_code"));

		DataRow moInfo = checkHelper.checkData(moParams);
		// lb_stdqty is the standard lot quantity of the MO, kept for later steps.
		inParam.setNumeric("lb_stdqty", moInfo.getNumeric("lb_stdqty"));

		//工单返工单关联check
		final String rpSql = "select rp_code,org_code,rp_hd_stat from mas_rp_hd \n" +
				"where lbwp_id=:lbwp_id ";

		// 数据查询检查
		DataRow rpData = this.masterDaoHelper.selectOne(rpSql, inParam);
		// Only one scrap header may exist per lbwp_id. If one exists, it must be this rp_code and
		// still in status 1.
		if (rpData != null) {
			if (!rpData.getString("rp_code").equals(inParam.getString("rp_code"))) {
				throw new BusinessException(this.messageHelper.get("mas.msg.0192"));
			}
			this.checkHelper.checkStat(rpData, "rp_code", "rp_hd_stat", 1);
		}

		this.checkHelper.checkData("mes_mo_lb", inParam, 1L);
		DataRow lbMas = this.checkHelper.checkData("mes_mo_lb_mas", inParam, 1L);


		// A lot already marked lb_is_out 'y' cannot be scrapped.
		if ("y".equals(lbMas.getString("lb_is_out"))) {
			throw new BusinessException(this.messageHelper.getAsFormat("mas.msg.0038",
					inParam.getString("lb_code")));
		}
		final DataTable rpWpTable = inParam.exists("mas_rp_wp") ? inParam.getObject("mas_rp_wp", DataTable.class) : null;
		final DataTable rpWpDtTable = inParam.exists("mas_rp_wp_dt") ? inParam.getObject("mas_rp_wp_dt", DataTable.class) : null;
		// Each detail row's wp_code must also appear in mas_rp_wp. The check is skipped when
		// either table is missing or empty.
		if (rpWpDtTable != null && rpWpTable != null && !rpWpDtTable.isEmpty() && !rpWpTable.isEmpty()) {
			for (int i = 0; i < rpWpDtTable.size(); i++) {
				final DataRow rpWpRow = rpWpDtTable.get(i);
				final List<DataRow> otherGrpLbs = rpWpTable.stream()
						.filter(res -> res.getString("wp_code").equals(rpWpRow.getString("wp_code")))
						.collect(Collectors.toList());
				if(otherGrpLbs.isEmpty()) {
					throw new BusinessException(this.messageHelper.getAsFormat("mas.msg.0336",rpWpRow.getString("wp_code")));
				}
			}
		}

		// Both flags come from bsMoLbRpService, not from this class's own isAllBad. scrapInfo then
		// sets iw_qty, pw_qty, rp_lb_qty, rp_result and scrap_lb.
		final Boolean isAll = this.bsMoLbRpService.isAllBad(inParam);
		final Boolean isTf = this.bsMoLbRpService.checkMsLbTf(inParam);
		this.scrapInfo(inParam, isAll,isTf);

		DataRow tpstruRow = null;
		// rp_result 1 means some quantity is left after IW and PW. Example: lb_rp_qty 100, iw 30,
		// pw 20 gives rp_lb_qty 50 and result 1.
		if(inParam.getInt("rp_result")== 1){
			if(inParam.existsAndNotEmpty("tpstru_info")){
				tpstruRow = this.analysisTpstruInfo("1",inParam.getString("tpstru_info"));
			}
			String[] wpTable = null;
			// Uses the process list from the structure info when present; otherwise the list is
			// just the scrap process code.
			if(tpstruRow !=null){//存在工艺结构信息时取其工序列表
				wpTable = (String[]) tpstruRow.getObject("wp_list");
			}else{
				wpTable = new String[1];
				wpTable[0] = inParam.getString("rp_wp_code");
			}
			inParam.setObject("wp_list",wpTable);
			// exists_tf_lb defaults to 'n' and is overridden only when the structure info provides
			// it.
			inParam.setString("exists_tf_lb","n");
			if(tpstruRow !=null && tpstruRow.existsAndNotEmpty("exists_tf_lb")){
				inParam.setString("exists_tf_lb",tpstruRow.getString("exists_tf_lb"));
				inParam.setString("exists_tf_wp_code",tpstruRow.getString("exists_tf_wp_code"));
			}
			DataTable splitLb;

			// scrapInfo has always set scrap_lb by this point, so any new split lot is appended
			// after the IW/PW lots.
			if(inParam.exists("scrap_lb")){
				splitLb = inParam.getObject("scrap_lb",DataTable.class);
			}else{
				splitLb = new DataTable();
			}
			// Apart from the all-bad or TF case, a new lot for the remaining rp_lb_qty with
			// qlty_stat 2 is made only when tpstru_info is given. Otherwise rp_lb_code is left as
			// it was.
			if (isAll || isTf) {
				//全部不良或TF批次时沿用原批次
				inParam.setString("rp_lb_code", inParam.getString("lb_code"));
			} else {
				String isSplit = "n";
				if(inParam.existsAndNotEmpty("tpstru_info")){
					isSplit = "y";
				}
				if("y".equals(isSplit)){
					final String lbCode = this.getNewLb(inParam);
					DataRowImpl lbInfo = new DataRowImpl();
					lbInfo.setString("lb_code",lbCode);
					lbInfo.setNumeric("lb_qty",inParam.getNumeric("rp_lb_qty"));
					lbInfo.setInt("qlty_stat",2);
					splitLb.add(lbInfo);
					inParam.setString("rp_lb_code",lbCode);
				}
			}
			inParam.setObject("scrap_lb",splitLb);
			inParam.setObject("tp_str_info",tpstruRow);
			// getRpMergeInfo runs before checkMergeWp, which reads wp_rp_list, must_merge_wp and
			// first_rp_wp from inParam.
			this.getRpMergeInfo(inParam);
			this.checkMergeWp(inParam);
		}else if(inParam.existsAndNotEmpty("tpstru_info")){
			throw new BusinessException(this.messageHelper.getAsFormat("mas.msg.0185",inParam.getString("rp_code"),this.columnMapHelper.getColumnValueName("rp_result",2)));
		}
	}
	/**
	 * Narrows wp_list to the MO process steps that are collection steps with work type 1 and that
	 * also appear in wp_rp_list.
	 */
	private void checkMergeWp(DataRow inParam){
		final String[] wpList = (String[]) inParam.getObject("wp_list");
		// An empty list is an error only when must_merge_wp is 'y'.
		if(wpList.length ==0 && "y".equals(inParam.getString("must_merge_wp"))){
			throw new BusinessException(this.messageHelper.get("mas.msg.0310"));
		}
		// Converts the array into a List so it can bind to the IN clause.
		final List<String> wpIn =  new ArrayList<>(16);
		for (int i = 0; i < wpList.length; i++) {
			wpIn.add(wpList[i]);
		}
		final DataTable  table = inParam.getObject("wp_rp_list",DataTable.class);
		final List<String> wps = new ArrayList<>(16);
		for (int i = 0; i <table.size(); i++) {
			wps.add(table.get(i).getString("wp_code"));
		}
		// Both IN clauses together keep the intersection. Example: wp_list [A, B] and wp_rp_list
		// codes [B, C] leave only B.
		String rpSql = "select org_code,mo_code,wp_code,mo_tpwp_id from bs_mo_tpwp where mo_code =:mo_code and org_code =:org_code \n"+
				" and is_clct_wp ='y' and wp_work_type = 1 \n"+
				" and wp_code in(:wp_list) and wp_code in(:wp_lists) \n";
		// Limits the candidates to steps at or after the first scrap step's tp_seq.
		if(inParam.exists("first_rp_wp")){
			final DataRow row = inParam.getObject("first_rp_wp",DataRow.class);
			inParam.setObject("first_rp_tp_seq",row.getLong("tp_seq"));
			rpSql = rpSql+" and tp_seq>=:first_rp_tp_seq ";
		}
		inParam.setObject("wp_list",wpIn);
		inParam.setObject("wp_lists",wps);
		DataTable wpTable = this.masterDaoHelper.select(rpSql, inParam);
		// When nothing matches and merging is optional, wp_list stays as the List set above rather
		// than an array.
		if(wpTable.isEmpty()){
			if("y".equals(inParam.getString("must_merge_wp"))) {
				throw new BusinessException(this.messageHelper.get("mas.msg.0310"));
			}
		}else {
			// Replaces wp_list with an array of the matching codes in query result order.
			final String[] wpLists = new String[wpTable.size()];
			for (int i = 0; i < wpTable.size(); i++) {
				wpLists[i] = wpTable.get(i).getString("wp_code");
			}
			inParam.setObject("wp_list",wpLists);
		}
	}

	/**
	 * Repeats the MO, header and lot checks of rpInfoSaveCheck and the IW/PW total check without
	 * writing any results, then checks merge_wp_code against bs_mo_tpwp_mas with work type 1 and
	 * check type 10281.
	 */
	public void updateBeforeCheck(DataRow inParam) {
		//基本参数校验
		this.checkHelper.checkParams(inParam, new String[]{"org_code", "lb_code", "lbwp_id", "rp_code", "mo_code"}, 3L);
		//工单信息
		DataRow moParams = new DataRowImpl();
		moParams.setObject("_stat_values_in_mo_stat", Arrays.asList(new Integer[]{5, 1, 2, 3}));
		moParams.setString("model_code", "bs_mo");
		moParams.setObject("_stat_values_in_phase_type", Collections.singletonList(5));
		moParams.setLong("check_type", 6177L);
		moParams.setString("mo_code", inParam.getString("mo_code"));
		moParams.setString("org_code", inParam.getString("org_code"));

		DataRow moInfo = checkHelper.checkData(moParams);
		inParam.setNumeric("lb_stdqty", moInfo.getNumeric("lb_stdqty"));

		//工单返工单关联check
		final String rpSql = "select rp_code,org_code,rp_hd_stat from mas_rp_hd \n" +
				"where lbwp_id=:lbwp_id ";

		// 数据查询检查
		DataRow rpData = this.masterDaoHelper.selectOne(rpSql, inParam);
		if (rpData != null) {
			if (!rpData.getString("rp_code").equals(inParam.getString("rp_code"))) {
				throw new BusinessException(this.messageHelper.get("mas.msg.0192"));
			}
			this.checkHelper.checkStat(rpData, "rp_code", "rp_hd_stat", 1);
		}

		this.checkHelper.checkData("mes_mo_lb", inParam, 1L);
		DataRow lbMas = this.checkHelper.checkData("mes_mo_lb_mas", inParam, 1L);



		if ("y".equals(lbMas.getString("lb_is_out"))) {
			throw new BusinessException(this.messageHelper.getAsFormat("mas.msg.0038",
					inParam.getString("lb_code")));
		}
		//计算
		// 参数校验
		BigDecimal pwQty = BigDecimal.ZERO;//批退
		// pwQty sums pw_qty and iwQty sums iw_qty over all mas_rp_wp rows.
		BigDecimal iwQty = BigDecimal.ZERO;//内补
		if (inParam.exists("mas_rp_wp")) {
			DataTable rpWp = inParam.getObject("mas_rp_wp", DataTable.class);
			DataRow rpInfo;
			for (int i = 0; i < rpWp.size(); i++) {
				rpInfo = rpWp.get(i);
				pwQty = NumberUtils.add(pwQty, rpInfo.getNumeric("pw_qty"));
				iwQty = NumberUtils.add(iwQty, rpInfo.getNumeric("iw_qty"));
			}
			// The IW plus PW total may not exceed lb_rp_qty. Example: 30 + 20 against 40 raises
			// mas.msg.0165.
			if (NumberUtils.greater(NumberUtils.add(pwQty, iwQty), inParam.getNumeric("lb_rp_qty"))) {
				throw new BusinessException(this.messageHelper
						.getAsFormat("mas.msg.0165", iwQty, pwQty, inParam.getNumeric("lb_rp_qty")));
			}
		}
		// Structure info is only valid with rp_result 1, the same rule rpInfoSaveCheck applies.
		if(inParam.getInt("rp_result")!=1 && inParam.existsAndNotEmpty("tpstru_info")) {
			throw new BusinessException(this.messageHelper.getAsFormat("mas.msg.0185", inParam.getString("rp_code"), this.columnMapHelper.getColumnValueName("rp_result", 2)));
		}
		if(inParam.existsAndNotEmpty("merge_wp_code")){
			DataRow wpParams = new DataRowImpl();
			wpParams.setObject("_stat_values_in_wp_work_type",Collections.singletonList(1));
			wpParams.setString("model_code","bs_mo_tpwp_mas");
			wpParams.setLong("check_type",10281L);
			wpParams.setString("mo_code",inParam.getString("mo_code"));
			wpParams.setString("wp_code",inParam.getString("merge_wp_code"));
			wpParams.setString("org_code",inParam.getString("org_code"));
			this.checkHelper.checkData(wpParams);
		}
	}

	/**
	 * SCRAP_INFO
	 *
	 * @param inParam params
	 */
	private void scrapInfo(DataRow inParam, Boolean allBad,Boolean isTf) {
		//计算
		// 参数校验
		BigDecimal pwQty = BigDecimal.ZERO;//批退
		// Quantities stay zero when mas_rp_wp is absent, and they are still written back below.
		BigDecimal iwQty = BigDecimal.ZERO;//内补
		if (inParam.exists("mas_rp_wp")) {
			DataTable rpWp = inParam.getObject("mas_rp_wp", DataTable.class);
			DataRow rpInfo;
			for (int i = 0; i < rpWp.size(); i++) {
				rpInfo = rpWp.get(i);
				pwQty = NumberUtils.add(pwQty, rpInfo.getNumeric("pw_qty"));
				iwQty = NumberUtils.add(iwQty, rpInfo.getNumeric("iw_qty"));
			}
			// Example: iw 60 and pw 50 against lb_rp_qty 100 fails here, because 110 is over 100.
			if (NumberUtils.greater(NumberUtils.add(pwQty, iwQty), inParam.getNumeric("lb_rp_qty"))) {
				throw new BusinessException(this.messageHelper
						.getAsFormat("mas.msg.0165", iwQty, pwQty, inParam.getNumeric("lb_rp_qty")));
			}
		}
		inParam.setNumeric("iw_qty",iwQty);
		inParam.setNumeric("pw_qty",pwQty);
		//TF不能拆批
		if (isTf && NumberUtils.greater(iwQty, BigDecimal.ZERO) && NumberUtils.greater(pwQty, BigDecimal.ZERO)) {
			//数据异常
			throw new BusinessException(this.messageHelper
					.getAsFormat("mas.msg.0357", inParam.getString("lb_code")));
		} else if (isTf && NumberUtils.greater(iwQty, BigDecimal.ZERO) && !NumberUtils.equal(iwQty, inParam.getNumeric("lb_rp_qty"))) {
			// Reached for a TF lot whose IW quantity is above zero but not the whole scrap
			// quantity, e.g. 30 of 100. A TF lot cannot be split, and the first branch above
			// rejects IW and PW both above zero.
			throw new BusinessException(this.messageHelper
					.getAsFormat("mas.msg.0357", inParam.getString("lb_code")));
		} else if (isTf && NumberUtils.greater(pwQty, BigDecimal.ZERO) && !NumberUtils.equal(pwQty, inParam.getNumeric("lb_rp_qty"))) {
			// The same rule for PW: a TF lot may send only its whole scrap quantity to PW.
			throw new BusinessException(this.messageHelper
					.getAsFormat("mas.msg.0357", inParam.getString("lb_code")));
		}

		// Remaining quantity after IW and PW. Example: 100 - (30 + 20) = 50.
		inParam.setNumeric("rp_lb_qty", NumberUtils.subtract(inParam.getNumeric("lb_rp_qty"), NumberUtils.add(pwQty, iwQty)));

		String needAdd = "n";
		// Result 2 when IW plus PW use the whole quantity, else result 1. A zero lb_rp_qty with no
		// IW/PW rows also gives 2.
		if (NumberUtils.equal(NumberUtils.add(pwQty, iwQty), inParam.getNumeric("lb_rp_qty"))) {
			inParam.setInt("rp_result", 2);
			needAdd = "y";
		} else {
			inParam.setInt("rp_result", 1);
		}

		DataTable scrapLb = new DataTable();
		//IW寄送
		if (NumberUtils.greater(iwQty, BigDecimal.ZERO)) {
			final String lbCode;
			// needAdd 'y' makes the IW lot the document's scrap lot and sets scrap_type 1.
			// Clearing needAdd afterwards gives any PW lot in the same call a new code. Example:
			// 100 = iw 60 + pw 40 sets rp_lb_code to the IW lot with qty 60, and PW gets a new
			// lot.
			if ("y".equals(needAdd)) {
				// The original lot code is kept when the whole lot is bad or is a TF lot. In every
				// other case a new lot is generated from the source lot's lbtype_code.
				if (allBad || isTf) {
					lbCode = inParam.getString("lb_code");
				} else {
					lbCode = this.getNewLb(inParam);
				}
				inParam.setInt("scrap_type", 1);

				//批次直接取本身的批次单号
				inParam.setString("rp_lb_code", lbCode);
				inParam.setNumeric("rp_lb_qty", iwQty);

				needAdd = "n";
			} else {
				// Some quantity remains, so the IW part is always split off into a new lot.
				lbCode = this.getNewLb(inParam);
			}

			DataRowImpl lbInfo = new DataRowImpl();
			lbInfo.setString("lb_code",lbCode);
			lbInfo.setNumeric("lb_qty",iwQty);
			lbInfo.setInt("scrap_type",1);
			// IW and PW scrap lots are both tagged qlty_stat 3, told apart by scrap_type 1 or 2.
			lbInfo.setInt("qlty_stat",3);
			scrapLb.add(lbInfo);
		}
		//PW寄送
		if (NumberUtils.greater(pwQty, BigDecimal.ZERO)) {
			final String lbCode;
			// needAdd can still be 'y' here only when IW is zero, which means PW equals the whole
			// scrap quantity.
			if ("y".equals(needAdd)) {
				if (allBad || isTf) {
					lbCode = inParam.getString("lb_code");
				} else {
					lbCode = this.getNewLb(inParam);
				}
				inParam.setInt("scrap_type", 2);

				//PW若IW为0则不进行拆批
				inParam.setString("rp_lb_code", lbCode);
				inParam.setNumeric("rp_lb_qty", pwQty);
			} else {
				lbCode = this.getNewLb(inParam);
			}
			DataRowImpl lbInfo = new DataRowImpl();
			lbInfo.setString("lb_code",lbCode);
			lbInfo.setNumeric("lb_qty",pwQty);
			lbInfo.setInt("scrap_type",2);
			lbInfo.setInt("qlty_stat",3);
			scrapLb.add(lbInfo);
		}
		// scrap_lb is replaced on every call. It is an empty table when both quantities are zero.
		inParam.setObject("scrap_lb",scrapLb);
	}

	/**
	 * Generates one new lot code from the lot type of the current lot, found by lb_code, org_code
	 * and mo_code. Each call produces a different code.
	 */
	private String getNewLb(DataRow inParam) {
		DataRow temp =new DataRowImpl();
		DataRow in = new DataRowImpl();
		final String sql = "select global_id,lbtype_code  from mes_mo_lb where lb_code =:lb_code and org_code =:org_code and mo_code =:mo_code";
		temp.setObject("lb_code",inParam.getObject("lb_code"));
		temp.setObject("org_code",inParam.getObject("org_code"));
		temp.setObject("mo_code",inParam.getObject("mo_code"));
		DataRow dataRow = masterDaoHelper.selectOne(sql, temp);
		if(null == dataRow){
			throw new BusinessException(this.checkHelper.getColumnUndefinedMsg(inParam, "org_code","mo_code","lb_code"));
		}
		// Without a lot type code no lot can be generated. The error names asplit_lb_code, which
		// only mergeRp sets.
		if (dataRow.existsAndNotEmpty("lbtype_code")) {
			final String lbtypeCode = dataRow.getString("lbtype_code");
			in.setObject("albtype_code",lbtypeCode);
			in.setObject("aorg_code",inParam.getObject("org_code"));
			in.setObject("amo_code",inParam.getObject("mo_code"));
			// Asks for exactly one code and returns the first element of the list.
			in.setInt("alb_numb",1);
			List<String> lbs = mesMoLbCommonService.mesCrtLbCodeByLbtypeCode(in);
			return lbs.get(0);
		} else {
			final String msg = this.messageHelper.getAsFormat("mes.msg.0260",inParam.getObject("asplit_lb_code"));
			throw new BusinessException(msg);
		}
	}

	/**
	 * IS_ALL_BAD
	 *
	 * @param inParam params
	 */
	public Boolean isAllBad(DataRow inParam) {
		// Returns true only when the lot row exists, has wp_rs 0 and its lb_qty equals lb_rp_qty;
		// otherwise it returns false, including when no row is found.
		final String rpSql = "select wp_rs,lb_qty from mes_mo_lb \n" +
				"where lbwp_id=:lbwp_id ";

		// 数据查询检查
		DataRow rpData = this.masterDaoHelper.selectOne(rpSql, inParam);

		if (rpData != null && rpData.getInt("wp_rs") == 0 && NumberUtils.equal(rpData.getNumeric("lb_qty"), inParam.getNumeric("lb_rp_qty"))) {
			return true;
		}
		return false;
	}

	/**
	 * 设定RP合批关联Info
	 */
	private void getRpMergeInfo(DataRow inParam) {
		// Delegates entirely to bsMoLbRpService, which sets the merge data used by checkMergeWp.
		this.bsMoLbRpService.getRpMergeInfo(inParam);
	}

	/**
	 * RP_INFO_CREATE_CHECK
	 *
	 * @param inParam params
	 */
	public void rpInfoCreateCheck(DataRow inParam) {
		// 必须参数检查
		this.checkHelper.checkParams(inParam, new String[]{"org_code", "lb_code", "mo_code", "wp_code", "mo_tpwp_id", "lbwp_id", "lb_qty"}, 3L);
		// 机构信息检查
		this.checkHelper.checkData("ims_org", inParam, 9L);
		// 工单信息检查
		this.checkHelper.checkData("bs_mo", inParam, 14337L);
		// A lot work record may have at most one scrap header.
		final String rpSql = "select 1 from mas_rp_hd where lbwp_id =:lbwp_id";
		if (this.masterDaoHelper.hasData(rpSql, inParam)) {
			throw new BusinessException(this.messageHelper.getAsFormat("mas.msg.0166", inParam.getObject("lbwp_id")));
		}

		// 参数校验
		if (inParam.exists("ng_item")) {
			DataTable ngTable = inParam.getObject("ng_item", DataTable.class);//Includes:ng_item_code,ng_item_rs,ng_item_value,ng_cause

			// Keeps the first row for each ng_item_code and drops later repeats before validation.
			// Example: codes [A, B, A] become [A, B].
			DataTable copys = new DataTable();
			List<String> ls = new ArrayList<>();
			if(ngTable.isNotEmpty()) {
				ngTable.forEach(b -> {
					if (!ls.contains(b.getString("ng_item_code"))) {
						ls.add(b.getString("ng_item_code"));
						copys.add(b);
					}
				});
				if(copys.isNotEmpty()) {
					inParam.setObject("ng_item",copys);
					ngTable = copys;
				}
			}
			// Tracks the codes already seen among the remaining rows.
			Map<String, String> ngMap = new HashMap<>(16);
			DataRow ngRow;
			for (int i = 0; i < ngTable.size(); i++) {
				ngRow = ngTable.get(i);
				// 检索数据中通用项目设定
				if (ngRow.notExistsOrIsEmpty("ng_item_code")) {
					throw new BusinessException(this.messageHelper
							.getAsFormat("common.detail.not.empty", this.messageHelper.getColumn("ng_item_code")));
				} else {
					// 编辑后的结果出现重复记录时，报错
					if (ngMap.containsKey(ngRow.getString("ng_item_code"))) {
						throw new BusinessException(this.checkHelper.getColumnExistsMsg(ngRow, "ng_item_code"));
					} else {
						ngMap.put(ngRow.getString("ng_item_code"), "y");
					}
				}

				// Stamps org_code on each row. ng_item_rs defaults to 2, and any other explicit
				// value is rejected.
				ngRow.setString("org_code", inParam.getString("org_code"));
				if (ngRow.notExists("ng_item_rs")) {
					ngRow.setInt("ng_item_rs", 2);
				} else if (2 != ngRow.getInt("ng_item_rs")) {
					throw new BusinessException(this.messageHelper.getAsFormat("common.column.map.value.error"
							, this.messageHelper.getColumn("ng_item_rs")
							, ngRow.getInt("ng_item_rs")));
				}
			}

		}
	}


	/**
	 * RP_CREATE
	 *
	 * @param inParam request body
	 * @return 报废单主表信息
	 */
	@MasterTransactional
	public DataRow rpInfoCreate(DataRow inParam) {
		// 必须参数检查
		this.checkHelper.checkParams(inParam, new String[]{"org_code", "lb_code", "mo_code", "wp_code", "mo_tpwp_id", "lbwp_id", "lb_qty"}, 3L);

		// 生成单号
		DataRow code = new DataRowImpl();
		code.setString("org_code", inParam.getString("org_code"));
		code.setString("dn_rule_code", "MAS_RP_CODE");
		// Header numbers come from the MAS_RP_CODE rule.
		final String rpCode = this.bsService.createCode(code);
		// MAS_RP_HD 主表登录
		DataRow rpInfo = new DataRowImpl();
		// The header starts with status 1, result 0, merge status 1, not split and zero IW/PW
		// quantities, the same defaults getRpInfo returns.
		rpInfo.setObject("rp_code", rpCode);
		rpInfo.setObject("org_code", inParam.getObject("org_code"));
		rpInfo.setObject("rp_hd_stat", 1);
		rpInfo.setObject("lbwp_id", inParam.getObject("lbwp_id"));
		// 判断结果
		rpInfo.setObject("rp_result", 0);
		rpInfo.setObject("lb_merge_stat", 1);
		// 批次拆分标记
		rpInfo.setObject("is_split_lb", "n");
		// 键值设定
		rpInfo.setObject("mo_code", inParam.getObject("mo_code"));
		rpInfo.setObject("lb_code", inParam.getObject("lb_code"));
		// The whole lb_qty becomes the scrap quantity, and wp_code becomes the scrap process.
		rpInfo.setObject("lb_rp_qty", inParam.getObject("lb_qty"));
		rpInfo.setObject("rp_wp_code", inParam.getObject("wp_code"));
		rpInfo.setObject("mo_tpwp_id", inParam.getObject("mo_tpwp_id"));
		rpInfo.setObject("iw_qty", BigDecimal.ZERO);
		rpInfo.setObject("pw_qty", BigDecimal.ZERO);
		this.masterDaoHelper.insertTable("mas_rp_hd", rpInfo);

		// 不良项目登录
		if (inParam.exists("ng_item")) {
			// Inserts one mas_rp_ng_item row per input row with a fresh id. No duplicate or value
			// checks happen here; those are in rpInfoCreateCheck.
			DataTable ngTable = inParam.getObject("ng_item", DataTable.class);
			DataRow ngRow;
			for (int i = 0; i < ngTable.size(); i++) {
				ngRow = ngTable.get(i);
				DataRow ngItem = new DataRowImpl();
				ngItem.setObject("mas_rp_ng_id", this.uuidHelper.next());
				ngItem.setObject("rp_code", rpCode);
				ngItem.setObject("org_code", inParam.getObject("org_code"));
				ngItem.setObject("ng_item_code", DataRowUtils
						.getStringOrOldDef(ngRow, "ng_item_code", null));
				ngItem.setObject("ng_item_rs", DataRowUtils
						.getIntOrOldDef(ngRow, "ng_item_rs", 2));
				ngItem.setObject("ng_cause", DataRowUtils
						.getStringOrOldDef(ngRow, "ng_cause", null));
				ngItem.setObject("ng_item_value", DataRowUtils
						.getStringOrOldDef(ngRow, "ng_item_value", null));
				this.masterDaoHelper.insertTable("mas_rp_ng_item", ngItem);
			}
		}
		// Returns the inserted header row.
		return rpInfo;
	}

	/**
	 * 功能描述 ANALYSIS_TPSTRU_INFO
	 *
	 * @param lbTpId      lbTpId
	 * @param tpstruInfo tpstruInfo
	 * @return DataRow
	 */
	public DataRow analysisTpstruInfo(String lbTpId, String tpstruInfo) {
		// Pure delegation to bsMoLbRpService.
		return bsMoLbRpService.analysisTpstruInfo(lbTpId, tpstruInfo);
	}

	/**
	 * 功能描述 获取报废单打印数据
	 *
	 * @param inParam parameters
	 */
	public void getPrintData(DataRow inParam) {
		// 参数校验
		this.checkHelper.checkParams(inParam, new String[]{"org_code", "rp_code", "print_rp", "print_bad"}, 3L);
		// Collects full mes_mo_lb rows to print.
		DataTable table = new DataTable();
		//报废批次
		DataRow rp = this.checkHelper.checkData("mas_rp_hd", inParam, 1L);
		// The document's own scrap lot is printed only when print_rp is 'y' and the header has
		// rp_lb_code.
		if ("y".equals(inParam.getString("print_rp")) && rp.existsAndNotEmpty("rp_lb_code")) {
			DataRow lbRow = new DataRowImpl();
			lbRow.setString("org_code", rp.getString("org_code"));
			lbRow.setString("mo_code", rp.getString("mo_code"));
			lbRow.setString("lb_code", rp.getString("rp_lb_code"));
			DataRow lb = this.checkHelper.checkData("mes_mo_lb", lbRow, 1L);
			table.add((DataRowImpl) lb);
		}
		if ("y".equals(inParam.getString("print_bad"))) {
			// Selects the document's split lots with qlty_stat 3, bound from inParam's org_code
			// and rp_code.
			final String wpOutSql = "select lb_code,rp_code,org_code from mas_rp_lb_sp where qlty_stat = 3 and org_code =:org_code and rp_code =:rp_code";
			DataRow lbRow = new DataRowImpl();
			lbRow.setString("org_code", rp.getString("org_code"));
			lbRow.setString("mo_code", rp.getString("mo_code"));
			DataTable lbList = this.masterDaoHelper.select(wpOutSql, inParam);
			for (int i = 0; i < lbList.size(); i++) {
				DataRow cur = lbList.get(i);
				// Skips lots already in the list, so the scrap lot is not printed twice.
				final List<DataRow> otherGrpLbs = table.stream().filter(lb -> cur.getString("lb_code")
						.equals(lb.getString("lb_code")))
						.collect(Collectors.toList());
				if(otherGrpLbs.isEmpty()){
					lbRow.setString("lb_code", cur.getString("lb_code"));
					DataRow lb = this.checkHelper.checkData("mes_mo_lb", lbRow, 1L);
					table.add((DataRowImpl) lb);
				}
			}
		}
		inParam.setObject("print_list", table);
	}

	/**
	 * 合批
	 *
	 * @param inParam
	 * @return
	 */
	@MasterTransactional
	public DataRow mergeRp(DataRow inParam) {

		// Requires mergeRpCheck to have run first, because merge_rp_code and each row's rp_info
		// are read without checks.
		this.checkHelper.checkParams(inParam, new String[]{"org_code", "mo_code", "wp_code", "rp_list"}, 1L);
		final DataTable rpList = inParam.getObject("rp_list", DataTable.class);
		final BigDecimal newLbQty = inParam.getNumeric("new_Lb_qty");
		final String mergeRpCode = inParam.getString("merge_rp_code");
		String mergeLbCode = inParam.getString("merge_lb_code");
		final String  moTpwpId = inParam.getString("mo_tpwp_id");
		// An empty code means no scrap row had a lot of its own, so a new lot is generated from
		// the first row's lot type.
		if("".equals(mergeLbCode)){//未设定批次时
			//生成批次设定
			DataRow lbParam = new DataRowImpl();
			lbParam.setString("asplit_lb_code",rpList.get(0).getString("lb_code"));
			lbParam.setString("lb_code",rpList.get(0).getString("lb_code"));
			lbParam.setString("org_code",inParam.getString("org_code"));
			lbParam.setString("mo_code",inParam.getString("mo_code"));
			lbParam.setString("aorg_code",inParam.getString("org_code"));
			lbParam.setString("amo_code",inParam.getString("mo_code"));
			mergeLbCode = this.getNewLb(lbParam);
		}
		// 更新各报废单的批次并登录合批关联信息
		for (int i = 0; i < rpList.size(); i++) {
			final DataRow rpRow = rpList.get(i);
			// Reloads the header and adds its fields to the row, including rp_lb_code and mo_code.
			final DataRow rpRows = this.checkHelper.checkData("mas_rp_hd", rpRow, 1L);
			rpRow.addAll(rpRows);
			BigDecimal curNum = BigDecimal.ZERO;
			// Lot tables are changed only for scrap rows that own a lot.
			if (rpRow.existsAndNotEmpty("rp_lb_code")) {
				DataRow temp = new DataRowImpl();
				final String sql = "select a.*,b.heat_code,b.heat_lotno,b.wp_flow_qty,b.wp_pass_qty,lb_is_out,scrap_type,isrp_tpwp \n" +
						",rp_code,lb_stat,wp_flow_stat \n" +
						"from mes_mo_lb a left join mes_mo_lb_mas b on a.org_code = b.org_code and a.mo_code = b.mo_code \n" +
						" and a.lb_code = b.lb_code  where a.lb_code =:lb_code and a.org_code =:org_code and a.mo_code =:mo_code";
				temp.setString("lb_code", rpRow.getString("rp_lb_code"));
				temp.setString("org_code", rpRow.getString("org_code"));
				temp.setString("mo_code", rpRow.getString("mo_code"));
				DataRow lb = this.masterDaoHelper.selectOne(sql, temp);
				if(null == lb){
					throw new BusinessException(this.checkHelper.getColumnUndefinedMsg(rpRow, "lb_code"
							, "org_code"));
				}
				// curNum is the lot quantity read before this iteration's update.
				curNum =lb.getNumeric("lb_qty");
				if (rpRow.existsAndNotEmpty("rp_lb_code")) {
					// The carrying document's lot gets the merged total, init_lb_qty and
					// merge_tpwp_id. The old_ entries pass the lot's current key and values to
					// updateTable.
					if(mergeRpCode.equals(rpRow.getString("rp_code"))){
						//主表更新
						DataRow updateLb = new DataRowImpl();
						updateLb.setObject("lb_qty", newLbQty);
						updateLb.setObject("init_lb_qty", newLbQty);
						updateLb.setObject("mo_tpwp_id", rpRow.getObject("merge_tpwp_id"));
						updateLb.setObject("old_lb_qty",lb.getObject("lb_qty"));
						updateLb.setObject("old_init_lb_qty",lb.getObject("init_lb_qty"));
						updateLb.setObject("old_mo_tpwp_id",lb.getObject("mo_tpwp_id"));
						updateLb.setObject("old_org_code",lb.getObject("org_code"));
						updateLb.setObject("old_mo_code",lb.getObject("mo_code"));
						updateLb.setObject("old_lb_code",lb.getObject("lb_code"));
						this.masterDaoHelper.updateTable("mes_mo_lb",updateLb);
					}else{//不同单号之时 需要更新为0
						//主表更新
						DataRow updateLb = new DataRowImpl();
						updateLb.setObject("lb_qty", BigDecimal.ZERO);
						updateLb.setObject("old_lb_qty",lb.getObject("lb_qty"));
						updateLb.setObject("old_org_code",lb.getString("org_code"));
						updateLb.setObject("old_mo_code",lb.getString("mo_code"));
						updateLb.setObject("old_lb_code",lb.getString("lb_code"));
						this.masterDaoHelper.updateTable("mes_mo_lb",updateLb);
					}
					// Resets each touched lot's status row: heat data and scrap fields cleared,
					// flow and pass quantities zero, not out, and lb_stat and wp_flow_stat 0.
					DataRow lbMas = new DataRowImpl();
					lbMas.setObject("heat_code",null);
					lbMas.setObject("heat_lotno",null);
					lbMas.setObject("wp_flow_qty",BigDecimal.ZERO);
					lbMas.setObject("wp_pass_qty",BigDecimal.ZERO);
					lbMas.setObject("lb_is_out","n");
					lbMas.setObject("scrap_type",null);
					lbMas.setObject("isrp_tpwp","n");
					lbMas.setObject("rp_code",null);
					lbMas.setObject("lb_stat",0);
					lbMas.setObject("wp_flow_stat",0);
					lbMas.setObject("old_heat_code",lb.getObject("heat_code"));
					lbMas.setObject("old_heat_lotno",lb.getObject("heat_lotno"));
					lbMas.setObject("old_wp_flow_qty",lb.getObject("wp_flow_qty"));
					lbMas.setObject("old_wp_pass_qty",lb.getObject("wp_pass_qty"));
					lbMas.setObject("old_lb_is_out",lb.getObject("lb_is_out"));
					lbMas.setObject("old_scrap_type",lb.getObject("scrap_type"));
					lbMas.setObject("old_isrp_tpwp",lb.getObject("isrp_tpwp"));
					lbMas.setObject("old_rp_code",lb.getObject("rp_code"));
					lbMas.setObject("old_lb_stat",lb.getObject("lb_stat"));
					lbMas.setObject("old_wp_flow_stat",lb.getObject("wp_flow_stat"));
					lbMas.setObject("old_org_code",lb.getObject("org_code"));
					lbMas.setObject("old_mo_code",lb.getObject("mo_code"));
					lbMas.setObject("old_lb_code",lb.getObject("lb_code"));
					this.masterDaoHelper.updateTable("mes_mo_lb_mas",lbMas);
				}
			}

			//主表更新
			final DataRow rpInfo = rpRow.getObject("rp_info",DataRow.class);
			DataRow updateRp = new DataRowImpl();
			// Moves the header from merge status 1 to 2.
			updateRp.setObject("lb_merge_stat", 2);
			updateRp.setObject("old_lb_merge_stat", rpInfo.getObject("lb_merge_stat"));
			updateRp.setObject("old_org_code", rpInfo.getObject("org_code"));
			updateRp.setObject("old_rp_code", rpInfo.getObject("rp_code"));
			this.masterDaoHelper.updateTable("mas_rp_hd", updateRp);
			DataRow mergeInfo = new DataRowImpl();

			mergeInfo.setObject("lbrp_merge_id", this.uuidHelper.next());
			mergeInfo.setObject("org_code", rpInfo.getObject("org_code"));
			mergeInfo.setObject("mo_code", rpInfo.getObject("mo_code"));
			mergeInfo.setObject("lb_code", mergeLbCode);
			mergeInfo.setObject("mo_tpwp_id", moTpwpId);
			mergeInfo.setObject("merge_wp_code", rpInfo.getObject("merge_wp_code"));
			mergeInfo.setObject("rp_code", rpInfo.getObject("rp_code"));
			//老批次数量为0时取报废单的批次数量
			if(NumberUtils.equal(curNum,BigDecimal.ZERO)){
				mergeInfo.setObject("rp_lb_qty",rpInfo.getObject("rp_lb_qty"));
			}else {//记录老批次数量
				mergeInfo.setObject("rp_lb_qty",curNum);
			}
			mergeInfo.setObject("lb_qty", newLbQty);
			this.masterDaoHelper.insertTable("mas_mo_lbrp_merge", mergeInfo);
		}

		// Lot type, rma_code and mo_type for a newly created lot come from the first row's lot and
		// MO.
		final DataRow rpRow = rpList.get(0);
		final DataRow lbRow = this.checkHelper.checkData("mes_mo_lb",rpRow,1L);
		final DataRow moRow = this.checkHelper.checkData("bs_mo",rpRow,1L);
		//生成新批次
		if("".equals(mergeRpCode)) {
			DataRow lbUpdate = new DataRowImpl();
			DataRow lbMasUpdate = new DataRowImpl();
			lbUpdate.setObject("org_code", inParam.getObject("org_code"));
			lbUpdate.setObject("mo_code", inParam.getObject("mo_code"));
			lbUpdate.setObject("lb_code", mergeLbCode);
			// Copies only the key columns before the quantity fields are added.
			lbMasUpdate.addAll(lbUpdate);//复制批次主键
			lbUpdate.setObject("lb_qty", newLbQty);
			lbUpdate.setObject("init_lb_qty", newLbQty);
			lbUpdate.setObject("lbtype_code", lbRow.getObject("lbtype_code"));
			// mo_type 2 lots carry the source lot's rma_code.
			if (2 == moRow.getInt("mo_type")) {//SUP参数更新
				lbUpdate.setObject("rma_code", lbRow.getObject("rma_code"));
			}
			lbUpdate.setObject("is_tf_lb", "n");
			lbUpdate.setObject("is_wp_cmp", "n");
			// The new merged lot starts with wp_rs 99, not complete and not a TF lot.
			lbUpdate.setObject("wp_rs", 99);
			lbUpdate.setObject("mo_tpwp_id", moTpwpId);
			lbMasUpdate.setObject("lb_stat", 0);
			lbMasUpdate.setObject("wp_pass_qty", BigDecimal.ZERO);
			lbMasUpdate.setObject("lb_is_out", "n");
			lbMasUpdate.setObject("isrp_tpwp", "n");
			lbMasUpdate.setObject("wp_flow_stat", 0);
			this.masterDaoHelper.insertTable("mes_mo_lb", lbUpdate);
			this.masterDaoHelper.insertTable("mes_mo_lb_mas", lbMasUpdate);
		}
		//合批后本单code信息
		DataRow lbQry = new DataRowImpl();
		lbQry.setString("org_code", inParam.getString("org_code"));
		lbQry.setString("mo_code", inParam.getString("mo_code"));
		lbQry.setString("lb_code", mergeLbCode);
		// Returns the merged lot as stored, with a print list added when print_lb is 'y'.
		DataRow lbInfo = this.checkHelper.checkData("mes_mo_lb", lbQry, 1L);
		DataRow mergedRow = new DataRowImpl();
		mergedRow.addAll(lbInfo);

		if (inParam.existsAndNotEmpty("print_lb") && "y".equals(inParam.getString("print_lb"))) {
			DataTable table = new DataTable();
			table.add((DataRowImpl) lbInfo);
			mergedRow.setObject("print_list", table);
		}
		return mergedRow;
	}

	/**
	 * 合批Check
	 *
	 * @param inParam
	 */
	public void mergeRpCheck(DataRow inParam) {
		//参数校验
		this.checkHelper.checkParams(inParam, new String[]{"org_code", "mo_code", "wp_code", "rp_list"}, 1L);
		DataTable rpList = inParam.getObject("rp_list", DataTable.class);
		// An empty list returns without setting any merge outputs.
		if (rpList.isEmpty()) {
			return;
		}
		final DataRow moInfo = this.checkHelper.checkData("bs_mo", inParam, 1L);
		final BigDecimal lbStdqty = moInfo.getNumeric("lb_stdqty");
		BigDecimal lbNum = BigDecimal.ZERO;
		String mergeRpCode = "";
		String mergeLbCode = "";
		String moTpwpId = "";
		final String firstLb = rpList.get(0).getString("lb_code");
		String rmaCode = "";
        DataRow firstInfo = null;
		// For mo_type 2 the first document's rma_code becomes the reference that every other
		// document must match.
		if (2 == moInfo.getInt("mo_type")) {//SUP参数
			final DataRow rpRow = rpList.get(0);
			final String lbSql = "select a.lb_code,a.org_code,a.mo_code,b.rma_code from mas_rp_hd a \n" +
					"left join mes_mo_lb b on a.lb_code = b.lb_code and a.mo_code = b.mo_code and a.org_code = b.org_code \n" +
					"where a.rp_code =:rp_code and a.org_code =:org_code \n";
             firstInfo = this.masterDaoHelper.selectOne(lbSql, rpRow);
			if(null!=firstInfo){
				rmaCode = firstInfo.getString("rma_code");
			}
		}
		for (int i = 0; i < rpList.size(); i++) {
			final DataRow rpRow = rpList.get(i);
			//check
			DataRow rpParams = new DataRowImpl();
			// Each document must have rp_hd_stat 2, rp_result 1 and lb_merge_stat 1, and is
			// checked with check type 33.
			rpParams.setString("model_code", "mas_rp_hd");
			rpParams.setObject("_stat_values_in_rp_hd_stat", Collections.singletonList(2));
			rpParams.setObject("_stat_values_in_rp_result", Collections.singletonList(1));
			rpParams.setObject("_stat_values_in_lb_merge_stat", Collections.singletonList(1));
			rpParams.setLong("check_type", 33L);
			rpParams.setString("rp_code", rpRow.getString("rp_code"));
			rpParams.setString("org_code", rpRow.getString("org_code"));
			DataRow rpInfo = this.checkHelper.checkData(rpParams);
			// moTpwpId ends up as the last row's merge_tpwp_id.
			moTpwpId = rpInfo.getString("merge_tpwp_id");//获取tp——id
			if (!inParam.getString("mo_code").equals(rpInfo.getString("mo_code"))) {
				//不是同一个工单的批次
				throw new BusinessException(this.messageHelper.getAsFormat("mas.msg.0222", rpInfo.getString("rp_code"), rpInfo.getString("mo_code"), inParam.getString("mo_code")));
			}
			// Every document must merge at the requested process.
			if (!inParam.getString("wp_code").equals(rpInfo.getString("merge_wp_code"))) {
				//批次的最终返工工程一致check
				throw new BusinessException(this.messageHelper.getAsFormat("mas.msg.0223", rpInfo.getString("rp_code"), rpInfo.getString("merge_wp_code"), inParam.getString("wp_code")));
			}
			this.checkHelper.checkData("mes_mo_lb", rpInfo, 1L);//主表批次状态

			//获取合批关联信息check
			DataRow rpGet = new DataRowImpl();
			rpGet.setString("org_code", rpRow.getString("org_code"));
			rpGet.setString("rp_code", rpRow.getString("rp_code"));
			// A document without merge relationship rows cannot be merged. Only the first row is
			// used.
			DataTable rps = this.masReportWorkPublicFunService.getRpMergeInfo(rpGet);
			if (rps.isEmpty()) {
				//是否是合批批次check
				throw new BusinessException(this.messageHelper.get("mas.msg.0224"));
			}
			DataRow rp = rps.get(0);
			// In a multi-document merge, a document that kept its original lot may not have
			// records in mes_mo_lb_acclb.
			if(rpList.size()!=1 && rp.getString("lb_code").equals(rp.getString("rp_lb_code"))){
				//沿用原批次时的累计批次check
				DataRow rpCheck = new DataRowImpl();
				rpCheck.addAll(inParam);
				rpCheck.setString("lb_code",rp.getString("rp_lb_code"));
				final String accRpSql = "select 1 from mes_mo_lb_acclb where mo_code =:mo_code and org_code =:org_code and lb_code =:lb_code\n";
				if(this.masterDaoHelper.hasData(accRpSql,rpCheck)){
					throw new BusinessException(this.messageHelper.getAsFormat("mas.msg.0314",rpCheck.getString("lb_code")));
				}
			}
			// new_Lb_qty is the sum of merge_qty over all documents.
			lbNum = NumberUtils.add(lbNum, rp.getNumeric("merge_qty"));
			// The first document with its own lot becomes the carrier of the merged quantity.
			if ("".equals(mergeLbCode) && rp.existsAndNotEmpty("rp_lb_code")) {
				//第一个有批次的单号为合批装载批次
				mergeLbCode = rp.getString("rp_lb_code");
				mergeRpCode = rp.getString("rp_code");
			}
			// Stored for mergeRp to read back.
			rpRow.setObject("rp_info",rp);

			if (2 == moInfo.getInt("mo_type")) {//SUP参数更新
				final String lbSql = "select a.lb_code,a.org_code,a.mo_code,b.rma_code from mas_rp_hd a \n" +
						"left join mes_mo_lb b on a.lb_code = b.lb_code and a.mo_code = b.mo_code and a.org_code = b.org_code \n" +
						"where a.rp_code =:rp_code and a.org_code =:org_code \n";
				final DataRow lbInfo = this.masterDaoHelper.selectOne(lbSql, rpRow);
				// Rejects a document whose lot has a different rma_code from the first one.
				if (null != lbInfo && null!= firstInfo && !rmaCode.equals(lbInfo.getString("rma_code"))) {
					final String firstLbCode = firstLb;
					final String lbCode = lbInfo.getString("lb_code");
					String firstRmaName = this.checkHelper.getColumnNameAndValue(firstInfo,"rma_code");
					String rmaName = this.checkHelper.getColumnNameAndValue(lbInfo,"rma_code");
					throw new BusinessException(this.messageHelper.getAsFormat("mas.msg.0325", firstLbCode, firstRmaName, lbCode, rmaName));
				}
			}
		}
		//新装载信息
		inParam.setString("merge_lb_code", mergeLbCode);
		inParam.setString("merge_rp_code", mergeRpCode);
		inParam.setString("mo_tpwp_id", moTpwpId);//根据批次汇总
		inParam.setNumeric("new_Lb_qty", lbNum);
		// Outputs are written before this check. Example: merge_qty 40 + 50 = 90 against lb_stdqty
		// 80 raises mas.msg.0225.
		if (NumberUtils.greater(lbNum, lbStdqty)) {
			//标准盘数check
			throw new BusinessException(this.messageHelper.getAsFormat("mas.msg.0225", lbNum, lbStdqty));
		}
	}
	/**
	 * 功能描述 rm合批
	 * @param inParam
	 */
	public void rpLbMerge(DataRow inParam) {
		//批次信息
		final DataTable  lbTable = inParam.getObject("cur_lbs",DataTable.class);
		// Holds one checked parameter row per lot with a scrap code, each carrying its merge
		// outputs.
		final DataTable merge =  new DataTable();
		for (int i = 0; i <lbTable.size() ; i++) {
			final DataRow lbRow = lbTable.get(i);
			// Lots without rp_code are skipped. Each checked lot forms a one-row rp_list, so the
			// multi-row accumulation check never applies here.
			if(lbRow.existsAndNotEmpty("rp_code")){
				final DataRow mergeCheck = new DataRowImpl();
				mergeCheck.setString("org_code",inParam.getString("org_code"));
				mergeCheck.setString("mo_code",inParam.getString("mo_code"));
				mergeCheck.setString("wp_code",inParam.getString("wp_code"));
				DataTable table= new DataTable();
				table.add((DataRowImpl) lbRow);
				mergeCheck.setObject("rp_list",table);
				this.mergeRpCheck(mergeCheck);
				merge.add((DataRowImpl) mergeCheck);
			}
		}
		// merge_info may be empty when no lot has a scrap code.
		inParam.setObject("merge_info",merge);
	}
}
