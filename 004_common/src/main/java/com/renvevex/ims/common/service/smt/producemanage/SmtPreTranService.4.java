package com.renvevex.ims.common.service.smt.producemanage;

import com.renvevex.ims.bs.service.BsOrgPrmService;
import com.renvevex.ims.bs.service.BsPhasePrmService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;
import org.springframework.beans.factory.annotation.Autowired;

@SuppressWarnings("unchecked")
public class SmtPreTranService extends BaseService {

	@Autowired
	private ColumnMapHelper columnMapHelper;

	@Autowired
	private BsService bsService;

	@Autowired
	private BsPhasePrmService bsPhasePrmService;

	@Autowired
	private BsOrgPrmService bsOrgPrmService;

	/**数据校验完成*/
	private void mergeMoTfCkBsMo(DataRow params, DataRow row) {
		// 更换mo数据校验
		{
			DataRow in = new DataRowImpl();
			in.setObject("model_code", "bs_mo");
			in.setObject("org_code", params.getObject("forg"));
			in.setObject("mo_code", params.getObject("fm"));
			in.setLong("check_type", 1);
			DataRow dataRow = checkHelper.checkData(in);
			// A source order with is_prochk n is rejected before any phase lookup.
			if ("n".equals(dataRow.getString("is_prochk"))) {
				String msg = messageHelper.getAsFormat("mes.msg.0220",
						new Object[] { messageHelper.getColumn("mo_code"), params.getString("fm") });
				throw new BusinessException(msg);
			}

			// 阶段校验
			in.clear();
			in.setObject("model_code", "bs_phase");
			in.setObject("org_code", params.getObject("forg"));
			in.setObject("phase_code", dataRow.getObject("phase_code"));
			in.setLong("check_type", 9);
			DataRow phaseRow = checkHelper.checkData(in);
			// The source order's phase must have phase_type 2. Any other type is reported with its
			// display name.
			if (2 != phaseRow.getInt("phase_type")) {
				String value = columnMapHelper.getColumnValueName("phase_type", phaseRow.getInt("phase_type"));
				String msg = messageHelper.getAsFormat("mes.msg.0221", new Object[] { params.getString("fm"),
						dataRow.getString("phase_code"), value });
				throw new BusinessException(msg);
			}

			row.setObject("bs_mo_fm_hd", dataRow);
			row.setObject("bs_phase_fm_hd", phaseRow);
		}

		// 如果指定了目标mo,TM
		{
			// The target order is optional; bs_mo_tm_hd is set only when tm is given.
			if (params.existsAndNotEmpty("tm")) {
				DataRow in = new DataRowImpl();
				in.setObject("model_code", "bs_mo");
				in.setObject("org_code", params.getObject("forg"));
				in.setObject("mo_code", params.getObject("tm"));
				in.setLong("check_type", 1);
				DataRow dataRow = checkHelper.checkData(in);
				row.setObject("bs_mo_tm_hd", dataRow);
			}

			// Reads the phase from bs_mo_fm_hd stored above, so this must follow the first block.
			// The value later drives substitute filtering through mesp_0121.
			int mesp0121 = bsPhasePrmService.getInt(params.getString("forg"),
					((DataRow) row.getObject("bs_mo_fm_hd", DataRow.class)).getString("phase_code"), "mesp0121", true);
			row.setObject("mesp_0121", mesp0121);
		}
	}

	/**校验工单业绩维护*/
	private void mergeMoData(DataRow params, DataRow row) {
		DataRow in = new DataRowImpl();
		in.setObject("model_code", "bs_mo_sched");
		in.setObject("org_code", params.getObject("forg"));
		in.setObject("mo_code", params.getObject("fm"));
		in.setLong("check_type", 1);
		DataRow data = checkHelper.checkData(in);
		row.setObject("mo_sched_hd", data);

		// 如果没有指定下机标志
		if (params.notExists("fns_mo_flg")) {
			// Only absent values are filled; a present but empty flag stays as it is.
			params.setObject("fns_mo_flg", "n");
		}
		// 如果没有指定目标工单
		if (params.notExists("auto_sl")) {
			params.setObject("auto_sl", "n");
		}
	}

	/**合成工单转移,参数校验*/
	private void mergeMoTfParams(DataRow params) {
		// 校验参数完整
		String[] keys = new String[] { "forg", "fm", "tfy", "ms", "fk", "fc" };
		checkHelper.checkParams(params, keys, 3);
	}

	/**数据校验完成*/
	private void ngMergeMoData(DataRow params, DataRow row) {
		{
			DataRow in = new DataRowImpl();
			in.setObject("model_code", "bs_mo_sched");
			in.setObject("org_code", params.getObject("forg"));
			in.setObject("mo_code", params.getObject("fm"));
			in.setLong("check_type", 1);
			DataRow data = checkHelper.checkData(in);
			row.setObject("mo_sched_hd", data);

			// 如果没有指定下机标志
			if (params.notExists("fns_mo_flg")) {
				params.setObject("fns_mo_flg", "n");
			}
			// 如果没有指定目标工单
			if (params.notExists("auto_sl")) {
				params.setObject("auto_sl", "n");
			}
		}
	}

	/**如果不存在默认一个*/
	private void setTbResultDbData(DataRow params) {
		// An existing table is kept, even when empty.
		if (params.exists("tb_result_db")) {
			return;
		}
		params.setObject("tb_result_db", new DataTable());
	}

	/**Ty:工单物料转移*/
	private void getTyMoFristBtToDb(DataRow params, DataRow row) {
		// 有未回退的数据,直接回退该工单
		{
			DataTable bsMoTfHd = (DataTable) row.getObject("bs_mo_tf_hd", DataTable.class);
			// With no pending transfer, params gets no tb_result.
			if (bsMoTfHd.isEmpty()) {
				return;
			}

			/*
			 * org_code,mo_code,tf_type,mtrl_tf_type, tf_stat,tf_mo_stat
			 * ,is_rx_bind_k,is_rx_bind_c, mo_code_t
			 */
			// 仅有一条记录
			DataRow r1 = bsMoTfHd.get(0);
			// 校验MO
			{
				DataRow in = new DataRowImpl();
				in.setObject("model_code", "bs_mo");
				// The order checked here is the one passed in, not r1's mo_code. Its mo_grp
				// decides between the merge and non-merge report.
				in.setObject("org_code", params.getObject("org_code"));
				in.setObject("mo_code", params.getObject("mo_code"));
				in.setLong("check_type", 1);
				DataRow dataRow = checkHelper.checkData(in);

				// temp rebuilds the transfer parameters under the keys that mergeMoTfParams lists.
				DataRow temp = new DataRowImpl();
				// 组织代码
				temp.setObject("forg", r1.getObject("org_code"));
				// 更换工单
				temp.setObject("fm", r1.getObject("mo_code"));
				// 合成工单转移:mtrl_tf_type:2:合并
				temp.setObject("tfy", r1.getObject("mtrl_tf_type"));
				// 更换方式
				temp.setObject("ms", r1.getObject("tf_mo_stat"));
				// 是否驱动卡绑定
				temp.setObject("fk", r1.getObject("is_rx_bind_k"));
				// 是否驱动卡绑定
				temp.setObject("fc", r1.getObject("is_rx_bind_c"));

				// 可以为空
				if (r1.existsAndNotEmpty("mo_code_t")) {
					temp.setObject("tm", r1.getObject("mo_code_t"));
				}
				if (params.existsAndNotEmpty("this_t_qty")) {
					temp.setObject("this_t_qty", params.getObject("this_t_qty"));
				}

				// 不存在合成工单.需要重新构建
				if (dataRow.notExistsOrIsEmpty("mo_grp")) {
					// 工单无合成组-不能合成
					this.getTyNoMergeMoTfReport(temp);
				} else {
					// 获取合成工单明细出库和退料报表
					getTyMergeMoTfReport(temp);
				}
				// Only tb_result is passed back to the caller's params.
				params.setObject("tb_result", temp.getObject("tb_result"));
			}
		}
	}

	/**Ty:工单物料转移,通过中转工单获取原始工单,转移单头*/
	private void getTyMoFristBtHd(DataRow params, DataRow row) {
		// 获取该工单是作为更换工单存在,未完成的转移
		String sql = "select * \n" + //
				"from bs_mo_tf \n" + //
				"where mo_code_t=:mo_code and org_code=:org_code  \n" + //
				"and tf_stat=1 and mtrl_tf_type in(2,3)";
		DataRow in = new DataRowImpl();
		in.setObject("org_code", params.getObject("org_code"));
		in.setObject("mo_code", params.getObject("mo_code"));
		DataTable dts = masterDaoHelper.select(sql, in);
		row.setObject("bs_mo_tf_hd", dts);
	}

	/**Ty:工单物料转移,通过中转工单获取原始工单,参数校验*/
	private void getTyMoFristBtParams(DataRow params) {
		// org_code:string:m:组织代码
		// mo_code:string:m:原始工单
		checkHelper.checkParams(params, new String[] { "org_code", "mo_code" }, 3);
	}

	/**判断lpn是否在领料信息中*/
	private boolean checkMoLpnLd(DataRow params, DataRowImpl b) {
		String sql = "select count(*) qty  " + //
				"from mes_mo_mtrl_ld where \n" + //
				"org_code =:org_code and mo_code =:mo_code and lpn_id =:lpn_id";

		DataRow temp = new DataRowImpl();
		temp.setObject("org_code", params.getObject("forg"));
		temp.setObject("mo_code", params.getObject("fm"));
		temp.setObject("lpn_id", b.getObject("lpn_id"));
		DataRow dataRow = masterDaoHelper.selectOne(sql, temp);

		long qty = dataRow.getLong("qty");
		// Returns true when the lpn has no pick record for the source order, and false when it has
		// one or more.
		if (qty == 0) {
			return true;
		}
		return false;
	}

	/**转移替代物料替代关系判断,如果不符合删除*/
	private void mergeMoTfTmsTmSubDel(DataRowImpl tbReSultSub, DataRow params) {
		DataRow row = (DataRow) params.getObject("row", DataRow.class);

		// 如果是换料不走替代
		// 替代独立防呆
		DataTable tmMnOpts = (DataTable) row.getObject("tm_mn_opts", DataTable.class);
		DataTable tbTmSub = (DataTable) row.getObject("tb_tm_sub", DataTable.class);

		int mesp0121 = row.getInt("mesp_0121");
		// 默认替换
		boolean f1 = 2 == mesp0121;
		if (f1) {
			// 替代是否一品多料
			boolean f2 = true;
			if (tbTmSub.isNotEmpty()) {
				List<DataRowImpl> list = tbTmSub.stream().filter(b -> {
					return b.notExistsOrIsEmpty("sku_code");
				}).collect(Collectors.toList());
				if (list.size() != tbTmSub.size()) {
					f2 = false;
				}
			}

			/** 当前料号是否设了 选料表 是否同型号独立替换 */
			boolean f3 = true;
			if (tmMnOpts.isNotEmpty()) {
				DataTable list = BsUtils.commonKey(tmMnOpts, "mtrl_code", tbReSultSub.getString("mtrl_code"),
						"mtrl_code", true);
				if (list.isNotEmpty()) {
					List<DataRowImpl> list1 = list.stream().filter(b -> {
						return b.notExistsOrIsEmpty("sku_code");
					}).collect(Collectors.toList());
					if (list.size() != list1.size()) {
						f3 = false;
					}
				}
			}
			// 替换,并且不是一品多料,当前料号同型号可替换
			if (f1 && f2 && f3) {
				return;
			}
		}
		// 是否是拆 合发替换
		DataTable temp = new DataTable();
		// From here row's tb_tm_sub is a fresh empty table, and only substitutes copied into temp
		// survive. The local tbTmSub still reads the old list, so the loops below filter from it
		// into temp.
		row.setObject("tb_tm_sub", temp);

		boolean d1 = 1 == mesp0121;
		// 拆替
		if (d1) {
			// 当前料号没有型号,不需要管.任何都能换.直接返回
			if (tbReSultSub.notExistsOrIsEmpty("sku_code")) {
				// With mesp0121 1 and no current sku, only substitutes without a sku are kept,
				// with no further check.
				tbTmSub.forEach(b -> {
					if (b.notExistsOrIsEmpty("sku_code")) {
						temp.add(b);
					}
				});
				return;
			}

			// 当前料号有型号,替代为同型号或者没填型号料，无需校验
			DataTable tbTmsubTemps = new DataTable();
			tbTmSub.forEach(b -> {
				tbTmsubTemps.add(b);
				if (b.notExistsOrIsEmpty("sku_code")) {
					tbTmsubTemps.remove(b);
				}
			});
			// 全部删除了,直接中断
			if (tbTmsubTemps.isEmpty()) {
				return;
			}
			// With mesp0121 1 and a current sku, only substitutes that carry a sku go on to the
			// sku check. If none carry one, row keeps an empty list.
			tbTmSub = tbTmsubTemps;
		}

		String skuCode = tbReSultSub.getString("sku_code");
		// 除了拆替和换替，其余确认填写正确型号.
		{
			// 获取tm工单选料信息,或者获取mp选料信息.
			{
				queryMnOptsTm(params);
			}

			// 所有替代保留同型号的料
			tbTmSub.forEach(b -> {
				{
					DataRow inParams = DataRowImpl.create();
					// 组织代码
					inParams.setObject("aorg_code", tbReSultSub.getObject("org_code"));
					// 物料代码
					inParams.setObject("amtrl_code", tbReSultSub.getObject("mtrl_code"));
					// 替代料号型号
					inParams.setObject("ato_sku_code", b.getObject("sku_code"));
					// 本阶或分割后的型号
					inParams.setObject("afm_sku_code", skuCode);

					// Each substitute is added first and removed again on any failed check. Every
					// early return below therefore rejects it, and falling through keeps it.
					temp.add(b);
					// A non-empty result means the substitute's sku differs from the current one,
					// so the substitute is dropped.
					DataTable dataTable = bsService.bsGetDiffSkuValue(inParams);
					if (dataTable.isNotEmpty()) {
						temp.remove(b);
						return;
					}
				}
				// 如果是LED专用料,需要判断同BIN或者不存在BIN
				if ("y".equals(b.getString("is_led"))) {
					// bs_lpn_stock
					// 是否使用LED退料防呆:0-否;1-是
					// 替代料是LED专用料时做退料判断,是 ,1 否 2 原功能
					// 是否根据型号状态即SKU_STAT分判断LED退料:0-否；1-是
					// 改版选否原先LED功能
					int bsp024Val = bsOrgPrmService.getInt(tbReSultSub.getString("org_code"), "bsp024", true);
					// The LED bin check runs only when org parameter bsp024 is 1. Any other value
					// keeps an LED substitute that passed the sku check.
					if (bsp024Val == 1) {
						// 判断同LED BIN等级,如果为为补,则无需判断
						String sql = "select * from bs_lpn_stock where lpn_id  =:lpn_id ";
						DataRow temp11 = new DataRowImpl();
						temp11.setObject("lpn_id", tbReSultSub.getObject("lpn_id"));
						DataRow dataRow = masterDaoHelper.selectOne(sql, temp11);
						// 不存在,不走替代
						if (null == dataRow) {
							temp.remove(b);
							return;
						}
						// 当前LNP-BIN
						String supCode = dataRow.getString("sup_code");
						// 当前料号
						String mtrlCode = tbReSultSub.getString("mtrl_code");

						// mn options(tm)
						if (row.notExistsOrIsEmpty("mn_opts_tm")) {
							// 删除
							temp.remove(b);
							return;
						}

						DataTable mnOptsTm = (DataTable) row.getObject("mn_opts_tm", DataTable.class);
						if (mnOptsTm.isEmpty()) {
							// 删除
							temp.remove(b);
							return;
						}

						// 判断同物料同BIN,BIN存在的情况下
						List<DataRowImpl> sups = mnOptsTm.stream().filter(k -> {
							return skuCode.equals(k.getString("sku_code")) && mtrlCode.equals(k.getString("mtrl_code"))
									&& supCode.equals(k.getString("sup_code"));
						}).collect(Collectors.toList());

						if (sups.isEmpty()) {
							// 删除
							temp.remove(b);
							return;
						}
					}
				}
			});
		}
	}

	/**查询MN的选料,mn options(tm),编码必须唯一*/
	private void queryMnOptsTm(DataRow params) {
		DataRow row = (DataRow) params.getObject("row", DataRow.class);

		// Cached in row, but an empty result is queried again on the next call. Options are looked
		// up with the target order tm as mn_code.
		if (row.existsAndNotEmpty("mn_opts_tm")) {
			return;
		}

		String sql = "select * from bs_mn_opts where org_code =:org_code and mn_code =:mn_code ";
		DataRow temp = new DataRowImpl();
		temp.setObject("org_code", params.getObject("forg"));
		temp.setObject("mn_code", params.getObject("tm"));
		DataTable dts = masterDaoHelper.select(sql, temp);

		row.setObject("mn_opts_tm", dts);
	}

	/**处理合成工单-目标工单tf_m_stat=3*/
	private void ngMergeMoTm(DataRow params, DataRow row) {
		// 包含了mp中未下发完
		ngMergeMoTmGetTmMp(params, row);

		DataTable tbResult = (DataTable) params.getObject("tb_result", DataTable.class);
		DataTable tmMp = (DataTable) row.getObject("tm_mp", DataTable.class);

		DataTable tmMpSum = new DataTable();
		// tmMpSum starts with the target's machine rows. It then gains tb_result rows in state 3
		// whose material and target position are not already there.
		tmMpSum.addRows(tmMp.getRows());

		// 获取该目标工单未下发完的物料数据,0-0位置，可以看看替代关系
		tbResult.forEach(b -> {
			if (b.getInt("tf_m_stat") != 3) {
				return;
			}

			// 物料编码
			String mtrlCode = b.getString("mtrl_code");
			// 物料属性
			String mtrlSpcl = b.getString("mtrl_spcl");

			// m:目标机台代码
			String devCode = b.getString("dev_code_t");
			// m:目标插槽代码
			String posCode = b.getString("pos_code_t");
			// m:目标子插槽代码
			String subCode = b.getString("sub_code_t");

			// Keys are plain concatenations of material, machine, slot and sub-slot, compared with
			// the same fields of tm_mp.
			String temp = mtrlCode + devCode + posCode + subCode;

			AtomicBoolean flag = new AtomicBoolean(true);
			tmMp.forEach(j -> {
				// 物料编码
				String mtrlCodej = j.getString("mtrl_code");
				String devCodej = j.getString("dev_code");
				String posCodej = j.getString("pos_code");
				String subCodej = j.getString("sub_code");
				String temp2 = mtrlCodej + devCodej + posCodej + subCodej;

				if (temp.equals(temp2)) {
					flag.set(false);
				}
			});

			if (flag.get()) {
				DataRowImpl temp1 = new DataRowImpl();
				temp1.setObject("mtrl_code", mtrlCode);
				temp1.setObject("mtrl_spcl", mtrlSpcl);
				temp1.setObject("dev_code", devCode);
				temp1.setObject("pos_code", posCode);
				temp1.setObject("sub_code", subCode);
				tmMpSum.add(temp1);
			}
		});

		row.remove("tm_mp");
		row.setObject("tm_mp", tmMpSum);

		// 如果没有例外
		if (params.notExists("tb_result_db")) {
			params.setObject("tb_result_db", new DataTable());
		}

		DataTable tbTm = (DataTable) row.getObject("tb_tm", DataTable.class);

		tbTm.forEach(c -> {
			// 过滤主料
			if ("n".equals(c.getString("is_main"))) {
				return;
			}

			DataTable tbResultDb = (DataTable) params.getObject("tb_result_db", DataTable.class);

			// 主板和喷码板类型
			if (c.getInt("mtrl_spcl") == 4) {
				// 判断pcb tag,pcb_tag=0是可以使用,pcb_tag=1是不可以使用
				boolean flag = true;
				if (params.existsAndNotEmpty("tm")) {
					DataRow temp = new DataRowImpl();
					temp.setObject("aorg_code", params.getObject("forg"));
					temp.setObject("amo_code", params.getObject("tm"));
					DataRow dataRow = bsService.bsGetPcbCanUseTag(temp);
					if (dataRow.getInt("pcb_tag") == 1) {
						flag = false;
					}
				}
				// ckTmMpPcb is evaluated before flag, so its per-row lookups run for every main
				// pcb material. The material goes into tb_result_db only when the target's pcb_tag
				// is 1 and no tm_mp material has mtrl_spcl 4. Without tm, flag stays true and
				// nothing is added.
				if ((ckTmMpPcb(params, tmMpSum) || flag)) {
					return;
				}
				tbResultDb.add(c);
			}
			// 辅料
			else if (c.getInt("mtrl_spcl") == 5) {
				// 判断 aux_tag=0是可以使用,aux_tag=1是不可以使用
				boolean flag = true;

				if (params.existsAndNotEmpty("tm")) {
					DataRow temp = new DataRowImpl();
					temp.setString("aorg_code", params.getString("forg"));
					temp.setString("amo_code", params.getString("tm"));
					DataRow auxRow = bsService.bsGetAuxCanUseTag(temp);
					// 控制开关是否使用中
					if (1 == auxRow.getInt("aux_tag")) {
						flag = false;
					}
				}

				// Same rule for auxiliary material: it is an exception only when aux_tag is 1 and
				// the target has no row with this material.
				if ((ckTmMpMa(c.getString("mtrl_code"), tmMpSum) || flag)) {
					return;
				}
				tbResultDb.add(c);
			} else {
				String devCode = c.getString("dev_code");
				String posCode = c.getString("pos_code");
				String subCode = c.getString("sub_code");

				String tempSrc = devCode + posCode + subCode;
				// Other main materials are exceptions when no row in tmMpSum sits on the same
				// machine, slot and sub-slot, whatever its material.
				List<DataRowImpl> list = tmMpSum.stream().filter(k -> {
					String temp = k.getString("dev_code") + k.getString("pos_code") + k.getString("sub_code");
					return temp.equals(tempSrc);
				}).collect(Collectors.toList());
				if (list.isEmpty()) {
					tbResultDb.add(c);
				}
			}
		});
	}

	/**如果存在uv胶料不对*/
	private boolean ckTmMpMa(String mtrlCode, DataTable tmMp) {
		AtomicBoolean flag = new AtomicBoolean(false);
		// True when any target machine row carries this material.
		tmMp.forEach(b -> {
			if (mtrlCode.equals(b.getString("mtrl_code"))) {
				flag.set(true);
			}
		});
		return flag.get();
	}

	/**如果存在pcb载具不对*/
	private boolean ckTmMpPcb(DataRow params, DataTable tmMp) {
		AtomicBoolean flag = new AtomicBoolean(false);
		// No early exit: one checkData lookup runs per tm_mp row.
		tmMp.forEach(b -> {
			DataRow in = new DataRowImpl();
			in.setString("model_code", "bs_mtrl");
			in.setString("org_code", params.getString("forg"));
			in.setString("mtrl_code", b.getString("mtrl_code"));
			in.setLong("check_type", 1);

			DataRow dataRow = checkHelper.checkData(in);

			if (4 == dataRow.getInt("mtrl_spcl")) {
				flag.set(true);
			}
		});
		return flag.get();
	}

	/**获取工单中的机台配置,用于和真正目标工单的物料进行对比*/
	private void ngMergeMoTmGetTmMp(DataRow params, DataRow row) {
		/**
		 * 需排除下列情况:已上料-LPN_MP_STAT=5; 排除：上料中lp=3,记录不存在数据中,特殊情况有可能连续转移多次。
		 */
		String sql = "select a.sub_code,a.mtrl_code,a.pos_type,a.mtrl_spcl,a.dev_code,a.pos_code \n"
				+ "from bs_mn_lpn a\n"
				+ "where a.org_code=:forg and a.mn_code=:tm and a.lpn_mp_stat in(1,2) \n"
				+ "group by a.mtrl_code,a.pos_type,a.mtrl_spcl,a.dev_code,a.pos_code,a.sub_code  \n"
				+ "union \n"
				+ "select a.sub_code,a.mtrl_code,c.pos_type,a.mtrl_spcl,a.dev_code_t,a.pos_code_t from bs_mn_lpn a\n"
				+ "inner join bs_dev b on a.dev_code_t=b.dev_code and a.org_code=b.org_code\n"
				+ "inner join bs_dev_md_pos c on a.org_code=c.org_code and b.dmd_code=c.dmd_code and a.pos_code=c.pos_code\n"
				+ "where a.org_code=:forg and a.mn_code_t=:tm and  a.lpn_mp_stat =6 \n"
				+ "group by  a.mtrl_code,c.pos_type,a.mtrl_spcl,a.dev_code_t,a.pos_code_t,a.sub_code";

		DataRow in = new DataRowImpl();
		in.setObject("forg", params.getObject("forg"));
		in.setObject("tm", params.getObject("tm"));
		DataTable dts = masterDaoHelper.select(sql, in);

		row.setObject("tm_mp", dts);
	}

	/**清楚原始工单数据*/
	private void ngMergeMoTagSysCle(DataRow params, DataRow row) {
		// 如果工单未封机
		DataRow bsMoFmHd = (DataRow) row.getObject("bs_mo_fm_hd", DataRow.class);
		String phaseCode = bsMoFmHd.getString("phase_code");
		String orgCode = bsMoFmHd.getString("org_code");
		// 如果工单封机时,不更新工单或者mn数据
		// 阶段参数：工单下机转备料时同步工业系统0-否；1-同步备料入库；2-工单还余留物料不同步备料入库(默认0否)
		String mesp0035 = "mesp0035";
		int value35 = bsPhasePrmService.getInt(orgCode, phaseCode, mesp0035, true);
		// Source-order cleanup runs only when mesp0035 is not 2 and fns_mo_flg is n. The merge
		// data steps default an absent flag to n.
		if (value35 != 2) {
			// 如果没有封工单
			if ("n".equals(params.getString("fns_mo_flg"))) {
				ngMergeMoFmMn(params, row);
				ngMergeMoFmQty(params, row);
				ngMergeMoFmLd(params, row);
				ngMergeMoFmBup(params, row);
				ngMergeMoFmTbResult(params, row);
			}
		}
	}

	/**原始工单清除remark*/
	private void ngMergeMoFmTbResult(DataRow params, DataRow row) {
		DataRow fmQty = (DataRow) row.getObject("fm_qty", DataRow.class);

		BigDecimal thisQtyTemp = null;

		// 如果还额够转移数
		if (NumberUtils.lessEqual(fmQty.getNumeric("p_qty"),
				NumberUtils.subtract(fmQty.getNumeric("t_qtys"), fmQty.getNumeric("t_qty")))) {
			thisQtyTemp = BigDecimal.ZERO;
		} else {
			thisQtyTemp = fmQty.getNumeric("t_qty");
		}

		// A caller-given this_t_qty overrides both cases.
		if (params.existsAndNotEmpty("this_t_qty")) {
			thisQtyTemp = params.getNumeric("this_t_qty");
		}

		final BigDecimal thisQty = thisQtyTemp;
		// 删除更换mo中,余留物料明细,转为可上料
		DataTable tbResult = (DataTable) params.getObject("tb_result", DataTable.class);
		// 残留数据若物料还存在主线中置可替代 Y
		tbResult.forEach(b -> {
			// 无固定好料条码更换工单,换料不影响原工单的可替代状态
			if ("y".equals(b.getString("is_check_qty"))) {
				return;
			}

			// lpn
			ngMergeMoFmTbResultFmMnLd(params, row, b);

			// end is removed as soon as it is seen, so it affects only the current row. With a
			// positive thisQty, that row is marked checked with the smt.msg.0900 cause.
			if (params.exists("end")) {
				params.remove("end");
				if (NumberUtils.greater(thisQty, BigDecimal.ZERO)) {
					b.setObject("mp_stat_t", 0);
					b.setObject("is_check_qty", "y");
					// 未領料BOM删除!
					b.setObject("check_cause",
							messageHelper.getAsFormat("smt.msg.0900", new Object[] { b.getString("main_code") }));
				}
			} else {
				ngMergeMoFmTrThisQty(params, row, b, thisQty);
			}

		});
	}
}
