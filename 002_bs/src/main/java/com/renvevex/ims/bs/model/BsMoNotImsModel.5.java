package com.renvevex.ims.bs.model;
import com.renvevex.ims.bs.service.BsPhasePrmService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsLogDto;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Endpoints that complete or cancel an mo. Each action updates bs_mo, writes its own rows and adds
 * a bs_doc_log entry.
 */
@DataModel(value = "bs/bsMoNotIms", supportAtt = true)
public class BsMoNotImsModel extends MasterDataModel {

    @Autowired
    private BsService bsService;
    @Autowired
    private BsPhasePrmService bsPhasePrmService;

    /* create bs_MO_Prog */
	private DataRow bsCompleteMo(Params params) {
        // Created per call because SimpleDateFormat is not thread-safe. It only formats
        // cancel_date for the error message.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        // 检查数据合法性
        DataRow moParams = DataRowImpl.create();
        moParams.setString("model_code", "bs_mo");
        moParams.setLong("check_type", 1);
        moParams.setString("org_code", params.getString("org_code"));
        moParams.setString("mo_code", params.getString("mo_code"));
        // The mo row read here supplies the phase, status and planned quantity for every check
        // that follows.
        DataRow dsMo = checkHelper.checkData(moParams);

        // phase parameter mesp0089 = 1: the mo must have no unreceived lpn
        int mesp0089value = bsPhasePrmService.getInt(dsMo.getString("org_code"), dsMo.getString("phase_code"), "mesp0089", true);

        // With mesp0089 set to 1 and rcv_type 1 or 2, any unreceived lpn of this mo blocks
        // completion.
        boolean judge = (1 == mesp0089value) && (1 == dsMo.getInt("rcv_type") || 2 == dsMo.getInt("rcv_type"));
        if (judge) {
            DataRow temp = new DataRowImpl();
            temp.setObject("org_code", dsMo.getObject("org_code"));
            temp.setObject("mn_code", dsMo.getObject("mo_code"));
            String sql = "select global_id,is_rcv from bs_mn_lpn where org_code = :org_code and mn_code =:mn_code and mn_src_type = 1 and is_rcv = 'n' ";
            if (masterDaoHelper.hasData(sql, temp)) {
                throw new BusinessException(messageHelper.getAsFormat("bs.msg.2397", new Object[]{dsMo.getString("mo_code")}));
            }
        }
        // a cancelled mo cannot be completed
        if ("y".equals(dsMo.getString("is_cancel"))) {
        	// The cancellation details are put into the message so the user sees who cancelled the
        	// mo, when and why.
        	String canCelDate = format.format(dsMo.getDate("cancel_date"));
            throw new BusinessException(messageHelper.getAsFormat("bs.msg.0514"
            		, new Object[]{dsMo.getString("mo_code"), dsMo.getString("cancel_user")
            				, canCelDate, dsMo.getString("cancel_cause")}));
        }

        //若is_over值为y,提示：数据；已经关闭’，不能进行此操作
        if ("y".equals(dsMo.getString("is_over"))) {
            String paramMoCode = messageHelper.get("column.mo_code");
            String paramIsOver = messageHelper.get("column.is_over");
            String moCode = dsMo.getString("mo_code");
            String isOver = dsMo.getString("is_over");
            String value = columnMapHelper.getColumnValueName("is_over", isOver);
            String message = messageHelper.getAsFormat("common.column.stat.not.opt", new Object[]{paramMoCode, moCode, paramIsOver, value});
            throw new BusinessException(message);
        }

        // check the mo_stat
        if (4 == dsMo.getInt("mo_stat")) {
            String paramMoCode = messageHelper.get("column.mo_code");
            String moCode = dsMo.getString("mo_code");
            String paramMoStat = messageHelper.get("column.mo_stat");
            int moStat = dsMo.getInt("mo_stat");
            String value = columnMapHelper.getColumnValueName("mo_stat", moStat);
            String message = messageHelper.getAsFormat("common.column.stat.not.opt", new Object[]{paramMoCode, moCode, paramMoStat, value});
            throw new BusinessException(message);
        }

        // 超产校验
        // 获取mo 已经生产数量
        BigDecimal tQtys = BigDecimal.ZERO;
        String tQtySql = "select sum(t_qty) t_qty_s \n"
                + "from bs_mo_prog \n"
                + "where org_code=:org_code \n"
                + "and mo_code=:mo_code";
        // The sum must be read before this completion's bs_mo_prog row is inserted below, or the
        // new t_qty would be counted twice in aQty.
        DataRow tQtysRow = masterDaoHelper.selectOne(tQtySql, params);
        tQtys = tQtysRow.getNumeric("t_qty_s");

        // store the over_out_qty (aqty)
        BigDecimal aQty = NumberUtils.subtract(NumberUtils.add(params.getNumeric("t_qty"), tQtys), dsMo.getNumeric("p_qty"));
        // 超产率
        BigDecimal tmpNum = NumberUtils
                .multiply(NumberUtils.divide(aQty, dsMo.getNumeric("p_qty")), 100)
                .abs();

        // if aQty>0:超产
        // 1 检查/All Not Allow :禁止超产
        if (NumberUtils.greater(aQty, BigDecimal.ZERO)) {
            // mesp0097 selects the overproduction rule: 1 forbids any surplus, 2 caps it by
            // quantity, 3 by rate, 4 by the larger of the two. Other values let any surplus pass.
            // Both limits are read whatever the mode.
            int mesp0097Value = bsPhasePrmService.getInt(params.getString("org_code"), dsMo.getString("phase_code"), "mesp0097", true);

            if (1 == mesp0097Value) {
                throw new BusinessException(messageHelper.getAsFormat("bs.msg.0515",
                        new Object[]{dsMo.getString("mo_code"),
                                params.getNumeric("t_qty"),
                                NumberUtils.subtract(dsMo.getNumeric("p_qty"), tQtys)}));
            }

            // 2 检查/By Qty :按数量检查超产限制
            BigDecimal mesp0098Value = bsPhasePrmService.getNumeric(params.getString("org_code"), dsMo.getString("phase_code"), "mesp0098", true);

            boolean mesp0098Flag = (2 == mesp0097Value && NumberUtils.greater(aQty, mesp0098Value));
            if (mesp0098Flag) {
                throw new BusinessException(messageHelper.getAsFormat("bs.msg.0516", new Object[]{params.getString("mo_code"), params.getNumeric("t_qty"), aQty, mesp0098Value}));
            }
            // 3 检查/By Rate:按比例检查超产限制
            int mesp0099Value = bsPhasePrmService.getInt(params.getString("org_code"), dsMo.getString("phase_code"), "mesp0099", true);
            BigDecimal compareNum = NumberUtils.multiply(dsMo.getNumeric("p_qty"), new BigDecimal(mesp0099Value));
            // The rate limit as a quantity: p_qty * mesp0099 / 100. Multiplying by one leaves it
            // unchanged. Example: p_qty 200 at 10 percent gives 20.
            BigDecimal compareNumNext = NumberUtils.divide(NumberUtils.multiply(compareNum, BigDecimal.ONE), new BigDecimal(100));

            boolean mesp0099Flag = (3 == mesp0097Value && NumberUtils.greater(aQty, compareNumNext));
            if (mesp0099Flag) {
                throw new BusinessException(messageHelper.getAsFormat("bs.msg.0517",
                        new Object[]{params.getString("mo_code"),
                                params.getNumeric("t_qty"),
                                tmpNum,
                                mesp0099Value}));
            }
            // 4 检查/By Qty and Rate: 按数量和比例检查超产
            BigDecimal maxNum;
            // Mode 4 allows whichever limit is larger, so it rejects only when aQty exceeds both
            // the quantity limit and the rate limit.
            if (NumberUtils.greater(compareNumNext, mesp0098Value)) {
                maxNum = compareNumNext;
            } else {
                maxNum = mesp0098Value;
            }
            boolean compareFlag = (4 == mesp0097Value && NumberUtils.greater(aQty, maxNum));
            if (compareFlag) {
                // The message names the larger limit, the one that was actually exceeded. When the
                // two are equal, the rate message is used.
                if (NumberUtils.greater(mesp0098Value, compareNumNext)) {
                    throw new BusinessException(messageHelper.getAsFormat("bs.msg.0516", new Object[]{params.getString("mo_code"), params.getNumeric("t_qty"), aQty, mesp0098Value}));
                }
                throw new BusinessException(messageHelper.getAsFormat("bs.msg.0517", new Object[]{params.getString("mo_code"), params.getNumeric("t_qty"), tmpNum, mesp0099Value}));

            }
        }
        // 缺产校验
        // if aQty < 0 缺产
        if (NumberUtils.less(aQty, BigDecimal.ZERO)) {
            // Shortfall rules mirror the overproduction ones: mesp0094 is the mode, mesp0095 the
            // quantity limit and mesp0096 the rate limit in percent.
            int mesp0094Value = bsPhasePrmService.getInt(params.getString("org_code"), dsMo.getString("phase_code"), "mesp0094", true);
            int mesp0095Value = bsPhasePrmService.getInt(params.getString("org_code"), dsMo.getString("phase_code"), "mesp0095", true);
            int mesp0096Value = bsPhasePrmService.getInt(params.getString("org_code"), dsMo.getString("phase_code"), "mesp0096", true);

            // 1 :禁止少产
            if (1 == mesp0094Value) {
                throw new BusinessException(messageHelper.getAsFormat("bs.msg.0518", new Object[]{params.getString("mo_code"), params.getNumeric("t_qty"), NumberUtils.subtract(dsMo.getNumeric("p_qty"), tQtys)}));
            }
            // 2 ：按数量检查少产限制
            boolean mesp0094Flag2 = (2 == mesp0094Value && NumberUtils.greater(aQty.abs(), mesp0095Value));
            if (mesp0094Flag2) {
                throw new BusinessException(messageHelper.getAsFormat("bs.msg.0520", new Object[]{params.getString("mo_code"), params.getNumeric("t_qty"), aQty.abs(), mesp0095Value}));
            }
            // 3 ：按比例检查少产限制
            BigDecimal compareNum = NumberUtils.multiply(dsMo.getNumeric("p_qty"), mesp0096Value);
            BigDecimal compareNumNext = NumberUtils.divide(NumberUtils.multiply(compareNum, BigDecimal.ONE), new BigDecimal(100));
            boolean mesp0095Flag3 = (3 == mesp0094Value && NumberUtils.greater(aQty.abs(), compareNumNext));
            NumberUtils.divide(params.getNumeric("t_qty"), dsMo.getNumeric("p_qty"));

            if (mesp0095Flag3) {
                throw new BusinessException(messageHelper.getAsFormat("bs.msg.0519", new Object[]{params.getString("mo_code"), params.getNumeric("t_qty"), tmpNum, mesp0096Value}));
            }
            // 4 :按少产数量和少产率检查限制
            BigDecimal maxNum = BigDecimal.ZERO;
            // As with overproduction, mode 4 rejects only when the shortfall exceeds both limits.
            // The message follows the larger one.
            if (NumberUtils.greater(compareNumNext, mesp0095Value)) {
                maxNum = compareNumNext;
            } else {
                maxNum = new BigDecimal(mesp0095Value);
            }
            boolean compareFlag = (4 == mesp0094Value && NumberUtils.greater(aQty.abs(), maxNum));

            if (compareFlag) {
                if (NumberUtils.greater(compareNumNext, mesp0095Value)) {
                    throw new BusinessException(messageHelper.getAsFormat("bs.msg.0519", new Object[]{params.getString("mo_code"), params.getNumeric("t_qty"), tmpNum, new BigDecimal(mesp0096Value)}));
                }
                throw new BusinessException(messageHelper.getAsFormat("bs.msg.0520", new Object[]{params.getString("mo_code"), params.getNumeric("t_qty"), aQty.abs(), mesp0095Value}));
            }
        }

        int mesp0089Value = bsPhasePrmService.getInt(dsMo.getString("org_code"), dsMo.getString("phase_code"), "mesp0089", false);
        // A second lpn check, limited to lpn_out_stat 1 and using its own message. The parameter
        // is read with false here and with true above.
        if (1 == mesp0089Value
                && (1 == dsMo.getInt("rcv_type") || 2 == dsMo.getInt("rcv_type"))) {
            String judgeSql = "select 1 \n"
                    + "from bs_mn_lpn \n"
                    + "where org_code=:org_code \n"
                    + "and mn_code=:mo_code \n"
                    + "and is_rcv=:is_rcv \n"
                    + "and lpn_out_stat=1 ";
            DataRow judgeParam = DataRowImpl.create();
            judgeParam.setString("org_code", dsMo.getString("org_code"));
            judgeParam.setString("mo_code", dsMo.getString("mo_code"));
            judgeParam.setString("is_rcv", "n");
            if (masterDaoHelper.hasData(judgeSql, judgeParam)) {
                throw new BusinessException(messageHelper.getAsFormat("bs.msg.2993", new Object[]{dsMo.getString("mo_code")}));
            }
        }

        // update bs_mo表mo_state = ‘4’(complete I)
		// 来源单号：org_code+mo_code 更新来源明细表生产数量字段，调用AW004—标准产能取得
		DataRow updateMoParam = DataRowImpl.create();
		updateMoParam.setInt("mo_stat", 4);
		// The old_ entries hold the values read before this change and identify the row being
		// updated.
		updateMoParam.setObject("old_mo_stat", dsMo.getInt("mo_stat"));

		updateMoParam.setObject("old_org_code", params.getString("org_code"));
		updateMoParam.setObject("old_mo_code", params.getString("mo_code"));

		masterDaoHelper.updateTable("bs_mo", updateMoParam);

		DataRow bsMoProgParam = DataRowImpl.create();
		bsMoProgParam.setString("org_code", params.getString("org_code"));
		bsMoProgParam.setString("mo_code", params.getString("mo_code"));
		// Each completion appends a progress row numbered one past the current maximum. Example:
		// max seq 3 gives 4.
		long maxSeq = getMaxSeqFormBsMoProg(params);
		bsMoProgParam.setLong("seq", maxSeq + 1);
		bsMoProgParam.setString("pl_code", params.getString("pl_code"));
		bsMoProgParam.setNumeric("t_qty", params.getNumeric("t_qty"));
		bsMoProgParam.setDate("tf_date", masterDaoHelper.getServerDateTime());
		bsMoProgParam.setString("tf_user", requestHelper.getUser().getUserCode());
		DataRow stdCyParam = new DataRowImpl();
		stdCyParam.setString("aorg_code", params.getString("org_code"));
		stdCyParam.setString("aprod_code", params.getString("prod_code"));
		stdCyParam.setString("aphase_code", params.getString("phase_code"));
		stdCyParam.setInt("abom_side", 0);

		// 调用AW004-标准产能取得功能，取回标准产能
		try {
			DataTable stdCyTable = bsService.bsGetStdCyDataSet(stdCyParam);
			if (stdCyTable.isEmpty()) {
				bsMoProgParam.setNumeric("std_cy", BigDecimal.ZERO);
			} else {
				bsMoProgParam.setNumeric("std_cy", stdCyTable.get(0).getNumeric("std_cy"));
			}
		} catch (Exception e) {
			bsMoProgParam.setNumeric("std_cy", BigDecimal.ZERO);
		}
		masterDaoHelper.insertTable("bs_mo_prog", bsMoProgParam);

		// mesp0044 = 0: queue the completed quantity, or close the complex mo
		int mesp0044Value = bsPhasePrmService.getInt(params.getString("org_code"), dsMo.getString("phase_code"), "mesp0044", true);
		// Only mesp0044 = 0 triggers the follow-up. A non-complex mo queues a transaction, and a
		// complex mo is closed against the total completed.
		if (0 == mesp0044Value) {
            DataRow sumParam = DataRowImpl.create();
            sumParam.setString("org_code", params.getString("org_code"));
            sumParam.setString("mo_code", params.getString("mo_code"));
            // Called after the bs_mo_prog insert, so the total it returns can include this
            // completion.
            DataRow sumTqtysFromMoGrop = getSumTqtysFromMoGrop(sumParam);

            // not a complex mo: insert into bs_queue
            if ("n".equals(dsMo.getString("is_complex_mo"))) {
                DataRow bsQueueParam = DataRowImpl.create();

                // queue_inc comes from a database sequence and trx_code from the BS_TRX_CODE
                // numbering rule, so each queued row gets fresh keys.
                bsQueueParam.setLong("queue_inc", masterDaoHelper.getSequenceValue("queue_inc"));
                bsQueueParam.setString("org_code", params.getString("org_code"));

                DataRow codeParams = DataRowImpl.create();
                codeParams.setString("org_code", params.getString("org_code"));
                codeParams.setString("dn_rule_code", "BS_TRX_CODE");
                String aTrxCode = bsService.createCode(codeParams);
                bsQueueParam.setString("trx_code", aTrxCode);
                bsQueueParam.setInt("trx_seq", 1);
                // server_date
                bsQueueParam.setDate("trx_date", masterDaoHelper.getServerDateTime());
                bsQueueParam.setString("trx_by", requestHelper.getUser().getUserCode());
                bsQueueParam.setString("trx_type", "MES0001");
                bsQueueParam.setInt("o_inf_type", 1);
                // The queued quantity is the total from bs_mo_prog, not just this t_qty.
                bsQueueParam.setNumeric("quantity", sumTqtysFromMoGrop.getNumeric("t_qtys"));
                bsQueueParam.setInt("opt_src_type", 49);
                bsQueueParam.setString("erp_mo", dsMo.getString("erp_mo"));
                bsQueueParam.setString("mo_code", dsMo.getString("mo_code"));
                bsQueueParam.setString("mtrl_code", dsMo.getString("prod_code"));
                bsQueueParam.setNumeric("post_num", BigDecimal.ZERO);
                bsQueueParam.setString("trx_post", "n");
                bsQueueParam.setString("is_del", "n");
                masterDaoHelper.insertTable("bs_queue", bsQueueParam);
            } else {
                DataRow overMoParam = DataRowImpl.create();
                overMoParam.setString("org_code", params.getString("org_code"));
                overMoParam.setString("mo_code", params.getString("mo_code"));
                overMoParam.setNumeric("p_qty", dsMo.getNumeric("p_qty"));
                overMoParam.setNumeric("at_qty", sumTqtysFromMoGrop.getNumeric("t_qtys"));
                overMoIfIsComplexMo(overMoParam);
            }
		}

		// mo_code insert bs_doc_log
		BsLogDto bsLogDto = new BsLogDto();
        bsLogDto.getBody().setString("org_code", params.getString("org_code"));
        bsLogDto.getBody().setString("evt_code", "EVT_MES00014");
        bsLogDto.getBody().setString("doc_code", params.getString("mo_code"));
        bsLogDto.getBody().setInt("doc_src_type", 3);
        DataRow otherRow = bsLogDto.add("bs_mo_prog");
        // A new progress row has no previous quantity or capacity to log.
        otherRow.setObject("old_t_qty", "");
        otherRow.setObject("t_qty", params.getNumeric("t_qty"));
        otherRow.setObject("old_std_cy", null);
        otherRow.setObject("std_cy", bsMoProgParam.getNumeric("std_cy"));

        DataRow otherRow2 = bsLogDto.add("bs_mo");
        // The log records the status change to 4 made on bs_mo above.
        otherRow2.setObject("old_mo_stat", dsMo.getInt("mo_stat"));
        otherRow2.setObject("mo_stat", 4);

		bsService.insertBsDocLog(bsLogDto);
		return bsMoProgParam;
	}

	/**
	 * Cancels an mo. Rejects one that is already cancelled, closed (is_over y) or at mo_stat 4.
	 * Otherwise it marks it cancelled with the current user, server time and the given cause.
	 */
	@ResponseBody
	@RequestMapping(value = "/moCancel", method = RequestMethod.POST)
	public DataRow moCancel(@RequestBody final Params params) {
		SimpleDateFormat format=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		
        DataRow moParams = DataRowImpl.create();
        moParams.setString("model_code", "bs_mo");
        moParams.setLong("check_type", 1);
        moParams.setString("org_code", params.getString("org_code"));
        moParams.setString("mo_code", params.getString("mo_code"));
        DataRow dsMo = checkHelper.checkData(moParams);

        // an already cancelled mo cannot be cancelled again
        if ("y".equals(dsMo.getString("is_cancel"))) {
        	String canCelDate = format.format(dsMo.getDate("cancel_date")); 
            throw new BusinessException(messageHelper.getAsFormat("bs.msg.0521"
            		, new Object[]{params.getString("mo_code"), dsMo.getString("cancel_user")
            				, canCelDate, dsMo.getString("cancel_cause")}));
        }

        // 若is_over值为y,提示：数据；已经关闭’，不能进行此操作
        if ("y".equals(dsMo.getString("is_over"))) {
            String paramMoCode = messageHelper.get("column.mo_code");
            String paramIsOver = messageHelper.get("column.is_over");
            String moCode = dsMo.getString("mo_code");
            String isOver = dsMo.getString("is_over");
            String value = columnMapHelper.getColumnValueName("is_over", isOver);
            String message = messageHelper.getAsFormat("common.column.stat.not.opt", new Object[]{paramMoCode, moCode, paramIsOver, value});
            throw new BusinessException(message);
        }

		if (4 == dsMo.getInt("mo_stat")) {
			throw new BusinessException(checkHelper.getColumnStatNotOptMsg(dsMo, "mo_code", "mo_stat"));
		}

		DataRow updateMoParam = DataRowImpl.create();
		updateMoParam.setString("is_cancel", "y");
		updateMoParam.setString("cancel_user", requestHelper.getUser().getUserCode());
		updateMoParam.setDate("cancel_date", masterDaoHelper.getServerDateTime());
		updateMoParam.setString("cancel_cause", params.getString("cancel_cause"));

		// Written as "n" because an mo whose is_cancel is "y" was rejected above.
		updateMoParam.setObject("old_is_cancel", "n");
		updateMoParam.setObject("old_cancel_user", dsMo.getString("cancel_user"));
		updateMoParam.setObject("old_cancel_date", dsMo.getDate("cancel_date"));
		updateMoParam.setObject("old_cancel_cause", dsMo.getString("cancel_cause"));
		updateMoParam.setObject("old_org_code", params.getString("org_code"));
		updateMoParam.setObject("old_mo_code", params.getString("mo_code"));
		masterDaoHelper.updateTable("bs_mo", updateMoParam);

		// org_code ,mo_code insert bs_Doc_log
        BsLogDto bsLogDto = new BsLogDto();
        bsLogDto.getBody().setString("org_code", params.getString("org_code"));
        bsLogDto.getBody().setString("evt_code", "EVT_BS00011");
        bsLogDto.getBody().setString("doc_code", params.getString("mo_code"));
        bsLogDto.getBody().setInt("doc_src_type", 3);
        DataRow otherRow = bsLogDto.add("bs_mo");
        otherRow.setObject("old_is_cancel", "n");
        otherRow.setObject("is_cancel", "y");
        otherRow.setObject("old_cancel_date", dsMo.getDate("cancel_date"));
        // Logs the values just written, so the log matches the updated row.
        otherRow.setObject("cancel_date", updateMoParam.getDate("cancel_date"));
        otherRow.setObject("old_cancel_user", dsMo.getString("cancel_user"));
        otherRow.setObject("cancel_user", updateMoParam.getString("cancel_user"));
        otherRow.setObject("old_cancel_cause", dsMo.getString("cancel_cause"));
        otherRow.setObject("cancel_cause", params.getString("cancel_cause"));

		bsService.insertBsDocLog(bsLogDto);
		return updateMoParam;
	}
}
