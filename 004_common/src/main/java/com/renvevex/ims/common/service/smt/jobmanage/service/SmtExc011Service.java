/*
 * Raises and clears the "exce_011" exception for open SMT work orders, based on whether the
 * stencil tools bound to each order match what the order needs. For each organisation returned by
 * getOrgTalbe, excute loads up to 100 candidate orders. It caches the mesp0026, mesp0027 and
 * mesp0056 phase parameters per organisation plus phase, and fetches the still-open exceptions for
 * those orders. Each order then goes through either a two-way (T/B) stencil-count check or a
 * single-side requirement check. Raising an exception stores it and calls addExcSendStopIot;
 * clearing one calls removeExcUpdate and then removeExcSendStartIot. Failures are logged and
 * collected in the returned row without stopping the run.
 */
package com.renvevex.ims.common.service.smt.jobmanage.service;

import com.renvevex.ims.bs.service.BsPhasePrmService;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.BaseExcService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.util.NumberUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;

public class SmtExc011Service extends BaseExcService {
	@Autowired
	private BsPhasePrmService bsPhasePrmService;

	@Autowired
	private SmtExceCommonDbService smtExceCommonDbService;

	/**
	 * Scans every organisation configured for this exception code and decides, order by order,
	 * whether to add, remove or leave the exception. Errors from one order are added to the result
	 * and the loop goes on to the next order.
	 */
	@Override
	public DataRow excute() {
		DataRow result = DataRowImpl.create();
		DataRow commParam = DataRowImpl.create();
		commParam.setString("exce_code", this.getExceCode());
		// commParam is reused for every organisation; org_code and mo_codes are overwritten on
		// each pass, so the queries only ever see the current organisation.
		DataTable aBaseExceOrgTable = this.getOrgTalbe(commParam);
		for (DataRowImpl orgRow : aBaseExceOrgTable.getRows()) {
			commParam.setString("org_code", orgRow.getString("org_code"));
			// Returns at most 100 orders. Organisations with none are skipped before any parameter
			// or exception lookup.
			DataTable adsMoTable = this.getAdsMo(commParam);
			if (adsMoTable.isEmpty())
				continue;
			// 准备一个工单工序参数集合
			Map<String, Map<String, Object>> spMap = new HashMap<>(16);
			this.initPhasePrm(adsMoTable.getRows(), spMap);
			// 有捞取数据的时候再去捞异常记录
			List<String> moCods = adsMoTable.stream().map(mo -> mo.getString("mo_code")).collect(Collectors.toList());
			commParam.setObject("mo_codes", moCods);
			// Open exceptions (state 0) of this code whose doc_code is one of the loaded order
			// codes; each order is later matched against this list in memory.
			DataTable adsExceTable = this.getAdsExce(commParam);

			for (int i = 0; i < adsMoTable.size(); i++) {
				DataRow adsMoRow = adsMoTable.get(i);
				String amoCode = adsMoRow.getString("mo_code");
				int bomSide = adsMoRow.getInt("bom_side");
				// bomSide 1为T面 2为B面 0为未知或作用于T/B双面
				int iFlg = 0; // 0.作用于单面T/B面作业
				StringBuilder phaseKey = new StringBuilder(adsMoRow.getString("org_code"))
						.append(adsMoRow.getString("phase_code"));
				String key = phaseKey.toString();
				Map<String, Object> phaseMap = spMap.get(key);
				// The map always holds this key, because initPhasePrm walked the same rows;
				// mesp0026 and mesp0027 are unboxed from the Integer values it stored.
				BigDecimal mesp0056 = (BigDecimal) phaseMap.get("mesp0056");
				int mesp0026 = (int) phaseMap.get("mesp0026");
				int mesp0027 = (int) phaseMap.get("mesp0027");
				// Elapsed time since tb_date, which getAdsMo replaces with created_date when
				// tb_date is null. Integer division truncates, so 119,999 ms becomes 1 minute.
				long tim = this.masterDaoHelper.getServerDateTime().getTime() - adsMoRow.getDate("tb_date").getTime();
				tim = tim / 60L / 1000;// 转分钟
				// mesp0056 acts as a grace period in minutes: with mesp0056 = 45, an order 30
				// minutes old is skipped and one 60 minutes old is checked.
				boolean isTr = NumberUtils.greater(mesp0056, tim);

				if (isTr)
					continue;

				// Only the first matching open exception is kept; it is the row that a later clear
				// updates.
				Optional<DataRowImpl> exceFirstRow = adsExceTable.stream()
						.filter(adsExceRow -> Objects.equals(adsExceRow.getString("doc_code"), amoCode)).findFirst();

				boolean isMoExitExce = false;
				// Stays an empty row unless a match exists; it is only passed to the clear calls
				// when isMoExitExce is true.
				DataRow remExceRow = DataRowImpl.create();
				if (exceFirstRow.isPresent()) {
					isMoExitExce = true;
					remExceRow = exceFirstRow.get();
				}
				// is_twoway comes from a left join, so a line with no bs_pl_smt row has a null
				// value and takes the single-side branch below.
				if ("y".equals(adsMoRow.getString("is_twoway")) && bomSide == 0) {
					if (1 == adsMoRow.getInt("twoway_whole_type")) {
						// Picks the side by comparing summed main-material dosages. A tie, for
						// example top 5 and bottom 5, is not "greater" and gives side 2.
						DataRow moMtrllocRow = this.getMoMtrlloc(adsMoRow);
						if (NumberUtils.greater(moMtrllocRow.getNumeric("top_dosage"),
								moMtrllocRow.getNumeric("bot_dosage"))) {
							bomSide = 1;
						} else {
							bomSide = 2;
						}
						iFlg = 1;
					} else {
						iFlg = 2;
					}

					// Rows of stencil tools bound to the order, each carrying the bom_side of its
					// stencil record, filtered by material according to mesp0027.
					DataTable adsGwTable = this.getAdsGw(adsMoRow, mesp0027);
					boolean isAddExce = false;
					boolean isRmExce = false;
					if (iFlg == 1) {
						int finalBomSide = bomSide;
						List<DataRowImpl> eqBomSideList = adsGwTable.stream()
								.filter(adsGwRow -> adsGwRow.getInt("bom_side") == finalBomSide)
								.collect(Collectors.toList());
						// Exactly two stencils on the chosen side count as complete; one or three
						// raise the exception.
						if (eqBomSideList.size() != 2) {
							isAddExce = true;
						} else {
							isRmExce = true;
						}
					} else {
						// Two side-0 stencils pass. Otherwise two stencils with side 1 or 2 pass.
						// For example, sides [0, 1] give one and one, so the exception is raised.
						List<DataRowImpl> eqBomSideList = adsGwTable.stream()
								.filter(adsGwRow -> adsGwRow.getInt("bom_side") == 0).collect(Collectors.toList());
						if (eqBomSideList.size() != 2) {
							eqBomSideList = adsGwTable.stream().filter(adsGwRow -> adsGwRow.getInt("bom_side") == 1
									|| adsGwRow.getInt("bom_side") == 2).collect(Collectors.toList());
							if (eqBomSideList.size() != 2) {
								isAddExce = true;
							} else {
								isRmExce = true;
							}
						} else {
							isRmExce = true;
						}
					}

					if (isAddExce) {
						// An order that already has an open exception gets no duplicate. The
						// continue skips nothing else, because the add and clear flags never both
						// hold.
						if (isMoExitExce)
							continue;

						// The stored row is then passed to addExcSendStopIot, so the IoT call runs
						// only after addExceHandle returns without an exception.
						try {
							DataRow excRow = this.initalExcRow(adsMoRow);
							this.smtExceCommonDbService.addExceHandle(excRow);
							this.addExcSendStopIot(excRow);
						} catch (Exception ex) {
							this.logger.error(ex.getMessage(), ex);
							this.addException(result, ex);
						}
					}

					// Clearing needs both a passing check and an existing open exception; a
					// passing order with none is left alone.
					if (isRmExce && isMoExitExce) {
						try {
							this.smtExceCommonDbService.removeExcUpdate(remExceRow);
							this.removeExcSendStartIot(remExceRow);
						} catch (Exception ex) {
							this.logger.error(ex.getMessage(), ex);
							this.addException(result, ex);
						}
					}
				} else {
					// A null result means the order has no stencil requirement under
					// mesp0026/mesp0027, so nothing is added or cleared for it.
					DataRow adsTmp = this.getAdsTmp(adsMoRow, mesp0026, mesp0027);
					if (adsTmp != null) {
						DataRow ysjRow = this.getYsjDevNum(adsMoRow);
						int devNum = ysjRow.getInt("cn");
						DataRow twoFlgRow = this.getMtrlTwoFlg(adsMoRow);
						int twoFlg = twoFlgRow.getInt("flg");
						// With a single qualifying device and an order side of 0, the required
						// count rises to 2 when joined_type is not 1 and the materials use both
						// sides (twoFlg 2).
						boolean isT = (devNum == 1 && adsMoRow.getInt("bom_side") == 0);
						if (isT && adsMoRow.getInt("joined_type") != 1 && twoFlg == 2)
							devNum = 2;

						DataRow adsGwRow = this.adsGwByYsj(adsMoRow);
						// Fewer bound tools than required raises the exception. Otherwise any open
						// exception is cleared, for example 2 tools against a requirement of 2.
						if (adsGwRow.getInt("cn") < devNum) {
							if (isMoExitExce)
								continue;
							try {
								DataRow excRow = this.initalExcRow(adsMoRow);
								this.smtExceCommonDbService.addExceHandle(excRow);
								this.addExcSendStopIot(excRow);
							} catch (Exception ex) {
								this.logger.error(ex.getMessage(), ex);
								this.addException(result, ex);
							}
						} else if (isMoExitExce) {
							try {
								this.smtExceCommonDbService.removeExcUpdate(remExceRow);
								this.removeExcSendStartIot(remExceRow);
							} catch (Exception ex) {
								this.logger.error(ex.getMessage(), ex);
								this.addException(result, ex);
							}
						}
					}
				}
			}
		}
		// Holds only the exceptions added by addException; orders that succeed leave no trace
		// here.
		return result;
	}

	@Override
	protected String getExceCode() {
		return "exce_011";
	}

	/**
	 * Builds the bs_exce_handle row for a new exception. Its key comes from the exce_hand_inc
	 * sequence, and org_code and pl_code are copied from the order row.
	 */
	protected DataRow initalExcRow(final DataRow adsMoDataRow) {
		DataRow addData = DataRowImpl.create();
		addData.setLong("exce_hand_inc", this.masterDaoHelper.getSequenceValue("exce_hand_inc"));
		BsUtils.setColumnCodeAndValueFromRow(addData, adsMoDataRow, new String[] { "org_code", "pl_code" });
		addData.setObject("exce_code", this.getExceCode());
		addData.setObject("doc_code", adsMoDataRow.getObject("mo_code"));
		addData.setObject("exce_info", this.messageHelper.getAsFormat("smt.msg.0193", new Object[0]));
		// State 0 is the same state getAdsExce filters on, so on later runs this row counts as the
		// order's open exception and blocks duplicates.
		addData.setObject("exce_hand_stat", 0);
		addData.setInt("exce_src", 0);
		return addData;
	}

	/**
	 * Counts line devices of model type 3 whose silk record has scraper_qty above zero; the cn
	 * column sets the required tool count.
	 */
	private DataRow getYsjDevNum(final DataRow param) {
		DataRow queryData = DataRowImpl.create();
		BsUtils.setColumnCodeAndValueFromRow(queryData, param, new String[] { "org_code", "pl_code" });
		queryData.setObject("dmd_type", 3);
		String ysjSql = "select count(1) cn from bs_pl_dev x\n"
				+ "  inner join bs_dev y on x.org_code=y.org_code and x.dev_code=y.dev_code \n"
				+ "  inner join bs_dev_md z on y.org_code=z.org_code and y.dmd_code=z.dmd_code\n"
				+ "  inner join bs_dev_md_silk w on z.org_code=w.org_code and z.dmd_code=w.dmd_code\n"
				+ "where x.org_code=:org_code and x.pl_code=:pl_code and z.dmd_type=:dmd_type and w.scraper_qty>0";
		return this.masterDaoHelper.selectOne(ysjSql, queryData);
	}

	/**
	 * flg is 0, 1 or 2: one point if any row has top_dosage > 0, plus one if any has bot_dosage >
	 * 0. Rows with both give 1 + 1 = 2.
	 */
	private DataRow getMtrlTwoFlg(final DataRow param) {
		DataRow queryData = DataRowImpl.create();
		BsUtils.setColumnCodeAndValueFromRow(queryData, param, new String[] { "org_code", "mo_code" });
		String twoSql = "select max(case when top_dosage > 0 then 1 else 0 end ) + max(case when bot_dosage > 0 then 1 else 0 end) flg"
				+ " from bs_mo_mtrlloc where org_code = :org_code and mo_code = :mo_code";
		return this.masterDaoHelper.selectOne(twoSql, queryData);
	}

	/**
	 * Counts tools of model type 2 bound to the order (eam_src 2, is_rel_mo "y"). Unlike getAdsGw,
	 * it does not join the stencil table.
	 */
	private DataRow adsGwByYsj(final DataRow param) {
		DataRow queryData = DataRowImpl.create();
		BsUtils.setColumnCodeAndValueFromRow(queryData, param, new String[] { "org_code", "mo_code" });
		queryData.setObject("mmd_type", 2);
		queryData.setObject("is_rel_mo", "y");
		queryData.setObject("eam_src", 2);

		String sql = " select count(1) cn  from mes_mo_eam a \n"
				+ " inner join bs_mtool b on a.org_code=b.org_code and a.eam_code=b.mtool_code\n"
				+ " inner join bs_mtool_md c on b.org_code=c.org_code and b.mmd_code=c.mmd_code\n"
				+ " where a.eam_src=:eam_src and c.mmd_type=:mmd_type  and a.is_rel_mo=:is_rel_mo and a.mo_code=:mo_code and a.org_code = :org_code\n";
		return this.masterDaoHelper.selectOne(sql, queryData);
	}

	/**
	 * Sums top and bottom dosages over the order's main materials only (is_main "y"), returning
	 * one row of two totals.
	 */
	private DataRow getMoMtrlloc(final DataRow param) {
		DataRow queryData = DataRowImpl.create();
		queryData.setObject("org_code", param.getObject("org_code"));
		queryData.setObject("mo_code", param.getObject("mo_code"));
		queryData.setObject("is_main", "y");
		String adsMoSql = " select sum(top_dosage) top_dosage, sum(bot_dosage) bot_dosage from bs_mo_mtrlloc where org_code=:org_code and mo_code = :mo_code "
				+ " and is_main = :is_main ";
		return this.masterDaoHelper.selectOne(adsMoSql, queryData);
	}

	/**
	 * Checks whether a stencil record exists for what mesp0027 selects. When mesp0026 is 1, the
	 * stencil's bom_side must also equal the order's bom_side.
	 */
	private DataRow getAdsTmp(final DataRow param, int mesp0026, int mesp0027) {
		DataRow queryData = DataRowImpl.create();
		BsUtils.setColumnCodeAndValueFromRow(queryData, param, new String[] { "org_code", "mo_code", "bom_side" });
		StringBuilder sql = new StringBuilder();
		// Mode 1 looks for a stencil of the order's product code.
		if (mesp0027 == 1) {
			sql.append("select 1 cn from bs_mo a \n" + "where org_code=:org_code and mo_code=:mo_code\n"
					+ " and exists(select 1 from bs_mtrl_stencil x where a.org_code=x.org_code and x.mtrl_code=a.prod_code\n");
			if (mesp0026 == 1) {
				sql.append(" and x.bom_side=:bom_side )");
			} else {
				sql.append(" )");
			}
		} else if (mesp0027 == 2) {
			// Mode 2 looks for a stencil of any order material with mtrl_spcl 4. The HAVING clause
			// makes the aggregate return no row, not a null row, when nothing matches.
			sql.append(" select max(1) cn from bs_mo_mtrlloc a inner join bs_mtrl b on a.org_code=b.org_code and a.mtrl_code=b.mtrl_code  where a.org_code=:org_code and a.mo_code=:mo_code and b.mtrl_spcl=4\n  and exists(select 1 from bs_mtrl_stencil x where x.org_code=b.org_code and x.mtrl_code=b.mtrl_code");
			if (mesp0026 == 1) {
				sql.append(" and x.bom_side=:bom_side )");
			} else {
				sql.append(" )");
			}
			sql.append(" having count(1) > 0");
		} else {
			// Any other mode tries the product first and falls back to the material query only
			// when the product check finds no row.
			sql.append("select 1 cn from bs_mo a \n" + "where org_code=:org_code and mo_code=:mo_code\n"
					+ " and exists(select 1 from bs_mtrl_stencil x where a.org_code=x.org_code and x.mtrl_code=a.prod_code\n");
			if (mesp0026 == 1) {
				sql.append(" and x.bom_side=:bom_side )");
			} else {
				sql.append(" )");
			}
			DataRow adsTempRow = this.masterDaoHelper.selectOne(sql.toString(), queryData);
			if (adsTempRow != null) {
				return adsTempRow;
			}
			// Clears the buffer so the fallback query is not appended to the product query.
			sql.setLength(0);
			sql.append(
					"select max(1) cn from bs_mo_mtrlloc a inner join bs_mtrl b on a.org_code=b.org_code and a.mtrl_code=b.mtrl_code  where a.org_code=:org_code and a.mo_code=:mo_code and b.mtrl_spcl=4  and exists(select 1 from bs_mtrl_stencil x where x.org_code=b.org_code and x.mtrl_code=b.mtrl_code");
			if (mesp0026 == 1) {
				sql.append(" and x.bom_side=:bom_side )");
			} else {
				sql.append(" )");
			}
			sql.append(" having count(1) > 0");
		}
		return this.masterDaoHelper.selectOne(sql.toString(), queryData);
	}

	/**
	 * Lists bound stencil tools with their side. mesp0027 1 matches the product, 2 matches
	 * mtrl_spcl 4 materials, and 3 matches either. Any other value adds no material filter.
	 */
	private DataTable getAdsGw(final DataRow param, int mesp0027) {
		DataRow queryData = DataRowImpl.create();
		BsUtils.setColumnCodeAndValueFromRowOrOld(queryData, param, new String[] { "org_code", "mo_code", "prod_code" });
		queryData.setObject("eam_src", 2);
		queryData.setObject("mmd_type", 2);
		queryData.setObject("is_rel_mo", "y");
		StringBuilder gwSql = new StringBuilder(
				" select a.moeam_inc,d.bom_side from mes_mo_eam a\n"
						+ " inner join bs_mtool b on a.org_code=b.org_code and a.eam_code=b.mtool_code\n"
						+ " inner join bs_mtool_md c on b.org_code=c.org_code and b.mmd_code=c.mmd_code\n"
						+ " inner join bs_mtrl_stencil d on a.org_code=d.org_code and a.eam_code=d.stencil_code\n"
						+ " where a.eam_src=:eam_src  and c.mmd_type=:mmd_type and a.is_rel_mo=:is_rel_mo\n"
						+ " and a.mo_code=:mo_code and a.org_code=:org_code\n");
		if (mesp0027 == 1) {
			gwSql.append(" and d.mtrl_code=:prod_code\n");
		} else if (mesp0027 == 2) {
			gwSql.append(
					" and exists(select 1 from bs_mo_mtrlloc x,bs_mtrl y where x.org_code=y.org_code and x.mtrl_code=y.mtrl_code and y.mtrl_spcl = 4 and d.org_code=x.org_code and d.mtrl_code=x.mtrl_code and x.mo_code=:mo_code )\n");
		} else if (mesp0027 == 3) {
			gwSql.append(
					" and exists( select 1 from ( select prod_code mtrl_code from bs_mo where org_code=:org_code\n and mo_code=:mo_code\n union all select x.mtrl_code from bs_mo_mtrlloc x,bs_mtrl y\n where x.org_code=y.org_code and x.mtrl_code=y.mtrl_code and y.mtrl_spcl=4\n and x.org_code=:org_code and x.mo_code=:mo_code ) z where d.mtrl_code=z.mtrl_code)\n");
		}
		return this.masterDaoHelper.select(gwSql.toString(), queryData);
	}

	/**
	 * mo_codes is a list bound to the IN clause, so one query covers every order loaded for the
	 * organisation.
	 */
	private DataTable getAdsExce(final DataRow param) {
		DataRow queryData = DataRowImpl.create();
		queryData.setObject("org_code", param.getObject("org_code"));
		queryData.setObject("exce_hand_stat", 0);
		queryData.setObject("mo_codes", param.getObject("mo_codes"));
		queryData.setObject("exce_code", this.getExceCode());
		String adsMoSql = " select a.global_id, a.exce_hand_inc, a.org_code, a.doc_code, a.exce_code,a.wp_code,\n"
				+ " a.pl_code,a.dev_code, a.sub_code,a.pos_code,a.lpn_id,a.lpn,a.mtrl_code,a.exce_hand_stat,\n"
				+ " a.exce_hand_user, a.is_auto_handle, a.auto_handle_date \n" + " from bs_exce_handle a\n"
				+ " where a.org_code=:org_code and a.exce_hand_stat = :exce_hand_stat \n"
				+ " and a.doc_code in(:mo_codes) and a.exce_code = :exce_code ";
		return this.masterDaoHelper.select(adsMoSql, queryData);
	}

	/**
	 * Fills spMap with one entry per distinct organisation plus phase. Each entry holds the three
	 * parameters read through bsPhasePrmService.
	 */
	private void initPhasePrm(List<DataRowImpl> adsMoList, Map<String, Map<String, Object>> spMap) {
		for (DataRow adsMoRow : adsMoList) {
			StringBuilder phaseKey = new StringBuilder(adsMoRow.getString("org_code"))
					.append(adsMoRow.getString("phase_code"));
			String key = phaseKey.toString();
			// Orders that share a phase reuse the entry and do not repeat the three parameter
			// reads.
			if (spMap.containsKey(key)) {
				continue;
			}
			Integer sp0026 = this.bsPhasePrmService.getInt(adsMoRow.getString("org_code"),
					adsMoRow.getString("phase_code"), "mesp0026", true);

			Integer sp0027 = this.bsPhasePrmService.getInt(adsMoRow.getString("org_code"),
					adsMoRow.getString("phase_code"), "mesp0027", true);

			BigDecimal sp0056 = this.bsPhasePrmService.getNumeric(adsMoRow.getString("org_code"),
					adsMoRow.getString("phase_code"), "mesp0056", true);

			Map<String, Object> spDataMap = new HashMap<>(16);
			spDataMap.put("mesp0026", sp0026);
			spDataMap.put("mesp0027", sp0027);
			spDataMap.put("mesp0056", sp0056);
			spMap.put(key, spDataMap);
		}
	}

	/**
	 * Selects orders in state 2 or 3 whose phase type is 2, that are not locked and have a
	 * progress row with no tf_date. Their line must have a type-3 device with scraper_qty > 0.
	 */
	private DataTable getAdsMo(final DataRow param) {
		DataRow queryData = DataRowImpl.create();
		List<Integer> moStatList = new ArrayList<Integer>(16);
		moStatList.add(2);
		moStatList.add(3);
		queryData.setObject("org_code", param.getObject("org_code"));
		queryData.setObject("mo_stats", moStatList);
		queryData.setObject("phase_type", 2);
		queryData.setObject("is_tf_lock", "n");
		queryData.setObject("dmd_type", 3);
		String adsMoSql = "select d.joined_type, a.org_code,a.mo_code,a.phase_code, f.is_twoway,d.twoway_whole_type,d.bom_side,a.prod_code,\n"
				+ "  case when e.tb_date is null then e.created_date else e.tb_date end tb_date,b.pl_code "
				+ " from bs_mo a  \n" + "  inner join bs_mo_sched b on a.org_code=b.org_code and a.mo_code=b.mo_code\n"
				+ "  inner join bs_phase c on a.org_code=c.org_code and a.phase_code=c.phase_code\n"
				+ "  inner join bs_mo_smt d on a.org_code=d.org_code and a.mo_code=d.mo_code\n"
				+ "  inner join bs_mo_prog e on a.org_code=e.org_code and a.mo_code=e.mo_code and e.tf_date is null\n"
				+ "  left join bs_pl_smt f on b.org_code=f.org_code and b.pl_code=f.pl_code \n"
				+ " where a.org_code=:org_code and a.mo_stat in(:mo_stats) \n"
				+ "  and c.phase_type = :phase_type and a.is_tf_lock=:is_tf_lock \n"
				+ " and exists(select 1 from bs_pl_dev x "
				+ " inner join bs_dev y on x.org_code=y.org_code and x.dev_code=y.dev_code"
				+ "   inner join bs_dev_md z on y.org_code=z.org_code and y.dmd_code=z.dmd_code"
				+ "   inner join bs_dev_md_silk w on z.org_code=w.org_code and z.dmd_code=w.dmd_code\n"
				+ "  where z.dmd_type = :dmd_type and w.scraper_qty>0 and b.org_code=x.org_code and b.pl_code=x.pl_code )";
		// Orders past the first 100 are not seen in this run.
		return this.masterDaoHelper.selectTop(adsMoSql, queryData, 100);
	}

}
