/*
 * Serves a smart material tower's devices as a master data model with two detail grids, and
 * carries out tower operations on them. The master query lists valid type-0 devices whose location
 * status is null or 0. For each device it shows its store locations with stock, and its latest 50
 * queue entries from a window of one day either side of the server time. Most operation methods
 * check the required keys and the "modify" authority for org_code, then delegate to the tower
 * service. Batch methods count per-row failures into a summary row, and requestOpType routes a
 * numeric check_type to the matching operation.
 */
package com.renvevex.ims.wms.model;

import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.wms.smartstoremanage.WmsSmartTowerSynthOperationService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.SelectParams;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.exception.SystemException;
import com.renvevex.ims.fa.core.util.DateTimeUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.SubDataModel;

import java.util.Date;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * 智能料塔综合操作模型.
 * 
 */
@DataModel("wms/wmsSmartTowerSynthOperation")
public class WmsSmartTowerSynthOperationModel extends MasterDataModel {

	
	/**
	 * Every tower operation and check in this model goes through this service; the model itself
	 * only validates input, checks authority and builds summaries.
	 */
	@Autowired
	private WmsSmartTowerSynthOperationService wmsSmartTowerSynthOperationService;
	
	/**
	 * Initialization model.
	 * 
	 */
	public WmsSmartTowerSynthOperationModel() {
		setModelCode("wms_smart_whse_synth_operation");
	
		setTableName("bs_swh_dev");
		
		// Although bs_swh_dmd is left-joined, the where clause on swh_dmd_type = 0 drops devices
		// with no matching bs_swh_dmd row, so it acts like an inner join. Rows whose
		// swhdev_loc_stat is non-null and non-zero are also excluded.
		this.setBaseSelectSql("select bs_swh_dev.*,\nbs_swh_dmd.swh_dmd_name,\nims_org.org_name,\n"
				+ "vi_created_name.created_name,\n"
				+ "vi_updated_name.updated_name\n"
				+ "from bs_swh_dev\n"
				+ "left join bs_swh_dmd on bs_swh_dmd.swh_dmd_code = bs_swh_dev.swh_dmd_code\n"
				+ "left join ims_org on bs_swh_dev.org_code = ims_org.org_code\n"
				+ "left join vi_created_name on bs_swh_dev.created_by=vi_created_name.user_code\n"
				+ "left join vi_updated_name on bs_swh_dev.updated_by=vi_updated_name.user_code\n"
				+ "where bs_swh_dmd.swh_dmd_type = 0 and bs_swh_dev.is_valid='y' \n"
				+ "and (bs_swh_dev.swhdev_loc_stat is null or bs_swh_dev.swhdev_loc_stat=0) \n");
		
		// The inner join to bs_swh_devlayer keeps only locations that belong to a layer of the
		// device. The left join to bs_lpn_stock keeps empty locations with null material columns,
		// and shows a location once per stock row. swh_info is always selected as null.
		SubDataModel bsStorelocModel = new SubDataModel("bs_storeloc");
		bsStorelocModel.setBaseSelectSql("select b.global_id,b.store_code,bs_store.store_name,b.storeloc_code,b.swh_devlayer_no,b.swh_loc_no,c.mtrl_code,d.mtrl_name,d.mtrl_desc,c.lpn_id,c.lpn,c.lpn_qty,null swh_info,b.swh_loc_stat,b.swh_errmsg,b.is_valid\n" + 
				"from bs_swh_devlayer a \n" + 
				"inner join bs_storeloc b on a.swh_dev_code=b.swh_dev_code and a.swh_devlayer_no=b.swh_devlayer_no \n" + 
				"left join bs_lpn_stock c on b.org_code=c.org_code and b.store_code=c.store_code and b.storeloc_code=c.storeloc_code\n" + 
				"left join bs_mtrl d on c.org_code=d.org_code and c.mtrl_code=d.mtrl_code \n"
				+ "left join bs_store on b.store_code = bs_store.store_code and b.org_code = bs_store.org_code\n" 
				+ "where a.swh_dev_code=:swh_dev_code\n"
				+ "and b.org_code=:org_code\n");
		
		// Registered as a detail of the master model; the select needs :swh_dev_code and :org_code
		// supplied as parameters.
		add(bsStorelocModel);
		
		// row_number ordered by swh_queue_inc descending, filtered to wsq <= 50, keeps the 50
		// highest increments inside the date window. The window's :start_date and :end_date come
		// from beforeSelect.
		SubDataModel wmsSwhQueueModel = new SubDataModel("wms_swh_queue");
		wmsSwhQueueModel.setBaseSelectSql("select * from (  \n"
				+ "select a.*,bs_mtrl.mtrl_name,bs_mtrl.mtrl_desc, \n"
				+ "row_number() over(order by swh_queue_inc desc) wsq,\n"
				+ "vi_created_name.created_name,\n"
				+ "vi_updated_name.updated_name\n"
				+ "from wms_swh_queue a \n"
				+ "left join bs_mtrl on bs_mtrl.org_code = a.org_code and bs_mtrl.mtrl_code = a.mtrl_code \n" 
				+ "left join vi_created_name on a.created_by=vi_created_name.user_code\n" 
				+ "left join vi_updated_name on a.updated_by=vi_updated_name.user_code\n"
				+ "where a.swh_dev_code=:swh_dev_code\n"
				+ "and a.org_code=:org_code\n"
				+ "and a.created_date between :start_date and :end_date \n"
				+ ") x where wsq <=50");
		add(wmsSwhQueueModel);
	}
	
	/**
	 * Fills the queue window as server time minus one day to server time plus one day. For
	 * example, a server time of 10:00 on day D gives D-1 10:00 to D+1 10:00. Without these fixed
	 * values the queue detail's :start_date and :end_date would be unbound.
	 */
	@Override
	protected void beforeSelect(SelectParams selectParams, DataRow fixedParams) {
		Date currentDate = masterDaoHelper.getServerDateTime();
		Date startDate = DateTimeUtils.addDays(currentDate, -1);
		fixedParams.setDate("start_date", startDate);
		
		Date endDate = DateTimeUtils.addDays(currentDate, 1);
		fixedParams.setDate("end_date", endDate);
	}
	
	/**
	 * 测试连接
	 * 
	 * @param params
	 * @return
	 */
	public DataRow testConnection(final Params params) {
		// Tests each selected device separately, so one failing device does not stop the rest.
		// Each row must carry org_code and swh_dev_code, and authority is checked against that
		// row's own org_code.
		DataRow result = DataRowImpl.create();
		DataTable dataTable = params.getObject("data_rows", DataTable.class);
		// An empty selection is rejected before any work, so the counts below are never computed
		// for zero rows.
		if (dataTable.isEmpty()) {
			throw new SystemException(messageHelper.get("common.no.data.operator"));
		}
		List<DataRowImpl> rows = dataTable.getRows();
		
		StringBuilder sBuilder = new StringBuilder();
		int errorCount = 0;
		for (DataRowImpl row : rows) {
			try {
				checkHelper.checkParams(row, new String[] { "org_code", "swh_dev_code" }, 3L);
				authorityHelper.checkUrl("modify", row.getString("org_code"));
				
				wmsSmartTowerSynthOperationService.testConnection(row);
			} catch (Exception ex) {
				// The exception is logged and swallowed so the loop continues with the next row.
				logger.error(ex.getMessage(), ex);
				// The error count goes up on every failure, but only the first three messages are
				// kept. For example, 5 rows with 4 failures report total 5, success 1, error 4,
				// and list three messages.
				if (++errorCount <= 3) {
					if (sBuilder.length() > 0) {
						sBuilder.append("\n");
					}
					// Each kept message starts with the device column label and value, so the user
					// can tell which device failed.
					sBuilder.append(checkHelper.getColumnNameAndValue(row, "swh_dev_code") + messageHelper.get("common.colon") + ex.getMessage());
				}
			}			
		}
		
		// 返回信息
		String message = "";
		// Success count is always total minus errors; the error variant of the message also
		// appends the collected failure lines.
		if (errorCount == 0) {
			message = messageHelper.getAsFormat("common.ui.batch.operator.msg", dataTable.size(), dataTable.size() - errorCount, errorCount);
		} else {
			message = messageHelper.getAsFormat("common.ui.batch.operator.error.msg", dataTable.size(), dataTable.size() - errorCount, errorCount);
			message += "\n" + sBuilder;
		}
		result.setString("result_message", message);
		result.setInt("total_count", dataTable.size());
		result.setInt("total_success_count", dataTable.size() - errorCount);
		result.setInt("total_error_count", errorCount);
		
		return result;
	}
	
	/**
	 * 货块对账
	 * @param params
	 * @return
	 */
	public DataRow inspect(final Params params) {
		// Needs the device, org and the layer number list; the service's result row is returned as
		// is, with no summary added here.
		checkHelper.checkParams(params, new String[] { "swh_dev_code", "org_code", "swh_devlayer_no_list" }, 3L);
		authorityHelper.checkUrl("modify", params.getString("org_code"));
		return wmsSmartTowerSynthOperationService.inspect(params);
	}
	
	/**
	 * 入料
	 * @param params
	 * @return
	 */
	public DataRow inMtrl(final Params params) {
		// Header-level keys are checked on params, not on the row, because they are copied into
		// the row below before the service call.
		checkHelper.checkParams(params, new String[] { "swh_dev_code", "lpn_qrcode", "org_code" }, 3L);
		authorityHelper.checkUrl("modify", params.getString("org_code"));
		DataRow result = DataRowImpl.create();
		DataTable dataTable = params.getObject("data_rows", DataTable.class);
		if (dataTable.isEmpty()) {
			throw new SystemException(messageHelper.get("common.no.data.operator"));
		}
		List<DataRowImpl> rows = dataTable.getRows();
		// Non-empty was checked above, so exactly one row passes. The error count can then only be
		// 0 or 1, though the batch summary format is kept.
		if(rows.size()>1)
			throw new BusinessException(messageHelper.get("wms.msg.1907"));
		
		StringBuilder sBuilder = new StringBuilder();
		int errorCount = 0;
		for (DataRowImpl row : rows) {
			try {
				// Copies the device, scanned code and org from the request header into the row, so
				// inMtrlSave receives them together with the row's own fields.
				BsUtils.copyNotBlankValue(params, row,  new String[] { "swh_dev_code", "lpn_qrcode", "org_code" });// 传递参数
				wmsSmartTowerSynthOperationService.inMtrlSave(row);
			} catch (Exception ex) {
				logger.error(ex.getMessage(), ex);
				if (++errorCount <= 3) {
					if (sBuilder.length() > 0) {
						sBuilder.append("\n");
					}
					sBuilder.append(ex.getMessage());
				}
			}			
		}
		
		// 返回信息
		String message = "";
		if (errorCount == 0) {
			message = messageHelper.getAsFormat("common.ui.batch.operator.msg", dataTable.size(), dataTable.size() - errorCount, errorCount);
		} else {
			message = messageHelper.getAsFormat("common.ui.batch.operator.error.msg", dataTable.size(), dataTable.size() - errorCount, errorCount);
			message += "\n" + sBuilder;
		}
		result.setString("result_message", message);
		result.setInt("total_count", dataTable.size());
		result.setInt("total_success_count", dataTable.size() - errorCount);
		result.setInt("total_error_count", errorCount);
		return result;
	}
	
	/**
	 * 出料
	 * @param params
	 * @return
	 */
	public DataRow outMtrl(final Params params) {
		// Same single-row flow as inMtrl, without the scanned code key.
		checkHelper.checkParams(params, new String[] { "swh_dev_code", "org_code" }, 3L);
		authorityHelper.checkUrl("modify", params.getString("org_code"));
		DataRow result = DataRowImpl.create();
		DataTable dataTable = params.getObject("data_rows", DataTable.class);
		if (dataTable.isEmpty()) {
			throw new SystemException(messageHelper.get("common.no.data.operator"));
		}
		List<DataRowImpl> rows = dataTable.getRows();
		if(rows.size()>1)
			throw new BusinessException(messageHelper.get("wms.msg.1907"));
		
		StringBuilder sBuilder = new StringBuilder();
		int errorCount = 0;
		for (DataRowImpl row : rows) {
			try {
				BsUtils.copyNotBlankValue(params, row,  new String[] { "swh_dev_code", "org_code" });// 传递参数
				// The check runs first; if it throws, outMtrlSave is skipped and the row is
				// counted as one error.
				wmsSmartTowerSynthOperationService.outMtrlCheck(row);
				wmsSmartTowerSynthOperationService.outMtrlSave(row);
			} catch (Exception ex) {
				logger.error(ex.getMessage(), ex);
				if (++errorCount <= 3) {
					if (sBuilder.length() > 0) {
						sBuilder.append("\n");
					}
					sBuilder.append(ex.getMessage());
				}
			}			
		}
		
		// 返回信息
		String message = "";
		if (errorCount == 0) {
			message = messageHelper.getAsFormat("common.ui.batch.operator.msg", dataTable.size(), dataTable.size() - errorCount, errorCount);
		} else {
			message = messageHelper.getAsFormat("common.ui.batch.operator.error.msg", dataTable.size(), dataTable.size() - errorCount, errorCount);
			message += "\n" + sBuilder;
		}
		result.setString("result_message", message);
		result.setInt("total_count", dataTable.size());
		result.setInt("total_success_count", dataTable.size() - errorCount);
		result.setInt("total_error_count", errorCount);
		return result;
	}
	
	/**
	 * 货位对账
	 * @param params
	 * @return
	 */
	public DataRow compareStoreLoc(final Params params) {
		// data_rows must be non-empty, but only the whole params goes to the service. The reply
		// carries the service's table under ds_new_loc and an always empty result_message.
		checkHelper.checkParams(params, new String[] { "swh_dev_code", "org_code", "swh_devlayer_no_list" }, 3L);
		authorityHelper.checkUrl("modify", params.getString("org_code"));
		DataRow result = DataRowImpl.create();
		DataTable dataTable = params.getObject("data_rows", DataTable.class);
		if (dataTable.isEmpty()) {
			throw new SystemException(messageHelper.get("common.no.data.operator"));
		}

		DataTable dsNewLoc = wmsSmartTowerSynthOperationService.compareStoreLoc(params);	
			
		
		// 返回信息
		String message = "";
		result.setString("result_message", message);
		result.setObject("ds_new_loc", dsNewLoc);
		return result;
	}
	
	/**
	 * 清空料塔
	 * @param params
	 * @return
	 */
	public DataRow clearSmartStore(final Params params) {
		// Clears the tower in one service call with the whole request, not row by row.
		checkHelper.checkParams(params, new String[] { "org_code", "swh_dev_code" }, 3L);
		authorityHelper.checkUrl("modify", params.getString("org_code"));

		DataRow result = DataRowImpl.create();
		DataTable dataTable = params.getObject("data_rows", DataTable.class);
		if (dataTable.isEmpty()) {
			throw new SystemException(messageHelper.get("common.no.data.operator"));
		}
		
		StringBuilder sBuilder = new StringBuilder();
		int errorCount = 0;
		
		try {
			wmsSmartTowerSynthOperationService.clearSmartStoreSave(params);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			sBuilder.append(e.getMessage());
			// One failed call marks every selected row as failed. For example, 3 rows give success
			// 0 and error 3, followed by that single exception message.
			errorCount = dataTable.getRows().size();
		}
		
		// 返回信息
		String message = "";
		if (errorCount == 0) {
			message = messageHelper.getAsFormat("common.ui.batch.operator.msg", dataTable.size(), dataTable.size() - errorCount, errorCount);
		} else {
			message = messageHelper.getAsFormat("common.ui.batch.operator.error.msg", dataTable.size(), dataTable.size() - errorCount, errorCount);
			message += "\n" + sBuilder;
		}
		result.setString("result_message", message);
		result.setInt("total_count", dataTable.size());
		result.setInt("total_success_count", dataTable.size() - errorCount);
		result.setInt("total_error_count", errorCount);		
		return result;
	}
	
	/**
	 * 清除异常
	 * 
	 * @param params
	 * @return
	 */
	public DataRow clearImsException(final Params params) {
		// Per-row flow: each row needs storeloc_code and must be in status 2 on swh_loc_stat, per
		// the existing note. The header org and device are then copied into it before the service
		// clears it.
		checkHelper.checkParams(params, new String[] { "org_code", "swh_dev_code" }, 3L);
		authorityHelper.checkUrl("modify", params.getString("org_code"));

		DataRow result = DataRowImpl.create();
		DataTable dataTable = params.getObject("data_rows", DataTable.class);
		if (dataTable.isEmpty()) {
			throw new SystemException(messageHelper.get("common.no.data.operator"));
		}
		List<DataRowImpl> rows = dataTable.getRows();

		StringBuilder sBuilder = new StringBuilder();
		int errorCount = 0;
		
		// Collects the service's returned row only for locations that succeeded; it is sent back
		// as dtReturn next to the counts.
		DataTable dtReturn = new DataTable();
		for (DataRowImpl row : rows) {
			try {
				checkHelper.checkParams(row, new String[] { "storeloc_code"}, 3L);// 传递字段名
				// A row not in that status throws here and is counted as a failure without
				// reaching the service.
				checkHelper.checkStat(row, "storeloc_code", "swh_loc_stat", 2);// 传递基础表业务状态值2:异常
				BsUtils.copyNotBlankValue(params, row,  new String[] { "org_code", "swh_dev_code" });// 传递参数
				
				DataRow drReturn = wmsSmartTowerSynthOperationService.clearImsExceptionSave(row);
				dtReturn.add((DataRowImpl) drReturn);
			} catch (Exception ex) {
				logger.error(ex.getMessage(), ex);
				if (++errorCount <= 3) {
					if (sBuilder.length() > 0) {
						sBuilder.append("\n");
					}
					sBuilder.append(ex.getMessage());
				}
			}			
		}
		
		// 返回信息
		String message = "";
		if (errorCount == 0) {
			message = messageHelper.getAsFormat("common.ui.batch.operator.msg", dataTable.size(), dataTable.size() - errorCount, errorCount);
		} else {
			message = messageHelper.getAsFormat("common.ui.batch.operator.error.msg", dataTable.size(), dataTable.size() - errorCount, errorCount);
			message += "\n" + sBuilder;
		}
		result.setString("result_message", message);
		result.setInt("total_count", dataTable.size());
		result.setInt("total_success_count", dataTable.size() - errorCount);
		result.setInt("total_error_count", errorCount);
		result.setObject("dtReturn", dtReturn);
		return result;
	}
	
	/**
	 * 检查料塔任务
	 * @param params
	 * @return
	 */
	@ResponseBody
	@RequestMapping(value="bsCheckSwhTask", method=RequestMethod.POST)
	public Params bsCheckSwhTask(@RequestBody final Params params) {
		// Answers by writing code and msg back onto the request params and returning them. msg
		// becomes an empty string when the service's result has no non-empty msg. No org authority
		// check is done on this path.
		checkHelper.checkParams(params,  new String[] { "swh_dev_code" }, 3L);
		DataRow result = wmsSmartTowerSynthOperationService.bsCheckSwhTask(params);
		params.setInt("code", result.getInt("code"));
		String msg = "";
		if (result.existsAndNotEmpty("msg")) {
			msg = result.getString("msg");
		}
		params.setString("msg", msg);
		return params;
	}
	
	/**
	 * 扫描料卷码信息
	 * @param params
	 * @return
	 */
	@ResponseBody
	@RequestMapping(value="/inMtrlCheckLpn", method=RequestMethod.POST)
	public DataRow checkBeforeSave(@RequestBody final Params params) {
		// Hands the scanned request straight to the service; any validation is left to
		// inMtrlCheckLpn.
		return wmsSmartTowerSynthOperationService.inMtrlCheckLpn(params);
	}
	
	/**
	 * 强制删除
	 * @param params
	 * @return
	 */
	public DataRow forceDel(final Params params) {
		// Each row identifies a queue entry by swh_queue_inc; rows without it fail that check and
		// are counted as errors.
		checkHelper.checkParams(params, new String[] { "org_code", "swh_dev_code" }, 3L);
		authorityHelper.checkUrl("modify", params.getString("org_code"));

		DataRow result = DataRowImpl.create();
		DataTable dataTable = params.getObject("data_rows", DataTable.class);
		if (dataTable.isEmpty()) {
			throw new SystemException(messageHelper.get("common.no.data.operator"));
		}
		List<DataRowImpl> rows = dataTable.getRows();

		StringBuilder sBuilder = new StringBuilder();
		int errorCount = 0;
		
		for (DataRowImpl row : rows) {
			try {
				checkHelper.checkParams(row, new String[] { "swh_queue_inc"}, 3L);// 传递字段名
				wmsSmartTowerSynthOperationService.forceDel(row);
			} catch (Exception ex) {
				logger.error(ex.getMessage(), ex);
				if (++errorCount <= 3) {
					if (sBuilder.length() > 0) {
						sBuilder.append("\n");
					}
					sBuilder.append(ex.getMessage());
				}
			}			
		}
		
		// 返回信息
		String message = "";
		if (errorCount == 0) {
			message = messageHelper.getAsFormat("common.ui.batch.operator.msg", dataTable.size(), dataTable.size() - errorCount, errorCount);
		} else {
			message = messageHelper.getAsFormat("common.ui.batch.operator.error.msg", dataTable.size(), dataTable.size() - errorCount, errorCount);
			message += "\n" + sBuilder;
		}
		result.setString("result_message", message);
		result.setInt("total_count", dataTable.size());
		result.setInt("total_success_count", dataTable.size() - errorCount);
		result.setInt("total_error_count", errorCount);
		return result;
	}
	
	/**
	 * 获取设备的料塔执行过程
	 * @return
	 */
	public DataRow getWmsSwhQueueDt(DataRow params) {
		// Rebuilds the queue detail on demand with the same SQL and window as the queue sub-model.
		// It is used by check_type 9, so it can be refreshed without reselecting the master.
		checkHelper.checkDataRow(params, new String[] { "org_code", "swh_dev_code" }, 3L);
		authorityHelper.checkUrl("modify", params.getString("org_code"));
		DataRow result = new DataRowImpl();
		String sql = "select * from (  \n"
				+ "select a.*,bs_mtrl.mtrl_name,bs_mtrl.mtrl_desc, \n"
				+ "row_number() over(order by swh_queue_inc desc) wsq,\n"
				+ "vi_created_name.created_name,\n"
				+ "vi_updated_name.updated_name\n"
				+ "from wms_swh_queue a \n"
				+ "left join bs_mtrl on bs_mtrl.org_code = a.org_code and bs_mtrl.mtrl_code = a.mtrl_code \n" 
				+ "left join vi_created_name on a.created_by=vi_created_name.user_code\n" 
				+ "left join vi_updated_name on a.updated_by=vi_updated_name.user_code\n"
				+ "where a.swh_dev_code=:swh_dev_code\n"
				+ "and a.org_code=:org_code\n"
				+ "and a.created_date between :start_date and :end_date \n"
				+ ") x where wsq <=50";
		
		// The window values are written onto the caller's params, so the caller sees start_date
		// and end_date added.
		Date currentDate = masterDaoHelper.getServerDateTime();
		Date startDate = DateTimeUtils.addDays(currentDate, -1);
		params.setDate("start_date", startDate);
		
		Date endDate = DateTimeUtils.addDays(currentDate, 1);
		params.setDate("end_date", endDate);
		
		// Returned under the same wms_swh_queue name as the sub-model, so the detail grid can take
		// it directly.
		DataTable wmsSwhQueueTable = masterDaoHelper.select(sql, params);
		result.setObject("wms_swh_queue", wmsSwhQueueTable);
		return result;
	}
	
	/**
	 * 获取设备的料塔号
	 * @param params
	 * @return
	 */
	@ResponseBody
	@RequestMapping(value="/getSwhDevlayerNo", method=RequestMethod.POST)
	public DataRow getSwhDevlayerNo(@RequestBody final Params params){
		checkHelper.checkParams(params,  new String[] { "swh_dev_code" }, 3L);
		StringBuilder query = new StringBuilder();
		// distinct gives each layer number once for the device, even if bs_swh_devlayer holds
		// repeated rows.
		query.append("select distinct swh_devlayer_no from bs_swh_devlayer where swh_dev_code=:swh_dev_code");
		DataTable dataTable = masterDaoHelper.select(query.toString(), params);
		
		DataRow result = DataRowImpl.create();
		result.setObject("bs_swh_devlayer_table", dataTable);
		
		return result;
	}
	
	/**
	 * 获取智能货柜货位信息
	 * @param params
	 * @return
	 */
	@ResponseBody
	@RequestMapping(value = "/getStorelocData", method = RequestMethod.POST)
	public DataTable getStorelocData(@RequestBody Params params) {
		// No keys or authority are checked here; the params go straight to the service.
		DataTable dataTable = wmsSmartTowerSynthOperationService.getStorelocData(params); 
		return dataTable;
	}
	
	/**
	 * 单据类别操作
	 * 
	 * @param params
	 * @return
	 */
	@ResponseBody
	@RequestMapping(value="/requestOpType",method=RequestMethod.POST )
	public DataRow requestOpType(@RequestBody Params params) {
		// Only check_type is validated here; each target method does its own key and authority
		// checks on the same params.
		checkHelper.checkParams(params,  "check_type" , 3L);
		
		int checkType = params.getInt("check_type");
		
		if (checkType == 1) { // 测试连接
			return testConnection(params);
		} else if (checkType == 2) { // 货块对账
			return inspect(params);
		} else if (checkType == 3) { // 入料
			return inMtrl(params);
		} else if (checkType == 4) { // 出料
			return outMtrl(params);
		} else if (checkType == 5) { // 货位对账
			return compareStoreLoc(params);
		} else if (checkType == 6) { // 清空料塔
			return clearSmartStore(params);
		} else if (checkType == 7) { // 清除异常
			return clearImsException(params);
		} else if (checkType == 8) { // 强制删除
			return forceDel(params);
		} else if (checkType == 9) { // 设备的料塔执行信息
			// params is passed where a DataRow is expected, so the window dates are set on this
			// request's params.
			return getWmsSwhQueueDt(params);
		} else {
			// Any value outside 1 to 9 is rejected, and the message includes the unknown type
			// number.
			throw new BusinessException(messageHelper.getAsFormat("common.invalid.operator.type", params.getInt("check_type")));
		}
	}
}
