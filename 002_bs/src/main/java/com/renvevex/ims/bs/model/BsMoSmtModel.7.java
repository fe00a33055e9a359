package com.renvevex.ims.bs.model;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.DateTimeUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Model behind "bs/bsMoSmt". It deletes MOs together with their bs_mo_smt data after checking that
 * nothing already depends on them.
 */
@DataModel(value = "bs/bsMoSmt", supportAtt = true)
public class BsMoSmtModel extends MasterDataModel {
	@Autowired
	private BsService bsService;
	
	/**
	 * 批量删除
	 */
	@ResponseBody
	@RequestMapping(value = "/delMo", method = { RequestMethod.POST }) //删除
	@MasterTransactional
	public DataRow delMo(@RequestBody final Params params) {
		// Batch delete of MOs. A row with wplan_code expands to every MO of that plan, and a row
		// without one targets its mo_code. Each MO must pass the status, packing, progress, label
		// and queue checks before it is deleted. The result holds the totals and up to four error
		// messages.
		DataRow result = new DataRowImpl();
		DataTable dsDelMo = params.getObject("dsdelmo", DataTable.class);
		List<String> dsDelFalse = new ArrayList<String>();
		int  okNum = 0;
		int ngNum = 0;
		DataTable dsDel = new DataTable();
		String aFlg  = "n";
		StringBuilder errMsg = new StringBuilder();
		DataTable tmpWplan = new DataTable();
		String aWplanCodeOrg = "";
		for(int i=0; i<dsDelMo.size(); i++) {
			DataRow dsDelMoRow = dsDelMo.get(i);
			String orgCode = dsDelMoRow.getString("org_code");
			String moCode = dsDelMoRow.getString("mo_code");
			String wplanCode;
			if (dsDelMoRow.existsAndNotEmpty("wplan_code")) {
				wplanCode = dsDelMoRow.getString("wplan_code");
			} else {
				wplanCode = "";
			}
			dsDelMoRow.getInt("bom_side");
			StringBuilder dsMoSql = new StringBuilder();
			DataTable dsMo = new DataTable();
			DataRow dsMoParam;
			if (!wplanCode.isEmpty()) { //按分配单取出执行的工单
				// Plans already loaded by an earlier row are skipped, so a plan listed on several
				// rows is checked only once.
				boolean judgeExistWplanCode = tmpWplan.stream().anyMatch(o ->
						orgCode.equals(o.getString("org_code")) && wplanCode.equals(o.getString("wplan_code")));
				if (judgeExistWplanCode) {
					continue;
				}
				aWplanCodeOrg = "";
				// Resolves the origin plan whether the given code is itself an origin or a plan
				// derived from one. When an origin is found, every MO under any plan sharing it is
				// fetched, not just those of the given plan.
				String wplanSql = "select max(wplan_code_org) wplan_code_org \n"+
								"from bs_wplan \n"+
								"where org_code = :org_code \n" +
								"and (wplan_code=:awplan_code or wplan_code_org=:awplan_code)";
				DataRow wplanParam = DataRowImpl.create();
				wplanParam.setString("org_code", orgCode);
				wplanParam.setString("awplan_code", wplanCode);
				DataRow wplanRow = masterDaoHelper.selectOne(wplanSql,wplanParam);
				if (null != wplanRow && wplanRow.existsAndNotEmpty("wplan_code_org")) {
					aWplanCodeOrg = wplanRow.getString("wplan_code_org");
				}
				if (aWplanCodeOrg.isEmpty()) {
					dsMoParam = DataRowImpl.create();
					dsMoParam.setString("org_code", orgCode);
					dsMoSql.append(" select bs_mo.*, bs_mo_smt.bom_side \n"+
									"from bs_mo \n"+
									"left join bs_mo_smt on bs_mo.org_code = bs_mo_smt.org_code and bs_mo.mo_code = bs_mo_smt.mo_code \n"+
									"where bs_mo.org_code=:org_code \n");
					dsMoSql.append(" and bs_mo.wplan_code=:wplan_code ");//按分配单取出执行的工单
					dsMoParam.setString("wplan_code", wplanCode);
					dsMo = masterDaoHelper.select(dsMoSql.toString(),dsMoParam);
				} else {
					dsMoParam = DataRowImpl.create();
					dsMoParam.setString("org_code",dsDelMoRow.getString("org_code"));
					dsMoParam.setString("awplan_code_org", aWplanCodeOrg);
					dsMoSql.append(" select bs_mo.*, bs_mo_smt.bom_side \n"+
									"from bs_mo \n"+
									"left join bs_mo_smt on bs_mo.org_code = bs_mo_smt.org_code and bs_mo.mo_code = bs_mo_smt.mo_code \n"+
									"where bs_mo.org_code=:org_code \n" +
									"and exists(select 1 from bs_wplan x where bs_mo.org_code=x.org_code and bs_mo.wplan_code=x.wplan_code and (x.wplan_code_org = :awplan_code_org or x.wplan_code = :awplan_code_org))");
					dsMo = masterDaoHelper.select(dsMoSql.toString(),dsMoParam);
				}
			}else{
				dsMoParam = DataRowImpl.create();
				dsMoParam.setString("org_code", orgCode);
				dsMoSql.append(" select bs_mo.*, bs_mo_smt.bom_side \n"+
								"from bs_mo \n"+
								"left join bs_mo_smt on bs_mo.org_code = bs_mo_smt.org_code and bs_mo.mo_code = bs_mo_smt.mo_code \n"+
								"where bs_mo.org_code=:org_code \n");//按工单取出工单
				dsMoSql.append(" and bs_mo.mo_code=:mo_code ");
				dsMoParam.setString("mo_code", dsDelMoRow.getString("mo_code"));
				dsMo = masterDaoHelper.select(dsMoSql.toString(),dsMoParam);

			}
			// Nothing found for this row counts as one failure.
			if (dsMo.isEmpty()) {
				String message = checkHelper.getColumnUndefinedMsg(dsDelMoRow, new String[]{"mo_code","org_code"});
				// ngNum counts every failure, but only the first four messages (ngNum 0 to 3
				// before the increment) go into errMsg.
				if(ngNum++ <= 3){
					if(errMsg.length() > 0){
						errMsg.append("\n");
					}
					errMsg.append(message);
				}

			} else {
				for (int j = 0; j < dsMo.size(); j++) {
					DataRow dsMoRow = dsMo.get(j);
					// MOs with include_pos 1 and is_prochk "y" cannot be deleted, whatever their
					// status.
					if(1 == dsMoRow.getInt("include_pos") && "y".equals(dsMoRow.getString("is_prochk"))){
						String message = messageHelper.getAsFormat("bs.msg.0751",
								new Object[]{ dsMoRow.getString("mo_code") });
						if(ngNum++ <= 3){
							if(errMsg.length() > 0){
								errMsg.append("\n");
							}
							errMsg.append(message);
						}
						aFlg = "y";
					} else{
						// Only mo_stat 1 may go on to the deeper checks below.
						if(1 != dsMoRow.getInt("mo_stat")) {
							String message = checkHelper.getColumnStatNotOptMsg(dsMoRow,
									"mo_code", "mo_stat");
							if(ngNum++ <= 3){
								if(errMsg.length() > 0){
									errMsg.append("\n");
								}
								errMsg.append(message);
							}
							aFlg = "y";
						}else{
							DataRow checkParam = DataRowImpl.create();
							checkParam.setString("org_code",orgCode);
							checkParam.setString("mo_code",moCode);
							try {
								bsMoCheckCancelOrDelForSmt(checkParam);
							} catch (Exception e) {
								if(ngNum++ <= 3){
									if(errMsg.length() > 0){
										errMsg.append("\n");
									}
									errMsg.append(e.getMessage());
								}
								aFlg = "y";
								continue;
							}
							//判断该工单是否已经包装作业
							String dsLpnSql = "select 1 from bs_mn_lpn where org_code=:org_code and mn_code=:mo_code";
							DataRow dsLpnParam = DataRowImpl.create();
							dsLpnParam.setString("org_code",orgCode);
							dsLpnParam.setString("mo_code",moCode);
							// Packing records (bs_mn_lpn keyed by mn_code) block deletion.
							if(masterDaoHelper.hasData(dsLpnSql,dsLpnParam)){
								String message = messageHelper.getAsFormat("bs.msg.0683",
										new Object[]{ dsMoRow.getString("mo_code") });
								if(ngNum++ <= 3){
									if(errMsg.length() > 0){
										errMsg.append("\n");
									}
									errMsg.append(message);
								}
								aFlg = "y";
								continue;
							}
							//判断工单进度是否有生产数量
							String dsQtySql = "select 1 \n"+
											"from bs_mo_prog \n"+
											"where org_code=:org_code and mo_code=:mo_code \n"+
											"and t_qty>0 \n"+
											"union all \n"+
											"select 1 \n"+
											"from bs_mo_prog_wp \n"+
											"where org_code=:org_code and mo_code=:mo_code and wp_tqty>0";
							DataRow dsQtyParam = DataRowImpl.create();
							dsQtyParam.setString("org_code",orgCode);
							dsQtyParam.setString("mo_code",moCode);
							// Any produced quantity in bs_mo_prog or bs_mo_prog_wp blocks
							// deletion.
							if(masterDaoHelper.hasData(dsQtySql,dsQtyParam)){
								String message = messageHelper.getAsFormat("bs.msg.0684",
										new Object[]{ dsMoRow.getString("mo_code") });
								if(ngNum++ <= 3){
									if(errMsg.length() > 0){
										errMsg.append("\n");
									}
									errMsg.append(message);
								}
								aFlg = "y";
								continue;
							}

							//物料标签判断该工单是否存在SFC单
							String dsLbSql = "select 1 \n"+
											"from mes_mo_lb \n"+
											"where org_code = :org_code \n"+
											"and mo_code = :mo_code";
							DataRow dsLpParam = DataRowImpl.create();
							dsLpParam.setString("org_code",orgCode);
							dsLpParam.setString("mo_code",moCode);
							if(masterDaoHelper.hasData(dsLbSql,dsLpParam)){
								String message = messageHelper.getAsFormat("bs.msg.3029",
										new Object[]{ dsMoRow.getString("mo_code") });
								if(ngNum++ <= 3){
									if(errMsg.length() > 0){
										errMsg.append("\n");
									}
									errMsg.append(message);
								}
								aFlg = "y";
								continue;
							}

							//判断该工单是否存在180天内的未过账队列记录
							String dsQueSql = "select 1 \n"+
											"from bs_queue \n"+
											"where org_code = :org_code \n"+
											"and mo_code = :mo_code \n"+
											"and trx_post='n' \n"+
											"and is_del='n' \n"+
											"and trx_date >= :date ";
							DataRow dsQueParam = DataRowImpl.create();
							dsQueParam.setString("org_code",dsMoRow.getString("org_code"));
							dsQueParam.setString("mo_code",dsMoRow.getString("mo_code"));
							// Only unposted queue records from the last 180 days of server time
							// block deletion. Older ones are ignored.
							dsQueParam.setDate("date",DateTimeUtils.addDays(masterDaoHelper.getServerDateTime(), -180));// 距离当前时间超过180天 不判断
							if(masterDaoHelper.hasData(dsQueSql,dsQueParam)){
								String message = messageHelper.getAsFormat("bs.msg.0752",
										new Object[]{ dsMoRow.getString("mo_code") });
								if(ngNum++ <= 3){
									if(errMsg.length() > 0){
										errMsg.append("\n");
									}
									errMsg.append(message);
								}
								aFlg = "y";
								continue;
							}
						}
						// An MO is queued for deletion only while no failure has set aFlg to "y".
						if("n".equals(aFlg)){
							DataRowImpl dsDelRow = new DataRowImpl();
							dsDelRow.setString("org_code",dsMoRow.getString("org_code"));
							dsDelRow.setString("wplan_code",dsMoRow.getString("wplan_code"));
							dsDelRow.setString("mo_code",dsMoRow.getString("mo_code"));
							dsDelRow.setString("is_complex_mo",dsMoRow.getString("is_complex_mo"));
							dsDelRow.setInt("mo_stat",dsMoRow.getInt("mo_stat"));
							dsDelRow.setString("is_tf_lock",dsMoRow.getString("is_tf_lock"));
							dsDelRow.setString("is_prochk",dsMoRow.getString("is_prochk"));
							dsDel.add(dsDelRow);
						}

					}
				}
				// Records the plans just fetched, which the check above uses to skip repeats.
				if(!wplanCode.isEmpty()){  //保留临时一次取得的单号，避免每次取得工单信息
					List<String> wplanCodeList = dsMo.stream()
							.map(o -> o.getString("wplan_code")).distinct()
							.collect(Collectors.toList());
					wplanCodeList.forEach(wplanCodeItem->{
						DataRowImpl tempWplanParam = new DataRowImpl();
						tempWplanParam.setString("org_code",orgCode);
						tempWplanParam.setString("wplan_code",wplanCodeItem);
						tmpWplan.add(tempWplanParam);
					});
				}

				//分配单中有工单不可删除时，该分配单取出的工单都不删除
				if("y".equals(aFlg) && !wplanCode.isEmpty()){
					List<String> moList = new ArrayList<String>(16);
					dsMo.forEach(moItem ->moList.add(dsDelMoRow.getString("org_code")+moItem.getString("mo_code")));
					if(!moList.isEmpty()){
						List<DataRowImpl> dsDelList = dsDel.stream().filter(o -> !moList.contains(o.getString("org_code")+o.getString("mo_code"))).collect(Collectors.toList());
						dsDel.clear();
						dsDel.addRows(dsDelList);
					}
				}
			}
		}

		if(dsDel.isEmpty()){
			String message = "";
			if(ngNum == 0) {
				message = messageHelper.getAsFormat("common.ui.batch.operator.msg",
						new Object[]{ dsDelMo.size(),dsDelMo.size()-ngNum,ngNum} );
			}else{
				// With errors and nothing left to delete, the whole batch is reported as failed.
				// For example, 5 rows with 2 errors report 0 successes and 5 errors.
				ngNum = dsDelMo.size();
				message = messageHelper.getAsFormat("common.ui.batch.operator.error.msg",
						new Object[]{ dsDelMo.size(),dsDelMo.size()-ngNum,ngNum} ) +"\n"+ errMsg.toString();
			}
			result.setString("result_message",message);
			result.setInt("total_count",dsDelMo.size());
			result.setInt("total_success_count" ,dsDelMo.size()-ngNum);
			result.setInt("total_error_count",ngNum);
			return result;
		}

		// Delete in groups of rows that share org_code and wplan_code, starting from the last row.
		// Each pass removes its whole group, so the loop ends once every group is done. Rows with
		// an empty wplan_code form one group per org.
		while(dsDel.isNotEmpty()){
			int  dsDelSize = dsDel.size();
			DataRow dsDelRow = dsDel.get(dsDelSize-1);
			String  orgCode = dsDelRow.getString("org_code");
			String  wplanCode = dsDelRow.getString("wplan_code");
			DataTable dsSubDel = new DataTable();
			List<DataRowImpl> dsSubDelList = dsDel.stream().filter(o -> wplanCode.equals(o.getString("wplan_code")) && orgCode.equals(o.getString("org_code"))).collect(Collectors.toList());
			dsSubDel.addRows(dsSubDelList);
			for(int j = 0; j<dsSubDel.size(); j++){
				DataRow dsSubDelRow = dsSubDel.get(j);
				bsService.bsInnerDelMo(dsSubDelRow);
				if(wplanCode.isEmpty()){
					okNum++;
				}
			}
			if(!wplanCode.isEmpty()){
				okNum = okNum + dsSubDel.size();
			}
			List<DataRowImpl> newDsDel = dsDel.stream().filter(o -> !(orgCode.equals(o.getString("org_code")) && wplanCode.equals(o.getString("wplan_code")))).collect(Collectors.toList());
			dsDel.clear();
			dsDel.addRows(newDsDel);
		}

		String message = "";
		if(ngNum == 0) {
			message = messageHelper.getAsFormat("common.ui.batch.operator.msg",
					new Object[]{ dsDelMo.size(),dsDelMo.size()-ngNum,ngNum} );
		}else{
			message = messageHelper.getAsFormat("common.ui.batch.operator.error.msg",
					new Object[]{ dsDelMo.size(),dsDelMo.size()-ngNum,ngNum} ) + "\n"+ errMsg.toString();
		}
		result.setString("result_message",message);
		result.setInt("total_count",dsDelMo.size());
		result.setInt("total_success_count" ,dsDelMo.size()-ngNum);
		result.setInt("total_error_count",ngNum);
		return result;
	}

	//工单本身删除判断
	private DataRow bsMoCheckCancelOrDelForSmt(DataRow param) {
		// Created per call because SimpleDateFormat is not thread-safe.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String  orgCode  = param.getString("org_code");
		String moCode = param.getString("mo_code");
		DataTable dsTf = new DataTable();
		DataRow moParams = DataRowImpl.create();
		moParams.setString("model_code","bs_mo");
		moParams.setLong("check_type",1L);
		moParams.setString("org_code",orgCode);
		moParams.setString("mo_code", moCode);
		DataRow dsMo = checkHelper.checkData(moParams);
		//检测数据，如果取消标识为y，报错
		if ("y".equals(dsMo.getString("is_cancel"))) {
			String canCelDate = format.format(dsMo.getDate("cancel_date"));
			throw new BusinessException(messageHelper.getAsFormat("bs.msg.0514",
					new Object[]{ dsMo.getString("mo_code"),
							dsMo.getString("cancel_user"),
							canCelDate,
							dsMo.getString("cancel_cause")
					}));
		}

		if ("y".equals(dsMo.getString("is_over"))) {
			throw new BusinessException(messageHelper.getAsFormat("bs.msg.0723",
					new Object[]{
							dsMo.getString("mo_code")
					}));
		}
		// Only mo_stat 1 or 5 passes here.
		if (1 != dsMo.getInt("mo_stat") &&
				5 != dsMo.getInt("mo_stat")) {
			throw new BusinessException(checkHelper.getColumnStatNotOptMsg(dsMo,
					"mo_code", "mo_stat"));
		}
        // Open transfers (tf_stat 1) where this MO is the target, or is the source with a
        // non-empty target. A null or '' mo_code_t is mapped to '-' so the source branch leaves it
        // out.
        String dsTfSql = "select tf_code,mo_code,mo_code_t \n" +
						"from bs_mo_tf \n" +
						"where org_code=:org_code and tf_stat=1 \n" +
						"and (mo_code_t=:mo_code or mo_code=:mo_code and (case when mo_code_t is null or mo_code_t='' then N'-' else mo_code_t end <>N'-'))";
		DataRow dsTfParam = DataRowImpl.create();
		dsTfParam.setString("org_code",orgCode);
		dsTfParam.setString("mo_code",moCode);
		dsTf = masterDaoHelper.select(dsTfSql, dsTfParam);
		if (dsTf.isEmpty()) {  //工单转移单
			return dsMo;
		}
		// The MO is the source of an open transfer.
		List<DataRowImpl> dsTfMoList = dsTf.stream().filter(o -> dsMo.getString("mo_code").equals(o.getString("mo_code"))).collect(Collectors.toList());
		if (dsTfMoList.size() >0) {
			String message = messageHelper.getAsFormat("bs.msg.0697",
					new Object[]{ dsMo.getString("mo_code") });
			throw new BusinessException(message);
		}
		// The MO is the target of an open transfer. The message names the source MO of the first
		// such transfer.
		List<DataRowImpl> dsTfMoTlist = dsTf.stream().filter(o -> dsMo.getString("mo_code").equals(o.getString("mo_code_t"))).collect(Collectors.toList());
		if (dsTfMoTlist.size() >0) {
			String message = messageHelper.getAsFormat("bs.msg.0698",
					new Object[]{ dsMo.getString("mo_code"),dsTfMoTlist.get(0).getString("mo_code") });
			throw new BusinessException(message);
		}
		return dsMo;
	}
}
