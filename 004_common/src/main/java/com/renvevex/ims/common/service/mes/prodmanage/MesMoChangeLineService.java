/*
 * Moves an mo_code onto new_pl_code in three stages that share state through the caller's params
 * and a nested params "row" DataRow. checkAnalyse validates the input, loads the bs_mo header into
 * row and builds ds_result: the loaded bs_mn_lpn rows, each with a proposed target wp_code,
 * sku_code and pl_code. checkChangeLine checks the mo status, the target line and any pending
 * loads, takes snapshots of bs_mo_mtrlloc, bs_mo_prog and the mix links into row, and reruns the
 * analysis. disSaveChangeLine then backs up, deletes, inserts, updates and logs from those row
 * keys, so checkChangeLine must first have run on the same params. Most write steps branch on
 * whether tp_code equals new_tp_code.
 */
package com.renvevex.ims.common.service.mes.prodmanage;

import com.renvevex.ims.bs.service.BsMoService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsLogDto;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.util.MesServiceIntercept;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * 更改工单产线Service
 * 
 */
public class MesMoChangeLineService extends BaseService {
	/**
	 * Supplies the standard cy lookup, the sku difference lookup, the mtrl location building, code
	 * generation and the bs document logs used below.
	 */
	@Autowired
	private BsService bsService;
	/**
	 * Used to regenerate the mo's tp data through bsSaveChangeTpForMoFor when tp_code differs from
	 * new_tp_code.
	 */
	@Autowired
	private BsMoService bsMoService;
	/**
	 * Turns phase_type and cal_res_type codes into display names for the error messages in
	 * ckSaveChangeLineMo.
	 */
	@Autowired
	private ColumnMapHelper columnMapHelper;
	/**
	 * Hook points called through checkHelper.checkCustomInterfaceCall before and after the checks,
	 * and at the end of the save.
	 */
	@Autowired
	private MesServiceIntercept mesServiceIntercept;

	/**
	 * 分析数据
	 */
	public void checkAnalyse(DataRow params) {
		// Steps run in a fixed order. Parameters are defaulted, and bs_mn_lpn rows with
		// lpn_mp_stat 6 abort the call. Then row and mo_hd are filled and the new line and its
		// standard cy are checked. Only after that is ds_result built. checkChangeLine runs this
		// method again through disScLineDsResult, after its own checks.
		ckAlParams(params);
		checkLpnCountInMo(params);
		ckAlSetData(params);
		ckAlNewPl(params);
		analyseSameTpLpns(params);
		// analyseSameTpLpns sets this marker when tp_code equals new_tp_code. The ds_result it
		// wrote into params is then final, so the marker is removed and the position analysis
		// below is skipped.
		if(params.exists("end")) {
			params.remove("end");
			return;
		}
		// Reached only when the tp codes differ. It loads the target positions (ds_wp_mtrl),
		// builds the candidate ds_result into row, and then gives each candidate a free target
		// position or an errmsg.
		ckAlDsTpGetDsWpMtrl(params);
		ckAlDsTpSetData(params);
		ckAlDsResult(params);
	}
	
	/**
	 * 查询工单已完成的数量
	 */
	public DataRow queryMoSumQty(DataRow params) {
		// Checks for org_code and mo_code before the query runs.
		checkHelper.checkDataRow(params, new String[] { "org_code", "mo_code" },3);
		String sql = "select sum(t_qty) sum_qty from bs_mo_prog where org_code=:org_code and mo_code=:mo_code";
		DataRow dataRow = masterDaoHelper.selectOne(sql, params);
		// An aggregate SUM returns one row with a null sum_qty when no bs_mo_prog rows match. That
		// case and a missing row both become sum_qty 0. For example, progress rows with t_qty 40
		// and 60 return 100.
		if(null != dataRow && !dataRow.existsAndIsNull("sum_qty")) {
			return dataRow;
		}else {
			DataRow temp = new DataRowImpl();
			temp.setObject("sum_qty", 0);
			return temp;
		}
	}
	
	/**
	 * 获取工单目标产线标准人数
	 * @param params {aorg_code:机构,aprod_code:产品,apl_code:目标产线,acy_num:工单计划人数}
	 */
	public void getMoChangeLineCy(DataRow params) {
		DataTable stdCyDataTable = bsService.bsGetStdCyDataSet(params);//查标准人数
		// Having no standard cy row for the product on the target line is an error. Otherwise only
		// the first returned row is kept in params "cy", so the order of the result decides which
		// row is used.
		if(stdCyDataTable.isEmpty()) {
			throw new BusinessException(messageHelper.getAsFormat("bs.msg.0598", params.getObject("aprod_code"),params.getObject("apl_code")));
		}
		params.setObject("cy", stdCyDataTable.get(0));
	}
	
	/**
	 * mes-工单产线变更保存，计划人数下拉框用到
	 */
	public DataRow getPersonNum(DataRow params) {
		DataRow result = new DataRowImpl();
		checkHelper.checkDataRow(params, new String[] { "org_code", "prod_code","pl_code"},3);
		// bom_side is fixed at 0, the same value ckAlNewPl passes as abom_side.
		String sql = "select cy_pnum,std_cy\n" + 
				"from bs_std_cy \n" + 
				"where org_code=:org_code \n" + 
				"  and prod_code=:prod_code\n" + 
				"  and bom_side=0\n" + 
				"  and pl_code=:pl_code\n";
		DataTable dataTable = masterDaoHelper.select(sql, params);
		DataTable temps = new DataTable();
		if(dataTable.isNotEmpty()) {
			// distinct() drops rows that DataRowImpl.equals treats as equal, before they fill the
			// person-count dropdown.
			List<DataRowImpl> list = dataTable.stream().distinct().collect(Collectors.toList());
			temps.addRows(list);
		}
		// An empty table, not null, is returned when nothing matches.
		result.setObject("person_num", temps);
		return result;
	}

	/**
	 * 检查产线品切换
	 */
	public void checkChangeLine(DataRow params) {
		// The custom hook runs first, before saveChangeLineParams has made sure params holds a
		// row.
		checkHelper.checkCustomInterfaceCall(() ->  mesServiceIntercept.mesMoChangeLineBeforeCheckForApi(params));
		// The order below matters. ckSaveChangeLineMo fills mo_hd and mo_sched, which
		// ckSaveChangeLineNewPl and the save stage read. The snapshots taken by
		// disScLineBsMtrlLocOld and queryBsMoProg are what disSaveChangeLine later backs up and
		// rewrites.
		saveChangeLineParams(params);
		ckSaveChangeLineMo(params);
		ckSaveChangeLineNewPl(params);
		ckSaveChangeLineMmml(params);
		ckSaveChangeLineBmpw(params);
		disScLineBsMtrlLocOld(params);
		// Reruns the full analysis and fails if any ds_result row still has chpl_stat 1.
		disScLineDsResult(params);
		// queryMesMoLpnMix reads ds_result from row, so it must come after disScLineDsResult has
		// written the final table there.
		queryBsMoProg(params);
		queryMesMoLpnMix(params);
		checkDsNotComLbRow(params);
		checkHelper.checkCustomInterfaceCall(() ->  mesServiceIntercept.mesMoChangeLineCheckForApi(params));
	}

	  private void checkDsNotComLbRow(DataRow params){
		  // Only a tp change needs the mes_mo_lb list. With equal or missing codes, ds_not_cmp_lb
		  // stays unset and disDsNotCmpLb does nothing.
		  if(!params.existsAndNotEmpty("tp_code")||!params.existsAndNotEmpty("new_tp_code"))
		      return;
		  if(params.getString("tp_code").equals(params.getString("new_tp_code")))
		      return;

		  DataRow row = params.getObject("row", DataRow.class);
		  // Same query as the public checkDsNotComLb. It selects the mo's mes_mo_lb rows with
		  // is_wp_cmp 'n', is_chg_lb 'n', a mo_tpwp_id, and either wp_rs 1 or a cur_wvalue.
		  String sql = "select org_code,mo_code,lb_code " +
						"\nfrom mes_mo_lb where 1=1 and is_wp_cmp ='n'"+
						"\nand (wp_rs =1 or cur_wvalue is not null ) and is_chg_lb ='n'"+
						"\nand mo_tpwp_id is not null and org_code =:org_code and mo_code =:mo_code  ";

		  DataRow t = new DataRowImpl();
		  t.addAll(params,new String[]{"org_code","mo_code"});
		  DataTable dts = masterDaoHelper.select(sql,t);
		  // Stored in row for disDsNotCmpLb, which sets each listed row's is_wp_cmp to 'y' during
		  // the save.
		  row.setObject("ds_not_cmp_lb",dts);
	  }
	/**
	 * 更新产线品
	 * @param params
	 */
	public void saveChangeLine(DataRow params) {
		// Check and save run on the same params object, and the save reads everything the check
		// left in params row.
		checkChangeLine(params); //取需要分析更换的数据，供更换使用
		disSaveChangeLine(params); //保存更改信息
	}

	@MasterTransactional
	public void disSaveChangeLine(DataRow params) {
		disScLineAddBmmb(params); //更换前上料点数据备份
		// Deletes the mo's sub scan and tray scan rows and all of its bs_mo_mtrlloc rows. From
		// here on, only the earlier snapshot in row holds the old locations.
		disScLinedelData(params); //删除工单扫描及上料点数据
		disScLineMtrlLoc(params); //新增加mo_mtrlloc数据
		// bs_mn_lpn updates come from row ds_result, so they depend on disScLineDsResult having
		// run in the check stage.
		disSclineBml(params); //更新bs_mn_lpn
		disSclineIsWms(params);
		// Header, schedule, progress and logs come last. dissclineBdl reads the bs_mo_sched_log
		// and bs_mo_pt_log that earlier steps of dissclineMo leave in row.
		dissclineMo(params); //更新mo一些信息
		checkHelper.checkCustomInterfaceCall(() ->  mesServiceIntercept.mesMoChangeLineSaveForApi(params));
	}

	  private void queryMesMoLpnMix(DataRow params){
		  DataRow row = params.getObject("row",DataRow.class);
		  String sql ="select sub_lpn_id,sub_mn_inc,mn_inc from mes_mo_lpn_mix  where org_code=:org_code and mo_code=:mo_code ";
		  DataRow temp = new DataRowImpl();
		  temp.addAll(params,new String[]{"org_code","mo_code"});
		  // Mix links of the mo. With none, update_lpn_mns is never set and disSclineBmlMix skips.
		  DataTable dts = masterDaoHelper.select(sql,temp);
		  if(dts.isEmpty())
			  return;

		  DataTable dsResult = row.getObject("ds_result",DataTable.class);
		  if(dsResult.isEmpty())
			  return;

		  // The links that BsUtils.commonKeys returns for the key mn_inc decide which sub_mn_inc
		  // values are collected below. An empty result ends the method.
		  DataTable temps = BsUtils.commonKeys(dts,dsResult,"mn_inc",dts.get(0).getLong("mn_inc"));
		  if(temps.isEmpty())
		     return;

		  // The sub_mn_inc values fill the in(:ls) list. The bs_mn_lpn rows loaded are therefore
		  // the sub rows of the matched links, which disSclineBmlMix later moves to the new line.
		  List<Long> ls = new ArrayList<>();
		  temps.forEach(b->{
			  ls.add(b.getLong("sub_mn_inc"));
		  });
		  sql ="select mn_inc,mn_code,mtrl_code,lpn_id,lpn,pl_code\n" +
				  " from bs_mn_lpn\n" +
				  " where org_code =:org_code and mn_code =:mo_code\n" +
				  " and mn_inc in(:ls) ";

		  temp.clear();
		  temp.addAll(params,new String[]{"org_code","mo_code"});
		  temp.setObject("ls",ls);
		  DataTable tempLs = masterDaoHelper.select(sql,temp);
		  row.setObject("update_lpn_mns",tempLs);

      }



	  /**
	  * @Desc 检查新产线数据
	  */
	  private void ckAlNewPl(DataRow params){
		  // Both lookups pass check_type 1 to checkData. The returned bs_mo row supplies prod_code
		  // and phase_code for the cy query.
		  DataRow inPl = new DataRowImpl();
		  inPl.setString("model_code","bs_pl");
		  inPl.setObject("org_code",params.getObject("org_code"));
		  inPl.setObject("pl_code",params.getObject("new_pl_code"));
		  inPl.setLong("check_type",1);
		  checkHelper.checkData(inPl);

		  DataRow inMo = new DataRowImpl();
		  inMo.setString("model_code","bs_mo");
		  inMo.setObject("org_code",params.getObject("org_code"));
		  inMo.setObject("mo_code",params.getObject("mo_code"));
		  inMo.setLong("check_type",1);
		  DataRow dataRow = checkHelper.checkData(inMo);//同时获取工单数据

		  // Standard cy is looked up for the mo's product on the target line, with bom_side 0 and
		  // the requested new_person_num (0 when none was given, see ckAlParams). An empty result
		  // aborts the analysis with bs.msg.0598.
		  DataRow temp = new DataRowImpl();
          temp.setNumeric("acy_num", params.getNumeric("new_person_num"));
          temp.setObject("aorg_code", params.getObject("org_code"));
          temp.setObject("apl_code", params.getObject("new_pl_code"));
          temp.setObject("aprod_code", dataRow.getObject("prod_code"));
          temp.setObject("aphase_code", dataRow.getObject("phase_code"));
          temp.setObject("abom_side", 0);
		  DataTable stdCyDataTable = bsService.bsGetStdCyDataSet(temp);//查标准人数
		  if(stdCyDataTable.isEmpty()) {
			  throw new BusinessException(messageHelper.getAsFormat("bs.msg.0598", dataRow.getObject("prod_code"),params.getObject("new_pl_code")));
		  }
	}

	private void checkLpnCountInMo(DataRow params){
		// Matches on mn_code_t, not mn_code. Any row with lpn_mp_stat 6 blocks the analysis; for
		// example, 2 such rows raise mes.msg.0262 with the count 2 and the mo_code.
		String sql ="select count(1) cn from bs_mn_lpn where org_code=:org_code and mn_code_t=:mo_code and lpn_mp_stat=:lpn_mp_stat";
		DataRow temp = new DataRowImpl();
		temp.addAll(params,new String[]{"org_code","mo_code"});
		temp.setObject("lpn_mp_stat",6);
		DataRow dataRow = masterDaoHelper.selectOne(sql,temp);
		long cn = dataRow.getLong("cn");
		if(cn > 0){
			String msg = messageHelper.getAsFormat("mes.msg.0262",cn,params.getString("mo_code"));
			throw new BusinessException(msg);
		}
	}

	  /**
	  * @Desc  生成ds_result 校验上料待办结果，是否有不可用的数据
	  */
	  private void ckAlDsResult(DataRow params){

		// Target assignment. Each ds_result row gets the first fitting ds_wp_mtrl position of its
		// mtrl_code. a_lst records the wp_code values already taken so that later rows without an
		// sku avoid them where they can.
		DataRow row = params.getObject("row",DataRow.class);
		DataTable dsResult = row.getObject("ds_result",DataTable.class);
		if(dsResult.isEmpty())
			return;

		dsResult.forEach(b->{
			String mtrlCode = b.getString("mtrl_code");
			DataTable dsWpMtrl = row.getObject("ds_wp_mtrl",DataTable.class);
			// With no positions at all, every row gets mes.msg.0368. Its chpl_stat stays 1 from
			// the query, so disScLineDsResult later rejects the change.
			if(dsWpMtrl.isEmpty()){
				b.setObject("errmsg",messageHelper.getAsFormat("mes.msg.0368",mtrlCode));
				return ;
			}
			    // Candidates are the ds_wp_mtrl rows with the same mtrl_code, kept in table order.
			    List<DataRowImpl> subDsWpMtrl = dsWpMtrl.stream().filter(k->mtrlCode.equals(k.getString("mtrl_code"))).collect(Collectors.toList());
				if(subDsWpMtrl.isEmpty()){
					b.setObject("errmsg",messageHelper.getAsFormat("mes.msg.0368",mtrlCode));
					return;
				}

				for (int i = 0; i < subDsWpMtrl.size(); i++) {
					DataRow j = subDsWpMtrl.get(i);
					String wpCode = j.getString("wp_code");
					String aLpnSku = b.getString("sku_code");
					String aWpSku = j.getString("sku_code");
					List<String> aLst = row.getObject("a_lst",List.class);

					boolean flag =false;
					// Without an lpn sku_code, the first candidate whose wp_code is not yet in
					// a_lst wins, and if all are taken the last candidate is still accepted.
					// Example: candidates W1, W2 with a_lst [W1] pick W2; with a_lst [W1, W2] they
					// also pick W2, as the last one.
					if(StringUtils.isEmpty(aLpnSku)){
						boolean empty = aLst.stream().filter(l->wpCode.equals(l)).collect(Collectors.toList()).isEmpty();
						if(empty||i == subDsWpMtrl.size()-1){
							flag = true;
						}else
							continue;
					}else {
						// With an sku_code, a candidate is accepted only when bsGetDiffSkuValue
						// returns no rows for converting from the lpn sku to the position sku.
						// a_lst is not consulted on this branch.
						DataRow inParams = DataRowImpl.create();
						inParams.setString("aorg_code", params.getString("org_code"));//机构
						inParams.setString("amtrl_code",b.getString("mtrl_code"));//原料编号
						inParams.setString("ato_sku_code",aWpSku);//要转换的规格编号
						inParams.setString("afm_sku_code",aLpnSku);//现有规格编号
						DataTable dataTable = bsService.bsGetDiffSkuValue(inParams);
						if (dataTable.isEmpty())
							flag = true;
						else
							continue;
					}
                    // On acceptance the row becomes chpl_stat 0 with lpn_mp_stat_d 1 and
                    // dev_code_d "-", and takes the position's wp_code and sku_code on
                    // new_pl_code. The return ends only this row's lambda call.
                    if(flag){
						aLst.add(wpCode);
						b.setObject("chpl_stat",0);
						b.setObject("lpn_mp_stat_d",1);
						b.setObject("wp_code_d",j.getObject("wp_code"));
						b.setObject("dev_code_d","-");
						b.setObject("sku_code_d",j.getObject("sku_code"));
						b.setObject("pl_code_d", params.getObject("new_pl_code"));
						return;
					}
				}
				// Reached when every candidate was skipped. The row keeps chpl_stat 1 and gets an
				// sku error naming its sku_code.
				b.setObject("errmsg",messageHelper.getAsFormat("mes.msg.0369",b.getObject("sku_code")));
		});

		// On this path params ds_result is normally unset, so the analysed table from row is
		// copied up. disScLineDsResult uses the params copy whenever one exists.
		if(params.notExistsOrIsEmpty("ds_result")&&row.existsAndNotEmpty("ds_result")){
			params.setObject("ds_result",row.getObject("ds_result"));
		}
	}
	  /**
	  * @Desc 生成需要更换数据集ds_result
	  */
	  private void ckAlDsTpSetData(DataRow params){
		
		  // a_lst is reset before ds_result is built, so each analysis starts with no positions
		  // taken.
		  ckAlDsTpSetDataLst(params);
		  ckAlDsTpSetDataDsResult(params);
	}

	  /**
	  * @Desc 生成待分析的ds_result，目标机位等字段待后续分析填充
	  */
	  private void ckAlDsTpSetDataDsResult(DataRow params){

		DataRow row = params.getObject("row",DataRow.class);
		  // Every loaded lpn of the mo (lpn_mp_stat 1) starts as chpl_stat 1 with lpn_mp_stat_d 4
		  // and empty targets, and ckAlDsResult overwrites the rows it can place. bs_lpn_stock is
		  // left-joined here, unlike the inner join in analyseSameTpLpns, so lpns without a stock
		  // row are still listed.
		  String sql = "select a.mn_code,a.global_id,a.mn_inc, 1 as chpl_stat, null errmsg,null pl_code_d,null wp_code_d,a.pl_code,a.wp_code,\n" +
				  "a.mtrl_code,b.mtrl_name,b.mtrl_desc,b.munit,b.mtrl_spcl,\n" +
				  "a.lpn,a.lpn_id, 4 lpn_mp_stat_d,a.dosage,a.is_main,a.main_code,\n" +
				  "a.remain_qty,a.dev_code,null dev_code_d,a.sku_code ,null sku_code_d \n" +
				  "from bs_mn_lpn a \n" +
				  "  inner join bs_mtrl b on a.org_code=b.org_code and a.mtrl_code = b.mtrl_code\n" +
				  "  left join bs_lpn_stock f on a.org_code=f.org_code and a.lpn_id=f.lpn_id\n" +
				  "where a.org_code=:org_code and a.mn_code=:mo_code and a.lpn_mp_stat=1";

		DataRow temp = new DataRowImpl();
		temp.addAll(params,new String[]{"org_code","mo_code"});
		DataTable dts = masterDaoHelper.select(sql,temp);
		  row.setObject("ds_result",dts);
	}

	  /**
	  * @Desc 生成用于统计目标位置是否已经占用的集合数据
	  */
	  private void ckAlDsTpSetDataLst(DataRow params){
		DataRow row = params.getObject("row",DataRow.class);
		// A fresh mutable list held by reference; ckAlDsResult appends to it directly.
		row.setObject("a_lst",new ArrayList<>());
	}

	/**
	 * @param params
	 * @Desc 根据输入的产品品分析 BMS中存在的产品品（大原料品）
	 */
	private void analyseTpMatch(DataRow params) {

		// When ds_tp has rows carrying new_tp_code, a_wp_mtrl_code is taken from one of them whose
		// bom_ver equals the mo's, if any. Otherwise it falls back to a row with empty tp_code and
		// the same bom_ver, and then to a row with both empty. ds_wp_mtrl is loaded whenever a row
		// was chosen, and also in the first case even without a version match.
		DataRow row = params.getObject("row", DataRow.class);
		DataTable dsTp = row.getObject("ds_tp", DataTable.class);
		if (dsTp.isNotEmpty()) {

			String newTpCode = params.getString("new_tp_code");// 输入的目标产品品

			List<DataRowImpl> tps = dsTp.stream().filter(b -> newTpCode.equals(b.getString("tp_code"))).collect(Collectors.toList());
			String aBomVer = row.getString("a_bom_ver");//工单的bom版本号

			if (tps.size() > 0) {
				//在BMS存在输入的目标产品品tp_code
				List<DataRowImpl> tpBovs = dsTp.stream().filter(b -> (newTpCode + aBomVer).equals(b.getString("tp_code") + b.getString("bom_ver"))).collect(Collectors.toList());
				if (tpBovs.size() > 0) {
					//如果存在，则取wp_mrmlps_code子原料品代码
					row.setObject("a_wp_mtrl_code", tpBovs.get(0).getObject("wp_mrmlps_code"));
				}
				ckAlDsTpGetDsWpMtrl(params);
			} else {
				//取 tp_code为空而bom_ver 和工单一致的
				DataTable tpBovs = new DataTable();
				// Fallback used when no ds_tp row carries new_tp_code.
				dsTp.forEach(b -> {
					if (b.existsAndIsEmpty("tp_code") && b.existsAndNotEmpty("bom_ver") && aBomVer.equals(b.getString("bom_ver"))) {
						tpBovs.add(b);
					}
				});

				//如果上述条件找到 则退出继续执行根据 输入的目标产品品，找出判断条件所需要的一些字段
				if (tpBovs.isNotEmpty()) {
					row.setObject("a_wp_mtrl_code", tpBovs.get(0).getObject("wp_mrmlps_code"));
					ckAlDsTpGetDsWpMtrl(params);
				} else {
					/**
					 * 每个版本的BOM单都没有找到和现在加工单
					 * 的bom版本一致的数据，找 tp_code为空且bom_ver 为空,如果找到则将wp_mrmlps_code赋予给a_wp_mtrl_code
					 */
					dsTp.forEach(b -> {
						if (b.existsAndIsEmpty("tp_code") && b.existsAndIsEmpty("bom_ver")) {
							tpBovs.add(b);
						}
					});

					if (tpBovs.isNotEmpty()) {
						row.setObject("a_wp_mtrl_code", tpBovs.get(0).getObject("wp_mrmlps_code"));
						ckAlDsTpGetDsWpMtrl(params);
					}
				}
			}
		}
	}

	 /**
	 * 如果ds_tp为空，则获取上料位置集合
	 * @param params
	 */
	 private void analyseEmptyTpWpMtrl(DataRow params){
	 	// Loads ds_wp_mtrl only when row ds_tp is empty.
	 	DataRow row = params.getObject("row",DataRow.class);
		 DataTable dsTp = row.getObject("ds_tp", DataTable.class);
		 if(dsTp.isEmpty()){
		 	ckAlDsTpGetDsWpMtrl(params);
		 }
	 }
	  /**
	  * @Desc 获取上料位置集合 ds_wp_mtrl
	  */
	private void ckAlDsTpGetDsWpMtrl(DataRow params){
		// A non-empty ds_wp_mtrl already in row is reused, so a repeated analysis on the same
		// params does not rebuild it. An empty one is rebuilt.
		DataRow row = params.getObject("row",DataRow.class);
		if(row.existsAndNotEmpty("ds_wp_mtrl"))
			return;

		DataRow moHd = row.getObject("mo_hd",DataRow.class);

		DataRow t = new DataRowImpl();
		// queryBsMnDatas runs first because it caches bs_mn_mtrls and bs_mn_optss in row. These go
		// to getMoMtrlLocForMesMethod together with the mo_hd keys and new_tp_code as tp_code.
		queryBsMnDatas(params);
		t.addAll(moHd,new String[]{"org_code","mo_code","prod_code","bom_ver","phase_code"});
		t.setObject("tp_code",params.getObject("new_tp_code"));
		t.setObject("bs_mn_mtrl",row.getObject("bs_mn_mtrls"));// 工单原料数据
		t.setObject("bs_mn_opts",row.getObject("bs_mn_optss"));// 工单辅料数据
		DataRow ts = bsService.getMoMtrlLocForMesMethod(t);//获取ds_mtrl_loc
		// A missing or empty ds_mtrl_loc becomes an empty table, so ckAlDsResult can call isEmpty
		// on ds_wp_mtrl directly.
		if(ts.existsAndNotEmpty("ds_mtrl_loc"))
			row.setObject("ds_wp_mtrl",ts.getObject("ds_mtrl_loc"));
		else
			row.setObject("ds_wp_mtrl",new DataTable());
	}
	  //查询工单原料、辅料数据，已存在时不重复查询
	private void queryBsMnDatas(DataRow params){
		DataRow row = params.getObject("row",DataRow.class);
		DataRow moHd = row.getObject("mo_hd",DataRow.class);

		// Only material lines with tn_qty_s above 0 are loaded.
		String sql = "select org_code, mn_code, seq, mn_src_type, mtrl_code, " +
				"dosage, nn_qty, tn_qty, nn_qty_s, tn_qty_s, is_main, main_code, " +
				"point_str, fl_day, third_rwn, not_merge, audit_uncmp_qty, " +
				"audit_cmp_qty, sts_trx_data from bs_mn_mtrl where org_code =:org_code and mn_code =:mo_code and tn_qty_s > 0 ";

		DataRow t = new DataRowImpl();
		t.addAll(moHd,new String[]{"org_code","mo_code"});
		// Each of the two tables is queried only when row lacks it or holds it empty. Both reuse
		// the same org_code/mo_code binding row.
		if(row.notExistsOrIsEmpty("bs_mn_mtrls")) {
			DataTable bsMnMtrls = masterDaoHelper.select(sql, t);
			row.setObject("bs_mn_mtrls", bsMnMtrls);
		}
		sql = "select org_code, mn_code, seq, sub_seq, mtrl_code, lotno, " +
				"sku_code, sku_grp_code, sup_code, sku_mn_qty, audit_uncmp_qty, " +
				"audit_cmp_qty, remark from bs_mn_opts where org_code =:org_code and mn_code =:mo_code ";

		if(row.notExistsOrIsEmpty("bs_mn_optss")) {
			DataTable bsMnOpts = masterDaoHelper.select(sql, t);
			row.setObject("bs_mn_optss", bsMnOpts);
		}
	}
	/**
	 * 加载BOM相关的子原料品号，数据集
	 * 放在row 的 a_wp_mtrl_code、ds_tp
	 */
	private void loadTpBomData(DataRow params) {
		/**
		 * ds_tp wp_mrmlps_code,bom_ver,tp_code
		 */
		DataRow row = params.getObject("row",DataRow.class);
		DataRow moHd = row.getObject("mo_hd",DataRow.class);

		// a_wp_mtrl_code is reset before analyseTpMatch picks one. a_prod_code and a_bom_ver come
		// from mo_hd, so getMo must have filled row first.
		String aWpMtrlCode= "";
		row.setObject("a_wp_mtrl_code", aWpMtrlCode);//子原料品号
		row.setObject("a_prod_code", moHd.getObject("prod_code"));//产品编号
		row.setObject("a_bom_ver", moHd.getObject("bom_ver"));//bom版本号

		// ds_tp holds only the valid (is_valid 'y') bs_wpmtrl rows of the mo's product, whatever
		// their bom_ver.
		String sql ="select wp_mrmlps_code,bom_ver,tp_code from bs_wpmtrl \n" +
				"where org_code=:org_code and prod_code=:prod_code and is_valid = 'y'";
		DataRow temp = new DataRowImpl();
		temp.addAll(moHd,new String[]{"org_code","prod_code"});
		DataTable dts = masterDaoHelper.select(sql,temp);
		row.setObject("ds_tp",dts);
	}

	/**
	 * @Desc 原料品与目标原料品相同时，直接生成ds_result并结束分析
	 * @param params
	 */
	private void analyseSameTpLpns(DataRow params) {
		// StringUtils.equals compares null-safely. ckAlParams has already required tp_code, so an
		// absent new_tp_code never takes this path.
		String tpCode = params.getString("tp_code");
		String newTpCode = params.getString("new_tp_code");

		if(StringUtils.equals(tpCode,newTpCode)){
			// Each loaded lpn keeps its wp_code, dev_code, sku_code and lpn_mp_stat as targets and
			// gets chpl_stat 0 with pl_code_d bound to new_pl_code. No lpn needs further analysis.
			// The inner join to bs_lpn_stock leaves out lpns without a stock row.
			String sql ="select a.mn_code,a.global_id,a.mn_inc, 0 as chpl_stat, null errmsg,:new_pl_code pl_code_d,a.wp_code wp_code_d,a.pl_code,a.wp_code, \n" +
					"a.mtrl_code,b.mtrl_name,b.mtrl_desc,b.munit,b.mtrl_spcl,\n" +
					"a.lpn,a.lpn_id, a.lpn_mp_stat lpn_mp_stat_d,a.dosage,a.is_main,a.main_code,\n" +
					"a.remain_qty,a.dev_code,a.dev_code dev_code_d,a.sku_code,a.sku_code sku_code_d \n" +
					"from bs_mn_lpn a \n" +
					"  inner join bs_mtrl b on a.org_code=b.org_code and a.mtrl_code = b.mtrl_code \n" +
					"  inner join bs_lpn_stock f on a.org_code=f.org_code and a.lpn_id=f.lpn_id \n" +
					"where a.org_code=:org_code  and a.mn_code=:mo_code and a.lpn_mp_stat= 1 ";
			DataRow temp = new DataRowImpl();
			temp.addAll(params,new String[]{"org_code","mo_code","new_pl_code"});
			DataTable dts = masterDaoHelper.select(sql,temp);
			// Written to params, not row, together with end "y", which makes checkAnalyse stop.
			params.setObject("ds_result",dts);
			params.setObject("end","y");
		}
	}

	/**
	 * 扩充DataRow row 数据，
	 * @param params
	 */
	private void ckAlSetData(DataRow params) {
		// An existing row is kept, so keys cached by earlier steps survive.
		if (params.notExists("row")) {
			DataRow row = new DataRowImpl();
			params.setObject("row", row);
		}
		getMo(params);
	}

	private void getMo(DataRow params){
		DataRow in = new DataRowImpl();
		in.setString("model_code","bs_mo");
		in.setObject("org_code",params.getObject("org_code"));
		in.setObject("mo_code",params.getObject("mo_code"));
		in.setLong("check_type",1);
		// Fetches the bs_mo header with check_type 1 and keeps it in row mo_hd for the later
		// steps.
		DataRow dataRow = checkHelper.checkData(in);//获取工单数据
		DataRow row4 = params.getObject("row",DataRow.class);
		row4.setObject("mo_hd",dataRow);//将获取的工单数据放入row中，后续直接在row中取
	}
	  /**
	  * @Desc  检查各参数
	  */
	 private void ckAlParams(DataRow params) {
		// tp_code is required but new_tp_code is not. Without new_tp_code the comparison in
		// analyseSameTpLpns fails and the full position analysis runs.
		checkHelper.checkDataRow(params, new String[]{"org_code","mo_code","tp_code","new_pl_code"},3);
		// A missing or empty new_person_num becomes 0, so ckAlNewPl always passes an acy_num.
		if(params.notExistsOrIsEmpty("new_person_num")) {
			params.setNumeric("new_person_num",BigDecimal.ZERO);
		}
	}

	private void dissclineMo(DataRow params){
		// The order matters. dissclineBsMo and dissclineBsMoSched leave bs_mo_log, bs_mo_pt_log
		// and bs_mo_sched_log in row for dissclineBdl. dissclineBsMoProg sets prog_seq before
		// dissclineAddBsMoProg inserts with it.
		dissclineBsMo(params);
		dissclineBsMoSched(params);
		dissclineBsMoProg(params);
		dissclineAddBsMoProgMax(params);
		dissclineAddBsMoProg(params);
		dissclineBdl(params);
		disDsNotCmpLb(params);//更新mes_mo_lb数据
	}

	private void disDsNotCmpLb(DataRow params){

		DataRow row = params.getObject("row",DataRow.class);
        // Set only by checkDsNotComLbRow, and only when the tp codes differ.
        if(row.notExistsOrIsEmpty("ds_not_cmp_lb"))
		   return ;

		DataTable dsNotCmpLb =row.getObject("ds_not_cmp_lb",DataTable.class);
        if(dsNotCmpLb.isEmpty())
        	return;

		// Each listed mes_mo_lb row becomes one update row holding its old_ key columns,
		// old_is_wp_cmp 'n' and is_wp_cmp 'y', and gets its own ims log keyed by lb_code. All
		// updates go through one updateTable call.
		DataTable ups = new DataTable();
        dsNotCmpLb.forEach(b->{
        	DataRowImpl t = new DataRowImpl();
			ups.add(t);
			t.setObject("old_org_code",b.getObject("org_code"));
			t.setObject("old_mo_code",b.getObject("mo_code"));
			t.setObject("old_lb_code",b.getObject("lb_code"));
			t.setObject("old_is_wp_cmp","n");
			t.setObject("is_wp_cmp","y");
			DataRow logParams = new DataRowImpl();
			logParams.setString("log_type","m");
			logParams.setObject("log_data",t);
			logParams.setString("doc_code",b.getString("lb_code"));
			masterDaoHelper.insertImsLog(logParams);
		});
        if(ups.isNotEmpty()){
			masterDaoHelper.updateTable("mes_mo_lb",ups.getRows());
		}
	}

	  /**
	  * @Desc 更换工单的原料品
	  */
	 private void disBsSaveChangeTpForMo(DataRow params){

		 // Calls bsSaveChangeTpForMoFor only when org_code, mo_code, tp_code and new_tp_code are
		 // all present and the two tp codes differ.
		 if(params.notExistsOrIsEmpty("org_code")||params.notExistsOrIsEmpty("mo_code")){
		 	return;
		 }

		 if(params.notExistsOrIsEmpty("new_tp_code")||params.notExistsOrIsEmpty("tp_code")){
		 	return;
		 }

		 if(params.getString("tp_code").equals(params.getString("new_tp_code")))
		 	return;
		 if(params.existsAndNotEmpty("new_tp_code")){
			 DataRow temp = new DataRowImpl();
			 temp.addAll(params,new String[]{"org_code","mo_code","new_tp_code"});
			 bsMoService.bsSaveChangeTpForMoFor(temp);
		 }
	 }

	  private void dissclineBdl(DataRow params){

		 DataRow row = params.getObject("row",DataRow.class);
		  // One bs document log per save under EVT_MES00026 for the mo, with doc_src_type 3 and
		  // the caller's remark.
		  BsLogDto bsLogDto = new BsLogDto();
		  bsLogDto.getBody().setObject("org_code", params.getObject("org_code"));
		  bsLogDto.getBody().setObject("evt_code", "EVT_MES00026");
		  bsLogDto.getBody().setObject("doc_code", params.getObject("mo_code"));
		  bsLogDto.getBody().setObject("doc_src_type", 3);
		  bsLogDto.getBody().setObject("remark", params.getObject("remark"));

          if(row.existsAndNotEmpty("bs_mo_sched_log")){
          	DataRow bsMoSchedLog = row.getObject("bs_mo_sched_log",DataRow.class);
			DataRow otherRow= null;

          	//产线
			if(!bsMoSchedLog.getString("old_pl_code").equals(bsMoSchedLog.getString("pl_code"))){
				if(null == otherRow){
					otherRow = bsLogDto.add("bs_mo_sched");
				}
				otherRow.addAll(bsMoSchedLog,new String[]{"old_pl_code","pl_code"});
			}
			//计划人数
			if(params.existsAndNotEmpty("new_person_num") && bsMoSchedLog.existsAndNotEmpty("old_person_num")
				&& NumberUtils.notEqual(bsMoSchedLog.getNumeric("old_person_num"),bsMoSchedLog.getNumeric("person_num"))){
				if(null == otherRow){
					otherRow = bsLogDto.add("bs_mo_sched");
				}
				otherRow.addAll(bsMoSchedLog,new String[]{"old_person_num","person_num"});
			}
			//标准人数
			if(bsMoSchedLog.existsAndNotEmpty("old_std_cy") && NumberUtils.notEqual(bsMoSchedLog.getNumeric("old_std_cy"),bsMoSchedLog.getNumeric("std_cy"))){
				if(null == otherRow){
					otherRow = bsLogDto.add("bs_mo_sched");
				}
				otherRow.addAll(bsMoSchedLog,new String[]{"old_std_cy","std_cy"});
			}

			// pbdate and pedate are re-read from bs_mo_sched after the update and compared, as
			// epoch milliseconds, with the old values saved in bs_mo_sched_log.
			DataRow sched = queryBsMoSched(params);
			long pbdate1 = bsMoSchedLog.getDate("old_pbdate").getTime();
			long pbdate2= sched.getDate("pbdate").getTime();
			if(pbdate1 != pbdate2){
				if(null == otherRow) {
					otherRow = bsLogDto.add("bs_mo_sched");
				}
				otherRow.setObject("old_pbdate", bsMoSchedLog.getDate("old_pbdate"));
				otherRow.setObject("pbdate", sched.getDate("pbdate"));
			}
			long pedate1 = bsMoSchedLog.getDate("old_pedate").getTime();
			long pedate2 = sched.getDate("pedate").getTime();
			if(pedate1 != pedate2) {
				if(null == otherRow) {
					otherRow = bsLogDto.add("bs_mo_sched");
				}
				otherRow.setObject("old_pedate", bsMoSchedLog.getDate("old_pedate"));
				otherRow.setObject("pedate", sched.getDate("pedate"));
			}

		  }
		  // A bs_mo detail is added whenever bs_mo_pt_log exists, but it carries
		  // old_pt_code/pt_code only when the new pt_code is non-empty.
		  if(row.existsAndNotEmpty("bs_mo_pt_log")){
		  	DataRow bsMoPtLog = row.getObject("bs_mo_pt_log",DataRow.class);
		  	DataRow otherRow  = bsLogDto.add("bs_mo");
		  	if(bsMoPtLog.existsAndNotEmpty("pt_code"))
				otherRow.addAll(bsMoPtLog,new String[]{"old_pt_code","pt_code"});
		  }
          bsService.insertBsDocLog(bsLogDto);
		  // A separate ims log is always written for the mo. Its log_data comes from bs_mo_log,
		  // which dissclineBsMo sets only for mo_stat 5.
		  DataRow logParams = new DataRowImpl();
		  logParams.setString("log_type","m");
		  if(row.existsAndNotEmpty("bs_mo_log")){
		  	DataRow moLog = row.getObject("bs_mo_log",DataRow.class);
		  	logParams.setObject("log_data",moLog);
		  }
		  logParams.setObject("doc_code",params.getObject("mo_code"));
		  logParams.setObject("remark",params.getObject("remark"));
		  masterDaoHelper.insertImsLog(logParams);
	 }
	 /**
	 * 查询工单排产
	 * @param params
	 * @return
	 */
	private DataRow queryBsMoSched(DataRow params){
		// A check_type 1 lookup, called after the schedule update, so it returns the stored pbdate
		// and pedate.
		DataRow in = new DataRowImpl();
		in.setString("model_code","bs_mo_sched");
		in.setString("org_code",params.getString("org_code"));
		in.setString("mo_code",params.getString("mo_code"));
		in.setLong("check_type",1);
		return checkHelper.checkData(in);
	}
	  private void dissclineAddBsMoProgMax(DataRow params){

		  // Runs only when the tp changes. Instead of a row being added, the bs_mo_prog row with
		  // the highest seq is retargeted in place to new_pl_code and params std_cy; for example,
		  // seqs 0, 1 and 2 update seq 2.
		  if(params.notExistsOrIsEmpty("new_tp_code")||params.notExistsOrIsEmpty("tp_code")){
			  return;
		  }
		  String newTpCode = params.getString("new_tp_code");
          String tpCode = params.getString("tp_code");
          if(newTpCode.equals(tpCode))
          	return;

		  String sql = "select pl_code,std_cy,seq from bs_mo_prog where org_code=:org_code and mo_code=:mo_code order by seq desc ";
		  DataRow t = new DataRowImpl();
		  t.setObject("org_code",params.getObject("org_code"));
		  t.setObject("mo_code",params.getObject("mo_code"));
		  DataTable dts = masterDaoHelper.select(sql,t);
		  if(dts.isEmpty()){
			  return;
		  }
		  DataRow dataRow = dts.get(0);
		  DataRow up = new DataRowImpl();
		  up.setObject("old_org_code",params.getObject("org_code"));
		  up.setObject("old_mo_code",params.getObject("mo_code"));
		  up.setObject("old_seq",dataRow.getObject("seq"));
		  up.setObject("old_pl_code",dataRow.getObject("pl_code"));
		  up.setObject("old_std_cy",dataRow.getObject("std_cy"));
		  up.setObject("pl_code",params.getObject("new_pl_code"));
		  // No method in this service sets params std_cy, so it comes from the caller as given.
		  up.setObject("std_cy",params.getObject("std_cy"));
		  masterDaoHelper.updateTable("bs_mo_prog",up);

	  }
	  private void dissclineAddBsMoProg(DataRow params){
		  // Runs only when the tp is unchanged. It inserts a new bs_mo_prog row at prog_seq with
		  // new_pl_code, params std_cy and every quantity column at zero, then calls bsCrtMoPrewk
		  // with the same org, mo and seq.
		  if(params.notExistsOrIsEmpty("new_tp_code")||params.notExistsOrIsEmpty("tp_code")){
			  return;
		  }
		  String newTpCode = params.getString("new_tp_code");
		  String tpCode = params.getString("tp_code");
		  if(!newTpCode.equals(tpCode))
		  	return;

          DataRow row = params.getObject("row",DataRow.class);
          DataRow t = new DataRowImpl();
          t.setObject("aorg_code",params.getObject("org_code"));
          t.setObject("amo_code",params.getObject("mo_code"));
          // prog_seq comes from queryBsMoProg (0 when the mo has no progress rows) or from
          // dissclineBsMoProg.
          t.setObject("aseq",row.getObject("prog_seq"));
          DataRow add = new DataRowImpl();
		  add.addAll(params,new String[]{"org_code","mo_code"});
		  add.setObject("seq",row.getObject("prog_seq"));
		  add.setObject("pl_code",params.getObject("new_pl_code"));
		  add.setObject("std_cy",params.getObject("std_cy"));
		  add.setObject("t_qty",BigDecimal.ZERO);
		  add.setObject("top_t_qty",BigDecimal.ZERO);
		  add.setObject("bot_t_qty",BigDecimal.ZERO);
		  add.setObject("one_t_qty",BigDecimal.ZERO);
		  add.setObject("two_t_qty",BigDecimal.ZERO);
		  add.setObject("scrap_qty",BigDecimal.ZERO);
		  add.setObject("ld_dpart",BigDecimal.ZERO);
		  add.setObject("od_t_qty",BigDecimal.ZERO);
		  add.setObject("od_top_t_qty",BigDecimal.ZERO);
		  add.setObject("od_bot_t_qty",BigDecimal.ZERO);
		  add.setObject("od_one_t_qty",BigDecimal.ZERO);
		  add.setObject("od_two_t_qty",BigDecimal.ZERO);
          masterDaoHelper.insertTable("bs_mo_prog",add);
          bsService.bsCrtMoPrewk(t);
	  }
	  private void dissclineBsMoProg(DataRow params){

		  DataRow row = params.getObject("row",DataRow.class);
		  DataTable dts = row.getObject("bs_mo_prog_dts",DataTable.class);
		  // An empty progress table returns here; queryBsMoProg has already set prog_seq 0 for
		  // that case.
		  if(dts.isEmpty())
			  return ;

		  if(params.notExistsOrIsEmpty("new_tp_code")||params.notExistsOrIsEmpty("tp_code")){
		      return;
		  }

		  String newTpCode = params.getString("new_tp_code");
		  String tpCode = params.getString("tp_code");
		  if(!newTpCode.equals(tpCode))
		      return;

		  // Rows are sorted by seq in descending order, so the first row without a tf_code is the
		  // one with the highest seq among the open rows. It is closed with tf_code "-", the
		  // server time and the current user.
		  List<DataRowImpl> datas = dts.stream().sorted(Comparator.comparing(j->j.getLong("seq"),Comparator.reverseOrder())).collect(Collectors.toList());
         
		  List<DataRowImpl> list =datas.stream().filter(b-> b.notExistsOrIsEmpty("tf_code")).collect(Collectors.toList());
		  // If every row already has a tf_code, nothing is closed and the next seq is the overall
		  // highest plus 1; for example, seqs 0 and 1 give prog_seq 2.
		  if(list.isEmpty()){
		  	row.setObject("prog_seq",datas.get(0).getLong("seq")+1);
		  	return ;
		  }

		  DataRowImpl dataRow = list.get(0);
          DataRow up = new DataRowImpl();
          up.setObject("old_org_code",dataRow.getObject("org_code"));
          up.setObject("old_mo_code",dataRow.getObject("mo_code"));
          up.setObject("old_seq",dataRow.getObject("seq"));
          up.setObject("old_tf_date",dataRow.getObject("tf_date"));
          up.setObject("tf_date",masterDaoHelper.getServerDateTime());
          up.setObject("old_tf_user",dataRow.getObject("tf_user"));
          up.setObject("tf_user",requestHelper.getUser().getUserCode());
          up.setObject("old_tf_code",dataRow.getObject("tf_code"));
          up.setObject("tf_code","-");
          masterDaoHelper.updateTable("bs_mo_prog",up);
		  /**
		   * 新的bs_mo_prog.seq 取原最大序号+1
		   */
		  row.setObject("prog_seq",dataRow.getLong("seq")+1);
	  }
	  /**
	   * Takes a snapshot of every bs_mo_prog row of the mo into row bs_mo_prog_dts. With none,
	   * prog_seq starts at 0.
	   */
	  private void queryBsMoProg(DataRow params){
		  DataRow row = params.getObject("row",DataRow.class);
		  String sql = "select org_code, mo_code, seq, pl_code,  tb_date,\n" +
				  "tb_user, ld_edate, ld_dpart, tse_date, tse_user,\n" +
				  "tf_date, tf_user, tf_code, std_cy\n" +
				  "from bs_mo_prog where org_code =:org_code and mo_code =:mo_code ";

		  DataRow temp = new DataRowImpl();
		  temp.addAll(params,new String[]{"org_code","mo_code"});
		  DataTable dts = masterDaoHelper.select(sql,temp);
		  row.setObject("bs_mo_prog_dts",dts);
		  if(dts.isEmpty()){
		  	row.setObject("prog_seq",0);
		  }
	  }
	  private void dissclineBsMoSched(DataRow params){
		  /*
		  * 更新产线信息产线、时间、人数
		  * */
		  DataRow row = params.getObject("row",DataRow.class);
		  DataRow moSched = row.getObject("mo_sched",DataRow.class);
		  // The update SQL grows with its optional parts. std_cy is set whenever params has the
		  // key, even with a null value, and person_num only when new_person_num is non-empty.
		  // pbdate is always reset to the server time.
		  DataRow up  =new DataRowImpl();
		  up.setObject("org_code",moSched.getObject("org_code"));
		  up.setObject("mo_code",moSched.getObject("mo_code"));
		  up.setObject("pl_code",params.getObject("new_pl_code"));//产线
		  up.setObject("pbdate",masterDaoHelper.getServerDateTime());//计划开始时间
		  up.setObject("updated_by",requestHelper.getUser().getUserCode());
		  up.setObject("updated_date",masterDaoHelper.getServerDateTime());
		  String upSql = "update bs_mo_sched set pl_code =:pl_code ,pbdate=:pbdate , updated_by=:updated_by,updated_date =:updated_date";
		  if(params.exists("std_cy")){
		  	upSql +=",std_cy =:std_cy ";
		  	up.setObject("std_cy",params.getObject("std_cy"));
		  	up.setObject("old_std_cy",moSched.getObject("std_cy"));
		  }
		  if(params.existsAndNotEmpty("new_person_num")){
		  	upSql +=",person_num = :person_num ";//计划人数
		  	up.setObject("person_num",params.getObject("new_person_num"));
		  	up.setObject("old_person_num",moSched.getObject("person_num"));
		  }
		  upSql +=" where org_code=:org_code and mo_code=:mo_code ";
		  masterDaoHelper.update(upSql,up);
		  // The same row is stored as bs_mo_sched_log, and its old_ values are what dissclineBdl
		  // compares to decide what to log.
		  up.setObject("old_pl_code",moSched.getObject("pl_code"));
		  up.setObject("old_pbdate",moSched.getObject("pbdate"));
		  up.setObject("old_pedate",moSched.getObject("pedate"));
		  row.setObject("bs_mo_sched_log",up);
	  }
	  private void dissclineBsMo(DataRow params){

		  DataRow row = params.getObject("row",DataRow.class);
		  DataRow moHd = row.getObject("mo_hd",DataRow.class);
		  boolean f = false;
		  DataRow up = new DataRowImpl();
		  up.setObject("old_org_code",moHd.getObject("org_code"));
		  up.setObject("old_mo_code",moHd.getObject("mo_code"));
          if(5 == moHd.getInt("mo_stat")){//若工单状态为暂停，则将 have_paused 更改为 y
		      up.setObject("old_have_paused",moHd.getObject("have_paused"));
		      up.setObject("have_paused","y");
			  row.setObject("bs_mo_log",up);
			  f = true;
		  }

		  // pt_code follows the new line's pt_code (new_pl_hd from ckSaveChangeLineNewPl) when it
		  // differs from the mo's. StringUtils.equals treats two nulls as equal.
		  if(row.existsAndNotEmpty("new_pl_hd")){
		      DataRow pl = row.getObject("new_pl_hd",DataRow.class);
		      String ptCodeNew = pl.getString("pt_code");
		      String ptCode = moHd.getString("pt_code");
		      if(!StringUtils.equals(ptCode,ptCodeNew)){
		      	up.setObject("old_pt_code",ptCode);
		      	up.setObject("pt_code",ptCodeNew);
		      	row.setObject("bs_mo_pt_log",up);
		      	f= true;
			  }
		  }

		  // bs_mo is updated once, only when the pause flag or pt_code changed. bs_mo_log and
		  // bs_mo_pt_log in row refer to this same up row.
		  if(f){
		  	masterDaoHelper.updateTable("bs_mo",up);
		  }
	  }
	  private void disSclineIsWms(DataRow params){
		  // The mo's wms_hand_alarm rows are deleted only when grantHelper.enableWms() is true.
		  boolean enableWms = grantHelper.enableWms();
		  if(enableWms){
			  String delSql = "delete from wms_hand_alarm where org_code=:org_code and mo_code=:mo_code";
			  DataRow del = new DataRowImpl();
			  del.addAll(params,new String[]{"org_code","mo_code"});
			  masterDaoHelper.update(delSql,del);
		  }
	  }

	  private void disSclineBml(DataRow params){
		  // Exactly one of the two runs, chosen by whether tp_code equals new_tp_code.
		  disSclineBmlTpIsEq(params);
		  disSclineBmlTpNotEq(params);
	  }
      private void disSclineBmlMix(DataRow params){
		  // Moves each sub lpn found by queryMesMoLpnMix to new_pl_code and writes an EVT_MES00026
		  // bs log for each row. It is called only from the same-tp branch.
		  DataRow row = params.getObject("row",DataRow.class);
		  if(row.notExistsOrIsEmpty("update_lpn_mns"))
		      return;
		  DataTable lpnMns = row.getObject("update_lpn_mns",DataTable.class);
		  lpnMns.forEach(b->{
			  DataRow up = new DataRowImpl();
			  up.setObject("old_mn_inc", b.getObject("mn_inc"));
			  up.setObject("old_lpn_id", b.getObject("lpn_id"));
			  up.setObject("old_pl_code", b.getObject("pl_code"));
			  up.setObject("pl_code", params.getObject("new_pl_code"));
			  masterDaoHelper.updateTable("bs_mn_lpn", up);

			  BsLogDto bsLogDto = new BsLogDto();
			  bsLogDto.getBody().setObject("org_code", params.getObject("org_code"));
			  bsLogDto.getBody().setObject("evt_code", "EVT_MES00026");
			  bsLogDto.getBody().setObject("mo_code", b.getObject("mn_code"));
			  bsLogDto.getBody().setObject("mtrl_code", b.getObject("mtrl_code"));
			  bsLogDto.getBody().setObject("pl_code", params.getObject("new_pl_code"));
			  bsLogDto.getBody().setObject("lpn", b.getObject("lpn"));
			  bsLogDto.getBody().setObject("lpn_id", b.getObject("lpn_id"));
			  DataRow otherRow = bsLogDto.add("bs_mn_lpn");
			  otherRow.setObject("old_pl_code",b.getObject("pl_code"));
			  otherRow.setObject("pl_code",params.getObject("new_pl_code"));
			  bsService.insertBsLog(bsLogDto);
		  });
	  }
	  private void disSclineBmlTpNotEq(DataRow params){

		  String newTpCode = params.getString("new_tp_code");
		  String tpCode = params.getString("tp_code");
		  if(tpCode.equals(newTpCode))
		      return ;
		  DataRow row = params.getObject("row",DataRow.class);
		  DataTable dsResult = row.getObject("ds_result",DataTable.class);
		  // Each ds_result row is re-read from bs_mn_lpn by mn_inc, so the old_ values come from
		  // the stored row. The lpn then gets the analysed wp_code_d, dev_code_d and
		  // lpn_mp_stat_d, with pos_code and sub_code reset to "-". disScLineDsResult has already
		  // rejected any chpl_stat 1 row, so every row here has a target.
		  dsResult.forEach(b->{
			  DataRow in = new DataRowImpl();
			  in.setString("model_code","bs_mn_lpn");
			  in.setObject("mn_inc",b.getObject("mn_inc"));
			  in.setLong("check_type",1);
			  DataRow old = checkHelper.checkData(in);

			  DataRow up = new DataRowImpl();
			  up.setObject("old_mn_inc",old.getObject("mn_inc"));
			  up.setObject("old_lpn_id",old.getObject("lpn_id"));
			  up.setObject("old_pl_code",old.getObject("pl_code"));
			  up.setObject("pl_code", params.getObject("new_pl_code"));

			  up.setObject("old_wp_code",old.getObject("wp_code"));
			  up.setObject("wp_code",b.getObject("wp_code_d"));
			  up.setObject("old_dev_code",old.getObject("dev_code"));
			  up.setObject("dev_code",b.getObject("dev_code_d"));
              up.setObject("old_pos_code",old.getObject("pos_code"));
              up.setObject("pos_code","-");
              up.setObject("old_sub_code",old.getObject("sub_code"));
              up.setObject("sub_code","-");
			  up.setObject("old_lpn_mp_stat",old.getObject("lpn_mp_stat"));
			  up.setObject("lpn_mp_stat", b.getObject("lpn_mp_stat_d"));
			  masterDaoHelper.updateTable("bs_mn_lpn", up);

			  BsLogDto bsLogDto = new BsLogDto();
			  bsLogDto.getBody().setObject("org_code", params.getObject("org_code"));
			  bsLogDto.getBody().setObject("evt_code", "EVT_MES00026");
			  bsLogDto.getBody().setObject("lpn", b.getObject("lpn"));
			  bsLogDto.getBody().setObject("lpn_id", b.getObject("lpn_id"));
			  bsLogDto.getBody().setObject("mtrl_code", b.getObject("mtrl_code"));
			  bsLogDto.getBody().setObject("mo_code", b.getObject("mn_code"));
			  bsLogDto.getBody().setObject("pl_code", params.getObject("new_pl_code"));
			  bsLogDto.getBody().setObject("wp_code", b.getObject("wp_code_d"));
			  bsLogDto.getBody().setObject("dev_code", b.getObject("dev_code_d"));
			  bsLogDto.getBody().setObject("pos_code", "-");
			  bsLogDto.getBody().setObject("sub_code", "-");
			  bsLogDto.getBody().setObject("lpn_mp_stat", b.getObject("lpn_mp_stat_d"));
			  bsService.insertBsLog(bsLogDto);
		  });
	  }
	  //原料品和目标原料品是一样的
      private void disSclineBmlTpIsEq(DataRow params){
		  // Same-tp path: only pl_code changes for each ds_result lpn, and wp, dev and sku stay as
		  // they are. The mix sub lpns are moved afterwards.
		  String newTpCode = params.getString("new_tp_code");
		  String tpCode = params.getString("tp_code");
		  if(tpCode.equals(newTpCode)){
			  DataRow row = params.getObject("row",DataRow.class);
			  DataTable dsResult = row.getObject("ds_result",DataTable.class);
			  dsResult.forEach(b->{
				  DataRow up = new DataRowImpl();
				  up.setObject("old_mn_inc", b.getObject("mn_inc"));
				  up.setObject("old_lpn_id", b.getObject("lpn_id"));
				  up.setObject("old_pl_code", b.getObject("pl_code"));
				  up.setObject("pl_code", params.getObject("new_pl_code"));
				  masterDaoHelper.updateTable("bs_mn_lpn", up);

				  BsLogDto bsLogDto = new BsLogDto();
				  bsLogDto.getBody().setObject("org_code", params.getObject("org_code"));
				  bsLogDto.getBody().setObject("evt_code", "EVT_MES00026");
				  bsLogDto.getBody().setObject("mo_code", b.getObject("mn_code"));
				  bsLogDto.getBody().setObject("mtrl_code", b.getObject("mtrl_code"));
				  bsLogDto.getBody().setObject("pl_code", params.getObject("new_pl_code"));
				  bsLogDto.getBody().setObject("lpn", b.getObject("lpn"));
				  bsLogDto.getBody().setObject("lpn_id", b.getObject("lpn_id"));
				  DataRow otherRow = bsLogDto.add("bs_mn_lpn");
				  otherRow.setObject("old_pl_code",b.getObject("pl_code"));
				  otherRow.setObject("pl_code",params.getObject("new_pl_code"));
				  bsService.insertBsLog(bsLogDto);
			  });
			  disSclineBmlMix(params);
		  }
	  }

      private void disScLineMtrlLoc(DataRow params){
		  /**
		   * 原料品相同,则将原上料点数据以新产线添加到bs_mo_mtrlloc
		   * 原料品不同,则按目标原料品更换工单原料品
		   */
		  disScLineMtrlLocBmml(params);
		  // Exactly one branch acts. Equal tp codes re-insert the snapshot; different codes
		  // regenerate the mo's data through bsSaveChangeTpForMoFor.
		  disScLineMtrlLocDsWpMtrl(params);
	  }
      private void disScLineMtrlLocDsWpMtrl(DataRow params){

		  String newTpCode = params.getString("new_tp_code");
		  String tpCode = params.getString("tp_code");
		  if(tpCode.equals(newTpCode))
			  return;

		  DataRow temp = new DataRowImpl();
		  temp.addAll(params,new String[]{"org_code","mo_code","new_tp_code"});
		  // Runs after disScLinedelData has emptied the mo's bs_mo_mtrlloc, so the regenerated
		  // data does not sit beside the old rows.
		  bsMoService.bsSaveChangeTpForMoFor(temp);
	  }

	  /**
	* @Desc 原料品相同,则添加分析的数据以原料品连接 到bs_mo_mtrlloc
	*/
      private void disScLineMtrlLocBmml(DataRow params){
		 String newTpCode = params.getString("new_tp_code");
		 String tpCode = params.getString("tp_code");
		 if(tpCode.equals(newTpCode)){
			 DataRow row = params.getObject("row",DataRow.class);
			 DataTable bsMtrlLocOld = row.getObject("bs_mtrl_loc_old",DataTable.class);
			 // Each snapshot row is inserted again with pl_code replaced by new_pl_code. All other
			 // selected columns, mtrlloc_id included, keep their values.
			 bsMtrlLocOld.forEach(b->{
		  		DataRow add = new DataRowImpl();
              	add.addAll(b);
              	add.setObject("pl_code",params.getObject("new_pl_code"));
              	masterDaoHelper.insertTable("bs_mo_mtrlloc",add);
			 });
		 }
	  }
      private void disScLinedelData(DataRow params){
		  DataRow temp = new DataRowImpl();
		  temp.addAll(params,new String[]{"org_code","mo_code"});

		  // All three deletes share one binding row holding only org_code and mo_code.
		  String del1 ="delete from mes_mo_sub_scan where org_code=:org_code and mo_code=:mo_code";
		  String del2 ="delete from mes_mo_tray_scan where org_code=:org_code and mo_code=:mo_code";
		  String del3 ="delete from bs_mo_mtrlloc where org_code=:org_code and mo_code=:mo_code";
		  masterDaoHelper.update(del1,temp);
		  masterDaoHelper.update(del2,temp);
		  masterDaoHelper.update(del3,temp);
	  }
      private void disScLineAddBmmb(DataRow params){
		  DataRow row = params.getObject("row",DataRow.class);
		  DataTable bsMtrlLocOld = row.getObject("bs_mtrl_loc_old",DataTable.class);

          //取更换备份单号
		  DataRow adjCodeParams = new DataRowImpl();
		  // createCode with dn_rule_code MES_ADJ_CODE yields one adj_code, which is shared by
		  // every backup row of this save.
		  adjCodeParams.setString("org_code","");
		  adjCodeParams.setObject("dn_rule_code","MES_ADJ_CODE");
		  String bsAdjCode = bsService.createCode(adjCodeParams);

		  DataTable adds = new DataTable();
		  bsMtrlLocOld.forEach(b->{
		  		DataRowImpl add = new DataRowImpl();
              	adds.add(add);
              	add.addAll(b);
              	add.setObject("adj_code",bsAdjCode);
		  });
		  // No insert happens when the mo had no bs_mo_mtrlloc rows.
		  if(adds.isNotEmpty()){
		  	masterDaoHelper.insertTable("bs_mo_mtrlloc_bak",adds);
		  }
	  }


      private void disScLineDsResult(DataRow params){
		  DataRow row = params.getObject("row",DataRow.class);
		  // checkAnalyse reruns the whole analysis with the row that ckSaveChangeLineMo filled.
		  // The same-tp path leaves its result in params ds_result; the other path leaves it in
		  // row and copies it to params.
		  checkAnalyse(params);//更新row中的ds_result
          DataTable dsResult  = null;
          if(params.notExists("ds_result")){
          	dsResult = row.getObject("ds_result",DataTable.class);
		  }else{
		  	dsResult = params.getObject("ds_result",DataTable.class);
		  }
          // The save stage reads ds_result from row, so the chosen table is written back there.
          row.setObject("ds_result",dsResult);
		  if(dsResult.isEmpty())
		  	return;
		  // Any row left at chpl_stat 1, meaning no target was found, aborts the check with
		  // mes.msg.0374.
		  List<DataRowImpl> ds = dsResult.stream().filter(b->1 == b.getInt("chpl_stat")).collect(Collectors.toList());
		  if(!ds.isEmpty()){
		  	throw new BusinessException(messageHelper.get("mes.msg.0374"));//产线更换时，存在非法产线品
		  }
	  }
      private void disScLineBsMtrlLocOld(DataRow params){
	      DataRow row = params.getObject("row",DataRow.class);
	      // Takes a snapshot of the mo's current bs_mo_mtrlloc rows in the check stage, before the
	      // save deletes them. The snapshot feeds the backup and, on the same-tp path, the
	      // re-insertion.
	      String sql = "select mtrlloc_id, org_code, mo_code, wp_code, pl_code, dev_code,\n" +
			      "sub_code, pos_code, mtrl_code, is_main, main_code, dosage,\n" +
			      "point_str, sku_code, pos_type, fed_desc, top_dosage, bot_dosage,\n" +
			      "fbl_cmp, nctl_ld, verb_code, pole_value, track_num, is_mixed,\n" +
			      "locgrp_flag, prod_dosage\n" +
			      "from bs_mo_mtrlloc where org_code =:org_code and mo_code =:mo_code ";
	      DataRow temp = new DataRowImpl();
	      temp.addAll(params,new String[]{"org_code","mo_code"});
          DataTable dts = masterDaoHelper.select(sql,temp);

          row.setObject("bs_mtrl_loc_old",dts);
      }
      private void ckSaveChangeLineBmpw(DataRow params){
		  // Any bs_mo_prog_wp row still open (tf_code null) with wp_mtld_stat 1 or 2 blocks the
		  // change. The same test follows for wp_pstld_stat, with its own message.
		  String sql1 = "select 1 from bs_mo_prog_wp where org_code=:org_code and mo_code=:mo_code and wp_mtld_stat in (1,2) and tf_code is null ";
		  DataRow temp = new DataRowImpl();
		  temp.addAll(params,new String[]{"org_code","mo_code"});
		  if(masterDaoHelper.hasData(sql1,temp)){
			  String msg = messageHelper.getAsFormat("mes.msg.0378",params.getObject("mo_code"));//工单工序存在上料异常，不能更换产线
			  throw new BusinessException(msg);
		  }
          String sql2 = "select 1 from bs_mo_prog_wp where org_code=:org_code and mo_code=:mo_code and wp_pstld_stat in (1,2) and tf_code is null ";
          if(masterDaoHelper.hasData(sql2,temp)){
          	String msg = messageHelper.getAsFormat("mes.msg.0379",params.getObject("mo_code"));//工单工序存在补料异常，不能更换产线
          	throw new BusinessException(msg);
		  }
	  }
      private void ckSaveChangeLineMmml(DataRow params){
		  // A mes_mo_mtrl_ld row of the mo with ld_stat 1 blocks the change with mes.msg.0377.
		  String sql = "select 1 from mes_mo_mtrl_ld where org_code=:org_code and mo_code=:mo_code and ld_stat=1";
		  DataRow temp = new DataRowImpl();
		  temp.addAll(params,new String[]{"org_code","mo_code"});
		  if(masterDaoHelper.hasData(sql,temp)){
			  String msg = messageHelper.getAsFormat("mes.msg.0377",params.getObject("mo_code"));
			  throw new BusinessException(msg);
		  }
	  }
      private void ckSaveChangeLineNewPl(DataRow params){
		  DataRow row = params.getObject("row",DataRow.class);
		  DataRow moHd = row.getObject("mo_hd",DataRow.class);

		  // With check_type 0 a missing line comes back as null, so this method raises its own
		  // not-defined message.
		  DataRow in = new DataRowImpl();
		  in.setObject("model_code","bs_pl");
		  in.setObject("org_code",params.getObject("org_code"));
		  in.setObject("pl_code",params.getObject("new_pl_code"));
		  in.setLong("check_type",0);//未查到，不提示错误
		  DataRow dataRow = checkHelper.checkData(in);
		  if(null == dataRow){
			  //{}不存在机构为{}的{}{}
			throw new BusinessException(messageHelper.getAsFormat("common.undefined.with.org",messageHelper.get("mes.msg.0370"),params.getObject("new_pl_code"),params.getObject("org_code")));
		  }
		  // Cached for dissclineBsMo, which copies the line's pt_code onto the mo.
		  row.setObject("new_pl_hd",dataRow);
          String phaseCodeMo = moHd.getString("phase_code");
          String phaseCodePl = dataRow.getString("phase_code");
		  // The mo's phase_code must equal the new line's phase_code; otherwise mes.msg.0376 names
		  // the line and its phase.
		  if(!phaseCodeMo.equals(phaseCodePl)){
		  	String msg = messageHelper.getAsFormat("mes.msg.0376",params.getObject("new_pl_code"),phaseCodePl);
		  	throw new BusinessException(msg);
		  }

	  }
	  /**
	   * 查询入参工单数据
	   * @param params
	   */
	  private void ckSaveChangeLineMo(DataRow params){
		  DataRow row = params.getObject("row",DataRow.class);
		  DataRow in = new DataRowImpl();
		  in.setObject("model_code","bs_mo");
		  in.setObject("org_code",params.getObject("org_code"));
		  in.setObject("mo_code",params.getObject("mo_code"));
		  // The check_type 33 lookup is given mo_stat values 5 and 1 in _stat_values_in_mo_stat.
		  in.setObject("_stat_values_in_mo_stat",Arrays.asList(5,1));//未转工单（临时工单）和工单暂停可以修改
		  in.setLong("check_type",33);
		  DataRow dataRow = checkHelper.checkData(in);//check bs_mo 的数据并获取
		  DataRow inPhase = new DataRowImpl();
		  inPhase.setObject("model_code","bs_phase");
		  inPhase.setObject("org_code",params.getObject("org_code"));
		  inPhase.setObject("phase_code",dataRow.getObject("phase_code"));
		  inPhase.setLong("check_type",0);
		  DataRow dataRowPhase = checkHelper.checkData(inPhase);
		  if(null == dataRowPhase){
			  //工单[{}]没有对应的工序[{}][{}]
			String msg = messageHelper.getAsFormat("bs.msg.2509",dataRow.getObject("mo_code"),dataRow.getObject("phase_code"),dataRow.getObject("org_code"));
			throw new BusinessException(msg);
		  }else{
		  	// The phase must have phase_type 1 and cal_res_type 1. Any other value is shown by its
		  	// column value name in the error.
		  	if(1 != dataRowPhase.getInt("phase_type")){
		  		//工单[{}]对应的工序[{}]不是生产工序，不能操作，工序类型为：{}
				String message = messageHelper.getAsFormat("bs.msg.1132",params.getString("mo_code"),dataRow.getString("phase_code"),columnMapHelper.getColumnValueName("phase_type",dataRowPhase.getInt("phase_type")));
				throw new BusinessException(message);
			}
			if(1 != dataRowPhase.getInt("cal_res_type")){
				//工单[{}]为{}工序[{}]对应的工序计方式不符合要求，限定为工序计,当前工序计方式为{}
				 String message = messageHelper.getAsFormat("bs.msg.2566",params.getString("mo_code"),dataRow.getString("phase_code"),columnMapHelper.getColumnValueName("cal_res_type",dataRowPhase.getInt("cal_res_type")));
				throw new BusinessException(message);
			}
		  }
		  // mo_hd replaces any header loaded earlier and phase_hd is stored. mo_sched is fetched
		  // for dissclineBsMoSched and dissclineBdl.
		  row.setObject("mo_hd",dataRow);
		  row.setObject("phase_hd",dataRowPhase);
		  DataRow inMoSched = new DataRowImpl();
		  inMoSched.setString("model_code","bs_mo_sched");
		  inMoSched.setObject("org_code",params.getObject("org_code"));
		  inMoSched.setObject("mo_code",params.getObject("mo_code"));
		  inMoSched.setLong("check_type",1);
		  DataRow moSchedRow = checkHelper.checkData(inMoSched);
		  row.setObject("mo_sched",moSchedRow);
	  }
	  /**
	   * 保存参数检查，赋值
	   * @param params
	   */
	  private void saveChangeLineParams(DataRow params){
		  // Same required keys as ckAlParams. row is created here so the check steps can store
		  // into it before checkAnalyse runs.
		  checkHelper.checkDataRow(params, new String[]{"org_code","mo_code","tp_code","new_pl_code"},3);
		  if(params.notExistsOrIsEmpty("row")){
		  	DataRow row = new DataRowImpl();
		  	params.setObject("row",row);
		  }
	  }

	 /**
	  * Standalone form of checkDsNotComLbRow: it runs whatever the tp codes are, stores
	  * ds_not_cmp_lb on params itself, and returns that same params object.
	  */
	 public DataRow checkDsNotComLb(DataRow params){
	      checkHelper.checkDataRow(params,new String[]{"org_code","mo_code"},3);
		  String sql = " select org_code,mo_code,lb_code " +
				  "\nfrom mes_mo_lb where 1=1 and is_wp_cmp ='n'"+
				  "\nand (wp_rs =1 or cur_wvalue is not null ) and is_chg_lb ='n'"+
				  "\nand mo_tpwp_id is not null and org_code =:org_code and mo_code =:mo_code  ";

		 DataRow t = new DataRowImpl();
		 t.addAll(params,new String[]{"org_code","mo_code"});
		 DataTable dts = masterDaoHelper.select(sql,t);
		  params.setObject("ds_not_cmp_lb",dts);

	      return params;
	 }
	
}
