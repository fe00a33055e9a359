/*
 * Applies cluster events to this node. action reads event_type and, depending on it, expires a
 * cache, updates the job scheduler, records server or client monitor entries, forwards a message
 * to a websocket handler, or completes a waiting command with its result. Cache events that carry
 * a code key (locale_code, user_code, selector_code or model_code) reset just that entry, and
 * without the key they reset everything. Job start and stop, and a refresh without code_list, call
 * postRefreshEvent. On a node running the job container, that posts an ims_job refresh carrying
 * the node's running job codes, and nodes outside the container store the list when they receive
 * it. Unknown event or sub types raise SystemException with the common.event.not.support message.
 */
package com.renvevex.ims.fa.web.cluster.impl;

import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.exception.SystemException;
import com.renvevex.ims.fa.core.util.ClientHeartBeatDto;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.CurrencyMapUtils;
import com.renvevex.ims.fa.core.util.GrantHelper;
import com.renvevex.ims.fa.core.util.MessageHelper;
import com.renvevex.ims.fa.core.util.ParamHelper;
import com.renvevex.ims.fa.web.cache.AuthorityHelper;
import com.renvevex.ims.fa.web.cache.LocaleCacheHelper;
import com.renvevex.ims.fa.web.cache.ModelCacheHelper;
import com.renvevex.ims.fa.web.cache.OrgCacheHelper;
import com.renvevex.ims.fa.web.cache.SelectorCacheHelper;
import com.renvevex.ims.fa.web.cache.UserCacheHelper;
import com.renvevex.ims.fa.web.cluster.ClusterHelper;
import com.renvevex.ims.fa.web.cluster.EventHelper;
import com.renvevex.ims.fa.web.cluster.util.AbstractEventHandler;
import com.renvevex.ims.fa.web.dao.MasterDaoHelper;
import com.renvevex.ims.fa.web.scheduler.JobDto;
import com.renvevex.ims.fa.web.scheduler.ScheduledHelper;
import com.renvevex.ims.fa.web.util.ApiComponentHelper;
import com.renvevex.ims.fa.web.util.AppBeanContext;
import com.renvevex.ims.fa.web.util.CheckBridgeHelper;
import com.renvevex.ims.fa.web.util.CheckHelper;
import com.renvevex.ims.fa.web.util.ClientDescDto;
import com.renvevex.ims.fa.web.util.ClientMonitorHelper;
import com.renvevex.ims.fa.web.util.CommandWaitDesc;
import com.renvevex.ims.fa.web.util.MailSenderHelper;
import com.renvevex.ims.fa.web.util.RequestHelper;
import com.renvevex.ims.fa.web.util.ServerDescDto;
import com.renvevex.ims.fa.web.util.ServerMonitorHelper;
import com.renvevex.ims.fa.web.websocket.DeviceCmdWebSocketHandler;
import com.renvevex.ims.fa.web.websocket.DeviceWebSocketHandler;
import com.renvevex.ims.fa.web.websocket.ImWebSocketHandler;
import com.renvevex.ims.fa.web.websocket.SqlTrackerWebSocketHandler;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class CoreEventHandlerImpl extends AbstractEventHandler {
	private final Logger logger = LoggerFactory.getLogger(this.getClass());
	// 列信息配置(支持国际化)帮助类
	@Autowired
	private ColumnMapHelper columnMapHelper;
	// 国际化信息帮助类
	@Autowired
	private MessageHelper messageHelper;
	// 国际化帮助类
	@Autowired
	private LocaleCacheHelper localeCacheHelper;
	// 系统参数帮助类
	@Autowired
	private ParamHelper paramHelper;
	// 用户数据缓存帮助类
	@Autowired
	private UserCacheHelper userCacheHelper;
	// 下拉框数据缓存帮助类
	@Autowired
	private SelectorCacheHelper selectorCacheHelper;
	// 校验帮助类
	@Autowired
	private CheckHelper checkHelper;
	// 头信息缓存帮助类
	@Autowired
	private ModelCacheHelper modelCacheHelper;
	// 权限缓存帮助类
	@Autowired
	private AuthorityHelper authorityHelper;
	// 组织数据缓存帮助类
	@Autowired
	private OrgCacheHelper orgCacheHelper;
	// 黑名单帮助类
	@Autowired
	private GrantHelper grantHelper;
	// 定时任务帮助类
	@Autowired
	private ScheduledHelper scheduledHelper;
	// App上下文帮助类
	@Autowired
	private AppBeanContext appBeanContext;
	// 服务集群消息帮助类
	@Autowired
	private ClusterHelper clusterHelper;
	// 客户端监控帮助类
	@Autowired
	private ClientMonitorHelper clientMonitorHelper;
	// 用户Request帮助类
	@Autowired
	private RequestHelper requestHelper;
	// 服务端监控帮助类
	@Autowired
	private ServerMonitorHelper serverMonitorHelper;
	// 邮件发送帮助类
	@Autowired
	private MailSenderHelper mailSenderHelper;
	/**
	 * Holds the ims_param update date, drops its grantObject entry on auth-data events, and
	 * records kicked client names with the server time.
	 */
	@Autowired
	private CheckBridgeHelper checkBridgeHelper;
	/**
	 * Used here only to read the database server's current time when a client is kicked.
	 */
	@Autowired
	private MasterDaoHelper masterDaoHelper;
	/**
	 * Receives the device_message and device_websocket_event events.
	 */
	@Autowired
	private DeviceWebSocketHandler deviceWebSocketHandler;
	/**
	 * Reset on api_jar_reset_event, and updated from api_jar_load_event or from a node
	 * registration that carries jar_version.
	 */
	@Autowired
	private ApiComponentHelper apiComponentHelper;
	/**
	 * Publishes im_message_event payloads.
	 */
	@Autowired
	private ImWebSocketHandler imWebSocketHandler;
	/**
	 * Publishes sql_tracker_event payloads.
	 */
	@Autowired
	private SqlTrackerWebSocketHandler sqlTrackerWebSocketHandler;
	/**
	 * Sends websocket_command_event messages of type command.
	 */
	@Autowired
	private DeviceCmdWebSocketHandler deviceCmdWebSocketHandler;
	
	/**
	 * Declares the event types this handler accepts. Each of the 21 has a matching branch in
	 * action, whose final else throws for any other type, so a new type needs both an entry here
	 * and a branch there.
	 */
	public CoreEventHandlerImpl(){
		super.setEventTypes(new String[]{
			"ims_column_map",
			"ims_message",
			"ims_locale",
			"ims_param",
			"ims_user",
			"ims_model",
			"ims_org",
			"ims_user_authority",
			"ims_selector",
			"ims_auth_data",
			"node_register",
			"ims_job",
			"client_register",
			"kick_online_client",
			"device_message",
			"device_websocket_event",
			"api_jar_reset_event",
			"api_jar_load_event",
			"im_message_event",
			"sql_tracker_event",
			"websocket_command_event"
		});
	}

	@Override
	public void action(final Params eventData) {
		// Every branch compares the literal first, so a null event type reaches the final else and
		// throws rather than causing a NullPointerException.
		String eventType = checkHelper.checkParamsAndGetValue(eventData,
			"event_type",
			3L,
			String.class);
		if ("ims_column_map".equals(eventType)){
			if (eventData.existsAndNotEmpty("locale_code")) {
				this.columnMapHelper.reset(eventData.getString("locale_code"));
				this.logger.info(String.format("Locale: %s columnMap cache data has expired.",
					eventData.getString("locale_code")));
			} else {
				this.columnMapHelper.reset();
				this.logger.info("All columnMap cache data has expired.");
			}
		}
		else if ("ims_message".equals(eventType)){
			if (eventData.existsAndNotEmpty("locale_code")) {
				this.messageHelper.reset(eventData.getString("locale_code"));
				this.logger.info(String.format("Locale: %s internationalization cache data has expired.",
					eventData.getString("locale_code")));
			} else {
				this.messageHelper.reset();
				this.logger.info("All internationalization cache data has expired.");
			}
		}
		else if ("ims_locale".equals(eventType)){
			// Messages are reset for all locales at once whenever the locale cache expires.
			this.localeCacheHelper.reset();
			this.messageHelper.reset();
			this.logger.info("All locale cache data has expired.");
		}
		else if ("ims_param".equals(eventType)){
			// Mail sender settings are reset together with the params. The update date is handed
			// to checkBridgeHelper only when the event carries updated_date.
			this.paramHelper.reset();
			this.mailSenderHelper.reset();
			if(eventData.exists("updated_date")) {
				this.checkBridgeHelper.setObject("ims_param",
					eventData.getDate("updated_date"));
			}
			this.logger.info("All param cache data has expired.");
		}
		else if ("ims_user".equals(eventType)){
			if (eventData.existsAndNotEmpty("user_code")) {
				// User and authority caches are cleared together for the same user. The
				// ims_user_authority branch does the same in the opposite order.
				this.userCacheHelper.reset(eventData.getString("user_code"));
				this.authorityHelper.reset(eventData.getString("user_code"));
				this.logger.info(String.format("User: %s cache data has expired.",
					eventData.getString("user_code")));
			} else {
				this.userCacheHelper.reset();
				this.authorityHelper.reset();
				this.logger.info("All user cache data has expired.");
			}
			// Only the presence of grantObject matters, not its value, and the ims_org branch uses
			// the same test.
			if(eventData.exists("grantObject")){
				//如果有黑白名单变更，执行黑白名单检查
				this.clientMonitorHelper.checkBaseData();
			}
		}
		else if ("ims_user_authority".equals(eventType)){
			if (eventData.existsAndNotEmpty("user_code")) {
				this.authorityHelper.reset(eventData.getString("user_code"));
				this.userCacheHelper.reset(eventData.getString("user_code"));
				this.logger.info(String.format("User: %s authority cache data has expired.",
					eventData.getString("user_code")));
			} else {
				this.authorityHelper.reset();
				this.userCacheHelper.reset();
				this.logger.info("All user authority cache data has expired.");
			}
		}
		else if ("ims_selector".equals(eventType)){
			if (eventData.existsAndNotEmpty("selector_code")) {
				this.selectorCacheHelper.reset(eventData.getString("selector_code"));
				this.logger.info(String.format("Selector: %s cache data has expired.",
					eventData.getString("selector_code")));
			} else {
				this.selectorCacheHelper.reset();
				this.logger.info("All selector cache data has expired.");
			}
		}
		else if ("ims_auth_data".equals(eventType)){
			// Besides resetting grantHelper, this removes the grantObject entry from
			// checkBridgeHelper.
			this.grantHelper.reset();
			this.checkBridgeHelper.removeObject("grantObject");
			this.logger.info("All auth cache data has expired.");
		}
		else if ("ims_model".equals(eventType)){
			if (eventData.existsAndNotEmpty("model_code")) {
				this.modelCacheHelper.reset(eventData.getString("model_code"));
				this.logger.info(String.format("DataModel: %s cache data has expired.",
					eventData.getString("model_code")));
			} else {
				this.modelCacheHelper.reset();
				this.logger.info("All dataModel cache data has expired.");
			}
		}
		else if ("ims_org".equals(eventType)){
			// Organization events take no code key, so the org, authority and user caches are all
			// reset in full.
			this.orgCacheHelper.reset();
			this.authorityHelper.reset();
			this.userCacheHelper.reset();
			if(eventData.exists("grantObject")){
				//如果有黑白名单变更，执行黑白名单检查
				this.clientMonitorHelper.checkBaseData();
			}
			this.logger.info("All organization cache data has expired.");
		}
		else if ("ims_job".equals(eventType)){
			// sub_type is mandatory for job events, and start and stop also require job_code.
			this.checkHelper.checkParams(eventData,
				"sub_type",
				3L);
			String subType = eventData.getString("sub_type");
			if ("start".equals(subType)) { //启动定时任务
				this.checkHelper.checkParams(eventData,
					"job_code",
					3L);
				// These keys are checked with 1L, not 3L. job_status, remark and system_code fall
				// back to an empty string when absent.
				this.checkHelper.checkParams(eventData,
					new String[]{"job_cron","job_impl_type","job_entrance","job_option","system_code"},
					1L);
				JobDto jobDto = new JobDto();
				jobDto.setCode(eventData.getString("job_code"));
				jobDto.setStatus(eventData.exists("job_status") ?
					eventData.getString("job_status") : "");
				jobDto.setCron(eventData.getString("job_cron"));
				jobDto.setImplType(eventData.getString("job_impl_type"));
				jobDto.setEntrance(eventData.getString("job_entrance"));
				jobDto.setOption(eventData.getString("job_option"));
				jobDto.setSystemCode(eventData.exists("system_code") ?
					eventData.getString("system_code") : "");
				jobDto.setRemark(eventData.exists("remark") ?
					eventData.getString("remark") : "");
				// The job is added to the local scheduler first. Then postRefreshEvent publishes
				// the running list if this node runs the container.
				this.scheduledHelper.add(jobDto);
				this.logger.info("Scheduled task : " + jobDto.getCode() + " started.");
				this.postRefreshEvent();
			} else if ("stop".equals(subType)) { //停止定时任务
				this.checkHelper.checkParams(eventData,
					"job_code",
					3L);
				// Stopping needs only job_code, and the refresh that follows works as in start.
				this.scheduledHelper.remove(eventData.getString("job_code"));
				this.logger.info("Scheduled task: " + eventData.getString("job_code") + " stopped.");
				this.postRefreshEvent();
			} else if("refresh".equals(subType)) {
				// With code_list the event carries a container's running list. Without it the
				// event is a request, which postRefreshEvent answers on a container node.
				if(eventData.exists("code_list")) {
					//定时任务状态刷新
					List<JobDto> codeList = CoreUtils.jsonToObject(eventData.getString("code_list"),
						JotDtoList.class);
					//判断是否是容器，只有非容器才能刷新所在节点的JOB状态
					if(!this.scheduledHelper.isRunContainer()) {
						// code_list is parsed as JotDtoList because that concrete subclass keeps
						// JobDto as its element type at runtime. The list is applied only on nodes
						// that are not running the container.
						this.scheduledHelper.setRunJobCodes(codeList);
						this.logger.info("Scheduled task status has been refreshed.");
					}
				} else {
					this.postRefreshEvent();
				}
			} else {
				throw new SystemException(this.messageHelper.getAsFormat("common.event.not.support",
					new Object[]{subType}));
			}
		}
		//节点注册
		else if ("node_register".equals(eventType)){
			// sub_type is not checked here. A missing value fails both comparisons and reaches the
			// unsupported-type exception.
			String subType = eventData.getString("sub_type");
			if ("add".equals(subType)){ //添加节点
				this.checkHelper.checkParams(eventData,
					"node_name",
					3L);
				this.checkHelper.checkParams(eventData,
					"node_desc",
					1L);
				this.checkHelper.checkParams(eventData,
					"ip",
					3L);
				this.checkHelper.checkParams(eventData,
					"port",
					1L);
				this.checkHelper.checkParams(eventData,
					"uptime",
					1L);
				this.checkHelper.checkParams(eventData,
					"startup_date",
					1L);
				this.checkHelper.checkParams(eventData,
					"platform_version",
					1L);
				this.checkHelper.checkParams(eventData,
					"project_version",
					1L);
				// API jar details are taken from a registering node only when the event has
				// jar_version and this node's jar version is still empty.
				if(eventData.existsAndNotEmpty("jar_version") &&
					StringUtils.isEmpty(this.apiComponentHelper.getJarVersion())){
					//更新api jar包信息
					this.apiComponentHelper.updateExInf(eventData);
				}
				// The node is keyed by node_name. Protocol defaults to http, and app_class_name
				// and node_type default to empty.
				ServerDescDto descDto = new ServerDescDto(eventData.getString("node_name"));
				//描述
				descDto.setNodeDesc(eventData.getString("node_desc"));
				//IP
				descDto.setIp(eventData.getString("ip"));
				//端口号
				descDto.setPort(eventData.getInt("port"));
				//启动测试对应app类
				descDto.setAppClassName(eventData.exists("app_class_name") ?
					eventData.getString("app_class_name") : "");
				//协议
				descDto.setProtocol(eventData.existsAndNotEmpty("node_protocol") ?
					eventData.getString("node_protocol") : "http");
				//节点类型
				descDto.setNodeType(eventData.exists("node_type") ?
					eventData.getString("node_type") : "");
				// A non-empty server_node_type overrides node_type. For example, node_type web
				// with server_node_type job is stored as job.
				if(eventData.existsAndNotEmpty("server_node_type")){
					descDto.setNodeType(eventData.getString("server_node_type"));
				}
				//启动时长(秒)
				descDto.setUptime(eventData.getLong("uptime"));
				//启动时间
				descDto.setStartupDate(eventData.getDate("startup_date"));
				//平台版本
				descDto.setPlatformVersion(eventData.getString("platform_version"));
				//服务版本
				descDto.setProjectVersion(eventData.getString("project_version"));
				//添加服务端监控项
				this.serverMonitorHelper.add(descDto);
				this.logger.info(String.format("Application node: %s registered.", descDto.getNodeName()));
			} else if ("remove".equals(subType)){
				this.checkHelper.checkParams(eventData,
					"node_name",
					3L);
				// Only the node name is set on the removal DTO.
				ServerDescDto descDto = new ServerDescDto(eventData.getString("node_name"));
				this.serverMonitorHelper.remove(descDto);
				this.logger.info(String.format("Application node: %s unRegister.", descDto.getNodeName()));
			} else {
				throw new SystemException(this.messageHelper.getAsFormat("common.event.not.support",
					new Object[]{subType}));
			}
		}
		//客户端注册
		else if ("client_register".equals(eventType)){
			String subType = eventData.getString("sub_type");
			// data is parsed before sub_type is examined, so remove events must also carry the
			// heartbeat JSON. The heartbeat's name keys the client DTO.
			ClientHeartBeatDto beatDto = CoreUtils.jsonToObject(eventData.getString("data"),
				ClientHeartBeatDto.class);
			// An empty heartbeat IP is filled from client_ip when the event has one.
			if(StringUtils.isEmpty(beatDto.getIp()) && eventData.exists("client_ip")){
				beatDto.setIp(eventData.getString("client_ip"));
			}
			ClientDescDto descDto = new ClientDescDto(beatDto.getName());
			if ("add".equals(subType)){ //添加节点
				//IP(客户端为登记IP,管理端为当前登录IP)
				descDto.setIp(beatDto.getIp());
				//端口号
				descDto.setPort(beatDto.getPort());
				//客户端类型
				descDto.setClientType(beatDto.getClientType());
				String clientType = eventData.getString("client_type");
				// client_type here is read from the event, while the DTO's client type comes from
				// the heartbeat. For c, the user, description, protocol and uptime come from the
				// heartbeat. Any other value uses the event's current user and protocol with a
				// blank description.
				if(!"c".equals(clientType)) {
					//描述
					descDto.setClientDesc("");
					//用户ID(客户端为登记用户ID,管理端为当前用户ID)
					descDto.setUserCode(eventData.getString("current_user_code"));
					//协议(客户端为登记协议,管理端为当前协议)
					descDto.setProtocol(eventData.getString("protocol"));
				} else {
					//用户ID及描述
					descDto.setUserCode(beatDto.getUserCode());
					descDto.setClientDesc(beatDto.getDesc());
					//协议(客户端为登记协议,管理端为当前协议)
					descDto.setProtocol(beatDto.getProtocol());
					//启动时长(秒)
					descDto.setUptime(beatDto.getUptime());
				}
				//请求提交模式
				descDto.setCommandPostMode(CurrencyMapUtils.getInt(
					beatDto.getOtherData(),
					"command_post_mode",
					1));
				//更新客户端启动时间
				if(beatDto.getStartupDate() != null &&
					eventData.existsAndNotNull("current_date_time")){
					// 计算客户端启动时长
					long uptime = (eventData.getDate("current_date_time")
						.getTime() - beatDto.getStartupDate().getTime())/1000;
					// When both dates exist, uptime is recomputed in whole seconds from the
					// event's current time, replacing the heartbeat value. For example,
					// 10:00:10.500 minus 10:00:00 is 10500 ms, which gives 10.
					descDto.setUptime(uptime);
				}
				//启动时间
				descDto.setStartupDate(beatDto.getStartupDate());
				//收集编码
				descDto.setCollectCode(beatDto.getCollectCode());
				//平台版本
				descDto.setPlatformVersion(beatDto.getPlatformVersion());
				//服务版本
				descDto.setProjectVersion(beatDto.getProjectVersion());
				//操作系统总内存
				descDto.setOsTotalMemory(beatDto.getOsTotalMemory());
				//操作系统已使用内存
				descDto.setOsUsedMemory(beatDto.getOsUsedMemory());
				//操作系统已使用内存百分比
				descDto.setOsMemoryUsedRate(beatDto.getOsMemoryUsedRate());
				//虚拟机线程数
				descDto.setVmThreadNum(beatDto.getVmThreadNum());
				//采点信息
				descDto.getCollectDevs().addAll(beatDto.getCollectDevs());
				//时区
				if(beatDto.getOtherData() != null) {
					// The time zone prefers the heartbeat's time_zone entry. The event's time_zone
					// is used only when that entry is empty or otherData is null.
					descDto.setTimeZone(CurrencyMapUtils.getString(
						beatDto.getOtherData(),
						"time_zone"));
				}
				if(StringUtils.isEmpty(descDto.getTimeZone()) && eventData.exists("time_zone")) {
					descDto.setTimeZone(eventData.getString("time_zone"));
				}
				//更新采点信息启动时间
				descDto.getCollectDevs().forEach((devDto)->{
					if(devDto.getStartupDate() != null &&
						eventData.existsAndNotNull("current_date_time")){
						// 计算客户端采点启动时长
						long uptime = (eventData.getDate("current_date_time")
							.getTime() - devDto.getStartupDate().getTime())/1000;
						// Device uptimes are floored at 1 second. A startup 400 ms before the
						// current time gives 0 by integer division, and a startup after it gives a
						// negative value, and both are stored as 1.
						devDto.setUptime(uptime > 0 ? uptime : 1);
					}
				});
				//添加客户端监控项
				this.clientMonitorHelper.add(descDto);
			} else if ("remove".equals(subType)){ //删除节点
				// Removal carries only the client name from the heartbeat.
				this.clientMonitorHelper.remove(descDto);
			} else {
				throw new SystemException(this.messageHelper.getAsFormat("common.event.not.support",
					new Object[]{subType}));
			}
		}
		//踢掉在线用户
		else if ("kick_online_client".equals(eventType)){
			// Without client_name the event is ignored. The kicked name is stored with the
			// database server time, not this JVM's clock.
			if(eventData.existsAndNotEmpty("client_name")){
				String clientName = eventData.getString("client_name");
				ClientDescDto descDto = new ClientDescDto(clientName);
				this.clientMonitorHelper.remove(descDto);
				this.checkBridgeHelper.setKickClientName(clientName,
					this.masterDaoHelper.getServerDateTime());
			}
		}
		//消息转发
		else if ("device_message".equals(eventType)) {
			// message is required, but the whole event is published, not just the message.
			this.checkHelper.checkParams(eventData,
				"message",
				3L);
			this.deviceWebSocketHandler.publishMessage(eventData);
		}
		//设备事件处理
		else if ("device_websocket_event".equals(eventType)) {
			// node_name is checked with 3L and collect_point_codes with 1L before the device
			// handler processes the event.
			this.checkHelper.checkParams(eventData,
				"node_name",
				3L);
			this.checkHelper.checkParams(eventData,
				"collect_point_codes",
				1L);
			//发送设备注册消息
			this.deviceWebSocketHandler.websocketEventProcess(eventData);
		}
		//api jar 事件处理
		else if("api_jar_reset_event".equals(eventType)) {
			//api jar包重置事件
			this.apiComponentHelper.reset();
		}
		//api jar 加载处理
		else if("api_jar_load_event".equals(eventType)) {
			//api jar包信息加载
			this.apiComponentHelper.updateExInf(eventData);
		}
		//IM消息处理
		else if("im_message_event".equals(eventType)){
			//消息转发
			this.imWebSocketHandler.publishMessage(eventData);
		}
		//SQL跟踪消息
		else if("sql_tracker_event".equals(eventType)){
			//消息转发
			this.sqlTrackerWebSocketHandler.publishMessage(eventData);
		}
		//WEB SOCKET指令处理
		else if("websocket_command_event".equals(eventType)){
			// __dev_message_type__ picks the direction: command goes to the device command socket,
			// and result completes a waiting request.
			String messageType = eventData.getString("__dev_message_type__");
			if("command".equals(messageType)){
				//管理端发向客户端服务端的指令处理
				this.deviceCmdWebSocketHandler.sendMessage(eventData);
			} else if("result".equals(messageType)){
				//客户端服务端返回给管理端的指令执行结果处理
				String refCmdId = eventData.getString("__ref_command_id__");
				// Routing keys are stripped first so the stored result JSON holds only the
				// payload.
				eventData.remove(new String[]{"event_type",
					"__dev_message_type__",
					"__ref_command_id__"});
				//获取返回指令等待队列情况
				CommandWaitDesc waitDesc = this.clientMonitorHelper.getWaitDesc(refCmdId);
				// A result with no matching waiter is dropped without error. The text is set
				// before countDown, so the thread released by the latch can read it.
				if(waitDesc != null){
					//队列中存在，将数据写入对结果对应的等待对象，并唤醒对应线程
					waitDesc.setResultText(
						CoreUtils.objectToJson(eventData));
					//唤醒等待线程继续执行
					waitDesc.getCountDownLatch().countDown();
				}
			} else {
				throw new SystemException(
					this.messageHelper.getAsFormat("common.event.not.support", new Object[]{messageType}));
			}
		}
		else {
			// Any type outside the declared list ends here with the common.event.not.support
			// message.
			throw new SystemException(this.messageHelper.getAsFormat("common.event.not.support",
					new Object[]{eventType}));
		}
	}

	/**
	 * 如果在定时任务容器中启动状态刷新事件
	 */
	private void postRefreshEvent() {
		// Only a node running the scheduled job container posts anything, and elsewhere this
		// method does nothing.
		if(this.scheduledHelper.isRunContainer()) {
			//发送刷新定时任务状态事件
			EventHelper eventHelper = this.appBeanContext.getBean(EventHelper.class);
			Params params = new Params();
			params.setString("event_type", "ims_job");
			params.setString("sub_type", "refresh");
			// The posted event carries code_list, so handling it never calls postRefreshEvent
			// again, and delivery stops after one round.
			params.setString("code_list",
				CoreUtils.objectToJson(this.scheduledHelper.getRunJobCodes()));
			eventHelper.post(params);
		}
	}

	/**
	 * 定时任务DTO列表类
	 */
	static class JotDtoList extends ArrayList<JobDto>{
	}
}
