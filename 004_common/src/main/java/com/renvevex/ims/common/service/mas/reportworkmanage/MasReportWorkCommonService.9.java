package com.renvevex.ims.common.service.mas.reportworkmanage;
import com.renvevex.ims.common.service.mas.lbmanage.MasMoLbMsService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import org.springframework.beans.factory.annotation.Autowired;

public class MasReportWorkCommonService extends BaseService {

	@Autowired
	private MasMoLbMsService masMoLbMsService;

	private void saveLbData(DataRow lbContext,DataRow lbReportPrams) {
		/**
		 * 保存批次报工数据
		 */
		DataRow lbInfo = (DataRow) lbContext.getObject("lb_info", DataRow.class);
		DataRow moInfo = (DataRow) lbContext.getObject("mo_info", DataRow.class);
		// oldLbInfo is a separate row filled from lbInfo. Later code lowers lb_qty on lbInfo as
		// lots are split off, while oldLbInfo keeps the lot quantity that the equality checks
		// below compare against.
		DataRow oldLbInfo = new DataRowImpl();
		oldLbInfo.addAll(lbInfo);
		DataRow wpInfo = (DataRow) lbContext.getObject("wp_info", DataRow.class);
		BigDecimal lbwpPassQty = oldLbInfo.getNumeric("lbwp_pass_qty");
		BigDecimal lbwpIwQty = oldLbInfo.getNumeric("lbwp_iw_qty");
		BigDecimal lbwpPwQty = oldLbInfo.getNumeric("lbwp_pw_qty");
		// Worked numbers: pass 5, iw 3, pw 2 and bad 1 give iwAndPw 5, iwPwAndBad 6 and reportWork
		// 11. With a stored wp_pass_qty of 4, reportTotal is 15.
		BigDecimal lbwpIwAndPwQty = NumberUtils.add(lbwpIwQty,lbwpPwQty);
		BigDecimal lbwpBadQty = oldLbInfo.getNumeric("lbwp_bad_qty");
		// A missing or null lack_qty counts as zero, so the short-quantity branch below is
		// skipped.
		BigDecimal lackQty = oldLbInfo.existsAndNotNull("lack_qty")?oldLbInfo.getNumeric("lack_qty"):BigDecimal.ZERO;
		BigDecimal lbwpIwPwAndBadQty = NumberUtils.add(new BigDecimal[]{lbwpIwQty, lbwpPwQty, lbwpBadQty});
		BigDecimal reportWorkQty = NumberUtils.add(new BigDecimal[]{lbwpPassQty, lbwpIwQty, lbwpPwQty, lbwpBadQty});
		BigDecimal reportTotalQty = NumberUtils.add(reportWorkQty,  oldLbInfo.getNumeric("wp_pass_qty"));
		
		// This compares against lb_qty before any lack_qty reduction.
		if (NumberUtils.equal(lbwpBadQty, oldLbInfo.getNumeric("lb_qty"))) {
			lbContext.setString("all_lb_bad", "y");
		}
		/*
		 * 1. 作业点最终结果为未知时，只应用工序流转规则，未知结果的处理方式为根据人工填定的工序流转规则对批次分单处理。

			2. 制令单应用工序流转规则后，会产生多个批次，各批次可有新的批号或沿用原批号，其批次数量、制令单下达到制令信息需要根据批号同步更新。

			3. 如果工序流转规则指定工序为上一步，则批次回退到上一步，可用数量为良品数量+在未知结果中流转数量。反之，只增加在未知结果中的流转数量，增加的数量不影响批次数量。
		 */
		if (oldLbInfo.getInt("final_rs") == 99 && wpInfo.existsAndNotEmpty("wrule_code")) {
			// The early return skips the lack handling, the lot updates, the attribute rows and
			// label printing.
			updateMoLbWhenFinalRsIsUnknown(lbContext, wpInfo, lbInfo);
			return;
		}
		//批次报工数据有短装/少数数据，需要对原始批次的批次数量更新，并新增批次缺口数据
		if(NumberUtils.greater(lackQty,BigDecimal.ZERO)) {
			//mes_mo_lb 表更新 lb_qty = lb_qty -lack_qty
			
			//拆分批次
			if(lbReportPrams.getInt("report_work_type") == 9) {
				//行号防护
				DataRow mesMoLb = checkHelper.checkData("mes_mo_lb", lbInfo, 262145L);
				// For report type 9 the stored mes_mo_lb row is reloaded into both rows, so the
				// subtraction and old_lb_qty use the current stored quantity.
				lbInfo.addAll(mesMoLb);
				oldLbInfo.addAll(mesMoLb);
			}
			
			// Example: lb_qty 100 with lack_qty 3 gives 97.
			BigDecimal subQty = NumberUtils.subtract(lbInfo.getNumeric("lb_qty"),lackQty);
			DataRow upLbP = new DataRowImpl();
			upLbP.setObject("lb_qty",subQty);
			upLbP.setObject("old_org_code",lbInfo.getObject("org_code"));
			upLbP.setObject("old_mo_code",lbInfo.getObject("mo_code"));
			upLbP.setObject("old_lb_code",lbInfo.getObject("lb_code"));
			upLbP.setObject("old_lb_qty",lbInfo.getObject("lb_qty"));
			masterDaoHelper.updateTable("mes_mo_lb", upLbP);
			
			// Both rows take the reduced quantity, so the comparisons at the later branches see 97
			// rather than 100.
			lbInfo.setNumeric("lb_qty", subQty);
			oldLbInfo.setNumeric("lb_qty", subQty);

			// 新增批次短装商品数据
			addMasMoLbLack(lbContext,wpInfo,lbInfo);
		}
		
		// 保存更改后数据
		lbContext.setObject("old_lb_info", oldLbInfo);
		//新增逻辑：报工数量（不良数量，良品数量，工序良品）累计数量与批次数量相等
		//更新原批次信息时：批次不良数量，新增批次：不良数量 = lb_qty；否则 = 原批次不良数量 - 不良数量（不良品批次，则为当前批次）；
		//更新不良品批次时：批次不良数量 = 0；
		DataRow upLbParam = new DataRowImpl();
		// This branch runs when iw plus pw covers the whole lot.
		if(NumberUtils.equal(oldLbInfo.getNumeric("lb_qty"), lbwpIwAndPwQty)) {
			//报工数量（不良数量，良品数量，工序良品）累计数量与批次数量相等
			//				2.	根据批次汇总的当前工序在制数量(当前工序的所有的未完工的报工记录累计)
			//原生成不良品批次，更新原批次生成良品批次，仅良品批次可继续报工。
			upLbParam.setObject("wp_rs", 0);
			upLbParam.setObject("ng_judge_type", 3);//不良
			upLbParam.setObject("lb_stat", 2);//已完工
			upLbParam.setObject("isrp_tpwp", "n");//返修投产
			upLbParam.setObject("rp_code", null);
			upLbParam.setObject("wp_flow_stat", 1);//工序流转
			upLbParam.setObject("wp_flow_qty", BigDecimal.ZERO);
			upLbParam.setObject("wp_pass_qty", BigDecimal.ZERO);
			
			//存在良品和不良品数量(流转至下一步)
			if(NumberUtils.greater(lbwpIwQty, BigDecimal.ZERO) && NumberUtils.greater(lbwpPwQty, BigDecimal.ZERO)) {
				/* 新增批次
				 * （不良数量） 
				 * 批次将其报废，新生成一个不良品批次，并且只能进行赋码或拆分操作； 
				 */
				DataRow splitLbParams = new DataRowImpl();
				splitLbParams.setString("org_code", lbInfo.getString("org_code"));
				splitLbParams.setString("mo_code", lbInfo.getString("mo_code"));
				splitLbParams.setString("lb_code", lbInfo.getString("lb_code"));
				splitLbParams.setNumeric("split_qty", lbwpIwQty);//拆分不良品批次数量
				// The split is saved first. The in-memory lb_qty of lbInfo is then lowered to
				// match the remaining lot.
				DataRow newLb = splitLb(splitLbParams, lbContext, 2);
			
				//新增不良品批次赋值，更新不良品批次数量
				lbInfo.setNumeric("lb_qty", NumberUtils.subtract(lbInfo.getNumeric("lb_qty"), lbwpIwQty));
				updateNewLbByScrap(lbContext, newLb, 2, lbReportPrams);
			
				//更新原批次，生成良品批次，该批次可继续报工
				upLbParam.setObject("lb_qty", lbwpPwQty);
				upLbParam.setObject("wp_rs", 0);
				upLbParam.setObject("scrap_type", 1);
				upLbParam.setObject("cur_wvalue", null);
				upLbParam.setObject("lb_grp", null);
				updateOldLb(lbContext, upLbParam);
			}else if(NumberUtils.greater(lbwpIwQty, BigDecimal.ZERO)) {
				//原批次仅存在良品数量
				upLbParam.setObject("lb_qty", lbwpIwQty);
				upLbParam.setObject("wp_rs", 0);
				upLbParam.setObject("scrap_type", 1);
				upLbParam.setObject("cur_wvalue", null);
				upLbParam.setObject("lb_grp", null);
				updateOldLb(lbContext, upLbParam);
			
			}else {
				//原批次仅存在不良品数量
				upLbParam.setObject("lb_qty", lbwpPwQty);
				upLbParam.setObject("wp_rs", 0);
				upLbParam.setObject("scrap_type", 2);
				upLbParam.setObject("cur_wvalue", null);
				upLbParam.setObject("lb_grp", null);
				updateOldLb(lbContext, upLbParam);
			}
		}else{
			/* 如果（不良数量 + 工序*不良数量）>=0 创建不良品批次
			 * 批次数量 = 不良数量 + 工序*不良数量
			 */
			//如果进 + 工序 <= 当前批次
			if(NumberUtils.greater(lbwpIwQty, BigDecimal.ZERO)){

				DataRow splitLbParams = new DataRowImpl();
				splitLbParams.setString("org_code", lbInfo.getString("org_code"));
				splitLbParams.setString("mo_code", lbInfo.getString("mo_code"));
				splitLbParams.setString("lb_code", lbInfo.getString("lb_code"));
				splitLbParams.setNumeric("split_qty", lbwpIwQty);//拆分不良品批次数量
				// The iw split uses type 1 and the pw split uses type 2. Each one lowers lbInfo
				// lb_qty. Example: 20 - 5 - 3 leaves 12.
				DataRow newLb = splitLb(splitLbParams, lbContext, 1);

				//新增不良品批次赋值，更新不良品批次数量
				lbInfo.setNumeric("lb_qty", NumberUtils.subtract(lbInfo.getNumeric("lb_qty"), lbwpIwQty));
				updateNewLbByScrap(lbContext, newLb, 1, lbReportPrams);
			}

			if(NumberUtils.greater(lbwpPwQty, BigDecimal.ZERO)){

				DataRow splitLbParams = new DataRowImpl();
				splitLbParams.setString("org_code", lbInfo.getString("org_code"));
				splitLbParams.setString("mo_code", lbInfo.getString("mo_code"));
				splitLbParams.setString("lb_code", lbInfo.getString("lb_code"));
				splitLbParams.setNumeric("split_qty", lbwpPwQty);//拆分不良品批次数量
				DataRow newLb = splitLb(splitLbParams, lbContext, 2);

				//新增不良品批次赋值，更新不良品批次数量
				lbInfo.setNumeric("lb_qty", NumberUtils.subtract(lbInfo.getNumeric("lb_qty"), lbwpPwQty));
				updateNewLbByScrap(lbContext, newLb, 2, lbReportPrams);
			}

			// When iw, pw and bad together equal the lot, the remaining lot holds only the bad
			// quantity.
			if(NumberUtils.equal(oldLbInfo.getNumeric("lb_qty"), lbwpIwPwAndBadQty)){

				upLbParam.setObject("lb_qty", lbwpBadQty);
				upLbParam.setObject("wp_rs", 0);
				//1 是 未返修
				//1 否 返修
				upLbParam.setObject("ng_judge_type", 1);

				//批次状态 2 已完工
				upLbParam.setObject("lb_stat", 2);
				//返修投产
				upLbParam.setObject("isrp_tpwp", "n");

				upLbParam.setObject("wp_flow_stat", 1);//工序流转
				upLbParam.setObject("wp_flow_qty", BigDecimal.ZERO);
				upLbParam.setObject("wp_pass_qty", BigDecimal.ZERO);

				// rp_info, wu_info and dev_info are optional. When one is missing or empty, its
				// code is left out of the update and keeps its stored value.
				if(lbContext.existsAndNotNull("rp_info")){
					DataRow rpInfo = (DataRow) lbContext.getObject("rp_info",DataRow.class);
					if(!rpInfo.isEmpty()) {
						//返修单
						upLbParam.setObject("rp_code", rpInfo.getString("rp_code"));
					}
				}
				if(lbContext.existsAndNotNull("wu_info")){
					DataRow wuInfo = (DataRow) lbContext.getObject("wu_info",DataRow.class);
					if(!wuInfo.isEmpty()) {
						upLbParam.setObject("wu_code", wuInfo.getString("wu_code"));
					}
				}
				if(lbContext.existsAndNotNull("dev_info")){
					DataRow devInfo = (DataRow) lbContext.getObject("dev_info",DataRow.class);
					if(!devInfo.isEmpty()) {
						upLbParam.setObject("dev_code", devInfo.getString("dev_code"));
					}
				}
				upLbParam.setObject("cur_wvalue", null);
				upLbParam.setObject("lb_grp", null);
				updateOldLb(lbContext,upLbParam);
				
				// With retest on, nothing more happens unless the whole original lot was bad. In
				// that case wp_rs is set to 1 in a second update and the step is revoked.
				if("y".equals(wpInfo.getString("is_retest"))) {
					// 是否复检，如果是则批次不流转到下一道作业点
					// 如果原始批次全部是不良品则回退
					if(NumberUtils.equal(lbwpBadQty, oldLbInfo.getNumeric("lb_qty"))){
						DataRow upLbP = new DataRowImpl();

						upLbP.setObject("wp_rs", 1);
						updateOldLb(lbContext, upLbP);
						// 回退作业
						lbRevoke(lbContext, lbInfo);
					}
				}else{

					//生成返修批次，已完工
					createRpInfo(lbContext,moInfo,wpInfo,lbInfo);
				}
			}else{
				//在生成的良品批次与不良品批次基础以下操作
				upLbParam.setObject("lb_stat", 2);

				// The lot flows on only when this report plus the earlier accumulated pass
				// quantity equals the lot. It also needs one of these: a repair-production lot, no
				// qctp, or QC disabled.
				if(NumberUtils.equal(reportTotalQty, oldLbInfo.getNumeric("lb_qty"))
						&& ("y".equals(oldLbInfo.getString("isrp_tpwp")) || "n".equals(lbContext.getString("is_exists_qctp")) || !grantHelper.enableQc())) {
					upLbParam.setObject("wp_flow_stat", 1);//工序流转

				}else {
					upLbParam.setObject("wp_flow_stat", 0);//不流转
				}
				if(upLbParam.getInt("wp_flow_stat") == 0){//不流转时累计在制数量
					// When the lot does not flow, quantities accumulate across reports until the
					// total reaches the lot size.
					upLbParam.setObject("wp_flow_qty", NumberUtils.add(lbInfo.getNumeric("wp_flow_qty"), reportWorkQty));
					upLbParam.setObject("wp_pass_qty", NumberUtils.add(lbInfo.getNumeric("wp_pass_qty"), lbwpPassQty));
				}else{
					upLbParam.setObject("wp_flow_qty", BigDecimal.ZERO);
					upLbParam.setObject("wp_pass_qty", BigDecimal.ZERO);
				}

				//最后一道工序且已流转时，标记工序已完工[is_wp_cmp字段]
				if(wpInfo.existsAndNotEmpty("is_last_wp") && "y".equals(wpInfo.getString("is_last_wp")) && upLbParam.getInt("wp_flow_stat") == 1) {
					upLbParam.setObject("is_wp_cmp", "y");
					// lbInfo is set as well, so the printed lot data read later carries the flag.
					lbInfo.setString("is_wp_cmp", "y");
				}

				if(NumberUtils.greater(lbwpBadQty,BigDecimal.ZERO)) {
					// lbInfo lb_qty has already been lowered by the splits above. Example: 12 - 1
					// = 11.
					BigDecimal subQty = NumberUtils.subtract(lbInfo.getNumeric("lb_qty"),lbwpBadQty);
					upLbParam.setNumeric("lb_qty", subQty);
				}
				upLbParam.setObject("wp_rs", 1);
				upLbParam.setObject("cur_wvalue", null);
				// 非返修投产且作业点要求重新分批时，清空批次组
				if (!"y".equals(lbInfo.getString("isrp_tpwp")) && wpInfo.existsAndNotEmpty("is_rex_bat") && "y".equals(wpInfo.getString("is_rex_bat"))) {
					upLbParam.setObject("lb_grp", null);
				}
				updateOldLb(lbContext, upLbParam);

				//生成良品与不良批次关联关系
				if (NumberUtils.greater(lbwpBadQty,BigDecimal.ZERO)){
					createRpMoLbwp(lbContext);
					//维护返修信息记录记录批次数量
					createRpInfo(lbContext,moInfo,wpInfo,lbInfo);
				}


			}
		}

		//生成批次特性属性
		createLbTpAttr(lbContext);

		//报工打印旧批次标签数据
		if(lbReportPrams.existsAndNotEmpty("print_old") && "y".equals(lbReportPrams.getString("print_old"))){
			//拼装需要打印的批次的数据
			DataRow newLbs = selMoLbInfo(lbInfo);
			DataTable table = null;
			// The list is created once and then appended to, so repeated calls with the same
			// params collect every printed lot.
			if (lbReportPrams.notExists("print_list")){
				table = new DataTable();
			}else {
				table =(DataTable) lbReportPrams.getObject("print_list",DataTable.class);
			}
			// selMoLbInfo must return a DataRowImpl instance, otherwise this cast throws.
			table.add((DataRowImpl)newLbs);
			lbReportPrams.setObject("print_list",table);
		}
	}

	/**
	 * 批次特性生成
	 * 将特性列表中的特性写入批次特性表
	 */

	private void createLbTpAttr(DataRow lbReportPrams) {
		// Nothing is written when the list is absent, null or empty.
		if (lbReportPrams.notExistsOrIsNull("mes_mo_lb_tp_attr_list")){
			return;
		}

		DataTable mesMoLbTpAttrList = (DataTable) lbReportPrams.getObject("mes_mo_lb_tp_attr_list",DataTable.class);
		if (mesMoLbTpAttrList.isEmpty()){
			return;
		}


		DataRow moInfo = (DataRow) lbReportPrams.getObject("mo_info",DataRow.class);

		DataRow wpInfo = (DataRow) lbReportPrams.getObject("wp_info",DataRow.class);

		DataRow lbInfo  = (DataRow) lbReportPrams.getObject("lb_info",DataRow.class);

		// mo_lb_wp_info must be present, because every row takes its lbwp_id.
		DataRow moLbwpInfo = (DataRow) lbReportPrams.getObject("mo_lb_wp_info",DataRow.class);

		List<DataRow> listRows = new ArrayList<>();

		for(int i = 0; i < mesMoLbTpAttrList.size(); i++){
			DataRow row = mesMoLbTpAttrList.get(i);
			DataRow param = new DataRowImpl();
			// mes_mo_lb_tp_attr_id
			param.setObject("lb_tp_attr_id",uuidHelper.next());
			//机构
			param.setObject("org_code",moInfo.getString("org_code"));
			//批次ID
			param.setObject("lbwp_id",moLbwpInfo.getString("lbwp_id"));
			//工单工序ID
			param.setObject("mo_tpwp_id",wpInfo.getString("mo_tpwp_id"));
			//产品号
			param.setObject("mo_code",moInfo.getString("mo_code"));
			//批号
			param.setObject("lb_code",lbInfo.getString("lb_code"));
			//作业点
			param.setObject("wp_code",wpInfo.getString("wp_code"));
			//特性类型
			param.setObject("tp_attr_type",row.getObject("tp_attr_type"));
			//特性标准
			param.setObject("tp_attr_std",row.getObject("tp_attr_std"));
			//特性代码
			param.setObject("tp_attr_code",row.getObject("tp_attr_code"));
			//特性名称
			param.setObject("tp_attr_name",row.getObject("tp_attr_name"));
			//特性值
			param.setObject("tp_attr_value",row.getObject("tp_attr_value"));
			//单位
			param.setObject("unit",row.getObject("unit"));
			//特性结果
			param.setObject("tp_attr_rs",row.getObject("tp_attr_rs"));
			//特性来源
			param.setObject("attr_src",0);
			//特性模式
			param.setObject("attr_mode",0);
			//备注
			param.setObject("remark",row.getObject("remark"));

			listRows.add(param);
		}
		// All attribute rows go in one batch insert. attr_src and attr_mode are always 0.
		masterDaoHelper.insertTable("mes_mo_lb_tp_attr",listRows);

	}

	private DataRow selMoTpMasInfo(DataRow moInfo){

        DataRow moTpParam = new DataRowImpl();
        moTpParam.setString("org_code", moInfo.getString("org_code"));
        moTpParam.setString("mo_code",moInfo.getString("mo_code"));//制令单
        moTpParam.setString("tp_code",moInfo.getString("tp_code"));//型号
        DataRow moTpMasRow = checkHelper.checkData("bs_mo_tp_mas", moTpParam, 1L);

        return moTpMasRow;
    }


	/**
	 * The lbReportPrams argument here is the lot context passed in by the caller. splitLbType only
	 * selects the column in the split record.
	 */
	private DataRow splitLb(DataRow params, DataRow lbReportPrams,int splitLbType) {
		/**
		 * 根据拆分批次加工单位创建新批次
		 * @param params 原始批次 批次拆分数量
		 */

		DataRow moInfo = (DataRow) lbReportPrams.getObject("mo_info", DataRow.class);
		DataRow lbInfo = (DataRow) lbReportPrams.getObject("lb_info", DataRow.class);
		DataRow splitParams = new DataRowImpl();

		splitParams.setString("aorg_code",params.getString("org_code"));
		splitParams.setString("asplit_lb_code",params.getString("lb_code"));
		splitParams.setObject("asplit_qty",params.getNumeric("split_qty"));
		splitParams.setObject("amo_code",params.getString("mo_code"));
		DataTable dataTable = new DataTable();
		splitParams.setObject("ds_chlid_split_bind",dataTable);
		splitParams.setInt("mes_split_type",1);

		//11.3 拆分检查
		masMoLbMsService.checkSplitLb(splitParams);

		//11.4 拆分保存
		masMoLbMsService.saveSplitLb(splitParams);
		// saveSplitLb leaves its result under "row" in the same params, and rs_new_lb holds the
		// new lot code.
		DataRow splitResultRow= (DataRow) splitParams.getObject("row",DataRow.class);

		String newLbStr = splitResultRow.getString("rs_new_lb");
		DataRow newLbParams = new DataRowImpl();
		newLbParams.setString("org_code",moInfo.getString("org_code"));
		newLbParams.setString("mo_code",moInfo.getString("mo_code"));
		newLbParams.setString("lb_code",newLbStr);
		// The new lot is read back from storage, so callers get its stored fields.
		DataRow newLbRow=  checkHelper.checkData("mes_mo_lb",newLbParams, 262145L);

		// 在批次拆分记录表[mas_mo_lbwp_split]记录拆分信息
		createLbSplitRecord(lbInfo,newLbRow,splitLbType,lbReportPrams);

		return newLbRow;
	}
	/**

	 * 创建批次拆分记录
	 * @param oldLbInfo 原批次数据
	 * @param newLbInfo 新批次数据
	 */
	private void createLbSplitRecord(DataRow oldLbInfo,DataRow newLbInfo,int splitLbType, DataRow lbReportPrams) {
		DataRow moLbwpInfo = (DataRow) lbReportPrams.getObject("mo_lb_wp_info",DataRow.class);
		DataRow param = new DataRowImpl();
		param.setObject("lbwp_split_id",uuidHelper.next());
		//批次工序ID
		param.setObject("lbwp_id",moLbwpInfo.getString("lbwp_id"));
		//原始批号
		param.setObject("lb_code",oldLbInfo.getString("lb_code"));
		//良品结果,良品为1，不良为0
		if(NumberUtils.greater(lbReportPrams.getNumeric("lbwp_pass_qty"), BigDecimal.ZERO)) {
			// wp_rs is 1 when the context pass quantity is above zero, and 0 otherwise.
			param.setInt("wp_rs",1);
		}else{
			param.setInt("wp_rs",0);
		}
		//归类不良代码
		param.setObject("qctp_code",null);
		//不良代码
		param.setObject("cl_code",null);
		//良品数量
		param.setObject("lbwp_pass_qty",lbReportPrams.getNumeric("lbwp_pass_qty"));
		//投入数量
		param.setObject("lbwp_iw_qty",lbReportPrams.getNumeric("lbwp_iw_qty"));
		//流出 | 良品流出
		param.setObject("lbwp_pw_qty",lbReportPrams.getNumeric("lbwp_pw_qty"));
		//报废数量
		param.setObject("lbwp_bad_qty",lbReportPrams.getNumeric("lbwp_bad_qty"));
		// Types 1 to 4 fill iw, pw, qc or bad lot codes. Any other value leaves all four columns
		// unset.
		if (splitLbType == 1){
			//	//新的良品批次
			//	1良品拆分
			param.setObject("iw_lb_code",newLbInfo.getString("lb_code"));
		}else if (splitLbType == 2) {
			//新的不良品批次
			param.setObject("pw_lb_code",newLbInfo.getString("lb_code"));
		}else if (splitLbType == 3) {
			//新的qc批次
			param.setObject("qc_lb_code",newLbInfo.getString("lb_code"));
		}else if (splitLbType == 4){
			//不良拆分
			param.setObject("bad_lb_code",newLbInfo.getString("lb_code"));
		}

		masterDaoHelper.insertTable("mas_mo_lbwp_split",param);

	}

}
