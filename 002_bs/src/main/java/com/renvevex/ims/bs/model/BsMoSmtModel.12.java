package com.renvevex.ims.bs.model;

import com.renvevex.ims.bs.service.BsPhasePrmService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsLogDto;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.fa.core.assertion.BusinessAssertion;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Batch lock and unlock of work-order stock on bs_mo_sched, plus helpers that decide which
 * bom_side a plan or work order may take.
 */
@DataModel(value = "bs/bsMoSmt", supportAtt = true)
public class BsMoSmtModel extends MasterDataModel {
    @Autowired
    private BsService bsService;
    /**
     * 阶段参数服务
     */
    @Autowired
    private BsPhasePrmService bsPhasePrmService;

	/**
	 * 工单锁库
	 */
	@ResponseBody
	@RequestMapping(value = "/moCalIsLockstock", method = {RequestMethod.POST})
	public DataRow moCalIsLockstock(@RequestBody Params params) {
		DataRow result = new DataRowImpl();
		SimpleDateFormat sp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		DataTable dsMo = params.getObject("bs_mo_table", DataTable.class);
		StringBuilder errMsg = new StringBuilder();
		int totalCount = dsMo.getRows().size();
		int okNum = 0;
		int ngNum = 0;
		for (int i = 0; i < dsMo.getRows().size(); i++) {
			DataRow dsMoRow = dsMo.getRows().get(i);
			String orgCode = dsMoRow.getString("org_code");
			String moCode = dsMoRow.getString("mo_code");
			//检查mo
			DataRow moParam = DataRowImpl.create();
			moParam.setString("model_code", "bs_mo");
			moParam.setLong("check_type", 1L);
			moParam.setString("org_code", orgCode);
			moParam.setString("mo_code", moCode);
			// This lookup sits outside the try, so if it throws, the whole request ends instead of
			// that row counting as one failure.
			DataRow moRow = checkHelper.checkData(moParam);

			int moStat = moRow.getInt("mo_stat");
			String isCancel = moRow.getString("is_cancel");
			String isOver = moRow.getString("is_over");

			try {
				//检查mo_sched
				DataRow moSchedParam = DataRowImpl.create();
				moSchedParam.setString("model_code", "bs_mo_sched");
				moSchedParam.setLong("check_type", 1L);
				moSchedParam.setString("org_code", orgCode);
				moSchedParam.setString("mo_code", moCode);
				DataRow moSchedRow = checkHelper.checkData(moSchedParam);

				String isSlock = moSchedRow.getString("is_slock");
				String slockUser = moSchedRow.getString("slock_user");
				String slockDate = "";
				if(moSchedRow.existsAndNotEmpty("slock_date")) {
				    // slock_date goes into the message only when present; otherwise the message
				    // gets an empty string in that slot.
				    slockDate = sp.format(moSchedRow.getDate("slock_date"));
                }
				// The lock check runs before the status, cancel and finish checks, so an already
				// locked row reports who locked it and when, not its state.
				if ("y".equals(isSlock)) {
					DataRow imsUserParam = DataRowImpl.create();
					imsUserParam.setString("model_code", "ims_user");
					imsUserParam.setLong("check_type", 1L);
					imsUserParam.setString("user_code", slockUser);
					DataRow userInfo = checkHelper.checkData(imsUserParam);
					String slockName = userInfo.getString("user_name");
					throw new BusinessException(messageHelper.getAsFormat("bs.msg.0721", new Object[]{moCode, slockUser, slockName, slockDate}));
				}

				//检查工单状态
				boolean judeStat = 4 == moStat || 2 == moStat || 3 == moStat;
				if (judeStat) {
					throw new BusinessException(checkHelper.getColumnStatNotOptMsg(moRow, "mo_code", "mo_stat"));
				}

				//检查是否取消
				boolean judeCancel = "y".equals(isCancel);
				if (judeCancel) {
					throw new BusinessException(messageHelper.getAsFormat("bs.msg.0722", new Object[]{moCode}));
				}

				//检查是否结束
				boolean judeOver = "y".equals(isOver);
				if (judeOver) {
					throw new BusinessException(messageHelper.getAsFormat("bs.msg.0723", new Object[]{moCode}));
				}

				//修改mo_sched
				DataRow moSchedUpdateParam = DataRowImpl.create();
				moSchedUpdateParam.setObject("is_slock", "y");
				// The lock is stamped with the current request user and the server clock, not the
				// client's time.
				moSchedUpdateParam.setObject("slock_user", requestHelper.getUser().getUserCode());
				moSchedUpdateParam.setObject("slock_date", masterDaoHelper.getServerDateTime());
				moSchedUpdateParam.setObject("old_org_code", orgCode);
				moSchedUpdateParam.setObject("old_mo_code", moCode);
				// The old_ values carry the bs_mo_sched state as it was read above, next to the
				// new values.
				moSchedUpdateParam.setObject("old_is_slock", moSchedRow.getObject("is_slock"));
				moSchedUpdateParam.setObject("old_slock_user", moSchedRow.getObject("slock_user"));
				moSchedUpdateParam.setObject("old_slock_date", moSchedRow.getObject("slock_date"));
				masterDaoHelper.updateTable("bs_mo_sched", moSchedUpdateParam);

				BsLogDto bsLogDto = new BsLogDto();
				bsLogDto.getBody().setString("org_code", orgCode);
				bsLogDto.getBody().setString("evt_code", "EVT_BS00032");
				bsLogDto.getBody().setString("doc_code", moCode);
				bsLogDto.getBody().setString("remark", dsMoRow.getString("remark"));
				bsLogDto.getBody().setInt("doc_src_type", 3);
				// The log detail holds the same field set passed to updateTable, old_ values
				// included.
				bsLogDto.add("bs_mo_shced").addAll(moSchedUpdateParam);
				bsService.insertBsDocLog(bsLogDto);

				insertLog(moSchedRow, moSchedUpdateParam, "m");
				okNum++;
			} catch (Exception ex) {
				// ngNum is tested before it is incremented, so failures 0 to 3 pass: only the
				// first four messages are kept, but every failure is counted.
				if (ngNum++ <= 3) {
					if (errMsg.length() > 0) {
						errMsg.append("\n");
					}
					errMsg.append(ex.getMessage());
				}
			}
		}
		String message = "";
		// The success count is totalCount minus failures. For example, 10 rows with 3 failures
		// report 10, 7, 3, with up to four error lines appended.
		if (ngNum == 0) {
			message = messageHelper.getAsFormat("common.ui.batch.operator.msg", new Object[]{totalCount, totalCount - ngNum, ngNum});
		} else {
			message = messageHelper.getAsFormat("common.ui.batch.operator.error.msg", new Object[]{totalCount, totalCount - ngNum, ngNum}) + "\n" + errMsg;
		}
		result.setString("result_message", message);
		result.setInt("total_count", totalCount);
		result.setInt("total_success_count", totalCount - ngNum);
		result.setInt("total_error_count", ngNum);
		return result;
	}

	/**
	 * 工单锁库取消
	 */
	@ResponseBody
	@RequestMapping(value = "/moCalIsLockstockCancl", method = {RequestMethod.POST})
	public DataRow moCalIsLockstockCancl(@RequestBody Params params) {
		DataRow result = new DataRowImpl();
		DataTable dsMo = params.getObject("bs_mo_table", DataTable.class);
		StringBuilder errMsg = new StringBuilder();
		int totalCount = dsMo.getRows().size();
		int okNum = 0;
		int ngNum = 0;
		for (int i = 0; i < dsMo.size(); i++) {
			DataRow dsMoRow = dsMo.get(i);
			String orgCode = dsMoRow.getString("org_code");
			String moCode = dsMoRow.getString("mo_code");
			//检查mo
			DataRow moParam = DataRowImpl.create();
			moParam.setString("model_code", "bs_mo");
			moParam.setLong("check_type", 1L);
			moParam.setString("org_code", orgCode);
			moParam.setString("mo_code", moCode);
			DataRow moRow = checkHelper.checkData(moParam);

			int moStat = moRow.getInt("mo_stat");
			String isCancel = moRow.getString("is_cancel");
			String isOver = moRow.getString("is_over");

			try {
				//检查mo_sched
				DataRow moSchedParam = DataRowImpl.create();
				moSchedParam.setString("model_code", "bs_mo_sched");
				moSchedParam.setLong("check_type", 1L);
				moSchedParam.setString("org_code", orgCode);
				moSchedParam.setString("mo_code", moCode);
				DataRow moSchedRow = checkHelper.checkData(moSchedParam);

				String isSlock = moSchedRow.getString("is_slock");
				moSchedRow.getString("slock_user");
				moSchedRow.getDate("slock_date");
				// Only an is_slock of exactly "n" is rejected here; any other value, empty
				// included, goes on to be unlocked.
				if ("n".equals(isSlock)) {
					throw new BusinessException(messageHelper.getAsFormat("bs.msg.0724", new Object[]{moCode}));
				}

				//检查工单状态
				boolean judeStat = 4 == moStat || 2 == moStat || 3 == moStat;
				if (judeStat) {
					throw new BusinessException(checkHelper.getColumnStatNotOptMsg(moRow, "mo_code", "mo_stat"));
				}

				//检查是否取消
				boolean judeCancel = "y".equals(isCancel);
				if (judeCancel) {
					throw new BusinessException(messageHelper.getAsFormat("bs.msg.0722", new Object[]{moCode}));
				}

				//检查是否结束
				boolean judeOver = "y".equals(isOver);
				if (judeOver) {
					throw new BusinessException(messageHelper.getAsFormat("bs.msg.0723", new Object[]{moCode}));
				}

				//修改mo_sched
				DataRow moSchedUpdateParam = DataRowImpl.create();
				// Unlocking clears slock_user and slock_date to null along with setting is_slock
				// to "n".
				moSchedUpdateParam.setObject("is_slock", "n");
				moSchedUpdateParam.setObject("slock_user", null);
				moSchedUpdateParam.setObject("slock_date", null);
				moSchedUpdateParam.setObject("old_org_code", orgCode);
				moSchedUpdateParam.setObject("old_mo_code", moCode);
				moSchedUpdateParam.setObject("old_is_slock", moSchedRow.getObject("is_slock"));
				moSchedUpdateParam.setObject("old_slock_user", moSchedRow.getObject("slock_user"));
				moSchedUpdateParam.setObject("old_slock_date", moSchedRow.getObject("slock_date"));
				masterDaoHelper.updateTable("bs_mo_sched", moSchedUpdateParam);

				BsLogDto bsLogDto = new BsLogDto();
				bsLogDto.getBody().setString("org_code", orgCode);
				bsLogDto.getBody().setString("evt_code", "EVT_BS00033");
				bsLogDto.getBody().setString("doc_code", moCode);
				// Unlike the lock event, this log body carries no remark.
				bsLogDto.getBody().setInt("doc_src_type", 3);
				bsLogDto.add("bs_mo_shced").addAll(moSchedUpdateParam);
				bsService.insertBsDocLog(bsLogDto);

				insertLog(moSchedRow, moSchedUpdateParam, "m");
				okNum++;
			} catch (Exception ex) {
				// As in the lock endpoint, at most four error messages are appended, while ngNum
				// counts every failure.
				if (ngNum++ <= 3) {
					if (errMsg.length() > 0) {
						errMsg.append("\n");
					}
					errMsg.append(ex.getMessage());
				}
			}
		}
		String message = "";
		if (ngNum == 0) {
			message = messageHelper.getAsFormat("common.ui.batch.operator.msg", new Object[]{totalCount, totalCount - ngNum, ngNum});
		} else {
			message = messageHelper.getAsFormat("common.ui.batch.operator.error.msg", new Object[]{totalCount, totalCount - ngNum, ngNum}) + "\n" + errMsg;
		}
		result.setString("result_message", message);
		result.setInt("total_count", totalCount);
		result.setInt("total_success_count", totalCount - ngNum);
		result.setInt("total_error_count", ngNum);
		return result;
	}

    /**
     * 选择Mo后获取第一个面
     */
    @ResponseBody
    @RequestMapping(value = "/getMoBomSide", method = {RequestMethod.POST})
    public DataRow getMoBomSide(@RequestBody Params params) {
        DataRow result = new DataRowImpl();
        checkHelper.checkParams(params, "org_code", 3L);
        checkHelper.checkParams(params, "wplan_code", 3L);
        String orgCode = params.getString("org_code");
        String wplanCode = params.getString("wplan_code");
        //检验bs_wplan
        DataRow wplanParams = DataRowImpl.create();
        wplanParams.setString("model_code", "bs_wplan");
        wplanParams.setLong("check_type", 1L);
        wplanParams.setString("org_code", orgCode);
        wplanParams.setString("wplan_code", wplanCode);
        DataRow wplanRow = checkHelper.checkData(wplanParams);
        //TOP_BOT
        boolean judeTopBot = 1 == wplanRow.getInt("first_bom_side") && 0 == wplanRow.getInt("wplan_stat");
        if (judeTopBot) {
            result.setInt("bom_side", 1);
        }
        //BOT_TOP
        boolean judeBotTop = 2 == wplanRow.getInt("first_bom_side") && 0 == wplanRow.getInt("wplan_stat");
        if (judeBotTop) {
            result.setInt("bom_side", 2);
        }
        return result;
    }

    /**
     * 验证Wplan中bomSide是否与mo中bomSide匹配
     */
    private DataRow checkWplanSmtBomSide(Params params) {
        DataRow result = new DataRowImpl();
        checkHelper.checkParams(params, "org_code", 3L);
        checkHelper.checkParams(params, "wplan_code", 3L);
        String orgCode = params.getString("org_code");
        String wplanCode = params.getString("wplan_code");
        int bomSide = params.getInt("bom_side");
        String moSql = "select org_code, mo_code \n" +
                "from bs_mo \n" +
                "where org_code = :org_code and wplan_code = :wplan_code ";
        DataRow moParam = DataRowImpl.create();
        moParam.setString("org_code", orgCode);
        moParam.setString("wplan_code", wplanCode);
        DataTable moTable = masterDaoHelper.select(moSql, moParam);
        String errorMsg = "";

        // With no work orders on the plan, the loop does nothing and the result is pass = "y".
        for (int i = 0; i < moTable.size(); i++) {
            DataRow moRow = moTable.get(i);
            //校验mo_smt
            DataRow moSmtParams = DataRowImpl.create();
            moSmtParams.setString("model_code", "bs_mo_smt");
            moSmtParams.setLong("check_type", 1L);
            moSmtParams.setString("org_code", moRow.getString("org_code"));
            moSmtParams.setString("mo_code", moRow.getString("mo_code"));
            DataRow moSmtRow = checkHelper.checkData(moSmtParams);
            int smtBomSide = moSmtRow.getInt("bom_side");
            //判断传入bomSide与mo中bomSide相等
            boolean bomSideJude = smtBomSide == bomSide;
            if (bomSideJude) {
                throw new BusinessException(messageHelper
                        .getAsFormat("bs.msg.0754", new Object[]{wplanCode, columnMapHelper.getColumnValueName("bom_side", smtBomSide)}));
            }

            //判断0与1or2
            boolean paramBomSideOverAll = 0 == bomSide && (1 == smtBomSide || 2 == smtBomSide);
            if (paramBomSideOverAll) {
                throw new BusinessException(messageHelper
                        .getAsFormat("bs.msg.0754", new Object[]{wplanCode, columnMapHelper.getColumnValueName("bom_side", smtBomSide)}));
            }

            //判断1or2与0
            boolean moSmtBomSideOverAll = 0 == smtBomSide && (1 == bomSide || 2 == bomSide);
            if (moSmtBomSideOverAll) {
                throw new BusinessException(messageHelper
                        .getAsFormat("bs.msg.0754", new Object[]{wplanCode, columnMapHelper.getColumnValueName("bom_side", smtBomSide)}));
            }
        }
        result.setString("pass", "y");
        return result;
    }

    /**
     * Returns the side opposite to the first matched work order's bom_side: 1 gives 2, any other
     * value gives 1. With no work orders, not is "y" and bom_side is 0.
     */
    private DataRow judeWplanHaveData(Params params) {
        DataRow result = new DataRowImpl();
        String moSql = "select bs_mo.*, bs_mo_smt.bom_side \n" +
                "from bs_mo \n" +
                "left join bs_mo_smt on bs_mo_smt.org_code = bs_mo.org_code and bs_mo_smt.mo_code = bs_mo.mo_code \n" +
                "where bs_mo.org_code = :org_code \n" +
                "and bs_mo.wplan_code = :wplan_code";
        // The same query runs twice, once to test for rows and once to fetch them; only the first
        // row's bom_side is used.
        if (masterDaoHelper.hasData(moSql, params)) {
            result.setString("not", "n");
            DataTable moTable = masterDaoHelper.select(moSql, params);
            int bomSide = moTable.get(0).getInt("bom_side");
            if (1 == bomSide) {
                result.setInt("bom_side", 2);
            } else {
                result.setInt("bom_side", 1);
            }
        } else {
            result.setString("not", "y");
            result.setInt("bom_side", 0);
        }
        return result;
    }

    /**
     * log_data receives the update field set; doc_code is read from dataRow's mo_code.
     */
    public void insertLog(DataRow dataRow, DataRow updateParams, String logType) {
        DataRow logParams = new DataRowImpl();
        logParams.setString("log_type", logType);
        logParams.setObject("log_data", updateParams);
        logParams.setString("doc_code", CoreUtils.getColumnValue(dataRow, "mo_code"));
        masterDaoHelper.insertImsLog(logParams);
    }

    /**
     * 判断工单BOM是否有PCB并且为0
     */
    private void checkMnMtrlIsPcbOrIsPcbTnQtyIsZore(DataRow row) {
        DataTable bsMnMtrl = row.getObject("bs_mn_mtrl", DataTable.class);
        if (bsMnMtrl.isEmpty()) {
            return;
        }
        int mespp0009 = bsPhasePrmService.getInt(row.getString("org_code"), row.getString("phase_code"), "mespp0009", true);
        DataTable isPcbMtrlTable = new DataTable();
        String mtrlSql = "select org_code, \n" +
                "mtrl_code, \n" +
                "mtrl_spcl, \n" +
                "is_valid \n" +
                "from bs_mtrl \n" +
                "where org_code = :org_code \n" +
                "and mtrl_code in (:mtrl_code_list)";
        DataTable dsMtrl = new DataTable();
        DataRow mtrlParam = DataRowImpl.create();
        // Every material is looked up under the first line's org_code.
        mtrlParam.setString("org_code", bsMnMtrl.get(0).getString("org_code"));
        List<String> mtrlCodeList = bsMnMtrl.stream().map(o -> o.getString("mtrl_code")).distinct().collect(Collectors.toList());
        if (!mtrlCodeList.isEmpty()) {
            // Distinct codes are queried in batches from BsUtils.splitList with size 500. If each
            // batch holds 500, 1200 codes take three queries.
            List<List<String>> mtrlCodeListForLoop = BsUtils.splitList(mtrlCodeList, 500);
            for (List<String> mtrlCodeListGroup : mtrlCodeListForLoop) {
                mtrlParam.setObject("mtrl_code_list", mtrlCodeListGroup);
                DataTable mtrlGroup = masterDaoHelper.select(mtrlSql, mtrlParam);
                dsMtrl.addRows(mtrlGroup.getRows());
            }
        }

        for (int i = 0; i < bsMnMtrl.size(); i++) {
            DataRow mnMtrlRow = bsMnMtrl.get(i);
            //Mn mtrl不为空 @物料档
            if(dsMtrl.stream().noneMatch(o -> mnMtrlRow.getString("mtrl_code").equals(o.getString("mtrl_code")))){
                throw new BusinessException(checkHelper.getColumnUndefinedMsg(mnMtrlRow, "mtrl_code", "org_code"));
            }
            DataRow mtrl = dsMtrl.stream().filter(o -> mnMtrlRow.getString("mtrl_code").equals(o.getString("mtrl_code"))).collect(Collectors.toList()).get(0);
            //Is_valid=y
            boolean isValid = "y".equals(mtrl.getString("is_valid"));
            BusinessAssertion.isTrue(isValid, checkHelper.getColumnNotEnableMsg(mtrl, "mtrl_code", "org_code"));
            //过滤PCB
            if (4 == mtrl.getInt("mtrl_spcl")) {
                isPcbMtrlTable.add((DataRowImpl) mnMtrlRow);
            }
        }
        // isPcb is true when no line has mtrl_spcl 4.
        boolean isPcb = isPcbMtrlTable.isEmpty();
        boolean tnQtyIsZore = false;
        if (isPcbMtrlTable.isNotEmpty()) {
            //根据main_code分组
            Map<String, List<DataRowImpl>> mainCodeList = isPcbMtrlTable.stream().collect(Collectors.groupingBy(o -> o.getString("main_code")));
            Set<String> mainCodeKey = mainCodeList.keySet();
            for (String mainCode : mainCodeKey) {
                List<DataRowImpl> bsMnMtrlList = mainCodeList.get(mainCode);
                //判断主对象tn_qty为0
                boolean mainCodeTnQtyEqZore = bsMnMtrlList.stream().filter(o -> "y".equals(o.getString("is_main"))).allMatch(o -> NumberUtils.equal(o.getNumeric("tn_qty"), BigDecimal.ZERO));
                //判断替换对象tn_qty为0
                boolean mtrlCodeTnQtyEqZore = bsMnMtrlList.stream().filter(o -> "n".equals(o.getString("is_main"))).allMatch(o -> NumberUtils.equal(o.getNumeric("tn_qty"), BigDecimal.ZERO));
                // One all-zero group is enough to set tnQtyIsZore; the remaining groups cannot
                // reset it.
                if (mainCodeTnQtyEqZore && mtrlCodeTnQtyEqZore) {
                    tnQtyIsZore = true;
                }
            }
        }
        boolean judge = 0 == mespp0009 && (isPcb || tnQtyIsZore);
        if(judge){
            throw new BusinessException(messageHelper.getAsFormat("bs.msg.0791"));
        }
    }

    /**
     * 校验仓库档
     */
    private DataRow checkStoreCode(Params params) {
        return bsService.checkStoreCode(params);
    }

}
