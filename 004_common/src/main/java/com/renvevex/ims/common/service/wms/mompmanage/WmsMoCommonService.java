package com.renvevex.ims.common.service.wms.mompmanage;

import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsLogDto;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.wms.romanage.WmsStrategyService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.CaseSensitiveDataRowImpl;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.dbinit.util.ColumnDescDef;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.DateTimeUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * wms模块—生产工单备料公共服务.
 */
public class WmsMoCommonService extends BaseService {
	private static final Logger logger = LoggerFactory.getLogger(WmsMoCommonService.class);

	/**
	 * Supplies the SKU difference lookup, the PCB and auxiliary usage tags for an order and phase,
	 * and the document-log insert used by every update path.
	 */
	@Autowired
	private BsService bsService;
	/**
	 * Reads phase strategies: bsp0001 for the material-state SQL, the value stored as wmsp0014 for
	 * the capacity cap, and wmsp0007 to wmsp0009 for over-range levels.
	 */
	@Autowired
	private WmsStrategyService wmsStrategyService;
	/**
	 * Turns mo_type values into display names for the RMA error messages.
	 */
	@Autowired
	private ColumnMapHelper columnMapHelper;
	/**
	 * Receives the receiving-queue and virtual-stock work from saveRcvByMo and clearMnVmStockData.
	 */
	@Autowired
	private WmsMoQueueAndVmStoreService wmsMoQueueAndVmStoreService;

	/** 
	 * 对smt生产工单的sku进行校验<br>
	 * @param params: aorg_code,amtrl_code,alpn,aloc_sku_code,alpn_sku_code,adev_code,apos_code
	 */
	public void wmsCheckSkuForSmtMo(DataRow params) {
		// Org and material codes are checked with level 3 and the barcode and SKU keys with level
		// 1; the reads below default the optional keys to empty strings.
		checkHelper.checkParams(params, new String[] { "aorg_code", "amtrl_code" }, 3L);
		checkHelper.checkParams(params, new String[] { "alpn", "aloc_sku_code", "alpn_sku_code" }, 1L);

		// Whether lpn is blank decides which message is raised: blank names the material,
		// otherwise the barcode.
		String lpn = DataRowUtils.getStringOrDef(params, "alpn", "");
		String mtrlCode = DataRowUtils.getStringOrDef(params, "amtrl_code", "");
		String devCode = DataRowUtils.getStringOrDef(params, "adev_code", "");
		String posCode = DataRowUtils.getStringOrDef(params, "apos_code", "");

		// The barcode SKU goes in as the from side and the location SKU as the to side of the
		// difference lookup.
		DataRow inParams = DataRowImpl.create();
		inParams.setString("aorg_code", params.getString("aorg_code"));
		inParams.setString("amtrl_code", params.getString("amtrl_code"));
		inParams.setString("afm_sku_code", params.getString("alpn_sku_code"));
		inParams.setString("ato_sku_code", params.getString("aloc_sku_code"));

		DataTable dataTable = bsService.bsGetDiffSkuValue(inParams);

		// Any row returned by bsGetDiffSkuValue is treated as a mismatch and raises; an empty
		// table lets the call return normally.
		if (dataTable.isNotEmpty()) {
			// With a barcode SKU the message names the material or barcode together with device
			// and position; without one, message 0910 names whichever identifier is present, for
			// example the lpn label and its value when alpn is filled.
			if (params.existsAndNotEmpty("alpn_sku_code")) {
				if (StringUtils.isBlank(lpn)) {
					throw new BusinessException(messageHelper.getAsFormat("wms.msg.1271", new Object[] { mtrlCode,
							params.getString("alpn_sku_code"), devCode, posCode }));
				} else {
					throw new BusinessException(messageHelper.getAsFormat("wms.msg.0889", new Object[] { lpn,
							params.getString("alpn_sku_code"), devCode, posCode }));
				}
			} else {
				throw new BusinessException(messageHelper.getAsFormat("wms.msg.0910", new Object[] {
						StringUtils.isBlank(lpn) ? messageHelper.getColumn("mtrl_code") : messageHelper.getColumn("lpn"),
						StringUtils.isBlank(lpn) ? mtrlCode : lpn }));
			}
		}
	}

	/** 
	 * 对mas生产工单的sku进行校验，与mes一致<br>
	 * @param  params: 
	 */
	public void wmsCheckSkuForMasMo(DataRow params) {
		// MAS orders follow the MES rule, so their messages carry awp_code rather than device and
		// position.
		wmsCheckSkuForMesMo(params);
	}

	/** 
	 * 对mes生产工单的sku进行校验<br>
	 * @param  params: aorg_code,amtrl_code,alpn,aloc_sku_code,alpn_sku_code,awp_code
	 */
	public void wmsCheckSkuForMesMo(DataRow params) {
		checkHelper.checkParams(params, new String[] { "aorg_code", "amtrl_code" }, 3L);
		checkHelper.checkParams(params, new String[] { "alpn", "aloc_sku_code", "alpn_sku_code" }, 1L);

		String lpn = DataRowUtils.getStringOrDef(params, "alpn", "");
		String mtrlCode = DataRowUtils.getStringOrDef(params, "amtrl_code", "");
		String wpCode = DataRowUtils.getStringOrDef(params, "awp_code", "");

		DataRow inParams = DataRowImpl.create();
		inParams.setString("aorg_code", params.getString("aorg_code"));
		inParams.setString("amtrl_code", params.getString("amtrl_code"));
		inParams.setString("afm_sku_code", params.getString("alpn_sku_code"));
		inParams.setString("ato_sku_code", params.getString("aloc_sku_code"));

		DataTable dataTable = bsService.bsGetDiffSkuValue(inParams);

		// Same decision as the SMT check, but the messages report the process code awp_code
		// instead of device and position, and use 1283 or 1284 for the barcode-SKU case.
		if (dataTable.isNotEmpty()) {
			if (params.existsAndNotEmpty("alpn_sku_code")) {
				if (StringUtils.isBlank(lpn)) {
					throw new BusinessException(messageHelper.getAsFormat("wms.msg.1283", new Object[] { mtrlCode,
							params.getString("alpn_sku_code"), wpCode }));
				} else {
					throw new BusinessException(messageHelper.getAsFormat("wms.msg.1284", new Object[] { lpn,
							params.getString("alpn_sku_code"), wpCode }));
				}
			} else {
				throw new BusinessException(messageHelper.getAsFormat("wms.msg.0910", new Object[] {
						StringUtils.isBlank(lpn) ? messageHelper.getColumn("mtrl_code") : messageHelper.getColumn("lpn"),
						StringUtils.isBlank(lpn) ? mtrlCode : lpn }));
			}
		}
	}

	/** 
	 * 预计算MES生产工单备料状态<br>
	 * @param  inParams: aorg_code,amo_code
	 * @return DataRow: mo_mp_stat
	 */
	public DataRow wmsGetMoMpStatForMes(DataRow inParams) {
		logger.debug("------wmsGetMoMpStatForMes：开始 - inParams参数如下：{}", inParams);

		// Both keys are mandatory; the a-prefix is then stripped so bs_mo can be looked up by
		// org_code and mo_code.
		checkHelper.checkParams(inParams, new String[] { "aorg_code", "amo_code" }, 3L);
		DataRow result = DataRowImpl.create();

		DataRow checkParams = BsUtils.removeColumnCodePrefixA(inParams, new String[] { "org_code", "mo_code" });
		// checkData with level 1 supplies the order row whose include_pos, phase_code and mo_stat
		// steer everything below.
		DataRow bsMoRow = checkHelper.checkData("bs_mo", checkParams, 1L);
		// Orders without positions keep their stored state and nothing is recomputed.
		if (0 == bsMoRow.getInt("include_pos")) {
			result.setInt("mo_mp_stat", bsMoRow.getInt("mo_mp_stat"));
			return result;
		}

		DataRow pcbParams = DataRowImpl.create();
		pcbParams.setString("aorg_code", inParams.getString("aorg_code"));
		pcbParams.setString("amo_code", inParams.getString("amo_code"));
		pcbParams.setString("aphase_code", bsMoRow.getString("phase_code"));
		// pcb_tag and aux_tag decide below whether PCB and auxiliary locations must be prepared;
		// any value other than 1 exempts those locations.
		DataRow pcbRow = bsService.bsGetPcbCanUseTag(pcbParams);
		DataRow auxRow = bsService.bsGetAuxCanUseTag(pcbParams);

		int moMpStat = 2;
		// mo_stat 2 or 5 (input or stopped) takes the per-location quantity check; every other
		// status takes the queue check, so the initial 2 is always replaced.
		if (2 != bsMoRow.getInt("mo_stat") && 5 != bsMoRow.getInt("mo_stat")) {
			// 工单队列状态
			moMpStat = getMoMpStatForMesMoStatQueue(bsMoRow, pcbRow, auxRow);
		} else {
			// 工单投入、中止状态
			moMpStat = getMoMpStatForMesMoStatInOrStop(bsMoRow, pcbRow, auxRow);
		}

		logger.debug("------wmsGetMoMpStatForMes：结束 - inParams参数如下：{}，结果：{}", inParams, moMpStat);

		result.setInt("mo_mp_stat", moMpStat);
		return result;
	}

	/** 
	 * 获取mes工单投入/中止下的工单备料状态<br>
	 * @param bsMoRow:
	 * @param pcbRow:
	 * @param auxRow:
	 * @return int:
	 */
	private int getMoMpStatForMesMoStatInOrStop(DataRow bsMoRow, DataRow pcbRow, DataRow auxRow) {

		// Loads every barcode row of the order; the key shape wp+dev+wu+main matches the location
		// keys built later, so remainders and locations can be compared directly.
		DataRow checkParams = DataRowImpl.create();
		checkParams.setString("org_code", bsMoRow.getString("org_code"));
		checkParams.setString("mo_code", bsMoRow.getString("mo_code"));
		StringBuilder query = new StringBuilder();
		query.append("select lpn_init_qty ,bk_qty ,wp_code ,dev_code ,wu_code,main_code,lpn_mp_stat \n");
		query.append("from bs_mn_lpn \n");
		query.append("where mn_code =:mo_code and org_code =:org_code\n");

		DataRow tempRow = CaseSensitiveDataRowImpl.create();
		DataRow tempMpStatRow = CaseSensitiveDataRowImpl.create();
		DataTable bsMnLpnTable = masterDaoHelper.select(query.toString(), checkParams);
		// No barcode rows at all means nothing has been prepared, so the state is 0.
		if (bsMnLpnTable.isEmpty()) {
			return 0;
		}
		// 按工序+设备+工位+主料汇总条码余量，并记录处于备料或上料状态的维度
		bsMnLpnTable.forEach((lpnRow) -> {
			String key1 = BsUtils.getKey(lpnRow, new String[] { "wp_code", "dev_code", "wu_code", "main_code" });
			// tempRow accumulates the remaining quantity per key; for example two barcodes of 100
			// and 50 with bk_qty 30 and 0 leave 70 + 50 = 120.
			tempRow.setNumeric(key1, getNumberOrDefaultZero(tempRow, key1).add(
					lpnRow.getNumeric("lpn_init_qty").subtract(lpnRow.getNumeric("bk_qty"))));
			// lpn_mp_stat 1 or 2 marks the key as in preparation or loading, which later counts as
			// covered even when the remainder is zero.
			if (1 == lpnRow.getInt("lpn_mp_stat") || 2 == lpnRow.getInt("lpn_mp_stat")) {
				tempMpStatRow.setString(key1, "y");
			}
		});

		// 不存在余量>0的维度且没有备料或上料状态的条码时，直接返回0
		boolean isOutLpn = bsMnLpnTable.stream().anyMatch((lpnRow) -> {
			String key1 = BsUtils.getKey(lpnRow, new String[] { "wp_code", "dev_code", "wu_code", "main_code" });
			return tempRow.getNumeric(key1).compareTo(BigDecimal.ZERO) > 0;
		});
		// The order stays at 0 only when no key has a positive remainder and no barcode is in
		// state 1 or 2.
		if (!isOutLpn && tempMpStatRow.isEmpty()) {
			return 0;
		}

		// 逐个消耗点判断是否都已有余量或处于备料、上料状态
		query = new StringBuilder();
		// tmp_wu lists the uncancelled scheduled workstations per process of this order; the left
		// join keeps locations whose process has none, giving a null wu_code.
		query.append("with tmp_wu as (\n");
		query.append("    select distinct b.mo_code,b.wp_code,a.wu_code\n");
		query.append("    from bs_mo_sched_wp a \n");
		query.append("      inner join bs_mo_tpwp b on a.mo_tpwp_id=b.mo_tpwp_id \n");
		query.append("    where a.is_cancel='n' and b.org_code=:org_code and b.mo_code =:mo_code\n");
		query.append(")\n");
		query.append(
				"select bs_mo_mtrlloc.wp_code ,bs_mo_mtrlloc.dev_code ,bs_mo_mtrlloc.sub_code ,bs_mo_mtrlloc.pos_code ,bs_mo_mtrlloc.main_code \n");
		query.append(",bs_mo_mtrlloc.fbl_cmp ,bs_mo_mtrlloc.pos_type ,bs_mtrl.mtrl_spcl \n");
		query.append(",tmp_wu.wu_code\n");
		query.append("from bs_mo_mtrlloc \n");
		query.append(
				"inner join bs_mtrl on bs_mo_mtrlloc.org_code =bs_mtrl.org_code and bs_mo_mtrlloc.main_code =bs_mtrl.mtrl_code \n");
		query.append("left join tmp_wu on bs_mo_mtrlloc.wp_code=tmp_wu.wp_code and bs_mo_mtrlloc.mo_code=tmp_wu.mo_code\n");
		query.append(
				"where bs_mo_mtrlloc.mo_code =:mo_code and bs_mo_mtrlloc.org_code =:org_code and bs_mtrl.mtrl_spcl in (1,4,5)\n");

		// Only mtrl_spcl 1, 4 and 5 are selected, the main material, PCB and auxiliary kinds named
		// in getMtrlMpStatForSmt.
		DataTable moMtrllocTable = masterDaoHelper.select(query.toString(), checkParams);

		boolean isFirstMpSuccess = true;
		for (DataRowImpl mtrllocRow : moMtrllocTable.getRows()) {
			// A missing workstation becomes '-', so the location key lines up with barcode keys
			// built with '-' as workstation.
			if (mtrllocRow.notExistsOrIsEmpty("wu_code")) {
				mtrllocRow.setString("wu_code", "-");
			}
			// PCB and auxiliary locations are ignored when their tag is not 1.
			if (4 == mtrllocRow.getInt("mtrl_spcl") && 1 != pcbRow.getInt("pcb_tag")) {
				logger.debug("不用备料PCB");
				continue;
			}
			if (5 == mtrllocRow.getInt("mtrl_spcl") && 1 != auxRow.getInt("aux_tag")) {
				logger.debug("不用备料辅材");
				continue;
			}
			if (2 == mtrllocRow.getInt("mtrl_spcl") || 3 == mtrllocRow.getInt("mtrl_spcl")) {
				continue;
			}
			String key = BsUtils.getKey(mtrllocRow, new String[] { "wp_code", "dev_code", "wu_code", "main_code" });
			// A key already in preparation or loading passes without a quantity check.
			if (tempMpStatRow.existsAndNotEmpty(key)) {
				logger.debug("工序：{}，设备：{}，工位：{}，主料：{}，存在备料或上料状态的数据。", mtrllocRow.getString("wp_code"),
						mtrllocRow.getString("dev_code"), mtrllocRow.getString("wu_code"),
						mtrllocRow.getString("main_code"));
				continue;
			}

			// A location otherwise passes only with a positive remainder on its key; a missing key
			// or a remainder of zero or less ends the scan with state 1.
			if (!tempRow.exists(key)) {
				isFirstMpSuccess = false;
				break;
			} else if (tempRow.getNumeric(key).compareTo(BigDecimal.ZERO) <= 0) {
				isFirstMpSuccess = false;
				break;
			}
		}

		// 2 when every checked location passed, which includes the case where the location query
		// returned no rows; 1 otherwise.
		if (isFirstMpSuccess) {
			return 2;
		} else {
			return 1;
		}
	}

	/** 
	 * 获取mes工单队列状态下的工单备料状态<br>
	 * @param bsMoRow:
	 * @param pcbRow: 
	 * @param auxRow:
	 * @return int:
	 */
	private int getMoMpStatForMesMoStatQueue(DataRow bsMoRow, DataRow pcbRow, DataRow auxRow) {
		DataRow checkParams = DataRowImpl.create();
		checkParams.setString("org_code", bsMoRow.getString("org_code"));
		checkParams.setString("mo_code", bsMoRow.getString("mo_code"));

		// 不存在余量>0的工序设备时，直接返回0
		StringBuilder query = new StringBuilder();
		// Any process and device pair whose barcodes still hold a positive total lets the order go
		// past state 0; a pair with 80 issued and 80 returned sums to 0 and does not count.
		query.append("select 1\n");
		query.append("from bs_mn_lpn \n");
		query.append("where mn_code =:mo_code and org_code =:org_code\n");
		query.append("group by wp_code ,dev_code  \n");
		query.append("having sum(lpn_init_qty-bk_qty)>0  \n");

		boolean isOutLpn = masterDaoHelper.hasData(query.toString(), checkParams);
		if (!isOutLpn) {
			return 0;
		}

		// 查询尚未备料结束的消耗点
		query = new StringBuilder();
		// Only unfinished locations (fbl_cmp 'n') of kinds 1, 4 and 5 are read, so this result
		// depends on the fbl_cmp flags kept by updateBsMoMtrllocForFblCmpMes.
		query.append(
				"select bs_mo_mtrlloc.wp_code ,bs_mo_mtrlloc.dev_code \n");
		query.append(",bs_mo_mtrlloc.fbl_cmp ,bs_mo_mtrlloc.pos_type ,bs_mtrl.mtrl_spcl \n");
		query.append("from bs_mo_mtrlloc \n");
		query.append(
				"inner join bs_mtrl on bs_mo_mtrlloc.org_code =bs_mtrl.org_code and bs_mo_mtrlloc.main_code =bs_mtrl.mtrl_code \n");
		query.append("where bs_mo_mtrlloc.mo_code =:mo_code and bs_mo_mtrlloc.org_code =:org_code and fbl_cmp='n' and bs_mtrl.mtrl_spcl in (1,4,5)\n");

		DataTable moMtrllocTable = masterDaoHelper.select(query.toString(), checkParams);

		// No unfinished location left means preparation succeeded: state 2.
		if (moMtrllocTable.isEmpty()) {
			return 2;
		}
		boolean isFirstMpSuccess = true;
		for (DataRowImpl mtrllocRow : moMtrllocTable.getRows()) {
			// PCB and auxiliary locations whose tag is not 1 are skipped; any other unfinished
			// location ends the scan with 1 unless its mtrl_spcl is 2 or 3.
			if (4 == mtrllocRow.getInt("mtrl_spcl") && 1 != pcbRow.getInt("pcb_tag")) {
				logger.debug("不用备料PCB");
				continue;
			}
			if (5 == mtrllocRow.getInt("mtrl_spcl") && 1 != auxRow.getInt("aux_tag")) {
				logger.debug("不用备料辅材");
				continue;
			}
			if (2 != mtrllocRow.getInt("mtrl_spcl") && 3 != mtrllocRow.getInt("mtrl_spcl")) {
				isFirstMpSuccess = false;
				break;
			}
		}

		if (isFirstMpSuccess) {
			return 2;
		} else {
			return 1;
		}
	}

	/** 
	 * 预计算PCB生产工单备料状态<br>
	 * @param  inParams
	 * @return DataRow: mo_mp_stat
	 */
	public DataRow wmsGetMoMpStatForPcb(DataRow inParams) {
		throw new BusinessException("请补充代码。");
	}

	/** 
	 * 预计算SMT生产工单备料状态<br>
	 * @param  inParams: aorg_code,amo_code
	 * @return DataRow: mo_mp_stat
	 */
	public DataRow wmsGetMoMpStatForSmt(DataRow inParams) {
		logger.debug("------wmsGetMoMpStatForSmt：开始 - inParams参数如下：{}", inParams);

		// Same contract as the MES variant: aorg_code and amo_code in, a row holding mo_mp_stat
		// out.
		checkHelper.checkParams(inParams, new String[] { "aorg_code", "amo_code" }, 3L);
		DataRow result = DataRowImpl.create();

		DataRow checkParams = BsUtils.removeColumnCodePrefixA(inParams, new String[] { "org_code", "mo_code" });
		DataRow bsMoRow = checkHelper.checkData("bs_mo", checkParams, 1L);
		// SMT orders with positions and is_prochk 'n' keep the stored state, as do orders without
		// positions just below.
		if (isSmtAndNotProchk(bsMoRow)) {
			result.setInt("mo_mp_stat", bsMoRow.getInt("mo_mp_stat"));
			return result;
		}
		if (0 == bsMoRow.getInt("include_pos")) {
			result.setInt("mo_mp_stat", bsMoRow.getInt("mo_mp_stat"));
			return result;
		}

		// Only pcb_tag is used on the SMT paths; auxiliary material is not examined here.
		DataRow pcbParams = DataRowImpl.create();
		pcbParams.setString("aorg_code", inParams.getString("aorg_code"));
		pcbParams.setString("amo_code", inParams.getString("amo_code"));
		pcbParams.setString("aphase_code", bsMoRow.getString("phase_code"));
		DataRow pcbRow = bsService.bsGetPcbCanUseTag(pcbParams);
		bsService.bsGetPcbCanUseTag(pcbParams);

		int moMpStat;
		// mo_stat 2 or 5 (input or stopped) compares positions with picked quantities; any other
		// status checks only unfinished locations.
		if (2 != bsMoRow.getInt("mo_stat") && 5 != bsMoRow.getInt("mo_stat")) {
			// 工单队列状态
			moMpStat = getMoMpStatForSmtMoStatQueue(bsMoRow, pcbRow);
		} else {
			// 工单投入、中止状态
			moMpStat = getMoMpStatForSmtMoStatInOrStop(bsMoRow, pcbRow);

		}

		logger.debug("------wmsGetMoMpStatForSmt：结束 - inParams参数如下：{}，结果：{}", inParams, moMpStat);

		result.setInt("mo_mp_stat", moMpStat);
		return result;
	}

	/**
	 * SMT工单队列状态下获取备料状态
	 * 
	 * @param bsMoRow
	 * @param pcbRow
	 * @return
	 */
	private int getMoMpStatForSmtMoStatQueue(DataRow bsMoRow, DataRow pcbRow) {
		DataRow checkParams = DataRowImpl.create();
		checkParams.setString("org_code", bsMoRow.getString("org_code"));
		checkParams.setString("mo_code", bsMoRow.getString("mo_code"));
		// hasOutLpnForMn sums over the whole order, not per process and device as the MES queue
		// check does.
		boolean isOutLpn = hasOutLpnForMn(checkParams);
		if (!isOutLpn) {
			return 0;
		}

		StringBuilder query = new StringBuilder();
		// Unfinished (fbl_cmp 'n') locations of main material or PCB only; auxiliary material is
		// not selected on this path.
		query.append(
				"select bs_mo_mtrlloc.wp_code ,bs_mo_mtrlloc.dev_code ,bs_mo_mtrlloc.sub_code ,bs_mo_mtrlloc.pos_code \n");
		query.append(",bs_mo_mtrlloc.fbl_cmp ,bs_mo_mtrlloc.pos_type ,bs_mtrl.mtrl_spcl \n");
		query.append("from bs_mo_mtrlloc \n");
		query.append(
				"inner join bs_mtrl on bs_mo_mtrlloc.org_code =bs_mtrl.org_code and bs_mo_mtrlloc.main_code =bs_mtrl.mtrl_code \n");
		query.append("where bs_mo_mtrlloc.mo_code =:mo_code and bs_mo_mtrlloc.org_code =:org_code and fbl_cmp='n' and bs_mtrl.mtrl_spcl in (1,4)\n");

		DataTable moMtrllocTable = masterDaoHelper.select(query.toString(), checkParams);

		// Every location finished means state 2.
		if (moMtrllocTable.isEmpty()) {
			return 2;
		}
		boolean isFirstMpSuccess = true;
		for (DataRowImpl mtrllocRow : moMtrllocTable.getRows()) {
			// PCB locations are exempt when pcb_tag is not 1; any other location yields 1 unless
			// its mtrl_spcl is 5, 2 or 3.
			if (4 == mtrllocRow.getInt("mtrl_spcl") && 1 != pcbRow.getInt("pcb_tag")) {
				logger.debug("不用备料PCB");
				continue;
			}
			if (5 != mtrllocRow.getInt("mtrl_spcl")
					&& 2 != mtrllocRow.getInt("mtrl_spcl")
					&& 3 != mtrllocRow.getInt("mtrl_spcl")) {
				isFirstMpSuccess = false;
				break;
			}
		}

		if (isFirstMpSuccess) {
			return 2;
		} else {
			return 1;
		}
	}

	/**
	 * Public check used by the SMT queue path: true when all barcodes of the order together still
	 * hold a positive quantity; checkParams must carry mo_code and org_code.
	 */
	public Boolean hasOutLpnForMn(DataRow checkParams) {
		StringBuilder query = new StringBuilder();
		query.append("select 1 \n");
		query.append("from bs_mn_lpn \n");
		query.append("where mn_code =:mo_code and org_code =:org_code \n");
		query.append("group by mn_code  \n");
		query.append("having sum(lpn_init_qty-bk_qty)>0  \n");

		return masterDaoHelper.hasData(query.toString(), checkParams);
	}

	/**
	 * SMT获取工单投入/中止情形的备料状态
	 * 
	 * @param bsMoRow
	 * @param pcbRow
	 * @return
	 */
	private int getMoMpStatForSmtMoStatInOrStop(DataRow bsMoRow, DataRow pcbRow) {
		DataRow checkParams = DataRowImpl.create();
		checkParams.setString("org_code", bsMoRow.getString("org_code"));
		checkParams.setString("mo_code", bsMoRow.getString("mo_code"));

		StringBuilder query = new StringBuilder();
		// Barcode rows carry sub_code and pos_code so remainders can be summed per position as
		// well as per process and device.
		query.append("select lpn_init_qty ,bk_qty ,wp_code ,dev_code ,sub_code ,pos_code, lpn_mp_stat \n");
		query.append("from bs_mn_lpn \n");
		query.append("where mn_code =:mo_code and org_code =:org_code\n");

		DataRow tempRow = CaseSensitiveDataRowImpl.create();
		DataRow tempMpStatRow = CaseSensitiveDataRowImpl.create();
		DataTable bsMnLpnTable = masterDaoHelper.select(query.toString(), checkParams);
		// No barcodes means state 0.
		if (bsMnLpnTable.isEmpty()) {
			return 0;
		}
		// 按位置及按托盘（工序+设备）汇总条码余量，并记录处于备料或上料状态的维度
		bsMnLpnTable.forEach((lpnRow) -> {
			// Each barcode adds to two sums in tempRow, its position key wp+dev+sub+pos and its
			// tray key wp+dev, so a tray location can be judged on the whole process and device.
			String key1 = BsUtils.getKey(lpnRow, new String[] { "wp_code", "dev_code", "sub_code", "pos_code" });
			tempRow.setNumeric(key1, getNumberOrDefaultZero(tempRow, key1).add(
					lpnRow.getNumeric("lpn_init_qty").subtract(lpnRow.getNumeric("bk_qty"))));
			String trayKey1 = BsUtils.getKey(lpnRow, new String[] { "wp_code", "dev_code" });
			tempRow.setNumeric(trayKey1, getNumberOrDefaultZero(tempRow, trayKey1).add(
					lpnRow.getNumeric("lpn_init_qty").subtract(lpnRow.getNumeric("bk_qty"))));
			// State 1 or 2 marks both the position and its tray as covered.
			if (1 == lpnRow.getInt("lpn_mp_stat") || 2 == lpnRow.getInt("lpn_mp_stat")) {
				tempMpStatRow.setString(key1, "y");
				tempMpStatRow.setString(trayKey1, "y");
			}
		});

		// 不存在余量>0的位置且没有备料或上料状态的条码时，直接返回0
		boolean isOutLpn = bsMnLpnTable.stream().anyMatch((lpnRow) -> {
			String key1 = BsUtils.getKey(lpnRow, new String[] { "wp_code", "dev_code", "sub_code", "pos_code" });
			return tempRow.getNumeric(key1).compareTo(BigDecimal.ZERO) > 0;
		});
		if (!isOutLpn && tempMpStatRow.isEmpty()) {
			return 0;
		}

		// 逐个消耗点判断是否都已有余量或处于备料、上料状态
		query = new StringBuilder();
		// All main-material and PCB locations are checked here, finished or not.
		query.append(
				"select bs_mo_mtrlloc.wp_code ,bs_mo_mtrlloc.dev_code ,bs_mo_mtrlloc.sub_code ,bs_mo_mtrlloc.pos_code \n");
		query.append(",bs_mo_mtrlloc.fbl_cmp ,bs_mo_mtrlloc.pos_type ,bs_mtrl.mtrl_spcl \n");
		query.append("from bs_mo_mtrlloc \n");
		query.append(
				"inner join bs_mtrl on bs_mo_mtrlloc.org_code =bs_mtrl.org_code and bs_mo_mtrlloc.main_code =bs_mtrl.mtrl_code \n");
		query.append("where bs_mo_mtrlloc.mo_code =:mo_code and bs_mo_mtrlloc.org_code =:org_code and bs_mtrl.mtrl_spcl in (1,4)\n");

		DataTable moMtrllocTable = masterDaoHelper.select(query.toString(), checkParams);

		boolean isFirstMpSuccess = true;
		for (DataRowImpl mtrllocRow : moMtrllocTable.getRows()) {
			// PCB locations are skipped when pcb_tag is not 1.
			if (4 == mtrllocRow.getInt("mtrl_spcl") && 1 != pcbRow.getInt("pcb_tag")) {
				logger.debug("不用备料PCB");
				continue;
			}
			if (5 == mtrllocRow.getInt("mtrl_spcl")
					|| 2 == mtrllocRow.getInt("mtrl_spcl")
					|| 3 == mtrllocRow.getInt("mtrl_spcl")) {
				continue;
			}
			String key = BsUtils.getKey(mtrllocRow, new String[] { "wp_code", "dev_code", "sub_code", "pos_code" });
			String trayKey = BsUtils.getKey(mtrllocRow, new String[] { "wp_code", "dev_code" });
			if (2 == mtrllocRow.getInt("pos_type")) { //托盘
				// A tray passes if its process and device has a barcode in preparation or loading,
				// or a positive summed remainder; otherwise the scan ends with 1.
				if (tempMpStatRow.existsAndNotEmpty(trayKey)) {
					logger.debug("工序：{}，设备：{}，托盘存在备料或上料状态的数据。", mtrllocRow.getString("wp_code"), mtrllocRow.getString("dev_code"));
					continue;
				}
				if (tempRow.exists(trayKey)) {
					if (tempRow.getNumeric(trayKey).compareTo(BigDecimal.ZERO) > 0) {
						continue;
					} else {
						isFirstMpSuccess = false;
						break;
					}
				} else {
					isFirstMpSuccess = false;
					break;
				}
			} else {
				// A normal position passes on the same rules with its own wp+dev+sub+pos key; a
				// missing or non-positive key ends the scan with 1.
				if (tempMpStatRow.existsAndNotEmpty(key)) {
					logger.debug("工序：{}，设备：{}，分区：{}，位置：{}，存在备料或上料状态的数据。", mtrllocRow.getString("wp_code"),
							mtrllocRow.getString("dev_code"), mtrllocRow.getString("sub_code"),
							mtrllocRow.getString("pos_code"));
					continue;
				}
				if (tempRow.exists(key)) {
					if (tempRow.getNumeric(key).compareTo(BigDecimal.ZERO) > 0) {
						continue;
					} else {
						isFirstMpSuccess = false;
						break;
					}
				} else {
					isFirstMpSuccess = false;
					break;
				}
			}
		}

		// 2 only when all checked locations passed, which also covers an empty location result;
		// otherwise 1.
		if (isFirstMpSuccess) {
			return 2;
		} else {
			return 1;
		}
	}

	/** 
	 * BS-查询生产工单物料备料状态<br>
	 * @param inParams: aorg_code,amo_code,aphase_code,可选bs_mo_row
	 * @return DataRow: mtrl_mp_stat
	 */
	public DataRow bsGetMtrlMpStat(DataRow inParams) {
		logger.debug("------bsGetMtrlMpStat：开始 - inParams参数如下：{}", inParams);

		// aphase_code is required as well because bs_phase is read to decide whether the SMT
		// shortcut applies.
		checkHelper.checkParams(inParams, new String[] { "aorg_code", "amo_code", "aphase_code" }, 3L);
		DataRow result = DataRowImpl.create();

		DataRow checkParams = DataRowImpl.create();
		checkParams.setString("org_code", inParams.getString("aorg_code"));
		checkParams.setString("mo_code", inParams.getString("amo_code"));
		checkParams.setString("phase_code", inParams.getString("aphase_code"));

		// phase_type is copied into checkParams so getMtrlMpStatForSmt applies the PCB and
		// auxiliary tags only for phase type 2.
		DataRow phaseRow = checkHelper.checkData("bs_phase", checkParams, 1L);
		checkParams.setInt("phase_type", phaseRow.getInt("phase_type"));
		if (2 == phaseRow.getInt("phase_type")) {
			DataRow bsMoRow;
			// A caller may pass its bs_mo row as bs_mo_row to save a read; it is reused only when
			// include_pos, phase_type and is_prochk are all filled, otherwise bs_mo is read again.
			if (inParams.existsAndNotEmpty("bs_mo_row")) {
				bsMoRow = inParams.getObject("bs_mo_row", DataRow.class);
				boolean isParamsTrue = (bsMoRow.existsAndNotEmpty("include_pos")
						&& bsMoRow.existsAndNotEmpty("phase_type") && bsMoRow.existsAndNotEmpty("is_prochk"));
				if (!isParamsTrue) {
					bsMoRow = checkHelper.checkData("bs_mo", checkParams, 1L);
				}
			} else {
				bsMoRow = checkHelper.checkData("bs_mo", checkParams, 1L);
			}
			// SMT orders with positions and is_prochk 'n' keep the stored mtrl_mp_stat.
			if (isSmtAndNotProchk(bsMoRow)) {
				result.setInt("mtrl_mp_stat", bsMoRow.getInt("mtrl_mp_stat"));
				return result;
			}
		}

		// bsp0001 switches the SQL between comparing each material (0) and comparing totals per
		// main material (1).
		int bsp0001 = wmsStrategyService.getPhasePrmPointMtrlNeedStrategy(checkParams, null, null);
		checkParams.setInt("bsp0001", bsp0001);

		// Returns one row per mtrl_spcl among 1, 4 and 5, each with tn_flg, nn_flg and bl_flg.
		DataTable dsBlDataTable = getDsBlFlagResultForSmt(checkParams);
		logger.debug("------bsGetMtrlMpStat：dsBlDataTable查询结果如下：{}", dsBlDataTable);

		int mtrlMpStat = getMtrlMpStatForSmt(checkParams, dsBlDataTable);

		result.setInt("mtrl_mp_stat", mtrlMpStat);
		logger.debug("------bsGetMtrlMpStat：结束 - inParams参数如下：{}，结果：{}", inParams, mtrlMpStat);
		return result;
	}

	/**
	 * 获取非ims类工单的物料备料状态
	 * @param checkParams
	 * @param dsBlDataTable
	 * @return
	 */
	private int getMtrlMpStatForNotIms(DataRow checkParams, DataTable dsBlDataTable) {
		DataRow pcbParams = DataRowImpl.create();
		pcbParams.setString("aorg_code", checkParams.getString("org_code"));
		pcbParams.setString("amo_code", checkParams.getString("mo_code"));
		pcbParams.setString("aphase_code", checkParams.getString("phase_code"));
		int s1Flg = -1;

		// An empty result yields 3, the same value chosen when tn_flg is 0 below.
		if (dsBlDataTable.isEmpty()) {
			return 3;
		}
		DataRow blRow;
		// The query aggregates without GROUP BY, so the loop normally sees one row; if several
		// came back, the last row would decide.
		for (DataRowImpl blRowTemp : dsBlDataTable.getRows()) {
			blRow = blRowTemp;
			// bl_flg 0 (nothing picked) gives 0; otherwise tn_flg 0 (every tn_qty covered) gives
			// 3, nn_flg 0 (every nn_qty covered) gives 2, and anything else 1. For example 60
			// picked against nn_qty 50 and tn_qty 100 gives 2.
			if (BigDecimal.ZERO.compareTo(blRow.getNumeric("bl_flg")) == 0) {
				s1Flg = 0;
			} else {
				if (BigDecimal.ZERO.compareTo(blRow.getNumeric("tn_flg")) == 0) {
					s1Flg = 3;

				} else if (BigDecimal.ZERO.compareTo(blRow.getNumeric("nn_flg")) == 0) {
					s1Flg = 2;
				} else {
					s1Flg = 1;
				}
			}
		}

		logger.debug("------wmsGetMtrlMpStatForSmt：判断结果如下：s1Flg：{}", s1Flg);

		// s1Flg maps straight to the result; -1 is matched by this first test and so gives 3.
		if (BsUtils.includeElementOne(s1Flg, new Object[] { -1, 3 })) {
			return 3;
		}
		if (BsUtils.includeElementOne(s1Flg, new Object[] { -1, 2 })) {
			return 2;
		}
		if (BsUtils.includeElementOne(s1Flg, new Object[] { -1, 0 })) {
			return 0;
		}
		return 1;
	}

	/**
	 * 获取备料状态(SMT类工单)
	 * @param checkParams
	 * @param dsBlDataTable
	 * @return
	 */
	private int getMtrlMpStatForSmt(DataRow checkParams, DataTable dsBlDataTable) {
		//s1:主料
		//s4:PCB
		//s5:辅材
		int phaseType = checkParams.getInt("phase_type");

		DataRow pcbParams = DataRowImpl.create();
		pcbParams.setString("aorg_code", checkParams.getString("org_code"));
		pcbParams.setString("amo_code", checkParams.getString("mo_code"));
		pcbParams.setString("aphase_code", checkParams.getString("phase_code"));

		int s1Flg = -1;
		int s4Flg = -1;
		int s5Flg = -1;

		// No rows means 3.
		if (dsBlDataTable.isEmpty()) {
			return 3;
		}
		DataRow blRow;
		for (DataRowImpl blRowTemp : dsBlDataTable.getRows()) {
			blRow = blRowTemp;
			// Each mtrl_spcl row sets its own flag with the same bl, tn, nn ladder as the non-IMS
			// path; kind 4 (PCB) and any other kind (auxiliary) add a tag check.
			if (1 == blRow.getInt("mtrl_spcl")) {
				if (BigDecimal.ZERO.compareTo(blRow.getNumeric("bl_flg")) == 0) {
					s1Flg = 0;
				} else {
					if (BigDecimal.ZERO.compareTo(blRow.getNumeric("tn_flg")) == 0) {
						s1Flg = 3;

					} else if (BigDecimal.ZERO.compareTo(blRow.getNumeric("nn_flg")) == 0) {
						s1Flg = 2;
					} else {
						s1Flg = 1;
					}
				}
			} else if (4 == blRow.getInt("mtrl_spcl")) {
				if (BigDecimal.ZERO.compareTo(blRow.getNumeric("bl_flg")) == 0) {
					// Nothing picked for PCB on a phase type 2 order becomes 3 when pcb_tag is not
					// 1, the same value as full coverage, so that kind does not pull the combined
					// state down.
					s4Flg = 0;
					if (2 == phaseType) {
						DataRow pcbRow = bsService.bsGetPcbCanUseTag(pcbParams);
						if (1 != pcbRow.getInt("pcb_tag")) {
							s4Flg = 3;
						}
					}
				} else {
					if (BigDecimal.ZERO.compareTo(blRow.getNumeric("tn_flg")) == 0) {
						s4Flg = 3;

					} else if (BigDecimal.ZERO.compareTo(blRow.getNumeric("nn_flg")) == 0) {
						s4Flg = 2;
					} else {
						s4Flg = 1;
					}
				}

			} else {
				if (BigDecimal.ZERO.compareTo(blRow.getNumeric("bl_flg")) == 0) {
					// The auxiliary kind applies the same rule with aux_tag.
					s5Flg = 0;
					if (2 == phaseType) {
						DataRow auxRow = bsService.bsGetAuxCanUseTag(pcbParams);
						if (1 != auxRow.getInt("aux_tag")) {
							s5Flg = 3;
						}
					}
				} else {
					if (BigDecimal.ZERO.compareTo(blRow.getNumeric("tn_flg")) == 0) {
						s5Flg = 3;

					} else if (BigDecimal.ZERO.compareTo(blRow.getNumeric("nn_flg")) == 0) {
						s5Flg = 2;
					} else {
						s5Flg = 1;
					}
				}
			}
		}
		logger.debug("------wmsGetMtrlMpStatForSmt：判断结果如下：s1Flg：{}，s4Flg：{}，s5Flg：{}", s1Flg, s4Flg, s5Flg);

		// Flags combine kind by kind, -1 meaning the kind is absent: all in {-1,3} gives 3, all in
		// {-1,2,3} gives 2, all in {-1,0} gives 0, any other mix 1. For example s1=3, s4=2, s5=-1
		// gives 2, while s1=0, s4=3 gives 1.
		if (BsUtils.includeElementOne(s1Flg, new Object[] { -1, 3 })
				&& BsUtils.includeElementOne(s4Flg, new Object[] { -1, 3 })
				&& BsUtils.includeElementOne(s5Flg, new Object[] { -1, 3 })) {
			return 3;
		}
		if (BsUtils.includeElementOne(s1Flg, new Object[] { -1, 2, 3 })
				&& BsUtils.includeElementOne(s4Flg, new Object[] { -1, 2, 3 })
				&& BsUtils.includeElementOne(s5Flg, new Object[] { -1, 2, 3 })) {
			return 2;
		}
		if (BsUtils.includeElementOne(s1Flg, new Object[] { -1, 0 })
				&& BsUtils.includeElementOne(s4Flg, new Object[] { -1, 0 })
				&& BsUtils.includeElementOne(s5Flg, new Object[] { -1, 0 })) {
			return 0;
		}
		return 1;
	}

	/**
	 * 获取备料状态查询(非ims类)
	 * @param checkParams
	 * @return
	 */
	private DataTable getDsBlFlagResultForNotIms(DataRow checkParams) {
		StringBuilder query = new StringBuilder();
		// tmp_mn lists the order's material needs: with bsp0001 0 each material keeps its own
		// nn_qty and tn_qty; with 1 the key becomes main_code and both quantities are summed over
		// it.
		query.append("with tmp_mn as (\n");
		query.append("  select distinct c.main_code,\n");
		query.append("  case when 0=:bsp0001 then c.mtrl_code else c.main_code end mtrl_code,\n");
		query.append(
				"  case when 0=:bsp0001 then c.nn_qty else sum(c.nn_qty) over(partition by c.main_code) end nn_qty,\n");
		query.append(
				"  case when 0=:bsp0001 then c.tn_qty else sum(c.tn_qty) over(partition by c.main_code) end tn_qty\n");
		query.append("from bs_mo a\n");
		query.append("  inner join bs_mn_mtrl c on a.org_code=c.org_code and a.mo_code=c.mn_code \n");
		// Only needs with tn_qty above 0 (bsp0001 0) or tn_qty_s above 0 (bsp0001 1) take part.
		query.append(
				"  and 1=case when 0=:bsp0001 and c.tn_qty>0 or 1=:bsp0001 and c.tn_qty_s>0 then 1 else 0 end\n");
		query.append("  where a.mo_code =:mo_code and a.org_code =:org_code \n");
		query.append("),\n");
		// tmp_bl sums the picked quantity lpn_init_qty minus bk_qty per the same material key, so
		// returned quantity lowers it.
		query.append("tmp_bl as (\n");
		query.append("  select mtrl_code,main_code,sum(bl_qty) bl_qty\n");
		query.append("  from (\n");
		query.append("    select case when 1=:bsp0001 then a.main_code else a.mtrl_code end mtrl_code,\n");
		query.append("      a.main_code,a.lpn_init_qty-a.bk_qty bl_qty\n");

		query.append("    from bs_mn_lpn a \n");
		query.append("    where a.org_code =:org_code \n");
		query.append("      and a.mn_code=:mo_code\n");
		query.append("   ) x\n");
		query.append("  group by mtrl_code,main_code\n");
		query.append(") \n");
		// tn_flg and nn_flg are 1 when any need has no picks or more need than picks; bl_flg is 1
		// when any key has a positive pick. A need of 100 with 100 picked leaves tn_flg 0.
		query.append(
				"select max(case when b.mtrl_code is null then 1 when a.tn_qty>b.bl_qty then 1 else 0 end ) tn_flg,\n");
		query.append("  max(case when b.mtrl_code is null then 1 when a.nn_qty>b.bl_qty then 1 else 0 end ) nn_flg,\n");
		query.append("  max(case when b.bl_qty>0 then 1 else 0 end) bl_flg\n");
		query.append("from tmp_mn a \n");
		query.append("  left join tmp_bl b on a.mtrl_code=b.mtrl_code and a.main_code=b.main_code\n");

		return masterDaoHelper.select(query.toString(), checkParams);
	}

	/**
	 * 获取备料状态查询（SMT使用），按mtrl_spcl分组
	 * @param checkParams
	 * @return
	 */
	private DataTable getDsBlFlagResultForSmt(DataRow checkParams) {
		StringBuilder query = new StringBuilder();
		query.append("with tmp_mn_src as (\n");
		// Same material keys and bsp0001 switch as the non-IMS query, plus mtrl_spcl from bs_mtrl
		// for grouping.
		query.append("  select c.main_code,d.mtrl_spcl,\n");
		query.append("  case when 0=:bsp0001 then c.mtrl_code else c.main_code end mtrl_code,\n");
		query.append(
				"  case when 0=:bsp0001 then c.nn_qty else sum(c.nn_qty) over(partition by c.main_code) end nn_qty,\n");
		query.append(
				"  case when 0=:bsp0001 then c.tn_qty else sum(c.tn_qty) over(partition by c.main_code) end tn_qty\n");
		query.append("from bs_mo a\n");
		query.append("  inner join bs_mn_mtrl c on a.org_code=c.org_code and a.mo_code=c.mn_code \n");
		query.append("  inner join bs_mtrl d on a.org_code=d.org_code and c.mtrl_code=d.mtrl_code\n");
		query.append("where a.org_code=:org_code\n");
		query.append(
				"  and 1=case when 0=:bsp0001 and c.tn_qty>0 or 1=:bsp0001 and c.tn_qty_s>0 then 1 else 0 end\n");
		// For orders with positions a material counts only if it appears in bs_mo_mtrlloc; orders
		// without positions keep every material.
		query.append("  and 1=case when a.include_pos=0 then 1 \n");
		query.append(
				"             when exists(select 1 from bs_mo_mtrlloc x where a.org_code=x.org_code and a.mo_code=x.mo_code and c.mtrl_code=x.mtrl_code) then 1 \n");
		query.append("        else 0 end\n");
		query.append("  and d.mtrl_spcl in (1,4,5)\n");
		query.append("  and a.mo_code=:mo_code\n");
		query.append("),\n");
		// DISTINCT collapses the repeated rows that the window sums produce when bsp0001 is 1.
		query.append("tmp_mn as (\n");
		query.append("  select distinct mtrl_code,main_code, mtrl_spcl, nn_qty, tn_qty\n");
		query.append("  from tmp_mn_src\n");
		query.append("),\n");
		query.append("tmp_bl as (\n");
		query.append("  select mtrl_code,main_code,sum(bl_qty) bl_qty\n");
		query.append("  from (\n");
		query.append("select case when 1=:bsp0001 then a.main_code else a.mtrl_code end mtrl_code,\n");
		query.append("a.main_code,a.lpn_init_qty-a.bk_qty bl_qty\n");

		query.append("    from bs_mn_lpn a \n");
		query.append("where a.org_code =:org_code\n");
		query.append("  and a.mn_code=:mo_code\n");
		query.append("   ) x\n");
		query.append("  group by mtrl_code,main_code\n");
		query.append(") \n");
		// Grouping by mtrl_spcl gives one flag row per kind; a main material needing 100 with 100
		// picked and a PCB with nothing picked give kind 1 tn_flg 0 and kind 4 bl_flg 0.
		query.append("select a.mtrl_spcl,\n");
		query.append("max(case when b.mtrl_code is null then 1 \n");
		query.append("when a.tn_qty>b.bl_qty then 1\n");
		query.append("else 0 end ) tn_flg,\n");
		query.append("max(case when b.mtrl_code is null then 1 \n");
		query.append("when a.nn_qty>b.bl_qty then 1 \n");
		query.append("else 0 end ) nn_flg,\n");
		query.append("  max(case when b.bl_qty>0 then 1 else 0 end) bl_flg\n");
		query.append("from tmp_mn a \n");
		query.append("  left join tmp_bl b on a.mtrl_code=b.mtrl_code and a.main_code=b.main_code\n");
		query.append("group by a.mtrl_spcl\n");
		query.append("order by a.mtrl_spcl\n");

		return masterDaoHelper.select(query.toString(), checkParams);
	}

	/** 
 	 * 维护生产工单的工单备料状态、物料备料状态及接收状态<br>
	 * @param  params: org_code,mo_code,evt_code, 可选： is_update_mo_mp_stat;is_update_mtrl_mp_stat;is_update_rcv_stat;
	 */
	@MasterTransactional
	public void updateBsMoDtoAndDocLogCommon(DataRow params) {
		// Each is_update_* flag is on unless it is exactly 'n', so an absent flag recomputes that
		// state.
		checkHelper.checkParams(params, new String[] { "org_code", "mo_code", "evt_code" }, 3L);

		boolean isUpdateMoMpStat = !StringUtils.equals(DataRowUtils.getStringOrDef(params, "is_update_mo_mp_stat", ""),
				"n");
		boolean isUpdateMtrlMpStat = !StringUtils
				.equals(DataRowUtils.getStringOrDef(params, "is_update_mtrl_mp_stat", ""), "n");
		boolean isUpdateRcvStat = !StringUtils.equals(DataRowUtils.getStringOrDef(params, "is_update_rcv_stat", ""),
				"n");

		// checkParams gathers both plain and a-prefixed org, order and phase codes because
		// getMoMpStat and getMoMtrlMpStat call the public a-prefixed methods.
		DataRow checkParams = DataRowImpl.create();
		BsUtils.copyNotBlankValue(params, checkParams, new String[] { "org_code", "mo_code", "evt_code", "lpn_mp_stat" });
		// bs_mo is read with the caller's params, so org_code and mo_code must name an existing
		// order.
		DataRow bsMoRow = checkHelper.checkData("bs_mo", params, 1L);
		// SMT orders with positions and is_prochk 'n' are left untouched: no log and no update.
		if (isSmtAndNotProchk(bsMoRow)) {
			return;
		}
		checkParams.addAll(BsUtils.addColumnCodePrefixA(params, new String[] { "org_code", "mo_code" }));
		BsUtils.copyNotBlankValue(bsMoRow, checkParams, new String[] { "phase_code" });
		checkParams.addAll(BsUtils.addColumnCodePrefixA(bsMoRow, new String[] { "phase_code" }));

		// updMoRow collects only changed columns, each with an old_ companion holding the previous
		// value; if it stays empty the call ends without log or update.
		DataRow updMoRow = DataRowImpl.create();
		if (isUpdateMoMpStat) {
			DataRow moMpStatRow = getMoMpStat(checkParams, bsMoRow);
			int moMpStat = moMpStatRow.getInt("mo_mp_stat");
			// mo_mp_stat is written only when it differs, but the date and duration rules below
			// run on every recomputation.
			if (moMpStat != bsMoRow.getInt("mo_mp_stat")) {
				updMoRow.setInt("mo_mp_stat", moMpStat);
				updMoRow.setObject("old_mo_mp_stat", bsMoRow.getObject("mo_mp_stat"));
			}
			// 备料状态为0时清空备料起始时间、备料结束时间、合计备料时长
			if (0 == moMpStat) {
				if (bsMoRow.isNotNull("mo_mp_bdate")) {
					updMoRow.setNull("mo_mp_bdate");
					updMoRow.setObject("old_mo_mp_bdate", bsMoRow.getObject("mo_mp_bdate"));
				}
				if (bsMoRow.isNotNull("mo_mp_edate")) {
					updMoRow.setNull("mo_mp_edate");
					updMoRow.setObject("old_mo_mp_edate", bsMoRow.getObject("mo_mp_edate"));
				}
				// pm_dpart is set to 0 and removed again when it was already 0, so an unchanged
				// duration is neither logged nor written.
				if (bsMoRow.existsAndNotEmpty("pm_dpart")) {
					updMoRow.setObject("pm_dpart", 0);
					updMoRow.setObject("old_pm_dpart", bsMoRow.getObject("pm_dpart"));
					if (NumberUtils.equal(updMoRow.getNumeric("pm_dpart"), updMoRow.getNumeric("old_pm_dpart"))) {
						updMoRow.remove("pm_dpart");
						updMoRow.remove("old_pm_dpart");
					}
				}
				// 备料中：备料起始时间为空时取当前系统时间，备料结束时间、合计备料时长清空
			} else if (1 == moMpStat) {
				if (bsMoRow.isNull("mo_mp_bdate")) {
					updMoRow.setDate("mo_mp_bdate", masterDaoHelper.getServerDateTime());
					updMoRow.setNull("old_mo_mp_bdate");
				}
				if (bsMoRow.isNotNull("mo_mp_edate")) {
					updMoRow.setNull("mo_mp_edate");
					updMoRow.setObject("old_mo_mp_edate", bsMoRow.getObject("mo_mp_edate"));
				}
				if (bsMoRow.existsAndNotEmpty("pm_dpart")) {
					updMoRow.setObject("pm_dpart", 0);
					updMoRow.setObject("old_pm_dpart", bsMoRow.getObject("pm_dpart"));
				}
				// 备料成功：起止时间为空时取当前系统时间，合计备料时长=备料开始时间到备料结束时间（分钟）
			} else {
				// Missing start and end dates are filled with the database server time.
				if (bsMoRow.isNull("mo_mp_bdate")) {
					updMoRow.setDate("mo_mp_bdate", masterDaoHelper.getServerDateTime());
					updMoRow.setNull("old_mo_mp_bdate");
				}

				if (bsMoRow.isNull("mo_mp_edate")) {
					updMoRow.setDate("mo_mp_edate", masterDaoHelper.getServerDateTime());
					updMoRow.setNull("old_mo_mp_edate");
				}

				long gap;
				// The end date is taken from updMoRow when just set, else from bs_mo; the start
				// date is read only from bs_mo, so a start set in this same call gives a gap of 0.
				DataRow edateRow = updMoRow.existsAndNotEmpty("mo_mp_edate") ? updMoRow : bsMoRow;
				if (bsMoRow.existsAndNotEmpty("mo_mp_bdate") && edateRow.existsAndNotEmpty("mo_mp_edate")) {
					gap = DateTimeUtils.betweenSecond(bsMoRow.getDate("mo_mp_bdate"), edateRow.getDate("mo_mp_edate"));
				} else {
					gap = 0;
				}
				// Seconds become minutes with two decimals rounded down: 100 seconds gives 1.66.
				updMoRow.setObject("pm_dpart",
						NumberUtils.divide(BigDecimal.valueOf(gap), BigDecimal.valueOf(60), 2, RoundingMode.DOWN));
				updMoRow.setObject("old_pm_dpart", bsMoRow.getObject("pm_dpart"));
			}
		}

		if (isUpdateMtrlMpStat) {
			// getMoMtrlMpStat puts bs_mo_row into checkParams so bsGetMtrlMpStat can reuse the
			// loaded order.
			DataRow mtrlMpStatRow = getMoMtrlMpStat(checkParams, bsMoRow);
			int mtrlMpStat = mtrlMpStatRow.getInt("mtrl_mp_stat");
			if (mtrlMpStat != bsMoRow.getInt("mtrl_mp_stat")) {
				updMoRow.setInt("mtrl_mp_stat", mtrlMpStat);
				updMoRow.setObject("old_mtrl_mp_stat", bsMoRow.getObject("mtrl_mp_stat"));
			}
		}

		// Receiving state is kept only for orders whose rcv_type is not 0, and only barcodes with
		// lpn_out_stat 1 are counted.
		if (isUpdateRcvStat && (0 != bsMoRow.getInt("rcv_type"))) {
			int rcvStat = 0;
			// 同时存在未接收和已接收的条码时为1，只存在已接收的条码时为2
			String sql = "select 1 from bs_mn_lpn where org_code=:org_code and mn_code=:mo_code and lpn_out_stat=1 and is_rcv='n' ";
			// Unreceived plus received barcodes give 1, received only gives 2, unreceived only or
			// none leaves 0.
			if (masterDaoHelper.hasData(sql, params)) {
				sql = "select 1 from bs_mn_lpn where org_code=:org_code and mn_code=:mo_code and lpn_out_stat=1 and is_rcv='y' ";
				if (masterDaoHelper.hasData(sql, params)) {
					rcvStat = 1;
				}
			} else {
				sql = "select 1 from bs_mn_lpn where org_code=:org_code and mn_code=:mo_code and lpn_out_stat=1 and is_rcv='y' ";
				if (masterDaoHelper.hasData(sql, params)) {
					rcvStat = 2;
				}
			}

			if (rcvStat != bsMoRow.getInt("rcv_stat")) {
				updMoRow.setObject("rcv_stat", rcvStat);
				updMoRow.setObject("old_rcv_stat", bsMoRow.getObject("rcv_stat"));
			}
			// rcv_bdate is cleared at state 0, rcv_edate is stamped with server time on reaching 2
			// when empty, and cleared when the state is not 2.
			if (bsMoRow.existsAndNotNull("rcv_bdate") && 0 == rcvStat) {
				updMoRow.setNull("rcv_bdate");
				updMoRow.setObject("old_rcv_bdate", bsMoRow.getObject("rcv_bdate"));
			}
			if (bsMoRow.notExistsOrIsNull("rcv_edate") && 2 == rcvStat) {
				updMoRow.setObject("rcv_edate", masterDaoHelper.getServerDateTime());
				updMoRow.setObject("old_rcv_edate", bsMoRow.getObject("rcv_edate"));
			}
			if (bsMoRow.existsAndNotEmpty("rcv_edate") && 2 != rcvStat) {
				updMoRow.setNull("rcv_edate");
				updMoRow.setObject("old_rcv_edate", bsMoRow.getObject("rcv_edate"));
			}
		}

		if (updMoRow.isEmpty()) {
			return;
		}

		// The log body identifies org, event code, document code and doc_src_type 3, and carries
		// the changed columns under bs_mo.
		BsLogDto bsLogDto = new BsLogDto();
		bsLogDto.getBody().setString("org_code", bsMoRow.getString("org_code"));
		bsLogDto.getBody().setString("evt_code", checkParams.getString("evt_code"));
		bsLogDto.getBody().setString("doc_code", bsMoRow.getString("mo_code"));
		bsLogDto.getBody().setInt("doc_src_type", 3);

		DataRow otherRow = bsLogDto.add("bs_mo");
		otherRow.addAll(updMoRow);

		bsService.insertBsDocLog(bsLogDto);

		// old_org_code and old_mo_code are added after the log copy, so the log holds only changed
		// columns while updateTable also receives the order's codes.
		updMoRow.setObject("old_org_code", bsMoRow.getObject("org_code"));
		updMoRow.setObject("old_mo_code", bsMoRow.getObject("mo_code"));
		masterDaoHelper.updateTable("bs_mo", updMoRow);
	}

	/**
	 * 工单计划变更时，维护消耗点备料结束标识及生产工单的工单备料状态、物料备料状态<br>
	 * @param params: org_code,mo_code,evt_code
	 */
	@MasterTransactional
	public void updateBsMoDtoAndDocLogForWplanChange(DataRow params) {
		// Same inputs as updateBsMoDtoAndDocLogCommon, but every state is always recomputed and
		// location flags are refreshed first.
		checkHelper.checkParams(params, new String[] { "org_code", "mo_code", "evt_code" }, 3L);

		DataRow checkParams = DataRowImpl.create();
		BsUtils.copyNotBlankValue(params, checkParams, new String[] { "org_code", "mo_code", "evt_code", "lpn_mp_stat" });
		DataRow bsMoRow = checkHelper.checkData("bs_mo", params, 1L);
		if (isSmtAndNotProchk(bsMoRow)) {
			return;
		}
		checkParams.addAll(BsUtils.addColumnCodePrefixA(params, new String[] { "org_code", "mo_code" }));
		BsUtils.copyNotBlankValue(bsMoRow, checkParams, new String[] { "phase_code" });
		checkParams.addAll(BsUtils.addColumnCodePrefixA(bsMoRow, new String[] { "phase_code" }));

		DataRow updMoRow = DataRowImpl.create();
		// bs_phase decides both the shape of the location query and which fbl_cmp routine runs for
		// each location.
		DataRow bsPhaseRow = checkHelper.checkData("bs_phase", bsMoRow, 1L);
		// Only orders with positions refresh location flags and mo_mp_stat; mtrl_mp_stat below is
		// recomputed for every order.
		if (1 == bsMoRow.getInt("include_pos")) {
			// 对BS_MO_MTRLLOC上各消耗点的备料结束标识进行维护
			StringBuilder query = new StringBuilder();
			// Phase types other than 1 and 5 read locations without a workstation; 1 and 5 join
			// uncancelled scheduled workstations so the MES routine can key by wu_code.
			if (1 != bsPhaseRow.getInt("phase_type")
					&& 5 != bsPhaseRow.getInt("phase_type")) {
				query.append(
						"select bs_mo_mtrlloc.org_code ,bs_mo_mtrlloc.mo_code ,bs_mo_mtrlloc.wp_code \n");
				query.append(
						",bs_mo_mtrlloc.dev_code ,bs_mo_mtrlloc.sub_code ,bs_mo_mtrlloc.pos_code, bs_mo_mtrlloc.pos_type, bs_mo_mtrlloc.fbl_cmp \n");
				query.append(",bs_mo_mtrlloc.mtrl_code ,bs_mo_mtrlloc.main_code  \n");
				query.append(",bs_mo_mtrlloc.sku_code  \n");
				query.append("from bs_mo_mtrlloc\n");
				query.append("where bs_mo_mtrlloc.mo_code=:mo_code and bs_mo_mtrlloc.org_code=:org_code \n");
			} else {
				query.append("with tmp_wu as (\n");
				query.append("    select distinct b.mo_code,b.wp_code,a.wu_code\n");
				query.append("    from bs_mo_sched_wp a \n");
				query.append("      inner join bs_mo_tpwp b on a.mo_tpwp_id=b.mo_tpwp_id \n");
				query.append("      inner join bs_mo on bs_mo.org_code=b.org_code and b.mo_code =bs_mo.mo_code\n");
				query.append("    where a.is_cancel='n'\n");
				query.append(")\n");
				query.append("select bs_mo_mtrlloc.org_code ,bs_mo_mtrlloc.mo_code ,bs_mo_mtrlloc.wp_code \n");
				query.append(
						",bs_mo_mtrlloc.dev_code ,bs_mo_mtrlloc.sub_code ,bs_mo_mtrlloc.pos_code, bs_mo_mtrlloc.pos_type, bs_mo_mtrlloc.fbl_cmp \n");
				query.append(",bs_mo_mtrlloc.mtrl_code ,bs_mo_mtrlloc.main_code  \n");
				query.append(",bs_mo_mtrlloc.sku_code  \n");
				query.append(",tmp_wu.wu_code\n");
				query.append("from bs_mo_mtrlloc\n");
				query.append("left join tmp_wu on bs_mo_mtrlloc.wp_code=tmp_wu.wp_code and bs_mo_mtrlloc.mo_code=tmp_wu.mo_code\n");
				query.append("where bs_mo_mtrlloc.mo_code=:mo_code and bs_mo_mtrlloc.org_code=:org_code \n");
			}
			// params supplies mo_code and org_code to the query.
			DataTable locTable = masterDaoHelper.select(query.toString(), params);

			// Every location is re-evaluated first, so changed plans can set or clear fbl_cmp
			// before mo_mp_stat is recomputed, since the queue checks read those flags.
			locTable.forEach((locRow) -> {
				if (2 == bsPhaseRow.getInt("phase_type")) {
					updateBsMoMtrllocForFblCmpSmt(locRow, bsMoRow);
				} else {
					updateBsMoMtrllocForFblCmpMes(locRow, bsMoRow);
				}
			});

			// Same state, date and duration rules as updateBsMoDtoAndDocLogCommon apply from here.
			DataRow moMpStatRow = getMoMpStat(checkParams, bsMoRow);
			int moMpStat = moMpStatRow.getInt("mo_mp_stat");
			if (moMpStat != bsMoRow.getInt("mo_mp_stat")) {
				updMoRow.setInt("mo_mp_stat", moMpStat);
				updMoRow.setObject("old_mo_mp_stat", bsMoRow.getObject("mo_mp_stat"));
			}
			// 备料状态为0时清空备料起始时间、备料结束时间、合计备料时长
			if (0 == moMpStat) {
				if (bsMoRow.isNotNull("mo_mp_bdate")) {
					updMoRow.setNull("mo_mp_bdate");
					updMoRow.setObject("old_mo_mp_bdate", bsMoRow.getObject("mo_mp_bdate"));
				}
				if (bsMoRow.isNotNull("mo_mp_edate")) {
					updMoRow.setNull("mo_mp_edate");
					updMoRow.setObject("old_mo_mp_edate", bsMoRow.getObject("mo_mp_edate"));
				}
				if (bsMoRow.existsAndNotEmpty("pm_dpart")) {
					updMoRow.setObject("pm_dpart", 0);
					updMoRow.setObject("old_pm_dpart", bsMoRow.getObject("pm_dpart"));
					if (NumberUtils.equal(updMoRow.getNumeric("pm_dpart"), updMoRow.getNumeric("old_pm_dpart"))) {
						updMoRow.remove("pm_dpart");
						updMoRow.remove("old_pm_dpart");
					}
				}
				// 备料中：备料起始时间为空时取当前系统时间，备料结束时间、合计备料时长清空
			} else if (1 == moMpStat) {
				if (bsMoRow.isNull("mo_mp_bdate")) {
					updMoRow.setDate("mo_mp_bdate", masterDaoHelper.getServerDateTime());
					updMoRow.setNull("old_mo_mp_bdate");
				}
				if (bsMoRow.isNotNull("mo_mp_edate")) {
					updMoRow.setNull("mo_mp_edate");
					updMoRow.setObject("old_mo_mp_edate", bsMoRow.getObject("mo_mp_edate"));
				}
				if (bsMoRow.existsAndNotEmpty("pm_dpart")) {
					updMoRow.setObject("pm_dpart", 0);
					updMoRow.setObject("old_pm_dpart", bsMoRow.getObject("pm_dpart"));
				}
				// 备料成功：起止时间为空时取当前系统时间，合计备料时长 = 备料开始时间到备料结束时间（分钟）
			} else {
				if (bsMoRow.isNull("mo_mp_bdate")) {
					updMoRow.setDate("mo_mp_bdate", masterDaoHelper.getServerDateTime());
					updMoRow.setNull("old_mo_mp_bdate");
				}

				if (bsMoRow.isNull("mo_mp_edate")) {
					updMoRow.setDate("mo_mp_edate", masterDaoHelper.getServerDateTime());
					updMoRow.setNull("old_mo_mp_edate");
				}

				long gap;
				DataRow edateRow = updMoRow.existsAndNotEmpty("mo_mp_edate") ? updMoRow : bsMoRow;
				if (bsMoRow.existsAndNotEmpty("mo_mp_bdate") && edateRow.existsAndNotEmpty("mo_mp_edate")) {
					gap = DateTimeUtils.betweenSecond(bsMoRow.getDate("mo_mp_bdate"), edateRow.getDate("mo_mp_edate"));
				} else {
					gap = 0;
				}
				// Same minutes conversion as in updateBsMoDtoAndDocLogCommon but rounded half up:
				// 100 seconds gives 1.67.
				updMoRow.setObject("pm_dpart",
						NumberUtils.divide(BigDecimal.valueOf(gap), BigDecimal.valueOf(60), 2, RoundingMode.HALF_UP));
				updMoRow.setObject("old_pm_dpart", bsMoRow.getObject("pm_dpart"));
			}
		}
		DataRow mtrlMpStatRow = getMoMtrlMpStat(checkParams, bsMoRow);
		int mtrlMpStat = mtrlMpStatRow.getInt("mtrl_mp_stat");
		if (mtrlMpStat != bsMoRow.getInt("mtrl_mp_stat")) {
			updMoRow.setInt("mtrl_mp_stat", mtrlMpStat);
			updMoRow.setObject("old_mtrl_mp_stat", bsMoRow.getObject("mtrl_mp_stat"));
		}
		// A preparation event (lpn_mp_stat 1) on an order with is_mtrlover 'y' resets the flag to
		// 'n'.
		if (isUpdateBsMoIsMtrloverForMp(params, bsMoRow)) {
			updMoRow.setObject("is_mtrlover", "n");
			updMoRow.setObject("old_is_mtrlover", "y");
		}
		if (updMoRow.isEmpty()) {
			return;
		}

		BsLogDto bsLogDto = new BsLogDto();
		bsLogDto.getBody().setString("org_code", bsMoRow.getString("org_code"));
		bsLogDto.getBody().setString("evt_code", checkParams.getString("evt_code"));
		bsLogDto.getBody().setString("doc_code", bsMoRow.getString("mo_code"));
		bsLogDto.getBody().setInt("doc_src_type", 3);

		DataRow otherRow = bsLogDto.add("bs_mo");
		otherRow.addAll(updMoRow);

		bsService.insertBsDocLog(bsLogDto);

		updMoRow.setObject("old_org_code", bsMoRow.getObject("org_code"));
		updMoRow.setObject("old_mo_code", bsMoRow.getObject("mo_code"));
		masterDaoHelper.updateTable("bs_mo", updMoRow);
	}

	/**
	 * 判断当前生产工单是否为含工位的SMT工单且不约束备料和上料<br>
	 * 
	 * @param bsMoRow
	 * @return boolean
	 */
	private boolean isSmtAndNotProchk(DataRow bsMoRow) {
		// True only for include_pos 1, phase_type 2 and is_prochk exactly 'n'; a blank or any
		// other is_prochk returns false.
		if ((1 == bsMoRow.getInt("include_pos"))
				&& 2 == bsMoRow.getInt("phase_type")
				&& "n".equals(bsMoRow.getString("is_prochk"))) {
			return true;
		}
		return false;
	}

	/** 
	 * 备料、上料后更新生产工单的工单备料状态、物料备料状态、接收状态<br>
	 * @param  params: org_code,mo_code,evt_code,可选lpn_mp_stat
	 */
	@MasterTransactional
	public void updateBsMoDtoAndDocLogForMp(DataRow params) {
		// Runs after preparation or loading; lpn_mp_stat, when given, drives the is_mtrlover
		// reset.
		checkHelper.checkParams(params, new String[] { "org_code", "mo_code", "evt_code" }, 3L);

		DataRow checkParams = DataRowImpl.create();
		BsUtils.copyNotBlankValue(params, checkParams, new String[] { "org_code", "mo_code", "evt_code", "lpn_mp_stat" });
		DataRow bsMoRow = checkHelper.checkData("bs_mo", params, 1L);
		if (isSmtAndNotProchk(bsMoRow)) {
			return;
		}
		checkParams.addAll(BsUtils.addColumnCodePrefixA(params, new String[] { "org_code", "mo_code" }));
		BsUtils.copyNotBlankValue(bsMoRow, checkParams, new String[] { "phase_code" });
		checkParams.addAll(BsUtils.addColumnCodePrefixA(bsMoRow, new String[] { "phase_code" }));

		DataRow updMoRow = DataRowImpl.create();
		if (2 != bsMoRow.getInt("mo_mp_stat")) { //工单备料状态已经为备料成功，则不再进行计算
			DataRow moMpStatRow = getMoMpStat(checkParams, bsMoRow);
			int moMpStat = moMpStatRow.getInt("mo_mp_stat");
			// State only moves forward here: from 0 to whatever was computed, and from 1 only to
			// 2; a computed drop from 1 to 0 is not written.
			if (moMpStat != bsMoRow.getInt("mo_mp_stat")) {
				if (0 == bsMoRow.getInt("mo_mp_stat")) {
					updMoRow.setInt("mo_mp_stat", moMpStat);
					updMoRow.setObject("old_mo_mp_stat", bsMoRow.getObject("mo_mp_stat"));
				} else if (2 == moMpStat) {
					updMoRow.setInt("mo_mp_stat", moMpStat);
					updMoRow.setObject("old_mo_mp_stat", bsMoRow.getObject("mo_mp_stat"));
				}
				// Leaving 0 stamps the start date if none is set yet.
				if (0 == bsMoRow.getInt("mo_mp_stat")
						&& bsMoRow.isNull("mo_mp_bdate")) {
					updMoRow.setDate("mo_mp_bdate", masterDaoHelper.getServerDateTime());
					updMoRow.setNull("old_mo_mp_bdate");
				}
			}
			// Reaching 2 in this call stamps the end date and derives pm_dpart from the stored
			// start date, half up; a start date set only in this call gives a gap of 0.
			if (2 == getNumberOrDefaultZero(updMoRow, "mo_mp_stat").intValue()) {
				updMoRow.setDate("mo_mp_edate", masterDaoHelper.getServerDateTime());
				updMoRow.setObject("old_mo_mp_edate", bsMoRow.getObject("mo_mp_edate"));

				long gap;
				if (bsMoRow.existsAndNotEmpty("mo_mp_bdate")) {
					gap = DateTimeUtils.betweenSecond(bsMoRow.getDate("mo_mp_bdate"), updMoRow.getDate("mo_mp_edate"));
				} else {
					gap = 0;
				}
				updMoRow.setObject("pm_dpart",
						NumberUtils.divide(BigDecimal.valueOf(gap), BigDecimal.valueOf(60), 2, RoundingMode.HALF_UP));
				updMoRow.setObject("old_pm_dpart", bsMoRow.getObject("pm_dpart"));
			}
		}

		// mtrl_mp_stat is recomputed on every call, in either direction.
		DataRow mtrlMpStatRow = getMoMtrlMpStat(checkParams, bsMoRow);
		int mtrlMpStat = mtrlMpStatRow.getInt("mtrl_mp_stat");
		if (mtrlMpStat != bsMoRow.getInt("mtrl_mp_stat")) {
			updMoRow.setInt("mtrl_mp_stat", mtrlMpStat);
			updMoRow.setObject("old_mtrl_mp_stat", bsMoRow.getObject("mtrl_mp_stat"));
		}

		// 接收状态为2的工单重新备料后改为1，并清空接收结束时间
		if (0 != bsMoRow.getInt("rcv_type")
				&& 2 == bsMoRow.getInt("rcv_stat")) {
			updMoRow.setInt("rcv_stat", 1);
			updMoRow.setObject("old_rcv_stat", bsMoRow.getObject("rcv_stat"));
			// rcv_edate is cleared only when it holds a value.
			if (bsMoRow.existsAndNotEmpty("rcv_edate")) {
				updMoRow.setNull("rcv_edate");
				updMoRow.setObject("old_rcv_edate", bsMoRow.getObject("rcv_edate"));
			}
		}

		if (isUpdateBsMoIsMtrloverForMp(params, bsMoRow)) {
			updMoRow.setObject("is_mtrlover", "n");
			updMoRow.setObject("old_is_mtrlover", "y");
		}

		if (updMoRow.isEmpty()) {
			return;
		}

		BsLogDto bsLogDto = new BsLogDto();
		bsLogDto.getBody().setString("org_code", bsMoRow.getString("org_code"));
		bsLogDto.getBody().setString("evt_code", checkParams.getString("evt_code"));
		bsLogDto.getBody().setString("doc_code", bsMoRow.getString("mo_code"));
		bsLogDto.getBody().setInt("doc_src_type", 3);

		DataRow otherRow = bsLogDto.add("bs_mo");
		otherRow.addAll(updMoRow);

		bsService.insertBsDocLog(bsLogDto);

		updMoRow.setObject("old_org_code", bsMoRow.getObject("org_code"));
		updMoRow.setObject("old_mo_code", bsMoRow.getObject("mo_code"));
		masterDaoHelper.updateTable("bs_mo", updMoRow);
	}

	/**
	 * 获取生产工单物料备料状态<br>
	 * @param checkParams
	 * @param bsMoRow
	 * @return DataRow : mtrl_mp_stat
	 */
	private DataRow getMoMtrlMpStat(DataRow checkParams, DataRow bsMoRow) {
		// Phase type 3 uses the query without kinds or location filter; every other phase uses the
		// per-kind path with the loaded order passed as bs_mo_row.
		DataRow bsPhaseRow = checkHelper.checkData("bs_phase", bsMoRow, 1L);
		if (3 == bsPhaseRow.getInt("phase_type")) {
			return bsGetMtrlMpStatForNotIms(checkParams);
		} else {
			// This writes into the caller's checkParams, so later material-state calls in the same
			// update reuse the row.
			checkParams.setObject("bs_mo_row", bsMoRow);
			return bsGetMtrlMpStat(checkParams);
		}
	}

	/**
	 * bs-获取非ims类的生产工单物料备料状态<br>
	 * @param inParams: aorg_code,amo_code,aphase_code
	 * @return DataRow: mtrl_mp_stat
	 */
	public DataRow bsGetMtrlMpStatForNotIms(DataRow inParams) {
		logger.debug("------bsGetMtrlMpStatForNotIms：开始 - inParams参数如下：{}", inParams);

		// Same inputs as bsGetMtrlMpStat, but no SMT shortcut and no PCB or auxiliary tags apply.
		checkHelper.checkParams(inParams, new String[] { "aorg_code", "amo_code", "aphase_code" }, 3L);
		DataRow result = DataRowImpl.create();

		DataRow checkParams = DataRowImpl.create();
		checkParams.setString("org_code", inParams.getString("aorg_code"));
		checkParams.setString("mo_code", inParams.getString("amo_code"));
		checkParams.setString("phase_code", inParams.getString("aphase_code"));

		DataRow phaseRow = checkHelper.checkData("bs_phase", checkParams, 1L);
		checkParams.setInt("phase_type", phaseRow.getInt("phase_type"));

		int bsp0001 = wmsStrategyService.getPhasePrmPointMtrlNeedStrategy(checkParams, null, null);
		checkParams.setInt("bsp0001", bsp0001);

		DataTable dsBlDataTable = getDsBlFlagResultForNotIms(checkParams);
		logger.debug("------bsGetMtrlMpStatForNotIms：dsBlDataTable查询结果如下：{}", CoreUtils.objectToJson(dsBlDataTable));

		int mtrlMpStat = getMtrlMpStatForNotIms(checkParams, dsBlDataTable);

		result.setInt("mtrl_mp_stat", mtrlMpStat);
		logger.debug("------bsGetMtrlMpStatForNotIms：结束 - inParams参数如下：{}，结果：{}", CoreUtils.objectToJson(inParams),
				mtrlMpStat);
		return result;
	}

	/** 
	 * 预计算生产工单备料状态<br>
	 * @param checkParams
	 * @param bsMoRow
	 * @return DataRow: mo_mp_stat
	 */
	private DataRow getMoMpStat(DataRow checkParams, DataRow bsMoRow) {
		if (0 == bsMoRow.getInt("include_pos")) { //工单不包含工位，直接返回工单上的备料状态
			return bsMoRow;
		}

		DataRow bsPhaseRow = checkHelper.checkData("bs_phase", bsMoRow, 1L);

		// Dispatch by phase_type: 2 SMT, 3 keeps the stored state, 1 and 5 MES, 4 the PCB method,
		// any other value SMT.
		if (2 == bsPhaseRow.getInt("phase_type")) {
			return wmsGetMoMpStatForSmt(checkParams);
		}

		if (3 == bsPhaseRow.getInt("phase_type")) {
			// Returning bsMoRow works because callers read only mo_mp_stat from the result.
			return bsMoRow;
		}

		if (1 == bsPhaseRow.getInt("phase_type")) {
			return wmsGetMoMpStatForMes(checkParams);
		}

		if (4 == bsPhaseRow.getInt("phase_type")) {
			return wmsGetMoMpStatForPcb(checkParams);
		}

		if (5 == bsPhaseRow.getInt("phase_type")) {
			return wmsGetMoMpStatForMes(checkParams);
		}

		return wmsGetMoMpStatForSmt(checkParams);
	}

	/** 
	 * 回退时，更新生产工单的备料和接收状态<br>
	 * @param  params: org_code,mo_code,evt_code
	 */
	@MasterTransactional
	public void updateBsMoDtoAndDocLogForBack(DataRow params) {
		checkHelper.checkParams(params, new String[] { "org_code", "mo_code", "evt_code" }, 3L);

		DataRow checkParams = DataRowImpl.create();
		checkParams.setDate("before_date", CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(), 180));
		checkParams.setDate("after_date", CoreUtils.afterOfDay(masterDaoHelper.getServerDateTime(), 1));

		BsUtils.copyNotBlankValue(params, checkParams, new String[] { "org_code", "mo_code", "evt_code" });
		DataRow bsMoRow = checkHelper.checkData("bs_mo", params, 1L);

		if (isSmtAndNotProchk(bsMoRow)) {
			return;
		}
		// Orders with positions may also lower mo_mp_stat; orders without positions only refresh
		// receiving, material state and is_mtrlover.
		if (1 == bsMoRow.getInt("include_pos")) {
			updateBsMoDtoAndDocLogForBackByNeedIncludePos(checkParams, bsMoRow);
		} else {
			updateBsMoDtoAndDocLogForBackByNotNeedIncludePos(checkParams, bsMoRow);
		}
	}

	/**
	 * 回退时，更新不含工位的生产工单状态<br>
	 * @param params
	 * @param bsMoRow
	 */
	private void updateBsMoDtoAndDocLogForBackByNotNeedIncludePos(DataRow params, DataRow bsMoRow) {
		// params here is the checkParams built by the caller; the a-prefixed keys are added for
		// the public material-state method.
		params.addAll(BsUtils.addColumnCodePrefixA(params, new String[] { "org_code", "mo_code" }));
		BsUtils.copyNotBlankValue(bsMoRow, params, new String[] { "phase_code" });
		params.addAll(BsUtils.addColumnCodePrefixA(bsMoRow, new String[] { "phase_code" }));

		DataRow updMoRow = DataRowImpl.create();

		if (0 != bsMoRow.getInt("rcv_type")) {
			// Starting from the stored state, a rollback sets rcv_stat to 2 when no issued barcode
			// remains unreceived and otherwise keeps it.
			int rcvStat = bsMoRow.getInt("rcv_stat");
			// 不存在未接收的条码时，接收状态置为2
			String sql = "select 1 from bs_mn_lpn where org_code=:org_code and mn_code=:mo_code and lpn_out_stat=1 and is_rcv='n' ";
			if (!masterDaoHelper.hasData(sql, params)) {
				rcvStat = 2;
			}
			if (rcvStat != bsMoRow.getInt("rcv_stat")) {
				updMoRow.setObject("rcv_stat", rcvStat);
				updMoRow.setObject("old_rcv_stat", bsMoRow.getObject("rcv_stat"));
			}

			// The receiving date rules match updateBsMoDtoAndDocLogCommon, applied to the
			// resulting state.
			if (bsMoRow.existsAndNotNull("rcv_bdate") && 0 == rcvStat) {
				updMoRow.setNull("rcv_bdate");
				updMoRow.setObject("old_rcv_bdate", bsMoRow.getObject("rcv_bdate"));
			}
			if (bsMoRow.notExistsOrIsNull("rcv_edate") && 2 == rcvStat) {
				updMoRow.setObject("rcv_edate", masterDaoHelper.getServerDateTime());
				updMoRow.setObject("old_rcv_edate", bsMoRow.getObject("rcv_edate"));
			}
			if (bsMoRow.existsAndNotEmpty("rcv_edate") && 2 != rcvStat) {
				updMoRow.setNull("rcv_edate");
				updMoRow.setObject("old_rcv_edate", bsMoRow.getObject("rcv_edate"));
			}
		}

		DataRow mtrlMpStatRow = getMoMtrlMpStat(params, bsMoRow);
		int mtrlMpStat = mtrlMpStatRow.getInt("mtrl_mp_stat");
		if (mtrlMpStat != bsMoRow.getInt("mtrl_mp_stat")) {
			updMoRow.setInt("mtrl_mp_stat", mtrlMpStat);
			updMoRow.setObject("old_mtrl_mp_stat", bsMoRow.getObject("mtrl_mp_stat"));
		}
		// is_mtrlover turns 'y' when the order is in mo_stat 4 or 5 and no barcode is still in
		// lpn_mp_stat 1, 2, 4 or 6.
		if (isUpdateBsMoIsMtrloverForBack(bsMoRow)) {
			updMoRow.setObject("is_mtrlover", "y");
			updMoRow.setObject("old_is_mtrlover", "n");
		}
		if (updMoRow.isEmpty()) {
			return;
		}

		BsLogDto bsLogDto = new BsLogDto();
		bsLogDto.getBody().setString("org_code", bsMoRow.getString("org_code"));
		bsLogDto.getBody().setString("evt_code", params.getString("evt_code"));
		bsLogDto.getBody().setString("doc_code", bsMoRow.getString("mo_code"));
		bsLogDto.getBody().setInt("doc_src_type", 3);

		DataRow otherRow = bsLogDto.add("bs_mo");
		otherRow.addAll(updMoRow);

		bsService.insertBsDocLog(bsLogDto);

		updMoRow.setObject("old_org_code", bsMoRow.getObject("org_code"));
		updMoRow.setObject("old_mo_code", bsMoRow.getObject("mo_code"));
		masterDaoHelper.updateTable("bs_mo", updMoRow);
	}

	/** 
	 * 回退时，更新含工位的生产工单状态<br>
	 * @param  params: org_code,mo_code,evt_code
	 * @param  bsMoRow
	 */
	private void updateBsMoDtoAndDocLogForBackByNeedIncludePos(DataRow params, DataRow bsMoRow) {
		params.addAll(BsUtils.addColumnCodePrefixA(params, new String[] { "org_code", "mo_code" }));
		BsUtils.copyNotBlankValue(bsMoRow, params, new String[] { "phase_code" });
		params.addAll(BsUtils.addColumnCodePrefixA(bsMoRow, new String[] { "phase_code" }));

		DataRow updMoRow = DataRowImpl.create();
		// mo_stat 4 skips the preparation state and its dates entirely.
		if (4 != bsMoRow.getInt("mo_stat")) {
			DataRow moMpStatRow = getMoMpStat(params, bsMoRow);
			int moMpStat = moMpStatRow.getInt("mo_mp_stat");
			// State only moves backward here: from 2 to the computed value, from 1 only to 0; a
			// computed rise is not written, while the date rules below use the computed value.
			if (moMpStat != bsMoRow.getInt("mo_mp_stat")) {
				if (2 == bsMoRow.getInt("mo_mp_stat")) {
					updMoRow.setInt("mo_mp_stat", moMpStat);
					updMoRow.setObject("old_mo_mp_stat", bsMoRow.getObject("mo_mp_stat"));
				} else if (1 == bsMoRow.getInt("mo_mp_stat")
						&& 0 == moMpStat) {
					updMoRow.setInt("mo_mp_stat", moMpStat);
					updMoRow.setObject("old_mo_mp_stat", bsMoRow.getObject("mo_mp_stat"));
				}
			}

			// 备料起始时间不为空且当前备料状态为0时，清空起始时间
			if (bsMoRow.existsAndNotNull("mo_mp_bdate") && 0 == moMpStat) {
				updMoRow.setNull("mo_mp_bdate");
				updMoRow.setObject("old_mo_mp_bdate", bsMoRow.getObject("mo_mp_bdate"));
			}
			// 备料结束时间不为空且当前备料状态不为2时，清空结束时间
			if (bsMoRow.existsAndNotNull("mo_mp_edate") && 2 != moMpStat) {
				updMoRow.setNull("mo_mp_edate");
				updMoRow.setObject("old_mo_mp_edate", bsMoRow.getObject("mo_mp_edate"));
			}
		}
		// 结束时间被清空时，合计备料时长同步清0
		if (updMoRow.existsAndIsNull("mo_mp_edate")) {
			updMoRow.setObject("pm_dpart", 0);
			updMoRow.setObject("old_pm_dpart", bsMoRow.getObject("pm_dpart"));
		}

		// Receiving follows the same rule as orders without positions.
		if (0 != bsMoRow.getInt("rcv_type")) {
			int rcvStat = bsMoRow.getInt("rcv_stat");
			// 不存在未接收的条码时，接收状态置为2
			String sql = "select 1 from bs_mn_lpn where org_code=:org_code and mn_code=:mo_code and lpn_out_stat=1 and is_rcv='n' ";
			if (!masterDaoHelper.hasData(sql, params)) {
				rcvStat = 2;
			}
			if (rcvStat != bsMoRow.getInt("rcv_stat")) {
				updMoRow.setObject("rcv_stat", rcvStat);
				updMoRow.setObject("old_rcv_stat", bsMoRow.getObject("rcv_stat"));
			}

			if (bsMoRow.existsAndNotNull("rcv_bdate") && 0 == rcvStat) {
				updMoRow.setNull("rcv_bdate");
				updMoRow.setObject("old_rcv_bdate", bsMoRow.getObject("rcv_bdate"));
			}
			if (bsMoRow.notExistsOrIsNull("rcv_edate") && 2 == rcvStat) {
				updMoRow.setObject("rcv_edate", masterDaoHelper.getServerDateTime());
				updMoRow.setObject("old_rcv_edate", bsMoRow.getObject("rcv_edate"));
			}
			if (bsMoRow.existsAndNotEmpty("rcv_edate") && 2 != rcvStat) {
				updMoRow.setNull("rcv_edate");
				updMoRow.setObject("old_rcv_edate", bsMoRow.getObject("rcv_edate"));
			}
		}

		DataRow mtrlMpStatRow = getMoMtrlMpStat(params, bsMoRow);
		int mtrlMpStat = mtrlMpStatRow.getInt("mtrl_mp_stat");
		if (mtrlMpStat != bsMoRow.getInt("mtrl_mp_stat")) {
			updMoRow.setInt("mtrl_mp_stat", mtrlMpStat);
			updMoRow.setObject("old_mtrl_mp_stat", bsMoRow.getObject("mtrl_mp_stat"));
		}
		if (isUpdateBsMoIsMtrloverForBack(bsMoRow)) {
			updMoRow.setObject("is_mtrlover", "y");
			updMoRow.setObject("old_is_mtrlover", "n");
		}

		if (updMoRow.isEmpty()) {
			return;
		}

		BsLogDto bsLogDto = new BsLogDto();
		bsLogDto.getBody().setString("org_code", bsMoRow.getString("org_code"));
		bsLogDto.getBody().setString("evt_code", params.getString("evt_code"));
		bsLogDto.getBody().setString("doc_code", bsMoRow.getString("mo_code"));
		bsLogDto.getBody().setInt("doc_src_type", 3);

		DataRow otherRow = bsLogDto.add("bs_mo");
		otherRow.addAll(updMoRow);

		bsService.insertBsDocLog(bsLogDto);

		updMoRow.setObject("old_org_code", bsMoRow.getObject("org_code"));
		updMoRow.setObject("old_mo_code", bsMoRow.getObject("mo_code"));
		masterDaoHelper.updateTable("bs_mo", updMoRow);

	}

	/** 
	 * 回退时更新工单is_mtrlover标识<br>
	 * @param  params: org_code,mo_code,evt_code
	 */
	@MasterTransactional
	public void updateBsMoIsMtrloverForBack(DataRow params) {
		DataRow checkParams = DataRowImpl.create();
		checkParams.setString("mo_code", params.getString("mo_code"));
		checkParams.setString("org_code", params.getString("org_code"));

		// bs_mo is read with level 4097; the flag itself is changed through
		// updateBsMoIsMtrloverForBase, which also writes the log.
		DataRow bsMoRow = checkHelper.checkData("bs_mo", checkParams, 4097L);

		if (isSmtAndNotProchk(bsMoRow)) {
			return;
		}

		if (isUpdateBsMoIsMtrloverForBack(bsMoRow)) {
			updateBsMoIsMtrloverForBase(params, true);
		}
	}

	/**
	 * 判断回退时是否要将工单is_mtrlover置为y<br>
	 * @param bsMoRow
	 * @return boolean
	 */
	private boolean isUpdateBsMoIsMtrloverForBack(DataRow bsMoRow) {
		// is_mtrlover为n、mo_stat为5或4，且不存在lpn_mp_stat为1,2,4,6的条码
		if ("n".equals(bsMoRow.getString("is_mtrlover"))
				&& (5 == bsMoRow.getInt("mo_stat")
						|| 4 == bsMoRow.getInt("mo_stat"))) {
			// bsMoRow doubles as the parameter row, supplying mo_code and org_code.
			String sql = "select 1 from bs_mn_lpn where mn_code=:mo_code and org_code=:org_code and lpn_mp_stat in (1,2,4,6)";
			if (!masterDaoHelper.hasData(sql, bsMoRow)) {
				return true;
			}
		}
		return false;
	}

	/** 
	 * 备料后更新工单is_mtrlover标识<br>
	 * @param  params: org_code,mo_code,evt_code,lpn_mp_stat
	 */
	@MasterTransactional
	public void updateBsMoIsMtrloverForMp(DataRow params) {
		DataRow checkParams = DataRowImpl.create();
		checkParams.setString("mo_code", params.getString("mo_code"));
		checkParams.setString("org_code", params.getString("org_code"));

		DataRow bsMoRow = checkHelper.checkData("bs_mo", checkParams, 4097L);
		if (isSmtAndNotProchk(bsMoRow)) {
			return;
		}
		if (isUpdateBsMoIsMtrloverForMp(params, bsMoRow)) {
			updateBsMoIsMtrloverForBase(params, false);
		}
	}

	/**
	 * lpn_mp_stat=1时，标识发生了备料，可将is_mtrlover置为n<br>
	 * @param params
	 * @param bsMoRow
	 * @return
	 */
	private boolean isUpdateBsMoIsMtrloverForMp(DataRow params, DataRow bsMoRow) {
		// Only a 'y' flag together with an explicit lpn_mp_stat of 1 triggers the reset; a missing
		// lpn_mp_stat leaves the flag alone.
		if ("y".equals(bsMoRow.getString("is_mtrlover")) && params.existsAndNotNull("lpn_mp_stat")
				&& 1 == params.getInt("lpn_mp_stat")) {
			return true;
		}
		return false;
	}

	// 更新工单is_mtrlover并记录单据日志
	private void updateBsMoIsMtrloverForBase(DataRow params, boolean isMtrloverUpdateValue) {
		// The old value is the opposite of the new one, matching the checks callers run before
		// calling.
		DataRow updRow = DataRowImpl.create();
		if (isMtrloverUpdateValue) {
			updRow.setObject("is_mtrlover", "y");
			updRow.setObject("old_is_mtrlover", "n");
		} else {
			updRow.setObject("is_mtrlover", "n");
			updRow.setObject("old_is_mtrlover", "y");
		}

		updRow.setObject("old_mo_code", params.getObject("mo_code"));
		updRow.setObject("old_org_code", params.getObject("org_code"));

		// Here the table is updated before the log is written, and the log body includes
		// old_mo_code and old_org_code.
		masterDaoHelper.updateTable("bs_mo", updRow);

		BsLogDto bsLogDto = new BsLogDto();
		bsLogDto.getBody().setString("org_code", params.getString("org_code"));
		bsLogDto.getBody().setString("evt_code", params.getString("evt_code"));
		bsLogDto.getBody().setString("doc_code", params.getString("mo_code"));
		bsLogDto.getBody().setInt("doc_src_type", 3);

		DataRow otherRow = bsLogDto.add("bs_mo");
		otherRow.addAll(updRow);

		bsService.insertBsDocLog(bsLogDto);
	}

	/** 
	 * 校验在库条码维护的RMA是否可用于指定生产工单，不可用时抛出异常<br>
	 * @param  inParams: aorg_code,alpn_id,amtrl_code,amo_code,aprod_code,amo_type
	 */
	public void bsChkLpnRmaCanUse(DataRow inParams) {
		// All six keys are mandatory; unprefixed copies are added to inParams for the SQL and
		// checkData calls below.
		checkHelper.checkParams(inParams,
				new String[] { "aorg_code", "alpn_id", "amtrl_code", "amo_code", "aprod_code", "amo_type" }, 3L);

		inParams.addAll(BsUtils.removeColumnCodePrefixA(inParams,
				new String[] { "org_code", "lpn_id", "mtrl_code", "mo_code", "prod_code", "mo_type" }));

		DataRow checkParams = DataRowImpl.create();

		checkParams.setString("lpn_id", inParams.getString("lpn_id"));
		// lpnattr_type 1 selects the barcode's RMA attribute; a null row means the barcode has
		// none.
		checkParams.setInt("lpnattr_type", 1);
		String rmaSql = " select lpnattr_value from bs_lpn_attr where lpn_id=:lpn_id and lpnattr_type=:lpnattr_type ";
		DataRow rmaRow = masterDaoHelper.selectOne(rmaSql, checkParams);
		if (rmaRow != null) {
			inParams.setString("rma_code", rmaRow.getString("lpnattr_value"));
		}

		// mo_type不为2时，条码不能维护RMA
		if (2 != inParams.getInt("mo_type")) {
			if (rmaRow != null) {
				// getLpnAndMgType loads mg_type, lpn and lotno so the message can name the
				// barcode, the material, or material plus lot.
				getLpnAndMgType(inParams);
				throw new BusinessException(messageHelper.getAsFormat("wms.msg.1311", new Object[] {
						inParams.getString("mo_code"),
						columnMapHelper.getColumnValueName("mo_type", inParams.getInt("mo_type")),
						getLpnOrMtrlOrLotnoColumnDesc(inParams) }));
			} else {
				return;
			}
		} else {
			if (!inParams.getString("mtrl_code").equals(inParams.getString("prod_code"))) {//物料编码和主产品编码不一致
				// A non-product material without RMA is accepted; with an RMA it still goes to the
				// order comparison below.
				if (rmaRow == null) {
					return;
				}
			} else {
				if (rmaRow == null) {//物料为主产品时条码必须维护RMA
					getLpnAndMgType(inParams);
					throw new BusinessException(messageHelper.getAsFormat("wms.msg.0893", new Object[] {
							inParams.getString("mo_code"), columnMapHelper.getColumnValueName("mo_type", 2),
							getLpnOrMtrlOrLotnoColumnDesc(inParams) }));
				}
			}
		}

		// 条码维护的RMA须与工单的RMA一致；工单无RMA时仅主产品可用
		rmaSql = "select rma_code from bs_mo_rma where mo_code =:mo_code and org_code =:org_code ";
		DataTable dataTable = masterDaoHelper.select(rmaSql, inParams);
		// Any path reaching here has a non-null rmaRow, since the product-without-RMA case threw
		// and the other RMA-less cases returned.
		if (dataTable.isNotEmpty()) {
			// The barcode RMA must equal one of the order's rma_code values; otherwise message
			// 0894 is raised.
			boolean isSame = dataTable.stream()
					.anyMatch((rmaItem) -> rmaItem.getString("rma_code").equals(rmaRow.getString("lpnattr_value")));
			if (isSame) {
				return;
			} else {
				getLpnAndMgType(inParams);
				throw new BusinessException(messageHelper.getAsFormat("wms.msg.0894", new Object[] {
						getLpnOrMtrlOrLotnoColumnDesc(inParams), rmaRow.getString("lpnattr_value"),
						inParams.getString("mo_code") }));
			}
		} else {
			// An order with no RMA rows accepts only its main product.
			if (inParams.getString("mtrl_code").equals(inParams.getString("prod_code"))) {
				return;
			} else {
				getLpnAndMgType(inParams);
				throw new BusinessException(messageHelper.getAsFormat("wms.msg.0894", new Object[] {
						getLpnOrMtrlOrLotnoColumnDesc(inParams), rmaRow.getString("lpnattr_value"),
						inParams.getString("mo_code") }));
			}
		}
	}

	/**
	 * 按mg_type获取异常信息所需的条码、物料或批号描述<br>
	 * @param inParams
	 * @return String
	 */
	private String getLpnOrMtrlOrLotnoColumnDesc(DataRow inParams) {
		// mg_type 1 names the barcode, 2 the material, any other value material and lot number.
		if (1 == inParams.getInt("mg_type")) {
			return checkHelper.getColumnNameAndValue(inParams, new String[] { "lpn" });
		} else if (2 == inParams.getInt("mg_type")) {
			return checkHelper.getColumnNameAndValue(inParams, new String[] { "mtrl_code" });
		} else {
			return checkHelper.getColumnNameAndValue(inParams, new String[] { "mtrl_code", "lotno" });
		}
	}

	/**
	 * 获取在库条码信息和物料mg_type<br>
	 * @param inParams
	 */
	private void getLpnAndMgType(DataRow inParams) {
		// Both lookups must succeed: bs_mtrl by org and material, bs_lpn_stock by the keys already
		// in inParams.
		DataRow bsMtrlRow = checkHelper.checkData("bs_mtrl", inParams, 1L);
		inParams.setInt("mg_type", bsMtrlRow.getInt("mg_type"));
		DataRow bsLpnStockRow = checkHelper.checkData("bs_lpn_stock", inParams, 1L);
		inParams.setString("lpn", bsLpnStockRow.getString("lpn"));
		inParams.setString("lotno", bsLpnStockRow.getString("lotno"));
	}

	/**
	 * 判断当前物料等级是否允许超范围<br>
	 * 
	 * @param inParams: aorg_code,aref_code,awave_ref_type,amtrl_lev
	 * @return boolean
	 */
	public boolean wmsGetMtrlCanOverFlg(DataRow inParams) {
		checkHelper.checkParams(inParams, new String[] { "aorg_code", "aref_code", "awave_ref_type", "amtrl_lev" }, 3L);

		// Only wave reference types 1, 2, 6 and 10 can allow over-range; any other returns false
		// without reading data.
		List<Integer> checkTypes = Arrays.asList(new Integer[] { 1, 2, 6, 10 });

		if (!checkTypes.contains(inParams.getInt("awave_ref_type"))) {
			return false;
		}

		DataRow checkParams = DataRowImpl.create();
		checkParams.addAll(inParams);

		// Type 10 refers to a production order in bs_mo; the other types refer to a wms_mn plan by
		// pmn_code. Both supply mo_omtrl_type and phase_code.
		if (10 == inParams.getInt("awave_ref_type")) {
			checkParams.setString("org_code", inParams.getString("aorg_code"));
			checkParams.setString("mo_code", inParams.getString("aref_code"));

			DataRow bsMoRow = checkHelper.checkData("bs_mo", checkParams, 1L);
			checkParams.setInt("mo_omtrl_type", bsMoRow.getInt("mo_omtrl_type"));
			checkParams.setString("phase_code", bsMoRow.getString("phase_code"));

		} else {
			checkParams.setString("org_code", inParams.getString("aorg_code"));
			checkParams.setString("pmn_code", inParams.getString("aref_code"));

			DataRow wmsMnRow = checkHelper.checkData("wms_mn", checkParams, 1L);
			checkParams.setInt("mo_omtrl_type", wmsMnRow.getInt("mo_omtrl_type"));
			checkParams.setString("phase_code", wmsMnRow.getString("phase_code"));
		}

		checkParams.setInt("wave_ref_type", checkParams.getInt("awave_ref_type"));
		DataRow mtrlLevRow = getOverAndNotMpMtrllev(checkParams);//allow  , notAllow
		String allowOverMtrlLevStr = mtrlLevRow.getString("allow");
		// True when amtrl_lev is in the comma-separated allow list, for example level 2 against
		// "1,2".
		if (BsUtils.includeElement(allowOverMtrlLevStr, new Object[] { inParams.getInt("amtrl_lev") })) {
			return true;
		}
		return false;
	}

	/**
	 * 获取允许及不允许超范围的物料等级<br>
	 * 
	 * @param params: org_code,mo_omtrl_type,wave_ref_type,可选phase_code
	 * @return DataRow:
	 * <pre>
	 * 	key:“allow”     value:
	 * 		格式1,2,3
	 * 	key:“notAllow”  value:
	 * 		格式1,2,3
	 * </pre>
	 */
	public DataRow getOverAndNotMpMtrllev(DataRow params) {

		checkHelper.checkParams(params, new String[] { "org_code", "mo_omtrl_type", "wave_ref_type" }, 3L);

		// A blank or absent phase_code selects the first mapping of wave types to strategy options
		// below.
		String phaseCode = DataRowUtils.getStringOrDef(params, "phase_code", "");
		int moOmtrlType = params.getInt("mo_omtrl_type");
		int waveRefType = params.getInt("wave_ref_type");

		String allowKey = "allow";
		String notAllowKey = "notAllow";

		String mtrlLevA = "1";
		String mtrlLevB = "2";
		String mtrlLevC = "3";

		DataRow result = DataRowImpl.create();
		String allowValue = "";
		String notAllowValue = "";

		// mo_omtrl_type 0 asks the three strategies; 1 to 4 are fixed splits; any other value
		// returns both lists empty.
		if (moOmtrlType == 0) {
			//是否允许超范围备料的策略wmsp0007/wmsp0008/wmsp0009
			String wmsp0007 = wmsStrategyService.getAllAmtrlAllowOverRangeStrategy(params, null, null);
			String wmsp0008 = wmsStrategyService.getAllBmtrlAllowOverRangeStrategy(params, null, null);
			String wmsp0009 = wmsStrategyService.getAllCmtrlAllowOverRangeStrategy(params, null, null);

			// Without phase_code wave types 1, 2, 6 and 7 look for options 1, 2, 3 and 4; with
			// phase_code types 1, 7, 9 and 10 look for 2, 4, 3 and 1. A level with no match goes
			// to notAllow.
			if (StringUtils.isBlank(phaseCode)) {
				//先验证A类物料
				if (1 == waveRefType && BsUtils.includeElement(wmsp0007, new Object[] { 1 })) {
					allowValue = allowValue + "," + mtrlLevA;
				} else if (2 == waveRefType && BsUtils.includeElement(wmsp0007, new Object[] { 2 })) {
					allowValue = allowValue + "," + mtrlLevA;
				} else if (6 == waveRefType && BsUtils.includeElement(wmsp0007, new Object[] { 3 })) {
					allowValue = allowValue + "," + mtrlLevA;
				} else if (7 == waveRefType && BsUtils.includeElement(wmsp0007, new Object[] { 4 })) {
					allowValue = allowValue + "," + mtrlLevA;
				} else {
					notAllowValue = notAllowValue + "," + mtrlLevA;
				}

				//再验证B类物料
				if (1 == waveRefType && BsUtils.includeElement(wmsp0008, new Object[] { 1 })) {
					allowValue = allowValue + "," + mtrlLevB;
				} else if (2 == waveRefType && BsUtils.includeElement(wmsp0008, new Object[] { 2 })) {
					allowValue = allowValue + "," + mtrlLevB;
				} else if (6 == waveRefType && BsUtils.includeElement(wmsp0008, new Object[] { 3 })) {
					allowValue = allowValue + "," + mtrlLevB;
				} else if (7 == waveRefType && BsUtils.includeElement(wmsp0008, new Object[] { 4 })) {
					allowValue = allowValue + "," + mtrlLevB;
				} else {
					notAllowValue = notAllowValue + "," + mtrlLevB;
				}

				//再验证C类物料
				if (1 == waveRefType && BsUtils.includeElement(wmsp0009, new Object[] { 1 })) {
					allowValue = allowValue + "," + mtrlLevC;
				} else if (2 == waveRefType && BsUtils.includeElement(wmsp0009, new Object[] { 2 })) {
					allowValue = allowValue + "," + mtrlLevC;
				} else if (6 == waveRefType && BsUtils.includeElement(wmsp0009, new Object[] { 3 })) {
					allowValue = allowValue + "," + mtrlLevC;
				} else if (7 == waveRefType && BsUtils.includeElement(wmsp0009, new Object[] { 4 })) {
					allowValue = allowValue + "," + mtrlLevC;
				} else {
					notAllowValue = notAllowValue + "," + mtrlLevC;
				}

			} else {
				//先验证A类物料
				if (1 == waveRefType && BsUtils.includeElement(wmsp0007, new Object[] { 2 })) {
					allowValue = allowValue + "," + mtrlLevA;
				} else if (7 == waveRefType && BsUtils.includeElement(wmsp0007, new Object[] { 4 })) {
					allowValue = allowValue + "," + mtrlLevA;
				} else if (9 == waveRefType && BsUtils.includeElement(wmsp0007, new Object[] { 3 })) {
					allowValue = allowValue + "," + mtrlLevA;
				} else if (10 == waveRefType && BsUtils.includeElement(wmsp0007, new Object[] { 1 })) {
					allowValue = allowValue + "," + mtrlLevA;
				} else {
					notAllowValue = notAllowValue + "," + mtrlLevA;
				}

				//再验证B类物料
				if (1 == waveRefType && BsUtils.includeElement(wmsp0008, new Object[] { 2 })) {
					allowValue = allowValue + "," + mtrlLevB;
				} else if (7 == waveRefType && BsUtils.includeElement(wmsp0008, new Object[] { 4 })) {
					allowValue = allowValue + "," + mtrlLevB;
				} else if (9 == waveRefType && BsUtils.includeElement(wmsp0008, new Object[] { 3 })) {
					allowValue = allowValue + "," + mtrlLevB;
				} else if (10 == waveRefType && BsUtils.includeElement(wmsp0008, new Object[] { 1 })) {
					allowValue = allowValue + "," + mtrlLevB;
				} else {
					notAllowValue = notAllowValue + "," + mtrlLevB;
				}

				//再验证C类物料
				if (1 == waveRefType && BsUtils.includeElement(wmsp0009, new Object[] { 2 })) {
					allowValue = allowValue + "," + mtrlLevC;
				} else if (7 == waveRefType && BsUtils.includeElement(wmsp0009, new Object[] { 4 })) {
					allowValue = allowValue + "," + mtrlLevC;
				} else if (9 == waveRefType && BsUtils.includeElement(wmsp0009, new Object[] { 3 })) {
					allowValue = allowValue + "," + mtrlLevC;
				} else if (10 == waveRefType && BsUtils.includeElement(wmsp0009, new Object[] { 1 })) {
					allowValue = allowValue + "," + mtrlLevC;
				} else {
					notAllowValue = notAllowValue + "," + mtrlLevC;
				}

			}

			//去掉首个','
			if (allowValue.length() > 0) {
				allowValue = allowValue.substring(1);
			}
			//去掉首个','
			if (notAllowValue.length() > 0) {
				notAllowValue = notAllowValue.substring(1);
			}

		} else if (moOmtrlType == 1) {//所有物料等级都不允许超范围
			allowValue = "";
			notAllowValue = mtrlLevA + "," + mtrlLevB + "," + mtrlLevC;
		} else if (moOmtrlType == 2) {
			// Type 2 allows only level 1; type 3 allows levels 2 and 3.
			allowValue = mtrlLevA;
			notAllowValue = mtrlLevB + "," + mtrlLevC;
		} else if (moOmtrlType == 3) {
			allowValue = mtrlLevB + "," + mtrlLevC;
			notAllowValue = mtrlLevA;
		} else if (moOmtrlType == 4) {//所有物料等级都允许超范围
			allowValue = mtrlLevA + "," + mtrlLevB + "," + mtrlLevC;
			notAllowValue = "";
		}

		// For example with no phase_code, wave type 1, wmsp0007 and wmsp0009 containing 1 and
		// wmsp0008 not: allow is "1,3" and notAllow is "2".
		result.setString(allowKey, allowValue);
		result.setString(notAllowKey, notAllowValue);
		return result;
	}

	/**
	 * 按生产工单写入接收队列<br>
	 * 
	 * @param params: org_code,main_code,opt_src_type,evt_code,trx_type,mo_code,lpn_id,lpn_qty,可选is_save_vm_qty,ref_trx_code
	 */
	@MasterTransactional
	public void saveRcvByMo(DataRow params) {
		// Case-sensitive row with is_wrqueue 'y' and trx_type WMS0003 as defaults; a non-blank
		// trx_type in params overrides the latter.
		DataRow queueParams = CaseSensitiveDataRowImpl.create();
		queueParams.setString("is_wrqueue", "y");
		queueParams.setString("trx_type", "WMS0003");
		BsUtils.copyNotBlankValue(params, queueParams, new String[] { "org_code", "main_code", "opt_src_type", "evt_code",
				"trx_type", "mo_code", "lpn_id", "is_save_vm_qty", "ref_trx_code" });
		// out_qty takes the caller's lpn_qty.
		queueParams.setNumeric("out_qty", params.getNumeric("lpn_qty"));

		DataRow bsMoRow = checkHelper.checkData("bs_mo", params, 1L);
		DataRow lpnStockRow = checkHelper.checkData("bs_lpn_stock", params, 1L);

		String isWriteVmAndOver = "y";

		// mo_type为1或2且条码物料为工单主产品时不写入
		if ((1 == bsMoRow.getInt("mo_type")
				|| 2 == bsMoRow.getInt("mo_type"))
				&& lpnStockRow.getString("mtrl_code").equals(bsMoRow.getString("prod_code"))) {
			isWriteVmAndOver = "n";
		}

		// Any non-empty is_save_vm_qty also sets is_write_vm_and_over to 'n'.
		if (params.existsAndNotEmpty("is_save_vm_qty")) {
			isWriteVmAndOver = "n";
		}

		queueParams.setString("is_write_vm_and_over", isWriteVmAndOver);

		params.setString("mo_grp", bsMoRow.getString("mo_grp"));
		// The queue and virtual-stock work runs in WmsMoQueueAndVmStoreService within this
		// transaction.
		wmsMoQueueAndVmStoreService.updateMoQueueAndVmStoreTran(queueParams);
	}

	/** 
	 * 维护条码对应消耗点的备料结束标识<br>
	 * @param  bsMnLpnRow: org_code,mn_code,mtrl_code,wp_code,dev_code,sub_code,pos_code,可选wu_code
	 * @return String: SMT返回pos_fbl_cmp，MES返回wp_fbl_cmp，其余返回null
	 */
	@MasterTransactional
	public String updateBsMoMtrllocForFblCmp(DataRow bsMnLpnRow) {
		// checkParams copies the barcode row and maps mn_code to mo_code for the bs_mo and
		// location lookups.
		DataRow checkParams = DataRowImpl.create();
		checkParams.addAll(bsMnLpnRow);
		checkParams.setString("mo_code", bsMnLpnRow.getString("mn_code"));
		DataRow bsMoRow = checkHelper.checkData("bs_mo", checkParams, 1L);

		DataRow moMtrllocRow = getMoMtrllocData(checkParams);
		// A barcode with no matching location returns null and changes nothing.
		if (moMtrllocRow == null) {
			return null;
		}
		DataRow bsPhaseRow = checkHelper.checkData("bs_phase", bsMoRow, 1L);
		// Phase type 2 returns the SMT position flag; phase type 1 fills wu_code ('-' when absent)
		// and returns wp_fbl_cmp from the MES routine; other phases return null.
		if (2 == bsPhaseRow.getInt("phase_type")) {
			return updateBsMoMtrllocForFblCmpSmt(moMtrllocRow, bsMoRow).getString("pos_fbl_cmp");
		} else if (1 == bsPhaseRow.getInt("phase_type")) {
			moMtrllocRow.setString("wu_code", DataRowUtils.getStringOrDef(bsMnLpnRow, "wu_code", "-"));
			return updateBsMoMtrllocForFblCmpMes(moMtrllocRow, bsMoRow).getString("wp_fbl_cmp");
		} else {
			return null;
		}
	}

	/** 
	 * SMT类工单维护BS_MO_MTRLLOC上对应消耗点的备料结束标识<br>
	 * @param  moMtrllocRow
	 * @param  bsMoRow
	 * @return DataRow:pos_fbl_cmp,pos_fbl_cmp_old
	 */
	@MasterTransactional
	public DataRow updateBsMoMtrllocForFblCmpSmt(DataRow moMtrllocRow, DataRow bsMoRow) {

		// Both flags start at 'n'; an order in mo_stat 4 reports 'y' for both and changes no
		// location.
		DataRow result = DataRowImpl.create();
		result.setString("pos_fbl_cmp", "n");
		result.setString("pos_fbl_cmp_old", "n");

		if (4 == bsMoRow.getInt("mo_stat")) {
			result.setString("pos_fbl_cmp", "y");
			result.setString("pos_fbl_cmp_old", "y");
			return result;
		}

		DataRow checkParams = DataRowImpl.create();
		// checkParams keys the picked-quantity and need queries by order, phase, main material and
		// location.
		BsUtils.copyNotBlankValue(bsMoRow, checkParams, new String[] { "org_code", "mo_code", "phase_code" });
		BsUtils.copyNotBlankValue(moMtrllocRow, checkParams,
				new String[] { "main_code", "wp_code", "dev_code", "sub_code", "pos_code" });

		// 获取当前位置的备料数量及备料标识，并计算位置需用数量
		getPosOutQtyForSmt(checkParams, moMtrllocRow);
		// Returns every location sharing the main material and writes loc_mn_qty and
		// loc_mn_qty_old for this location into checkParams.
		DataTable mtrllocDataTable = getPosMnMtrlQty(checkParams, moMtrllocRow);

		BigDecimal locMnQty = checkParams.getNumeric("loc_mn_qty");
		BigDecimal locMnQtyOld = checkParams.getNumeric("loc_mn_qty_old");
		BigDecimal posBlQty = checkParams.getNumeric("pos_bl_qty");
		// pos_fbl_cmp_old compares picks with the old need, a share of the full pos_mn_qty; 30
		// picked against an old share of 25 gives 'y'.
		if (NumberUtils.greaterEqual(posBlQty, locMnQtyOld)) {
			result.setString("pos_fbl_cmp_old", "y");
		}
		// During input or stop (mo_stat 2 or 5), a barcode in state 1, 2, 3, 4 or 6 at this
		// location counts as finished under both rules.
		if ((2 == bsMoRow.getInt("mo_stat") || 5 == bsMoRow.getInt("mo_stat")) && 1 == checkParams.getInt("mo_mp_stat")) {
			result.setString("pos_fbl_cmp_old", "y");
		}

		// The current rule uses the capped need loc_mn_qty; 4 picked against a need of 4 passes.
		boolean isLocSuccess = NumberUtils.greaterEqual(posBlQty, locMnQty);
		if (!isLocSuccess && 1 == checkParams.getInt("mo_mp_stat")
				&& (2 == bsMoRow.getInt("mo_stat") || 5 == bsMoRow.getInt("mo_stat"))) {
			isLocSuccess = true;
		}
		if (isLocSuccess) {
			// 将同一位置（托盘按工序+设备）的消耗点置为备料结束
			String posKey = getSmtGroupKey(moMtrllocRow, new String[] { "wp_code", "dev_code", "sub_code", "pos_code" });

			// Only rows still 'n' are written, each by mtrlloc_id with the previous value as
			// old_fbl_cmp.
			mtrllocDataTable.forEach((mtrllocRow) -> {
				String key = getSmtGroupKey(mtrllocRow, new String[] { "wp_code", "dev_code", "sub_code", "pos_code" });
				if (key.equals(posKey)) {
					if ("n".equals(mtrllocRow.getString("fbl_cmp"))) {
						DataRow updRow = DataRowImpl.create();
						updRow.setObject("old_mtrlloc_id", mtrllocRow.getObject("mtrlloc_id"));
						updRow.setObject("old_fbl_cmp", "n");
						updRow.setString("fbl_cmp", "y");
						masterDaoHelper.updateTable("bs_mo_mtrlloc", updRow);
					}
				}
			});
			result.setString("pos_fbl_cmp", "y");
		} else {
			// 不满足且当前消耗点已标记为备料结束时，取消同一位置的备料结束标识
			if (("y".equals(moMtrllocRow.getString("fbl_cmp")))) {
				String posKey = getSmtGroupKey(moMtrllocRow, new String[] { "wp_code", "dev_code", "sub_code", "pos_code" });

				mtrllocDataTable.forEach((mtrllocRow) -> {
					String key = getSmtGroupKey(mtrllocRow, new String[] { "wp_code", "dev_code", "sub_code", "pos_code" });
					if (key.equals(posKey)) {
						if ("y".equals(mtrllocRow.getString("fbl_cmp"))) {
							DataRow updRow = DataRowImpl.create();
							updRow.setObject("old_mtrlloc_id", mtrllocRow.getObject("mtrlloc_id"));
							updRow.setObject("old_fbl_cmp", "y");
							updRow.setString("fbl_cmp", "n");
							masterDaoHelper.updateTable("bs_mo_mtrlloc", updRow);
						}
					}
				});
			}
		}

		return result;
	}

	/**
	 * SMT类获取当前位置（托盘按工序+设备）的备料数量pos_bl_qty及备料标识mo_mp_stat，写入checkParams<br>
	 * @param checkParams
	 * @param moMtrllocRow
	 */
	private void getPosOutQtyForSmt(DataRow checkParams, DataRow moMtrllocRow) {
		StringBuilder query = new StringBuilder();
		// mo_mp_stat here is 1 when any barcode at the location is in lpn_mp_stat 1, 2, 3, 4 or 6.
		query.append("select sum(lpn_init_qty-bk_qty) pos_bl_qty\n");
		query.append(
				",max(case when lpn_mp_stat in (1,2,3,4,6) then 1 else 0 end) mo_mp_stat\n");
		query.append("from bs_mn_lpn\n");
		query.append("where org_code=:org_code\n");
		query.append("and mn_code=:mo_code\n");
		query.append("and main_code=:main_code\n");
		query.append("and wp_code =:wp_code\n");
		query.append("and dev_code=:dev_code\n");
		// Trays (pos_type 2) sum over the whole process and device; other locations over their own
		// sub_code and pos_code.
		if (2 != moMtrllocRow.getInt("pos_type")) {
			query.append("and sub_code=:sub_code and pos_code=:pos_code\n");
		}
		DataRow outQtyRow = masterDaoHelper.selectOne(query.toString(), checkParams);
		// No row or a null sum sets both values to zero, so later comparisons get numbers.
		if ((outQtyRow == null) || outQtyRow.notExistsOrIsNull("pos_bl_qty")) {
			checkParams.setNumeric("pos_bl_qty", BigDecimal.ZERO);
			checkParams.setInt("mo_mp_stat", 0);
		} else {
			checkParams.addAll(outQtyRow);
		}
	}

	/**
	 * 获取使用当前主料的消耗点，并计算当前位置的需用数量<br>
	 * @param checkParams
	 * @param moMtrllocRow
	 * @return DataTable: 使用checkParams中main_code主料的消耗点数据；checkParams写入loc_mn_qty,loc_mn_qty_old
	 */
	private DataTable getPosMnMtrlQty(DataRow checkParams, DataRow moMtrllocRow) {
		// pos_mn_qty must be in checkParams before allotMnMtrlQtyToLoc reads it.
		getMainMnMtrlQty(checkParams);

		DataTable mtrllocDataTable = getMainMoMtrllocData(moMtrllocRow);
		allotMnMtrlQtyToLoc(checkParams, mtrllocDataTable, moMtrllocRow);

		return mtrllocDataTable;
	}

	/**
	 * 获取当前主料的需求数量，写入checkParams的pos_mn_qty<br>
	 * @param  checkParams
	 */
	private void getMainMnMtrlQty(DataRow checkParams) {
		StringBuilder query = new StringBuilder();
		// pos_mn_qty is the order's total tn_qty for the main material; a missing row or null sum
		// becomes zero.
		query.append("select sum(tn_qty) pos_mn_qty\n");
		query.append("from bs_mn_mtrl\n");
		query.append("where org_code=:org_code and mn_code=:mo_code and main_code=:main_code\n");

		DataRow mnQtyRow = masterDaoHelper.selectOne(query.toString(), checkParams);
		if ((mnQtyRow == null) || mnQtyRow.notExistsOrIsNull("pos_mn_qty")) {
			checkParams.setNumeric("pos_mn_qty", BigDecimal.ZERO);
		} else {
			checkParams.addAll(mnQtyRow);
		}
	}

	/** 
	 * 获取主料相同的BS_MO_MTRLLOC数据<br>
	 * @param  moMtrllocRow: org_code,mo_code,main_code
	 * @return DataTable:
	 */
	private DataTable getMainMoMtrllocData(DataRow moMtrllocRow) {

		StringBuilder query = new StringBuilder();
		// Takes org_code, mo_code and main_code from the location row; the row order decides which
		// position is met first during allocation.
		query.append("select mtrlloc_id,org_code,mo_code,mtrl_code,main_code,is_main,dosage,sku_code \n");
		query.append(",wp_code,dev_code,sub_code,pos_code,pos_type,fbl_cmp\n");
		query.append("from bs_mo_mtrlloc\n");
		query.append("where org_code=:org_code and mo_code =:mo_code and main_code=:main_code\n");
		query.append("order by bs_mo_mtrlloc.mo_code ,bs_mo_mtrlloc.wp_code ,bs_mo_mtrlloc.main_code ,bs_mo_mtrlloc.dev_code\n");
		return masterDaoHelper.select(query.toString(), moMtrllocRow);
	}

	/**
	 * 将主料的需求数量按用量比例分配到各位置<br>
	 * 需求数量=min(标准产能*wmsp0014*用量/60, pos_mn_qty)，旧需求数量=pos_mn_qty；
	 * 当前位置的分配结果写入checkParams的loc_mn_qty,loc_mn_qty_old
	 * 
	 * @param checkParams
	 * @param mtrllocDataTable
	 * @param moMtrllocRow
	 */
	private void allotMnMtrlQtyToLoc(DataRow checkParams, DataTable mtrllocDataTable, DataRow moMtrllocRow) {

		// dosage in checkParams is the main material's dosage, used for the capacity cap.
		getMainDosage(checkParams);

		BigDecimal wmsp0014 = wmsStrategyService.getPhasePrmFirstMpTimesStrategy(checkParams, null, null);
		// bs_mo_sched must exist; a std_cy of 0 or less raises wms.msg.0897.
		DataRow bsMoSchedRow = checkHelper.checkData("bs_mo_sched", checkParams, 1L);
		BigDecimal stdCy = bsMoSchedRow.getNumeric("std_cy");
		if (NumberUtils.lessEqual(stdCy, BigDecimal.ZERO)) {
			throw new BusinessException(messageHelper.getAsFormat("wms.msg.0897",
					new Object[] { moMtrllocRow.getString("mo_code") }));
		}

		// The cap is std_cy × wmsp0014 × dosage / 60: std_cy 120, wmsp0014 2 and dosage 1 give 4,
		// so with pos_mn_qty 500 the new need is 4 while the old need stays 500.
		BigDecimal stdCyQty = NumberUtils.divide(
				NumberUtils.multiply(NumberUtils.multiply(stdCy, wmsp0014), checkParams.getNumeric("dosage")), 60);
		BigDecimal posMnQty = checkParams.getNumeric("pos_mn_qty");

		BigDecimal finalMnQty = stdCyQty.min(posMnQty);
		BigDecimal finalMnQtyOld = posMnQty;

		// 汇总各位置及总的主料用量
		DataRow locRow = CaseSensitiveDataRowImpl.create();
		// Only is_main rows count; a non-positive dosage is raised to 1 on the row itself, so the
		// second pass sees the same value.
		mtrllocDataTable.stream().forEach((row) -> {
			if ("y".equals(row.getString("is_main"))) {
				//若dosage用量配置<=0则默认为1
				if (NumberUtils.lessEqual(row.getNumeric("dosage"), BigDecimal.ZERO)) {
					row.setNumeric("dosage", BigDecimal.ONE);
				}
				String key = getSmtGroupKey(row, new String[] { "wp_code", "dev_code", "sub_code", "pos_code" });
				// Rows sharing a position key add up, so one position may hold several dosages.
				locRow.setNumeric(key, getNumberOrDefaultZero(locRow, key).add(row.getNumeric("dosage")));
				locRow.setNumeric("total_dosage",
						getNumberOrDefaultZero(locRow, "total_dosage").add(row.getNumeric("dosage")));
			}
		});

		// 按用量比例分配，最后一个位置取剩余数量
		mtrllocDataTable.stream().forEach((row) -> {
			if ("y".equals(row.getString("is_main"))) {
				String key = getSmtGroupKey(row, new String[] { "wp_code", "dev_code", "sub_code", "pos_code" });
				String usedKey = "used_" + key;
				String allotQtyKey = "allot_qty";
				String allotQtyKeyOld = "allot_qty_old";
				// The used_ marker makes each position allocate once even when several rows share
				// its key.
				if (locRow.notExists(usedKey)) {
					BigDecimal curDosage = getNumberOrDefaultZero(locRow, key);
					BigDecimal usedDosage = getNumberOrDefaultZero(locRow, usedKey);
					BigDecimal totalDosage = getNumberOrDefaultZero(locRow, "total_dosage");
					BigDecimal allotQty = getNumberOrDefaultZero(locRow, allotQtyKey);
					BigDecimal allotQtyOld = getNumberOrDefaultZero(locRow, allotQtyKeyOld);
					BigDecimal curAllotQty = BigDecimal.ZERO;
					BigDecimal curAllotQtyOld = BigDecimal.ZERO;
					// 此位置用量加上已使用的用量等于总用量
					if (NumberUtils.equal(totalDosage, curDosage.add(usedDosage))) {
						curAllotQty = finalMnQty.subtract(allotQty);
						curAllotQtyOld = finalMnQtyOld.subtract(allotQtyOld);
					} else {
						curAllotQty = NumberUtils.divide(NumberUtils.multiply(finalMnQty, curDosage), totalDosage, 0,
								RoundingMode.DOWN);
						curAllotQtyOld = NumberUtils.divide(
								NumberUtils.multiply(finalMnQtyOld, curDosage),
								totalDosage, 0, RoundingMode.DOWN);
					}
					//每个位置至少分配1
					curAllotQty = curAllotQty.max(BigDecimal.ONE);
					curAllotQtyOld = curAllotQtyOld.max(BigDecimal.ONE);

					locRow.setNumeric(usedKey, getNumberOrDefaultZero(locRow, usedKey).add(curDosage));
					locRow.setNumeric(allotQtyKey, getNumberOrDefaultZero(locRow, allotQtyKey).add(curAllotQty));
					locRow.setNumeric(allotQtyKeyOld, getNumberOrDefaultZero(locRow, allotQtyKeyOld).add(curAllotQtyOld));
					// Only the location passed in gets its shares copied into checkParams; if its
					// key has no is_main row these stay unset.
					if (key.equals(getSmtGroupKey(moMtrllocRow, new String[] { "wp_code", "dev_code", "sub_code", "pos_code" }))) {
						checkParams.setNumeric("loc_mn_qty", curAllotQty);
						checkParams.setNumeric("loc_mn_qty_old", curAllotQtyOld);
					}
				}
			}
		});
	}

	/**
	 * 获取当前主料的用量，写入checkParams的dosage，查不到时为1<br>
	 * @param checkParams: org_code,mo_code,main_code
	 */
	private void getMainDosage(DataRow checkParams) {
		StringBuilder query = new StringBuilder();
		query.append("select dosage\n");
		query.append("from bs_mn_mtrl\n");
		query.append("where org_code=:org_code and mn_code=:mo_code and main_code=:main_code and is_main='y'\n");
		DataRow dosageRow = masterDaoHelper.selectOne(query.toString(), checkParams);
		if ((dosageRow == null) || dosageRow.notExistsOrIsNull("dosage")) {
			checkParams.setNumeric("dosage", BigDecimal.ONE);
		} else {
			checkParams.addAll(dosageRow);
		}
	}

	/**
	 * 获取分组键：托盘时去除sub_code和pos_code，否则按原有键<br>
	 * 
	 * @param row
	 * @param keys
	 * @return String
	 */
	private String getSmtGroupKey(DataRow row, String[] keys) {
		// For a tray row sub_code and pos_code are dropped, so keys wp, dev, sub, pos become wp,
		// dev and all tray locations of one process and device share a key.
		if (this.isTheTray(row)) {
			List<String> list = new ArrayList<>();
			for (String key : keys) {
				if (!"sub_code".equals(key) && !"pos_code".equals(key)) {
					list.add(key);
				}
			}
			return this.getKey(row, list.toArray(new String[list.size()]));
		} else {
			return this.getKey(row, keys);
		}

	}

	private String getKey(DataRow row, String[] keys) {
		return this.getKey(row, keys, "");
	}

	/**
	 * The prefix keeps different value kinds apart inside one DataRow, such as 'loc_mn_qty' and
	 * 'loc_mn_qty_old' in front of the same location key.
	 */
	private String getKey(DataRow row, String[] keys, String prefix) {
		return prefix + BsUtils.getKey(row, keys);
	}

	/**
	 * 判断当前的点是否为托盘<br>
	 * @param row
	 * @return boolean
	 */
	private boolean isTheTray(DataRow row) {
		if (2 == row.getInt("pos_type")) {
			return true;
		}
		return false;
	}

	/**
	 * 获取指定消耗点的BS_MO_MTRLLOC数据<br>
	 * @param checkParams: org_code,mo_code,mtrl_code,wp_code,dev_code,sub_code,pos_code
	 * @return DataRow
	 */
	public DataRow getMoMtrllocData(DataRow checkParams) {
		// All seven keys are checked with level 5 before the single-row lookup;
		// updateBsMoMtrllocForFblCmp checks the result for null.
		checkHelper.checkParams(checkParams,
				new String[] { "org_code", "mo_code", "mtrl_code", "wp_code", "dev_code", "sub_code", "pos_code" }, 5L);

		StringBuilder query = new StringBuilder();
		query.append("select mtrlloc_id,org_code,mo_code,mtrl_code,main_code,is_main,dosage,sku_code \n");
		query.append(",wp_code,dev_code,sub_code,pos_code,pos_type,fbl_cmp\n");
		query.append("from bs_mo_mtrlloc\n");
		query.append("where org_code=:org_code and mo_code =:mo_code\n");
		query.append(
				"and wp_code=:wp_code and dev_code=:dev_code and sub_code=:sub_code and pos_code=:pos_code and mtrl_code=:mtrl_code\n");
		return masterDaoHelper.selectOne(query.toString(), checkParams);
	}

	/** 
	 * MES类工单维护BS_MO_MTRLLOC上对应消耗点的备料结束标识<br>
	 * @param  moMtrllocRow
	 * @param  bsMoRow
	 * @return DataRow: wu_fbl_cmp,wu_fbl_cmp_old,wp_fbl_cmp,wp_fbl_cmp_old
	 */
	@MasterTransactional
	public DataRow updateBsMoMtrllocForFblCmpMes(DataRow moMtrllocRow, DataRow bsMoRow) {

		// Only the workstation flags start at 'n'; the process flags are set on each path. mo_stat
		// 4 reports all four as 'y' without touching locations.
		DataRow result = DataRowImpl.create();
		result.setString("wu_fbl_cmp", "n");
		result.setString("wu_fbl_cmp_old", "n");

		if (4 == bsMoRow.getInt("mo_stat")) {
			result.setString("wp_fbl_cmp", "y");
			result.setString("wu_fbl_cmp", "y");
			result.setString("wp_fbl_cmp_old", "y");
			result.setString("wu_fbl_cmp_old", "y");
			return result;
		}
		DataRow checkParams = DataRowImpl.create();
		BsUtils.copyNotBlankValue(bsMoRow, checkParams, new String[] { "org_code", "mo_code", "phase_code" });
		// wu_code comes from the location row; copyNotBlankValue leaves a blank workstation out of
		// checkParams.
		BsUtils.copyNotBlankValue(moMtrllocRow, checkParams,
				new String[] { "main_code", "wp_code", "dev_code", "wu_code" });

		// getPosOutQtyForMes fills per process+workstation picks and states plus wp_total_bl_qty;
		// getPosMnMtrlQtyMes then fills per-workstation needs under loc_mn_qty and loc_mn_qty_old
		// keys.
		getPosOutQtyForMes(checkParams, moMtrllocRow);
		DataTable mtrllocDataTable = getPosMnMtrlQtyMes(checkParams, moMtrllocRow);

		boolean isLocSuccess = false;

		// Nothing picked on the whole process and device means not finished.
		if (NumberUtils.equal(checkParams.getNumeric("wp_total_bl_qty"), BigDecimal.ZERO)) {
			isLocSuccess = false;
			result.setString("wp_fbl_cmp", "n");
			result.setString("wp_fbl_cmp_old", "n");
		} else {
			// Every location with the same order, device, process and main material is checked,
			// not just the current one.
			String curLocWpKey = getKey(moMtrllocRow, new String[] { "mo_code", "dev_code", "wp_code", "main_code" });
			mtrllocDataTable.forEach((mtrllocRow) -> {
				if (StringUtils.equals(curLocWpKey,
						getKey(mtrllocRow, new String[] { "mo_code", "dev_code", "wp_code", "main_code" }))) {
					String firstLocMainMnQtyKey = getKey(mtrllocRow,
							new String[] { "mo_code", "dev_code", "wp_code", "wu_code", "main_code" }, "loc_mn_qty");
					String firstLocMainMnQtyKeyOld = getKey(mtrllocRow,
							new String[] { "mo_code", "dev_code", "wp_code", "wu_code", "main_code" }, "loc_mn_qty_old");

					// A workstation without a need key reads 0, and one without picks reads 0, so
					// 0 ≥ 0 passes.
					BigDecimal locMnQty = getNumberOrDefaultZero(checkParams, firstLocMainMnQtyKey);
					BigDecimal locMnQtyOld = getNumberOrDefaultZero(checkParams, firstLocMainMnQtyKeyOld);
					BigDecimal locOutQty = getNumberOrDefaultZero(checkParams,
							getKey(mtrllocRow, new String[] { "wp_code", "wu_code" }, "pos_bl_qty")); //已备料量

					// Against the old need a shortfall marks the process unfinished unless the
					// workstation has a barcode in state 1, 2, 3, 4 or 6 while the order is in
					// mo_stat 2 or 5; wu_fbl_cmp_old is set only on a wu_code match.
					if (NumberUtils.greaterEqual(locOutQty, locMnQtyOld)) {
						if (StringUtils.equals(mtrllocRow.getString("wu_code"), moMtrllocRow.getString("wu_code"))) {
							result.setString("wu_fbl_cmp_old", "y");
						}
					} else {
						int curMoMpStat = DataRowUtils.getIntOrDef(checkParams,
								getKey(mtrllocRow, new String[] { "wp_code", "wu_code" }, "mo_mp_stat"), 0);
						boolean hasWuSuccess = 1 == curMoMpStat
								&& (2 == bsMoRow.getInt("mo_stat") || 5 == bsMoRow.getInt("mo_stat"));
						if (!hasWuSuccess) {
							checkParams.setString("has_wu_not_success_old", "y");
						}
					}
					// Same test against the new need feeds wu_fbl_cmp and isLocSuccess; needs of 6
					// and 4 on two workstations with 6 and 3 picked leave the second short, so the
					// group is not finished.
					if (NumberUtils.greaterEqual(locOutQty, locMnQty)) {
						if (StringUtils.equals(mtrllocRow.getString("wu_code"), moMtrllocRow.getString("wu_code"))) {
							result.setString("wu_fbl_cmp", "y");
						}
					} else {
						int curMoMpStat = DataRowUtils.getIntOrDef(checkParams,
								getKey(mtrllocRow, new String[] { "wp_code", "wu_code" }, "mo_mp_stat"), 0);
						boolean hasWuSuccess = 1 == curMoMpStat
								&& (2 == bsMoRow.getInt("mo_stat") || 5 == bsMoRow.getInt("mo_stat"));
						if (!hasWuSuccess) {
							checkParams.setString("has_wu_not_success", "y");
						}
					}
				}
			});
			// The has_wu_not_success markers live in this call's checkParams, so they do not carry
			// over to other locations.
			isLocSuccess = !checkParams.exists("has_wu_not_success");
			result.setString("wp_fbl_cmp_old", checkParams.exists("has_wu_not_success_old") ? "n" : "y");
		}

		// updExistsRow records mtrlloc_id values already written, so rows repeated by the
		// workstation join are updated once.
		DataRow updExistsRow = CaseSensitiveDataRowImpl.create();
		if (isLocSuccess) {
			// 将同一工序+设备+主料的消耗点置为备料结束
			String posKey = getSmtGroupKey(moMtrllocRow, new String[] { "wp_code", "dev_code", "main_code" });
			mtrllocDataTable.forEach((mtrllocRow) -> {
				//已更新过的消耗点跳过
				if (updExistsRow.exists(mtrllocRow.getString("mtrlloc_id"))) {
					return;
				}
				String key = getSmtGroupKey(mtrllocRow, new String[] { "wp_code", "dev_code", "main_code" });
				if (key.equals(posKey)) {
					if ("n".equals(mtrllocRow.getString("fbl_cmp"))) {
						DataRow updRow = DataRowImpl.create();
						updRow.setObject("old_mtrlloc_id", mtrllocRow.getObject("mtrlloc_id"));
						updRow.setObject("old_fbl_cmp", "n");
						updRow.setString("fbl_cmp", "y");
						masterDaoHelper.updateTable("bs_mo_mtrlloc", updRow);
						updExistsRow.setString(mtrllocRow.getString("mtrlloc_id"), "y");
					}
				}
			});

			result.setString("wp_fbl_cmp", "y");
		} else {
			// 取消同一工序+设备+主料的消耗点的备料结束标识
			String posKey = getSmtGroupKey(moMtrllocRow, new String[] { "wp_code", "dev_code", "main_code" });
			// On failure every 'y' row of the group is set back to 'n', whatever the current row's
			// own flag.
			mtrllocDataTable.forEach((mtrllocRow) -> {
				//已更新过的消耗点跳过
				if (updExistsRow.exists(mtrllocRow.getString("mtrlloc_id"))) {
					return;
				}
				String key = getSmtGroupKey(mtrllocRow, new String[] { "wp_code", "dev_code", "main_code" });
				if (key.equals(posKey)) {
					if ("y".equals(mtrllocRow.getString("fbl_cmp"))) {
						DataRow updRow = DataRowImpl.create();
						updRow.setObject("old_mtrlloc_id", mtrllocRow.getObject("mtrlloc_id"));
						updRow.setObject("old_fbl_cmp", "y");
						updRow.setString("fbl_cmp", "n");
						masterDaoHelper.updateTable("bs_mo_mtrlloc", updRow);
						updExistsRow.setString(mtrllocRow.getString("mtrlloc_id"), "y");
					}
				}
			});
		}
		result.setString("wp_fbl_cmp", "n");//wp_fbl_cmp固定返回n
		return result;
	}

	/** 
	 * MES类获取当前工序设备下各工位的备料数量及备料标识<br>
	 * @param checkParams: org_code,mo_code,main_code,wp_code,dev_code
	 * @param moMtrllocRow
	 * checkParams写入：pos_bl_qty+工序工位、mo_mp_stat+工序工位、wp_total_bl_qty
	 */
	private void getPosOutQtyForMes(DataRow checkParams, DataRow moMtrllocRow) {
		StringBuilder query = new StringBuilder();
		// One row per process and workstation of this device and main material; picks and state
		// are stored under 'pos_bl_qty' and 'mo_mp_stat' prefixes plus the key, and
		// wp_total_bl_qty sums all rows.
		query.append("select wp_code,wu_code,sum(lpn_init_qty-bk_qty) pos_bl_qty\n");
		query.append(
				",max(case when lpn_mp_stat in (1,2,3,4,6) then 1 else 0 end) mo_mp_stat\n");
		query.append("from bs_mn_lpn\n");
		query.append("where org_code=:org_code\n");
		query.append("and mn_code=:mo_code\n");
		query.append("and main_code=:main_code\n");
		query.append("and wp_code =:wp_code\n");
		query.append("and dev_code=:dev_code\n");
		query.append("group by wp_code,wu_code\n");
		DataTable dataTable = masterDaoHelper.select(query.toString(), checkParams);
		// No barcodes: only wp_total_bl_qty 0 is written, which the caller treats as not finished.
		if (dataTable.isEmpty()) {
			checkParams.setNumeric("wp_total_bl_qty", BigDecimal.ZERO);
			return;
		}

		DataRow outQtyRow = CaseSensitiveDataRowImpl.create();
		dataTable.forEach((outRow) -> {
			outQtyRow.setNumeric(getKey(outRow, new String[] { "wp_code", "wu_code" }, "pos_bl_qty"),
					outRow.getNumeric("pos_bl_qty"));
			outQtyRow.setInt(getKey(outRow, new String[] { "wp_code", "wu_code" }, "mo_mp_stat"), outRow.getInt("mo_mp_stat"));
			outQtyRow.setNumeric("wp_total_bl_qty",
					NumberUtils.add(getNumberOrDefaultZero(outQtyRow, "wp_total_bl_qty"), outRow.getNumeric("pos_bl_qty")));
		});

		checkParams.addAll(outQtyRow);
	}

	/** 
	 * MES类获取使用当前主料的消耗点，并计算各工位的需用数量<br>
	 * @param  checkParams
	 * @param  moMtrllocRow
	 * @return DataTable 使用当前主料的消耗点数据
	 */
	private DataTable getPosMnMtrlQtyMes(DataRow checkParams, DataRow moMtrllocRow) {

		// Same order as the SMT helper: pos_mn_qty first, then locations with workstation, then
		// allocation.
		getMainMnMtrlQty(checkParams);

		DataTable mtrllocDataTable = getMainMoMtrllocDataForMes(moMtrllocRow);

		allotMnMtrlQtyToLocForMes(checkParams, mtrllocDataTable, moMtrllocRow);

		return mtrllocDataTable;
	}

	/** 
	 * 获取主料相同的BS_MO_MTRLLOC数据（带工位）<br>
	 * @param  moMtrllocRow: org_code,mo_code,main_code
	 * @return DataTable
	 */
	private DataTable getMainMoMtrllocDataForMes(DataRow moMtrllocRow) {
		StringBuilder query = new StringBuilder();
		// tmp_wu lists uncancelled scheduled workstations; a process with several repeats each
		// location once per workstation, and one without gets a null wu_code.
		query.append("with tmp_wu as (\n");
		query.append("    select distinct b.mo_code,b.wp_code,a.wu_code\n");
		query.append("    from bs_mo_sched_wp a \n");
		query.append("      inner join bs_mo_tpwp b on a.mo_tpwp_id=b.mo_tpwp_id \n");
		query.append("    where a.is_cancel='n' and b.org_code=:org_code and b.mo_code =:mo_code\n");
		query.append(")\n");
		query.append(
				"select bs_mo_mtrlloc.mtrlloc_id ,bs_mo_mtrlloc.org_code ,bs_mo_mtrlloc.mo_code ,bs_mo_mtrlloc.wp_code \n");
		query.append(",bs_mo_mtrlloc.pl_code ,bs_mo_mtrlloc.dev_code ,bs_mo_mtrlloc.sub_code ,bs_mo_mtrlloc.pos_code \n");
		query.append(",bs_mo_mtrlloc.mtrl_code ,bs_mo_mtrlloc.main_code ,bs_mo_mtrlloc.is_main ,bs_mo_mtrlloc.dosage \n");
		query.append(",bs_mo_mtrlloc.sku_code ,bs_mo_mtrlloc.pos_type,bs_mo_mtrlloc.fbl_cmp \n");
		query.append(",tmp_wu.wu_code\n");
		query.append("from bs_mo_mtrlloc\n");
		query.append("left join tmp_wu on bs_mo_mtrlloc.wp_code=tmp_wu.wp_code and bs_mo_mtrlloc.mo_code=tmp_wu.mo_code\n");
		query.append(
				"where bs_mo_mtrlloc.org_code=:org_code and bs_mo_mtrlloc.mo_code =:mo_code and bs_mo_mtrlloc.main_code=:main_code\n");
		// Sorting by process and workstation sets the allocation order and thus which process and
		// workstation receive remainders.
		query.append("order by bs_mo_mtrlloc.mo_code ,bs_mo_mtrlloc.wp_code ,bs_mo_mtrlloc.main_code ,tmp_wu.wu_code\n");
		return masterDaoHelper.select(query.toString(), moMtrllocRow);
	}

	/**
	 * MES类——先按用量比例将主料需求数量分配到工序，再按工位标准产能分配到工位<br>
	 * 各工位结果写入checkParams的loc_mn_qty+键、loc_mn_qty_old+键
	 * @param checkParams
	 * @param mtrllocDataTable
	 * @param moMtrllocRow
	 */
	private void allotMnMtrlQtyToLocForMes(DataRow checkParams, DataTable mtrllocDataTable, DataRow moMtrllocRow) {

		// Loads the main material's dosage for the capacity cap.
		getMainDosage(checkParams);

		BigDecimal wmsp0014 = wmsStrategyService.getPhasePrmFirstMpTimesStrategy(checkParams, null, null);

		// std_cy of the order and of each workstation; a non-positive order std_cy raises
		// wms.msg.0897.
		DataRow stdCyRow = getMoStdCyDataForMes(checkParams, moMtrllocRow);

		// 用量及需求数量都为整数时，分配结果向下取整
		checkParams.setString("is_integer_calc", "y");
		DataRow locRow = CaseSensitiveDataRowImpl.create();
		DataRow existsDosageRow = CaseSensitiveDataRowImpl.create();
		// A non-integer dosage on any row, or a non-integer pos_mn_qty below, switches off
		// flooring of shares.
		mtrllocDataTable.stream().forEach((mtrllocRow) -> {
			if (mtrllocRow.existsAndNotNull("dosage")
					&& NumberUtils.notEqual(mtrllocRow.getNumeric("dosage"), mtrllocRow.getNumeric("dosage").longValue())) {
				checkParams.setString("is_integer_calc", "n");
			}
			if ("y".equals(mtrllocRow.getString("is_main"))) {
				//若dosage用量配置<=0则默认为1
				if (NumberUtils.lessEqual(mtrllocRow.getNumeric("dosage"), BigDecimal.ZERO)) {
					mtrllocRow.setNumeric("dosage", BigDecimal.ONE);
				}
				String moMainDosageKey = getKey(mtrllocRow, new String[] { "mo_code", "main_code" }, "dosage");
				String moMainWpDosageKey = getKey(mtrllocRow, new String[] { "mo_code", "main_code", "wp_code" },
						"dosage");
				// moMainDosageKey sums one dosage per process, so mainDosage is a sum over
				// processes, while the device-level key sums every is_main row.
				if (existsDosageRow.notExists(moMainWpDosageKey)) {//同一工序的用量只累加一次
					addQtyToRow(locRow, moMainDosageKey, mtrllocRow.getNumeric("dosage"));
					existsDosageRow.setString(moMainWpDosageKey, "y");
				}

				String key = getSmtGroupKey(mtrllocRow, new String[] { "mo_code", "main_code", "wp_code", "dev_code" });
				locRow.setNumeric(key, getNumberOrDefaultZero(locRow, key).add(mtrllocRow.getNumeric("dosage")));
			}
		});
		BigDecimal posMnQty = checkParams.getNumeric("pos_mn_qty");
		if (NumberUtils.notEqual(posMnQty, posMnQty.longValue())) {
			checkParams.setString("is_integer_calc", "n");
		}
		boolean isIntegerCalc = "y".equals(checkParams.getString("is_integer_calc"));

		// Cap as in the SMT path but with the order std_cy stored under mo_code: 60 × 1 × 2 / 60 =
		// 2.
		BigDecimal stdCyQty = NumberUtils.divide(NumberUtils.multiply(NumberUtils.multiply(
				stdCyRow.getNumeric(moMtrllocRow.getString("mo_code")), wmsp0014), checkParams.getNumeric("dosage")), 60);

		BigDecimal finalMnQty = stdCyQty.min(posMnQty);
		BigDecimal finalMnQtyOld = posMnQty;
		DataRow allotRow = CaseSensitiveDataRowImpl.create();
		// 各工序分配到的主料数量
		DataRow wpMnQtyRow = CaseSensitiveDataRowImpl.create();
		// First pass: count each process's workstations and sum their std_cy, and split the order
		// need over processes by dosage.
		mtrllocDataTable.stream().forEach((mtrllocRow) -> {
			String locMainMnExistsKey = getKey(mtrllocRow, new String[] { "mo_code", "wp_code", "main_code" }, "exist");

			String wpMnQtyRowKey = getKey(mtrllocRow, new String[] { "mo_code", "wp_code", "main_code" });
			String wpMnQtyRowOldKey = getKey(mtrllocRow, new String[] { "mo_code", "wp_code", "main_code" }, "old");

			String locMainWpMnExistsKey = getKey(mtrllocRow,
					new String[] { "mo_code", "dev_code", "wp_code", "wu_code", "main_code" }, "wpexist");
			// The wpexist marker counts each order+device+process+workstation+main once toward the
			// process's workstation count and std_cy total.
			if (allotRow.notExists(locMainWpMnExistsKey)) {
				allotRow.setString(locMainWpMnExistsKey, "y");
				// 工序下的工位数量及工位标准产能合计
				String wpMnQtyRowWuCodeCountKey = getKey(mtrllocRow, new String[] { "mo_code", "wp_code", "main_code" },
						"count");
				addQtyToRow(wpMnQtyRow, wpMnQtyRowWuCodeCountKey, BigDecimal.ONE);
				String wpMnQtyRowWpCodeStdcyKey = getKey(mtrllocRow, new String[] { "mo_code", "wp_code", "main_code" },
						"stdcy");
				addQtyToRow(wpMnQtyRow, wpMnQtyRowWpCodeStdcyKey, getStdcyForWuCode(mtrllocRow, stdCyRow));

			}

			// The exist marker lets each process take one share of the order need.
			if (allotRow.notExists(locMainMnExistsKey)) {
				allotRow.setString(locMainMnExistsKey, "y");

				BigDecimal moMainQty = finalMnQty;
				BigDecimal moMainOldQty = finalMnQtyOld;
				BigDecimal curDosage = mtrllocRow.getNumeric("dosage");
				String moMainDosageKey = getKey(mtrllocRow, new String[] { "mo_code", "main_code" }, "dosage");
				BigDecimal mainDosage = locRow.getNumeric(moMainDosageKey);
				String moMainQtyKey = getKey(mtrllocRow, new String[] { "mo_code", "main_code" });
				String moMainQtyOldKey = getKey(mtrllocRow, new String[] { "mo_code", "main_code" }, "old");

				BigDecimal allotMoMainMnQty = getNumberOrDefaultZero(allotRow, moMainQtyKey);
				BigDecimal allotMoMainMnOldQty = getNumberOrDefaultZero(allotRow, moMainQtyOldKey);
				BigDecimal allotMoMainDosage = getNumberOrDefaultZero(allotRow, moMainDosageKey);

				BigDecimal subAllotMoMainDosage = NumberUtils.subtract(mainDosage, allotMoMainDosage);
				BigDecimal thisMoWpMnQty = BigDecimal.ZERO;
				BigDecimal thisMoWpMnOldQty = BigDecimal.ZERO;
				// When the dosage not yet allocated is at most this process's dosage it takes the
				// remainder; otherwise need × dosage / total, floored if integer calculation is
				// on. Need 40 over dosages 1 and 3 gives 10, then 40 − 10 = 30.
				if (NumberUtils.lessEqual(subAllotMoMainDosage, curDosage)) {
					// 最后一个工序取剩余数量
					thisMoWpMnQty = NumberUtils.subtract(moMainQty, allotMoMainMnQty);
					thisMoWpMnOldQty = NumberUtils.subtract(moMainOldQty, allotMoMainMnOldQty);
				} else {
					BigDecimal curAllotQty = NumberUtils.divide(NumberUtils.multiply(moMainQty, curDosage), mainDosage);
					thisMoWpMnQty = curAllotQty;
					BigDecimal curAllotOldQty = NumberUtils.divide(NumberUtils.multiply(moMainOldQty, curDosage),
							mainDosage);
					thisMoWpMnOldQty = curAllotOldQty;
					if (isIntegerCalc) {
						thisMoWpMnQty = getIntegerQtyDown(curAllotQty);
						thisMoWpMnOldQty = getIntegerQtyDown(curAllotOldQty);
					}
				}
				wpMnQtyRow.setNumeric(wpMnQtyRowKey, thisMoWpMnQty);
				wpMnQtyRow.setNumeric(wpMnQtyRowOldKey, thisMoWpMnOldQty);

				addQtyToRow(allotRow, moMainQtyKey, thisMoWpMnQty);
				addQtyToRow(allotRow, moMainQtyOldKey, thisMoWpMnOldQty);
				addQtyToRow(allotRow, moMainDosageKey, curDosage);
			}
		});

		// 将工序数量按工位标准产能比例分配到工位，最后一个工位取剩余数量
		DataRow allotWuRow = CaseSensitiveDataRowImpl.create();
		// Second pass: split each process share over its workstations by std_cy.
		mtrllocDataTable.forEach((mtrllocRow) -> {
			String locMainMnExistsKey = getKey(mtrllocRow,
					new String[] { "mo_code", "dev_code", "wp_code", "wu_code", "main_code" }, "exist");
			if (allotWuRow.notExists(locMainMnExistsKey)) {
				allotWuRow.setString(locMainMnExistsKey, "y");

				String wpMnQtyRowKey = getKey(mtrllocRow, new String[] { "mo_code", "wp_code", "main_code" });
				String wpMnQtyRowOldKey = getKey(mtrllocRow, new String[] { "mo_code", "wp_code", "main_code" }, "old");
				BigDecimal wpMnQty = getNumberOrDefaultZero(wpMnQtyRow, wpMnQtyRowKey);
				BigDecimal wpMnOldQty = getNumberOrDefaultZero(wpMnQtyRow, wpMnQtyRowOldKey);

				String wpMnQtyRowWuCodeCountKey = getKey(mtrllocRow, new String[] { "mo_code", "wp_code", "main_code" },
						"count");
				BigDecimal wpWuCodeCount = DataRowUtils.getNumericOrDef(wpMnQtyRow, wpMnQtyRowWuCodeCountKey,
						BigDecimal.ONE);

				// The process share is multiplied by its workstation count and capped by the old
				// share: share 10 with two workstations gives 20, capped at an old share of 15 to
				// 15.
				BigDecimal firstWpTruthMnQty = NumberUtils.multiply(wpMnQty, wpWuCodeCount);
				BigDecimal finalFirstWpTruthMnQty = firstWpTruthMnQty.min(wpMnOldQty);
				BigDecimal finalFirstWpTruthMnQtyOld = wpMnOldQty;

				String wpMnQtyRowWpCodeStdcyKey = getKey(mtrllocRow, new String[] { "mo_code", "wp_code", "main_code" },
						"stdcy");
				BigDecimal wpCodeStdcy = DataRowUtils.getNumericOrDef(wpMnQtyRow, wpMnQtyRowWpCodeStdcyKey,
						BigDecimal.ONE);

				BigDecimal curWuCodeStdcy = getStdcyForWuCode(mtrllocRow, stdCyRow);

				BigDecimal allotWuCodeMnQty = getNumberOrDefaultZero(allotWuRow, wpMnQtyRowKey);
				BigDecimal allotWuCodeMnQtyOld = getNumberOrDefaultZero(allotWuRow, wpMnQtyRowOldKey);
				BigDecimal allotWuCodeCount = getNumberOrDefaultZero(allotWuRow, wpMnQtyRowWuCodeCountKey);

				BigDecimal curAllotQty = BigDecimal.ZERO;
				BigDecimal curAllotQtyOld = BigDecimal.ZERO;
				// The workstation completing the count takes the remainder; others take share ×
				// own std_cy / process std_cy. With 15 and std_cy 60 and 40 the first gets 9 and
				// the second 6.
				if (NumberUtils.equal(wpWuCodeCount, NumberUtils.add(allotWuCodeCount, BigDecimal.ONE))) {
					curAllotQty = NumberUtils.subtract(finalFirstWpTruthMnQty, allotWuCodeMnQty);
					curAllotQtyOld = NumberUtils.subtract(finalFirstWpTruthMnQtyOld, allotWuCodeMnQtyOld);
				} else {
					curAllotQty = NumberUtils.divide(NumberUtils.multiply(finalFirstWpTruthMnQty, curWuCodeStdcy),
							wpCodeStdcy);
					curAllotQtyOld = NumberUtils.divide(NumberUtils.multiply(finalFirstWpTruthMnQtyOld, curWuCodeStdcy),
							wpCodeStdcy);
					if (isIntegerCalc) {
						curAllotQty = getIntegerQtyDown(curAllotQty);
						curAllotQtyOld = getIntegerQtyDown(curAllotQtyOld);
					}
				}
				// Results go both on the row and into checkParams under 'loc_mn_qty' and
				// 'loc_mn_qty_old' plus the order+device+process+workstation+main key that
				// updateBsMoMtrllocForFblCmpMes reads.
				mtrllocRow.setNumeric("loc_mn_qty", curAllotQty);
				mtrllocRow.setNumeric("loc_mn_qty_old", curAllotQtyOld);
				String firstLocMainMnQtyKey = getKey(mtrllocRow,
						new String[] { "mo_code", "dev_code", "wp_code", "wu_code", "main_code" }, "loc_mn_qty");
				String firstLocMainMnQtyKeyOld = getKey(mtrllocRow,
						new String[] { "mo_code", "dev_code", "wp_code", "wu_code", "main_code" }, "loc_mn_qty_old");

				checkParams.setNumeric(firstLocMainMnQtyKey, mtrllocRow.getNumeric("loc_mn_qty"));
				checkParams.setNumeric(firstLocMainMnQtyKeyOld, mtrllocRow.getNumeric("loc_mn_qty_old"));

				addQtyToRow(allotWuRow, wpMnQtyRowWuCodeCountKey, BigDecimal.ONE);
				addQtyToRow(allotWuRow, wpMnQtyRowKey, curAllotQty);
				addQtyToRow(allotWuRow, wpMnQtyRowOldKey, curAllotQtyOld);
			}
		});
	}

	/** 
	 * 获取工单及各工序工位的标准产能<br>
	 * @param  checkParams: org_code,mo_code
	 * @param  moMtrllocRow: mo_code
	 * @return DataRow: 键为mo_code时是工单标准产能，键为mo_code+wp_code+wu_code时是工位标准产能
	 */
	private DataRow getMoStdCyDataForMes(DataRow checkParams, DataRow moMtrllocRow) {
		DataRow stdCyRow = CaseSensitiveDataRowImpl.create();

		DataRow bsMoSchedRow = checkHelper.checkData("bs_mo_sched", checkParams, 1L);
		BigDecimal stdCy = bsMoSchedRow.getNumeric("std_cy");
		if (NumberUtils.lessEqual(stdCy, BigDecimal.ZERO)) {
			throw new BusinessException(messageHelper.getAsFormat("wms.msg.0897",
					new Object[] { moMtrllocRow.getString("mo_code") }));
		}
		// The order std_cy sits under the bare mo_code key; workstation values sit under
		// mo_code+wp_code+wu_code and are skipped when empty.
		stdCyRow.setNumeric(moMtrllocRow.getString("mo_code"), stdCy);

		StringBuilder query = new StringBuilder();
		query.append("select b.mo_code,b.wp_code,a.wu_code,a.std_cy\n");
		query.append("from bs_mo_sched_wp a \n");
		query.append("inner join bs_mo_tpwp b on a.mo_tpwp_id=b.mo_tpwp_id \n");
		query.append("where a.is_cancel='n' and b.org_code=:org_code and b.mo_code =:mo_code\n");
		DataTable wuDataTable = masterDaoHelper.select(query.toString(), checkParams);
		wuDataTable.forEach((wuRow) -> {
			String key = getKey(wuRow, new String[] { "mo_code", "wp_code", "wu_code" });
			if (wuRow.existsAndNotEmpty("std_cy")) {
				stdCyRow.setNumeric(key, wuRow.getNumeric("std_cy"));
			}
		});
		return stdCyRow;
	}

	/** 
	 * 获取消耗点所在工位的标准产能，没有时取工单标准产能<br>
	 * @param  mtrllocRow
	 * @param  stdCyRow
	 * @return BigDecimal: stdcy
	 */
	private BigDecimal getStdcyForWuCode(DataRowImpl mtrllocRow, DataRow stdCyRow) {
		String key = getKey(mtrllocRow, new String[] { "mo_code", "wp_code", "wu_code" });
		// Falls back to the order std_cy when the workstation has none, such as a location whose
		// process has no scheduled workstation.
		if (stdCyRow.existsAndNotEmpty(key)) {
			return stdCyRow.getNumeric(key);
		}
		return getNumberOrDefaultZero(stdCyRow, mtrllocRow.getString("mo_code"));
	}

	/** 
	 * 对key对应的值进行累加<br>
	 * @param  row
	 * @param  key
	 * @param  qty
	 */
	private void addQtyToRow(DataRow row, String key, BigDecimal qty) {
		// A missing key counts as 0 before the addition.
		row.setNumeric(key, NumberUtils.add(getNumberOrDefaultZero(row, key), qty));
	}

	private BigDecimal getIntegerQtyDown(BigDecimal qty) {
		// Truncates toward zero at the scale ColumnDescDef.INT reports; used only when integer
		// calculation is on.
		return qty.setScale(ColumnDescDef.INT.getPrecision(), RoundingMode.DOWN);
	}

	/** 
	 * 清除工单或生产备料计划的虚拟库存数据<br>
	 * @param  params: org_code,mn_code,opt_src_type
	 */
	@MasterTransactional
	public void clearMnVmStockData(DataRow params) {
		checkHelper.checkParams(params, new String[] { "org_code", "mn_code", "opt_src_type" }, 3L);

		DataRow checkParams = DataRowImpl.create();
		// mn_code is tried first as a production order; the null check below covers a missing
		// bs_mo row read with level 0.
		checkParams.addAll(params);
		checkParams.setString("mo_code", params.getString("mn_code"));
		DataRow bsMoRow = checkHelper.checkData("bs_mo", checkParams, 0L);
		if (bsMoRow == null) {
			// Otherwise mn_code must name a wms_mn plan, read by pmn_code with level 1.
			checkParams.remove("mo_code");
			checkParams.setString("pmn_code", params.getString("mn_code"));
			DataRow pmnRow = checkHelper.checkData("wms_mn", checkParams, 1L);
			wmsMoQueueAndVmStoreService.clearMnVmStockDataByPmn(checkParams);
			checkParams.setObject("cur_mn_row", pmnRow);
		} else {
			// For a production order erp_mo and is_complex_mo are passed along to the clearing
			// call.
			checkParams.setString("erp_mo", bsMoRow.getString("erp_mo"));
			checkParams.setString("is_complex_mo", bsMoRow.getString("is_complex_mo"));
			wmsMoQueueAndVmStoreService.clearMnVmStockDataByMo(checkParams);
			checkParams.setObject("cur_mn_row", bsMoRow);
		}
		// Both branches end by clearing the back-receive queue, with the plan or order row as
		// cur_mn_row.
		wmsMoQueueAndVmStoreService.clearBsMnLpnBackRcvQueue(checkParams);
	}

	/**
	 * Used by every summing step so a missing key reads as BigDecimal.ZERO.
	 */
	private static BigDecimal getNumberOrDefaultZero(final DataRow dataRow, final String columnCode) {
		return DataRowUtils.getNumericOrDef(dataRow, columnCode, BigDecimal.ZERO);
	}

}
