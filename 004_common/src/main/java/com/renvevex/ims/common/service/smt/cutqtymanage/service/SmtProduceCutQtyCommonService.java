/*
 * Turns SMT placement-machine feedback into database bookkeeping. It records the raw message,
 * resolves the device, line and work order, and converts reported panel and PCB counts into
 * settled board quantities. Those quantities are booked into order progress, per-process board
 * tallies, material loads, tooling usage and 10-minute OEE buckets. Callers pass one shared
 * DataRow (bs_mo, bs_dev, bs_pl, bs_mo_smt, org_code, mesp0010_value, aiot_data, amsg_body), and
 * several methods write results back into it: calcPcbCount stores bs_pl_smt, findMoDataRow stores
 * bs_pl, and produceDevCutTqty sets is_tqty_flag_dev, which produceWpBoard reads. Per-row
 * deduction is done by SmtProduceCutForeachDsService; each call returns the quantity still to
 * deduct, and an op_type of 0 stops the loop.
 */
package com.renvevex.ims.common.service.smt.cutqtymanage.service;

import com.renvevex.ims.bs.service.BsPhasePrmService;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.iot.IotExceHandleManageService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.iot.message.BaseMessage;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.CurrencyMapUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;
import com.renvevex.ims.fa.web.util.FormatHelper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * SMT通讯模块 SMT生产反馈扣数使用的共通服务
 */

public class SmtProduceCutQtyCommonService extends BaseService {
	/**
	 * Receives the errors of per-row deductions and tooling updates that are caught and skipped,
	 * and the duplicate-message notice written by insertBsIotData.
	 */
	private final Logger logger = LoggerFactory.getLogger(getClass());
	/**
	 * Used only by validateDevTranClear to add and close exce_005 handle records; the rows passed
	 * in carry org_code, exce_hand_inc and, when closing, mo_code.
	 */
	@Autowired
	private IotExceHandleManageService iotExceHandleManageService;
	// smt逐行扣数共通服务
	@Autowired
	private SmtProduceCutForeachDsService smtProduceCutForeachDsService;
	/**
	 * Supplies the mesp0010 phase parameter that insertBsExceHandle writes as the exception's
	 * wp_code.
	 */
	@Autowired
	private BsPhasePrmService bsPhasePrmService;
	/**
	 * Formats the server time into the deviceTime string that produceDevCutTqtyOfAsm puts into its
	 * synthetic message body, where produceWpBoard reads it back with the request time zone.
	 */
	@Autowired
	private FormatHelper formatHelper;


	/**
	 * 生产贴片反馈防错料 发送耗损数据，MN耗用实体使用数量
	 *
	 * @param params 传递的参数信息，包含通讯信息数据
	 */
	@SuppressWarnings("unchecked")
	public void produceDevCutMtrlLd(DataRow params) {
		// The body's feeders entry is a list of maps keyed by posLoc, mountQty and lossQty, one
		// per feeder position. The same params row must already hold bs_dev, bs_mo, bs_pl,
		// org_code and mesp0010_value.
		BaseMessage iotBaseMessage = params.getObject("aiot_data", BaseMessage.class);
		Map<?, ?> bodyMap = (Map<?, ?>) iotBaseMessage.getBody();
		DataRow bsDevRow = params.getObject("bs_dev", DataRow.class);
		DataRow moDataRow = params.getObject("bs_mo", DataRow.class);
		DataRow plDataRow = params.getObject("bs_pl", DataRow.class);
		String orgCode = params.getString("org_code");
		String mesp0010Value = params.getString("mesp0010_value");

		// A missing or null feeders list ends the method before any query, so neither the
		// exception check nor the load deduction runs for that message.
		if (!bodyMap.containsKey("feeders") || bodyMap.get("feeders") == null) {
			return;
		}
		List<Map> smtFeederPosDtos = (List<Map>) CurrencyMapUtils.getObject(bodyMap, "feeders");

		DataRow bsPlSmtParam = DataRowImpl.create();
		bsPlSmtParam.setObject("org_code", orgCode);
		bsPlSmtParam.setObject("pl_code", plDataRow.getObject("pl_code"));
		// The line's SMT settings row is stored in params as bs_pl_smt and is used without a null
		// test. The 0L lookup below is null-tested.
		DataRow bsPlSmtRow = checkHelper.checkData("bs_pl_smt", bsPlSmtParam, 1L);
		params.setObject("bs_pl_smt", bsPlSmtRow);

		DataRow bsExceParam = DataRowImpl.create();
		bsExceParam.setObject("org_code", orgCode);
		bsExceParam.setObject("exce_code", "exce_060");
		bsExceParam.setObject("is_valid", "y");
		// exce_060 is looked up only as a valid definition. When it is absent, both tables stay
		// null, the whole feeder exception pass is skipped, and only the load deduction further
		// down runs.
		DataRow bsExceRow = checkHelper.checkData("bs_exce", bsExceParam, 0L);

		DataTable bsMoMtrllocTable = null,bsExceHandleTable = null;
		//取物料验证表
		if (bsExceRow != null) {
			// Keeps main-material positions of pos_type 1, 2 or 3 on this device for the order
			// whose loads from the last 180 days (tf_code null) all still have suck_qty 0. The
			// group-by keeps a position only when its largest suck_qty is 0.
			String fdsSql = " select org_code,wp_code,pl_code,sub_code, pos_code,main_code,dosage,top_dosage,bot_dosage\n" +
					" from bs_mo_mtrlloc a " +
					" where org_code=:aorg_code and a.mo_code=:amo_code\n" +
					" and a.dev_code=:adev_code and a.is_main=:is_main and a.pos_type in (:pos_types)\n" +
					" and exists( select 1 from mes_mo_mtrl_ld x where a.org_code=x.org_code  and x.mo_code=a.mo_code and x.pl_code=a.pl_code " +
					" and x.dev_code=a.dev_code  and x.pos_code=a.pos_code  and x.tf_code is null and x.pos_type=a.pos_type  " +
					" and x.main_code=a.main_code  and x.wp_code=a.wp_code  and ld_date >=:date1 group by x.pos_code having max(x.suck_qty) = 0  ) ";
			DataRow fdsParam = DataRowImpl.create();
			fdsParam.setObject("aorg_code", orgCode);
			fdsParam.setObject("amo_code", moDataRow.getObject("mo_code"));
			fdsParam.setObject("adev_code", bsDevRow.getObject("dev_code"));
			fdsParam.setObject("is_main", "y");
			List<Integer> posTypeList = new ArrayList<>(16);
			posTypeList.add(1);
			posTypeList.add(2);
			posTypeList.add(3);
			fdsParam.setObject("pos_types", posTypeList);
			// The 180-day window is computed from the database server time, as in the load query
			// further down, not from the JVM clock.
			fdsParam.setObject("date1", CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(), 180));
			bsMoMtrllocTable = masterDaoHelper.select(fdsSql, fdsParam);

			// Open exce_060 handles of this order, line and device let a feeder that already has
			// one be reused instead of raised twice, and let a feeder whose position no longer
			// qualifies be closed.
			String edsSql = " select org_code,exce_hand_inc,wp_code,pl_code,sub_code,pos_code,exce_hand_cmp_date,exce_hand_user,exce_hand_stat\n" +
					" from bs_exce_handle where org_code=:aorg_code and exce_code=:exce_code\n" +
					" and pl_code=:apl_code and doc_code=:amo_code  and dev_code=:adev_code and exce_hand_stat=:exce_hand_stat";
			DataRow edsParam = DataRowImpl.create();
			edsParam.setObject("aorg_code", orgCode);
			edsParam.setObject("exce_code", bsExceRow.getObject("exce_code"));
			edsParam.setObject("apl_code", plDataRow.getObject("pl_code"));
			edsParam.setObject("amo_code", moDataRow.getObject("mo_code"));
			edsParam.setObject("adev_code", bsDevRow.getObject("dev_code"));
			edsParam.setObject("exce_hand_stat", 0);
			// Only records in exce_hand_stat 0 are loaded here.
			bsExceHandleTable = masterDaoHelper.select(edsSql, edsParam);
		}
		// Collects the exce_060 handle rows, new or already open, for feeders whose mount count
		// went over the limit; the list is handed to smtFeederPosForeach as skip_exce_pos.
		List<DataRow> skipExcePos = new ArrayList<>(16);

		boolean isBsMoMtrllNotEmpty = bsMoMtrllocTable != null && bsMoMtrllocTable.isNotEmpty();
		boolean isBsExceHandNotEmpty = bsExceHandleTable != null && bsExceHandleTable.isNotEmpty();
		if (isBsMoMtrllNotEmpty || isBsExceHandNotEmpty) {
			// New locals are needed because the lambda can only capture effectively final
			// variables, and both tables were reassigned after being declared null.
			DataTable lsMoMtrlHandTable = bsMoMtrllocTable;
			DataTable lsExceHandTable = bsExceHandleTable;
			// For each feeder, the first position row and the first open handle row whose pos_code
			// equals the feeder's posLoc are taken, compared with Objects.equals.
			smtFeederPosDtos.forEach(smtFeederPos -> {
				DataRow mtrlLocFeeder = null;
				DataRow exceHandleFeeder = null;
				if (isBsMoMtrllNotEmpty) {
					Optional<DataRowImpl> posLocEqRow = lsMoMtrlHandTable.stream()
							.filter(moMtrllocRow -> Objects.equals(moMtrllocRow.getString("pos_code"),
									smtFeederPos.get("posLoc"))).findFirst();
					if (posLocEqRow.isPresent()) {
						mtrlLocFeeder = posLocEqRow.get();
					}
				}
				if (isBsExceHandNotEmpty) {
					Optional<DataRowImpl> posLocEqRow = lsExceHandTable.stream()
							.filter(exceHandRow -> Objects.equals(exceHandRow.getString("pos_code"),
									smtFeederPos.get("posLoc"))).findFirst();

					if (posLocEqRow.isPresent()) {
						exceHandleFeeder = posLocEqRow.get();
					}
				}

				// A still-unused position raises exce_060 when mountQty exceeds 100 times its
				// dosage. For example, dosage 2 gives a limit of 200, so mountQty 250 raises it
				// and 200 does not. A matched position at or under the limit changes nothing.
				// bsExceRow is non-null here because the position table is only loaded after it
				// was found.
				if (mtrlLocFeeder != null) {
					if (NumberUtils.less(NumberUtils.multiply(mtrlLocFeeder.getNumeric("dosage"),
							new BigDecimal(100)),
							new BigDecimal(smtFeederPos.get("mountQty").toString()))) {

						if (exceHandleFeeder == null) {
							DataRow addExceHandleRow = DataRowImpl.create();
							// The key comes from the exce_hand_inc sequence. The row is inserted
							// with stat 0 and a cause built from message smt.msg.0183 with the
							// device and position codes.
							addExceHandleRow.setLong("exce_hand_inc", masterDaoHelper.getSequenceValue("exce_hand_inc"));
							addExceHandleRow.setObject("org_code", orgCode);
							addExceHandleRow.setObject("doc_code", moDataRow.getObject("mo_code"));
							addExceHandleRow.setObject("exce_code", bsExceRow.getObject("exce_code"));
							addExceHandleRow.setObject("wp_code", params.getObject("mesp0010_value"));
							addExceHandleRow.setObject("pl_code", plDataRow.getObject("pl_code"));
							addExceHandleRow.setObject("dev_code", bsDevRow.getObject("dev_code"));
							addExceHandleRow.setObject("sub_code", mtrlLocFeeder.getObject("sub_code"));
							addExceHandleRow.setObject("pos_code", mtrlLocFeeder.getObject("pos_code"));
							addExceHandleRow.setObject("exce_hand_stat", 0);
							addExceHandleRow.setObject("exce_src", 0);
							addExceHandleRow.setObject("exce_hand_cause", messageHelper.getAsFormat("smt.msg.0183",
									bsDevRow.getObject("dev_code"), mtrlLocFeeder.getObject("pos_code")));
							addExceHandleRow.setObject("created_by", requestHelper.getUser() == null ? "admin" : requestHelper.getUser().getUserCode());
							addExceHandleRow.setObject("created_date", masterDaoHelper.getServerDateTime());
							masterDaoHelper.insertTable("bs_exce_handle", addExceHandleRow);
							skipExcePos.add(addExceHandleRow);
						}
						else {
							// An already open handle is reused, so one position never gets a
							// second open exce_060 record from this pass.
							skipExcePos.add(exceHandleFeeder);
						}
					}
				}
				else if (exceHandleFeeder != null) {
					// No zero-suck position matched this feeder, so its open exception is closed
					// with stat 1, the current user (or null) and the server time.
					DataRow upExceHandleRow  = DataRowImpl.create();
					// Only the key columns are copied into the update row; org_code,
					// exce_hand_inc, stat and user are also passed as old values from the loaded
					// handle row.
					BsUtils.setColumnCodeAndValueFromRow(upExceHandleRow, exceHandleFeeder, new String[] {"org_code", "exce_hand_inc"});
					upExceHandleRow.setObject("exce_hand_stat", 1);
					upExceHandleRow.setObject("exce_hand_user", requestHelper.getUser() != null ? requestHelper.getUser().getUserCode() : null);
					upExceHandleRow.setObject("exce_hand_cmp_date", masterDaoHelper.getServerDateTime());
					BsUtils.setOldColumnCodeAndValueFromRow(upExceHandleRow, exceHandleFeeder,
							new String[] {"org_code", "exce_hand_inc", "exce_hand_stat", "exce_hand_user"});
					masterDaoHelper.updateTable("bs_exce_handle", upExceHandleRow);
				}
			});
		}

		//组织工单上料,用来更新ld,做数量累计
		String adsSql = " select global_id,ld_inc,mn_inc,sub_code,pos_code,mtrl_code,dosage,ld_stat,ud_by,mo_code,org_code,\n" +
				" main_code,lpn_id,lpn, ld_qty,used_qty,loss_qty,remain_qty,suck_qty,feeder_code,pos_type,\n" +
				" sum(remain_qty) over(partition by main_code,dev_code,pos_code) remain_qtys  \n" +
				" from mes_mo_mtrl_ld \n" +
				" where org_code =:aorg_code \n" +
				" and mo_code =:amo_code  \n" +
				" and ld_date >=:date1 \n" +
				" and pl_code =:apl_code \n" +
				" and dev_code =:adev_code \n" +
				" and pos_type in (:pos_types) \n" +
				" and ld_stat = :ld_stat \n" +
				" order by main_code,dev_code,pos_code,ld_inc";
		DataRow adsParam = DataRowImpl.create();
		adsParam.setObject("aorg_code", orgCode);
		adsParam.setObject("amo_code", moDataRow.getObject("mo_code"));
		adsParam.setObject("date1", CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(), 180));
		adsParam.setObject("apl_code", plDataRow.getObject("pl_code"));
		adsParam.setObject("adev_code", bsDevRow.getObject("dev_code"));
		List<Integer> posTypeList = new ArrayList<>(16);
		posTypeList.add(1);
		posTypeList.add(2);
		posTypeList.add(3);
		adsParam.setObject("pos_types", posTypeList);
		// 上线状态
		adsParam.setObject("ld_stat", 1);
		// Loads online loads (ld_stat 1) of pos_type 1 to 3 for this order, line and device from
		// the last 180 days. Rows are ordered by material, device, position and ld_inc, so each
		// position's loads arrive oldest first. remain_qtys carries the summed remaining quantity
		// of each material, device and position group on every row.
		DataTable mesMoMtrlLdTable = masterDaoHelper.select(adsSql, adsParam);

		// With no online loads nothing is deducted, even when exceptions were raised above.
		// beforeWriteMesMoWpEtTubetape is then called once per message, and its ds_loc_table,
		// bs_mo_mtrlloc_table and bs_pl_smt_row are copied into every deduction call.
		if (mesMoMtrlLdTable.isNotEmpty()) {
			DataRow beforeParams = DataRowImpl.create();
			beforeParams.setString("org_code", orgCode);
			beforeParams.setObject("mo_code", moDataRow.getObject("mo_code"));
			beforeParams.setObject("pl_code", plDataRow.getObject("pl_code"));
			beforeParams.setObject("dev_code", bsDevRow.getObject("dev_code"));

			// 组织数据
			DataRow resultParams = smtProduceCutForeachDsService.beforeWriteMesMoWpEtTubetape(beforeParams);

			// Feeders are handled in message order. smtFeederPosForeach receives the whole load
			// table and the skip list. A result with op_type 0 returns from the method at once,
			// leaving later feeders unprocessed. Any other op_type value moves on to the next
			// feeder without deducting.
			for (Map<String, Object> smtFeederPosMap : smtFeederPosDtos) {
				DataRow posParams = DataRowImpl.create();
				posParams.setObject("skip_exce_pos", skipExcePos);
				posParams.setObject("smt_feeder_pos_map", smtFeederPosMap);
				posParams.setString("org_code", orgCode);
				posParams.setObject("mo_code", moDataRow.getObject("mo_code"));
				posParams.setObject("iot_id", iotBaseMessage.getId());
				posParams.setObject("wp_code", mesp0010Value);
				posParams.setObject("pl_code", plDataRow.getObject("pl_code"));
				posParams.setObject("dev_code", bsDevRow.getObject("dev_code"));
				posParams.setObject("mes_mo_mtrl_ld_table", mesMoMtrlLdTable);
				DataRow resultPosRow = smtProduceCutForeachDsService.smtFeederPosForeach(posParams);
				if (resultPosRow.exists("op_type")) {
					if (NumberUtils.equal(resultPosRow.getNumeric("op_type"), BigDecimal.ZERO)) {
						return;
					}
				}
				else {
					// Without op_type, the result lists this feeder position's load rows; an empty
					// list means there is nothing to deduct for it.
					List<DataRow> mtrlLdFeederPos = resultPosRow.getObject("mtrl_ld_feeder_pos", List.class);
					if (mtrlLdFeederPos.isEmpty()) {
						continue;
					}
					// Both counts are parsed from their string form, so a missing key fails with a
					// NullPointerException and a non-numeric value with a NumberFormatException.
					BigDecimal akQty = new BigDecimal(smtFeederPosMap.get("mountQty").toString());
					BigDecimal alQty = new BigDecimal(smtFeederPosMap.get("lossQty").toString());
					BigDecimal totalSuckQty = BigDecimal.ZERO;

					// For tray positions (pos_type 2 on the first load row), akQty starts from
					// lossQty instead of mountQty. For example, mountQty 40 and lossQty 3 start it
					// at 3.
					if (mtrlLdFeederPos.get(0).getInt("pos_type") == 2) {
						akQty = alQty;
					}

					// Walks the loads oldest first, carrying the mount, loss and total-suck
					// quantities returned by each call into the next. last_row is true only for
					// the final load of the position.
					for (int i = 0; i < mtrlLdFeederPos.size(); i++) {
						DataRow dsPosParam = DataRowImpl.create();
						dsPosParam.setObject("ds_pos_row", mtrlLdFeederPos.get(i));
						dsPosParam.setObject("last_row", (mtrlLdFeederPos.size() == 1 || i == mtrlLdFeederPos.size() - 1));
						dsPosParam.setObject("org_code", orgCode);
						dsPosParam.setObject("ads_ld", mtrlLdFeederPos.get(i));
						dsPosParam.setObject("smt_feeder_pos", smtFeederPosMap);
						BsUtils.setColumnCodeAndValueFromRow(dsPosParam, resultParams, new String[] { "ds_loc_table", "bs_mo_mtrlloc_table", "bs_pl_smt_row"});
						DataRow resultRow = null;
						// A failing load is logged and skipped with the running quantities
						// unchanged, so the next load receives the amount the failed one did not
						// take.
						try {
							resultRow = smtProduceCutForeachDsService.foreachDsPosByMtrlLdRows(dsPosParam, akQty, alQty, totalSuckQty);
						}
						catch (Exception e) {
							logger.error(e.getMessage(), e);
							continue;
						}
						akQty = resultRow.getNumeric("ak_qty");
						alQty = resultRow.getNumeric("al_qty");
						totalSuckQty = resultRow.getNumeric("total_suck_qty");
						// op_type 0 from the callee ends this position's walk; later loads of the
						// position keep their quantities.
						if (resultRow.exists("op_type")) {
							if (NumberUtils.equal(resultRow.getNumeric("op_type"), BigDecimal.ZERO)) {
								break;
							}
						}
					}
				}
			}
		}
	}



	/**
	 * 生产贴片反馈创建 各种工单的计算数量 主要是工单进度表，工单工序进度表
	 *
	 * @param commonParams 包含各种参数的表
	 * @return 是否有产出数量被结算
	 */
	@MasterTransactional
	@SuppressWarnings("unchecked")
	public boolean produceDevCutTqty(final DataRow commonParams) {

		// Returns true only when this device is the line's counting device, there is output, and
		// pcbCount is positive. commonParams must carry bs_mo, bs_dev, bs_pl, bs_mo_smt, org_code,
		// mesp0010_value and amsg_body. up_bs_iot_data and old_bs_iot_data are needed when the
		// counting device books quantities.
		boolean isOpeTr = false;
		DataRow bsMoDataRow = commonParams.getObject("bs_mo", DataRow.class);
		DataRow bsDevDataRow = commonParams.getObject("bs_dev", DataRow.class);
		DataRow bsPlDataRow = commonParams.getObject("bs_pl", DataRow.class);

		//写入信息
		DataRow upIotDataRow = commonParams.getObject("up_bs_iot_data", DataRow.class);
		DataRow oldIotDataRow = commonParams.getObject("old_bs_iot_data", DataRow.class);

		String orgCode = commonParams.getString("org_code");
		String mesp0010Value = commonParams.getString("mesp0010_value");

		Map<String, Object> smtBodyMapRow = commonParams.getObject("amsg_body", Map.class);
		int isResuck = 0;
		// Resuck messages (iot_data_src wpresuck or resuck) set isResuck to 1. The device query
		// below then also accepts devices whose is_bjoint is not y, through its 1 = :is_resuck
		// test.
		boolean isResuckCheck = "wpresuck".equals(CurrencyMapUtils.getString(smtBodyMapRow, "iot_data_src")) || "resuck".equals(CurrencyMapUtils.getString(smtBodyMapRow, "iot_data_src"));
		if (isResuckCheck) {
			isResuck = 1;
		}

		BigDecimal stdCy = BigDecimal.ZERO;
		//获取标准产能
		DataRow bsStdCyParam = DataRowImpl.create();
		bsStdCyParam.setObject("org_code", orgCode);
		bsStdCyParam.setObject("pl_code", bsPlDataRow.getObject("pl_code"));
		bsStdCyParam.setObject("wp_code", mesp0010Value);
		bsStdCyParam.setObject("prod_code", bsMoDataRow.getObject("prod_code"));

		String bsStdCySql = "select std_cy from bs_std_cy where org_code=:org_code and pl_code=:pl_code and wp_code=:wp_code and prod_code=:prod_code";
		// Without a bs_std_cy row for this line, process and product, the standard capacity stays
		// 0. It is only used when progress rows are created below.
		DataRow bsStdCyRow = masterDaoHelper.selectOne(bsStdCySql, bsStdCyParam);
		if (bsStdCyRow != null) {
			stdCy = bsStdCyRow.getNumeric("std_cy");
		}

		// calcPcbCount also stores bs_pl_smt into commonParams; the five counts it returns drive
		// every quantity update below.
		DataRow retDataRow = calcPcbCount(commonParams);

		BigDecimal pcbCount = retDataRow.getNumeric("pcb_count");
		BigDecimal oneTrackPcbCount = retDataRow.getNumeric("one_track_pcb_count");
		BigDecimal twoTrackPcbCount = retDataRow.getNumeric("two_track_pcb_count");
		BigDecimal topPcbCount = retDataRow.getNumeric("top_pcb_count");
		BigDecimal botPcbCount = retDataRow.getNumeric("bot_pcb_count");

		// 获取线体上参与计数的设备
		String plDevSql = "select b.dev_code,c.iot_dev_code,e.save_log,e.reg_count\n" +
				"from bs_pl a \n" +
				"  inner join bs_pl_dev b on a.org_code=b.org_code and a.pl_code=b.pl_code \n" +
				"  inner join bs_dev c on b.org_code=c.org_code and b.dev_code=c.dev_code\n" +
				"  inner join bs_dev_md d on c.org_code=d.org_code and c.dmd_code=d.dmd_code\n" +
				"  left join bs_dev_joint e on c.org_code=e.org_code and c.dev_code=e.dev_code\n" +
				"where a.org_code=:aorg_code and a.pl_code=:apl_code \n" +
				"  and d.dmd_type in (:dmd_types) and d.is_vm_dev =:is_vm_dev and ( c.is_bjoint=:is_bjoint or 1 = :is_resuck)\n" +
				"  and exists(select 1 from bs_mo_mtrlloc x where x.org_code=:aorg_code and x.mo_code=:amo_code and x.dev_code=c.dev_code)\n" +
				"order by b.dev_seq";
		DataRow plDevParam = DataRowImpl.create();
		plDevParam.setObject("aorg_code", orgCode);
		plDevParam.setObject("apl_code", bsPlDataRow.getObject("pl_code"));
		plDevParam.setObject("is_vm_dev", "n");
		plDevParam.setObject("is_bjoint", "y");
		plDevParam.setObject("is_resuck", isResuck);
		plDevParam.setObject("amo_code", bsMoDataRow.getObject("mo_code"));
		List<Integer> dmdTypeList = new ArrayList<>(16);
		dmdTypeList.add(2);
		dmdTypeList.add(4);
		plDevParam.setObject("dmd_types", dmdTypeList);
		// Counting candidates are non-virtual devices of model type 2 or 4 on this line that have
		// material positions for the order, in dev_seq order.
		DataTable bsPlDevTable = masterDaoHelper.select(plDevSql, plDevParam);

		// 获取对应的进度表
		String progSql = " select seq,mo_code,org_code,t_qty,top_t_qty,bot_t_qty,one_t_qty,two_t_qty,fw_bdate\n" +
				" from bs_mo_prog where org_code=:aorg_code and mo_code=:amo_code and pl_code=:apl_code and tf_date is null\n";
		DataRow progParam = DataRowImpl.create();
		progParam.setObject("aorg_code", orgCode);
		progParam.setObject("amo_code", bsMoDataRow.getObject("mo_code"));
		progParam.setObject("apl_code", bsPlDataRow.getObject("pl_code"));

		// Reads the order's progress row on this line with tf_date null. When none exists, one is
		// created below with seq 1 and all quantities 0.
		DataRow bsMoProgRow = masterDaoHelper.selectOne(progSql, progParam);

		String moTpWpSql = " select mo_tpwp_id from bs_mo_tpwp where org_code=:aorg_code and mo_code=:amo_code and wp_code=:awp_code \n";
		DataRow moTpWpParam = DataRowImpl.create();
		moTpWpParam.setObject("aorg_code", orgCode);
		moTpWpParam.setObject("amo_code", bsMoDataRow.getObject("mo_code"));
		moTpWpParam.setObject("awp_code", mesp0010Value);
		// The order's routing entry for this process supplies mo_tpwp_id when a process progress
		// row has to be created; it is read without a null test there.
		DataRow moTpWpParamRow = masterDaoHelper.selectOne(moTpWpSql, moTpWpParam);

		// 获取工单工序进度表
		String progWpSql = " select a.org_code,a.seq,a.mo_code,a.wp_tqty,a.wp_tbdate,a.wp_tedate\n" +
				" from bs_mo_prog_wp a\n" +
				" inner join bs_mo_tpwp b on a.mo_tpwp_id=b.mo_tpwp_id\n" +
				" where a.org_code=:aorg_code and a.mo_code=:amo_code\n" +
				" and b.wp_code=:awp_code  and a.is_cancel=:is_cancel";
		DataRow progWpParam = DataRowImpl.create();
		progWpParam.setObject("aorg_code", orgCode);
		progWpParam.setObject("amo_code", bsMoDataRow.getObject("mo_code"));
		progWpParam.setObject("awp_code", mesp0010Value);
		progWpParam.setObject("is_cancel", "n");

		// The process progress row is matched through bs_mo_tpwp on the process code and must have
		// is_cancel n.
		DataRow bsMoProgWpRow = masterDaoHelper.selectOne(progWpSql, progWpParam);

		// 如果工单进度表没数据,则新创建
		if (bsMoProgRow == null) {
			// The new row is both inserted and kept as bsMoProgRow, so the additions below start
			// from 0.
			bsMoProgRow = DataRowImpl.create();
			bsMoProgRow.setObject("org_code", orgCode);
			bsMoProgRow.setObject("mo_code", bsMoDataRow.getObject("mo_code"));
			bsMoProgRow.setObject("pl_code", bsPlDataRow.getObject("pl_code"));
			bsMoProgRow.setObject("std_cy", stdCy);
			bsMoProgRow.setObject("seq", BigDecimal.ONE);
			bsMoProgRow.setObject("t_qty", BigDecimal.ZERO);
			bsMoProgRow.setObject("top_t_qty", BigDecimal.ZERO);
			bsMoProgRow.setObject("bot_t_qty", BigDecimal.ZERO);
			bsMoProgRow.setObject("one_t_qty", BigDecimal.ZERO);
			bsMoProgRow.setObject("two_t_qty", BigDecimal.ZERO);
			bsMoProgRow.setObject("scrap_qty", BigDecimal.ZERO);
			bsMoProgRow.setObject("ld_dpart", BigDecimal.ZERO);
			bsMoProgRow.setObject("od_t_qty", BigDecimal.ZERO);
			bsMoProgRow.setObject("od_top_t_qty", BigDecimal.ZERO);
			bsMoProgRow.setObject("od_bot_t_qty", BigDecimal.ZERO);
			bsMoProgRow.setObject("od_one_t_qty", BigDecimal.ZERO);
			bsMoProgRow.setObject("od_two_t_qty", BigDecimal.ZERO);
			bsMoProgRow.setObject("created_by", requestHelper.getUser() == null ? "admin" : requestHelper.getUser().getUserCode());
			bsMoProgRow.setObject("created_date", masterDaoHelper.getServerDateTime());
			masterDaoHelper.insertTable("bs_mo_prog", bsMoProgRow);
		}

		// 如果工单工序进度表没数据,则新创建
		if (bsMoProgWpRow == null) {
			// wp_stat copies the order's mo_stat, and every counter starts at 0 with std_cy from
			// the lookup above.
			bsMoProgWpRow = DataRowImpl.create();
			bsMoProgWpRow.setObject("org_code", orgCode);
			bsMoProgWpRow.setObject("mo_code", bsMoDataRow.getObject("mo_code"));
			bsMoProgWpRow.setObject("seq", BigDecimal.ONE);
			bsMoProgWpRow.setObject("mo_tpwp_id", moTpWpParamRow.getObject("mo_tpwp_id"));
			bsMoProgWpRow.setObject("wp_ld_stat", 0);
			bsMoProgWpRow.setObject("wp_mtld_stat", 0);
			bsMoProgWpRow.setObject("wp_pstld_stat", 0);
			bsMoProgWpRow.setObject("wp_stat", bsMoDataRow.getObject("mo_stat"));
			bsMoProgWpRow.setObject("std_cy", stdCy);
			bsMoProgWpRow.setObject("wp_tqty", BigDecimal.ZERO);
			bsMoProgWpRow.setObject("wp_psqty", BigDecimal.ZERO);
			bsMoProgWpRow.setObject("wp_fpsqty", BigDecimal.ZERO);
			bsMoProgWpRow.setObject("wp_ngqty", BigDecimal.ZERO);
			bsMoProgWpRow.setObject("wp_ngqty_seq", BigDecimal.ZERO);
			bsMoProgWpRow.setObject("wp_scqty", BigDecimal.ZERO);
			bsMoProgWpRow.setObject("wp_rwqty", BigDecimal.ZERO);
			bsMoProgWpRow.setObject("wp_mjqty", BigDecimal.ZERO);
			bsMoProgWpRow.setObject("wp_flqty", BigDecimal.ZERO);
			bsMoProgWpRow.setObject("wp_clqty", BigDecimal.ZERO);
			bsMoProgWpRow.setObject("is_cancel", "n");
			bsMoProgWpRow.setObject("created_by", requestHelper.getUser() == null ? "admin" : requestHelper.getUser().getUserCode());
			bsMoProgWpRow.setObject("created_date", masterDaoHelper.getServerDateTime());
			masterDaoHelper.insertTable("bs_mo_prog_wp", bsMoProgWpRow);
		}

		DataRow regDevCurRow = null;
		// Any positive count among total, track one, track two, top and bottom counts as output.
		// With none, no device is chosen and only the ls_ values are written.
		boolean isTr = NumberUtils.greater(pcbCount, BigDecimal.ZERO) ||
				NumberUtils.greater(oneTrackPcbCount, BigDecimal.ZERO) ||
				NumberUtils.greater(twoTrackPcbCount, BigDecimal.ZERO) ||
				NumberUtils.greater(topPcbCount, BigDecimal.ZERO) ||
				NumberUtils.greater(botPcbCount, BigDecimal.ZERO);
		if (isTr) {
			// With no counting candidates, a new row whose dev_code is an empty string is what
			// gets compared with this device's code below.
			if (bsPlDevTable.isEmpty()) {
				regDevCurRow = DataRowImpl.create();
				regDevCurRow.setString("dev_code", "");
			}
			else {
				// 获取注册设备
				for (DataRowImpl row : bsPlDevTable.getRows()) {
					// The loop does not break, so among several devices with reg_count y the last
					// one in dev_seq order wins. For devices A, B, C with y on A and B, B is
					// chosen.
					if ("y".equals(row.getString("reg_count"))) {
						regDevCurRow = row;
					}
				}
				// Without any reg_count y, the last device in line order counts, for example C in
				// A, B, C.
				if (regDevCurRow == null) {
					regDevCurRow = bsPlDevTable.get(bsPlDevTable.size() - 1);
				}
			}
			// Only the chosen device's message books progress. Messages from other devices skip
			// every update below and return false.
			if (regDevCurRow.getString("dev_code").equals(bsDevDataRow.getString("dev_code"))) {
				DataRow smtMoRelParam = DataRowImpl.create();
				smtMoRelParam.setObject("org_code", orgCode);
				smtMoRelParam.setObject("mo_code", bsMoDataRow.getObject("mo_code"));
				// smt_mo_rel is optional here; a null result means the order has no model-change
				// record.
				DataRow smtMoRelRow = checkHelper.checkData("smt_mo_rel", smtMoRelParam, 0L);

				// 无机种切换记录，或已完成的轨道/面之外仍有产出时，更新工单进度
				boolean isOk = smtMoRelRow == null ||
						(smtMoRelRow != null &&
								("y".equals(smtMoRelRow.getString("one_cmp_flag")) &&
										NumberUtils.greater(twoTrackPcbCount, BigDecimal.ZERO)) ||
								("y".equals(smtMoRelRow.getString("two_cmp_flag")) &&
										NumberUtils.greater(oneTrackPcbCount, BigDecimal.ZERO)) ||
								("y".equals(smtMoRelRow.getString("top_cmp_flag")) &&
										NumberUtils.greater(botPcbCount, BigDecimal.ZERO)) ||
								("y".equals(smtMoRelRow.getString("bot_cmp_flag")) &&
										NumberUtils.greater(topPcbCount, BigDecimal.ZERO)));
				// Because && binds tighter than ||, isOk is true with no smt_mo_rel row, or when a
				// completed track or side has output on the other one: one_cmp_flag with track-two
				// output, two_cmp_flag with track-one output, top_cmp_flag with bottom output, or
				// bot_cmp_flag with top output. For example, one_cmp_flag and top_cmp_flag y with
				// only track-one output 10 make isOk false, and the else branch adds 10 to
				// to_top_t_qty.
				if (isOk) {
					DataRow commonParam = DataRowImpl.create();
					BsUtils.setColumnCodeAndValueFromRow(commonParam, bsMoProgRow, new String[] {"org_code", "mo_code", "seq"});
					// The progress row is read again to supply key and prior quantity values as
					// old values of the update. The new totals are computed from bsMoProgRow as
					// read or created earlier.
					DataRow moprogRow = checkHelper.checkData("bs_mo_prog", commonParam, 1L);
					//更新工单进度表的工单进度以及首台完成时间
					DataRow updateMoProg = DataRowImpl.create();
					updateMoProg.setObject("t_qty", NumberUtils.add(bsMoProgRow.getNumeric("t_qty"), pcbCount));
					updateMoProg.setObject("top_t_qty", NumberUtils.add(bsMoProgRow.getNumeric("top_t_qty"), topPcbCount));
					updateMoProg.setObject("bot_t_qty", NumberUtils.add(bsMoProgRow.getNumeric("bot_t_qty"), botPcbCount));
					updateMoProg.setObject("one_t_qty", NumberUtils.add(bsMoProgRow.getNumeric("one_t_qty"), oneTrackPcbCount));
					updateMoProg.setObject("two_t_qty", NumberUtils.add(bsMoProgRow.getNumeric("two_t_qty"), twoTrackPcbCount));

					// 如果进度表首台时间为空则更新
					if (moprogRow.existsAndIsEmpty("fw_bdate")) {
						// fw_bdate is written only when the stored value is empty, so it keeps the
						// server time of the first settling message.
						updateMoProg.setObject("fw_bdate", masterDaoHelper.getServerDateTime());
					}

					BsUtils.setOldColumnCodeAndValueFromRow(updateMoProg, moprogRow, new String[] {"t_qty", "top_t_qty", "bot_t_qty", "one_t_qty", "two_t_qty", "org_code", "mo_code", "seq"});
					masterDaoHelper.updateTable("bs_mo_prog", updateMoProg);

					commonParam.clear();
					BsUtils.setColumnCodeAndValueFromRow(commonParam, bsMoProgWpRow, new String[] {"org_code", "mo_code", "seq"});
					// The process row is re-read the same way; wp_tqty grows by pcbCount only, not
					// by the track or side counts.
					DataRow moProgWpRow = checkHelper.checkData("bs_mo_prog_wp", commonParam, 1L);
					//更新工单工序进度表的工单进度以及工序首台完成时间
					DataRow updateMoProgWp = DataRowImpl.create();
					updateMoProgWp.setObject("wp_tqty", NumberUtils.add(moProgWpRow.getNumeric("wp_tqty"), pcbCount));

					// 如果工序进度表首台时间为空则更新
					if (moprogRow.existsAndIsEmpty("wp_tbdate")) {
						updateMoProgWp.setObject("wp_tbdate", masterDaoHelper.getServerDateTime());
					}
					BsUtils.setOldColumnCodeAndValueFromRow(updateMoProgWp, moProgWpRow, new String[] {"wp_tqty", "org_code", "mo_code", "seq"});
					masterDaoHelper.updateTable("bs_mo_prog_wp", updateMoProgWp);

				}
				else {
					//更新机种切换的数量
					DataRow updateSmtMoRel = DataRowImpl.create();
					// A completed track adds its own count to whichever side is flagged completed,
					// top before bottom.
					if ("y".equals(smtMoRelRow.getString("one_cmp_flag"))) {
						if ("y".equals(smtMoRelRow.getString("top_cmp_flag"))) {
							updateSmtMoRel.setObject("to_top_t_qty", NumberUtils.add(smtMoRelRow.getNumeric("to_top_t_qty"), oneTrackPcbCount));
							updateSmtMoRel.setObject("old_to_top_t_qty", smtMoRelRow.getNumeric("to_top_t_qty"));
						}
						else if ("y".equals(smtMoRelRow.getString("bot_cmp_flag"))) {
							updateSmtMoRel.setObject("to_bot_t_qty", NumberUtils.add(smtMoRelRow.getNumeric("to_bot_t_qty"), oneTrackPcbCount));
							updateSmtMoRel.setObject("old_to_bot_t_qty", smtMoRelRow.getNumeric("to_bot_t_qty"));
						}
					}

					// Both track additions start from the stored value, so when both track flags
					// are y, track two's sum is the one that remains in the update row.
					if ("y".equals(smtMoRelRow.getString("two_cmp_flag"))) {
						if ("y".equals(smtMoRelRow.getString("top_cmp_flag"))) {
							updateSmtMoRel.setObject("to_top_t_qty", NumberUtils.add(smtMoRelRow.getNumeric("to_top_t_qty"), twoTrackPcbCount));
							updateSmtMoRel.setObject("old_to_top_t_qty", smtMoRelRow.getNumeric("to_top_t_qty"));
						}
						else if ("y".equals(smtMoRelRow.getString("bot_cmp_flag"))) {
							updateSmtMoRel.setObject("to_bot_t_qty", NumberUtils.add(smtMoRelRow.getNumeric("to_bot_t_qty"), twoTrackPcbCount));
							updateSmtMoRel.setObject("old_to_bot_t_qty", smtMoRelRow.getNumeric("to_bot_t_qty"));
						}
					}

					// With neither track completed, the side counts are used instead: topPcbCount
					// goes to to_top_t_qty when top is completed, otherwise botPcbCount goes to
					// to_bot_t_qty when bottom is.
					boolean isAllFl = "n".equals(smtMoRelRow.getString("one_cmp_flag")) && "n".equals(smtMoRelRow.getString("two_cmp_flag"));
					if (isAllFl) {
						if ("y".equals(smtMoRelRow.getString("top_cmp_flag"))) {
							updateSmtMoRel.setObject("to_top_t_qty", NumberUtils.add(smtMoRelRow.getNumeric("to_top_t_qty"), topPcbCount));
							updateSmtMoRel.setObject("old_to_top_t_qty", smtMoRelRow.getNumeric("to_top_t_qty"));
						}
						else if ("y".equals(smtMoRelRow.getString("bot_cmp_flag"))) {
							updateSmtMoRel.setObject("to_bot_t_qty", NumberUtils.add(smtMoRelRow.getNumeric("to_bot_t_qty"), botPcbCount));
							updateSmtMoRel.setObject("old_to_bot_t_qty", smtMoRelRow.getNumeric("to_bot_t_qty"));
						}
					}

					// to_t_qty follows whichever side value was written, preferring top. For
					// example, a written to_top_t_qty of 120 makes to_t_qty 120.
					BigDecimal newToTqty = BigDecimal.ZERO;
					if (updateSmtMoRel.existsAndNotEmpty("to_top_t_qty")) {
						newToTqty = updateSmtMoRel.getNumeric("to_top_t_qty");
					}
					else {
						newToTqty = updateSmtMoRel.getNumeric("to_bot_t_qty");
					}

					updateSmtMoRel.setObject("to_t_qty", newToTqty);
					updateSmtMoRel.setObject("old_to_t_qty", smtMoRelRow.getNumeric("to_t_qty"));
					BsUtils.setOldColumnCodeAndValueFromRow(updateSmtMoRel, smtMoRelRow, new String[] {"org_code", "mo_code"});
					masterDaoHelper.updateTable("smt_mo_rel", updateSmtMoRel);
				}
				// The message row update gets is_bqty_flg y with its previous value as
				// old_is_bqty_flg. is_tqty_flag_dev later makes produceWpBoard write is_tqty_flag
				// y.
				upIotDataRow.setObject("is_bqty_flg", "y");
				upIotDataRow.setObject("old_is_bqty_flg", oldIotDataRow.getObject("is_bqty_flg"));
				commonParams.setObject("is_tqty_flag_dev", "y");
				// Track-only or side-only output also reaches this point, but only a positive
				// pcbCount makes the method return true.
				if (NumberUtils.greater(pcbCount, BigDecimal.ZERO)) {
					isOpeTr = true;
				}
			}
		}

		// The ls_ counts are written on every call, including for non-counting devices and zero
		// output.
		commonParams.setNumeric("ls_pcb_count", pcbCount);
		commonParams.setNumeric("ls_top_pcb_count", topPcbCount);
		commonParams.setNumeric("ls_bot_pcb_count", botPcbCount);
		return isOpeTr;
	}


	/**
	 *
	 * 计算设备更新的履历信息
	 *
	 * @param commonParams 共通参数
	 */
	public void productDevCutOee(final DataRow commonParams) {

		// The aiot_data body must hold an oee map with runTime, stopTime, waitTime and otherTime.
		// Each is parsed from its string form, so each must be present and numeric.
		BaseMessage iotBaseMessage = commonParams.getObject("aiot_data", BaseMessage.class);
		@SuppressWarnings("unchecked")
		Map<?, ?> smtBodyMapRow = (Map<?, ?>) iotBaseMessage.getBody();
		DataRow moDataRow = commonParams.getObject("bs_mo", DataRow.class);
		DataRow devDataRow = commonParams.getObject("bs_dev", DataRow.class);
		String aorgCode = commonParams.getString("org_code");
		String adevCode = devDataRow.getString("dev_code");

		@SuppressWarnings("unchecked")
		Map<String, Object> oeeDataMap = CurrencyMapUtils.getObject(smtBodyMapRow, "oee", Map.class);

		BigDecimal runTime = new BigDecimal(oeeDataMap.get("runTime").toString());
		BigDecimal stopTime = new BigDecimal(oeeDataMap.get("stopTime").toString());
		BigDecimal waitTime = new BigDecimal(oeeDataMap.get("waitTime").toString());
		BigDecimal otherTime = new BigDecimal(oeeDataMap.get("otherTime").toString());
		// 计算历史履历
		Date iotTime = iotBaseMessage.getTime();
		// The message time is floored to its 10-minute bucket in the JVM's default time zone;
		// 14:37:22.500 becomes 14:30:00.000, and that instant is the oee_date key.
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(iotTime);
		BigDecimal currentMin = new BigDecimal(calendar.get(Calendar.MINUTE));
		currentMin = NumberUtils.multiply(NumberUtils.divide(currentMin, 10, 0, RoundingMode.DOWN), new BigDecimal(10));
		calendar.set(Calendar.MINUTE, currentMin.intValue());
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);

		// 每10分查看，更新最新的一条
		String sql = " select * from ( select oee_id,mo_code,oee_date,run_time,wait_time,stop_time,\n" +
				" other_time,total_time,row_number() over(order by created_date desc) rw \n" +
				" from mes_dev_oee  \n" +
				" where org_code=:aorg_code and pl_code=:apl_code and dev_code=:dev_code and oee_date=:od) a where rw = 1";
		DataRow selectParam = DataRowImpl.create();
		selectParam.setObject("aorg_code", aorgCode);
		selectParam.setObject("dev_code", adevCode);
		selectParam.setObject("apl_code", moDataRow.getObject("pl_code"));
		selectParam.setObject("dev_code", adevCode);
		selectParam.setObject("od", calendar.getTime());

		// Only the most recently created record of this line, device and bucket is read
		// (row_number over created_date descending, rw 1), so it is the one that accumulates.
		DataTable oeeTable = masterDaoHelper.select(sql, selectParam);

		// An existing bucket adds the stored times to this message's times and then caps them. For
		// example, stored run 400 plus reported run 300 gives 700, which computeOee cuts to run
		// 600 with all other times 0.
		if (oeeTable.isNotEmpty()) {
			DataRow oeeRow = oeeTable.get(0);
			runTime = NumberUtils.add(oeeRow.getNumeric("run_time"), runTime);
			stopTime = NumberUtils.add(oeeRow.getNumeric("stop_time"), stopTime);
			waitTime = NumberUtils.add(oeeRow.getNumeric("wait_time"), waitTime);
			otherTime = NumberUtils.add(oeeRow.getNumeric("other_time"), otherTime);
			// 更新数据的时候,总履历不能大于600秒
			DataRow result = computeOee(runTime, stopTime, waitTime, otherTime);
			runTime = result.getNumeric("run_time");
			stopTime = result.getNumeric("stop_time");
			waitTime = result.getNumeric("wait_time");
			otherTime = result.getNumeric("other_time");
			DataRow updateRow = new DataRowImpl();
			updateRow.setObject("run_time", runTime);
			updateRow.setObject("stop_time", stopTime);
			updateRow.setObject("wait_time", waitTime);
			updateRow.setObject("other_time", otherTime);
			updateRow.setObject("total_time", NumberUtils.add(runTime, stopTime, waitTime, otherTime));
			BsUtils.setOldColumnCodeAndValueFromRow(updateRow, oeeRow,
					new String[] {"total_time", "run_time", "stop_time", "wait_time", "other_time", "oee_id"});
			masterDaoHelper.updateTable("mes_dev_oee", updateRow);
		}
		else {
			// A new bucket stores this message's times after the same capping, with a fresh uuid
			// as oee_id and the order's mo_code.
			DataRow result = computeOee(runTime, stopTime, waitTime, otherTime);
			runTime = result.getNumeric("run_time");
			stopTime = result.getNumeric("stop_time");
			waitTime = result.getNumeric("wait_time");
			otherTime = result.getNumeric("other_time");
			DataRow addRow = new DataRowImpl();
			addRow.setObject("oee_id", uuidHelper.next());
			addRow.setObject("org_code", aorgCode);
			addRow.setObject("pl_code", moDataRow.getObject("pl_code"));
			addRow.setObject("dev_code", adevCode);
			addRow.setObject("oee_date", calendar.getTime());
			addRow.setObject("run_time", runTime);
			addRow.setObject("stop_time", stopTime);
			addRow.setObject("wait_time", waitTime);
			addRow.setObject("other_time", otherTime);
			addRow.setObject("total_time", NumberUtils.add(runTime, stopTime, waitTime, otherTime));

			addRow.setObject("created_by", requestHelper.getUser() == null ? "admin" : requestHelper.getUser().getUserCode());
			addRow.setObject("created_date", masterDaoHelper.getServerDateTime());

			addRow.setObject("mo_code", moDataRow.getObject("mo_code"));
			masterDaoHelper.insertTable("mes_dev_oee", addRow);
		}
	}

	/**
	 * 生产贴片反馈 吸嘴明细
	 *
	 * @param commonParams 各种参数
	 */
	@SuppressWarnings("unchecked")
	public void produceAddNozzles(final DataRow commonParams) {

		// Writes one smt_pos_nozzle row with its own uuid for each entry of the body's nozzles
		// list; an empty list returns without writing.
		Map<String, Object> smtBodyMapRow = commonParams.getObject("amsg_body", Map.class);
		DataRow moDataRow = commonParams.getObject("bs_mo", DataRow.class);
		DataRow plDataRow = commonParams.getObject("bs_pl", DataRow.class);
		DataRow devDataRow = commonParams.getObject("bs_dev", DataRow.class);
		String orgCode = commonParams.getString("org_code");

		List<Map> smtNozzlePosListMap = (List<Map>) CurrencyMapUtils.getObject(smtBodyMapRow, "nozzles");
		if (smtNozzlePosListMap.isEmpty()) {
			return;
		}
		smtNozzlePosListMap.forEach(smtNozzlePosMap -> {
			// 写入站位吸嘴记录
			DataRow addNozzle = DataRowImpl.create();
			addNozzle.setObject("nz_id", uuidHelper.next());
			addNozzle.setObject("org_code", orgCode);
			addNozzle.setObject("mo_code", moDataRow.getObject("mo_code"));
			addNozzle.setObject("pl_code", plDataRow.getObject("pl_code"));
			addNozzle.setObject("dev_code", devDataRow.getObject("dev_code"));
			addNozzle.setObject("sub_code", smtNozzlePosMap.get("subId"));
			addNozzle.setObject("pos_code", smtNozzlePosMap.get("posLoc"));
			// A blank nozzleName is stored as -, and the entry's mountQty and lossQty become
			// suck_qty and loss_qty.
			addNozzle.setObject("nozzle_code", "".equals(CurrencyMapUtils.getString(smtNozzlePosMap, "nozzleName")) ? "-" : CurrencyMapUtils.getString(smtNozzlePosMap, "nozzleName"));
			addNozzle.setObject("suck_qty", smtNozzlePosMap.get("mountQty"));
			addNozzle.setObject("loss_qty", smtNozzlePosMap.get("lossQty"));
			addNozzle.setObject("created_by", requestHelper.getUser() == null ? "admin" : requestHelper.getUser().getUserCode());
			addNozzle.setObject("created_date", masterDaoHelper.getServerDateTime());
			masterDaoHelper.insertTable("smt_pos_nozzle", addNozzle);
		});
	}

	/**
	 * 验证 mes_mo_eam 转产待清零
	 *
	 * @param params 共通参数
	 * @return 是否已清零
	 */
	@MasterTransactional
	public boolean validateDevTranClear(final DataRow params) {
		// Returns true when no zeroing is pending for this device and order, and false while it
		// is. It needs amsg_body, bs_dev, bs_mo, bs_pl and org_code. cancel_tfzero_check defaults
		// to y when absent or empty.
		Map<String, Object> smtBodyMapRow = params.getObject("amsg_body", Map.class);
		DataRow bsDevRow = params.getObject("bs_dev", DataRow.class);
		DataRow moDataRow = params.getObject("bs_mo", DataRow.class);
		DataRow plDataRow = params.getObject("bs_pl", DataRow.class);
		String orgCode = params.getString("org_code");
		String cancelTfzeroCheck = params.notExistsOrIsEmpty("cancel_tfzero_check")?"y":params.getString("cancel_tfzero_check");

		String adsMoEamSql = " select moeam_inc,eam_code,last_msg_date,created_date,\n" +
				" first_panel_qty,last_panel_qty,is_set_zero,iot_flag_stat \n" +
				" from mes_mo_eam a  where org_code=:aorg_code\n" +
				" and mo_code=:amo_code and eam_code=:eam_code\n" +
				" and eam_src=:eam_src and pl_code=:apl_code \n" +
				" and is_rel_mo=:is_rel_mo order by moeam_inc desc";
		DataRow moEamParam = DataRowImpl.create();
		moEamParam.setObject("aorg_code", orgCode);
		moEamParam.setObject("amo_code", moDataRow.getObject("mo_code"));
		moEamParam.setObject("eam_code", bsDevRow.getObject("dev_code"));
		moEamParam.setObject("eam_src", 1);
		moEamParam.setObject("apl_code", plDataRow.getString("pl_code"));
		moEamParam.setObject("is_rel_mo", "y");

		// The device's order-equipment rows (eam_src 1, is_rel_mo y) come newest first by
		// moeam_inc; with none, the check passes at once.
		DataTable adsMoEamTable =  masterDaoHelper.select(adsMoEamSql, moEamParam);
		if (adsMoEamTable.isEmpty()) {
			return true;
		}
		adsMoEamTable.forEach(moEamRow -> moEamRow.setDate("last_msg_date", masterDaoHelper.getServerDateTime()));
		boolean isWpResuck = "wpresuck".equals(CurrencyMapUtils.getString(smtBodyMapRow, "iot_data_src"));
		// cancel_tfzero_check n or a wpresuck message skips the zeroing check and returns true.
		if ("n".equals(cancelTfzeroCheck) || isWpResuck) {
			return true;
		}
		// Only the newest row is examined and updated below.
		DataRow adsMoEamRow = adsMoEamTable.get(0);

		// 自动创建一个待清零的异常
		String exceSql = "select exce_code,exce_name from bs_exce where org_code=:org_code and exce_code=:exce_code and is_valid=:is_valid";
		DataRow bsExceParam = DataRowImpl.create();
		bsExceParam.setObject("org_code", orgCode);
		bsExceParam.setObject("exce_code", "exce_005");
		bsExceParam.setObject("is_valid", "y");
		// When no valid exce_005 row exists, one with that code is inserted, so the handle query
		// and inserts below always have an exception code and name.
		DataRow bsExceRow = masterDaoHelper.selectOne(exceSql, bsExceParam);
		if (bsExceRow == null) {
			bsExceRow = DataRowImpl.create();
			bsExceRow.setObject("org_code", orgCode);
			bsExceRow.setObject("exce_code", "exce_005");
			bsExceRow.setObject("exce_name", "转产待清零");
			bsExceRow.setObject("is_valid", "y");
			bsExceRow.setObject("exce_clas", 1);
			bsExceRow.setObject("exce_type_code", "-");
			bsExceRow.setObject("created_by", requestHelper.getUser() == null ? "admin" : requestHelper.getUser().getUserCode());
			bsExceRow.setObject("created_date", masterDaoHelper.getServerDateTime());
			masterDaoHelper.insertTable("bs_exce", bsExceRow);
		}

		String exceHandSql =" select  exce_hand_inc, org_code,doc_code  from bs_exce_handle " +
				" where org_code=:org_code and exce_hand_stat =:exce_hand_stat and doc_code=:doc_code and exce_code=:exce_code and dev_code=:dev_code and pl_code=:pl_code";
		DataRow exceHandParams = DataRowImpl.create();
		exceHandParams.setObject("org_code", orgCode);
		exceHandParams.setObject("exce_hand_stat", 0);
		exceHandParams.setObject("doc_code", moDataRow.getObject("mo_code"));
		exceHandParams.setObject("exce_code", bsExceRow.getObject("exce_code"));
		exceHandParams.setObject("dev_code", bsDevRow.getObject("dev_code"));
		exceHandParams.setObject("pl_code", plDataRow.getObject("pl_code"));
		// Open (stat 0) exce_005 handles for this order, device and line decide whether a new
		// handle is raised or existing ones are closed.
		DataTable exceHandTable = masterDaoHelper.select(exceHandSql, exceHandParams);
		// apnlQty stays 0 when the body has no prodQty. When prodQty is present, its panelQty must
		// be too, since it is read through toString.
		BigDecimal apnlQty = BigDecimal.ZERO;

		// 取出当次生产值
		if (smtBodyMapRow.containsKey("prodQty")) {
			@SuppressWarnings("unchecked")
			Map<?, ?> prodQtyMap = CurrencyMapUtils.getObject(smtBodyMapRow, "prodQty", Map.class);
			String panelQty = prodQtyMap.get("panelQty").toString();
			apnlQty = new BigDecimal(panelQty);
		}
		// While is_set_zero is not y, the device still awaits zeroing. The first such message
		// raises one exce_005 handle and records its panel count as first_panel_qty; later ones
		// find the open handle and change nothing. All of them return false.
		if (!"y".equals(adsMoEamRow.getString("is_set_zero"))) {
			// 没有未处理的待清零异常时新增
			if (exceHandTable.isEmpty()) {
				DataRow addExceHandleRow = DataRowImpl.create();
				addExceHandleRow.setLong("exce_hand_inc", masterDaoHelper.getSequenceValue("exce_hand_inc"));
				addExceHandleRow.setObject("org_code", orgCode);
				addExceHandleRow.setObject("doc_code", moDataRow.getObject("mo_code"));
				addExceHandleRow.setObject("exce_code", bsExceRow.getObject("exce_code"));
				addExceHandleRow.setObject("exce_info", bsExceRow.getObject("exce_name"));
				addExceHandleRow.setObject("pl_code", plDataRow.getObject("pl_code"));
				addExceHandleRow.setObject("wp_code", params.getObject("mesp0010_value"));
				addExceHandleRow.setObject("dev_code", bsDevRow.getObject("dev_code"));
				addExceHandleRow.setObject("exce_hand_stat", 0);
				addExceHandleRow.setObject("exce_src", 0);
				iotExceHandleManageService.addExc(addExceHandleRow);

				// 记录首次拼板数
				DataRow updateRow = DataRowImpl.create();
				updateRow.setObject("first_panel_qty", apnlQty);
				BsUtils.setOldColumnCodeAndValueFromRow(updateRow, adsMoEamRow, new String[] {"first_panel_qty", "moeam_inc"});
				masterDaoHelper.updateTable("mes_mo_eam", updateRow);
			}
			return false;
		}

		// 处理已有的待清零异常
		if (exceHandTable.isNotEmpty()) {
			// Once is_set_zero is y, every open handle is closed through handExc, with its
			// doc_code passed as mo_code.
			exceHandTable.forEach(exceHandRow -> {
				DataRow updataRow = DataRowImpl.create();
				BsUtils.setColumnCodeAndValueFromRow(updataRow, exceHandRow, new String[] {"exce_hand_inc", "org_code"});
				updataRow.setObject("mo_code", exceHandRow.getObject("doc_code"));
				iotExceHandleManageService.handExc(updataRow);
			});
		}

		// After zeroing, first_panel_qty is set to 1 and last_panel_qty to this message's panel
		// count, on every such message.
		DataRow updateRow = DataRowImpl.create();
		updateRow.setObject("first_panel_qty", BigDecimal.ONE);
		updateRow.setObject("last_panel_qty", apnlQty);
		BsUtils.setOldColumnCodeAndValueFromRow(updateRow, adsMoEamRow, new String[] {"first_panel_qty", "last_panel_qty", "moeam_inc"});
		masterDaoHelper.updateTable("mes_mo_eam", updateRow);

		// 设备上报的工单与当前工单一致时更新iot标识状态
		if (smtBodyMapRow.containsKey("moCode") && Objects.equals(moDataRow.getString("mo_code"),CurrencyMapUtils.getString(smtBodyMapRow, "moCode"))) {
			// When the body's moCode equals the current order, an iot_flag_stat of 1 is advanced
			// to 2.
			if (1 == adsMoEamRow.getInt("iot_flag_stat")) {
				DataRow updateMoRow = DataRowImpl.create();
				updateMoRow.setObject("iot_flag_stat", 2);
				BsUtils.setOldColumnCodeAndValueFromRow(updateMoRow, adsMoEamRow, new String[] {"iot_flag_stat", "moeam_inc"});
				masterDaoHelper.updateTable("mes_mo_eam", updateMoRow);
			}
		}
		else {
			// For another or absent moCode, stat 2 returns false unless the body has a moCode key
			// with an empty value; any other stat passes. For example, stat 2 with another order's
			// moCode returns false, and stat 1 with it returns true.
			boolean isOk = ( 2 == adsMoEamRow.getInt("iot_flag_stat")) && smtBodyMapRow.containsKey("moCode") && "".equals(CurrencyMapUtils.getString(smtBodyMapRow, "moCode"));
			if (!isOk && 2 == adsMoEamRow.getInt("iot_flag_stat")) {
				return false;
			}
		}
		return true;
	}

	/**
	 * 供料车临时信息
	 * @param addFedsPreldRow 上料车临时信息row
	 * @param dsFeederMap 从smt通讯方式里获取的上料车信息
	 */
	public void insertFedsPreld(DataRow addFedsPreldRow,final Map<String, Object> dsFeederMap) {
		// The map must hold subId, posLoc and serailNo, each stored through toString. fed_sl_stat
		// 3, mn_inc 0 and fed_opt_type 1 are filled only when the caller's row lacks those keys,
		// so caller values win. The key comes from the smt_preld_inc sequence.
		addFedsPreldRow.setObject("sub_code", dsFeederMap.get("subId").toString());
		addFedsPreldRow.setObject("pos_code", dsFeederMap.get("posLoc").toString());
		addFedsPreldRow.setObject("iot_mf_dev_sn", dsFeederMap.get("serailNo").toString());

		if (addFedsPreldRow.notExists("fed_sl_stat")) {
			addFedsPreldRow.setObject("fed_sl_stat", 3);
		}

		if (addFedsPreldRow.notExists("mn_inc")) {
			addFedsPreldRow.setObject("mn_inc", BigDecimal.ZERO);
		}
		if (addFedsPreldRow.notExists("fed_opt_type")) {
			addFedsPreldRow.setObject("fed_opt_type", BigDecimal.ONE);
		}

		addFedsPreldRow.setObject("smt_preld_inc", masterDaoHelper.getSequenceValue("smt_preld_inc"));
		addFedsPreldRow.setObject("created_by", requestHelper.getUser() == null ? "admin" : requestHelper.getUser().getUserCode());
		addFedsPreldRow.setObject("created_date", masterDaoHelper.getServerDateTime());
		masterDaoHelper.insertTable("smt_feds_preld", addFedsPreldRow);
	}

	/**
	 * 插入iot消息数据历史记录
	 * @param iotBaseMessage iot消息数据
	 * @param bsDevDataRow 设备信息
	 * @return 返回是否成功
	 */
	public boolean insertBsIotData(final BaseMessage iotBaseMessage, final DataRow bsDevDataRow){

		// Deduplicates by the message's org and id: a known id is logged and yields false with no
		// insert. Otherwise one bs_iot_data row is written with iotd_stat 0 and is_bqty_flg n, the
		// flag that produceDevCutTqty later sets to y on its update row.
		boolean isOk = true;
		DataRow iotDataParam = DataRowImpl.create();
		iotDataParam.setObject("org_code", iotBaseMessage.getOrgCode());
		iotDataParam.setObject("iot_id", iotBaseMessage.getId());
		DataRow iotDataRow = checkHelper.checkData("bs_iot_data", iotDataParam, 0L);
		if (iotDataRow != null) {
			logger.error("出现重复消息数据，msg_id=" + iotBaseMessage.getId());
			isOk = false;
		}
		else {
			@SuppressWarnings("unchecked")
			Map<?, ?> bodyMap = (Map<?, ?>) iotBaseMessage.getBody();
			// 插入消息历史表
			DataRow addBsIotDataRow = DataRowImpl.create();
			addBsIotDataRow.setObject("iot_id", iotBaseMessage.getId());
			addBsIotDataRow.setObject("iot_msg_type", iotBaseMessage.getType());
			addBsIotDataRow.setObject("iot_dev_code", iotBaseMessage.getIotDevCode());
			if (bsDevDataRow != null) {
				addBsIotDataRow.setObject("org_code", bsDevDataRow.getObject("org_code"));
				addBsIotDataRow.setObject("dev_code", bsDevDataRow.getObject("dev_code"));
				addBsIotDataRow.setObject("pl_code", bsDevDataRow.getObject("pl_code"));
			}
			else {
				// Without a device row, org_code is the fixed value 001, and dev_code and pl_code
				// are left unset.
				addBsIotDataRow.setObject("org_code", "001");
			}
			// A null body leaves mo_code and iot_data_src unset.
			if (bodyMap != null) {
				addBsIotDataRow.setObject("mo_code", CurrencyMapUtils.getString(bodyMap, "moCode"));
				addBsIotDataRow.setObject("iot_data_src", CurrencyMapUtils.getString(bodyMap, "iotDataSrc"));
			}
			addBsIotDataRow.setObject("iotd_stat", 0);
			addBsIotDataRow.setObject("is_bqty_flg", "n");
			addBsIotDataRow.setObject("created_by", requestHelper.getUser() == null ? "admin" : requestHelper.getUser().getUserCode());
			addBsIotDataRow.setObject("created_date", masterDaoHelper.getServerDateTime());
			masterDaoHelper.insertTable("bs_iot_data", addBsIotDataRow);
		}
		return isOk;
	}

	/**
	 * 寻找设备信息
	 * @param iotBaseMessage iot消息
	 * @return 返回设备信息
	 */
	public DataRow findBsDevRow(final BaseMessage iotBaseMessage) {
		//获取设备信息
		String iotDevCode = iotBaseMessage.getIotDevCode();
		// Finds the device by the message's iot device code and org code; selectOne gives the row
		// or null, and is_valid is only selected, not filtered on.
		String orgCode = iotBaseMessage.getOrgCode();
		DataRow selectDevParams = DataRowImpl.create();
		selectDevParams.setObject("org_code", orgCode);
		selectDevParams.setObject("iot_dev_code", iotDevCode);
		String bsDevSql = " select org_code,dmd_code,dev_code,dev_name,pt_code,pl_code,wu_code,dev_stat,\n" +
				" iot_dev_code,ibox_code,is_bjoint,store_code,storeloc_code,is_valid \n" +
				" from bs_dev \n" +
				" where iot_dev_code = :iot_dev_code and org_code = :org_code";

		return masterDaoHelper.selectOne(bsDevSql, selectDevParams);

	}

	/**
	 * 寻找工单信息
	 * @param commonParams 共通参数
	 * @return 返回工单信息
	 */
	public DataRow findMoDataRow(final DataRow commonParams) {
		// Resolves the order for this device and, as a side effect, stores the device's line in
		// commonParams as bs_pl. It throws BusinessException when the device is on no line. It
		// also throws when the line has no running order, unless is_thow_err is n.
		DataRow resultMoRow = null;
		String moCode = "";
		DataRow bsDevRow = commonParams.getObject("bs_dev", DataRow.class);
		// 查询设备线体相关信息
		DataRow plDevParams = DataRowImpl.create();
		BsUtils.setColumnCodeAndValueFromRow(plDevParams, bsDevRow, new String[] {"org_code", "dev_code"});
		String plSql = "select org_code,pl_code,dev_code from bs_pl_dev where org_code=:org_code and dev_code=:dev_code";
		DataTable splDevTable = masterDaoHelper.select(plSql, plDevParams);
		// The error message smt.msg.0169 is formatted with the device code.
		if (splDevTable.isEmpty()) {
			throw new BusinessException(messageHelper.getAsFormat("smt.msg.0169", bsDevRow.getString("dev_code")));
		}

		// When the device is assigned to several lines, only the first returned row is used.
		DataRow plDevRow = splDevTable.get(0);
		DataRow plParam = DataRowImpl.create();
		plParam.setObject("org_code", plDevRow.getObject("org_code"));
		plParam.setObject("pl_code", plDevRow.getObject("pl_code"));
		DataRow bsPlRow = checkHelper.checkData("bs_pl", plParam, 1L);
		commonParams.setObject("bs_pl", bsPlRow);
		// 判断当前设备是否在转产中
		String devTfSql = "select mo_code_t from smt_dev_tf where org_code=:org_code and pl_code=:pl_code and dev_code=:dev_code and dev_tf_stat = :dev_tf_stat";
		DataRow devTfParams = DataRowImpl.create();
		BsUtils.copyNotBlankValue(plDevParams, devTfParams, new String[] {"org_code", "dev_code"});
		devTfParams.setString("pl_code", plDevRow.getString("pl_code"));
		devTfParams.setObject("dev_tf_stat", 2);
		// A changeover record in state 2 for this device on the line takes priority. The order is
		// then the mo_code_t of its first row, and the schedule is not consulted.
		DataTable dsDevTfTable = masterDaoHelper.select(devTfSql, devTfParams);

		if (dsDevTfTable.isNotEmpty()) {
			DataRow moParams = DataRowImpl.create();
			BsUtils.setColumnCodeAndValueFromRow(moParams, bsDevRow, new String[]{"org_code"});
			moParams.setObject("mo_code", dsDevTfTable.get(0).getString("mo_code_t"));
			resultMoRow = checkHelper.checkData("bs_mo", moParams, 1L);
			return resultMoRow;
		}
		// 查询最早的任务的工单
		DataRow findMoParams = DataRowImpl.create();
		BsUtils.setColumnCodeAndValueFromRow(findMoParams, plDevRow,new String[]{"org_code", "pl_code"});
		// getFirstPbdateMo returns at most one row: the running order with the earliest pbdate on
		// the line.
		DataTable smoTable = getFirstPbdateMo(findMoParams);
		// 没有找到工单时按参数返回空行或报错
		if (smoTable.isEmpty()) {
			// is_thow_err n makes a line without a running order return an empty row instead of
			// throwing smt.msg.0170.
			if (commonParams.existsAndNotEmpty("is_thow_err")&&"n".equals(commonParams.getString("is_thow_err"))) {
				return DataRowImpl.create();
			}
			else {
				throw new BusinessException(messageHelper.getAsFormat("smt.msg.0170", plDevRow.getString("pl_code")));
			}
		}

		DataRow smoRow = smoTable.get(0);
		moCode = smoRow.getString("mo_code");

		// 查询该工单在此设备上是否在转产中
		String moTfSql = " select mo_code_t from smt_dev_tf where org_code = :org_code and pl_code=:pl_code and dev_code=:dev_code and mo_code=:mo_code and dev_tf_stat = :dev_tf_stat";
		DataRow tfMoParams = DataRowImpl.create();
		BsUtils.setColumnCodeAndValueFromRow(tfMoParams, plDevRow, new String[] {"org_code", "pl_code", "dev_code"});
		tfMoParams.setObject("mo_code", smoRow.getObject("mo_code"));
		tfMoParams.setObject("dev_tf_stat", 2);
		DataTable devMoTfTable = masterDaoHelper.select(moTfSql, tfMoParams);
		if (devMoTfTable.isNotEmpty()) {
			moCode = devMoTfTable.get(0).getString("mo_code");
		}

		DataRow moParams = DataRowImpl.create();
		BsUtils.setColumnCodeAndValueFromRow(moParams, bsDevRow, new String[]{"org_code"});
		moParams.setObject("mo_code", moCode);
		resultMoRow = checkHelper.checkData("bs_mo", moParams, 1 | 1L << 21);
		return resultMoRow;
	}

	/**
	 * 插入异常处理信息
	 * @param params 传递的参数信息
	 */
	public void insertBsExceHandle(final DataRow params) {
		// Inserts one exce_016 handle for params' mo_code as doc_code. It copies the org, line,
		// device, sub and position codes and the cause, and takes wp_code from the mesp0010 phase
		// parameter for params' phase_code.
		DataRow bsExceHandle = DataRowImpl.create();
		String awpCode = bsPhasePrmService.getString(params.getString("org_code"),params.getString("phase_code"), "mesp0010", true);
		BsUtils.setColumnCodeAndValueFromRow(bsExceHandle, params, new String[] {"org_code", "pl_code", "dev_code",
				"sub_code", "pos_code"});
		bsExceHandle.setLong("exce_hand_inc", masterDaoHelper.getSequenceValue("exce_hand_inc"));
		bsExceHandle.setObject("doc_code", params.getObject("mo_code"));
		bsExceHandle.setObject("exce_code", "exce_016");
		bsExceHandle.setObject("wp_code", awpCode);
		bsExceHandle.setObject("exce_hand_cause", params.getObject("exce_hand_cause"));
		masterDaoHelper.insertTable("bs_exce_handle", bsExceHandle);
	}

	/**
	 * 检查是否存在正在上料相同的数据，不存在则插入
	 * @param dsSubMn 基础信息
	 * @param addRow 添加字段数据
	 */
	public void checkSubAndAddPreldRowByNoMo(final DataRow dsSubMn, DataRow addRow) {
		// Inserts into smt_feds_preld only when no row with fed_sl_stat 1 exists for the same
		// order, line, device, sub, position, lpn_id and org, so a repeated call with the same
		// data adds nothing. The caller's addRow is filled and inserted in place.
		DataRow selectParams = DataRowImpl.create();
		BsUtils.setColumnCodeAndValueFromRow(selectParams, dsSubMn, new String[]{"mo_code","pl_code","dev_code","sub_code","pos_code","org_code","lpn_id"});
		String sql = " select 1 from smt_feds_preld " +
				" where mo_code=:mo_code and pl_code=:pl_code and dev_code=:dev_code " +
				"and sub_code=:sub_code and pos_code=:pos_code and lpn_id=:lpn_id " +
				"and fed_sl_stat=:fed_sl_stat and org_code=:org_code";
		selectParams.setObject("fed_sl_stat",1);
		if (!masterDaoHelper.hasData(sql,selectParams)) {
			BsUtils.setColumnCodeAndValueFromRow(addRow, dsSubMn, new String[]{"org_code","mo_code","pl_code","dev_code","sub_code","pos_code","mn_inc","lpn_id","lpn"});
			addRow.setObject("fed_sl_stat",1);
			addRow.setObject("fed_opt_type",1);
			addRow.setObject("smt_preld_inc", masterDaoHelper.getSequenceValue("smt_preld_inc"));
			addRow.setObject("created_by", requestHelper.getUser() == null ? "admin" : requestHelper.getUser().getUserCode());
			addRow.setObject("created_date", masterDaoHelper.getServerDateTime());
			masterDaoHelper.insertTable("smt_feds_preld", addRow);
		}
	}

	/**
	 * 从生产反馈底层数据计算需要提交最终结算数量统计
	 *
	 * @param commonParams 共通数据
	 * @return 返回生产反馈数量设备必要数据统计信息
	 */
	@SuppressWarnings("unchecked")
	public DataRow calcPcbCount(final DataRow commonParams) {
		// Computes this message's pcb_count, one_track_pcb_count, two_track_pcb_count,
		// top_pcb_count and bot_pcb_count. Production numbers come from prod_qty when set,
		// otherwise from the body's prodQty. bs_mo_smt, bs_mo, bs_dev and bs_pl must be present,
		// and bs_pl_smt is stored back into commonParams.
		DataRow resultRow = DataRowImpl.create();
		DataRow bsMoSmtDataRow = commonParams.getObject("bs_mo_smt", DataRow.class);

		Map<String, Object> sdsProdDataMap = null;
		if (commonParams.existsAndNotEmpty("prod_qty")) {
			sdsProdDataMap = commonParams.getObject("prod_qty", Map.class);
		}
		else {
			Map<String, Object> smtBodyMapRow = commonParams.getObject("amsg_body", Map.class);
			sdsProdDataMap = CurrencyMapUtils.getObject(smtBodyMapRow, "prodQty", Map.class);
		}

		DataRow bsMoDataRow = commonParams.getObject("bs_mo", DataRow.class);
		DataRow bsDevDataRow = commonParams.getObject("bs_dev", DataRow.class);
		DataRow bsPlDataRow = commonParams.getObject("bs_pl", DataRow.class);
		String orgCode = commonParams.getString("org_code");


		DataRow bsPlSmtParam = DataRowImpl.create();
		bsPlSmtParam.setObject("org_code", orgCode);
		bsPlSmtParam.setObject("pl_code", bsPlDataRow.getObject("pl_code"));
		DataRow bsPlSmtRow = checkHelper.checkData("bs_pl_smt", bsPlSmtParam, 1L);
		commonParams.setObject("bs_pl_smt",bsPlSmtRow);

		BigDecimal pcbCount = BigDecimal.ZERO, oneTrackPcbCount = BigDecimal.ZERO, twoTrackPcbCount = BigDecimal.ZERO, topPcbCount = BigDecimal.ZERO, botPcbCount = BigDecimal.ZERO;
		// 优先取pcb数量，否则按拼板数换算
		if (NumberUtils.greater(CurrencyMapUtils.getNumeric(sdsProdDataMap, "pcbQty"), BigDecimal.ZERO)) {
			// A positive pcbQty is taken as is; otherwise panelQty is multiplied by joined_board,
			// for example 5 panels with joined_board 4 give 20.
			pcbCount = CurrencyMapUtils.getNumeric(sdsProdDataMap, "pcbQty");
		}
		else {
			pcbCount = NumberUtils.multiply(CurrencyMapUtils.getNumeric(sdsProdDataMap, "panelQty"), bsMoSmtDataRow.getNumeric("joined_board"));
		}

		DataRow bsDevMdSmtParam = DataRowImpl.create();
		BsUtils.setColumnCodeAndValueFromRow(bsDevMdSmtParam, bsDevDataRow, new String[] {"org_code", "dmd_code"});
		DataRow bsDevMdSmtRow = checkHelper.checkData("bs_dev_md_smt", bsDevMdSmtParam, 0L);

		// 设备型号启用gerbera时扣除对应板数
		if (bsDevMdSmtRow!=null&&"y".equals(bsDevMdSmtRow.getString("imp_gerbera"))) {
			// When the device model has imp_gerbera y, 1 board is subtracted for bom_side 0 and 2
			// otherwise, never going below 0: 20 becomes 19 or 18, and 1 becomes 0 either way.
			if (0 == bsMoSmtDataRow.getInt("bom_side")) {
				pcbCount = NumberUtils.subtract(pcbCount, 1);
			}
			else {
				pcbCount = NumberUtils.subtract(pcbCount, 2);
			}
			if (NumberUtils.less(pcbCount, BigDecimal.ZERO)) {
				pcbCount = BigDecimal.ZERO;
			}
		}
		// 单双轨的处理
		if (NumberUtils.greater(CurrencyMapUtils.getNumeric(sdsProdDataMap, "firstTrackPcbQty"), BigDecimal.ZERO)) {
			// Each track follows the same rule: a positive track PCB count wins, otherwise the
			// track panel count times joined_board. Track counts are not reduced by the
			// imp_gerbera step.
			oneTrackPcbCount = CurrencyMapUtils.getNumeric(sdsProdDataMap, "firstTrackPcbQty");
		}
		else {
			oneTrackPcbCount = NumberUtils.multiply(CurrencyMapUtils.getNumeric(sdsProdDataMap, "firstTrackPanelQty"), bsMoSmtDataRow.getNumeric("joined_board"));
		}

		if (NumberUtils.greater(CurrencyMapUtils.getNumeric(sdsProdDataMap, "secondTrackPcbQty"), BigDecimal.ZERO)) {
			twoTrackPcbCount = CurrencyMapUtils.getNumeric(sdsProdDataMap, "secondTrackPcbQty");
		}
		else {
			twoTrackPcbCount = NumberUtils.multiply(CurrencyMapUtils.getNumeric(sdsProdDataMap, "secondTrackPanelQty"), bsMoSmtDataRow.getNumeric("joined_board"));
		}

		// 获取工单已完成数量
		DataRow moPrgParam = DataRowImpl.create();
		moPrgParam.setObject("org_code", orgCode);
		moPrgParam.setObject("pl_code", bsPlDataRow.getObject("pl_code"));
		moPrgParam.setObject("mo_code", bsMoDataRow.getObject("mo_code"));
		String moProgSql = " select top_t_qty,bot_t_qty,one_t_qty,two_t_qty,t_qty from bs_mo_prog where org_code=:org_code and pl_code=:pl_code and mo_code=:mo_code and tf_code is null";
		// Completed quantities from the progress row with tf_code null feed the cumulative rules
		// below; without a row they all stay 0.
		DataTable bsMoProgTable = masterDaoHelper.select(moProgSql, moPrgParam);

		BigDecimal moTopQty = BigDecimal.ZERO, moBotQty = BigDecimal.ZERO, moOneQty = BigDecimal.ZERO, moTwoQty = BigDecimal.ZERO, moTqty = BigDecimal.ZERO;
		if (bsMoProgTable.isNotEmpty()) {
			DataRow moProg = bsMoProgTable.get(0);
			moTopQty = moProg.getNumeric("top_t_qty");
			moBotQty = moProg.getNumeric("bot_t_qty");
			moOneQty = moProg.getNumeric("one_t_qty");
			moTwoQty = moProg.getNumeric("two_t_qty");
			moTqty = moProg.getNumeric("t_qty");
		}

		// Dual-track handling applies only when the line is two-way and its dev_model is 1.
		boolean isTwoWay = "y".equals(bsPlSmtRow.getString("is_twoway")) && bsPlSmtRow.getInt("dev_model") == 1;
		if (isTwoWay) {
			// t_qty_type 3 takes the smaller cumulative track total. For example, track one
			// 30+100=130 and track two 20+105=125 give 125. Other types add the two reported
			// tracks, 30+20=50.
			if (3 == bsMoSmtDataRow.getInt("t_qty_type")) {
				// 取累计较少一条轨道的数量
				if (NumberUtils.lessEqual(NumberUtils.add(oneTrackPcbCount, moOneQty), NumberUtils.add(twoTrackPcbCount, moTwoQty))) {
					pcbCount = NumberUtils.add(oneTrackPcbCount, moOneQty);
				}
				else {
					pcbCount = NumberUtils.add(twoTrackPcbCount, moTwoQty);
				}
			}
			else {//其他的两轨加起来结算
				pcbCount = NumberUtils.add(oneTrackPcbCount, twoTrackPcbCount);
			}
		}


		// 按拼板方式换算
		if (1 != bsMoSmtDataRow.getInt("t_qty_type") && 2 != bsMoSmtDataRow.getInt("t_qty_type")) {
			// For t_qty_type other than 1 and 2, joined_type converts the count: 1 halves it (6
			// decimals, rounded down), 2 multiplies by joined_mult, and 3 multiplies by
			// joined_mult then halves. Other values leave it unchanged. For example, 25 with
			// joined_type 3 and joined_mult 2 stays 25.
			if (1 == bsMoSmtDataRow.getInt("joined_type")) {
				pcbCount = NumberUtils.divide(pcbCount, new BigDecimal(2), 6, RoundingMode.DOWN);
			}
			else if (2 == bsMoSmtDataRow.getInt("joined_type")) {
				pcbCount = NumberUtils.multiply(pcbCount, bsMoSmtDataRow.getNumeric("joined_mult"));
			}
			else if (3 == bsMoSmtDataRow.getInt("joined_type")) {
				pcbCount = NumberUtils.divide(NumberUtils.multiply(pcbCount, bsMoSmtDataRow.getNumeric("joined_mult")), new BigDecimal(2), 6, RoundingMode.DOWN);
			}
			// 双轨取累计数量时扣除已完成数量
			if (isTwoWay && 3 == bsMoSmtDataRow.getInt("t_qty_type")) {
				// In the cumulative two-track mode the completed total is subtracted, turning the
				// cumulative figure into this message's increment: 125 with t_qty 110 gives 15.
				pcbCount = NumberUtils.subtract(pcbCount, moTqty);
			}

			// 不小于0
			if (NumberUtils.less(pcbCount, BigDecimal.ZERO)) {
				pcbCount = BigDecimal.ZERO;
			}
		}
		else {
			// t_qty_type 1 and 2 ignore the reported count and derive the top and bottom board
			// counts from material consumption.
			DataRow dsSingParam = DataRowImpl.create();
			dsSingParam.setObject("aorg_code", orgCode);
			dsSingParam.setObject("amo_code", bsMoDataRow.getObject("mo_code"));
			dsSingParam.setObject("date1", CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(), 180));
			dsSingParam.setObject("is_online_check", "y");
			dsSingParam.setObject("is_main", "y");
			// 查询只用于单面的主料站位
			String dsSingSql = " select mtrl_code,dev_code,top_dosage,bot_dosage \n" +
					" from (    select mtrl_code,dev_code,top_dosage,bot_dosage, \n" +
					"    row_number() over(partition by dev_code order by case when is_online_check is null then 2 else 1 end,   " +
					" case when top_dosage is null then 0 else top_dosage end desc) top_rw,\n" +
					"    row_number() over(partition by dev_code order by case when is_online_check is null then 2 else 1 end,   " +
					" case when bot_dosage is null then 0 else bot_dosage end desc) bot_rw,\n" +
					" count(1) over(partition by a.main_code) cn   from bs_mo_mtrlloc a \n" +
					"   left join (      " +
					" select main_code, max(is_online_check) is_online_check from bs_mn_lpn      " +
					" where org_code=:aorg_code and mn_code=:amo_code and tf_code is null      " +
					" and mn_out_date>=:date1 and is_online_check=:is_online_check group by main_code   " +
					") b on a.mtrl_code=b.main_code\n" +
					"   where org_code=:aorg_code " +
					"  and mo_code=:amo_code and pos_type in (1,3) and is_main=:is_main \n" +
					"   and top_dosage * bot_dosage = 0 and top_dosage + bot_dosage >0 " +
					" ) x \n" +
					" where (top_rw = 1 and top_dosage>0 or bot_rw = 1 and bot_dosage>0 ) and cn = 1 order by dev_code";
			// Keeps main materials of pos_type 1 or 3 used on exactly one side (one of top_dosage
			// and bot_dosage is 0 and their sum is positive) that occur once in the order's
			// positions (cn 1). Per device, the top-ranked top-side and bottom-side rows are kept,
			// ranking materials with an online-checked lpn in the last 180 days first, then by
			// dosage descending.
			DataTable dsSingTable = masterDaoHelper.select(dsSingSql, dsSingParam);
			// Rows of the current device are tried first.
			List<DataRow> devSingleDosageMtrllocList = dsSingTable.stream()
					.filter(dsRow -> Objects.equals(dsRow.getString("dev_code"), bsDevDataRow.getString("dev_code")))
					.collect(Collectors.toList());
			// 本设备不足两条时，取全部记录中首个上面和下面的站位
			if (devSingleDosageMtrllocList.size() < 2) {
				// If this device has fewer than two such rows, the first top-side and the first
				// bottom-side rows of any device (ordered by dev_code) are used instead, at most
				// one of each.
				devSingleDosageMtrllocList.clear();
				Optional<DataRowImpl> topOptional = dsSingTable.stream().filter(dsRow -> NumberUtils.greater(dsRow.getNumeric("top_dosage"),BigDecimal.ZERO)).findFirst();
				Optional<DataRowImpl> botOptional = dsSingTable.stream().filter(dsRow -> NumberUtils.greater(dsRow.getNumeric("bot_dosage"),BigDecimal.ZERO)).findFirst();
				if (topOptional.isPresent()) {
					devSingleDosageMtrllocList.add(topOptional.get());
				}
				if (botOptional.isPresent()) {
					devSingleDosageMtrllocList.add(botOptional.get());
				}
			}
			List<String> mtrlCodeList = new ArrayList<>(16);
			devSingleDosageMtrllocList.forEach(devSingRow -> mtrlCodeList.add(devSingRow.getString("mtrl_code")));

			// 获取发出的单次用量
			String dsDgSql = " select mtrl_code,dosage from bs_mn_mtrl\n" +
					" where org_code=:aorg_code and mn_code=:amo_code and is_main=:is_main and mtrl_code in(:s_mtrl_code)";
			DataRow dsDgParam = DataRowImpl.create();
			dsDgParam.setObject("aorg_code", orgCode);
			dsDgParam.setObject("amo_code", bsMoDataRow.getString("mo_code"));
			dsDgParam.setObject("is_main", "y");
			dsDgParam.setObject("s_mtrl_code", mtrlCodeList);
			// bs_mn_mtrl gives each chosen material's per-board dosage for the order.
			DataTable dsDgTable = masterDaoHelper.select(dsDgSql, dsDgParam);

			//获取上料数量
			String dsLdSql = " select main_code,sum(used_qty-loss_qty) used_qty,\n" +
					" sum(suck_qty-loss_qty) suck_qty  from mes_mo_mtrl_ld\n" +
					" where org_code=:aorg_code and mo_code=:amo_code and main_code in(:s_mtrl_code)\n" +
					" group by main_code";
			// Suck quantity net of loss is summed per material over all loads of the order, with
			// no date or status filter, so it is cumulative consumption.
			DataTable dsLdTable = masterDaoHelper.select(dsLdSql, dsDgParam);

			// 按吸料数量除以单次用量计算上下面板数
			for (DataRow devSingleRow : devSingleDosageMtrllocList) {
				// Boards per row are the cumulative suck quantity divided by the dosage, 2
				// decimals rounded down; for example 1005 / 20 = 50.25. A top-side row with a
				// positive dosage sets topPcbCount, any other row sets botPcbCount, and a later
				// row of the same side overwrites an earlier one.
				BigDecimal aDosage = BigDecimal.ZERO;
				BigDecimal aQty = BigDecimal.ZERO;
				for (DataRowImpl dsRow : dsDgTable.getRows()) {
					if (dsRow.getString("mtrl_code").equals(devSingleRow.getString("mtrl_code"))) {
						aDosage = dsRow.getNumeric("dosage");
						break;
					}
				}
				for (DataRowImpl dsLdRow : dsLdTable.getRows()) {
					if (dsLdRow.getString("main_code").equals(devSingleRow.getString("mtrl_code"))) {
						aQty = dsLdRow.getNumeric("suck_qty");
						break;
					}
				}
				if (NumberUtils.greater(devSingleRow.getNumeric("top_dosage"), BigDecimal.ZERO) && NumberUtils.greater(aDosage, BigDecimal.ZERO)) {
					topPcbCount = NumberUtils.divide(aQty, aDosage, 2, RoundingMode.DOWN);
				}
				else {
					botPcbCount = NumberUtils.divide(aQty, aDosage, 2, RoundingMode.DOWN);
				}
			}
			// 按上下面累计数量选取板数
			if (NumberUtils.lessEqual(NumberUtils.add(topPcbCount, moTopQty), NumberUtils.add(botPcbCount, moBotQty))) {

				// The bottom count is taken when cumulative top (top plus completed top) does not
				// exceed cumulative bottom; otherwise the top count. For example, top 50 with 40
				// done (90) against bottom 60 with 20 done (80) takes the top count 50.
				pcbCount = botPcbCount;
			}
			else {
				pcbCount = topPcbCount;
			}
			// 扣除已完成数量
			if (NumberUtils.lessEqual(pcbCount, moTqty)) {
				pcbCount = BigDecimal.ZERO;
			}
			else {
				pcbCount = NumberUtils.subtract(pcbCount, moTqty);
			}
			// 上下面分别扣除已完成数量，不足则为0
			if (NumberUtils.lessEqual(topPcbCount, moTopQty)) {
				// Each side is reduced by its own completed value, floored at 0: top 50-40=10,
				// bottom 60-20=40.
				topPcbCount = BigDecimal.ZERO;
			}
			else {
				topPcbCount = NumberUtils.subtract(topPcbCount, moTopQty);
			}
			if (NumberUtils.lessEqual(botPcbCount, moBotQty)) {
				botPcbCount = BigDecimal.ZERO;
			}
			else {
				botPcbCount = NumberUtils.subtract(botPcbCount, moBotQty);
			}
		}

		// Results go only into resultRow; commonParams receives none of the five counts here.
		resultRow.setNumeric("pcb_count", pcbCount);
		resultRow.setNumeric("one_track_pcb_count", oneTrackPcbCount);
		resultRow.setNumeric("two_track_pcb_count", twoTrackPcbCount);
		resultRow.setNumeric("top_pcb_count", topPcbCount);
		resultRow.setNumeric("bot_pcb_count", botPcbCount);
		return resultRow;
	}

	/**
	 *
	 * 生产贴片反馈时按pcb数量扣减手工料及特殊料的上料数量
	 *
	 * @param commonParams 共通参数
	 * @param pcbCount  要处理的发出数量
	 */
	public void productDevCutHandAndPcbMtrl(DataRow commonParams, BigDecimal pcbCount) {
		// Deducts from online loads (ld_stat 1) of the order that are hand positions (pos_type 4)
		// or have mtrl_spcl 4, over every line and device of the order.
		DataRow bsMoDataRow = commonParams.getObject("bs_mo", DataRow.class);
		String orgCode = commonParams.getString("org_code");

		// 根据工单获取在线的手工料及特殊料上料记录
		String adsLdSql = " select  global_id,ld_inc,mn_inc,sub_code,pos_code,mtrl_code,dosage, ld_stat,ud_by,mo_code,org_code,\n" +
				" main_code,lpn_id,lpn, ld_qty,used_qty,loss_qty,remain_qty,suck_qty, mtrl_spcl \n" +
				" from mes_mo_mtrl_ld a where a.org_code=:aorg_code and a.mo_code=:amo_code  " +
				"and (pos_type = :pos_type or mtrl_spcl =:mtrl_spcl ) and ld_stat = :ld_stat  order by main_code,ld_inc";
		DataRow commonParam = DataRowImpl.create();
		commonParam.setObject("aorg_code", orgCode);
		commonParam.setObject("amo_code", bsMoDataRow.getObject("mo_code"));
		commonParam.setObject("pos_type", 4);
		commonParam.setObject("mtrl_spcl", 4);
		commonParam.setObject("ld_stat", 1);
		DataTable adsLdTable = masterDaoHelper.select(adsLdSql, commonParam);

		if (adsLdTable.isNotEmpty()) {
			// 按主料分组
			Map<String, List<DataRow>> mesMoMtrlLdRowMainMap = new HashMap<>(16);
			// Rows are grouped by main_code, keeping the query's ld_inc order within each group;
			// the HashMap fixes no order between materials.
			adsLdTable.forEach(adsRow -> {
				List<DataRow> mtrlLdRow = mesMoMtrlLdRowMainMap.get(adsRow.getString("main_code"));
				if (mtrlLdRow == null) {
					mtrlLdRow = new ArrayList<>(16);
				}
				mtrlLdRow.add(adsRow);
				mesMoMtrlLdRowMainMap.put(adsRow.getString("main_code"), mtrlLdRow);
			});

			String adosageSql = " select dosage from bs_mn_mtrl where org_code=:aorg_code and mn_code=:amo_code and main_code=:amain_code and is_main=:is_main";
			DataRow adsosageParam = DataRowImpl.create();
			adsosageParam.setObject("aorg_code", orgCode);
			adsosageParam.setObject("amo_code", bsMoDataRow.getObject("mo_code"));
			adsosageParam.setObject("is_main","y");
			// 按主料逐一扣减
			for (String key : mesMoMtrlLdRowMainMap.keySet()) {
				List<DataRow> mtrlLdRows = mesMoMtrlLdRowMainMap.get(key);
				adsosageParam.setObject("amain_code", key);
				// Each material's dosage comes from bs_mn_mtrl, and the amount to deduct is
				// pcbCount times dosage; 10 boards at dosage 3 give 30. A non-positive amount
				// skips the material.
				DataRow bsMnMtrlRow = masterDaoHelper.selectOne(adosageSql, adsosageParam);
				BigDecimal akQty = NumberUtils.multiply(pcbCount, bsMnMtrlRow.getNumeric("dosage"));
				if (!NumberUtils.greater(akQty, BigDecimal.ZERO)) {
					continue;
				}
				// The amount left after each load goes to the next load of the same material. A
				// failing load is logged and skipped, and op_type 0 stops the material.
				for (int i = 0; i < mtrlLdRows.size(); i++) {
					DataRow dsPosParam = DataRowImpl.create();
					dsPosParam.setObject("ds_pos_row", mtrlLdRows.get(i));
					dsPosParam.setObject("last_row", (mtrlLdRows.size() == 1 || i == mtrlLdRows.size() - 1));
					dsPosParam.setObject("org_code", orgCode);
					DataRow resultRow = null;
					try {
						resultRow = smtProduceCutForeachDsService.foreachDsPosByHandAndPcbMtrl(dsPosParam, akQty);
					}
					catch (Exception e) {
						logger.error(e.getMessage(), e);
						continue;
					}
					akQty = resultRow.getNumeric("ak_qty");
					if (resultRow.exists("op_type")) {
						if (NumberUtils.equal(resultRow.getNumeric("op_type"), BigDecimal.ZERO)) {
							break;
						}
					}
				}
			}
		}
	}

	/**
	 * 生产贴片反馈设备治工具更新
	 *
	 * @param commonParams  共通参数
	 * @param pcbCount  要处理的发出数量
	 */

	public void productDevCutMtool(DataRow commonParams, BigDecimal pcbCount) {
		// Updates usage of the order's tools of model type 0 in processes whose phase type is 2,
		// for rows with tf_code null and is_rel_mo y.
		DataRow bsMoDataRow = commonParams.getObject("bs_mo", DataRow.class);
		DataRow bsMoSmtDataRow = commonParams.getObject("bs_mo_smt", DataRow.class);
		String orgCode = commonParams.getString("org_code");

		// 根据工单获取治工具
		DataRow commParam = DataRowImpl.create();
		commParam.setObject("mmd_type", 0);
		commParam.setObject("aorg_code", orgCode);
		commParam.setObject("amo_code", bsMoDataRow.getObject("mo_code"));
		commParam.setObject("is_rel_mo", "y");
		commParam.setObject("phase_type", 2);

		String adsMoEamSql = " select a.org_code,a.moeam_inc,b.mtool_code,a.pl_code,a.this_used_times,a.tot_used_times,a.uk_used_times,\n " +
				" f.load_prod_qty, count(1) over(partition by b.mmd_code, a.wp_code) cnt\n" +
				" from mes_mo_eam a\n" +
				"  inner join bs_mtool b on a.org_code=b.org_code and a.eam_code=b.mtool_code and a.eam_src=2\n" +
				"  inner join bs_mtool_md c on c.org_code=b.org_code and c.mmd_code=b.mmd_code and c.mmd_type=:mmd_type\n" +
				"  inner join bs_wp d on a.org_code=d.org_code and a.wp_code=d.wp_code\n" +
				"  inner join bs_phase e on d.org_code=e.org_code and d.phase_code=e.phase_code\n" +
				"  left join bs_mtool_md_nr f on c.org_code=f.org_code and c.mmd_code=f.mmd_code\n" +
				" where a.org_code=:aorg_code  and a.mo_code=:amo_code  and a.tf_code is null  and a.is_rel_mo=:is_rel_mo  and e.phase_type=:phase_type\n";

		DataTable moEamTable = masterDaoHelper.select(adsMoEamSql, commParam);
		// 换算为拼板数
		BigDecimal apnlQty = NumberUtils.divide(pcbCount, bsMoSmtDataRow.getNumeric("joined_board"), 4, RoundingMode.DOWN);

		// apnlQty converts boards to panels, 4 decimals rounded down; 21 boards with joined_board
		// 4 give 5.2500.
		if (moEamTable.isEmpty()) {
			return;
		}

		moEamTable.forEach(mesMoEamRow -> {
			//更新治工具使用次数
			BigDecimal atimes = apnlQty;
			BigDecimal aloadQty = mesMoEamRow.getNumeric("load_prod_qty");
			BigDecimal acnt = mesMoEamRow.getNumeric("cnt");
			// Panels are divided by the model's load_prod_qty, then by cnt, the number of tools of
			// the same model in the same process; a 0 in either is treated as 1. For example, 6
			// panels with load 2 and cnt 3 give 1 use per tool.
			if (NumberUtils.equal(aloadQty, BigDecimal.ZERO)) {
				aloadQty = BigDecimal.ONE;
			}
			if (NumberUtils.equal(acnt, BigDecimal.ZERO)) {
				acnt = BigDecimal.ONE;
			}
			atimes = NumberUtils.divide(NumberUtils.divide(atimes, aloadQty), acnt);
			// A failing tool update is logged, and the remaining tools are still updated.
			try {
				smtProduceCutForeachDsService.foreachUpMtoolRow(mesMoEamRow, atimes);
			}
			catch (Exception e) {
				logger.error(e.getMessage(), e);
			}
		});
	}


	/**
	 * 生产贴片反馈钢网更新
	 *
	 * @param commonParams  共通参数
	 * @param pcbCount  要处理的发出数量
	 */
	public void productDevCutSteelMesh(DataRow commonParams, BigDecimal pcbCount) {
		// Updates usage of the order's tools of model type 2 with tf_code null and is_rel_mo y.
		DataRow bsMoDataRow = commonParams.getObject("bs_mo", DataRow.class);
		DataRow bsMoSmtDataRow = commonParams.getObject("bs_mo_smt", DataRow.class);
		String orgCode = commonParams.getString("org_code");

		// 根据工单获取钢网
		DataRow commParam = DataRowImpl.create();
		commParam.setObject("mmd_type", 2);
		commParam.setObject("aorg_code", orgCode);
		commParam.setObject("amo_code", bsMoDataRow.getObject("mo_code"));
		commParam.setObject("is_rel_mo", "y");

		String adsMoEamSql = " select a.org_code,a.moeam_inc,b.mtool_code,a.pl_code,a.this_used_times,a.tot_used_times,a.uk_used_times from mes_mo_eam a\n" +
				" inner join bs_mtool b on a.org_code=b.org_code and a.eam_code=b.mtool_code and a.eam_src=2\n" +
				" inner join bs_mtool_md c on c.org_code=b.org_code and c.mmd_code=b.mmd_code and c.mmd_type=:mmd_type\n" +
				" where a.org_code=:aorg_code and a.mo_code=:amo_code and a.tf_code is null and a.is_rel_mo=:is_rel_mo";

		DataTable moEamTable = masterDaoHelper.select(adsMoEamSql, commParam);
		// 换算为拼板数
		BigDecimal apnlQty = NumberUtils.divide(pcbCount, bsMoSmtDataRow.getNumeric("joined_board"), 4, RoundingMode.DOWN);

		if (moEamTable.isEmpty()) {
			return;
		}

		moEamTable.forEach(mesMoEamRow -> {
			//更新钢网使用次数
			BigDecimal atimes = apnlQty;
			// t_qty_type 2 counts each panel twice, so 5.25 panels add 10.5 uses.
			if (bsMoSmtDataRow.getInt("t_qty_type") == 2) {
				atimes = NumberUtils.multiply(atimes, new BigDecimal(2));
			}
			try {
				smtProduceCutForeachDsService.foreachUpMtoolRow(mesMoEamRow, atimes);
			}
			catch (Exception e) {
				logger.error(e.getMessage(), e);
			}
		});
	}


	/**
	 * 生产贴片反馈设备刮刀更新
	 *
	 * @param commonParams  共通参数
	 * @param pcbCount  要处理的发出数量
	 */
	public void productDevCutScraper(DataRow commonParams, BigDecimal pcbCount) {
		// Updates the order's tools of model type 3 (scrapers), choosing which ones from the
		// printing devices found.
		DataRow bsMoDataRow = commonParams.getObject("bs_mo", DataRow.class);
		DataRow bsMoSmtDataRow = commonParams.getObject("bs_mo_smt", DataRow.class);
		DataRow bsPlDataRow = commonParams.getObject("bs_pl", DataRow.class);
		String orgCode = commonParams.getString("org_code");

		// 获取线体印刷设备的刮刀数量
		DataRow commParam = DataRowImpl.create();
		commParam.setObject("dmd_type", 3);
		commParam.setObject("is_valid", "y");
		commParam.setObject("aorg_code", orgCode);
		commParam.setObject("amo_code", bsMoDataRow.getObject("mo_code"));
		String adsScrpSql = " select a.dev_code,sum(d.scraper_qty) over() scraper_qty from bs_pl_dev a\n" +
				" inner join bs_dev b on a.org_code=b.org_code and a.dev_code=b.dev_code\n" +
				" inner join bs_dev_md c on b.org_code=c.org_code and b.dmd_code=c.dmd_code\n" +
				" inner join bs_dev_md_silk d on d.org_code=c.org_code and d.dmd_code=c.dmd_code\n" +
				" where c.dmd_type = :dmd_type and c.is_valid=:is_valid and d.scraper_qty > 0 and exists(select 1 from bs_mo_sched x where x.org_code=:aorg_code and x.mo_code=:amo_code and a.pl_code=x.pl_code)";
		// Lists valid printing devices (model type 3 with a positive scraper_qty) on lines where
		// the order is scheduled. sum(...) over() puts the total scraper count of all those rows
		// on every row.
		DataTable smtPlDevTable = masterDaoHelper.select(adsScrpSql, commParam);

		// 获取工单关联的刮刀
		commParam.clear();
		commParam.setObject("mmd_type", 3);
		commParam.setObject("aorg_code", orgCode);
		commParam.setObject("amo_code", bsMoDataRow.getObject("mo_code"));
		commParam.setObject("is_rel_mo", "y");

		String adsMoEamSql = " select a.org_code,a.moeam_inc,b.mtool_code,a.pl_code,a.this_used_times,a.tot_used_times,a.uk_used_times,\n" +
				" row_number() over(order by moeam_inc) rw from mes_mo_eam a\n" +
				" inner join bs_mtool b on a.org_code=b.org_code and a.eam_code=b.mtool_code and a.eam_src=2\n" +
				" inner join bs_mtool_md c on c.org_code=b.org_code and c.mmd_code=b.mmd_code and c.mmd_type=:mmd_type\n" +
				" where a.org_code=:aorg_code and a.mo_code=:amo_code and a.tf_code is null and a.is_rel_mo=:is_rel_mo";
		// Selects the order's scrapers with tf_code null and is_rel_mo y.
		DataTable moEamTable = masterDaoHelper.select(adsMoEamSql, commParam);

		// 换算为拼板数
		BigDecimal apnlQty = NumberUtils.divide(pcbCount, bsMoSmtDataRow.getNumeric("joined_board"), 4, RoundingMode.DOWN);

		if (moEamTable.isEmpty()){
			return;
		}
		// Only rows copied into this list are updated. When no printing device is found, it stays
		// empty and no scraper changes.
		List<DataRow> moEamRowCopy = new ArrayList<>(16);


		if (!smtPlDevTable.isEmpty()) {
			// With a total of 2 scrapers, completed panels choose the set. Completed panels are
			// t_qty summed over the progress rows, divided by joined_board and rounded down. An
			// even count takes scrapers with index below the number of device rows; an odd count
			// takes the rest, added from the end. With 2 scrapers and 1 device row, 10 panels use
			// scraper 0 and 11 use scraper 1.
			if (NumberUtils.equal(smtPlDevTable.get(0).getNumeric("scraper_qty"), new BigDecimal(2))) {
				// 按已完成拼板数的奇偶选择使用的刮刀
				String bsMoProgSql = "select t_qty from bs_mo_prog where org_code=:org_code and mo_code=:mo_code and pl_code=:pl_code";
				DataRow selectParam = DataRowImpl.create();
				selectParam.setObject("org_code", orgCode);
				selectParam.setObject("mo_code",bsMoDataRow.getObject("mo_code"));
				selectParam.setObject("pl_code",bsPlDataRow.getObject("pl_code"));
				DataTable bsMoProgTable = masterDaoHelper.select(bsMoProgSql, selectParam);
				BigDecimal tpnls = BigDecimal.ZERO;
				for (DataRowImpl bsMoProgRow : bsMoProgTable.getRows()) {
					tpnls = NumberUtils.add(tpnls, bsMoProgRow.getNumeric("t_qty"));
				}
				tpnls = NumberUtils.divide(tpnls, bsMoSmtDataRow.getNumeric("joined_board"),0, RoundingMode.DOWN);
				int size = moEamTable.size();
				if (tpnls.intValue() % 2 == 0) {
					for (int i = 0; i < size; i++) {
						if (i < smtPlDevTable.size()) {
							moEamRowCopy.add(moEamTable.get(i));
						}
					}
				}
				else {
					for (int i = size-1; i >= 0; i--) {
						if (size - i <=  size - smtPlDevTable.size()) {
							moEamRowCopy.add(moEamTable.get(i));
						}
					}
				}
			}
			else {// 其余情况所有刮刀都累计
				// With any other total, every order scraper is updated.
				moEamRowCopy.addAll(moEamTable.getRows());
			}
		}


		moEamRowCopy.forEach(mesMoEamRow -> {
			//更新刮刀使用次数
			BigDecimal atimes;
			// 4把刮刀时每把计四分之一
			if (!smtPlDevTable.isEmpty() && NumberUtils.equal(smtPlDevTable.get(0).getNumeric("scraper_qty"), new BigDecimal(4))) {
				// With a total of 4 scrapers, each selected one gets a quarter of the panels, so 5
				// panels add 1.25 uses; otherwise the full panel count is added.
				atimes = NumberUtils.multiply(apnlQty, new BigDecimal(0.25));
			}
			else {
				atimes = apnlQty;
			}
			try {
				smtProduceCutForeachDsService.foreachUpMtoolRow(mesMoEamRow, atimes);
			}
			catch (Exception e) {
				logger.error(e.getMessage(), e);
			}
		});
	}

	/**
	 * 处理生产贴片反馈料盘数量变更
	 *
	 * @param commonParams  共通参数
	 * @param pcbCount  要处理的发出数量
	 * @param topPcbCount 上面板数
	 * @param botPcbCount 下面板数
	 */
	public void productDevCutTray(DataRow commonParams,BigDecimal pcbCount, BigDecimal topPcbCount, BigDecimal botPcbCount) {
		// Deducts tray material (pos_type 2) from online loads of the order across all its
		// devices.
		DataRow bsMoDataRow = commonParams.getObject("bs_mo", DataRow.class);
		DataRow bsMoSmtDataRow = commonParams.getObject("bs_mo_smt", DataRow.class);
		String orgCode = commonParams.getString("org_code");

		// joined_type为1时板数乘2
		if (1 == bsMoSmtDataRow.getInt("joined_type")) {
			// joined_type 1 doubles pcbCount, so 10 becomes 20. This only affects the dosage
			// branch below, since the side branch uses topPcbCount and botPcbCount.
			pcbCount = NumberUtils.multiply(pcbCount, new BigDecimal(2));
		}
		// 获取料盘上料记录
		String adsLdSql = " select  global_id,ld_inc,mn_inc,dev_code,sub_code,pos_code,mtrl_code,dosage, ld_stat,ud_by,mo_code,org_code,\n" +
				" main_code,lpn_id,lpn, ld_qty,used_qty,loss_qty,remain_qty,suck_qty \n" +
				" from mes_mo_mtrl_ld  where org_code=:aorg_code and mo_code=:amo_code  " +
				"and pos_type = :pos_type  and ld_stat = :ld_stat  order by main_code,ld_inc";
		DataRow commonParam = DataRowImpl.create();
		commonParam.setObject("aorg_code", orgCode);
		commonParam.setObject("amo_code", bsMoDataRow.getObject("mo_code"));
		commonParam.setObject("pos_type", 2);
		commonParam.setObject("ld_stat", 1);
		DataTable adsLdTable = masterDaoHelper.select(adsLdSql, commonParam);

		// 获取料盘站位的用量
		String adsLocSql = " select main_code,dev_code,top_dosage,bot_dosage,dosage from bs_mo_mtrlloc where org_code=:aorg_code and mo_code=:amo_code and is_main=:is_main  and pos_type=:pos_type";
		commonParam.clear();
		commonParam.setObject("aorg_code", orgCode);
		commonParam.setObject("amo_code", bsMoDataRow.getObject("mo_code"));
		commonParam.setObject("is_main","y");
		commonParam.setObject("pos_type", 2);
		// Tray position dosages of the order's main materials give the per-board usage.
		DataTable adsLocTable = masterDaoHelper.select(adsLocSql, commonParam);

		if (adsLdTable.isNotEmpty()) {
			// 按主料和设备分组
			Map<String, List<DataRow>> mesMoMtrlLdRowMainMap = new HashMap<>(16);
			// Loads are grouped by main_code followed directly by dev_code with no separator, and
			// positions are matched on the same concatenated key.
			adsLdTable.forEach(adsRow -> {
				String key1 = adsRow.getString("main_code") + adsRow.getString("dev_code");
				List<DataRow> mtrlLdRow = mesMoMtrlLdRowMainMap.get(key1);
				if (mtrlLdRow == null) {
					mtrlLdRow = new ArrayList<>(16);
				}
				mtrlLdRow.add(adsRow);
				mesMoMtrlLdRowMainMap.put(key1, mtrlLdRow);

			});

			// 按主料和设备逐一扣减
			for (String key : mesMoMtrlLdRowMainMap.keySet()) {
				List<DataRow> mtrlLdRows = mesMoMtrlLdRowMainMap.get(key);
				Optional<DataRowImpl> firstOption = adsLocTable.stream()
						.filter(adsLocRow -> Objects.equals(adsLocRow.getString("main_code") + adsLocRow.getString("dev_code"), key))
						.findFirst();
				// A group with no matching tray position is skipped.
				if (!firstOption.isPresent()) {
					continue;
				}

				DataRow bsMoMtrllocCurRow = firstOption.get();
				BigDecimal akQty = BigDecimal.ZERO;
				// t_qty_type 1 or 2 uses the side counts: (top × top_dosage + bottom × bot_dosage)
				// / joined_board, 2 decimals rounded down, e.g. (10×2 + 6×1)/2 = 13. Other types
				// use pcbCount × dosage / joined_board, e.g. 20×3/4 = 15.
				if (bsMoSmtDataRow.getInt("t_qty_type") == 1 || bsMoSmtDataRow.getInt("t_qty_type") == 2) {
					akQty = NumberUtils.divide(
							NumberUtils.add(NumberUtils.multiply(topPcbCount, bsMoMtrllocCurRow.getNumeric("top_dosage")),
							NumberUtils.multiply(botPcbCount, bsMoMtrllocCurRow.getNumeric("bot_dosage")))
							, bsMoSmtDataRow.getNumeric("joined_board"), 2, RoundingMode.DOWN);
				}
				else{
					akQty = NumberUtils.divide(NumberUtils.multiply(pcbCount, bsMoMtrllocCurRow.getNumeric("dosage")), bsMoSmtDataRow.getNumeric("joined_board"), 2, RoundingMode.DOWN);
				}
				if (!NumberUtils.greater(akQty, BigDecimal.ZERO)) {
					continue;
				}
				// The remaining amount flows from load to load within the group, as in the other
				// deduction loops.
				for (int i = 0; i < mtrlLdRows.size(); i++) {
					DataRow dsPosParam = DataRowImpl.create();
					dsPosParam.setObject("ds_pos_row", mtrlLdRows.get(i));
					dsPosParam.setObject("last_row", (mtrlLdRows.size() == 1 || i == mtrlLdRows.size() - 1));
					dsPosParam.setObject("org_code", orgCode);
					DataRow resultRow = null;
					try {
						resultRow = smtProduceCutForeachDsService.foreachDsPosByTray(dsPosParam, akQty);
					}
					catch (Exception e) {
						logger.error(e.getMessage(), e);
						continue;
					}
					akQty = resultRow.getNumeric("ak_qty");
					if (resultRow.exists("op_type")) {
						if (NumberUtils.equal(resultRow.getNumeric("op_type"), BigDecimal.ZERO)) {
							break;
						}
					}
				}
			}
		}
	}


	/**
	 * 生产贴片反馈工序板数更新
	 *
	 * @param commonParams  共通参数
	 * @param pcbCount  要处理的发出数量
	 */
	@MasterTransactional
	public void produceWpBoard(DataRow commonParams, BigDecimal pcbCount) {
		// Adds pcbCount to the smt_wp_board record of the same order, process, device, track, side
		// and 10-minute bucket of the message time, inserting it when absent; trackId comes from
		// the body.
		BaseMessage iotBaseMessage = commonParams.getObject("aiot_data", BaseMessage.class);
		@SuppressWarnings("unchecked")
		Map<?, ?> smtBodyMapRow = (Map<?, ?>) iotBaseMessage.getBody();
		DataRow bsMoDataRow = commonParams.getObject("bs_mo", DataRow.class);
		DataRow bsMoSmtDataRow = commonParams.getObject("bs_mo_smt", DataRow.class);
		DataRow bsDevDataRow = commonParams.getObject("bs_dev", DataRow.class);
		DataRow bsPlDataRow = commonParams.getObject("bs_pl", DataRow.class);
		String orgCode = commonParams.getString("org_code");
		String mesp0010Value = commonParams.getString("mesp0010_value");
		// 计算历史履历
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(iotBaseMessage.getTime());
		int currentMin = calendar.get(Calendar.MINUTE);
		currentMin = NumberUtils.divide(new BigDecimal(currentMin), new BigDecimal(10), 0, RoundingMode.DOWN).intValue() * 10;
		calendar.set(Calendar.MINUTE, currentMin);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);

		// 每10分查看，更新最新的一条
		String adsBrSql = " select wp_board_id,t_qty from smt_wp_board where org_code=:aorg_code " +
				"  and mo_code=:amo_code  and wp_code=:awp_code\n" +
				"  and dev_code=:adev_code  and track_num=:track_num  and bom_side=:bom_side  and board_date=:od";
		DataRow adsBrParam = DataRowImpl.create();
		adsBrParam.setObject("aorg_code", orgCode);
		adsBrParam.setObject("amo_code", bsMoDataRow.getObject("mo_code"));
		adsBrParam.setObject("awp_code", mesp0010Value);
		adsBrParam.setObject("adev_code", bsDevDataRow.getObject("dev_code"));
		adsBrParam.setObject("track_num", CurrencyMapUtils.getNumeric(smtBodyMapRow, "trackId"));

		// t_qty_type 0 or 1 keys the record by the order's bom_side; other types use -1.
		if (bsMoSmtDataRow.getInt("t_qty_type") == 0 || bsMoSmtDataRow.getInt("t_qty_type") == 1) {
			adsBrParam.setObject("bom_side", bsMoSmtDataRow.getObject("bom_side"));
		}
		else {
			adsBrParam.setObject("bom_side", -1);
		}
		adsBrParam.setObject("od", calendar.getTime());
		DataTable adsBrTable = masterDaoHelper.select(adsBrSql, adsBrParam);
		// A new record is inserted even when pcbCount is 0, so every message creates its bucket.
		if (adsBrTable.isEmpty()) {
			DataRow addSmtWpBoard = DataRowImpl.create();
			addSmtWpBoard.setObject("wp_board_id", uuidHelper.next());
			addSmtWpBoard.setObject("org_code", orgCode);
			addSmtWpBoard.setObject("mo_code", bsMoDataRow.getObject("mo_code"));
			addSmtWpBoard.setObject("wp_code", mesp0010Value);
			addSmtWpBoard.setObject("pl_code", bsPlDataRow.getObject("pl_code"));
			addSmtWpBoard.setObject("dev_code", bsDevDataRow.getObject("dev_code"));
			// deviceTime is read from the body using the request's time zone.
			addSmtWpBoard.setObject("dev_time",CurrencyMapUtils.getDateWithTimeZone(smtBodyMapRow, "deviceTime", requestHelper.getTimeZone()));
			addSmtWpBoard.setObject("board_date", calendar.getTime());
			if (bsMoSmtDataRow.getInt("t_qty_type") == 0 || bsMoSmtDataRow.getInt("t_qty_type") == 1) {
				addSmtWpBoard.setObject("bom_side", bsMoSmtDataRow.getObject("bom_side"));
			}
			else {
				addSmtWpBoard.setObject("bom_side", -1);
			}
			addSmtWpBoard.setObject("t_qty", pcbCount);
			// 是否由计数设备结算了工单数量
			String isTqtyFlagDev = (commonParams.notExistsOrIsEmpty("is_tqty_flag_dev")) ? "n" : "y";
			// is_tqty_flag is y whenever is_tqty_flag_dev holds a value, as set by
			// produceDevCutTqty or produceDevCutTqtyOfAsm for the counting device.
			addSmtWpBoard.setObject("is_tqty_flag", isTqtyFlagDev);
			addSmtWpBoard.setObject("created_by", requestHelper.getUser() == null ? "admin" : requestHelper.getUser().getUserCode());
			addSmtWpBoard.setObject("created_date", masterDaoHelper.getServerDateTime());
			masterDaoHelper.insertTable("smt_wp_board", addSmtWpBoard);

			// The first positive output sets wp_tbdate to the message time on the process row with
			// the highest seq, only when that date is empty.
			if (NumberUtils.greater(pcbCount, BigDecimal.ZERO)) {
				//更新首台时间,为空则更新
				String moProgWpSql = " select a.seq,a.org_code,a.mo_code,a.wp_tbdate \n" +
						" from bs_mo_prog_wp a \n" +
						"  inner join bs_mo_tpwp b on a.mo_tpwp_id=b.mo_tpwp_id and a.org_code = b.org_code\n" +
						" where a.org_code=:aorg_code and a.mo_code=:amo_code \n" +
						"  and b.wp_code=:awp_code\n" +
						" order by a.seq desc";
				DataRow moProgWpParam = DataRowImpl.create();
				moProgWpParam.setObject("aorg_code", orgCode);
				moProgWpParam.setObject("amo_code", bsMoDataRow.getObject("mo_code"));
				moProgWpParam.setObject("awp_code", mesp0010Value);
				DataTable moProgWpTable = masterDaoHelper.select(moProgWpSql, moProgWpParam);
				if (moProgWpTable.isNotEmpty() && moProgWpTable.get(0).existsAndIsEmpty("wp_tbdate")) {
					DataRow upMpProgWpRow = DataRowImpl.create();
					upMpProgWpRow.setObject("wp_tbdate", iotBaseMessage.getTime());
					BsUtils.setOldColumnCodeAndValueFromRow(upMpProgWpRow, moProgWpTable.get(0), new String[] {"wp_tbdate", "seq", "org_code", "mo_code"});
					masterDaoHelper.updateTable("bs_mo_prog_wp", upMpProgWpRow);
				}
			}
		}
		else {
			// Every record already in the bucket gets pcbCount added, with its previous t_qty
			// passed as the old value.
			adsBrTable.forEach(brRow -> {
				DataRow upRow = DataRowImpl.create();
				upRow.setObject("t_qty", NumberUtils.add(brRow.getNumeric("t_qty"), pcbCount));
				BsUtils.setOldColumnCodeAndValueFromRow(upRow, brRow, new String[] {"t_qty", "wp_board_id"});
				masterDaoHelper.updateTable("smt_wp_board", upRow);
			});
		}
	}


	/**
	 *
	 * 获取此线体排程开始时间最早的工单
	 * @param params 传入的参数信息，必须包含组织和线体信息
	 * @return 返回此线体最早排程的工单信息表
	 */
	private DataTable getFirstPbdateMo(final DataRow params) {
		// Requires org_code and pl_code. Returns at most one running order (mo_stat 2, phase type
		// 2) scheduled on the line, the one with the earliest pbdate; row_number picks a single
		// row among equal dates.
		checkHelper.checkParams(params, new String[]{"org_code" ,"pl_code"} , 3L);//组织code 与 线体code必须传入
		//查询进行中的工单
		DataRow moParams = DataRowImpl.create();
		BsUtils.setColumnCodeAndValueFromRow(moParams,params,new String[]{"org_code","pl_code"});
		moParams.setObject("phase_type", 2);
		moParams.setObject("mo_stat",2);
		String moSql = " select * from(select bs_mo.org_code,bs_mo.mo_code,bs_mo.is_tf_lock,bs_mo.prod_code,\n" +
				" bs_mo.mo_stat,bs_mo.phase_code,bs_mo_sched.pl_code,\n" +
				" row_number() over(order by bs_mo_sched.pbdate asc) rw \n" +
				" from bs_mo \n" +
				" inner join bs_phase on bs_mo.org_code = bs_phase.org_code and bs_mo.phase_code = bs_phase.phase_code \n" +
				" and bs_phase.phase_type =:phase_type and bs_mo.mo_stat=:mo_stat \n" +
				" inner join bs_mo_sched on bs_mo.org_code = bs_mo_sched.org_code and bs_mo.mo_code = bs_mo_sched.mo_code \n" +
				" where bs_mo_sched.org_code = :org_code and bs_mo_sched.pl_code = :pl_code ) a where a.rw = 1";

		return masterDaoHelper.select(moSql, moParams);
	}


	/**
	 * oee履历计算 各个时间的数据
	 *
	 * @param runTime 运行时间
	 * @param stopTime 停机时间
	 * @param waitTime 待机时间
	 * @param otherTime 其它时间
	 * @return 处理完后的各个时间数据
	 */
	private DataRow computeOee(BigDecimal runTime, BigDecimal stopTime, BigDecimal waitTime, BigDecimal otherTime) {

		// Returns times that sum to exactly 600 seconds. An overflow is removed from other, then
		// wait, then stop, and run alone is capped at 600; any shortfall is added to otherTime.
		// For example, 300/200/150/50 gives 300/200/100/0, and 100/50/50/0 gives 100/50/50/400.
		DataRow result = DataRowImpl.create();
		// 总履历不能大于600秒
		if (NumberUtils.greater(runTime, new BigDecimal(600))) {
			runTime = new BigDecimal(600);
			stopTime = BigDecimal.ZERO;
			waitTime = BigDecimal.ZERO;
			otherTime = BigDecimal.ZERO;
		}
		else if (NumberUtils.greater(NumberUtils.add(runTime, stopTime), new BigDecimal(600))) {
			stopTime = NumberUtils.subtract(new BigDecimal(600), runTime);
			waitTime = BigDecimal.ZERO;
			otherTime = BigDecimal.ZERO;
		}
		else if (NumberUtils.greater(NumberUtils.add(runTime, stopTime, waitTime), new BigDecimal(600))) {
			waitTime = NumberUtils.subtract(NumberUtils.subtract(new BigDecimal(600), runTime), stopTime);
			otherTime = BigDecimal.ZERO;
		}
		else if (NumberUtils.greater(NumberUtils.add(runTime, stopTime, waitTime, otherTime), new BigDecimal(600))) {
			otherTime = NumberUtils.subtract(NumberUtils.subtract(NumberUtils.subtract(new BigDecimal(600), runTime), stopTime), waitTime);

		}
		else {
			otherTime = NumberUtils.subtract(NumberUtils.subtract(NumberUtils.subtract(new BigDecimal(600), runTime), stopTime), waitTime);
		}

		result.setNumeric("run_time", runTime);
		result.setNumeric("stop_time", stopTime);
		result.setNumeric("wait_time", waitTime);
		result.setNumeric("other_time", otherTime);
		return result;
	}

	/**
	 * 按传入的数量结算工单进度并更新相关扣数
	 *
	 * @param commonParams 共通参数值
	 */
	@MasterTransactional
	public void produceDevCutTqtyOfAsm(final DataRow commonParams) {
		// Settles counts given in qty_row instead of a message. It performs produceDevCutTqty's
		// counting-device progress update, then deducts hand and special material, optional tray
		// material, scraper and steel mesh usage, and always ends with produceWpBoard. It needs
		// bs_mo, bs_dev, bs_pl, bs_mo_smt, qty_row, org_code, mesp0010_value and track_num.
		DataRow bsMoDataRow = commonParams.getObject("bs_mo", DataRow.class);
		DataRow bsDevDataRow = commonParams.getObject("bs_dev", DataRow.class);
		DataRow bsPlRow = commonParams.getObject("bs_pl", DataRow.class);
		String plCode = bsPlRow.getString("pl_code");
		DataRow qtyRow = commonParams.getObject("qty_row", DataRow.class);
		String orgCode = commonParams.getString("org_code");
		String mesp0010Value = commonParams.getString("mesp0010_value");

		// A synthetic message stamped with server time is stored as aiot_data and amsg_body. Its
		// body holds trackId and the formatted deviceTime, which is what produceWpBoard reads.
		String curTimeStr = formatHelper.formatDateTime(masterDaoHelper.getServerDateTime());
		BaseMessage iotBaseMessage = new BaseMessage();
		iotBaseMessage.setTime(masterDaoHelper.getServerDateTime());
		Map<String, Object> smtBodyMapRow = new HashMap<>(16);
		smtBodyMapRow.put("trackId", commonParams.getObject("track_num"));
		smtBodyMapRow.put("deviceTime", curTimeStr);
		iotBaseMessage.setBody(smtBodyMapRow);

		commonParams.setObject("aiot_data", iotBaseMessage);
		commonParams.setObject("amsg_body", smtBodyMapRow);

		BigDecimal stdCy = BigDecimal.ZERO;
		//获取标准产能
		DataRow bsStdCyParam = DataRowImpl.create();
		bsStdCyParam.setObject("org_code", orgCode);
		bsStdCyParam.setObject("pl_code", plCode);
		bsStdCyParam.setObject("wp_code", mesp0010Value);
		bsStdCyParam.setObject("prod_code", bsMoDataRow.getObject("prod_code"));

		String bsStdCySql = " select std_cy from bs_std_cy where org_code=:org_code and pl_code=:pl_code and wp_code=:wp_code and prod_code=:prod_code";
		DataRow bsStdCyRow = masterDaoHelper.selectOne(bsStdCySql, bsStdCyParam);
		if (bsStdCyRow != null) {
			stdCy = bsStdCyRow.getNumeric("std_cy");
		}

		BigDecimal pcbCount = qtyRow.getNumeric("pcb_count");
		BigDecimal oneTrackPcbCount = qtyRow.getNumeric("one_track_pcb_count");
		BigDecimal twoTrackPcbCount = qtyRow.getNumeric("two_track_pcb_count");
		BigDecimal topPcbCount = qtyRow.getNumeric("top_pcb_count");
		BigDecimal botPcbCount = qtyRow.getNumeric("bot_pcb_count");

		// bs_pl_smt is loaded and stored in commonParams as calcPcbCount does, although the counts
		// here come from qty_row.
		DataRow bsPlSmtParam = DataRowImpl.create();
		bsPlSmtParam.setObject("org_code", orgCode);
		bsPlSmtParam.setObject("pl_code", plCode);
		DataRow bsPlSmtRow = checkHelper.checkData("bs_pl_smt", bsPlSmtParam, 1L);
		commonParams.setObject("bs_pl_smt",bsPlSmtRow);

		// 获取线体上参与计数的设备
		String plDevSql = "select b.dev_code,c.iot_dev_code,e.save_log,e.reg_count\n" +
				"from bs_pl a \n" +
				"  inner join bs_pl_dev b on a.org_code=b.org_code and a.pl_code=b.pl_code \n" +
				"  inner join bs_dev c on b.org_code=c.org_code and b.dev_code=c.dev_code\n" +
				"  inner join bs_dev_md d on c.org_code=d.org_code and c.dmd_code=d.dmd_code\n" +
				"  left join bs_dev_joint e on c.org_code=e.org_code and c.dev_code=e.dev_code\n" +
				"where a.org_code=:aorg_code and a.pl_code=:apl_code \n" +
				"  and d.dmd_type in (:dmd_types) and d.is_vm_dev =:is_vm_dev and c.is_bjoint=:is_bjoint\n" +
				"  and exists(select 1 from bs_mo_mtrlloc x where x.org_code=:aorg_code and x.mo_code=:amo_code and x.dev_code=c.dev_code)\n" +
				"order by b.dev_seq";
		// Unlike produceDevCutTqty there is no resuck bypass: only devices with is_bjoint y can be
		// counting devices.
		DataRow plDevParam = DataRowImpl.create();
		plDevParam.setObject("aorg_code", orgCode);
		plDevParam.setObject("apl_code", plCode);
		plDevParam.setObject("is_vm_dev", "n");
		plDevParam.setObject("is_bjoint", "y");
		plDevParam.setObject("amo_code", bsMoDataRow.getObject("mo_code"));
		List<Integer> dmdTypeList = new ArrayList<>(16);
		dmdTypeList.add(2);
		dmdTypeList.add(4);
		plDevParam.setObject("dmd_types", dmdTypeList);
		DataTable bsPlDevTable = masterDaoHelper.select(plDevSql, plDevParam);

		// 获取对应的进度表
		String progSql = " select seq,mo_code,org_code,t_qty,top_t_qty,bot_t_qty,one_t_qty,two_t_qty,fw_bdate\n" +
				" from bs_mo_prog where org_code=:aorg_code and mo_code=:amo_code and pl_code=:apl_code and tf_date is null\n";
		DataRow progParam = DataRowImpl.create();
		progParam.setObject("aorg_code", orgCode);
		progParam.setObject("amo_code", bsMoDataRow.getObject("mo_code"));
		progParam.setObject("apl_code", plCode);

		DataRow bsMoProgRow = masterDaoHelper.selectOne(progSql, progParam);

		String moTpWpSql = " select mo_tpwp_id from bs_mo_tpwp where org_code=:aorg_code and mo_code=:amo_code and wp_code=:awp_code \n";
		DataRow moTpWpParam = DataRowImpl.create();
		moTpWpParam.setObject("aorg_code", orgCode);
		moTpWpParam.setObject("amo_code", bsMoDataRow.getObject("mo_code"));
		moTpWpParam.setObject("awp_code", mesp0010Value);
		DataRow moTpWpParamRow = masterDaoHelper.selectOne(moTpWpSql, moTpWpParam);

		// 获取工单工序进度表
		String progWpSql = " select a.org_code,a.seq,a.mo_code,a.wp_tqty,a.wp_tbdate,a.wp_tedate\n" +
				" from bs_mo_prog_wp a\n" +
				" inner join bs_mo_tpwp b on a.mo_tpwp_id=b.mo_tpwp_id\n" +
				" where a.org_code=:aorg_code and a.mo_code=:amo_code\n" +
				" and b.wp_code=:awp_code  and a.is_cancel=:is_cancel";
		DataRow progWpParam = DataRowImpl.create();
		progWpParam.setObject("aorg_code", orgCode);
		progWpParam.setObject("amo_code", bsMoDataRow.getObject("mo_code"));
		progWpParam.setObject("awp_code", mesp0010Value);
		progWpParam.setObject("is_cancel", "n");
		DataRow bsMoProgWpRow = masterDaoHelper.selectOne(progWpSql, progWpParam);

		// 如果工单进度表没数据,则新创建
		if (bsMoProgRow == null) {
			bsMoProgRow = DataRowImpl.create();
			bsMoProgRow.setObject("org_code", orgCode);
			bsMoProgRow.setObject("mo_code", bsMoDataRow.getObject("mo_code"));
			bsMoProgRow.setObject("pl_code", plCode);
			bsMoProgRow.setObject("std_cy", stdCy);
			bsMoProgRow.setObject("seq", BigDecimal.ONE);
			bsMoProgRow.setObject("t_qty", BigDecimal.ZERO);
			bsMoProgRow.setObject("top_t_qty", BigDecimal.ZERO);
			bsMoProgRow.setObject("bot_t_qty", BigDecimal.ZERO);
			bsMoProgRow.setObject("one_t_qty", BigDecimal.ZERO);
			bsMoProgRow.setObject("two_t_qty", BigDecimal.ZERO);
			bsMoProgRow.setObject("scrap_qty", BigDecimal.ZERO);
			bsMoProgRow.setObject("ld_dpart", BigDecimal.ZERO);
			bsMoProgRow.setObject("od_t_qty", BigDecimal.ZERO);
			bsMoProgRow.setObject("od_top_t_qty", BigDecimal.ZERO);
			bsMoProgRow.setObject("od_bot_t_qty", BigDecimal.ZERO);
			bsMoProgRow.setObject("od_one_t_qty", BigDecimal.ZERO);
			bsMoProgRow.setObject("od_two_t_qty", BigDecimal.ZERO);
			bsMoProgRow.setObject("created_by", requestHelper.getUser() == null ? "admin" : requestHelper.getUser().getUserCode());
			bsMoProgRow.setObject("created_date", masterDaoHelper.getServerDateTime());
			masterDaoHelper.insertTable("bs_mo_prog", bsMoProgRow);
		}

		// 如果工单工序进度表没数据,则新创建
		if (bsMoProgWpRow == null) {
			bsMoProgWpRow = DataRowImpl.create();
			bsMoProgWpRow.setObject("org_code", orgCode);
			bsMoProgWpRow.setObject("mo_code", bsMoDataRow.getObject("mo_code"));
			bsMoProgWpRow.setObject("seq", BigDecimal.ONE);
			bsMoProgWpRow.setObject("mo_tpwp_id", moTpWpParamRow.getObject("mo_tpwp_id"));
			bsMoProgWpRow.setObject("wp_ld_stat", 0);
			bsMoProgWpRow.setObject("wp_mtld_stat", 0);
			bsMoProgWpRow.setObject("wp_pstld_stat", 0);
			bsMoProgWpRow.setObject("wp_stat", bsMoDataRow.getObject("mo_stat"));
			bsMoProgWpRow.setObject("std_cy", stdCy);
			bsMoProgWpRow.setObject("wp_tqty", BigDecimal.ZERO);
			bsMoProgWpRow.setObject("wp_psqty", BigDecimal.ZERO);
			bsMoProgWpRow.setObject("wp_fpsqty", BigDecimal.ZERO);
			bsMoProgWpRow.setObject("wp_ngqty", BigDecimal.ZERO);
			bsMoProgWpRow.setObject("wp_ngqty_seq", BigDecimal.ZERO);
			bsMoProgWpRow.setObject("wp_scqty", BigDecimal.ZERO);
			bsMoProgWpRow.setObject("wp_rwqty", BigDecimal.ZERO);
			bsMoProgWpRow.setObject("wp_mjqty", BigDecimal.ZERO);
			bsMoProgWpRow.setObject("wp_flqty", BigDecimal.ZERO);
			bsMoProgWpRow.setObject("wp_clqty", BigDecimal.ZERO);
			bsMoProgWpRow.setObject("is_cancel", "n");
			bsMoProgWpRow.setObject("created_by", requestHelper.getUser() == null ? "admin" : requestHelper.getUser().getUserCode());
			bsMoProgWpRow.setObject("created_date", masterDaoHelper.getServerDateTime());
			masterDaoHelper.insertTable("bs_mo_prog_wp", bsMoProgWpRow);
		}

		// The counting device is chosen exactly as in produceDevCutTqty: the last reg_count y
		// device, else the last in line order.
		DataRow regDevCurRow = null;
		boolean isTr = NumberUtils.greater(pcbCount, BigDecimal.ZERO) ||
				NumberUtils.greater(oneTrackPcbCount, BigDecimal.ZERO) ||
				NumberUtils.greater(twoTrackPcbCount, BigDecimal.ZERO) ||
				NumberUtils.greater(topPcbCount, BigDecimal.ZERO) ||
				NumberUtils.greater(botPcbCount, BigDecimal.ZERO);
		if (isTr) {
			if (bsPlDevTable.isEmpty()) {
				regDevCurRow = DataRowImpl.create();
				regDevCurRow.setString("dev_code", "");
			}
			else {
				// 获取注册设备
				for (DataRowImpl row : bsPlDevTable.getRows()) {
					if ("y".equals(row.getString("reg_count"))) {
						regDevCurRow = row;
					}
				}
				if (regDevCurRow == null) {
					regDevCurRow = bsPlDevTable.get(bsPlDevTable.size() - 1);
				}
			}
			// Other devices skip progress updates and all deductions but still record the board
			// tally at the end.
			if (regDevCurRow.getString("dev_code").equals(bsDevDataRow.getString("dev_code"))) {
				DataRow smtMoRelParam = DataRowImpl.create();
				smtMoRelParam.setObject("org_code", orgCode);
				smtMoRelParam.setObject("mo_code", bsMoDataRow.getObject("mo_code"));
				DataRow smtMoRelRow = checkHelper.checkData("smt_mo_rel", smtMoRelParam, 0L);

				// 无机种切换记录，或已完成的轨道/面之外仍有产出时，更新工单进度
				boolean isOk = smtMoRelRow == null ||
						(smtMoRelRow != null &&
								("y".equals(smtMoRelRow.getString("one_cmp_flag")) &&
										NumberUtils.greater(twoTrackPcbCount, BigDecimal.ZERO)) ||
								("y".equals(smtMoRelRow.getString("two_cmp_flag")) &&
										NumberUtils.greater(oneTrackPcbCount, BigDecimal.ZERO)) ||
								("y".equals(smtMoRelRow.getString("top_cmp_flag")) &&
										NumberUtils.greater(botPcbCount, BigDecimal.ZERO)) ||
								("y".equals(smtMoRelRow.getString("bot_cmp_flag")) &&
										NumberUtils.greater(topPcbCount, BigDecimal.ZERO)));
				if (isOk) {
					DataRow commonParam = DataRowImpl.create();
					BsUtils.setColumnCodeAndValueFromRow(commonParam, bsMoProgRow, new String[] {"org_code", "mo_code", "seq"});
					DataRow moprogRow = checkHelper.checkData("bs_mo_prog", commonParam, 1L);
					//更新工单进度表的工单进度以及首台完成时间
					DataRow updateMoProg = DataRowImpl.create();
					updateMoProg.setObject("t_qty", NumberUtils.add(bsMoProgRow.getNumeric("t_qty"), pcbCount));
					updateMoProg.setObject("top_t_qty", NumberUtils.add(bsMoProgRow.getNumeric("top_t_qty"), topPcbCount));
					updateMoProg.setObject("bot_t_qty", NumberUtils.add(bsMoProgRow.getNumeric("bot_t_qty"), botPcbCount));
					updateMoProg.setObject("one_t_qty", NumberUtils.add(bsMoProgRow.getNumeric("one_t_qty"), oneTrackPcbCount));
					updateMoProg.setObject("two_t_qty", NumberUtils.add(bsMoProgRow.getNumeric("two_t_qty"), twoTrackPcbCount));
					// 如果进度表首台时间为空则更新
					if (moprogRow.existsAndIsEmpty("fw_bdate")) {
						updateMoProg.setObject("fw_bdate", masterDaoHelper.getServerDateTime());
					}
					BsUtils.setOldColumnCodeAndValueFromRow(updateMoProg, moprogRow, new String[] {"t_qty", "top_t_qty", "bot_t_qty", "one_t_qty", "two_t_qty", "org_code", "mo_code", "seq"});
					masterDaoHelper.updateTable("bs_mo_prog", updateMoProg);

					commonParam.clear();
					BsUtils.setColumnCodeAndValueFromRow(commonParam, bsMoProgWpRow, new String[] {"org_code", "mo_code", "seq"});
					DataRow moProgWpRow = checkHelper.checkData("bs_mo_prog_wp", commonParam, 1L);
					//更新工单工序进度表的工单进度以及工序首台完成时间
					DataRow updateMoProgWp = DataRowImpl.create();
					updateMoProgWp.setObject("wp_tqty", NumberUtils.add(moProgWpRow.getNumeric("wp_tqty"), pcbCount));

					// 如果工序进度表首台时间为空则更新
					if (moprogRow.existsAndIsEmpty("wp_tbdate")) {
						updateMoProgWp.setObject("wp_tbdate", masterDaoHelper.getServerDateTime());
					}
					BsUtils.setOldColumnCodeAndValueFromRow(updateMoProgWp, moProgWpRow, new String[] {"wp_tqty", "org_code", "mo_code", "seq"});
					masterDaoHelper.updateTable("bs_mo_prog_wp", updateMoProgWp);

				}
				else {
					//更新机种切换的数量
					DataRow updateSmtMoRel = DataRowImpl.create();
					if ("y".equals(smtMoRelRow.getString("one_cmp_flag"))) {
						if ("y".equals(smtMoRelRow.getString("top_cmp_flag"))) {
							updateSmtMoRel.setObject("to_top_t_qty", NumberUtils.add(smtMoRelRow.getNumeric("to_top_t_qty"), oneTrackPcbCount));
							updateSmtMoRel.setObject("old_to_top_t_qty", smtMoRelRow.getNumeric("to_top_t_qty"));
						}
						else if ("y".equals(smtMoRelRow.getString("bot_cmp_flag"))) {
							updateSmtMoRel.setObject("to_bot_t_qty", NumberUtils.add(smtMoRelRow.getNumeric("to_bot_t_qty"), oneTrackPcbCount));
							updateSmtMoRel.setObject("old_to_bot_t_qty", smtMoRelRow.getNumeric("to_bot_t_qty"));
						}
					}

					if ("y".equals(smtMoRelRow.getString("two_cmp_flag"))) {
						if ("y".equals(smtMoRelRow.getString("top_cmp_flag"))) {
							updateSmtMoRel.setObject("to_top_t_qty", NumberUtils.add(smtMoRelRow.getNumeric("to_top_t_qty"), twoTrackPcbCount));
							updateSmtMoRel.setObject("old_to_top_t_qty", smtMoRelRow.getNumeric("to_top_t_qty"));
						}
						else if ("y".equals(smtMoRelRow.getString("bot_cmp_flag"))) {
							updateSmtMoRel.setObject("to_bot_t_qty", NumberUtils.add(smtMoRelRow.getNumeric("to_bot_t_qty"), twoTrackPcbCount));
							updateSmtMoRel.setObject("old_to_bot_t_qty", smtMoRelRow.getNumeric("to_bot_t_qty"));
						}
					}

					boolean isAllFl = "n".equals(smtMoRelRow.getString("one_cmp_flag")) && "n".equals(smtMoRelRow.getString("two_cmp_flag"));
					if (isAllFl) {
						if ("y".equals(smtMoRelRow.getString("top_cmp_flag"))) {
							updateSmtMoRel.setObject("to_top_t_qty", NumberUtils.add(smtMoRelRow.getNumeric("to_top_t_qty"), topPcbCount));
							updateSmtMoRel.setObject("old_to_top_t_qty", smtMoRelRow.getNumeric("to_top_t_qty"));
						}
						else if ("y".equals(smtMoRelRow.getString("bot_cmp_flag"))) {
							updateSmtMoRel.setObject("to_bot_t_qty", NumberUtils.add(smtMoRelRow.getNumeric("to_bot_t_qty"), botPcbCount));
							updateSmtMoRel.setObject("old_to_bot_t_qty", smtMoRelRow.getNumeric("to_bot_t_qty"));
						}
					}

					BigDecimal newToTqty = BigDecimal.ZERO;
					if (updateSmtMoRel.existsAndNotEmpty("to_top_t_qty")) {
						newToTqty = updateSmtMoRel.getNumeric("to_top_t_qty");
					}
					else {
						newToTqty = updateSmtMoRel.getNumeric("to_bot_t_qty");
					}

					updateSmtMoRel.setObject("to_t_qty", newToTqty);
					updateSmtMoRel.setObject("old_to_t_qty", smtMoRelRow.getNumeric("to_t_qty"));
					BsUtils.setOldColumnCodeAndValueFromRow(updateSmtMoRel, smtMoRelRow, new String[] {"org_code", "mo_code"});
					masterDaoHelper.updateTable("smt_mo_rel", updateSmtMoRel);
				}

				// is_tqty_flag_dev marks the counting device for produceWpBoard. Material, scraper
				// and steel mesh deductions run only for a positive pcbCount, and tray deduction
				// only when need_tray_cutqty is y.
				commonParams.setObject("is_tqty_flag_dev", "y");
				if (NumberUtils.greater(pcbCount, BigDecimal.ZERO)) {
					productDevCutHandAndPcbMtrl(commonParams, pcbCount);

					if (commonParams.existsAndNotEmpty("need_tray_cutqty") && "y".equals(commonParams.getString("need_tray_cutqty"))) {
						productDevCutTray(commonParams, pcbCount, topPcbCount, botPcbCount);
					}
					// 刮刀、钢网使用次数
					productDevCutScraper(commonParams, pcbCount);
					productDevCutSteelMesh(commonParams, pcbCount);
				}
			}

		}
		// 更新工序板数
		produceWpBoard(commonParams, pcbCount);

	}




}
