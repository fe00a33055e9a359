/*
 * Reads and updates collection-point settings, routes device messages uploaded by collection
 * clients, and builds monitoring views that merge configured rows with live client heartbeat data.
 * uploadMessage is the core path: it turns the request into a BaseMessage, may push it to a
 * WebSocket, runs a before-interceptor, persists it, dispatches by message type and device type to
 * the SMT, MES or vendor handlers, and then runs an after-interceptor. The same params row is
 * mutated at each step and handed on, so later handlers see keys set by earlier ones, such as
 * message_object, compress_flg and ext_data. The monitor methods query valid collect rows and then
 * overlay data from clientMonitorHelper.
 */
package com.renvevex.ims.common.service.iot;

import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.mes.wpmanage.MesIotCommonService;
import com.renvevex.ims.common.service.smt.cutqtymanage.SmtIotMsgDispatchService;
import com.renvevex.ims.common.service.smt.devdepthdockmanage.SmtDevDepthDockService;
import com.renvevex.ims.common.util.IotServiceIntercept;
import com.renvevex.ims.common.util.MesServiceIntercept;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.SelectParams;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.iot.message.Attachment;
import com.renvevex.ims.fa.core.iot.message.BaseMessage;
import com.renvevex.ims.fa.core.iot.util.DriverUtils;
import com.renvevex.ims.fa.core.iot.util.HeartBeatDevDto;
import com.renvevex.ims.fa.core.iot.util.IotParamHelper;
import com.renvevex.ims.fa.core.util.ConvertHelper;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.CurrencyMapUtils;
import com.renvevex.ims.fa.core.util.ValueWrapper;
import com.renvevex.ims.fa.web.cluster.EventHelper;
import com.renvevex.ims.fa.web.dao.MasterDaoHelper;
import com.renvevex.ims.fa.web.util.BaseService;
import com.renvevex.ims.fa.web.util.ClientDescDto;
import com.renvevex.ims.fa.web.util.ClientMonitorHelper;
import com.renvevex.ims.fa.web.websocket.DeviceWebSocketHandler;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;

/**
 * IoT公共服务类
 *
 */
public class IotCommonService extends BaseService {
	/**
	 * Runs every SQL select and the table update in this class.
	 */
	@Autowired
	private MasterDaoHelper masterDaoHelper;
	@Autowired
	@Lazy
	private IotServiceIntercept iotServiceIntercept;
	@Autowired
	@Lazy
	private MesServiceIntercept mesServiceIntercept;
	@Autowired
	@Lazy
	private SmtIotMsgDispatchService smtIotMsgDispatchService;
	@Autowired
	@Lazy
	private MesIotCommonService mesIotCommonService;
	@Autowired
	private ClientMonitorHelper clientMonitorHelper;
	@Autowired
	private IotMessagePersistenceService iotMessagePersistenceService;
	@Autowired
	private IotParamHelper iotParamHelper;
	@Autowired
	private EventHelper eventHelper;
	@Autowired
	private DeviceWebSocketHandler deviceWebSocketHandler;
	@Autowired
	private SmtDevDepthDockService smtDevDepthDockService;

	@Autowired
	private ConvertHelper convertHelper;

	/**
	 * 获取采集信息
	 * @param params
	 * 		collect_code: 数采编号
	 * @return
	 * 		iot_collect_dev: 数采设备信息
	 */
	public DataRow getCollectInfo(final DataRow params) {
		// collect_code must be present before the query runs.
		checkHelper.checkParams(params, "collect_code", 3L);

		DataRow result = DataRowImpl.create();

		// The inner join on iot_collect drops device rows whose collect is missing or not valid.
		// The left joins keep device rows even when the org, device or driver row is absent; those
		// name columns are then null. Rows come back in seq order.
		String sql = "select\n" +
				"a.global_id,\n" +
				"a.collect_code,\n" +
				"e.command_post_mode,\n" +
				"a.seq,\n" +
				"a.iot_dev_code,\n" +
				"c.iot_dev_name,\n" +
				"a.dev_driver_code,\n" +
				"d.class_name,\n" +
				"a.collect_params,\n" +
				"a.collect_post_type,\n" +
				"a.custom_url,\n" +
				"a.is_default_collect,\n" +
				"a.org_code,\n" +
				"b.org_name,\n" +
				"a.remark\n" +
				"from\n" +
				"iot_collect_dev a\n" +
				"left join ims_org b\n" +
				"on a.org_code=b.org_code\n" +
				"left join iot_dev c\n" +
				"on a.org_code=c.org_code and a.iot_dev_code=c.iot_dev_code\n" +
				"left join iot_dev_driver d\n" +
				"on a.dev_driver_code=d.dev_driver_code\n" +
				"join iot_collect e\n" +
				"on a.collect_code=e.collect_code\n" +
				"where a.collect_code=:collect_code and e.is_valid=:is_valid\n" +
				"order by a.seq";
		// This sets is_valid on the caller's own params row so the named parameter :is_valid
		// binds.
		params.setString("is_valid", "y");
		// The whole DataTable is wrapped under one key rather than returned directly.
		result.setObject("iot_collect_dev", masterDaoHelper.select(sql, params));

		return result;
	}

	/**
	 * 保存回传参数
	 * @param dataRow
	 * @return
	 */
	public DataRow saveCollectParams(final DataRow dataRow) {
		// 检查参数
		this.checkHelper.checkDataRow(dataRow, "collect_code", 3L);
		// collect_code, seq and collect_params are all required.
		this.checkHelper.checkDataRow(dataRow, "seq", 3L);
		this.checkHelper.checkDataRow(dataRow, "collect_params", 3L);
		// 检查数据库
		DataRow collectDevRow = this.checkHelper.checkData("iot_collect_dev", dataRow, 1L);

		DataRow upParams = new DataRowImpl();
		// Only collect_params is taken from the request; the old_ keys are copied from the row
		// found in the database.
		upParams.setObject("old_collect_code", collectDevRow.getObject("collect_code"));
		upParams.setObject("old_seq", collectDevRow.getObject("seq"));
		upParams.setString("collect_params", dataRow.getString("collect_params"));
		// 更新
		this.masterDaoHelper.updateTable("iot_collect_dev", upParams);

		// The caller gets an empty row; success is signalled only by the absence of an exception.
		return DataRowImpl.create();
	}

	/**
	 * 上报报文
	 * @param params
	 * 		message: 包装Message
	 * 		message_object: Message对象
	 * 		collect_post_type: 数采回传类型（iot、mes）
	 * 		compress_flg: 压缩标志（y、n、z(压缩并Base64编码)）
	 * @return
	 * 		_info_message_: 提示消息
	 */
	public DataRow uploadMessage(final DataRow params) {
		// message is required only when no pre-built message_object is passed.
		if (params.notExistsOrIsNull("message_object")) {
			checkHelper.checkParams(params, "message", 3L);
		}
		// A key that is present with a null value is not defaulted here, because notExists is used
		// rather than notExistsOrIsNull.
		if (params.notExists("collect_post_type")) {
			params.setString("collect_post_type", "iot");
		}

		DataRow resultRow = DataRowImpl.create();
		// The parsed object is stored back on params so interceptors and persistence read the same
		// instance.
		if (params.notExistsOrIsNull("message_object")) {
			params.setObject("message_object", this.convertHelper.jsonToObject(params.getString("message"), BaseMessage.class));
		}
		BaseMessage messageObject = params.getObject("message_object", BaseMessage.class);

		// 尝试调用数采点的WebSocket
		if (StringUtils.isNotEmpty(messageObject.getCollectPointCode())
				&& this.deviceWebSocketHandler.existsCollectPointCode(messageObject.getCollectPointCode())
				&& !"command".equals(messageObject.getType())) {
			Params eventData = Params.create();
			eventData.setString("event_type", "device_message");
			// Attachments are detached so they are left out of the JSON event, then restored so
			// persistence further down still has them.
			Collection<Attachment> attList = messageObject.getAtts();
			messageObject.setAtts(null);
			eventData.setString("message", CoreUtils.objectToJson(messageObject));
			eventData.setString("collect_point_code", messageObject.getCollectPointCode());
			messageObject.setAtts(attList);
			this.eventHelper.post(eventData);
		}

		// The wrapper lets the lambda hand back the before-interceptor result, since a lambda
		// cannot assign a local variable.
		ValueWrapper<DataRow> valueWrapper = new ValueWrapper<DataRow>(null);
		checkHelper.checkCustomInterfaceCall(() -> { valueWrapper.set(this.iotServiceIntercept.beforeHandleMessage(params)); });
		if (valueWrapper.get() != null) {
			resultRow.addAll(valueWrapper.get());
		}

		String collectPostType = params.getString("collect_post_type");
		// collect_post_type is a comma-separated list; for example, "iot,mes" makes both isMes and
		// isIot true.
		boolean isMes = CoreUtils.includeElement(collectPostType, ",", "mes");

		String devType = messageObject.getDeviceType();

		//反写报文专用处理
		if("content".equals(messageObject.getType())&&"SMT".equals(devType)) {
			Map<?, ?> smtBodyMap = (Map<?, ?>)messageObject.getBody();
			if(smtBodyMap!=null){
				// A backOffModel of 1 replaces message_object with the first message that
				// smtIotMsgDispatchService returns for the back-off.
				int backOffModel = CurrencyMapUtils.getInt(smtBodyMap, "backOffModel");
				//备份回退先按照上一次的方式，取每次往上走历史中对应的一次bs_iot_data最后的报文，再按最后的方式处理
				if(1 == backOffModel) {
					List<BaseMessage> baseList = this.smtIotMsgDispatchService.upBackoffGetIotMessge(messageObject);
					params.setObject("message_object", baseList.get(0));
				}
			}
		}
		// The message is re-read so the steps below use any back-off replacement. devType still
		// holds the value read from the original message.
		messageObject = params.getObject("message_object", BaseMessage.class);
		DataRow beforeHandleRow=valueWrapper.get();
		//判断下是不是获取到了外部before的处理
		String applied = beforeHandleRow != null && beforeHandleRow.exists("applied") ? beforeHandleRow.getString("applied") : "n";
		boolean isAfter = !"y".equals(applied);
		// 保存iot报文
		if (isAfter){
			boolean isIot = CoreUtils.includeElement(collectPostType, ",", "iot");
			if (isIot && this.iotParamHelper.contain("save_message", messageObject.getType())) {
				// compress_flg is forced to "z" for persistence, whatever the caller sent.
				params.setString("compress_flg", "z");
				if (this.iotParamHelper.contain("save_message_att", messageObject.getType())) {
					params.setString("save_att", "y");
				}
				this.iotMessagePersistenceService.persistenceMessage(params);
			}
			// 保存回传SMT数据
			if (isIot && "SMT".equals(devType) && "content".equals(messageObject.getType())) {
				// SMT content is also stored as SMT data, apart from the general message save.
				this.iotMessagePersistenceService.persistenceSmtData(params);
			}

			// This flag records that GM storage already ran in the MES branch, so the generic GM
			// save below does not run a second time.
			boolean mesSaveGm = false;

			// 当类型为content，根据回传程序类型、数据来源，调用相应的报文处理
			if ("content".equals(messageObject.getType())) {
				// 回传程序类型为mes，或数据来源为wpresuck
				if (isMes
						|| (params.existsAndNotEmpty("iot_data_src") && "wpresuck".equals(params.getString("iot_data_src")))) {
					// 走MES过站流程的设备类型
					String[] mesLbWpTypeArrs = new String[] {"AOI", "SPI", "QC", "PACK", "INANDOUT", "ATTACHED", "GM", "TRANS"};
					// SMT报文
					if ("SMT".equals(devType)) {
						this.smtIotMsgDispatchService.doMessageByIot(messageObject);
					}else if("AI".equals(devType)) {
						//AI报文不做处理
					}else if (Arrays.asList(mesLbWpTypeArrs).contains(devType)) {
						// An effectively final copy is needed for the lambda because messageObject
						// is reassigned above.
						BaseMessage finalMessageObject = messageObject;
						checkHelper.checkCustomInterfaceCall(() -> {
							DataRow mesResultRow = this.mesServiceIntercept.iotSubmitLbWpForApi(finalMessageObject);
							resultRow.addAll(mesResultRow);
						});
						// 是否不跳过平台处理
						if (resultRow.notExistsOrIsNull("is_skip_platform")
								|| (resultRow.existsAndNotEmpty("is_skip_platform")
										&& !"y".equals(resultRow.getString("is_skip_platform")))) {
							resultRow.addAll(this.mesIotCommonService.iotSubmitLbWp(messageObject));
						}

						// 输出回传结果日志
						DataTable iotDataTable = resultRow.getObject("bs_iot_data", DataTable.class);
						if (!iotDataTable.isEmpty()) {
							this.mesIotCommonService.addIotMesLbwpinfo(iotDataTable, messageObject.getId());
						}

						// The first row that has success_msg supplies mo_code, pl_code, wp_code
						// and dev_code as ext_data for GM storage, and only when GMDATA_SAVE
						// contains STANDARD.
						DataRow isSuccessRow = iotDataTable.stream()
								.filter(iotDataRow -> iotDataRow.existsAndNotNull("success_msg"))
								.findFirst().orElse(null);
						if (isSuccessRow != null && this.iotParamHelper.contain("GMDATA_SAVE", "STANDARD")) {
							mesSaveGm = true;

							// 保存gm_storage数据
							DataRow saveExtParams = DataRowImpl.create();
							BsUtils.setColumnCodeAndValueFromRow(saveExtParams, isSuccessRow,
									"mo_code", "pl_code", "wp_code", "dev_code");

							params.setObject("ext_data", saveExtParams);
							this.iotMessagePersistenceService.persistenceGmStorage(params);
						}else {
							// Otherwise, every err_msg is joined with no separator and thrown as a
							// BusinessException. That aborts the rest of the method, including the
							// after-interceptor.
							List<DataRow> errIotDataList = iotDataTable.stream()
									.filter(iotDataRow -> iotDataRow.existsAndNotEmpty("err_msg"))
									.collect(Collectors.toList());
							if (!errIotDataList.isEmpty()) {
								StringBuilder errInfo = new StringBuilder();
								errIotDataList.forEach(errRow -> {
									errInfo.append(errRow.getString("err_msg"));
								});
								throw new BusinessException(errInfo.toString());
							}
						}
						// Each success message ends with a newline; for example, rows "A" and "B"
						// give "A\nB\n", which becomes _info_message_.
						List<DataRow> successIotDataList = iotDataTable.stream()
								.filter(iotDataRow -> iotDataRow.existsAndNotEmpty("success_msg"))
								.collect(Collectors.toList());
						StringBuilder sb = new StringBuilder();
						for (DataRow successRow : successIotDataList) {
							sb.append(successRow.getString("success_msg")).append("\n");
						}
						if (StringUtils.isNotEmpty(sb.toString())) {
							resultRow.setString("_info_message_", sb.toString());
						}
					}else if("PANACIM".equals(devType)) {
						//松下CIM回传处理
						resultRow.addAll(this.smtDevDepthDockService.panaCimEntrance(messageObject));
					}else if("FUJI".equals(devType)) {
						// 富士CIM回传处理
						resultRow.addAll(this.smtDevDepthDockService.fujiEntrance(messageObject));
					}else if("EUROPLACER".equals(devType)) {
						// Each vendor handler's result row is merged into the response without
						// further checks.
						resultRow.addAll(this.smtDevDepthDockService.europlacerEntrance(messageObject));
					}
				}
			}else if ("command".equals(messageObject.getType())) {
				// 指令报文处理
				resultRow.addAll(this.clientMonitorHelper.postDeviceCommand(params));
			}

			// 生成GM数据
			if (isIot && "content".equals(messageObject.getType())
					&& !mesSaveGm && this.iotParamHelper.contain("GMDATA_SAVE", "STANDARD")) {
				// This is the generic GM save for iot content when the MES branch did not already
				// save.
				this.iotMessagePersistenceService.persistenceGmStorage(params);
			}
		}
		// The after-interceptor runs on every path that does not throw.
		CoreUtils.checkCustomInterfaceCall(() -> this.iotServiceIntercept.afterHandleMessage(params));

		return resultRow;
	}

	/**
	 * 采集节点状态信息
	 * @param selectParams
	 * 		规范查询参数
	 * @return
	 * 		data: 采集节点状态信息
	 */
	public DataTable getCollectMonitorData(final SelectParams selectParams) {
		// The fixed is_valid filter is passed separately from the caller's selectParams, so
		// callers cannot widen it to invalid collects.
		String sql = "select collect_code,collect_name,command_post_mode,is_valid,remark,updated_date from iot_collect\n" +
				"where is_valid=:is_valid\n" +
				"order by collect_code";
		DataRow fixParams = new DataRowImpl();
		fixParams.setString("is_valid", "y");
		DataTable resultTable = this.masterDaoHelper.select(sql, selectParams, fixParams);

		// 获取客户端监控数据
		DataTable clientTable = this.clientMonitorHelper.getClientTable(Params.create());
		// Only live clients of type "c" that have a collect_code are merged; collect rows with no
		// such client keep no client_ fields or collect_on_stat.
		clientTable.forEach(dataRow -> {
			if (dataRow.existsAndNotEmpty("collect_code") && "c".equals(dataRow.getString("client_type"))) {
				String collectCode = dataRow.getString("collect_code");
				// If several rows share the collect_code, getAnyOne picks one of them to receive
				// the data.
				Collection<DataRowImpl> dataRows = resultTable.subRows("collect_code", collectCode);
				if (!dataRows.isEmpty()) {
					DataRow destRow = CoreUtils.getAnyOne(dataRows);
					// 写入客户端监控信息
					destRow.setString("client_type", dataRow.getString("client_type"));
					destRow.setString("client_name", dataRow.getString("client_name"));
					destRow.setString("client_desc", dataRow.getString("client_desc"));
					destRow.setString("client_protocol", dataRow.getString("client_protocol"));
					destRow.setString("client_ip", dataRow.getString("client_ip"));
					destRow.setInt("client_port", dataRow.getInt("client_port"));
					destRow.setString("client_user_code", dataRow.getString("client_user_code"));
					destRow.setString("user_name", dataRow.getString("user_name"));
					destRow.setDate("startup_date", dataRow.getDate("startup_date"));
					destRow.setLong("uptime", dataRow.getLong("uptime"));
					destRow.setString("platform_version", dataRow.getString("platform_version"));
					destRow.setString("project_version", dataRow.getString("project_version"));
					destRow.setInt("collect_on_stat", 1);
					destRow.setLong("os_os_total_memory", dataRow.getLong("os_os_total_memory"));
					destRow.setLong("os_os_used_memory", dataRow.getLong("os_os_used_memory"));
					destRow.setLong("os_os_memory_used_rate", dataRow.getLong("os_os_memory_used_rate"));
					destRow.setLong("vm_vm_thread_num", dataRow.getInt("vm_vm_thread_num"));
					// dev_list is cleared first, so a client with no descriptor shows an empty
					// list rather than stale text.
					destRow.setString("dev_list", "");
					// 分发对应的设备状态
					ClientDescDto clientDescDto = this.clientMonitorHelper.getClient(dataRow.getString("client_name"));
					if (clientDescDto != null) {
						StringBuilder sBuilder = new StringBuilder();
						Collection<HeartBeatDevDto> heartBeatDevs = clientDescDto.getCollectDevs();
						heartBeatDevs.forEach(heartBeatDevDto -> {
							if (sBuilder.length() > 0) {
								sBuilder.append(",");
							}
							// The result is a comma-separated list of device codes, such as
							// "D1,D2".
							sBuilder.append(heartBeatDevDto.getIotDevCode());
						});
						destRow.setString("dev_list", sBuilder.toString());
					}
				}
			}
		});

		return resultTable;
	}

	/**
	 * 获取设备监控信息
	 * @param selectParams
	 * 		规范查询参数
	 * @return
	 * 		data: 设备监控信息
	 */
	public DataTable getDevMonitorData(final SelectParams selectParams) {
		String sql = "select a.collect_code,a.seq,a.iot_dev_code,b.iot_dev_name,a.collect_post_type,\n" +
				"a.dev_driver_code,d.class_name,a.custom_url,a.is_default_collect,a.org_code,c.org_name,a.remark,a.updated_date\n" +
				"from iot_collect_dev a\n" +
				"left join iot_dev b on a.org_code=b.org_code and a.iot_dev_code=b.iot_dev_code\n" +
				"left join ims_org c on a.org_code=c.org_code\n" +
				"left join iot_dev_driver d on a.dev_driver_code=d.dev_driver_code\n" +
				"left join iot_collect e on a.collect_code=e.collect_code\n" +
				"where e.is_valid=:is_valid\n" +
				"order by a.collect_code,a.seq";
		DataRow fixParams = new DataRowImpl();
		fixParams.setString("is_valid", "y");
		DataTable resultTable = this.masterDaoHelper.select(sql, selectParams, fixParams);

		// 获取客户端监控数据
		Map<String, HeartBeatDevDto> devMap = new HashMap<String, HeartBeatDevDto>(16);
		Collection<ClientDescDto> clients = this.clientMonitorHelper.getClientList();
		clients.forEach(clientDescDto -> {
			if (StringUtils.isNotEmpty(clientDescDto.getCollectCode())) {
				clientDescDto.getCollectDevs().forEach(devDto -> {
					String collectPointCode = devDto.getCollectPointCode();
					if (StringUtils.isNotEmpty(collectPointCode)) {
						devMap.put(collectPointCode, devDto);
					}
				});
			}
		});

		resultTable.forEach(dataRow -> {
			// The key is derived from collect_code and seq in the same way the heartbeat key is,
			// which lets the lookup below match.
			String collectPointCode = DriverUtils.getCollectPointCode(dataRow.getString("collect_code"), dataRow.getInt("seq"));
			dataRow.setString("collect_point_code", collectPointCode);

			HeartBeatDevDto devDto = devMap.get(collectPointCode);
			if (devDto != null) {
				// A heartbeat without a startup date counts as offline, and startup_date is
				// removed. Rows with no heartbeat get no dev_on_stat at all.
				dataRow.setInt("dev_on_stat", devDto.getStartupDate() != null ? 1 : 0);
				if (dataRow.getInt("dev_on_stat") == 1) {
					dataRow.setDate("startup_date", devDto.getStartupDate());
				}else {
					dataRow.remove("startup_date");
				}
				dataRow.setLong("uptime", devDto.getUptime());
				dataRow.setString("driver_version", devDto.getDriverVersion());
			}
		});

		return resultTable;
	}

	/**
	 * iot检查流程
	 * @param params
	 * @return
	 */
	public DataRow iotCheckLbWp(final DataRow params) {
		// message must be present. Any failure comes as an exception from mesIotCommonService, and
		// success returns an empty row.
		checkHelper.checkParams(params, "message", 3L);
		BaseMessage messageObject = params.getObject("message", BaseMessage.class);
		this.mesIotCommonService.iotCheckLbWp(messageObject);
		return DataRowImpl.create();
	}
}
