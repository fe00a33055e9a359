package com.renvevex.ims.common.service.wms.romanage;

import com.renvevex.ims.bs.service.BsOrgPrmService;
import com.renvevex.ims.bs.service.BsPhasePrmService;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.web.util.CheckHelper;

import java.math.BigDecimal;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Wms策略服务:
 *	组织参数：局部影响
 *	阶段参数：影响阶段，优先于组织参数
 *	对于有 orgCode 或 phaseCode 参数，如果有传入参数就使用传进来的参数，否则从当前datarow对象中获取。
 *	最好的是代码知道有策略，但是不知道参数，传入当前datarow，然后不设置 orgCode和phaseCode参数。
 *	比较精确的是代码知道组织不知道阶段，就设置组织，不设置阶段。
 */
public class WmsStrategyService {
	/**
	 * 在使用过一种策略后，后续的策略就会一直使用该策略，避免同一个函数中多次获取策略的问题
	 */
	private static final String IS_LASTEST_STRATEGY = "is_lastest_strategy";
	/**
	 * Reads organization-level parameters by org code and bsp code; only the three
	 * getBsPrmBaseStartegy* helpers call it.
	 */
	@Autowired
	private BsOrgPrmService bsOrgPrmService;
	/**
	 * Reads phase-level parameters by org code, phase code and parameter code; only the three
	 * getPhasePrmBaseStartegy* helpers call it.
	 */
	@Autowired
	private BsPhasePrmService bsPhasePrmService;
	/**
	 * Reads parameters by org code, RO type code and parameter code; used by
	 * getRoBaseStartegyString and getRoBaseStartegyInt.
	 */
	@Autowired
	private WmsRoTypePrmService wmsRoTypePrmService;
	/**
	 * Used by isPointMtrlNeed, isCalcOverRangeByNnQty and isCalcOverReturnRangeByNnQty to require
	 * org_code in the row before any lookup.
	 */
	@Autowired
	private CheckHelper checkHelper;

	/**
	 * Returns false only when params.existsAndNotEmpty reports the flag column and its string
	 * equals "n" exactly. An absent or empty flag, or any other value such as "N" or "y", gives
	 * true. So by default each lookup goes to the parameter service and overwrites the stored
	 * copy.
	 */
	private boolean isGetLastestStrategy(DataRow params) {
		if (params.existsAndNotEmpty(IS_LASTEST_STRATEGY)
				&& "n".equals(params.getString(IS_LASTEST_STRATEGY))) {
			return false;
		}
		return true;
	}

	/**
	 * Switches the row into reuse mode. From then on, any getter whose key column already exists
	 * returns the stored value without calling a service, even if a different orgCode, phaseCode
	 * or roTypeCode is passed. Keys not yet stored are still fetched and then stored, so call this
	 * after the lookups whose values should be pinned.
	 */
	public void setGetLastestStrategyAttrFalse(DataRow params) {
		params.setString(IS_LASTEST_STRATEGY, "n");
	}

	/**
	 * Returns the row to the default refetch mode. Key columns already stored, such as bsp007,
	 * stay in the row but are overwritten by the next lookup of that key.
	 */
	public void removeGetLastestStrategyAttr(DataRow params) {
		params.remove(IS_LASTEST_STRATEGY);
	}

	// ================ bs base strategy =========================

	private String getBsPrmBaseStartegyString(final DataRow params, String orgCode, final String key,
			String bsPrmCode, boolean notEmpty) {
		// Reuse path, taken only in reuse mode and only when the key column already exists. The
		// orgCode argument is never consulted here. Example: bsp003 was fetched for org A and the
		// flag is then set to "n"; a call with orgCode B still returns A's value.
		if ((!isGetLastestStrategy(params)) && params.exists(key)) {
			return params.getString(key);
		}
		// StringUtils.isBlank treats null, "" and whitespace-only as blank, and any of these falls
		// back to the row's org_code column. A non-blank argument overrides the row.
		if (StringUtils.isBlank(orgCode)) {
			orgCode = params.getString("org_code");
		}
		// notEmpty is forwarded unchanged; what happens when the parameter has no value is decided
		// by BsOrgPrmService.
		String value = bsOrgPrmService.getString(orgCode, bsPrmCode, notEmpty);
		// Storing the value under the key is what makes the reuse path work, and the column stays
		// in the caller's row after the call. Example: with params {org_code: A} and orgCode null,
		// the flag is absent so the value is refetched for org A. It is then stored at bsp003 and
		// returned.
		params.setString(key, value);
		return value;
	}

	/**
	 * Int variant of the organization lookup, with the same reuse, fallback and store steps.
	 */
	private int getBsPrmBaseStartegyInt(final DataRow params, String orgCode, final String key,
			String bsPrmCode, boolean notEmpty) {
		// In reuse mode the cached column is read with getInt, matching the setInt used when it
		// was stored below.
		if ((!isGetLastestStrategy(params)) && params.exists(key)) {
			return params.getInt(key);
		}
		if (StringUtils.isBlank(orgCode)) {
			orgCode = params.getString("org_code");
		}
		// The service returns a primitive int, so this path yields a number rather than null.
		int value = bsOrgPrmService.getInt(orgCode, bsPrmCode, notEmpty);
		params.setInt(key, value);
		return value;
	}

	/**
	 * BigDecimal variant of the organization lookup; values are stored with setNumeric and read
	 * back with getNumeric.
	 */
	private BigDecimal getBsPrmBaseStartegyNumeric(final DataRow params, String orgCode,
			final String key, String bsPrmCode, boolean notEmpty) {
		if ((!isGetLastestStrategy(params)) && params.exists(key)) {
			return params.getNumeric(key);
		}
		if (StringUtils.isBlank(orgCode)) {
			orgCode = params.getString("org_code");
		}
		// Only getBsPrmMaxBackMtrlMultipleStrategy (bsp099) reaches this helper.
		BigDecimal value = bsOrgPrmService.getNumeric(orgCode, bsPrmCode, notEmpty);
		params.setNumeric(key, value);
		return value;
	}

	// ================= bsp 策略=========================

	/**
	 * 生产拆零打印入口格式（n）
	 */
	public String getBsPrmProductLpnPrintTemplateStrategy(DataRow params, String orgCode) {
		// Key and parameter code are the same string, so the value is cached in the row under
		// bsp003. notEmpty is false here, while all int-valued organization getters in this class
		// pass true.
		final String key = "bsp003";
		String bsPrmCode = "bsp003";
		return getBsPrmBaseStartegyString(params, orgCode, key, bsPrmCode, false);
	}

	/**
	 * 拆批跟踪单据方式(n)(0:无1:独立拆批2:列表拆批(无单据))
	 */
	public int getBsPrmSplitPrintTypeStrategy(DataRow params, String orgCode) {
		// Goes through the int helper, so the cached bsp007 column holds an int.
		final String key = "bsp007";
		String bsPrmCode = "bsp007";
		return getBsPrmBaseStartegyInt(params, orgCode, key, bsPrmCode, true);
	}

	/**
	 * 托,箱虚拟批次号定义(n)(1:独立号段2:日期+序列号)
	 */
	public String getBsPrmSeqLpnPrintTemplateStrategy(DataRow params, String orgCode) {
		// String lookup with notEmpty false, cached under bsp014.
		final String key = "bsp014";
		String bsPrmCode = "bsp014";
		return getBsPrmBaseStartegyString(params, orgCode, key, bsPrmCode, false);
	}

	/**
	 * 包装箱自动创建规则(n)(0:无[需打印时手动创建]1:自动合成2: 自动托令3: 自动流令)
	 */
	public String getBsPrmPackLpnCreateRuleStrategy(DataRow params, String orgCode) {
		// One of the string getters that pass notEmpty true, along with bsp021 and bsp065.
		final String key = "bsp018";
		String bsPrmCode = "bsp018";
		return getBsPrmBaseStartegyString(params, orgCode, key, bsPrmCode, true);
	}

	/**
	 * LPN二维码解析规则(n)(Json前缀标识:r1: [视觉],r2: ['LPN','LP','INS']3:['CTU','BIN','PL','CT','CU']4:[]12:12000001)
	 */
	public String getBsPrmLpnQrcodeAnalysisRuleStrategy(DataRow params, String orgCode) {
		final String key = "bsp021";
		String bsPrmCode = "bsp021";
		return getBsPrmBaseStartegyString(params, orgCode, key, bsPrmCode, true);
	}

	/**
	 * 初始化时选择发料方式(n)(1:指定否2:默认指定)
	 */
	public int getBsPrmPointMtrlNeedStrategy(DataRow params, String orgCode) {
		// Organization fallback used by getAllPointMtrlNeedStrategy when no phase is known. The
		// phase counterpart is cached under bsp0001, a different column, so the two never share a
		// cached value.
		final String key = "bsp023";
		String bsPrmCode = "bsp023";
		return getBsPrmBaseStartegyInt(params, orgCode, key, bsPrmCode, true);
	}

	/**
	 * 料号主数据供应商配额总成控制 (n)
	 */
	public int getBsPrmLedSupControlModelStrategy(DataRow params, String orgCode) {
		final String key = "bsp024";
		String bsPrmCode = "bsp024";
		return getBsPrmBaseStartegyInt(params, orgCode, key, bsPrmCode, true);
	}

	/**
	 * FL规则判断方式(n)(1:按照信赖等级判断(缺省值) 2:按照存储属性判断(避免FL被误管控))
	 */
	public int getBsPrmFlRuleStrategy(DataRow params, String orgCode) {
		final String key = "bsp031";
		String bsPrmCode = "bsp031";
		return getBsPrmBaseStartegyInt(params, orgCode, key, bsPrmCode, true);
	}

	/**
	 * 保税管控方式(n)(1:按照RO单据类型2:按照库存组织3:按照物料)
	 */
	public int getBsPrmBondedControlTypeStrategy(DataRow params, String orgCode) {
		// Shares key bsp035 with the one-argument overload below. In reuse mode, whichever
		// overload stored the value first fixes it for both.
		final String key = "bsp035";
		String bsPrmCode = "bsp035";
		return getBsPrmBaseStartegyInt(params, orgCode, key, bsPrmCode, true);
	}

	/**
	 * 保税管控方式(n)(1:按照RO单据类型2:按照库存组织3:按照物料)(dr)
	 */
	public int getBsPrmBondedControlTypeStrategy(DataRow params) {
		final String key = "bsp035";
		String bsPrmCode = "bsp035";
		// The org code comes from DataRowUtils.getStringOrOld on org_code rather than plain
		// getString. If that yields a blank value, the helper still falls back to
		// params.getString("org_code").
		return getBsPrmBaseStartegyInt(params, DataRowUtils.getStringOrOld(params, "org_code"), key, bsPrmCode,
				true);
	}

	/**
	 * 物料收发存SKU控制(n)(1:主材料+BOM控料物料 2：物料主数据中MTrx标识 3：BOM控制物料)
	 */
	public int getBsPrmMtrlTrxModelStrategy(DataRow params, String orgCode) {
		final String key = "bsp060";
		String bsPrmCode = "bsp060";
		return getBsPrmBaseStartegyInt(params, orgCode, key, bsPrmCode, true);
	}

	/**
	 * 物料收发存SKU控制(n)(1:主材料+BOM控料物料 2：物料主数据中MTrx标识 3：BOM控制物料)(dr)
	 */
	public int getBsPrmMtrlTrxModelStrategy(DataRow params) {
		// Passing the row's own org_code gives the same result as passing null, because the helper
		// reads the same column when the argument is blank.
		return getBsPrmMtrlTrxModelStrategy(params, params.getString("org_code"));
	}

	/**
	 * 散料入料仓库(n)(1:所有仓库 2:非成品仓2:仅非成品仓)
	 */
	public int getBsPrmBulkMtrlDefineStrategy(DataRow params, String orgCode) {
		final String key = "bsp061";
		String bsPrmCode = "bsp061";
		return getBsPrmBaseStartegyInt(params, orgCode, key, bsPrmCode, true);
	}

	/**
	 * 物料收货批号自动规则定义(acc加入批次类别)(n)(aw:aw2_b1:bulk_b1_aw2_b1:awc_b1:add_b1_AWC_add_ib_b1)
	 */
	public String getBsPrmMtrlAutoCreateErpLotnoRuleStrategy(DataRow params, String orgCode) {
		final String key = "bsp065";
		String bsPrmCode = "bsp065";
		return getBsPrmBaseStartegyString(params, orgCode, key, bsPrmCode, true);
	}

	/**
	 * 自动绑定默认库位(n)(1:是0:否)
	 */
	public int getBsPrmAutoBindDefaultStorelocStrategy(DataRow params, String orgCode) {
		final String key = "bsp066";
		String bsPrmCode = "bsp066";
		return getBsPrmBaseStartegyInt(params, orgCode, key, bsPrmCode, true);
	}

	/**
	 * TS锁定方式(n)(0:不锁定 1：按号位锁定 2、按总成锁定)
	 */
	public int getBsPrmCustomTsLockTypeStrategy(DataRow params, String orgCode) {
		final String key = "bsp070";
		String bsPrmCode = "bsp070";
		return getBsPrmBaseStartegyInt(params, orgCode, key, bsPrmCode, true);
	}

	/**
	 * TS锁定方式(n)(0:不锁定 1：按号位锁定 2、按总成锁定)(dr)
	 */
	public int getBsPrmCustomTsLockTypeStrategy(DataRow params) {
		// Convenience overload that takes the org code from the row; the result is cached under
		// bsp070 like the two-argument form.
		return getBsPrmCustomTsLockTypeStrategy(params, params.getString("org_code"));
	}

	/**
	 * 盘点后库存平衡方式(n)(0:无1:类别2:阶段)
	 */
	public int getStockBalanceTypeStrategy(DataRow params, String orgCode) {
		final String key = "bsp075";
		String bsPrmCode = "bsp075";
		return getBsPrmBaseStartegyInt(params, orgCode, key, bsPrmCode, true);
	}

	/**
	 * 盘点后库存平衡方式(n)(0:无1:类别2:阶段)(dr)
	 */
	public int getStockBalanceTypeStrategy(DataRow params) {
		// Same pattern as the overload above, for bsp075.
		return getStockBalanceTypeStrategy(params, params.getString("org_code"));
	}

	/**
	 * 库存平效ERP信息同步业务模式(n)(1:一次调整多次调整)
	 */
	public int getStockErpQueueTransactionModelStrategy(DataRow params, String orgCode) {
		final String key = "bsp076";
		String bsPrmCode = "bsp076";
		return getBsPrmBaseStartegyInt(params, orgCode, key, bsPrmCode, true);
	}

	/**
	 * 库存平效ERP信息同步业务模式(n)(1:一次调整多次调整)(dr)
	 */
	public int getStockErpQueueTransactionModelStrategy(DataRow params) {
		// Same pattern, for bsp076.
		return getStockErpQueueTransactionModelStrategy(params, params.getString("org_code"));
	}

	/**
	 * 保税和非保税调拨方式(n)(1:ERP 2:wms)
	 */
	public int getBondedAndNotBondedAllotTypeStrategy(DataRow params, String orgCode) {
		final String key = "bsp079";
		String bsPrmCode = "bsp079";
		return getBsPrmBaseStartegyInt(params, orgCode, key, bsPrmCode, true);
	}

	/**
	 * WMS系统收货确认可选范围(n)(1:RO2:to3:to+rc)
	 */
	public String getBsPrmRcvConfirmRangeStrategy(DataRow params, String orgCode) {
		final String key = "bsp080";
		String bsPrmCode = "bsp080";
		return getBsPrmBaseStartegyString(params, orgCode, key, bsPrmCode, false);
	}

	/**
	 * 入库交易ERP信息同步范围(n)(to-ro to-rc rc-ro)
	 */
	public String getBsPrmRcvTradeRangeStrategy(DataRow params, String orgCode) {
		final String key = "bsp081";
		String bsPrmCode = "bsp081";
		return getBsPrmBaseStartegyString(params, orgCode, key, bsPrmCode, false);
	}

	/**
	 * 内部调拨业务模式(n) (1:TO-->CRN-->PL2:TO-->PR-->ALLOW3:TO(house)-->TO(part)) (0:禁止调拨)
	 */
	public int getBsPrmAllotTradeModelStrategy(DataRow params, String orgCode) {
		final String key = "bsp082";
		String bsPrmCode = "bsp082";
		// Int lookup; the value is cached under bsp082.
		return getBsPrmBaseStartegyInt(params, orgCode, key, bsPrmCode, true);
	}

	/**
	 * 退料超发备货倍率（WH_MPUTAWAY_MULTIPLE）
	 */
	public BigDecimal getBsPrmMaxBackMtrlMultipleStrategy(DataRow params, String orgCode) {
		final String key = "bsp099";
		String bsPrmCode = "bsp099";
		// The only organization getter returning BigDecimal; it is cached under bsp099 via
		// setNumeric.
		return getBsPrmBaseStartegyNumeric(params, orgCode, key, bsPrmCode, true);
	}

	/**
	 * (n)已使用的智能仓储设备类型
	 */
	public String getBsPrmUsedSwhDevTypeStrategy(DataRow params, String orgCode) {
		final String key = "bsp122";
		String bsPrmCode = "bsp122";
		// Value read by each isUsed*ByStrategy method further down, each of which tests it for a
		// single element.
		return getBsPrmBaseStartegyString(params, orgCode, key, bsPrmCode, false);
	}

	/**
	 * (n)不管控FL规则的智能仓储设备类型
	 */
	public String getBsPrmNotControlFlRuleSwhDevTypeStrategy(DataRow params, String orgCode) {
		final String key = "bsp123";
		String bsPrmCode = "bsp123";
		return getBsPrmBaseStartegyString(params, orgCode, key, bsPrmCode, false);
	}

	/**
	 * 批次管控的方式: (y)1. 所有的入库都必须做批次号的维护，否则拒绝入库
	 *                (n)2. 非必须做翻箱操作维护批次、时相关的信息，由发料操作录入 否则拒绝发料
	 */
	public int getBsPrmLotnoControlModelStrategy(DataRow params, String orgCode) {
		final String key = "bsp131";
		String bsPrmCode = "bsp131";
		// Int lookup cached under bsp131, with notEmpty true.
		return getBsPrmBaseStartegyInt(params, orgCode, key, bsPrmCode, true);
	}

	/**
	 * 保税物料出货模式(n)(1:单据 2:扫描)
	 */
	public int getBsPrmBondedMtrlOutModelStrategy(DataRow params, String orgCode) {
		final String key = "bsp132";
		String bsPrmCode = "bsp132";
		return getBsPrmBaseStartegyInt(params, orgCode, key, bsPrmCode, true);
	}

	/**
	 * 保税物料出货模式(n)(1:单据 2:扫描)(dr)
	 */
	public int getBsPrmBondedMtrlOutModelStrategy(DataRow params) {
		final String key = "bsp132";
		String bsPrmCode = "bsp132";
		// Shares key bsp132 with the two-argument overload and takes its org code through
		// DataRowUtils.getStringOrOld, as the bsp035 overload does.
		return getBsPrmBaseStartegyInt(params, DataRowUtils.getStringOrOld(params, "org_code"), key, bsPrmCode,
				true);
	}

	/**
	 * (n)计算是否超排的方式And(负数and超领)(归零的数量纳入计算) 
	 */
	public String getBsPrmCalcOverRangeByNnQtyStrategy(DataRow params, String orgCode) {
		final String key = "bsp133";
		String bsPrmCode = "bsp133";
		// Organization fallback for getAllCalcOverRangeByNnQtyStrategy; the phase counterpart is
		// wmsp0032.
		return getBsPrmBaseStartegyString(params, orgCode, key, bsPrmCode, false);
	}

	/**
	 * (n) 主材料中不允许的超排范围
	 */
	public String getBsPrmMainAndMtrlAllowOverNotRangeStrategy(DataRow params, String orgCode) {
		final String key = "bsp134";
		String bsPrmCode = "bsp134";
		// Organization fallback for getAllMainAndMtrlAllowOverNotRangeStrategy.
		return getBsPrmBaseStartegyString(params, orgCode, key, bsPrmCode, false);
	}

	/**
	 * (n)主材料中允许的超排范围
	 */
	public String getBsPrmMainAndMtrlAllowOverRangeStrategy(DataRow params, String orgCode) {
		final String key = "bsp135";
		String bsPrmCode = "bsp135";
		// Organization fallback for getAllMainAndMtrlAllowOverRangeStrategy.
		return getBsPrmBaseStartegyString(params, orgCode, key, bsPrmCode, false);
	}

	/**
	 * (n)初始化时默认指定散料的范围:
	 */
	public String getBsPrmFirstBulkMtrlOutRangeStrategy(DataRow params, String orgCode) {
		final String key = "bsp136";
		String bsPrmCode = "bsp136";
		// Read directly by the hasMnOther/hasMnDefine/hasMnRrc checks. When no phase is known it
		// is also read by getAllFirstBulkMtrlOutRangeStrategy.
		return getBsPrmBaseStartegyString(params, orgCode, key, bsPrmCode, false);
	}

	/**
	 * (a,b,c)总成允许的超排范围
	 */
	public String getBsPrmAmtrlAllowOverRangeStrategy(DataRow params, String orgCode) {
		final String key = "bsp137";
		String bsPrmCode = "bsp137";
		// Organization fallback for getAllAmtrlAllowOverRangeStrategy; the phase counterpart is
		// wmsp0007.
		return getBsPrmBaseStartegyString(params, orgCode, key, bsPrmCode, false);
	}

	/**
	 * (a,b,c)批号允许的超排范围
	 */
	public String getBsPrmBmtrlAllowOverRangeStrategy(DataRow params, String orgCode) {
		final String key = "bsp138";
		String bsPrmCode = "bsp138";
		// Organization fallback for getAllBmtrlAllowOverRangeStrategy; the phase counterpart is
		// wmsp0008.
		return getBsPrmBaseStartegyString(params, orgCode, key, bsPrmCode, false);
	}

	/**
	 * (a,b,c)时相允许的超排范围
	 */
	public String getBsPrmCmtrlAllowOverRangeStrategy(DataRow params, String orgCode) {
		final String key = "bsp139";
		String bsPrmCode = "bsp139";
		// Organization fallback for getAllCmtrlAllowOverRangeStrategy; the phase counterpart is
		// wmsp0009.
		return getBsPrmBaseStartegyString(params, orgCode, key, bsPrmCode, false);
	}

	/**
	 * (a,b,c)当奇数发料或归零时，是否允许退料缴库
	 */
	public String getBsPrmAllowBackMtrlRangeStrategy(DataRow params, String orgCode) {
		final String key = "bsp145";
		String bsPrmCode = "bsp145";
		// Organization fallback for getAllAllowBackMtrlRangeStrategy.
		return getBsPrmBaseStartegyString(params, orgCode, key, bsPrmCode, false);
	}

	/**
	 * (a,b,c)允许退料确认的超领范围
	 */
	public String getBsPrmBackMtrlConfirmRangeStrategy(DataRow params, String orgCode) {
		final String key = "bsp146";
		String bsPrmCode = "bsp146";
		// Organization fallback for getAllBackMtrlConfirmRangeStrategy.
		return getBsPrmBaseStartegyString(params, orgCode, key, bsPrmCode, false);
	}

	/**
	 * ((a,b,c))允许退料可品检的范围
	 */
	public String getBsPrmBackMtrlQcCheckRangeStrategy(DataRow params, String orgCode) {
		final String key = "bsp147";
		String bsPrmCode = "bsp147";
		return getBsPrmBaseStartegyString(params, orgCode, key, bsPrmCode, false);
	}

	/**
	 * ((a,b,c)虚拟入库管控 1:主材料+BOM控料物料 2：物料主数据中MTrx标识
	 */
	public String getBsPrmVmStoreRangeStrategy(DataRow params, String orgCode) {
		final String key = "bsp148";
		String bsPrmCode = "bsp148";
		// Organization fallback for getAllVmStoreRangeStrategy. hasMnProdInVmStoreRangeStrategy
		// tests this value for element 1.
		return getBsPrmBaseStartegyString(params, orgCode, key, bsPrmCode, false);
	}

	/**
	 * ((a,b,c)最后入库允许的超收范围(1:主材料+BOM控料物料 2：物料主数据中MTrx标识)
	 */
	public String getBsPrmMpOverRangeStrategy(DataRow params, String orgCode) {
		final String key = "bsp149";
		String bsPrmCode = "bsp149";
		// Organization fallback for getAllMpOverRangeStrategy. hasMnProdInMpOverRangeStrategy
		// tests this value for element 1.
		return getBsPrmBaseStartegyString(params, orgCode, key, bsPrmCode, false);
	}

	/**
	 * ((a,b,c)成品仓良品调拨后是否需要进行调拨确认
	 */
	public int getBsPrmGoodBackMtrlTradeModeStrategy(DataRow params, String orgCode) {
		final String key = "bsp155";
		String bsPrmCode = "bsp155";
		// Int lookups bsp155 to bsp158 all pass notEmpty true and are cached as ints.
		return getBsPrmBaseStartegyInt(params, orgCode, key, bsPrmCode, true);
	}

	/**
	 * ((a,b,c)成品仓不良品调拨后是否需要进行调拨确认
	 */
	public int getBsPrmBadBackMtrlTradeModeStrategy(DataRow params, String orgCode) {
		final String key = "bsp156";
		String bsPrmCode = "bsp156";
		return getBsPrmBaseStartegyInt(params, orgCode, key, bsPrmCode, true);
	}

	/**
	 * ((a,b,c)最后一笔退料前，超发是否回冲
	 */
	public int getBsPrmMtrlOverBackModeStrategy(DataRow params, String orgCode) {
		final String key = "bsp157";
		String bsPrmCode = "bsp157";
		return getBsPrmBaseStartegyInt(params, orgCode, key, bsPrmCode, true);
	}

	/**
	 * ((a,b,c)虚拟仓允许超领
	 */
	public int getBsPrmVmStoreOverTradeModeStrategy(DataRow params, String orgCode) {
		final String key = "bsp158";
		String bsPrmCode = "bsp158";
		return getBsPrmBaseStartegyInt(params, orgCode, key, bsPrmCode, true);
	}

	/**
	 * ((a,b,c)散料出货无需执行BULK_OQC单的范围。(年份 -物料大类 - 物料中类 - 物料小类,...)
	 */
	public String getBsPrmOqcAllCheckRangeStrategy(DataRow params, String orgCode) {
		final String key = "bsp159";
		String bsPrmCode = "bsp159";
		return getBsPrmBaseStartegyString(params, orgCode, key, bsPrmCode, false);
	}

	/**
	 * ((a,b,c)散料出货数量默认全出
	 */
	public String getBsPrmOutQuantityBulkCheckStrategy(DataRow params, String orgCode) {
		final String key = "bsp160";
		String bsPrmCode = "bsp160";
		return getBsPrmBaseStartegyString(params, orgCode, key, bsPrmCode, false);
	}

	/**
	 * ((a,b,c)计算是否超领退的方式And(负数and超退)(归零的数量纳入计算)
	 */
	public String getBsPrmCalcOverReturnRangeByNnQtyStrategy(DataRow params, String orgCode) {
		final String key = "bsp168";
		String bsPrmCode = "bsp168";
		// Organization fallback for getAllCalcOverReturnRangeByNnQtyStrategy; the phase
		// counterpart is wmsp0034.
		return getBsPrmBaseStartegyString(params, orgCode, key, bsPrmCode, false);
	}

	/**
	 * ((a,b,c)srm是否区分总成当入库时叫盘点LPN的处理方式
	 */
	public int getBsPrmInStorePartCollectLpnSrcStrategy(DataRow params, String orgCode) {
		final String key = "bsp176";
		String bsPrmCode = "bsp176";
		// Int lookup cached under bsp176.
		return getBsPrmBaseStartegyInt(params, orgCode, key, bsPrmCode, true);
	}

	// =================ro base strategy ===================

	public String getRoIsRequiredStrategy(DataRow params, String orgCode, String roTypeCode) {
		final String key = "ro0001";
		final String roTypePrmCode = "ro0001";
		// RO getters take orgCode and roTypeCode, and either may be null. A null code is then
		// filled from org_code or ro_type_code in the row.
		return getRoBaseStartegyString(params, orgCode, roTypeCode, key, roTypePrmCode, false);
	}

	public String getRoIsRequiredStrategy(DataRow params) {
		// Passing null for both codes makes the helper take them from the row's org_code and
		// ro_type_code.
		return getRoIsRequiredStrategy(params, null, null);
	}

	/**
	 * 现排工作流 (8000:RO直接入库 8010:RO不入库)
	 */
	public int getRoProcessStrategy(DataRow params, String orgCode, String roTypeCode) {
		final String key = "ro0002";
		final String roTypePrmCode = "ro0002";
		// Int RO lookup; notEmpty is true for every int RO getter in this class.
		return getRoBaseStartegyInt(params, orgCode, roTypeCode, key, roTypePrmCode, true);
	}

	/**
	 * 供应商配送模式(n)(1:供应商自送2:供应商配送)
	 */
	public String getRoCollectTypeStrategy(DataRow params, String orgCode, String roTypeCode) {
		final String key = "ro0003";
		final String roTypePrmCode = "ro0003";
		// String RO lookup with notEmpty false, cached under ro0003.
		return getRoBaseStartegyString(params, orgCode, roTypeCode, key, roTypePrmCode, false);
	}

	/**
	 * 供应商是否需要校验
	 */
	public int getRoSupCheckStrategy(DataRow params, String orgCode, String roTypeCode) {
		final String key = "ro0004";
		final String roTypePrmCode = "ro0004";
		return getRoBaseStartegyInt(params, orgCode, roTypeCode, key, roTypePrmCode, true);
	}

	/**
	 * 客户是否需要校验
	 */
	public int getRoCustCheckStrategy(DataRow params, String orgCode, String roTypeCode) {
		final String key = "ro0005";
		final String roTypePrmCode = "ro0005";
		return getRoBaseStartegyInt(params, orgCode, roTypeCode, key, roTypePrmCode, true);
	}

	/**
	 * ro(n)OSP是否需要校验(1:物料主数据厂商限制 2:加工商检验)
	 */
	public int getRoMfCheckStrategy(DataRow params, String orgCode, String roTypeCode) {
		final String key = "ro0006";
		final String roTypePrmCode = "ro0006";
		return getRoBaseStartegyInt(params, orgCode, roTypeCode, key, roTypePrmCode, true);
	}

	/**
	 * ro(n)超备货管理 (1:独立单据(超库存管理) 2: 单据备货(超备货管理)
	 */
	public int getRoOverMaxStockManageTypeStrategy(DataRow params, String orgCode, String roTypeCode) {
		final String key = "ro0007";
		final String roTypePrmCode = "ro0007";
		return getRoBaseStartegyInt(params, orgCode, roTypeCode, key, roTypePrmCode, true);
	}

	/**
	 * RO-type lookup that needs an RO type code besides the org code. The cache key omits both
	 * codes, so in reuse mode a value fetched for one RO type is also returned for another.
	 */
	private String getRoBaseStartegyString(final DataRow params, String orgCode,
			String roTypeCode, final String key, String roTypePrmCode, boolean notEmpty) {
		// Same reuse rule as the other helpers: only in reuse mode and only when the key column
		// already exists.
		if ((!isGetLastestStrategy(params)) && params.exists(key)) {
			return params.getString(key);
		}
		if (StringUtils.isBlank(orgCode)) {
			orgCode = params.getString("org_code");
		}
		// A blank RO type argument falls back to the row's ro_type_code column, independently of
		// the org code fallback above.
		if (StringUtils.isBlank(roTypeCode)) {
			roTypeCode = params.getString("ro_type_code");
		}
		// All three codes and notEmpty go to WmsRoTypePrmService in this order: org, RO type,
		// parameter code.
		String value = wmsRoTypePrmService.getString(orgCode, roTypeCode, roTypePrmCode, notEmpty);
		// Caches the fetched string under the key so later calls in reuse mode skip the service.
		params.setString(key, value);
		return value;
	}

	/**
	 * Int variant of the RO lookup; the cached copy is read with getInt and stored with setInt.
	 */
	private int getRoBaseStartegyInt(final DataRow params, String orgCode, String roTypeCode,
			final String key, String roTypePrmCode, boolean notEmpty) {
		if ((!isGetLastestStrategy(params)) && params.exists(key)) {
			return params.getInt(key);
		}
		if (StringUtils.isBlank(orgCode)) {
			orgCode = params.getString("org_code");
		}
		if (StringUtils.isBlank(roTypeCode)) {
			roTypeCode = params.getString("ro_type_code");
		}
		// The service returns a primitive int, so no null reaches the caller.
		int value = wmsRoTypePrmService.getInt(orgCode, roTypeCode, roTypePrmCode, notEmpty);
		params.setInt(key, value);
		return value;
	}


	/**
	 * (n)现排有效期管控(1:自动转报废 2:仅管控)
	 */
	public int getRoOverExpirateDateManageTypeStrategy(DataRow params, String orgCode, String roTypeCode) {
		final String key = "ro0008";
		final String roTypePrmCode = "ro0008";
		return getRoBaseStartegyInt(params, orgCode, roTypeCode, key, roTypePrmCode, true);
	}

	/**
	 * (n)现排备料管理(0:不支持 1:管控线边仓 productStore 2:备料即调拨入主材料仓)
	 */
	public int getRoRcMtrlManageTypeStrategy(DataRow params, String orgCode, String roTypeCode) {
		final String key = "ro0009";
		final String roTypePrmCode = "ro0009";
		return getRoBaseStartegyInt(params, orgCode, roTypeCode, key, roTypePrmCode, true);
	}

	/**
	 * (n)现排物料虚拟批次号来源(1:RO_NO 2:SUB_RO_NO 3:U9工单)
	 */
	public int getRoMtrlErpLotnoSrcTypeStrategy(DataRow params, String orgCode, String roTypeCode) {
		final String key = "ro0010";
		final String roTypePrmCode = "ro0010";
		// Int RO lookup cached under ro0010.
		return getRoBaseStartegyInt(params, orgCode, roTypeCode, key, roTypePrmCode, true);
	}

	/**
	 * ro(n)出货必须制定WO=翻箱那么出货必须出指定批次(1:指定客户匹配天数 2：指定工单时的天数)
	 */
	public int getRoSubNotOverDueDaysStrategy(DataRow params, String orgCode, String roTypeCode) {
		final String key = "ro0011";
		final String roTypePrmCode = "ro0011";
		return getRoBaseStartegyInt(params, orgCode, roTypeCode, key, roTypePrmCode, true);
	}

	/**
	 * (n)供应链管理模式(1:ERP收货+RO_SCFM 2:ERP RO收货+RO_SCFM 3:ERP RO收货+WMS收货)
	 */
	public int getRoScfmModelStrategy(DataRow params, String orgCode, String roTypeCode) {
		final String key = "ro0012";
		final String roTypePrmCode = "ro0012";
		return getRoBaseStartegyInt(params, orgCode, roTypeCode, key, roTypePrmCode, true);
	}

	/**
	 * (n)到货检验模式(1:按照GRN检验单 2:按照组织检验)
	 */
	public int getRoCheckModelStrategy(DataRow params, String orgCode, String roTypeCode) {
		final String key = "ro0013";
		final String roTypePrmCode = "ro0013";
		return getRoBaseStartegyInt(params, orgCode, roTypeCode, key, roTypePrmCode, true);
	}

	/**
	 * (n)RO业务模式()
	 */
	public String getRoTrxModelStrategy(DataRow params, String orgCode, String roTypeCode) {
		final String key = "ro0014";
		final String roTypePrmCode = "ro0014";
		// String RO lookup with notEmpty false, cached under ro0014.
		return getRoBaseStartegyString(params, orgCode, roTypeCode, key, roTypePrmCode, false);
	}

	/**
	 * ro(n)初始化时选择发料方式(1:指定否2:默认指定) 
	 */
	public int getRoMtrlPointStrategy(DataRow params, String orgCode, String roTypeCode) {
		final String key = "ro0015";
		final String roTypePrmCode = "ro0015";
		return getRoBaseStartegyInt(params, orgCode, roTypeCode, key, roTypePrmCode, true);
	}

	public int getRoMtrlPointStrategy(DataRow params) {
		// Null for both codes means they come from the row's org_code and ro_type_code.
		return getRoMtrlPointStrategy(params, null, null);
	}

	/**
	 * ro(n)每日发料只读列 (0:No 1:sub_demand 2:sub_demand+unsub_demand 3:全部只读)
	 */
	public String getRoMtrlDtReadonlyColumnStrategy(DataRow params, String orgCode, String roTypeCode) {
		final String key = "ro0016";
		final String roTypePrmCode = "ro0016";
		// String RO lookup with notEmpty false, cached under ro0016.
		return getRoBaseStartegyString(params, orgCode, roTypeCode, key, roTypePrmCode, false);
	}

	/**
	 * ro(n)RO账单控制(1:按照提货店 2:按照账单到货区域)
	 */
	public int getRoBillControlTypeStrategy(DataRow params, String orgCode, String roTypeCode) {
		final String key = "ro0017";
		final String roTypePrmCode = "ro0017";
		return getRoBaseStartegyInt(params, orgCode, roTypeCode, key, roTypePrmCode, true);
	}

	/**
	 * ro(y) RO组织级处理中交易码 WMS系统生成
	 */
	public String getRoTrxCodeStrategy(DataRow params, String orgCode, String roTypeCode) {
		final String key = "ro0100";
		final String roTypePrmCode = "ro0100";
		// The ro01xx transaction-code getters pass notEmpty true. The other string RO getters
		// (ro0001, ro0003, ro0014, ro0016) pass false.
		return getRoBaseStartegyString(params, orgCode, roTypeCode, key, roTypePrmCode, true);
	}

	/**
	 * ro(y) RO组织级处理中交易码(备用) WMS系统生成
	 */
	public String getRoTrxCodeSpareStrategy(DataRow params, String orgCode, String roTypeCode) {
		final String key = "ro0102";
		final String roTypePrmCode = "ro0102";
		return getRoBaseStartegyString(params, orgCode, roTypeCode, key, roTypePrmCode, true);
	}

	/**
	 * ro(y) 供应链可视化入库交易码()包含成品和不良品
	 */
	public String getScfmTrxCodeStrategy(DataRow params, String orgCode, String roTypeCode) {
		final String key = "ro0124";
		final String roTypePrmCode = "ro0124";
		// The scfm transaction-code getters each use their own even-numbered key from ro0124 to
		// ro0142, so their cached values never collide.
		return getRoBaseStartegyString(params, orgCode, roTypeCode, key, roTypePrmCode, true);
	}

	/**
	 * ro(y) 供应链可视化入库交易码(备用)包含成品和不良品
	 */
	public String getScfmTrxCodeSpareStrategy(DataRow params, String orgCode, String roTypeCode) {
		final String key = "ro0126";
		final String roTypePrmCode = "ro0126";
		return getRoBaseStartegyString(params, orgCode, roTypeCode, key, roTypePrmCode, true);
	}

	/**
	 * ro(y) 供应链可视化不良品入库交易码()单位无数量单位
	 */
	public String getScfmTrxCodeBadStrategy(DataRow params, String orgCode, String roTypeCode) {
		final String key = "ro0128";
		final String roTypePrmCode = "ro0128";
		return getRoBaseStartegyString(params, orgCode, roTypeCode, key, roTypePrmCode, true);
	}

	/**
	 * ro(y) 供应链可视化不良品入库交易码(备用)单位无数量单位
	 */
	public String getScfmTrxCodeBadSpareStrategy(DataRow params, String orgCode, String roTypeCode) {
		final String key = "ro0130";
		final String roTypePrmCode = "ro0130";
		return getRoBaseStartegyString(params, orgCode, roTypeCode, key, roTypePrmCode, true);
	}

	/**
	 * ro(y) 供应链可视化报废品入库交易码()单位无数量单位
	 */
	public String getScfmTrxCodeScrapStrategy(DataRow params, String orgCode, String roTypeCode) {
		final String key = "ro0132";
		final String roTypePrmCode = "ro0132";
		return getRoBaseStartegyString(params, orgCode, roTypeCode, key, roTypePrmCode, true);
	}

	/**
	 * ro(y) 供应链可视化报废品入库交易码(备用)单位无数量单位
	 */
	public String getScfmTrxCodeScrapSpareStrategy(DataRow params, String orgCode, String roTypeCode) {
		final String key = "ro0134";
		final String roTypePrmCode = "ro0134";
		return getRoBaseStartegyString(params, orgCode, roTypeCode, key, roTypePrmCode, true);
	}

	/**
	 * ro(y) 供应链可视化仓退品入库交易码()单位PCS
	 */
	public String getScfmTrxCodeRejectStrategy(DataRow params, String orgCode, String roTypeCode) {
		final String key = "ro0136";
		final String roTypePrmCode = "ro0136";
		return getRoBaseStartegyString(params, orgCode, roTypeCode, key, roTypePrmCode, true);
	}

	/**
	 * ro(y) 供应链可视化仓退品入库交易码(备用)单位PCS
	 */
	public String getScfmTrxCodeRejectSpareStrategy(DataRow params, String orgCode, String roTypeCode) {
		final String key = "ro0138";
		final String roTypePrmCode = "ro0138";
		return getRoBaseStartegyString(params, orgCode, roTypeCode, key, roTypePrmCode, true);
	}

	/**
	 * ro(y) 供应链可视化报废检验交易码
	 */
	public String getScfmTrxCodeScrapCheckStrategy(DataRow params, String orgCode, String roTypeCode) {
		final String key = "ro0140";
		final String roTypePrmCode = "ro0140";
		// String RO lookup with notEmpty true, cached under ro0140.
		return getRoBaseStartegyString(params, orgCode, roTypeCode, key, roTypePrmCode, true);
	}

	/**
	 * ro(y) 供应链可视化报废检验交易码(备用)
	 */
	public String getScfmTrxCodeScrapCheckSpareStrategy(DataRow params, String orgCode, String roTypeCode) {
		final String key = "ro0142";
		final String roTypePrmCode = "ro0142";
		return getRoBaseStartegyString(params, orgCode, roTypeCode, key, roTypePrmCode, true);
	}

	// ====================bs phase strategys=================

	private String getPhasePrmBaseStartegyString(final DataRow params, String orgCode, String phaseCode,
			final String key, String phasePrmCode, boolean notEmpty) {
		// Reuse path, with the same rule as the organization helpers; neither orgCode nor
		// phaseCode is consulted when a cached copy is returned.
		if ((!isGetLastestStrategy(params)) && params.exists(key)) {
			return params.getString(key);
		}
		if (StringUtils.isBlank(orgCode)) {
			orgCode = params.getString("org_code");
		}
		// A blank phase argument falls back to the row's phase_code. Called directly with both
		// blank, the service receives whatever that column holds.
		if (StringUtils.isBlank(phaseCode)) {
			phaseCode = params.getString("phase_code");
		}
		// Org, phase and parameter code go to BsPhasePrmService in that order, with notEmpty
		// passed through.
		String value = bsPhasePrmService.getString(orgCode, phaseCode, phasePrmCode, notEmpty);
		// Caches the fetched string under the key for later reuse-mode calls.
		params.setString(key, value);
		return value;
	}

	/**
	 * Int variant of the phase lookup.
	 */
	private int getPhasePrmBaseStartegyInt(final DataRow params, String orgCode, String phaseCode,
			final String key, String phasePrmCode, boolean notEmpty) {
		if ((!isGetLastestStrategy(params)) && params.exists(key)) {
			// The cached copy is read as a string and parsed with Integer.parseInt. That call
			// throws NumberFormatException if the stored string is not a whole number or is null.
			return Integer.parseInt(params.getString(key));
		}
		if (StringUtils.isBlank(orgCode)) {
			orgCode = params.getString("org_code");
		}
		if (StringUtils.isBlank(phaseCode)) {
			phaseCode = params.getString("phase_code");
		}
		// The fetched int is stored with setInt, and the reuse path above reads it back through
		// getString.
		int value = bsPhasePrmService.getInt(orgCode, phaseCode, phasePrmCode, notEmpty);
		params.setInt(key, value);
		return value;
	}

	/**
	 * BigDecimal variant of the phase lookup.
	 */
	private BigDecimal getPhasePrmBaseStartegyNumber(final DataRow params, String orgCode,
			String phaseCode, final String key, String phasePrmCode, boolean notEmpty) {
		if ((!isGetLastestStrategy(params)) && params.exists(key)) {
			// The cached copy is parsed with new BigDecimal(String). That constructor throws
			// NumberFormatException on a non-numeric string and NullPointerException on null.
			return new BigDecimal(params.getString(key));
		}
		if (StringUtils.isBlank(orgCode)) {
			orgCode = params.getString("org_code");
		}
		if (StringUtils.isBlank(phaseCode)) {
			phaseCode = params.getString("phase_code");
		}
		BigDecimal value = bsPhasePrmService.getNumeric(orgCode, phaseCode, phasePrmCode, notEmpty);
		// Stored with setNumeric; the reuse path reads it back through getString.
		params.setNumeric(key, value);
		return value;
	}

	/**
	 * 初始化时选择发料方式(n)(1:指定否2:默认指定)
	 */
	public int getPhasePrmPointMtrlNeedStrategy(DataRow params, String orgCode, String phaseCode) {
		final String key = "bsp0001";
		String phasePrmCode = "bsp0001";
		// Phase counterpart of bsp023, cached under bsp0001, a different column from the
		// organization key.
		return getPhasePrmBaseStartegyInt(params, orgCode, phaseCode, key, phasePrmCode, true);
	}

	public int getPhasePrmPointMtrlNeedStrategy(DataRow params) {
		// Null codes make the phase helper read org_code and phase_code from the row.
		return getPhasePrmPointMtrlNeedStrategy(params, null, null);
	}

	/**
	 * 初始化时默认指定散料的范围:
	 */
	public String getPhasePrmFirstBulkMtrlOutRangeStrategy(DataRow params, String orgCode,
			String phaseCode) {
		final String key = "wmsp0001";
		String phasePrmCode = "wmsp0001";
		// Phase counterpart of bsp136, chosen by getAllFirstBulkMtrlOutRangeStrategy when a phase
		// is known.
		return getPhasePrmBaseStartegyString(params, orgCode, phaseCode, key, phasePrmCode, false);
	}

	/**
	 * 保税物料出货模式(1:单据 2:扫描)
	 */
	public int getPhasePrmBondedMtrlOutModelStrategy(DataRow params, String orgCode,
			String phaseCode) {
		final String key = "wmsp0002";
		String phasePrmCode = "wmsp0002";
		// Phase counterpart of bsp132, chosen by getAllBondedMtrlOutModelStrategy when a phase is
		// known.
		return getPhasePrmBaseStartegyInt(params, orgCode, phaseCode, key, phasePrmCode, true);
	}

	/**
	 * 允许MO业务最多几次结结案
	 */
	public int getPhasePrmMoAllowOverNumberStrategy(DataRow params, String orgCode,
			String phaseCode) {
		final String key = "wmsp0003";
		String phasePrmCode = "wmsp0003";
		// Int phase lookup cached under wmsp0003.
		return getPhasePrmBaseStartegyInt(params, orgCode, phaseCode, key, phasePrmCode, true);
	}

	/**
	 * 允许MN业务最多几次结案
	 */
	public int getPhasePrmMnProdAllowOverNumberStrategy(DataRow params, String orgCode,
			String phaseCode) {
		final String key = "wmsp0004";
		String phasePrmCode = "wmsp0004";
		return getPhasePrmBaseStartegyInt(params, orgCode, phaseCode, key, phasePrmCode, true);
	}

	/**
	 * (a,b,c)总成允许的超排范围
	 */
	public String getPhasePrmAmtrlAllowOverRangeStrategy(DataRow params, String orgCode,
			String phaseCode) {
		final String key = "wmsp0007";
		String phasePrmCode = "wmsp0007";
		// Phase counterparts of bsp137 to bsp139 are wmsp0007 to wmsp0009; each is cached under
		// its own key.
		return getPhasePrmBaseStartegyString(params, orgCode, phaseCode, key, phasePrmCode, false);
	}

	/**
	 * (a,b,c)批号允许的超排范围
	 */
	public String getPhasePrmBmtrlAllowOverRangeStrategy(DataRow params, String orgCode,
			String phaseCode) {
		final String key = "wmsp0008";
		String phasePrmCode = "wmsp0008";
		return getPhasePrmBaseStartegyString(params, orgCode, phaseCode, key, phasePrmCode, false);
	}

	/**
	 * (a,b,c)时相允许的超排范围
	 */
	public String getPhasePrmCmtrlAllowOverRangeStrategy(DataRow params, String orgCode,
			String phaseCode) {
		final String key = "wmsp0009";
		String phasePrmCode = "wmsp0009";
		return getPhasePrmBaseStartegyString(params, orgCode, phaseCode, key, phasePrmCode, false);
	}

	/**
	 * (n) 主材料中不允许的超排范围
	 */
	public String getPhasePrmMainAndMtrlAllowOverNotRangeStrategy(DataRow params, String orgCode,
			String phaseCode) {
		final String key = "wmsp0010";
		String phasePrmCode = "wmsp0010";
		// Phase counterpart of bsp134.
		return getPhasePrmBaseStartegyString(params, orgCode, phaseCode, key, phasePrmCode, false);
	}

	/**
	 * (n)主材料中允许的超排范围
	 */
	public String getPhasePrmMainAndMtrlAllowOverRangeStrategy(DataRow params, String orgCode,
			String phaseCode) {
		final String key = "wmsp0011";
		String phasePrmCode = "wmsp0011";
		// Phase counterpart of bsp135.
		return getPhasePrmBaseStartegyString(params, orgCode, phaseCode, key, phasePrmCode, false);
	}

	/**
	 * (1:主材料+BOM控料物料 2：物料主数据中MTrx标识)*5:未配置VM(默认允许)
	 */
	public String getPhasePrmVmStoreRangeStrategy(DataRow params, String orgCode, String phaseCode) {
		final String key = "wmsp0012";
		String phasePrmCode = "wmsp0012";
		// Phase counterpart of bsp148. hasMnProdInVmStoreRangeStrategy tests it for element 2
		// rather than 1.
		return getPhasePrmBaseStartegyString(params, orgCode, phaseCode, key, phasePrmCode, false);
	}

	/**
	 * ro(a,b,c)最后入库允许的超收范围(1:主材料+BOM控料物料 2：物料主数据中MTrx标识)
	 */
	public String getPhasePrmMpOverRangeStrategy(DataRow params, String orgCode, String phaseCode) {
		final String key = "wmsp0013";
		String phasePrmCode = "wmsp0013";
		// Phase counterpart of bsp149. hasMnProdInMpOverRangeStrategy tests it for element 2
		// rather than 1.
		return getPhasePrmBaseStartegyString(params, orgCode, phaseCode, key, phasePrmCode, false);
	}

	/**
	 * (最后一笔RO判断次数大于此次数则不能再做最后收货)
	 */
	public BigDecimal getPhasePrmFirstMpTimesStrategy(DataRow params, String orgCode,
			String phaseCode) {
		final String key = "wmsp0014";
		String phasePrmCode = "wmsp0014";
		// BigDecimal phase lookup; in reuse mode the cached wmsp0014 value is re-parsed from its
		// string form.
		return getPhasePrmBaseStartegyNumber(params, orgCode, phaseCode, key, phasePrmCode, true);
	}

	/**
	 * 主材料库可用库存小于等于此天数需要发出预警信号
	 */
	public BigDecimal getPhasePrmMpWarnTimeStrategy(DataRow params, String orgCode, String phaseCode) {
		final String key = "wmsp0015";
		String phasePrmCode = "wmsp0015";
		return getPhasePrmBaseStartegyNumber(params, orgCode, phaseCode, key, phasePrmCode, true);
	}

	/**
	 * Reads org_code and phase_code itself. This is equivalent to passing null, because the helper
	 * falls back to the same columns when an argument is blank.
	 */
	public BigDecimal getPhasePrmMpWarnTimeStrategy(DataRow params) {
		final String key = "wmsp0015";
		String phasePrmCode = "wmsp0015";
		String orgCode = params.getString("org_code");
		String phaseCode = params.getString("phase_code");
		return getPhasePrmBaseStartegyNumber(params, orgCode, phaseCode, key, phasePrmCode, true);
	}

	/**
	 * (n)是否计算新物料挂点时间(n)(1:手动输入 2:自动生成
	 */
	public int getPhasePrmCanPasterTimeStatWayStrategy(DataRow params, String orgCode,
			String phaseCode) {
		final String key = "wmsp0016";
		String phasePrmCode = "wmsp0016";
		return getPhasePrmBaseStartegyInt(params, orgCode, phaseCode, key, phasePrmCode, true);
	}

	/**
	 * Same row-derived overload pattern for wmsp0016, returning an int.
	 */
	public int getPhasePrmCanPasterTimeStatWayStrategy(DataRow params) {
		final String key = "wmsp0016";
		String phasePrmCode = "wmsp0016";
		String orgCode = params.getString("org_code");
		String phaseCode = params.getString("phase_code");
		return getPhasePrmBaseStartegyInt(params, orgCode, phaseCode, key, phasePrmCode, true);
	}

	/**
	 * (n)预警是否包括挂电异常数
	 */
	public BigDecimal getPhasePrmLowerWarnIncludeLossQtyStrategy(DataRow params, String orgCode,
			String phaseCode) {
		final String key = "wmsp0017";
		String phasePrmCode = "wmsp0017";
		return getPhasePrmBaseStartegyNumber(params, orgCode, phaseCode, key, phasePrmCode, true);
	}

	/**
	 * Same row-derived overload pattern for wmsp0017.
	 */
	public BigDecimal getPhasePrmLowerWarnIncludeLossQtyStrategy(DataRow params) {
		final String key = "wmsp0017";
		String phasePrmCode = "wmsp0017";
		String orgCode = params.getString("org_code");
		String phaseCode = params.getString("phase_code");
		return getPhasePrmBaseStartegyNumber(params, orgCode, phaseCode, key, phasePrmCode, true);
	}

	/**
	 * GY物料预警时间
	 */
	public BigDecimal getPhasePrmGyMtrlWarnTimeStrategy(DataRow params, String orgCode,
			String phaseCode) {
		final String key = "wmsp0018";
		String phasePrmCode = "wmsp0018";
		return getPhasePrmBaseStartegyNumber(params, orgCode, phaseCode, key, phasePrmCode, true);
	}

	/**
	 * Same row-derived overload pattern for wmsp0018.
	 */
	public BigDecimal getPhasePrmGyMtrlWarnTimeStrategy(DataRow params) {
		final String key = "wmsp0018";
		String phasePrmCode = "wmsp0018";
		String orgCode = params.getString("org_code");
		String phaseCode = params.getString("phase_code");
		return getPhasePrmBaseStartegyNumber(params, orgCode, phaseCode, key, phasePrmCode, true);
	}

	/**
	 * mo批量结案时一次产出倍数
	 */
	public BigDecimal getPhasePrmMoBatchMpProductTimesStrategy(DataRow params, String orgCode,
			String phaseCode) {
		final String key = "wmsp0020";
		String phasePrmCode = "wmsp0020";
		return getPhasePrmBaseStartegyNumber(params, orgCode, phaseCode, key, phasePrmCode, true);
	}

	/**
	 * Same row-derived overload pattern for wmsp0020.
	 */
	public BigDecimal getPhasePrmMoBatchMpProductTimesStrategy(DataRow params) {
		final String key = "wmsp0020";
		String phasePrmCode = "wmsp0020";
		String orgCode = params.getString("org_code");
		String phaseCode = params.getString("phase_code");
		return getPhasePrmBaseStartegyNumber(params, orgCode, phaseCode, key, phasePrmCode, true);
	}

	/**
	 * 全单结案合并方式(1:按照物料合并 2:按照供应商合并)
	 */
	public int getPhasePrmWholeMoMpMergeModelStrategy(DataRow params, String orgCode, String phaseCode) {
		final String key = "wmsp0021";
		String phasePrmCode = "wmsp0021";
		// Int phase lookup cached under wmsp0021.
		return getPhasePrmBaseStartegyInt(params, orgCode, phaseCode, key, phasePrmCode, true);
	}

	/**
	 * 结案超交数量入库范围
	 */
	@Deprecated
	public String getPhasePrmMpOverPartInStoreRangeStrategy(DataRow params, String orgCode, String phaseCode) {
		final String key = "wmsp0023";
		String phasePrmCode = "wmsp0023";
		// String phase lookup cached under wmsp0023, with notEmpty false.
		return getPhasePrmBaseStartegyString(params, orgCode, phaseCode, key, phasePrmCode, false);
	}

	/**
	 * 入库确认可选范围
	 */
	public String getPhasePrmRcvConfirmRangeStrategy(DataRow params, String orgCode, String phaseCode) {
		final String key = "wmsp0025";
		String phasePrmCode = "wmsp0025";
		// Phase counterpart of bsp080, chosen by getAllRcvConfirmRangeStrategy.
		return getPhasePrmBaseStartegyString(params, orgCode, phaseCode, key, phasePrmCode, false);
	}

	/**
	 * 入库的交易ERP信息同步
	 */
	public String getPhasePrmRcvTradeRangeStrategy(DataRow params, String orgCode, String phaseCode) {
		final String key = "wmsp0026";
		String phasePrmCode = "wmsp0026";
		// Phase counterpart of bsp081, chosen by getAllRcvTradeRangeStrategy.
		return getPhasePrmBaseStartegyString(params, orgCode, phaseCode, key, phasePrmCode, false);
	}

	/**
	 * 生产发料控制方式 (1:按照GT或制令 2:按照制造部门)
	 */
	public int getPhasePrmProdSupplyControlModelStrategy(DataRow params, String orgCode, String phaseCode) {
		final String key = "wmsp0027";
		String phasePrmCode = "wmsp0027";
		return getPhasePrmBaseStartegyInt(params, orgCode, phaseCode, key, phasePrmCode, true);
	}

	/**
	 * Delegates with the row's own org_code and phase_code, which gives the same codes as passing
	 * null.
	 */
	public int getPhasePrmProdSupplyControlModelStrategy(DataRow params) {
		return getPhasePrmProdSupplyControlModelStrategy(params, params.getString("org_code"),
				params.getString("phase_code"));
	}

	/**
	 * 全部出货都需要OQC检验的范围（ 年份,物料大类,物料中类,物料小类）
	 */
	public String getPhasePrmOqcAllCheckRangeStrategy(DataRow params, String orgCode, String phaseCode) {
		final String key = "wmsp0029";
		String phasePrmCode = "wmsp0029";
		return getPhasePrmBaseStartegyString(params, orgCode, phaseCode, key, phasePrmCode, false);
	}

	/**
	 * 回货确认可选范围
	 */
	public String getPhasePrmBackMtrlConfirmRangeStrategy(DataRow params, String orgCode, String phaseCode) {
		final String key = "wmsp0030";
		String phasePrmCode = "wmsp0030";
		// Phase counterpart of bsp146, chosen by getAllBackMtrlConfirmRangeStrategy.
		return getPhasePrmBaseStartegyString(params, orgCode, phaseCode, key, phasePrmCode, false);
	}

	/**
	 * 需要预检的工单退料的范围（年份-客户-物料大类-物料中类-物料小类...）
	 */
	public String getPhasePrmBackMtrlQcCheckRangeStrategy(DataRow params, String orgCode, String phaseCode) {
		final String key = "wmsp0031";
		String phasePrmCode = "wmsp0031";
		return getPhasePrmBaseStartegyString(params, orgCode, phaseCode, key, phasePrmCode, false);
	}

	/**
	 * 计算是否超排的方式And(负数and超领)(归零的数量纳入计算)
	 */
	public String getPhasePrmCalcOverRangeByNnQtyStrategy(DataRow params, String orgCode, String phaseCode) {
		final String key = "wmsp0032";
		String phasePrmCode = "wmsp0032";
		// Phase counterpart of bsp133, chosen by getAllCalcOverRangeByNnQtyStrategy.
		return getPhasePrmBaseStartegyString(params, orgCode, phaseCode, key, phasePrmCode, false);
	}

	/**
	 * ro((负数and超领)(归零的数量纳入计算))
	 */
	public String getPhasePrmCalcOverReturnRangeByNnQtyStrategy(DataRow params, String orgCode, String phaseCode) {
		final String key = "wmsp0034";
		String phasePrmCode = "wmsp0034";
		// Phase counterpart of bsp168, chosen by getAllCalcOverReturnRangeByNnQtyStrategy.
		return getPhasePrmBaseStartegyString(params, orgCode, phaseCode, key, phasePrmCode, false);
	}

	/**
	 * wmsp0035 分户长时相允许分户的厂区的范围,参数值(年份,物料大类,物料小类...)
	 */
	public String getPhasePrmMsdAutoPartStrategy(DataRow params, String orgCode, String phaseCode) {
		final String key = "wmsp0035";
		String phasePrmCode = "wmsp0035";
		return getPhasePrmBaseStartegyString(params, orgCode, phaseCode, key, phasePrmCode, false);
	}

	/**
	 * wmsp0036 散料出货数量默认全出 
	 */
	public String getPhasePrmOutQuantityBulkCheckStrategy(DataRow params, String orgCode, String phaseCode) {
		final String key = "wmsp0036";
		String phasePrmCode = "wmsp0036";
		return getPhasePrmBaseStartegyString(params, orgCode, phaseCode, key, phasePrmCode, false);
	}

	/**
	 * (na,b,c)当奇数发料或归零时，是否允许退料缴库
	 */
	public String getPhasePrmAllowBackMtrlRangeStrategy(DataRow params, String orgCode, String phaseCode) {
		final String key = "wmsp0037";
		String phasePrmCode = "wmsp0037";
		// Phase counterpart of bsp145, chosen by getAllAllowBackMtrlRangeStrategy.
		return getPhasePrmBaseStartegyString(params, orgCode, phaseCode, key, phasePrmCode, false);
	}

	/**
	 * (na,b,c)lz均消耗完的单据,退料时是否允许退料缴库
	 */
	public String getPhasePrmMtrlUsedUpNotAllowBackMtrlRangeStrategy(DataRow params, String orgCode, String phaseCode) {
		final String key = "wmsp0038";
		String phasePrmCode = "wmsp0038";
		return getPhasePrmBaseStartegyString(params, orgCode, phaseCode, key, phasePrmCode, false);
	}

	/**
	 * 全单结案合并方式(1:按照物料合并(modelno,coe,customerCode,customerPartCo 2:按照供应商合并）
	 */
	public int getPhasePrmWholeMoNotMergeMpModelStrategy(DataRow params, String orgCode, String phaseCode) {
		final String key = "wmsp0040";
		String phasePrmCode = "wmsp0040";
		return getPhasePrmBaseStartegyInt(params, orgCode, phaseCode, key, phasePrmCode, true);
	}

	/**
	 * n出货标签信息保证每箱全部信息为一线(1:单据 2:扫描LPN)
	 */
	public int getPhasePrmOutLabelControlModelStrategy(DataRow params, String orgCode, String phaseCode) {
		final String key = "wmsp0042";
		String phasePrmCode = "wmsp0042";
		return getPhasePrmBaseStartegyInt(params, orgCode, phaseCode, key, phasePrmCode, true);
	}

	/**
	 * mesp0121me工单排产时必须指定物料控制方式(1:主成品SKU 2:主材料SKU 3：SKU不控制)
	 */
	public int getPhasePrmMtrlMnOptsSkuControlModelStrategy(DataRow params, String orgCode, String phaseCode) {
		final String key = "mesp0121";
		String phasePrmCode = "mesp0121";
		// Goes through the phase service like the wmsp getters but with a mesp code, cached under
		// mesp0121.
		return getPhasePrmBaseStartegyInt(params, orgCode, phaseCode, key, phasePrmCode, true);
	}

	// =================all strategys================

	/**
	 * 是否管控点配料方式
	 */
	public Boolean isPointMtrlNeed(DataRow params) {
		// Requires org_code in the row before any lookup; what happens on failure is decided by
		// CheckHelper.
		checkHelper.checkParams(params, new String[] { "org_code" }, 5L);
		// Both codes are null, so the row's phase_code alone decides the source and the row
		// supplies both codes.
		int bsp0001 = getAllPointMtrlNeedStrategy(params, null, null);
		// True only when the resolved value is 0; any other int gives false.
		if (0 == bsp0001) {
			return true;
		}
		return false;
	}

	/**
	 * A phase parameter takes over when a phase is known. That means a non-blank phaseCode
	 * argument or a non-empty phase_code column selects bsp0001 from the phase service; otherwise
	 * bsp023 comes from the organization. Example: phaseCode null with row phase_code P1 takes the
	 * phase branch, and the phase helper then reads P1 from the row.
	 */
	public int getAllPointMtrlNeedStrategy(DataRow params, final String orgCode, final String phaseCode) {
		if (StringUtils.isBlank(phaseCode) && params.notExistsOrIsEmpty("phase_code")) {
			return getBsPrmPointMtrlNeedStrategy(params, orgCode);
		} else {
			return getPhasePrmPointMtrlNeedStrategy(params, orgCode, phaseCode);
		}
	}

	/**
	 * MN发料是否还包含RO收到的此物料的散料
	 */
	public Boolean isCalcOverRangeByNnQty(DataRow params, int compareValue) {
		// Same org_code requirement as isPointMtrlNeed.
		checkHelper.checkParams(params, new String[] { "org_code" }, 5L);
		// Resolves wmsp0032 when the row has a phase_code, otherwise bsp133.
		String wmsp0032 = getAllCalcOverRangeByNnQtyStrategy(params, null, null);
		// True when BsUtils.includeElement finds compareValue in the resolved value; the same
		// compareValue is used whichever source was chosen.
		if (BsUtils.includeElement(wmsp0032, compareValue)) {
			return true;
		}
		return false;
	}

	/**
	 * Same phase-first dispatch, choosing between bsp133 and wmsp0032.
	 */
	public String getAllCalcOverRangeByNnQtyStrategy(DataRow params, final String orgCode, final String phaseCode) {
		if (StringUtils.isBlank(phaseCode) && params.notExistsOrIsEmpty("phase_code")) {
			return getBsPrmCalcOverRangeByNnQtyStrategy(params, orgCode);
		} else {
			return getPhasePrmCalcOverRangeByNnQtyStrategy(params, orgCode, phaseCode);
		}
	}

	/**
	 * MN 退料是否还包含RO收到的此物料的散料
	 */
	public Boolean isCalcOverReturnRangeByNnQty(DataRow params, int compareValue) {
		// Same org_code requirement before the lookup.
		checkHelper.checkParams(params, new String[] { "org_code" }, 5L);
		// Resolves wmsp0034 when the row has a phase_code, otherwise bsp168.
		String wmsp0034 = getAllCalcOverReturnRangeByNnQtyStrategy(params, null, null);
		if (BsUtils.includeElement(wmsp0034, compareValue)) {
			return true;
		}
		return false;
	}

	/**
	 * Same phase-first dispatch, choosing between bsp168 and wmsp0034.
	 */
	public String getAllCalcOverReturnRangeByNnQtyStrategy(DataRow params, String orgCode, String phaseCode) {
		if (StringUtils.isBlank(phaseCode) && params.notExistsOrIsEmpty("phase_code")) {
			return getBsPrmCalcOverReturnRangeByNnQtyStrategy(params, orgCode);
		} else {
			return getPhasePrmCalcOverReturnRangeByNnQtyStrategy(params, orgCode, phaseCode);
		}
	}

	/**
	 * 获取保税物料出货模式
	 */
	public int getAllBondedMtrlOutModelStrategy(DataRow params, String orgCode, String phaseCode) {
		// Same phase-first dispatch, choosing between bsp132 and wmsp0002 and returning an int.
		if (StringUtils.isBlank(phaseCode) && params.notExistsOrIsEmpty("phase_code")) {
			return getBsPrmBondedMtrlOutModelStrategy(params, orgCode);
		} else {
			return getPhasePrmBondedMtrlOutModelStrategy(params, orgCode, phaseCode);
		}
	}

	/**
	 * 初始化时默认指定散料的范围
	 */
	public String getAllFirstBulkMtrlOutRangeStrategy(DataRow params, String orgCode, String phaseCode) {
		// Same phase-first dispatch, choosing between bsp136 and wmsp0001.
		if (StringUtils.isBlank(phaseCode) && params.notExistsOrIsEmpty("phase_code")) {
			return getBsPrmFirstBulkMtrlOutRangeStrategy(params, orgCode);
		} else {
			return getPhasePrmFirstBulkMtrlOutRangeStrategy(params, orgCode, phaseCode);
		}
	}

	/**
	 * 初始化时默认指定散料的范围-是否包含MN工单
	 */
	public boolean hasMnProdInFirstBulkMtrlOutRangeStrategy(DataRow params, String orgCode, String phaseCode) {
		// The value comes from whichever source the dispatcher picked, so the branch below must
		// repeat the same condition to know which source it came from.
		String value = getAllFirstBulkMtrlOutRangeStrategy(params, orgCode, phaseCode);
		// The organization value is tested for element 1 and the phase value for element 2.
		// Example: no phase and bsp136 holding an element 1 gives true; with a phase, wmsp0001
		// must hold element 2 instead.
		if (StringUtils.isBlank(phaseCode) && params.notExistsOrIsEmpty("phase_code")) {
			if (BsUtils.includeElement(value, 1)) {
				return true;
			}
		} else {
			if (BsUtils.includeElement(value, 2)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 初始化时默认指定散料的范围-是否包含其他工单(only bs)
	 */
	public boolean hasMnOtherInFirstBulkMtrlOutRangeStrategy(DataRow params, String orgCode) {
		// Always reads the organization parameter bsp136, even when the row has a phase_code.
		String value = getBsPrmFirstBulkMtrlOutRangeStrategy(params, orgCode);
		if (BsUtils.includeElement(value, 2)) {
			return true;
		}
		return false;
	}

	/**
	 * 初始化时默认指定散料的范围-是否包含测试工单MN_DEFINE(only bs)
	 */
	public boolean hasMnDefineInFirstBulkMtrlOutRangeStrategy(DataRow params, String orgCode) {
		// Tests the same bsp136 value as the check above, for element 3.
		String value = getBsPrmFirstBulkMtrlOutRangeStrategy(params, orgCode);
		if (BsUtils.includeElement(value, 3)) {
			return true;
		}
		return false;
	}

	/**
	 * 初始化时默认指定散料的范围-是否包含MN_RRC(only bs)
	 */
	public boolean hasMnRrcInFirstBulkMtrlOutRangeStrategy(DataRow params, String orgCode) {
		// Tests the same bsp136 value for element 4.
		String value = getBsPrmFirstBulkMtrlOutRangeStrategy(params, orgCode);
		if (BsUtils.includeElement(value, 4)) {
			return true;
		}
		return false;
	}

	/**
	 * 是否使用料塔
	 */
	public boolean isUsedTowerByStrategy(final DataRow params, final String orgCode) {
		// Each isUsed* check re-resolves bsp122 and tests one element: 1 here, then 7, 2, 6, 3, 4
		// and 5 below. In reuse mode the repeated calls read the cached column instead of calling
		// the service.
		String value = getBsPrmUsedSwhDevTypeStrategy(params, orgCode);
		if (BsUtils.includeElement(value, 1)) {
			return true;
		}
		return false;
	}

	/**
	 * 是否使用智能中心仓-仅Bs参数使用
	 */
	public boolean isUsedSmartCenterStoreByStrategy(final DataRow params, final String orgCode) {
		// Tests bsp122 for element 7; organization parameter only, with no phase variant.
		String value = getBsPrmUsedSwhDevTypeStrategy(params, orgCode);
		if (BsUtils.includeElement(value, 7)) {
			return true;
		}
		return false;
	}


  /**
	 * 是否使用亮灯货架
	 */
	public boolean isUsedLightShelfByStrategy(final DataRow params, final String orgCode) {
		// Tests bsp122 for element 2.
		String value = getBsPrmUsedSwhDevTypeStrategy(params, orgCode);
		if (BsUtils.includeElement(value, 2)) {
			return true;
		}
		return false;
	}

	/**
	 * 是否使用感应货架
	 */
	public boolean isUsedInductShelfByStrategy(final DataRow params, final String orgCode) {
		// Tests bsp122 for element 6.
		String value = getBsPrmUsedSwhDevTypeStrategy(params, orgCode);
		if (BsUtils.includeElement(value, 6)) {
			return true;
		}
		return false;
	}

	/**
	 * 是否使用AGV
	 */
	public boolean isUsedAgvByStrategy(final DataRow params, final String orgCode) {
		// Tests bsp122 for element 3.
		String value = getBsPrmUsedSwhDevTypeStrategy(params, orgCode);
		if (BsUtils.includeElement(value, 3)) {
			return true;
		}
		return false;
	}

	/**
	 * 是否使用CTU货架
	 */
	public boolean isUsedCtuShelfByStrategy(final DataRow params, final String orgCode) {
		// Tests bsp122 for element 4.
		String value = getBsPrmUsedSwhDevTypeStrategy(params, orgCode);
		if (BsUtils.includeElement(value, 4)) {
			return true;
		}
		return false;
	}

	/**
	 * 是否使用固态货架
	 */
	public boolean isUsedSolidShelfByStrategy(final DataRow params, final String orgCode) {
		// Tests bsp122 for element 5.
		String value = getBsPrmUsedSwhDevTypeStrategy(params, orgCode);
		if (BsUtils.includeElement(value, 5)) {
			return true;
		}
		return false;
	}

	/**
	 * 虚拟入库管控 (1:主材料+BOM控料物料 2：物料主数据中MTrx标识)
	 */
	public String getAllVmStoreRangeStrategy(DataRow params, String orgCode, String phaseCode) {
		// Same phase-first dispatch, choosing between bsp148 and wmsp0012.
		if (StringUtils.isBlank(phaseCode) && params.notExistsOrIsEmpty("phase_code")) {
			return getBsPrmVmStoreRangeStrategy(params, orgCode);
		} else {
			return getPhasePrmVmStoreRangeStrategy(params, orgCode, phaseCode);
		}
	}

	/**
	 * 虚拟入库管控-是否包含MN工单
	 */
	public boolean hasMnProdInVmStoreRangeStrategy(DataRow params, String orgCode, String phaseCode) {
		// The branch below repeats the dispatcher's condition so the element tested matches the
		// source: 1 for bsp148, 2 for wmsp0012.
		String value = getAllVmStoreRangeStrategy(params, orgCode, phaseCode);
		if (StringUtils.isBlank(phaseCode) && params.notExistsOrIsEmpty("phase_code")) {
			if (BsUtils.includeElement(value, 1)) {
				return true;
			}
		} else {
			if (BsUtils.includeElement(value, 2)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 获取最后入库允许的超收范围(1:主材料+BOM控料物料 2：物料主数据中MTrx标识)
	 */
	public String getAllMpOverRangeStrategy(DataRow params, String orgCode, String phaseCode) {
		// Same phase-first dispatch, choosing between bsp149 and wmsp0013.
		if (StringUtils.isBlank(phaseCode) && params.notExistsOrIsEmpty("phase_code")) {
			return getBsPrmMpOverRangeStrategy(params, orgCode);
		} else {
			return getPhasePrmMpOverRangeStrategy(params, orgCode, phaseCode);
		}
	}

	/**
	 * Same phase-first dispatch, choosing between bsp134 and wmsp0010.
	 */
	public String getAllMainAndMtrlAllowOverNotRangeStrategy(DataRow params, final String orgCode, final String phaseCode) {
		if (StringUtils.isBlank(phaseCode) && params.notExistsOrIsEmpty("phase_code")) {
			return getBsPrmMainAndMtrlAllowOverNotRangeStrategy(params, orgCode);
		} else {
			return getPhasePrmMainAndMtrlAllowOverNotRangeStrategy(params, orgCode, phaseCode);
		}
	}

	/**
	 * Same phase-first dispatch, choosing between bsp135 and wmsp0011.
	 */
	public String getAllMainAndMtrlAllowOverRangeStrategy(DataRow params, final String orgCode, final String phaseCode) {
		if (StringUtils.isBlank(phaseCode) && params.notExistsOrIsEmpty("phase_code")) {
			return getBsPrmMainAndMtrlAllowOverRangeStrategy(params, orgCode);
		} else {
			return getPhasePrmMainAndMtrlAllowOverRangeStrategy(params, orgCode, phaseCode);
		}
	}

	/**
	 * Same phase-first dispatch, choosing between bsp137 and wmsp0007.
	 */
	public String getAllAmtrlAllowOverRangeStrategy(DataRow params, final String orgCode, final String phaseCode) {
		if (StringUtils.isBlank(phaseCode) && params.notExistsOrIsEmpty("phase_code")) {
			return getBsPrmAmtrlAllowOverRangeStrategy(params, orgCode);
		} else {
			return getPhasePrmAmtrlAllowOverRangeStrategy(params, orgCode, phaseCode);
		}
	}

	/**
	 * Same phase-first dispatch, choosing between bsp138 and wmsp0008.
	 */
	public String getAllBmtrlAllowOverRangeStrategy(DataRow params, final String orgCode, final String phaseCode) {
		if (StringUtils.isBlank(phaseCode) && params.notExistsOrIsEmpty("phase_code")) {
			return getBsPrmBmtrlAllowOverRangeStrategy(params, orgCode);
		} else {
			return getPhasePrmBmtrlAllowOverRangeStrategy(params, orgCode, phaseCode);
		}
	}

	/**
	 * Same phase-first dispatch, choosing between bsp139 and wmsp0009.
	 */
	public String getAllCmtrlAllowOverRangeStrategy(DataRow params,  final String orgCode, final String phaseCode) {
		if (StringUtils.isBlank(phaseCode) && params.notExistsOrIsEmpty("phase_code")) {
			return getBsPrmCmtrlAllowOverRangeStrategy(params, orgCode);
		} else {
			return getPhasePrmCmtrlAllowOverRangeStrategy(params, orgCode, phaseCode);
		}
	}

	/**
	 * 获取最后入库允许的超收范围-是否包含MN工单
	 */
	public boolean hasMnProdInMpOverRangeStrategy(DataRow params, String orgCode, String phaseCode) {
		// The value comes from either bsp149 or wmsp0013, and the branch below tests element 1 or
		// 2 to match.
		String value = getAllMpOverRangeStrategy(params, orgCode, phaseCode);
		if (StringUtils.isBlank(phaseCode) && params.notExistsOrIsEmpty("phase_code")) {
			if (BsUtils.includeElement(value, 1)) {
				return true;
			}
		} else {
			if (BsUtils.includeElement(value, 2)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 获取最可选成品仓入库确认范围
	 */
	public String getAllRcvConfirmRangeStrategy(DataRow params, String orgCode, String phaseCode) {
		// Same phase-first dispatch, choosing between bsp080 and wmsp0025.
		if (StringUtils.isBlank(phaseCode) && params.notExistsOrIsEmpty("phase_code")) {
			return getBsPrmRcvConfirmRangeStrategy(params, orgCode);
		} else {
			return getPhasePrmRcvConfirmRangeStrategy(params, orgCode, phaseCode);
		}
	}

	/**
	 * 获取入库的交易ERP信息同步范围
	 */
	public String getAllRcvTradeRangeStrategy(DataRow params, String orgCode, String phaseCode) {
		// Same phase-first dispatch, choosing between bsp081 and wmsp0026.
		if (StringUtils.isBlank(phaseCode) && params.notExistsOrIsEmpty("phase_code")) {
			return getBsPrmRcvTradeRangeStrategy(params, orgCode);
		} else {
			return getPhasePrmRcvTradeRangeStrategy(params, orgCode, phaseCode);
		}
	}

	/**
	 * 获取当奇数发料或归零时，是否允许退料缴库
	 */
	public String getAllAllowBackMtrlRangeStrategy(DataRow params, String orgCode, String phaseCode) {
		// Same phase-first dispatch, choosing between bsp145 and wmsp0037.
		if (StringUtils.isBlank(phaseCode) && params.notExistsOrIsEmpty("phase_code")) {
			return getBsPrmAllowBackMtrlRangeStrategy(params, orgCode);
		} else {
			return getPhasePrmAllowBackMtrlRangeStrategy(params, orgCode, phaseCode);
		}
	}

	/**
	 * 获取允许退料确认的超领范围
	 */
	public String getAllBackMtrlConfirmRangeStrategy(DataRow params, String orgCode, String phaseCode) {
		// Same phase-first dispatch, choosing between bsp146 and wmsp0030.
		if (StringUtils.isBlank(phaseCode) && params.notExistsOrIsEmpty("phase_code")) {
			return getBsPrmBackMtrlConfirmRangeStrategy(params, orgCode);
		} else {
			return getPhasePrmBackMtrlConfirmRangeStrategy(params, orgCode, phaseCode);
		}
	}


}
