/*
 * Drives the handheld material loading screen as a step machine. saveLoadMtrl reads the current
 * and next step from the request, runs the matching check in MesSimpleLoadMtrlService, and builds
 * the next screen into result. The barcode detail table held in params lists the collect steps in
 * order. getPdaHtmlVoByStepNext walks that table by clt_column_code, repeats a step while it may
 * continue, and on the last row saves and shows a dialog that jumps back to a start-of-cycle step.
 * Screens are built as PdaHtmlVo objects from form, info and button components, and PdaUtils turns
 * them into the response; the param keys for the table, scan value, selector condition and scanned
 * column code are read from the service.
 */
package com.renvevex.ims.mes.service.pdaview;

import com.renvevex.ims.common.service.mes.feedingmanage.MesSimpleLoadMtrlService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.dbinit.util.ColumnType;
import com.renvevex.ims.fa.core.exception.ClientConfirmException;
import com.renvevex.ims.fa.core.pda.component.DialogComponent;
import com.renvevex.ims.fa.core.pda.component.FormComponent;
import com.renvevex.ims.fa.core.pda.component.InfoComponent;
import com.renvevex.ims.fa.core.pda.handlers.FormComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ButtonComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.DateComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.InfosComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.NumberComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ScanTipComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.SelectorBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.TextBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.util.PdaHtmlVo;
import com.renvevex.ims.fa.core.pda.util.PdaUtils;
import com.renvevex.ims.fa.core.util.ModelColumnDto;
import com.renvevex.ims.fa.web.cache.ModelCacheHelper;
import com.renvevex.ims.fa.web.util.BaseService;
import com.renvevex.ims.fa.web.util.FormatHelper;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Pda拉料上料简单流程页
 */
public class MesPdaSimpleLoadMtrlVoService extends BaseService {

	/**
	 * Service that holds the checks, the save, the scan lists and the param key names this page
	 * uses.
	 */
	@Autowired
	private MesSimpleLoadMtrlService mesSimpleLoadMtrlService;

	/**
	 * Supplies column metadata, which is used to choose number or date inputs and to format date
	 * scan values.
	 */
	@Autowired
	private ModelCacheHelper modelCacheHelper;
	
	/**
	 * Formats Date and epoch-millisecond scan values for display in the info blocks.
	 */
	@Autowired
	private FormatHelper formatHelper;

	
	/**
	 * 1.保存
	 *
	 * @param params
	 * @param result
	 */
	public DataRow saveLoadMtrl(DataRow params, DataRow result) {
		// Both steps come from the request; currentStep picks the branch below, and nextStep tells
		// a normal submit apart from the "collect_end" button.
		String currentStep = PdaUtils.getCurrentStep(params);
		String nextStep = PdaUtils.getNextStep(params);
		
		//1.检查条码数据表是否有更新
		mesSimpleLoadMtrlService.checkCltDtUpdated(params);

		//每次操作前，删除此步骤的 clt_column_code
		params.remove(this.getScanCltColumnCodeKey());
		// A ClientConfirmException from any check or from the save inside step-next is turned into
		// a confirm response instead of a step screen.
		try {

			// "start" only builds the header form, "select_mo_code" validates the header and opens
			// the first collect row, and any other value is treated as a collect step code.
			switch (currentStep) {
				case "start":// 起始步骤
					this.getPdaHtmlVoByStartStep(params, result);
					break;
				case "select_mo_code":// 选择工单步骤
					//1.检查选择工单
					mesSimpleLoadMtrlService.checkStepSelectMoCode(params);

					// With current step select_mo_code, step-next always opens row 0 of the
					// barcode detail table.
					this.getPdaHtmlVoByStepNext(params, result);
					break;
				default:// 其它步骤
					//每次操作前，设置step的 clt_column_code
					this.setScanCltColumnCode(params);
					//1.校验
					if("collect_end".equals(nextStep)) {
						//最后的标签收集中
						mesSimpleLoadMtrlService.checkStepCollectEnd(params);
					}else{
						//不是最后的标签收集中
						mesSimpleLoadMtrlService.checkStepNext(params);
					}

					// The scanned column code is set before the checks, so the service sees which
					// collect step the scan value belongs to.
					this.getPdaHtmlVoByStepNext(params, result);
					break;
			}
		} catch (ClientConfirmException e) {
			// The confirm path also drops the temporary detail table, but it returns before the
			// selector condition is rebuilt and before the scanned column code is set again.
			this.removeCltDtTable(params);
			return PdaUtils.convertToConfirmVoDefault(e, params, result);
		}

		//移除 条码明细表 的 临时对象
		this.removeCltDtTable(params);
		// The selector condition row from the request is rebuilt as a Params object, and its
		// nested fix_params and self_validate_params rows are converted the same way before the
		// outer row is copied.
		if(params.exists(this.getSelectorConditionKey())){
			Params conParams = new Params();
			DataRow finalRow = params.getObject(this.getSelectorConditionKey(), DataRow.class);

			//2.处理、转换、复制module指定的固定参数
			String fixParamsKey = "fix_params";
			if (finalRow.exists(fixParamsKey)) {
				Params fixParams = new Params().addAll(finalRow.getObject(fixParamsKey, DataRow.class));
				finalRow.setObject(fixParamsKey, fixParams);
			}
			//2.处理、转换、复制module指定的搜索项映射参数
			String selfValidateParamsKey = "self_validate_params";
			if (finalRow.exists(selfValidateParamsKey)) {
				Params selfValidateParams = new Params().addAll(finalRow.getObject(selfValidateParamsKey, DataRow.class));
				finalRow.setObject(selfValidateParamsKey, selfValidateParams);
			}

			// Copying finalRow after the nested conversions means conParams holds the converted
			// Params children, not the original rows.
			conParams.addAll(finalRow);
			params.setObject(this.getSelectorConditionKey(), conParams);
		}

		// The selector condition only goes back to the client when this response's next step uses
		// a selector (clt_method 2), which is when the flag is set; otherwise it is dropped. The
		// flag itself is never returned.
		if(params.notExistsOrIsEmpty("vo_clt_method_is_selector")) {
			params.remove(this.getSelectorConditionKey());
		} else {
			//移除不用传到前端去
			params.remove("vo_clt_method_is_selector");
		}

		//每次操作后，设置step的 clt_column_code
		this.setScanCltColumnCode(params);
		return result;
	}

	/**
	 *设置step的 clt_column_code
	 * @param params
	 */
	private void setScanCltColumnCode(DataRow params){

		// The scanned column code is simply the current step name, because collect steps are named
		// by their clt_column_code.
		params.setString(this.getScanCltColumnCodeKey(), this.getScanCltColumnCode(params));
	}

	/**
	 *获取step的 clt_column_code
	 * @param params
	 */
	private String getScanCltColumnCode(DataRow params){

		// For a collect step such as "lpn", this returns "lpn", which is matched against
		// clt_column_code in the detail table.
		return PdaUtils.getCurrentStep(params);
	}

	/**
	 * 获取条码明细表
	 *
	 * @param params
	 * @return
	 */
	private DataTable getCltDtTable(DataRow params) {
		// The detail table travels in params only during a request; saveLoadMtrl removes it on
		// both the normal and the confirm path.
		return params.getObject(this.getCltDtTableKey(), DataTable.class);
	}

	/**
	 *删除 条码明细表 数据对象
	 * @param params
	 */
	private void removeCltDtTable(DataRow params) {

		// Keeps the detail table out of the params that are sent back with the response.
		params.remove(this.getCltDtTableKey());
	}

	/**
	 * 选择器的 查询条件 key
	 *
	 * @return
	 */
	private String getSelectorConditionKey() {
		// The key string comes from the service, so it stays the same as the key the service uses.
		return mesSimpleLoadMtrlService.getSelectorConditionKey();
	}

	/**
	 * 条码明细表 的 临时 key
	 *
	 * @return
	 */
	private String getCltDtTableKey() {
		// The table stored under this key is read in step-next, the end dialog and the button
		// setup.
		return mesSimpleLoadMtrlService.getCltDtTableKey();
	}

	/**
	 * 当前步骤 扫描值、选中值的 key
	 *
	 * @return
	 */
	private String getScanValueKey() {
		// This one key names both the input component of every collect step and the value that is
		// read back and cleared.
		return mesSimpleLoadMtrlService.getScanValueKey();
	}

	/**
	 * 当前步骤 扫描标签的code 的 key
	 *
	 * @return
	 */
	private String getScanCltColumnCodeKey() {
		// The key is removed before each operation and written again afterwards, so a stale code
		// never reaches the checks.
		return mesSimpleLoadMtrlService.getScanCltColumnCodeKey();
	}

	/*************************************** step next ******************************************/

	private void getPdaHtmlVoByStepNext(final DataRow params, DataRow result) {

		// The code needs at least one row here, because both fallbacks read row 0.
		DataTable cltDtTale = getCltDtTable(params);
		String currentStep = PdaUtils.getCurrentStep(params);

		DataRow curCltDtRow = DataRowImpl.create();
		DataRow nextCltDtRow = DataRowImpl.create();

		// index stays -1 when no row matches the current step; in that case curCltDtRow stays
		// empty and the flow starts again from row 0.
		int index = -1;
		//非选择工单步骤
		if (!"select_mo_code".equals(currentStep)) {
			//获取当前 clt_column_code
			String curCltColumnCode = this.getScanCltColumnCode(params);

			//获取数据
			for (int i = 0; i < cltDtTale.getRows().size(); i++) {
				DataRow row = cltDtTale.get(i);
				// Only the first row with a matching clt_column_code is used, so if codes repeat,
				// the later rows are never reached by this search.
				if (row.getString("clt_column_code").equals(curCltColumnCode)) {
					index = i;
					curCltDtRow.addAll(row);
					break;
				}
			}

			//未找到当前步骤的明细时，从第一个开始
			if(curCltDtRow.isEmpty()){
				// An empty curCltDtRow is also what later makes the info block and the step setup
				// treat this screen as the first one after select_mo_code.
				nextCltDtRow.addAll(cltDtTale.get(0));
			}else {
				String nextStep = PdaUtils.getNextStep(params);
				boolean isContinue = this.isContinueStep(curCltDtRow);
				// Advance when the user pressed collect_end or the row does not repeat. For rows
				// [lpn, mtrl_code, qty] with current mtrl_code (index 1), mtrl_code never
				// continues, so the next row is qty (index 2); if the current row is qty at index
				// 2 = size-1, the order is saved instead.
				if("collect_end".equals(nextStep) || !isContinue) {
					//收集结束或不继续时，走到下一步
					if (index == cltDtTale.size() - 1) {
						//完结,执行保存

						DataRow befApiParams = mesSimpleLoadMtrlService.checkBeforeSave(params);
						//保存拉料
						mesSimpleLoadMtrlService.saveLoadMtrl(params, befApiParams);
						//执行完后 返回开头步骤
						this.getPdaHtmlVoByEnd(params, result);
						// The end dialog has already written result, so the normal step screen
						// must not be built over it.
						return;
					} else {
						//未完结，跳到下一个
						nextCltDtRow.addAll(cltDtTale.get(index + 1));
					}
				}else {
					//继续收集当前步骤
					nextCltDtRow.addAll(curCltDtRow);
				}
			}
		}else{
			//select_mo_code 选模号，进入下一步
			nextCltDtRow.addAll(cltDtTale.get(0));
		}


		// curCltDtRow is the step just submitted (empty for the first one) and nextCltDtRow is the
		// step to show, which equals the current row when collecting repeats.
		this.getPdaHtmlVoByStepNextForCltDtRow(params, curCltDtRow, nextCltDtRow, result);
	}
	/**
	 * 是否继续：is_continue 为 y 时继续；lpn、wp_code、wu_code、mtrl_code 不论如何都不继续
	 * @param curCltDtRow
	 * @return
	 */
	private boolean isContinueStep(DataRow curCltDtRow){
		//是否继续
		boolean isContinue = "y".equals(curCltDtRow.getString("is_continue"));

		// These four codes always move on after one value, whatever is_continue says. For example,
		// an mtrl_code row with is_continue "y" still returns false.
		if (Arrays.asList(new String[]{"lpn", "wp_code", "wu_code", "mtrl_code"}).contains(curCltDtRow.getString("clt_column_code"))) {
			isContinue = false;
		}
		// Anything other than the exact lowercase "y", including null, means do not continue.
		return isContinue;
	}

	/**
	 * 执行完后 返回开头步骤
	 */
	private void getPdaHtmlVoByEnd(DataRow params, DataRow result) {

		//记录上次记录到第几条 条码明细表
		int lastCltOrd = params.getInt("last_clt_ord");
		// The target step defaults to the first row's code. It only changes when a row's clt_ord
		// equals last_clt_ord, so an unmatched or missing ord restarts at row 0.
		DataTable cltDtTable = this.getCltDtTable(params);
		//返回给前端的 哪个操作后 跳到哪个步骤
		String skipToStepName = cltDtTable.get(0).getString("clt_column_code");
		for (DataRowImpl row : cltDtTable.getRows()) {
			if (row.getInt("clt_ord") == lastCltOrd) {
				//返回给前端的 哪个操作后 跳到哪个步骤
				skipToStepName = row.getString("clt_column_code");
				break;
			}
		}

		PdaHtmlVo vo = new PdaHtmlVo();
		// The dialog shows the success message, jumps to skipToStepName when its button runs, and
		// clears the scan value input.
		DialogComponent dialogComponent = new ScanTipComponentHandler().build()
				.setMessage(messageHelper.get("common.ui.pda.operatesuccess"))
				.setAfterToolBtnFn("skipToStep")
				.setSkipToStep(skipToStepName)
				.addClearComponent(new String[]{this.getScanValueKey()});
		vo.setDialogComponent(dialogComponent);

		// The summary is built from params before the response is converted, so it reflects the
		// order that was just saved.
		this.setHistoryInfo(params, vo);

		// Here the step name passed is the jump target, not the step that was submitted.
		PdaUtils.convertToStepVueJsonObj(result, vo, skipToStepName, params);
	}

	/**
	 * 设置 上次操作信息
	 * @param params
	 * @param vo
	 */
	private void setHistoryInfo(DataRow params, PdaHtmlVo vo){
		// Header values first (org, pl with "" when missing, mo), then the product from bs_mo; the
		// 1L call's result is used without a null check.
		InfoComponent historyInfoComponent = new InfosComponentHandler().build()
				.setLabel(messageHelper.get("common.ui.pda.lastoperateinfo"))
				.setName("historyInfo");
		historyInfoComponent.addInfo(messageHelper.get("column.org_code"), params.getString("org_code"));
		historyInfoComponent.addInfo(messageHelper.get("column.pl_code"), DataRowUtils.getStringOrDef(params,"pl_code",""));
		historyInfoComponent.addInfo(messageHelper.get("column.mo_code"), params.getString("mo_code"));

		//获取产品
		DataRow bsMoRow = this.checkHelper.checkData("bs_mo", params, 1L);
		historyInfoComponent.addInfo(messageHelper.get("column.prod_code"), bsMoRow.getString("prod_code"));
		historyInfoComponent.addInfo(messageHelper.get("column.prod_name"), bsMoRow.getString("prod_name"));

		//取出每一个 lpn、mtrlCode 里的 scanValue
		List<Object> scanValueList = mesSimpleLoadMtrlService.getScanValueList(params);
		//取出每一个 lpn、mtrlCode 里的 scanCltColumnCode，跟 scanValueList 一一对应
		List<String> scanCltColumnCodeList = mesSimpleLoadMtrlService.getScanCltColumnCodeList(params);
		//确保入库物料 只显示一个
		boolean isMtrlCodeShow = false;
		// Each collected entry adds one line, except material lines. The isMtrlCodeShow flag lets
		// only the first lpn or mtrl_code entry that has a material add the code, name and desc
		// lines.
		for(int i = 0; i <scanCltColumnCodeList.size(); i++){
			String columnCode = scanCltColumnCodeList.get(i);
			Object scanValue = scanValueList.get(i);

			if ("lpn".equals(columnCode)) {
				// The lpn line takes the lpn value from params, not this entry's scanValue, so
				// several lpn entries show the same value.
				historyInfoComponent.addInfo(messageHelper.getColumn(columnCode), this.getValueInParams(params, "lpn"));
				if (params.existsAndNotEmpty("lpn_mtrl_code") && !isMtrlCodeShow) {
					DataRow mtrlParams = DataRowImpl.create();
					mtrlParams.setString("mtrl_code", this.getValueInParams(params, "lpn_mtrl_code"));
					mtrlParams.setString("org_code", params.getString("org_code"));
					// For the lpn path the material must resolve, because bsMtrlRow is used
					// directly; the code shown comes from that row.
					DataRow bsMtrlRow = this.checkHelper.checkData("bs_mtrl", mtrlParams, 1L);
					historyInfoComponent.addInfo(messageHelper.getColumn("mtrl_code"),
							bsMtrlRow.getString("mtrl_code"), "mtrl_code");
					historyInfoComponent.addInfo(messageHelper.getColumn("mtrl_name"),
							bsMtrlRow.getString("mtrl_name"), "mtrl_name");
					historyInfoComponent.addInfo(messageHelper.getColumn("mtrl_desc"),
							bsMtrlRow.getString("mtrl_desc"), "mtrl_desc");

					isMtrlCodeShow = true;
				}
			} else if ("mtrl_code".equals(columnCode)) {
				if (params.existsAndNotEmpty("mtrl_code") && !isMtrlCodeShow) {
					DataRow mtrlParams = DataRowImpl.create();
					mtrlParams.setString("mtrl_code", this.getValueInParams(params, "mtrl_code"));
					mtrlParams.setString("org_code", params.getString("org_code"));
					// The 0L lookup result is null-checked below, so a material code without a
					// master row still shows its code, just without name or desc.
					DataRow bsMtrlRow = this.checkHelper.checkData("bs_mtrl", mtrlParams, 0L);
					historyInfoComponent.addInfo(messageHelper.getColumn("mtrl_code"),
							mtrlParams.getString("mtrl_code"), "mtrl_code");
					if (bsMtrlRow != null) {
						historyInfoComponent.addInfo(messageHelper.getColumn("mtrl_name"),
								bsMtrlRow.getString("mtrl_name"), "mtrl_name");
						historyInfoComponent.addInfo(messageHelper.getColumn("mtrl_desc"),
								bsMtrlRow.getString("mtrl_desc"), "mtrl_desc");
					}
					isMtrlCodeShow = true;
				}
			} else {
				ModelColumnDto columnDto = modelCacheHelper.getColumn(columnCode);
				String desc = Objects.nonNull(columnDto) ? columnDto.getColumnType().getDesc() : null;

				// Date columns are rendered by the type of the stored value: a Long is read as
				// epoch milliseconds, and a Date is formatted as is. Any other type falls through
				// to the raw value.
				if (ColumnType.DATE.getDesc().equals(desc)) {
					//字段为date的扫码时由前端设置为long型
					if (scanValue instanceof Long) {
						String scanValueForDate = formatHelper.formatDateTime(new Date((Long)scanValue));
						historyInfoComponent.addInfo(messageHelper.getColumn(columnCode), scanValueForDate);
						// The continue skips the generic addInfo below, so a date line is not
						// added twice.
						continue;
					} else if (scanValue instanceof Date) {
						//Date 类型时直接格式化
						historyInfoComponent.addInfo(messageHelper.getColumn(columnCode), formatHelper.formatDateTime((Date)scanValue));
						continue;
					}
				}
				// Columns without metadata, non-date columns and date columns with another value
				// type all show the raw scan value.
				historyInfoComponent.addInfo(messageHelper.getColumn(columnCode), scanValue);
			}
		}

		vo.addInfoComponent(historyInfoComponent);
	}

	/**
	 * 走 下一步骤 具体实现
	 *
	 * @param params
	 * @param curCltDtRow
	 * @param nextCltDtRow
	 * @param result
	 */
	private void getPdaHtmlVoByStepNextForCltDtRow(DataRow params, DataRow curCltDtRow, DataRow nextCltDtRow, DataRow result) {

		//下一步骤的 收集方式
		int cltMethod = nextCltDtRow.getInt("clt_method");
		
		//下一步骤的 条码字段code
		String columnCode = nextCltDtRow.getString("clt_column_code");
		// The values shown for clt_method are 1 (scan label), 2 (selector) and 3 (typed input);
		// any other value adds no input component to the form.
		String isRequired = nextCltDtRow.getString("is_required");

		//表单组件
		FormComponent formComponent = new FormComponentHandler().build().setScanForm("y");

		String columnCodeMsg = messageHelper.getColumn(columnCode);
		String thisScanColumnName = this.getScanValueKey();
		//扫码类型
		if ("lpn".equals(columnCode)) {
			// lpn replaces the column caption with the QR code caption, and that caption is then
			// used in both the "please input" and the "please scan" labels.
			columnCodeMsg = messageHelper.get("common.ui.pda.lpnqrcode");
		}
		String label = messageHelper.getAsFormat("common.ui.pda.pleaseinput", columnCodeMsg);
		if(2 == cltMethod) {
			String selectlorCode = nextCltDtRow.getString("selector_code");
			// Selector steps use the default "please input" label, because the scan label is only
			// set for method 1 below.
			formComponent
					.addComponent(new SelectorBoxComponentHandler().build()
							.setLabel(label)
							.setName(thisScanColumnName)
							.setRequire(isRequired)
							.setFocus("y")
							.setSelectorCode(selectlorCode)
					);
			//每次都必要换成最新的 selector_code
			if(params.exists(this.getSelectorConditionKey())){
				// model_code is always replaced with this step's selector_code.
				DataRow selectorConditionRow = params.getObject(this.getSelectorConditionKey(), DataRow.class);
				String selfValidateParamsKey = "self_validate_params";
				if (selectorConditionRow.exists(selfValidateParamsKey)) {
					DataRow selfValidateParamsRow = selectorConditionRow.getObject(selfValidateParamsKey, DataRow.class);
					// Only an existing self_validate_params row is changed, and only its
					// model_code is set; saveLoadMtrl then converts the modified row into Params.
					selfValidateParamsRow.setString("model_code", selectlorCode);
				}
			}
		}
		if(1 == cltMethod){
			// Method 1 keeps the same input components as method 3 and only changes the label
			// wording.
			label = messageHelper.getAsFormat("common.ui.pda.pleasescan", columnCodeMsg);
		}
		boolean isDate = false;
		boolean isNumeric = false;
		//数字、关键词输入框
		if(1 == cltMethod || 3 == cltMethod){
			// Metadata decides the widget: NUMERIC gives a number box with size and precision,
			// DATE gives a date picker, and no metadata or any other type gives a text box.
			ModelColumnDto columnDto = modelCacheHelper.getColumn(columnCode);
			//日期时 有独立组件
			if(Objects.nonNull(columnDto)){
				String desc = columnDto.getColumnType().getDesc();
				if (ColumnType.NUMERIC.getDesc().equals(desc)) {
					isNumeric = true;
				}
				if (ColumnType.DATE.getDesc().equals(desc)) {
					isDate = true;
				}
			}
			// The number and text boxes submit on enter; the date box has no trigger, so isDate
			// later shows the next button instead.
			if(isNumeric){
				formComponent.addComponent(
						new NumberComponentHandler().build()
								.setLabel(label)
								.setName(thisScanColumnName)
								.setRequire(isRequired)
								.setFocus("y")
								.setTrigger("enter")
								.setAfterToolBtnFn("submitNextStep")
								.setColumnSize(columnDto.getColumnSize())
								.setPrecision(columnDto.getColumnPrecision())
				);
			} else if(isDate){
				formComponent.addComponent(
						new DateComponentHandler().build()
								.setLabel(label)
								.setName(thisScanColumnName)
								.setRequire(isRequired)
				);
			} else {
				formComponent.addComponent(
						new TextBoxComponentHandler().build()
								.setLabel(label)
								.setName(thisScanColumnName)
								.setRequire(isRequired)
								.setFocus("y")
								.setTrigger("enter")
								.setAfterToolBtnFn("submitNextStep")
				);
			}
		}

		// The info block reports either the order header (first screen) or the value just
		// collected.
		InfoComponent scanInfoComponent = new InfosComponentHandler().build().setLabel("").setName("scanInfo");

		String currentStep = PdaUtils.getCurrentStep(params);

		// An empty current row means row 0 was opened from select_mo_code or as a fallback, so the
		// header is shown and currentStep is forced for the conversion below.
		if(curCltDtRow.isEmpty()){
			//当前 select_mo_code 选模号
			currentStep = "select_mo_code";
		}

		if("select_mo_code".equals(currentStep)) {

			scanInfoComponent.addInfo(messageHelper.get("column.org_code"), params.getString("org_code"));
			scanInfoComponent.addInfo(messageHelper.get("column.pl_code"), this.getValueInParams(params, "pl_code"));
			scanInfoComponent.addInfo(messageHelper.get("column.mo_code"), params.getString("mo_code"));
			
			//获取产品
			DataRow bsMoRow = this.checkHelper.checkData("bs_mo", params, 1L);
			scanInfoComponent.addInfo(messageHelper.get("column.prod_code"), bsMoRow.getString("prod_code"));
			scanInfoComponent.addInfo(messageHelper.get("column.prod_name"), bsMoRow.getString("prod_name"));
		}else{

			// On collect screens the block is tagged appendInfos and shows only the latest value.
			scanInfoComponent.setTag("appendInfos");
			String nextStepCode = PdaUtils.getNextStep(params);

			// When the user pressed collect_end, no value line is added.
			if(!"collect_end".equals(nextStepCode)) {

				//上一步骤的 条码字段code
				String lastColumnCode = curCltDtRow.getString("clt_column_code");

				//add info
				if ("lpn".equals(lastColumnCode)) {
					// The lpn line plus, when lpn_mtrl_code is set, the resolved material; this
					// lookup uses 1L and is read without a null check, while the mtrl_code branch
					// uses 0L and checks for null.
					String thisLpn = this.getValueInParams(params, "lpn");
					scanInfoComponent.addInfo(messageHelper.getColumn(lastColumnCode), thisLpn);

					if (params.existsAndNotEmpty("lpn_mtrl_code")) {
						DataRow mtrlParams = DataRowImpl.create();
						mtrlParams.setString("mtrl_code", this.getValueInParams(params, "lpn_mtrl_code"));
						mtrlParams.setString("org_code", params.getString("org_code"));
						DataRow bsMtrlRow = this.checkHelper.checkData("bs_mtrl", mtrlParams, 1L);
						scanInfoComponent.addInfo(messageHelper.getColumn("mtrl_code"),
								bsMtrlRow.getString("mtrl_code"), "mtrl_code");
						scanInfoComponent.addInfo(messageHelper.getColumn("mtrl_name"),
								bsMtrlRow.getString("mtrl_name"), "mtrl_name");
						scanInfoComponent.addInfo(messageHelper.getColumn("mtrl_desc"),
								bsMtrlRow.getString("mtrl_desc"), "mtrl_desc");
					}
				} else if ("mtrl_code".equals(lastColumnCode)) {
					if (params.existsAndNotEmpty("mtrl_code")) {
						DataRow mtrlParams = DataRowImpl.create();
						mtrlParams.setString("mtrl_code",this.getValueInParams(params, "mtrl_code"));
						mtrlParams.setString("org_code", params.getString("org_code"));
						DataRow bsMtrlRow = this.checkHelper.checkData("bs_mtrl", mtrlParams, 0L);

						scanInfoComponent.addInfo(messageHelper.getColumn("mtrl_code"),
								mtrlParams.getString("mtrl_code"), "mtrl_code");
						if (bsMtrlRow != null) {
							scanInfoComponent.addInfo(messageHelper.getColumn("mtrl_name"),
									bsMtrlRow.getString("mtrl_name"), "mtrl_name");
							scanInfoComponent.addInfo(messageHelper.getColumn("mtrl_desc"),
									bsMtrlRow.getString("mtrl_desc"), "mtrl_desc");
						}
					}
				} else{
					//日期类型的，用getObject 区分后再格式化
                    Object scanValue = params.getObject(this.getScanValueKey());
                    if(scanValue instanceof Date){
                    	scanInfoComponent.addInfo(messageHelper.getColumn(lastColumnCode), formatHelper.formatDateTime(params.getDate(this.getScanValueKey())));
                    }else{
						scanInfoComponent.addInfo(messageHelper.getColumn(lastColumnCode), params.getString(this.getScanValueKey()));
					}
				}
			}
			
		}

		PdaHtmlVo vo = new PdaHtmlVo();
		// Step info, form, scan info and buttons are all attached before conversion; the button
		// setup reads nextCltDtRow.
		this.setStepModelNext(params, curCltDtRow, nextCltDtRow, vo);
		vo.setFormComponent(formComponent);
		vo.addInfoComponent(scanInfoComponent);

		//步骤 操作按钮
		this.setButtonComponentNext(params, nextCltDtRow, vo);

		//选择器 弹出选还是日期撑开
		if(2 == nextCltDtRow.getInt("clt_method")){
			vo.addShowButtonComponent(new String[]{"nextButton"});
			params.setString("vo_clt_method_is_selector", "y");
		}
		if ( isDate ) {
			vo.addShowButtonComponent(new String[]{"nextButton"});
		}
		// currentStep is the request step, or select_mo_code when no current row was found.
		PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
	}

	/**
	 * 获取、转换、判断、防止null 值
	 *
	 * @param params
	 * @param columnCode
	 * @return
	 */
	private String getValueInParams(DataRow params, String columnCode) {
		// Missing keys become "", so the info lines and lookups never receive null from this
		// helper.
		return DataRowUtils.getStringOrDef(params, columnCode, "");
	}

	/**
	 * 设置 步骤
	 *
	 * @param params
	 * @param curCltDtRow
	 * @param nextCltDtRow
	 * @param vo
	 */
	private void setStepModelNext(DataRow params, DataRow curCltDtRow, DataRow nextCltDtRow, PdaHtmlVo vo) {

		// With no submitted row, select_mo_code is passed as the previous step and the next row's
		// code as the step being shown.
		if (curCltDtRow.notExistsOrIsEmpty("clt_column_code")) {
			//最开始
			String nextColumnCode = nextCltDtRow.getString("clt_column_code");
			String currentStep = nextColumnCode;
			vo.addStep("select_mo_code", currentStep, "next", "select_mo_code");
		} else {
			String lastColumnCode = curCltDtRow.getString("clt_column_code");
			String lastStep = "select_mo_code";
			String nextColumnCode = nextCltDtRow.getString("clt_column_code");
			String currentStep = nextColumnCode;

			//保持第一次 lastStep 都是 select_mo_code
			List<String> list = mesSimpleLoadMtrlService.getScanCltColumnCodeList(params);
			// While no values have been collected, the previous step stays select_mo_code. After
			// the first scan it becomes the code just submitted; for example, lpn then mtrl_code
			// passes ("lpn", "mtrl_code").
			if(!list.isEmpty()){
				lastStep = lastColumnCode;
				currentStep = nextColumnCode;
			}
			
			vo.addStep(lastStep, currentStep, "next", "select_mo_code");
		}
	}


	/**
	 * 设置 步骤 操作按钮，每一步根据规则定制可操作的操作按钮
	 */
	private void setButtonComponentNext(DataRow params, DataRow curCltDtRow, PdaHtmlVo vo) {
		//设置 select_mo_code 按钮为 显示状态
		vo.addShowButtonComponent(new String[]{"select_mo_code"});
		// The select_mo_code button is always shown; lastButton, the restart button and
		// collect_end appear only once at least one value has been collected.
		List<Object> list = mesSimpleLoadMtrlService.getScanValueList(params);
		if(false == list.isEmpty()){
			vo.addShowButtonComponent(new String[]{"lastButton"});

			DataTable cltDtTale = this.getCltDtTable(params);
			// With more than one row, a button jumps back to row 0's step to start a new item. The
			// label formats the first column's caption, for example "new" plus the lpn caption.
			if (cltDtTale.size() > 1) {
				String columnCode = cltDtTale.get(0).getString("clt_column_code");
				final String label = messageHelper.getAsFormat("common.ui.pda.newsomething", messageHelper.getColumn(columnCode));
				vo.addButtonComponent(new ButtonComponentHandler().build()
						.setLabel(label)
						.setName("new_scan_value")
						.setHide("n")
						.setTrigger("click")
						.setAfterToolBtnFn("skipToStep")
						.setSkipToStep(columnCode)
				);
			}

			// curCltDtRow here is the row of the step about to be shown, so collect_end is offered
			// on steps that repeat, and both scan lists are marked as repeatable data.
			if(this.isContinueStep(curCltDtRow)) {
				String columnCode = curCltDtRow.getString("clt_column_code");
				vo.addButtonComponent(new ButtonComponentHandler().build()
						.setLabel(messageHelper.getAsFormat("mes.msg.0193", messageHelper.getColumn(columnCode)))
						.setName("collect_end")
						.setHide("n")
						.setTrigger("click")
						.setAfterToolBtnFn("submitNextStep")
						.setSkipToStep("collect_end")
				);
				//可重复值：取此次条码剩余未收集的值
				vo.addPdaDataRepeatColumns(new String[]{"scan_value_list", "scan_clt_column_code_list"});
			}

		}
	}

	/******************************************** 开始步骤 *****************************************/

	/**
	 * 开始步骤
	 *
	 * @param params
	 * @param result
	 */
	private void getPdaHtmlVoByStartStep(DataRow params, DataRow result) {

		// The locally saved parameters supply the default clt_code; a missing value becomes ""
		// through getValueInParams.
		DataRow localDataRow = mesSimpleLoadMtrlService.getLoaclDataRowForCltCode(params);

		// Order header form: organisation (default from the user's authority), optional pl, order,
		// and the barcode config clt_code.
		FormComponent formComponent = new FormComponentHandler().build()
				.addComponent(new SelectorBoxComponentHandler().build()
						.setLabel(messageHelper.get("column.org_code"))
						.setName("org_code")
						.setDefaultValue(authorityHelper.getDefOrgCode("select"))
						.setSelectorCode("ims_org")
				)
				.addComponent(new SelectorBoxComponentHandler().build()
						.setLabel(messageHelper.get("column.pl_code"))
						.setName("pl_code")
						.setSelectorCode("bs_pl")
						.setRequire("n")
				)
				.addComponent(new SelectorBoxComponentHandler().build()
								.setLabel(messageHelper.get("column.mo_code"))
								.setName("mo_code")
								.setSelectorCode("bs_mo")
				)
				.addComponent(new SelectorBoxComponentHandler().build()
						.setLabel(messageHelper.get("column.clt_code"))
						.setName("clt_code")
						.setSelectorCode("bs_clt_hd")
						.setDefaultValue(this.getValueInParams(localDataRow, "clt_code"))
				);
		PdaHtmlVo vo = new PdaHtmlVo();
		final String currentStep = "select_mo_code";
		final String nextStep = "next";
		// The start screen registers select_mo_code in every step slot, so submitting it enters
		// saveLoadMtrl with currentStep select_mo_code.
		vo.addStep(currentStep, currentStep, nextStep, currentStep);
		vo.setFormComponent(formComponent);

		//步骤 操作按钮
		setButtonComponentStart(vo, params);

		PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
	}

	/**
	 * 设置 步骤 操作按钮
	 */
	private void setButtonComponentStart(PdaHtmlVo vo, DataRow params) {
		//设置 select_mo_code 选模号 为 不显示状态
		//""上一步""按钮
		//""选择模号""按钮
		//""继续""按钮
		vo.addButtonComponent(new ButtonComponentHandler().build()
				.setLabel(messageHelper.get("common.ui.pda.laststep"))
				.setName("lastButton")
				.setHide("y")
		).addButtonComponent(new ButtonComponentHandler().build()
				.setLabel(messageHelper.get("common.ui.pda.selectmo"))
				.setName("select_mo_code")
				.setHide("y")
				.setTrigger("click")
				.setAfterToolBtnFn("skipToStep")
				.setSkipToStep("select_mo_code")
		).addButtonComponent(new ButtonComponentHandler().build()
				.setLabel(messageHelper.get("common.ui.pda.nextstep"))
				.setName("nextButton")
				.setHide("n")
		).addButtonComponent(new ButtonComponentHandler().build()
				.setName("new_scan_value")
				.setHide("y")
				.setTrigger("click"))
				.addButtonComponent(new ButtonComponentHandler().build()
						.setName("collect_end")
						.setHide("y")
						.setTrigger("click")
						.setAfterToolBtnFn("submitNextStep")
						.setSkipToStep("collect_end"));
	}

	/**
	 * 保存 拉料条码 的 默认值
	 * @param params
	 * @return
	 */
	public DataRow saveBsLocalPrmForCltCode(DataRow params){
		// Pass-through to the service, which stores the default barcode config shown on the start
		// screen.
		return mesSimpleLoadMtrlService.saveBsLocalPrmForCltCode(params);
	}

	/**
	 * 获取 条码明细配置
	 * @param params
	 * @return
	 */
	public DataRow getBsCltDt(DataRow params){

		// Pass-through to the service for the barcode detail configuration.
		return mesSimpleLoadMtrlService.getBsCltDt(params);
	}
}
