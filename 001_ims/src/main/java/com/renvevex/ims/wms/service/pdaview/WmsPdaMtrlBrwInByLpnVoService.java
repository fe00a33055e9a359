/*
 * Drives a PDA wizard in which a user returns borrowed material by scanning LPNs. saveByLpn reads
 * the step the client just finished, runs the matching checks or save on the injected return
 * service, and then builds the next screen as a PdaHtmlVo. That VO is written into the caller's
 * result. The screens run in this order: bill selection, returnable-material table, location scan,
 * LPN scan, then either a quantity entry for a single LPN or a stock table for a pack LPN, and
 * finally a success dialog. Each screen reads its context from params, where the material row at
 * index 0 of wms_brw_mtrl_table is treated as the selected row. getBackMtrlData and
 * getBackMtrlStockData serve the data that the two table components load.
 */
package com.renvevex.ims.wms.service.pdaview;

import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.wms.stockmanageattr.WmsMtrlBrwInByLpnService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.ClientConfirmException;
import com.renvevex.ims.fa.core.pda.component.DialogComponent;
import com.renvevex.ims.fa.core.pda.component.FormComponent;
import com.renvevex.ims.fa.core.pda.component.InfoComponent;
import com.renvevex.ims.fa.core.pda.component.TableComponent;
import com.renvevex.ims.fa.core.pda.handlers.FormComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.AppendInfosComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ButtonComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.InfosComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.NumberComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ScanTipComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.SelectorBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.TableComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.TextBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.util.PdaConstants;
import com.renvevex.ims.fa.core.pda.util.PdaHtmlVo;
import com.renvevex.ims.fa.core.pda.util.PdaStepModel;
import com.renvevex.ims.fa.core.pda.util.PdaUtils;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.web.util.BaseService;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * 借出物料按LPN扫码归还服务类
 */
public class WmsPdaMtrlBrwInByLpnVoService extends BaseService {

	/**
	 * 借出归还物料
	 */
	private static final String WMS_BRW_MTRL_TABLE = "wms_brw_mtrl_table";

	/**
	 * 组箱归还连码组
	 */
	private static final String BS_LPN_STOCK_TABLE = "bs_lpn_stock_table";

	/**
	 * 是否校验用户物料借出权限的参数键
	 */
	private static final String MTRL_POWER_KEY = "is_check_user_mtrl_power_for_brw";

	/**
	 * Holds every check, lookup and save for the return; this class only sequences the calls and
	 * builds the screens.
	 */
	@Autowired
	private WmsMtrlBrwInByLpnService wmsMtrlBrwInByLpnService;

	/**
	 * Used by addInfo to turn stored codes into display names for columns that have a mapping.
	 */
	@Autowired
	private ColumnMapHelper columnMapHelper;

	/**
	 * 扫码后获取借出单号+借出物料数据
	 *
	 * @param params
	 * @return DataRow 返回集合
	 *
	 */
	public DataRow scanLpnFindBrw(DataRow params) {
		// Passes straight through; the service alone decides how the scanned LPN maps to a bill.
		return wmsMtrlBrwInByLpnService.scanLpnFindBrw(params);
	}

	/**
	 * 获取借出单可归还物料数据
	 *
	 * @param params
	 * @return DataRow 返回集合
	 *
	 */
	public DataRow getBackMtrlData(DataRow params) {
		// step1.获取返回的可用归还信息
		DataTable brwMtrlData = wmsMtrlBrwInByLpnService.getBackMtrlData(params);
		// step2.返回前台回调数据
		DataRow result = DataRowImpl.create();
		// Stored under the same key that names the material table component, and
		// setUpdateCacheComponent reads it back from this key.
		result.setObject(WMS_BRW_MTRL_TABLE, brwMtrlData);
		return result;
	}

	/**
	 * 获取组箱LPN的归还库存数据
	 *
	 * @param params
	 * @return DataRow 返回集合
	 *
	 */
	public DataRow getBackMtrlStockData(DataRow params) {
		// step1.获取返回的可用归还信息
		DataTable backStockData = wmsMtrlBrwInByLpnService.checkForPackLpn(params);
		// step2.返回前台回调数据
		DataRow result = DataRowImpl.create();
		// Keyed by the name of the pack-stock table component so the returned rows line up with
		// that table.
		result.setObject(BS_LPN_STOCK_TABLE, backStockData);
		return result;
	}

	/**
	 * PDA按LPN归还保存入口函数
	 *
	 * @param params
	 * @param result
	 * @return DataRow 返回集合
	 *
	 */
	public DataRow saveByLpn(DataRow params, final DataRow result) {
		// step1.获取当前前台传过来的步骤名称
		String currentStep = PdaUtils.getCurrentStep(params);
		// step2.开启用户物料借出权限校验
		params.setString(MTRL_POWER_KEY, "y");
		// A ClientConfirmException from any check or save below skips the rest of the step and is
		// turned into a confirm response.
		try {
			// The case label is the step the client just submitted, and each case builds the
			// screen for the following step; for example, "select_bill" produces the
			// material-table screen.
			switch (currentStep) {
			case "start":
				// step3.构造首步前台对象
				getPdaHtmlVoByStartStep(params, result);
				// The start screen registers itself as step select_bill, so its submission comes
				// back into the next case.
				break;
			// Checks the chosen bill before listing its returnable materials.
			case "select_bill":
				// step4.校验所选借出单
				wmsMtrlBrwInByLpnService.checkSelectBrwCode(params);
				// step6.获取当前借出单相关可归还物料
				getPdaHtmlVoByStepShowBrwMtrlTable(params, result);
				break;
			// The check receives row 0 of the posted material table, which is the row the user
			// picked.
			case "select_brw_mtrl_table":
				// 校验当前归还物料是否为可归还状态
				wmsMtrlBrwInByLpnService.checkSelectBackMtrlRow(getSelectRow(params));
				// step5.构造扫描库位界面
				getPdaHtmlVoByStepScanCode(params, result);
				break;
			// From this step on, every request checks the bill and the scanned location again from
			// params before doing more.
			case "scan_storeloc_code":
				// step1.校验所选借出单
				wmsMtrlBrwInByLpnService.checkSelectBrwCode(params);
				// 校验扫码规则是否对应当前归还的信息范围
				wmsMtrlBrwInByLpnService.checkScanStorelocCode(params);
				// step2.构造扫描LPN界面
				getPdaHtmlVoByStepScanLpn(params, result);
				break;
			// After the LPN check, scan_lpn_type picks the branch: for example, 2 opens the
			// pack-LPN stock table and any other value opens the quantity entry.
			case "scan_lpn":
				// step1.校验所选借出单
				wmsMtrlBrwInByLpnService.checkSelectBrwCode(params);
				// 校验扫码规则是否对应当前归还的信息范围
				wmsMtrlBrwInByLpnService.checkScanStorelocCode(params);
				// step2.根据当前扫码的lpn进行校验
				wmsMtrlBrwInByLpnService.checkScanLpn(params);
				// step3.扫码类型为2时为组箱LPN
				if (params.getInt("scan_lpn_type") == 2) {
					// 展示组箱LPN的库存信息
					getPdaHtmlVoByStepShowBackMtrlStockTable(params, result);
				} else {
					// 否则录入归还数量
					getPdaHtmlVoByStepInputReturnQty(params, result);
				}
				break;
			// All four checks run before saveDataBySeqLpn, so a check that throws ends the request
			// before anything is saved.
			case "scan_brw_qty":
				// step1.校验所选借出单
				wmsMtrlBrwInByLpnService.checkSelectBrwCode(params);
				// 校验扫码规则是否对应当前归还的信息范围
				wmsMtrlBrwInByLpnService.checkScanStorelocCode(params);
				// 校验单个LPN的归还信息
				wmsMtrlBrwInByLpnService.checkForSeqLpn(params);
				// 校验录入的归还数量
				wmsMtrlBrwInByLpnService.checkInputBrwQty(params);
				// step2.按单个LPN保存归还
				wmsMtrlBrwInByLpnService.saveDataBySeqLpn(params);
				// step3.构造完成提示界面
				getPdaHtmlVoByStepEnd(params, result);
				break;
			// checkForPackLpn both validates and returns the rows to return; putting them into
			// params under bs_lpn_stock_table replaces whatever the client posted under that key
			// before saveDataByPackLpn reads it.
			case "show_lpn_stock_table":
				// step1.校验所选借出单
				wmsMtrlBrwInByLpnService.checkSelectBrwCode(params);
				// 校验扫码规则是否对应当前归还的信息范围
				wmsMtrlBrwInByLpnService.checkScanStorelocCode(params);
				// 进行扫码组箱信息的归还校验
				DataTable backDataTable = wmsMtrlBrwInByLpnService.checkForPackLpn(params);
				// 拼接信息
				params.setObject(BS_LPN_STOCK_TABLE, backDataTable);
				// 执行归还操作
				wmsMtrlBrwInByLpnService.saveDataByPackLpn(params);
				// step3.构造完成提示界面
				getPdaHtmlVoByStepEnd(params, result);
			// For an unknown step nothing is built and result comes back unchanged.
			default:
				break;
			}

		} catch (ClientConfirmException e) {
			// Returns the converted confirm VO in place of the normal result.
			return PdaUtils.convertToConfirmVoDefault(e, params, result);
		}
		// After the switch, result holds the screen JSON written by one of the builder methods.
		return result;

	}

	/**
	 * 构造成功提示
	 *
	 * @param params
	 * @param result
	 *
	 */
	private void getPdaHtmlVoByStepEnd(DataRow params, DataRow result) {

		// step1.实例化使用的相关前台对象
		String currentStep = "scan_brw_qty";
		// The pack-LPN path also ends here, so both return paths finish with the step model and
		// buttons of scan_brw_qty.
		PdaHtmlVo vo = new PdaHtmlVo();

		// =======================基本信息赋值操作====================================
		// 1.设置步骤信息
		setPdaStepModel(params, vo, "scan_brw_qty");
		// 2.添加上次操作信息
		addHistoryInfoComponent(params, vo);
		// 3.添加提示消息
		setDialogComponent(params, vo);
		// 4.设置缓存组件
		setUpdateCacheComponent(params, vo);

		// step3.最后赋值到返回对象
		PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
	}

	/**
	 * ===========================步骤一：组织编码|借出单号|LPN扫码
	 *
	 * @param params
	 * @param result
	 *
	 */
	private void getPdaHtmlVoByStartStep(DataRow params, DataRow result) {
		// step1.创建相关表单组件
		FormComponent formComponent = new FormComponentHandler().build().setName(PdaConstants.PDA_FORM)
				.addComponent(new SelectorBoxComponentHandler().build().setName("org_code")
						.setLabel(messageHelper.getColumn("org_code")).setSelectorCode("ims_org")
						.setDefaultValue(authorityHelper.getDefOrgCode("select")))
				.addComponent(new SelectorBoxComponentHandler().build().setName("brw_code")
						.setLabel(messageHelper.getColumn("brw_code")).setSelectorCode("wms_brw_hd"))
				// 扫码LPN查找借出单的录入框
				.addComponent(new TextBoxComponentHandler().build().setLabel(messageHelper.get("wms.msg.2385"))
						.setName("scan_lpn_find_brw_code").setRequire("n")
						.setTrigger("enter").setFocus("y"))
				// 添加相关清除组件
				.addClearComponent(new String[] { "scan_lpn_find_brw_code" });

		// step2.设置步骤组件并进行相关属性赋值操作
		PdaHtmlVo vo = new PdaHtmlVo();
		// Step names are set by hand here instead of through setPdaStepModel, so this screen has
		// no return step.
		String currentStep = "select_bill";
		// Used as the next step so that submitting the form leads on to the returnable-material
		// table.
		String nextStep = "select_brw_mtrl_table";
		// setButtonComponent below reads the current step from the step model set here, so this
		// call has to come first.
		vo.addStep(currentStep, currentStep, nextStep, currentStep);
		// The form holds an organisation selector that defaults to the user's organisation, a bill
		// selector, and an optional LPN box that submits on enter; that box is cleared again
		// through the clear component.
		vo.setFormComponent(formComponent);

		// 最终设置自定义button组件
		setButtonComponent(vo, params);
		// step3.最后赋值到返回对象并获取首步VO返回操作
		PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
	}

	/**
	 * 步骤二:展示借出单可归还物料
	 *
	 * @param params
	 * @param result
	 *
	 */
	private void getPdaHtmlVoByStepShowBrwMtrlTable(DataRow params, DataRow result) {

		// step1.定义变量步骤相关变量
		String currentStep = "select_brw_mtrl_table";

		// =======================实例化相关组件，以及相关属性赋值==================================
		// 可归还物料单
		TableComponent brwMtrlTable = new TableComponentHandler().build().setName(WMS_BRW_MTRL_TABLE)
				// 数据为空时不进入下一步
				.setNullTableNotToNext("y").setLabel(messageHelper.get("bs.msg.0576"))
				// 基础列表栏位
				.addColModelsList(new String[] { "mtrl_code", "mtrl_name", "mtrl_desc", "brw_cmp_qty", "brw_back_qty",
						"wms_stay_back_qty", "mtrl_spcl", "munit", "munit_name", "remark" })
				// 隐藏列表栏位
				.addColModel("seq", "y", null, null).addPrimaryKeys(new String[] { "mtrl_code" })
				.setUrl("wms/wmsStockManageAttr/pdaReturn/getBackMtrlData");

		// =============================设置表单组件、返回按钮赋值步骤=================================
		// 必须先创建对象，后添加相关相关变量
		PdaHtmlVo vo = new PdaHtmlVo();
		// The table refuses to advance when empty, and its primary key mtrl_code is the same key
		// setUpdateCacheComponent uses to find the selected row.
		vo.addTableComponent(brwMtrlTable);
		// 步骤VO信息
		setPdaStepModel(params, vo, "select_brw_mtrl_table");

		// 使用默认的赋值操作显示相关按钮
		setButtonComponent(vo, params);
		// 最后赋值到返回对象
		PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
	}

	/**
	 * 步骤二点一:扫描库位编码
	 *
	 * @param params
	 * @param result
	 *
	 */
	private void getPdaHtmlVoByStepScanCode(DataRow params, DataRow result) {

		// step1.定义变量步骤相关变量
		String currentStep = "scan_storeloc_code";

		// =======================实例化相关组件，以及相关属性赋值==================================
		// 设置返回对象
		PdaHtmlVo vo = new PdaHtmlVo();

		// 相关表单组件
		FormComponent formComponent = new FormComponentHandler().build().setName(PdaConstants.PDA_FORM).setScanForm("y")
				.addComponent(new TextBoxComponentHandler().build().setName("scan_code").setFocus("y")
						.setTriggerOverride("enter").setRequire("n")
						.setAfterToolBtnFnOverride("submitNextStep")
						.setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan",
								new Object[] { messageHelper.getColumn("storeloc_code") })));
		// The scan box submits on enter and hands off to submitNextStep, so each scan is posted as
		// the scan_storeloc_code step.
		vo.setFormComponent(formComponent);

		// 获取相关可用归还的信息
		DataRow selRow = getSelectRow(params);
		// 添加滚动组件
		addScanInfoComponent(params, selRow, vo);

		// 提示信息提示范围
		InfoComponent snInfoComponent = new AppendInfosComponentHandler().build().setName("defineInfo")
				.setLabel(messageHelper.get("wms.msg.0218")).setHide("n");
		// Label and value are both built with the same "one and other" format, pairing store with
		// location, such as the selected row's store code next to its location code.
		String storeLabel = messageHelper.getAsFormat("common.ui.pda.oneandother",
				new Object[] { messageHelper.getColumn("store_code"), messageHelper.getColumn("storeloc_code") });
		String storeVal = messageHelper.getAsFormat("common.ui.pda.oneandother",
				new Object[] { selRow.getString("store_code"), selRow.getString("storeloc_code") });
		// The expected store and location shown here come from the selected material row, not from
		// what was scanned.
		snInfoComponent.addInfo(storeLabel, storeVal, "rec_storeloc");
		vo.addInfoComponent(snInfoComponent);

		// Next step becomes scan_lpn and return goes back to the material table.
		setPdaStepModel(params, vo, "scan_storeloc_code");

		// 显示相关按钮
		setButtonComponent(vo, params);

		// 最后赋值到返回对象
		PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
	}

	/**
	 * 步骤二点二:扫描物料对应的lpn
	 *
	 * @param params
	 * @param result
	 *
	 */
	private void getPdaHtmlVoByStepScanLpn(DataRow params, DataRow result) {

		// step1.定义变量步骤相关变量
		String currentStep = "scan_lpn";

		// =======================实例化相关组件，以及相关属性赋值==================================
		// 设置返回对象
		PdaHtmlVo vo = new PdaHtmlVo();

		// 相关表单组件
		FormComponent formComponent = new FormComponentHandler().build().setName(PdaConstants.PDA_FORM).setScanForm("y")
				.addComponent(new TextBoxComponentHandler().build().setName("lpn_qrcode")
						.setFocus("y").setTriggerOverride("enter")
						.setAfterToolBtnFnOverride("submitNextStep")
						.setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan",
								new Object[] { messageHelper.get("common.ui.pda.lpnorpacklpnqrcode") })));
		// lpn_qrcode is the field that setDialogComponent clears after a successful single-LPN
		// return, so the user can scan the next LPN.
		vo.setFormComponent(formComponent);

		// 获取相关可用归还的信息
		DataRow selectRow = getSelectRow(params);
		// 添加滚动组件
		addScanInfoComponent(params, selectRow, vo);

		// 提示信息
		vo.addInfoComponent(new AppendInfosComponentHandler().build().setName("defineInfo").setHide("y"));

		// scan_lpn has no case in setPdaStepModel, so its next step stays scan_lpn.
		setPdaStepModel(params, vo, "scan_lpn");

		// 显示相关按钮
		setButtonComponent(vo, params);

		// 最后赋值到返回对象
		PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
	}

	/**
	 * 步骤三:录入归还数量
	 *
	 * @param params
	 * @param result
	 *
	 */
	private void getPdaHtmlVoByStepInputReturnQty(DataRow params, DataRow result) {

		// step1.定义变量步骤相关变量
		String currentStep = "scan_brw_qty";

		// =======================实例化相关组件，以及相关属性赋值==================================
		// 设置返回对象
		PdaHtmlVo vo = new PdaHtmlVo();
		// 相关表单组件
		FormComponent formComponent = new FormComponentHandler().build().setName(PdaConstants.PDA_FORM).setScanForm("y")
				.addComponent(new NumberComponentHandler().build().setValueType("n")
						.setBaseDataOverride("number",
								messageHelper.getAsFormat("common.ui.pda.pleaseinput",
										new Object[] { messageHelper.get("wms.msg.2399") }),
								"input_back_qty")
						.setRequire("y").setFocus("y").setKeyBoard("y")
						.setTriggerOverride("enter").setAfterToolBtnFnOverride("submitNextStep"));
		// The required number field input_back_qty is later echoed by addHistoryInfoComponent on
		// the success screen.
		vo.setFormComponent(formComponent);
		// Next step is set to scan_lpn so that the flow goes back to LPN scanning after the
		// quantity is saved.
		setPdaStepModel(params, vo, "scan_brw_qty");
		// 设置组件表格缓存组件内容
		setUpdateCacheComponent(params, vo);

		// 获取相关可用归还的信息
		DataRow selectRow = getSelectRow(params);
		// 添加滚动组件
		addScanInfoComponent(params, selectRow, vo);

		// 提示信息
		InfoComponent appendComponent = new AppendInfosComponentHandler().build().setName("scanInfo")
				.addInfo(messageHelper.getColumn("lpn"), params.getString("lpn"), "lpn");
		// Shows the LPN taken from params beside the quantity box so the user can see which LPN
		// the quantity applies to.
		vo.addInfoComponent(appendComponent);

		// 显示相关按钮
		setButtonComponent(vo, params);

		// 最后赋值到返回对象
		PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);

	}

	/**
	 * (组箱入口函数)步骤二:展示组箱LPN的库存数据
	 *
	 * @param params
	 * @param result
	 *
	 */
	private void getPdaHtmlVoByStepShowBackMtrlStockTable(DataRow params, DataRow result) {

		// step1.定义变量步骤相关变量
		String currentStep = "show_lpn_stock_table";

		// =======================实例化相关组件，以及相关属性赋值==================================
		// 组箱库存表
		TableComponent stockDataTable = new TableComponentHandler().build().setName(BS_LPN_STOCK_TABLE)
				// 数据为空时仍可进入下一步
				.setNullTableNotToNext("n")
				// 基础列表栏位
				.addColModelsList(
						new String[] { "lpn", "lpn_qty", "mtrl_code", "mtrl_name", "mtrl_desc", "store_code",
								"store_name", "wms_brw_out_by", "wms_brw_out_name", "wms_brw_out_date" })
				// 隐藏列表栏位
				.addColModel("lpn_id", "y", null, null).addColModel("seq", "y", null, null)
				.addPrimaryKeys(new String[] { "lpn_id" })
				.setUrl("wms/wmsStockManageAttr/pdaReturn/getBackMtrlStockData");

		// =============================设置表单组件、返回按钮赋值步骤=================================
		// 必须先创建对象，后添加相关相关变量
		PdaHtmlVo vo = new PdaHtmlVo();
		// Unlike the material table this one may advance when empty, and rows are keyed by the
		// hidden lpn_id.
		vo.addTableComponent(stockDataTable);
		// 步骤VO信息
		setPdaStepModel(params, vo, "show_lpn_stock_table");

		// 使用默认的赋值操作显示相关按钮
		setButtonComponent(vo, params);
		// 最后赋值到返回对象
		PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
	}

	/**
	 * 修改table数据组件
	 *
	 * @param params
	 * @param vo
	 *
	 */
	private void setUpdateCacheComponent(DataRow params, PdaHtmlVo vo) {
		// step1.重新获取可归还物料数据
		DataTable showTable = getBackMtrlData(params).getObject(WMS_BRW_MTRL_TABLE, DataTable.class);
		// Only a non-empty reload updates the cached table; an empty reload leaves the cache
		// component unset.
		if (showTable.isNotEmpty()) {
			// The selected row is matched against the fresh rows by mtrl_code, which is the
			// material table's primary key.
			DataRow selectRow = getSelectRow(params);
			String[] tableKey = { "mtrl_code" };
			PdaUtils.setUpdateCacheComponent(params, WMS_BRW_MTRL_TABLE, true, selectRow, tableKey, showTable, vo);
			// Flags the cache so the client replaces its material table with the reloaded
			// quantities.
			vo.getCacheComponent().setUpdateTable("y");
			// Scroll info is built from the cache's selected row, so it shows the reloaded
			// quantities rather than the posted ones.
			addScanInfoComponent(params, vo.getCacheComponent().getSelectRow(), vo);
		}
	}

	/**
	 * 设置选中的步骤
	 *
	 * @param params
	 * @param vo
	 * @param currentStep
	 *
	 */
	private void setPdaStepModel(DataRow params, PdaHtmlVo vo, String currentStep) {

		// The step the client posted becomes the last step, such as scan_lpn when building the
		// scan_brw_qty screen.
		String lastStep = PdaUtils.getCurrentStep(params);
		PdaStepModel pdaStepModel = new PdaStepModel();
		pdaStepModel.setLastStep(lastStep);
		pdaStepModel.setCurrentStep(currentStep);
		// Every screen built through this method returns to the returnable-material table.
		pdaStepModel.setReturnStep("select_brw_mtrl_table");
		// Steps with no case keep their own name as the next step.
		String nextStep = currentStep;
		switch (currentStep) {
		case "select_bill":
			nextStep = "select_brw_mtrl_table";
			break;
		case "select_brw_mtrl_table":
			nextStep = "scan_storeloc_code";
			break;
		// Both the pack-stock table and the location scan lead on to LPN scanning.
		case "show_lpn_stock_table":
		case "scan_storeloc_code":
			nextStep = "scan_lpn";
			break;
		// After a quantity entry the next step loops back to LPN scanning, so several LPNs can be
		// returned against one bill.
		case "scan_brw_qty":
			nextStep = "scan_lpn";
			// 返回可归还物料列表
			pdaStepModel.setReturnStep("select_brw_mtrl_table");
			break;
		default:
			break;
		}
		// The value set here is the one the switch above chose.
		pdaStepModel.setNextStep(nextStep);
		// setButtonComponent reads the current step back from this model.
		vo.setStepModel(pdaStepModel);
	}

	/**
	 * 根据当前步骤设置按钮组件
	 *
	 * @param vo
	 * @param params
	 *
	 */
	private void setButtonComponent(PdaHtmlVo vo, DataRow params) {

		// =======================设置当前步骤，设置自定义的按钮效果==================================
		String currentStep = vo.getStepModel().getCurrentStep();
		// Only the select_bill case defines button objects; the other cases list which of those
		// named buttons to show.
		switch (currentStep) {
		case "select_bill":
			// Every button except nextButton starts hidden.
			vo.addButtonComponent(new ButtonComponentHandler().build().setLabel(messageHelper.get("common.ui.pda.nextstep"))
					.setName("nextButton").setHide("n"))
					.addButtonComponent(new ButtonComponentHandler().build().setLabel(messageHelper.get("common.ui.pda.laststep"))
							.setName("lastButton").setHide("y"))
					.addButtonComponent(new ButtonComponentHandler().build()
							.setLabel(messageHelper.get("common.ui.pda.selectbill")).setName("select_bill")
							.setHide("y").setTrigger("click")
							.setAfterToolBtnFn("skipToStep").setSkipToStep("select_bill"))
					.addButtonComponent(new ButtonComponentHandler().build().setLabel(messageHelper.get("common.ui.pda.return"))
							.setName("returnButton").setHide("y"))
					.addButtonComponent(new ButtonComponentHandler().build().setLabel(messageHelper.get("common.ui.pda.skip"))
							.setName("skipButton").setHide("y"))
					.addButtonComponent(new ButtonComponentHandler().build()
							.setLabel(messageHelper.get("common.ui.pda.refresh")).setName("refreshButton")
							.setHide("y"))
					.addButtonComponent(new ButtonComponentHandler().build()
							.setLabel(messageHelper.get("common.ui.button.ok")).setName("okButton")
							.setHide("y").setTrigger("click")
							.setAfterToolBtnFn("submitNextStep"));
			// The select_bill button jumps back to bill selection, and okButton submits the next
			// step.
			break;
		case "select_brw_mtrl_table":
			// On the material table the user can go on, refresh, or pick another bill.
			vo.addShowButtonComponent(new String[] { "nextButton", "refreshButton", "select_bill" });
			break;
		case "scan_storeloc_code":
			vo.addShowButtonComponent(new String[] { "returnButton", "skipButton" });
			break;
		case "scan_lpn":
			vo.addShowButtonComponent(new String[] { "returnButton", "lastButton" });
			break;
		case "scan_brw_qty":
			vo.addShowButtonComponent(new String[] { "lastButton", "returnButton" });
			break;
		case "show_lpn_stock_table":
			// okButton is shown only on the pack-stock table, where it submits the whole pack
			// return.
			vo.addShowButtonComponent(new String[] { "lastButton", "returnButton", "okButton" });
			break;
		default:
			// Steps that are not listed show only the return button.
			vo.addShowButtonComponent(new String[] { "returnButton" });
			break;
		}

	}

	/**
	 * 添加滚动提示数据
	 *
	 * @param params 前台参数
	 * @param selRow 选中的归还物料行
	 * @param vo     返回对象
	 *
	 */
	private void addScanInfoComponent(DataRow params, DataRow selRow, PdaHtmlVo vo) {
		// 展示公共滚动栏位
		InfoComponent infoComponent = new InfosComponentHandler().build().setName("scanInfo");
		// Bill, material and quantity columns come from the selected material row.
		addInfo(infoComponent, selRow, "org_code", "brw_code", "mtrl_code", "brw_cmp_qty",
				"brw_back_qty", "wms_stay_back_qty", "mtrl_name", "mtrl_desc");
		// The scanned location is added only once it is in params, which is after the location
		// step.
		if (params.exists("storeloc_code")) {
			addInfo(infoComponent, params, "storeloc_code");
		}
		vo.addInfoComponent(infoComponent);
	}

	/**
	 * 添加上次操作内容提示数据
	 *
	 * @param params
	 * @param vo
	 *
	 */
	private void addHistoryInfoComponent(DataRow params, PdaHtmlVo vo) {
		InfoComponent historyInfoComponent = new InfosComponentHandler().build()
				.setLabel(messageHelper.get("common.ui.pda.lastoperateinfo")).setName("historyInfo");
		// final_scan_lpn is shown under the plain "lpn" label by addInfo.
		addInfo(historyInfoComponent, params, "org_code", "brw_code", "final_scan_lpn");
		// The entered quantity is added by hand because it has its own message label and no column
		// label.
		historyInfoComponent.addInfo(messageHelper.get("wms.msg.2399"), params.getString("input_back_qty"));
		addInfo(historyInfoComponent, params, "mtrl_code", "mtrl_name", "mtrl_desc", "lotno", "sku_code");
		// The flag is y when params lack sku_code, which is the last entry added here.
		historyInfoComponent.setLastInfoHide(BsUtils.convertBooleanToYN(params.notExists("sku_code")));
		vo.addInfoComponent(historyInfoComponent);
	}

	/**
	 * 提示信息
	 *
	 * @param params
	 * @param vo
	 *
	 */
	private void setDialogComponent(DataRow params, PdaHtmlVo vo) {
		// step1.进行相关回调内容展示(根据当前借出单完毕与否来进行不同提示)
		String brwCode = params.getString("brw_code");
		// 默认跳转到扫描LPN
		String skipStep = "scan_lpn";
		// By default the dialog shows a plain success message and returns to LPN scanning.
		String successMsg = messageHelper.get("common.ui.pda.operatesuccess");
		// 如果当前借出单已归还完毕，则提示完毕并回到选择借出单
		if (BsUtils.checkColumnEquals(params, "cur_hd_cmp_back", new Object[] { "y" })) {
			// When cur_hd_cmp_back is y the bill is fully returned, so the dialog names the bill
			// and goes back to bill selection.
			skipStep = "select_bill";
			successMsg = messageHelper.getAsFormat("wms.msg.2393", new Object[] { brwCode });
		}
		// Bill selection clears brw_code and LPN scanning clears lpn_qrcode, so the next input
		// starts empty.
		String clearCode = "select_bill".equals(skipStep) ? "brw_code"
				: "lpn_qrcode";
		DialogComponent dialogComponent = new ScanTipComponentHandler().build().setTag("scanTip")
				.setMessage(successMsg).setAfterToolBtnFn("skipToStep")
				.setSkipToStep(skipStep).addClearComponent(new String[] { clearCode });
		// The dialog's skipToStep action moves the client to the chosen step once the message is
		// acknowledged.
		vo.setDialogComponent(dialogComponent);
	}

	/**
	 * 获取选中的行对象
	 *
	 * @param params
	 * @return 选中的行
	 *
	 */
	private DataRow getSelectRow(DataRow params) {
		// Row 0 of the material table posted by the client is treated as the selected row
		// everywhere in this class.
		return params.getObject(WMS_BRW_MTRL_TABLE, DataTable.class).get(0);
	}

	/**
	 * 设置滚动组件信息
	 *
	 * @param infoComponent
	 * @param params        接口返回参数
	 * @param columnCodes   列表编码
	 *
	 */
	private void addInfo(InfoComponent infoComponent, DataRow params, String... columnCodes) {
		// Returns at once when no column codes are passed.
		if (columnCodes == null || columnCodes.length < 1) {
			return;
		}
		for (String columnCode : columnCodes) {
			// A column missing from params still gets a row, with an empty value under its own
			// label.
			String val = "";
			if (params.exists(columnCode)) {
				val = params.getString(columnCode);
				if (columnMapHelper.exists(columnCode)) {
					// Mapped columns show the display name for the code, not the raw value.
					val = columnMapHelper.getColumnValueName(columnCode, val);
				}
				if ("final_scan_lpn".equals(columnCode)) {
					// The label "lpn" is used for this column only when it exists; the continue
					// stops a second row being added for it.
					infoComponent.addInfo(messageHelper.getColumn("lpn"), val, columnCode);
					continue;
				}
			}
			// Label comes from the column's own message entry.
			infoComponent.addInfo(messageHelper.getColumn(columnCode), val, columnCode);
		}
	}
}
