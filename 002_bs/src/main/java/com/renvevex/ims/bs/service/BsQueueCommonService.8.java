package com.renvevex.ims.bs.service;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.CaseSensitiveDataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Allocates per-SKU, per-batch quantities to prepare or return by comparing each work order, main
 * and material's total issued quantity with its new demand. Results are written back onto the rows
 * of cmbMnpoolDataTable.
 */
public class BsQueueCommonService extends BaseService {

	private final Logger logger = LoggerFactory.getLogger(this.getClass());

	/**
	 * 7.5 比较出库总数与新需求数，分配各SKU批次的备料数、退料数及退料虚拟库数
	 */
	private void calcQueueForYnyyByStepSevenOfFive(DataRow params, DataRow vmStockQtyUpdDataRow,
			DataTable cmbMnpoolDataTable, DataRow outQtyRow, DataRow mnQtyRow) {

		// 模板退料关联数据
		final DataRow templateDataRow = CaseSensitiveDataRowImpl.create();

		// 退料数，key:主料，物料 以及 工单，主料，物料
		final DataRow backQtyRow = CaseSensitiveDataRowImpl.create();
		// 是否存在退料数，key:工单，主料，物料
		final DataRow backExistsRow = CaseSensitiveDataRowImpl.create();

		// 备料出库数，key:主料，物料 以及 子工单，主料，物料
		final DataRow mpQtyRow = CaseSensitiveDataRowImpl.create();
		// 是否存在备料数，key:工单，主料，物料
		final DataRow mpExistsRow = CaseSensitiveDataRowImpl.create();

		// 迭代现存量数据，可能同一m+m存在多个sku批次，需要合计数量，只统计需要一次。

		/**
		 * 比较备料、备退：
		 * （1）Q=出库总数-新需求数>0则需要退料
		 * （2）Q<0，则需要备料。
		 */
		cmbMnpoolDataTable.forEach(cmbRow -> {
			// One mo+main+mtrl key can appear on several SKU batch rows. The exists flags make
			// each key add its difference only once, not once per batch row.
			String key = getKey(cmbRow, new String[] { "mo_code", "main_code", "mtrl_code" });
			// Missing entries count as zero. With 10 issued and 7 demanded, 3 is to be returned.
			// With 4 issued and 7 demanded, -3 means 3 must be prepared. A difference of 0 sets no
			// flag, so the later passes skip that key.
			BigDecimal subtract = NumberUtils.subtract(getNumberOrDefaultZero(outQtyRow, key),
					getNumberOrDefaultZero(mnQtyRow, key));
			// 是否需要退料
			if (NumberUtils.greater(subtract, BigDecimal.ZERO)) {
				// 需要退料（出库总数>新需求数）
				if (backExistsRow.notExists(key)) {
					logger.debug("子工单：{}，主料：{}，物料：{}，出库总数({})-新需求数({})= {}>0，待分配退到出库仓",
							cmbRow.getString("mo_code"),
							cmbRow.getString("main_code"),
							cmbRow.getString("mtrl_code"),
							getNumberOrDefaultZero(outQtyRow, key),
							getNumberOrDefaultZero(mnQtyRow, key),
							subtract
							);
					// 累加：某主料物料的总退料数量
					String backQtyKey = getKey(cmbRow, new String[] { "main_code", "mtrl_code" });
					// Totals at two granularities share backQtyRow, so a main+mtrl key must never
					// produce the same string as a mo+main+mtrl key.
					addQtyToRow(backQtyRow, backQtyKey, subtract);
					// 累加：某工单主料物料的退料数量
					backQtyKey = getKey(cmbRow, new String[] { "mo_code", "main_code", "mtrl_code" });
					addQtyToRow(backQtyRow, backQtyKey, subtract);

					// Set only after both totals are added, so later batch rows of the same key
					// add nothing.
					backExistsRow.setString(key, "y");
				}
			} else if (NumberUtils.less(subtract, BigDecimal.ZERO)) {
				// 出库总数<新需求数（需要备料）
				if (mpExistsRow.notExists(key)) {
					logger.debug("子工单：{}，主料：{}，物料：{}，出库总数({})-新需求数({})= {}<0，备料出库",
							cmbRow.getString("mo_code"),
							cmbRow.getString("main_code"),
							cmbRow.getString("mtrl_code"),
							getNumberOrDefaultZero(outQtyRow, key),
							getNumberOrDefaultZero(mnQtyRow, key),
							subtract
							);
					// 累加：某主料物料的总备料出库数量
					String mpQtyKey = getKey(cmbRow, new String[] { "main_code", "mtrl_code" });
					// Negated so the stored prepare quantity is positive: -3 is stored as 3.
					addQtyToRow(mpQtyRow, mpQtyKey, subtract.negate());
					// 累加：某工单主料物料的备料出库数量
					mpQtyKey = getKey(cmbRow, new String[] { "mo_code", "main_code", "mtrl_code" });
					addQtyToRow(mpQtyRow, mpQtyKey, subtract.negate());

					mpExistsRow.setString(key, "y");
				}
			}
		});

		logger.debug("------分配SKU、批次备料数------");

		// 已分配的子工单退料，key:工单，主料，物料
		final DataRow backAllotQtyRow = CaseSensitiveDataRowImpl.create();
		// 已分配备料出库数，key:子工单，主料，物料
		final DataRow mpAllotQtyRow = CaseSensitiveDataRowImpl.create();
		// Batch rows are served in table order. Earlier rows of a key take the prepare quantity
		// until its remainder reaches zero.
		cmbMnpoolDataTable.forEach(cmbRow -> {

			String key = getKey(cmbRow, new String[] { "mo_code", "main_code", "mtrl_code" });
			if (mpExistsRow.notExists(key)) {
				// 不存在此物料的备料数
				return;
			}

			if (mpExistsRow.existsAndNotEmpty(key)) {

				// 此物料存在备料数
				String mpQtyKey = getKey(cmbRow, new String[] { "mo_code", "main_code", "mtrl_code" });
				BigDecimal mpQty = getNumberOrDefaultZero(mpQtyRow, mpQtyKey);

				// 已分配备料出库数，key:子工单，主料，物料
				BigDecimal allotQty = getNumberOrDefaultZero(mpAllotQtyRow, mpQtyKey);

				// Remainder is the key's prepare total minus what earlier batch rows already
				// received.
				BigDecimal subtract = NumberUtils.subtract(mpQty, allotQty);
				logger.debug("分配工单：{}，主料：{}，物料：{}，SKU：{}，ERP批次：{}，总备料数：{}，已分配备料数：{}，剩余：{}",
						cmbRow.getString("mo_code"), cmbRow.getString("main_code"),
						cmbRow.getString("mtrl_code"), cmbRow.getString("sku_code"),
						cmbRow.getString("erp_lotno"), mpQty, allotQty, subtract);
				// 合计剩余分配的备料数量>0，继续分配
				if (NumberUtils.greater(subtract, BigDecimal.ZERO)) {

					// 当前批次已欠物料数
					BigDecimal curBlQtys = cmbRow.getNumeric("bl_qtys");

					// 出库总数
					key = getKey(cmbRow, new String[] { "mo_code", "main_code", "mtrl_code" });
					BigDecimal oldOutQty = getNumberOrDefaultZero(outQtyRow, key);
					// 新需求数
					key = getKey(cmbRow, new String[] { "mo_code", "main_code", "mtrl_code" }, "new");
					BigDecimal newMnQty = getNumberOrDefaultZero(mnQtyRow, key);

					// 新需求-出库总数
					BigDecimal maxAllotQty = NumberUtils.subtract(newMnQty, oldOutQty);
					// 本次分配备料数：min(新需求-出库总数，剩余备料数)
					BigDecimal curAllotQty = maxAllotQty.min(subtract);
					// 累加：已分配的子工单主料物料的总备料数量
					addQtyToRow(mpAllotQtyRow, mpQtyKey, curAllotQty);
					logger.debug("本次分配备料数：{},剩余：{}", curAllotQty, NumberUtils.subtract(subtract, curAllotQty));
					// The amount is already added to mpAllotQtyRow at this point. Rows with a zero
					// or negative amount get no output fields.
					if (NumberUtils.lessEqual(curAllotQty, BigDecimal.ZERO)) {
						return;
					}

					// 添加模板退料关联数据
					setTemplateBackQtyRelationData(params, cmbRow, templateDataRow,
							backAllotQtyRow/*已分配退料数*/, curAllotQty, false, null);

					// 批次已欠物料数 = 原已欠物料数 + 本次分配备料数
					cmbRow.setNumeric("new_bl_qtys",
							NumberUtils.add(curBlQtys, curAllotQty));

					// 本次备料出库数
					cmbRow.setNumeric("out_store_mp_to_mo_qty", curAllotQty);

				} // 合计剩余分配的备料数量>0
			} // 此物料存在备料数
		});

		logger.debug("------以模板物料为依据，分配其它物料的SKU、批次退料、备料数------");
		// templateDataRow is filled by the prepare pass above, so this pass must run after it.
		cmbMnpoolDataTable.forEach(cmbRow -> {
			String key = getKey(cmbRow, new String[] { "mo_code", "main_code", "mtrl_code" });
			if (backExistsRow.existsAndNotEmpty(key)) {
				// 此物料存在退料数
				String backQtyKey = getKey(cmbRow, new String[] { "main_code", "mtrl_code" });
				BigDecimal backQty = getNumberOrDefaultZero(mpQtyRow, backQtyKey);

				// 已分配的子工单退料
				BigDecimal allotQty = getNumberOrDefaultZero(backAllotQtyRow, backQtyKey);

				// This remainder is then capped by the template material's remaining returnable
				// quantity.
				BigDecimal subtract = NumberUtils.subtract(backQty, allotQty);

				// 模板物料剩余可退料数
				BigDecimal subMtrlTemplateBackQty = getSubMtrlTemplateBackQty(params, cmbRow,
						templateDataRow/*模板退料关联*/, backAllotQtyRow/*已分配退料*/, "back");
				logger.debug("分配工单：{}，主料：{}，物料：{}，SKU：{}，ERP批次：{}，总退料数：{}，已分配退料数：{}，剩余：{}，模板物料剩余可退料数：{}", cmbRow.getString("mo_code"),
						cmbRow.getString("main_code"), cmbRow.getString("mtrl_code"), cmbRow.getString("sku_code"),
						cmbRow.getString("erp_lotno"), backQty, allotQty,
						subtract, subMtrlTemplateBackQty);
				// 不超过模板物料剩余可退料数
				subtract = subtract.min(subMtrlTemplateBackQty);

				// 合计剩余分配的退料数量>=0，继续分配
				if (NumberUtils.greaterEqual(subtract, BigDecimal.ZERO)) {

					// 当前批次已欠物料数
					BigDecimal curBlQtys = cmbRow.getNumeric("bl_qtys");

					// 出库总数
					key = getKey(cmbRow, new String[] { "mo_code", "main_code", "mtrl_code" });
					// Unlike the prepare pass, a zero remainder also reaches here. new_bl_qtys and
					// back_to_out_store_qty are then written with 0.
					BigDecimal oldOutQty = getNumberOrDefaultZero(outQtyRow, key);
					// 新需求数
					key = getKey(cmbRow, new String[] { "mo_code", "main_code", "mtrl_code" }, "new");
					BigDecimal newMnQty = getNumberOrDefaultZero(mnQtyRow, key);

					// 出库总数-新需求
					BigDecimal maxAllotQty = NumberUtils.subtract(oldOutQty, newMnQty);

					// 可分配最大退料数：min(出库总数-新需求数，已欠物料数)，不小于0
					maxAllotQty = maxAllotQty.min(curBlQtys).max(BigDecimal.ZERO);

					// 本次分配退料数：min(可分配最大退料数，剩余可退料数)，不小于0
					BigDecimal curAllotQty = maxAllotQty.min(subtract).max(BigDecimal.ZERO);

					// 添加模板退料关联数据
					setTemplateBackQtyRelationData(params, cmbRow, templateDataRow, backAllotQtyRow,
							curAllotQty, true,  "mp");

					// 累加：已分配的退料数
					addQtyToRow(backAllotQtyRow, backQtyKey, curAllotQty);

					logger.debug("本次分配退料数：{},剩余：{}", curAllotQty, NumberUtils.subtract(subtract, curAllotQty));

					// 当前批次已欠物料数 = 批次已欠物料数 - 本次分配数
					cmbRow.setNumeric("new_bl_qtys", NumberUtils.subtract(curBlQtys, curAllotQty));

					// 退料-==》出库仓,退料转出库数
					cmbRow.setNumeric("back_to_out_store_qty", curAllotQty);

					// 虚拟库：同工单主料物料已分配的新需求数，key前缀vm
					String moMainMtrlVmAllotKey = getKey(cmbRow, new String[] { "mo_code", "main_code", "mtrl_code" },
							"vm");
					// The vm prefix keeps this running total of demand covered by earlier batch
					// rows apart from the plain return keys in the same row.
					BigDecimal moMainMtrlVmAllotQty = getNumberOrDefaultZero(backAllotQtyRow, moMainMtrlVmAllotKey);
					BigDecimal curNewBlQtys = cmbRow.getNumeric("new_bl_qtys");
					// 未分配的剩余新需求数
					BigDecimal subNewMnQty = NumberUtils.subtract(newMnQty, moMainMtrlVmAllotQty);
					// 超出剩余新需求的已欠物料数退到虚拟库
					BigDecimal curAllotVmQty = NumberUtils.subtract(curNewBlQtys, subNewMnQty).max(BigDecimal.ZERO);
					BigDecimal usedVmAllotQty = curNewBlQtys.min(subNewMnQty);
					addQtyToRow(backAllotQtyRow, moMainMtrlVmAllotKey, usedVmAllotQty);
					// Without a positive virtual-store amount, new_bl_oqty, new_vm_qty and
					// back_to_vm_store_qty stay unset.
					if (NumberUtils.greater(curAllotVmQty, BigDecimal.ZERO)) {
						cmbRow.setNumeric("new_bl_oqty", NumberUtils.add(cmbRow.getNumeric("bl_oqty"), curAllotVmQty));
						cmbRow.setNumeric("new_vm_qty", NumberUtils.add(cmbRow.getNumeric("vm_qty"), curAllotVmQty));
						cmbRow.setNumeric("back_to_vm_store_qty", curAllotVmQty);
					}
					logger.debug("本次分配退料虚拟库数：{},分配的新需求数量：{},未分配的剩余新需求数量：{}",
							curAllotVmQty, usedVmAllotQty,
							NumberUtils.subtract(subNewMnQty, NumberUtils.add(usedVmAllotQty, moMainMtrlVmAllotQty))
									.max(BigDecimal.ZERO));
				}
			}
		});
	}

	/**
	 * 7.4 比较出库总数与新需求数，分配各SKU批次的退料数及备料数
	 */
	private void calcQueueForYnyyByStepSevenOfFour(DataRow params, DataRow vmStockQtyUpdDataRow,
			DataTable cmbMnpoolDataTable, DataRow outQtyRow, DataRow mnQtyRow) {

		// 模板退料关联数据
		final DataRow templateDataRow = CaseSensitiveDataRowImpl.create();

		// 退料数，key:主料，物料 以及 工单，主料，物料
		final DataRow backQtyRow = CaseSensitiveDataRowImpl.create();
		// 是否存在退料数，key:工单，主料，物料
		final DataRow backExistsRow = CaseSensitiveDataRowImpl.create();

		// 是否存在备料数，key:工单，主料，物料
		final DataRow mpExistsRow = CaseSensitiveDataRowImpl.create();

		// 迭代现存量数据，可能同一m+m存在多个sku批次，需要合计数量，只统计需要一次。

		/**
		 * 比较备料、备退：
		 * （1）Q=出库总数-新需求数>0则需要退料
		 * （2）Q<0，则需要备料。
		 */
			cmbMnpoolDataTable.forEach(cmbRow -> {
				// Same grouping as in step 7.5. Here the prepare branch only flags the key; no
				// prepare totals are summed.
				String key = getKey(cmbRow, new String[] { "mo_code", "main_code", "mtrl_code" });
				BigDecimal subtract = NumberUtils.subtract(getNumberOrDefaultZero(outQtyRow, key),
						getNumberOrDefaultZero(mnQtyRow, key));
				// 是否需要退料
				if (NumberUtils.greater(subtract, BigDecimal.ZERO)) {
					// 需要退料（出库总数>新需求数）
					if (backExistsRow.notExists(key)) {
						logger.debug("子工单：{}，主料：{}，物料：{}，出库总数({})-新需求数({})= {}>0，退到出库仓",
								cmbRow.getString("mo_code"),
								cmbRow.getString("main_code"),
								cmbRow.getString("mtrl_code"),
								getNumberOrDefaultZero(outQtyRow, key),
								getNumberOrDefaultZero(mnQtyRow, key),
								subtract
						);
						// 累加：某主料物料的总退料数量
						String backQtyKey = getKey(cmbRow, new String[]{"main_code", "mtrl_code"});
						addQtyToRow(backQtyRow, backQtyKey, subtract);
						// 累加：某工单主料物料的退料数量
						backQtyKey = getKey(cmbRow, new String[]{"mo_code", "main_code", "mtrl_code"});
						addQtyToRow(backQtyRow, backQtyKey, subtract);

						backExistsRow.setString(key, "y");
					}
				} else if (NumberUtils.less(subtract, BigDecimal.ZERO)) {
					// 出库总数<新需求数（需要备料）
					if (mpExistsRow.notExists(key)) {
						logger.debug("子工单：{}，主料：{}，物料：{}，出库总数({})-新需求数({})= {}<0，待分配备料数",
								cmbRow.getString("mo_code"),
								cmbRow.getString("main_code"),
								cmbRow.getString("mtrl_code"),
								getNumberOrDefaultZero(outQtyRow, key),
								getNumberOrDefaultZero(mnQtyRow, key),
								subtract
						);
						mpExistsRow.setString(key, "y");
					}
				}
			});

		// Without any key to return, no row gets output fields and the prepare pass below does not
		// run either.
		if (backExistsRow.isEmpty()) {
			logger.debug("------无子工单Q=出库总数-新需求数>0的记录，如果不存在这样的记录，直接退出------");
			return;
		}

		logger.debug("------分配物料的SKU、批次退料数------");
		// 已分配的子工单退料，key:工单，主料，物料
		final DataRow backAllotQtyRow = CaseSensitiveDataRowImpl.create();
		// 已分配备料出库数，key:主料，物料
		final DataRow mpAllotQtyRow = CaseSensitiveDataRowImpl.create();
		// Here returns are allocated before prepares, the reverse of step 7.5.
		cmbMnpoolDataTable.forEach(cmbRow -> {
			String key = getKey(cmbRow, new String[] { "main_code", "mtrl_code" });
			// Only batches whose main+mtrl has a return total are considered.
			if (backQtyRow.notExists(key)) {
				// 此主料物料无退料数，跳过此批次
				return;
			}
			key = getKey(cmbRow, new String[] { "mo_code", "main_code", "mtrl_code" });
			if (backExistsRow.existsAndNotEmpty(key)) {

				// 此物料存在退料数
				String backQtyKey = getKey(cmbRow, new String[] { "mo_code", "main_code", "mtrl_code" });
				BigDecimal backQty = getNumberOrDefaultZero(backQtyRow, backQtyKey);

				// 已分配的退料数
				BigDecimal allotQty = getNumberOrDefaultZero(backAllotQtyRow, backQtyKey);

				BigDecimal subtract = NumberUtils.subtract(backQty, allotQty);
				logger.debug("分配工单：{}，主料：{}，物料：{}，SKU：{}，ERP批次：{}，总退料数：{}，已分配退料数：{}，剩余：{}",
						cmbRow.getString("mo_code"),
						cmbRow.getString("main_code"),
						cmbRow.getString("mtrl_code"),
						cmbRow.getString("sku_code"),
						cmbRow.getString("erp_lotno"),
						backQty, allotQty, subtract);
				// 合计剩余分配的退料数量>0，继续分配
				if (NumberUtils.greater(subtract, BigDecimal.ZERO)) {

					BigDecimal curBlQtys = cmbRow.getNumeric("bl_qtys");
					// 本次分配退料数：min(当前批次已欠物料数，剩余退料数)
					BigDecimal curAllotQty = curBlQtys.min(subtract);

					// 累加：已分配的子工单主料物料的总退料数量
					addQtyToRow(backAllotQtyRow, backQtyKey, curAllotQty);
					BigDecimal remainQty = NumberUtils.subtract(subtract, curAllotQty);
					logger.debug("本次分配退料数：{},剩余：{}", curAllotQty, remainQty);
					// The amount is already recorded in backAllotQtyRow when a zero amount stops
					// here.
					if (NumberUtils.lessEqual(curAllotQty, BigDecimal.ZERO)) {
						return;
					}

					// 添加模板退料关联数据
					setTemplateBackQtyRelationData(params, cmbRow, templateDataRow, backAllotQtyRow, curAllotQty, false,
							null);
					// 当前批次已欠物料数 = 批次已欠物料数 - 本次分配数
					cmbRow.setNumeric("new_bl_qtys", NumberUtils.subtract(curBlQtys, curAllotQty));
					// 退料-==》出库仓,退料转出库数
					cmbRow.setNumeric("back_to_out_store_qty", curAllotQty);
				}
			}
		});

		logger.debug("------以模板物料为依据，分配其它物料的SKU、批次退料、备料数------");
		// Runs after the return pass because it reads the template data that pass wrote.
		cmbMnpoolDataTable.forEach(cmbRow -> {

			String key = getKey(cmbRow, new String[] { "main_code", "mtrl_code" });
			if (backQtyRow.notExists(key)) {
				// 此主料物料无退料数，跳过此批次
				return;
			}

			key = getKey(cmbRow, new String[] { "mo_code", "main_code", "mtrl_code" });
			// Prepares only keys flagged in the first pass whose main+mtrl also has a return
			// total.
			if (mpExistsRow.existsAndNotEmpty(key)) {

				// 此物料存在备料数
				String mpQtyKey = getKey(cmbRow, new String[] { "main_code", "mtrl_code" });
				BigDecimal mpQty = getNumberOrDefaultZero(backQtyRow, mpQtyKey);

				// 已分配备料出库数
				BigDecimal allotQty = getNumberOrDefaultZero(mpAllotQtyRow, mpQtyKey);

				BigDecimal subtract = NumberUtils.subtract(mpQty, allotQty);

				// 模板物料剩余可备料数
				BigDecimal subMtrlTemplateMpQty = getSubMtrlTemplateBackQty(params, cmbRow,
						templateDataRow/*模板退料关联*/, backAllotQtyRow/*已分配退料*/, "mp");
				logger.debug("分配工单：{}，主料：{}，物料：{}，SKU：{}，ERP批次：{}，总备料数：{}，已分配备料数：{}，剩余：{}，模板物料剩余可备料数：{}",
						cmbRow.getString("mo_code"),
						cmbRow.getString("main_code"),
						cmbRow.getString("mtrl_code"),
						cmbRow.getString("sku_code"),
						cmbRow.getString("erp_lotno"),
						mpQty, allotQty,
						subtract, subMtrlTemplateMpQty);
				// 不超过模板物料剩余可备料数
				subtract = subtract.min(subMtrlTemplateMpQty);

				// 合计剩余分配的备料出库数量>0，继续分配
				if (NumberUtils.greater(subtract, BigDecimal.ZERO)) {

					// 当前批次已欠物料数
					BigDecimal curBlQtys = cmbRow.getNumeric("bl_qtys");

					// 出库总数
					key = getKey(cmbRow, new String[] { "mo_code", "main_code", "mtrl_code" });
					BigDecimal oldOutQty = getNumberOrDefaultZero(outQtyRow, key);
					// 新需求数
					key = getKey(cmbRow, new String[] { "mo_code", "main_code", "mtrl_code" }, "new");
					BigDecimal newMnQty = getNumberOrDefaultZero(mnQtyRow, key);

					// 新需求-出库总数
					BigDecimal maxAllotQty = NumberUtils.subtract(newMnQty, oldOutQty);
					// 本次分配备料数：min(新需求-出库总数，剩余备料数)
					BigDecimal curAllotQty = maxAllotQty.min(subtract);

					// 添加模板退料关联数据
					setTemplateBackQtyRelationData(params, cmbRow, templateDataRow, backAllotQtyRow, curAllotQty, true, "mp"/*包含备料*/);

					// 累加：已分配的备料出库数
					addQtyToRow(mpAllotQtyRow, mpQtyKey, curAllotQty);
					logger.debug("本次分配备料数：{},剩余：{}", curAllotQty, NumberUtils.subtract(subtract, curAllotQty));
					// 批次已欠物料数 = 原已欠物料数 + 本次分配备料数
					cmbRow.setNumeric("new_bl_qtys", NumberUtils.add(curBlQtys, curAllotQty));

					// 本次备料出库数
					cmbRow.setNumeric("out_store_mp_to_mo_qty", curAllotQty);
				}
			}
		});
	}
}
