/*
 * Keeps an in-memory registry of connected clients, keyed by client name, and of the devices each
 * client reports as started, then uses it to route device commands and answer online checks. add
 * and remove keep the device map in step with the client map, and checkExpireClient calls remove
 * for clients whose last update is older than the limit for their type. postDeviceCommand finds
 * the device's client, then either posts an event and blocks on a CommandWaitDesc kept in
 * cmdWaitMap, which getWaitDesc exposes by command id, or calls the client's /handleCommand over
 * HTTP. The other scheduled tasks check websocket session activity and compare database counts
 * with grant limits, recording the first limit exceeded in checkBridgeHelper under "grantObject".
 */
package com.renvevex.ims.fa.web.util;

import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.ColumnAttribute;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.SystemException;
import com.renvevex.ims.fa.core.iot.message.CommandMessage;
import com.renvevex.ims.fa.core.iot.util.DriverUtils;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.CurrencyMapUtils;
import com.renvevex.ims.fa.core.util.GrantHelper;
import com.renvevex.ims.fa.core.util.MessageHelper;
import com.renvevex.ims.fa.core.util.TcpAddressDesc;
import com.renvevex.ims.fa.core.uuid.UuidHelper;
import com.renvevex.ims.fa.web.cluster.EventHelper;
import com.renvevex.ims.fa.web.dao.MasterDaoHelper;
import com.renvevex.ims.fa.web.rest.RestTemplateHelper;
import com.renvevex.ims.fa.web.websocket.DeviceCmdWebSocketHandler;
import com.renvevex.ims.fa.web.websocket.DeviceWebSocketHandler;
import com.renvevex.ims.fa.web.websocket.ImWebSocketHandler;
import com.renvevex.ims.fa.web.websocket.SqlTrackerWebSocketHandler;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;

/**
客户端监控帮助类
 */
public class ClientMonitorHelper {
    private final Logger logger= LoggerFactory.getLogger(this.getClass());

    /**
    命令等待超时时间(秒)
     */
    public static final int COMMAND_TIME_OUT=5;
    /**
    单机模式超时时间(毫秒)
     */
    public static final int CS_MAX_EXPIRE_TIME=40000;
    /**
     * web,pda模式超时时间(毫秒)
     */
    public static final int WEB_PDA_MAX_EXPIRE_TIME=130000;


    @Autowired
    private CheckHelper checkHelper;
    @Autowired
    private MessageHelper messageHelper;
    @Autowired
    private RestTemplateHelper restTemplateHelper;
    @Autowired
    private CheckBridgeHelper checkBridgeHelper;
    @Autowired
    private GrantHelper grantHelper;
    @Autowired
    private MasterDaoHelper masterDaoHelper;

    @Autowired
    private DeviceWebSocketHandler deviceWebSocketHandler;
    @Autowired
    private ImWebSocketHandler imWebSocketHandler;
    @Autowired
    private SqlTrackerWebSocketHandler sqlTrackerWebSocketHandler;
    @Autowired
    private DeviceCmdWebSocketHandler deviceCmdWebSocketHandler;
    @Autowired
    private UuidHelper uuidHelper;

    @Autowired
    private AppBeanContext appBeanContext;

    /**
     * Client name to the latest descriptor sent by that client; add replaces any entry with the
     * same name.
     */
    private final Map<String, ClientDescDto> clients=new ConcurrentHashMap<>(16);


    /**
     * Unique device code to the address of the client that last reported the device with a startup
     * date. If two clients report the same device, it points to whichever was added last.
     */
    private final Map<String, TcpAddressDesc> devs=new ConcurrentHashMap<>(16);

    /**
     * Command id to wait entry; an entry exists only while postDeviceCommand is waiting, because
     * it is added before the event is posted and removed in the finally block.
     */
    private final Map<String, CommandWaitDesc> cmdWaitMap=new ConcurrentHashMap<>(16);

    /**
    添加
     @param descDto
     */
    public void add(final ClientDescDto descDto){
        // A null device list leaves devs untouched and only the client entry is stored.
        if(descDto.getCollectDevs()!=null){
            descDto.getCollectDevs().forEach(heartBeatDevDto-> {
                String uniqueName= DriverUtils.getUniqueDevCode(heartBeatDevDto.getOrgCode(), heartBeatDevDto.getIotDevCode());
                // A device with a startup date counts as running and is mapped to this client's
                // address. One without a startup date is removed, so a heartbeat that reports a
                // stopped device takes it offline at once.
                if(heartBeatDevDto.getStartupDate()!=null){
                    devs.put(uniqueName, new TcpAddressDesc(descDto.getClientName(), descDto.getIp(), descDto.getPort()));
                }else{
                    devs.remove(uniqueName);
                }
            });
        }
        clients.put(descDto.getClientName(), descDto);
    }

    /**
     * Drops the client and every device that points to it. Devices listed in this descriptor go
     * first, then a scan of devs catches devices whose address names this client, covering ones
     * reported in earlier heartbeats but missing from this descriptor.
     */
    public void remove(final ClientDescDto descDto){
        if(descDto.getCollectDevs()!=null){
            descDto.getCollectDevs().forEach(heartBeatDevDto-> {
                String uniqueName= DriverUtils.getUniqueDevCode(heartBeatDevDto.getOrgCode(), heartBeatDevDto.getIotDevCode());
                devs.remove(uniqueName);
            });
        }

        String clientName=descDto.getClientName();
        // An empty client name skips the scan, but the final clients.remove still runs with that
        // name.
        if(StringUtils.isNotEmpty(clientName)){
            // Matching keys are gathered first and removed in a second pass, not inside the
            // forEach.
            Collection<String> tempList=new ArrayList<>(16);
            devs.forEach((key, value)->{
                if(StringUtils.equals(value.getClientName(), clientName)){
                    tempList.add(key);
                }
            });

            tempList.forEach(uniqueName->{
                devs.remove(uniqueName);
            });

        }

        clients.remove(descDto.getClientName());
    }

    /**
    获取Client的Table
     @return
     */
    public DataTable getClientTable(final DataRow params){
        // Builds a table with a fixed column set and one row per registered client. Rows follow
        // the ConcurrentHashMap iteration order, with no sorting.
        DataTable dataTable=new DataTable();
        dataTable.getColumns().add(new ColumnAttribute("client_name", "s"));
        dataTable.getColumns().add(new ColumnAttribute("client_desc", "s"));
        dataTable.getColumns().add(new ColumnAttribute("client_protocol", "s"));
        dataTable.getColumns().add(new ColumnAttribute("client_user_code", "s"));
        dataTable.getColumns().add(new ColumnAttribute("user_name", "s"));
        dataTable.getColumns().add(new ColumnAttribute("client_ip", "s"));
        dataTable.getColumns().add(new ColumnAttribute("client_port", "i"));
        dataTable.getColumns().add(new ColumnAttribute("client_type", "s"));
        dataTable.getColumns().add(new ColumnAttribute("time_zone", "s"));
        dataTable.getColumns().add(new ColumnAttribute("uptime", "li"));
        dataTable.getColumns().add(new ColumnAttribute("startup_date", "d"));
        dataTable.getColumns().add(new ColumnAttribute("collect_code", "s"));
        dataTable.getColumns().add(new ColumnAttribute("command_post_mode", "i"));
        dataTable.getColumns().add(new ColumnAttribute("platform_version", "s"));
        dataTable.getColumns().add(new ColumnAttribute("project_version", "s"));
        dataTable.getColumns().add(new ColumnAttribute("os_os_total_memory", "li"));
        dataTable.getColumns().add(new ColumnAttribute("os_os_used_memory", "li"));
        dataTable.getColumns().add(new ColumnAttribute("os_os_memory_used_rate", "li"));
        dataTable.getColumns().add(new ColumnAttribute("vm_vm_thread_num", "i"));

        // User names are loaded from ims_user once per call, so each row's user_name is a map
        // lookup rather than a query per client. A user code that is not in ims_user gives a null
        // name.
        Map<String, String> userMap=new HashMap<>(1024);
        String sql="select user_code, user_name from ims_user";
        DataTable table=masterDaoHelper.select(sql);
        table.forEach(dataRow -> {
            userMap.put(dataRow.getString("user_code"), dataRow.getString("user_name"));
        });

        clients.forEach((key, value)->{
            DataRowImpl dataRow=new DataRowImpl();
            dataRow.setString("client_name", value.getClientName());
            dataRow.setString("client_desc", value.getClientDesc());
            dataRow.setString("client_protocol", value.getProtocol());
            dataRow.setString("client_user_code", value.getUserCode());

            dataRow.setString("user_name", userMap.get(dataRow.getString("client_user_code")));

            dataRow.setString("client_ip", value.getIp());
            dataRow.setInt("client_port", value.getPort());
            dataRow.setString("client_type", value.getClientType());

            dataRow.setString("time_zone", value.getTimeZone());
            dataRow.setLong("uptime", value.getUptime());
            dataRow.setDate("startup_date", value.getStartupDate());

            dataRow.setString("collect_code", value.getCollectCode());

            dataRow.setInt("command_post_mode", value.getCommandPostMode());

            dataRow.setString("platform_version", value.getPlatformVersion());
            dataRow.setString("project_version", value.getProjectVersion());

            dataRow.setLong("os_os_total_memory", value.getOsTotalMemory());
            dataRow.setLong("os_os_used_memory", value.getOsUsedMemory());
            dataRow.setLong("os_os_memory_used_rate", value.getOsMemoryUsedRate());

            dataRow.setInt("vm_vm_thread_num", value.getVmThreadNum());

            dataTable.add(dataRow);
        });
        return dataTable;
    }

    /**
    下发设备命令
     @param dataRow
     @return
     */
    public DataRow postDeviceCommand(final DataRow dataRow){
        // Both type and message must pass checkHelper.checkParams before anything else runs.
        checkHelper.checkParams(dataRow, "type", 3L);
        checkHelper.checkParams(dataRow, "message", 3L);

        // The message is parsed only to find the target device; the whole dataRow is what gets
        // forwarded on either path.
        CommandMessage message=CoreUtils.jsonToObject(dataRow.getString("message"), CommandMessage.class);
        String uniqueName=DriverUtils.getUniqueDevCode(message.getOrgCode(), message.getIotDevCode());
        // The device must be mapped to a client, meaning some client reported it with a startup
        // date and has not been removed. Otherwise sys.msg.0305 is raised, formatted with the org
        // code and device code.
        TcpAddressDesc addressDesc=devs.get(uniqueName);
        if(addressDesc==null){
            throw new SystemException(messageHelper.getAsFormat("sys.msg.0305",
                    message.getOrgCode(), message.getIotDevCode()));
        }

        ClientDescDto clientDescDto=this.getClient(addressDesc.getClientName());
        // With no client entry under the address's client name, the mode falls back to 1 and the
        // HTTP branch runs. Only mode 2 uses the event-and-wait path.
        int commandPostMode=clientDescDto!=null?clientDescDto.getCommandPostMode():1;
        if(2==commandPostMode){
            Params eventData=new Params(dataRow);
            // The fresh id tags the event and keys the wait entry, so a reply can be matched to
            // this caller.
            String commandId=uuidHelper.next();

            eventData.setString("event_type", "websocket_command_event");
            eventData.setString("__dev_message_type__", "command");
            eventData.setString("__command_id__", commandId);
            eventData.setString(DeviceCmdWebSocketHandler.ATTRIBUTE_CLIENT_NAME, clientDescDto.getClientName());


            // The entry is registered before the event is posted, so a reply that arrives at once
            // can still find it through getWaitDesc.
            CommandWaitDesc waitDesc=new CommandWaitDesc(commandId);
            this.addWaitDesc(waitDesc);
            try {
                EventHelper eventHelper=appBeanContext.getBean(EventHelper.class);
                eventHelper.post(eventData);

                // Waits at most 5 seconds, the same value as COMMAND_TIME_OUT, for the latch to be
                // released. A timeout raises sys.msg.0518, an interruption is rethrown as
                // SystemException, and in both cases finally still unregisters the entry.
                if(!waitDesc.getCountDownLatch().await(5L, TimeUnit.SECONDS)){
                    throw new SystemException(messageHelper.get("sys.msg.0518"));
                }
            } catch (InterruptedException e) {
                throw new SystemException(e.getMessage(), e);
            }finally {
                this.removeWaitDesc(waitDesc);
            }

            // The reply text defaults to "{}", so a released latch with no text set gives an empty
            // result. The reply becomes an exception only when both _error_code_ and
            // _error_message_ are non-empty, and it then carries the message text.
            Params result=CoreUtils.jsonToObject(waitDesc.getResultText(), Params.class);
            if(result.existsAndNotEmpty("_error_code_") && result.existsAndNotEmpty("_error_message_")){
                throw new SystemException(result.getString("_error_message_"));
            }
            return result;
        }else{
            String  clientUrl="http://"+addressDesc.getIp()+":"+addressDesc.getPort()+"/handleCommand";

            return restTemplateHelper.executeParams(clientUrl, new Params(dataRow));
        }
    }

    /**
    获取ClientDescDto
     @param clientName
     @return
     */
    public ClientDescDto getClient(final String clientName){
        return clients.get(clientName);
    }

    /**
    获取采集程序客户端(有多个匹配时取最后一个)
     @param collectCode
     @return
     */
    public ClientDescDto getCollect(final String collectCode){
        // Scans every client, and a later match overwrites an earlier one. "Last" therefore means
        // last in ConcurrentHashMap iteration order, not in registration order. Returns null when
        // no collect code matches.
        ClientDescDto result=null;

        Collection<ClientDescDto> clientList=clients.values();
        for(ClientDescDto clientDto: clientList){
            if(StringUtils.equals(collectCode, clientDto.getCollectCode())){
                result=clientDto;
            }
        }

        return result;
    }

    /**
    获取clientDto的urlPrefix
     @param clientDto
     @return
     */
    public String getUrlPrefix(final ClientDescDto clientDto){
        return clientDto.getProtocol()+"://"+clientDto.getIp()+":"+clientDto.getPort();
    }

    /**
    采集程序是否在线(clientName已注册时返回false)
     @param clientName
     @param collectCode
     @return
     */
    public boolean collectOnline(final String clientName, final String collectCode){
        // True only when clientName is not registered and some client of type "c" has the given
        // collect code. A caller that is itself registered always gets false.
        boolean resultValue=false;
        ClientDescDto selfDesc=clients.get(clientName);
        if(selfDesc==null){
            for(ClientDescDto descDto : clients.values()){
                // collectCode must not be null, because equals is called on it.
                if("c".equals(descDto.getClientType()) && collectCode.equals(descDto.getCollectCode())){
                    resultValue=true;
                    break;
                }
            }
        }
        return resultValue;
    }

    /**
    是否在线
     @param collectCode
     @return
     */
    public boolean collectOnline(final String collectCode){
        boolean resultValue=false;
        // Same test as the two-argument form, but without the check on the caller's own
        // registration.
        for(ClientDescDto descDto : clients.values()){
            if("c".equals(descDto.getClientType()) && collectCode.equals(descDto.getCollectCode())){
                resultValue=true;
                break;
            }
        }

        return resultValue;
    }

    /**
    设备是否在线
     @param orgCode
     @param devCode
     @return
     */
    public boolean devOnline(final String orgCode, final String devCode){
        // True while a client has reported the device with a startup date and has been neither
        // removed nor replaced by a heartbeat without that date.
        String uniqueName=DriverUtils.getUniqueDevCode(orgCode, devCode);
        return devs.containsKey(uniqueName);
    }

    /**
    获取client list
     @return
     */
    public Collection<ClientDescDto> getClientList(){
        // Returns a new list, so callers can change it without touching the registry, though its
        // elements are the same descriptor objects.
        List<ClientDescDto> resultList=new ArrayList<>(16);
        resultList.addAll(clients.values());

        return resultList;
    }

    /**
     * 获取Client数量
     *
     * @param params
     * @return
     */
    public int getClientCount(final DataRow params){
        return clients.size();
    }

    /**
     * 检查过期Client
     */
    @Scheduled(fixedDelay = 15000)
    public void checkExpireClient() {
        // With fixedDelay, each run starts 15 seconds after the previous one ends. Type "c"
        // clients expire after 40000 ms and others after 130000 ms: a client last updated 45 s ago
        // is removed if its type is "c" and kept otherwise. Because of Math.abs, a last update
        // time more than the limit in the future also counts as expired.
        Collection<ClientDescDto> toBeCloseSet=new ArrayList<>(16);
        clients.forEach((key, value)->{
            long maxExpireTime="c".equals(value.getClientType())?CS_MAX_EXPIRE_TIME:WEB_PDA_MAX_EXPIRE_TIME;
            if(Math.abs(System.currentTimeMillis() - value.getLastUpTime()) >maxExpireTime){
                toBeCloseSet.add(value);
            }
        });

        // Removal happens after the scan because remove also rewrites devs for each expired
        // client.
        toBeCloseSet.forEach((descDto)->{
            this.remove(descDto);
            logger.info("checkExpireClient.remove : "+descDto.getClientName());
        });

        deviceWebSocketHandler.checkSessionActive();
    }

    /**
     * IM检查过期Client
     */
    @Scheduled(fixedDelay = 15000)
    public void checkExpireIm(){
        // Runs on its own 15-second delay, separate from checkExpireClient.
        sqlTrackerWebSocketHandler.checkSessionActive();
        imWebSocketHandler.checkSessionActive();

        deviceCmdWebSocketHandler.checkSessionActive();
    }

    /**
    基础数据检查
     */
    @Scheduled(fixedDelay = 600000)
    public void checkBaseData(){
        //将grantObject置空
        checkBridgeHelper.removeObject("grantObject");
        // Runs every ten minutes. Counting happens only when the grant status is 0 and the auth
        // type is not "d". Each later check runs only while no flag is set, so at most one flag is
        // recorded, the first exceeded in this order: orgs, supervisor users, other users, SMT
        // lines.
        if(grantHelper.getStatus()==0 && !"d".equals(grantHelper.getAuthType())){
            //检查org
            String sql="select count(*) as f1 from ims_org where is_valid=:is_valid";
            DataRow dataRow=new DataRowImpl();
            dataRow.setString("is_valid", "y");
            DataRow selectRow=masterDaoHelper.selectOne(sql, dataRow);
            // A strict comparison, so a count equal to maxOrgCount passes.
            if(selectRow.getInt("f1")>CurrencyMapUtils.getInt(grantHelper.getRawMap(), "maxOrgCount")){
                checkBridgeHelper.setObject("grantObject", "_ims_org");
            }

            //检查supUser
            if(grantHelper.enableSup() && checkBridgeHelper.getObject("grantObject")==null){
                sql="select count(*) as f1 from ims_user\n" +
                        "where is_valid=:is_valid and is_sup_user=:is_sup_user";
                // The parameter row is reused and must be cleared so that only this query's
                // parameters remain.
                dataRow.clear();
                dataRow.setString("is_valid", "y");
                dataRow.setString("is_sup_user", "y");
                selectRow=masterDaoHelper.selectOne(sql, dataRow);
                if(selectRow.getInt("f1")>CurrencyMapUtils.getInt(grantHelper.getRawMap(), "maxSupUsers")){
                    checkBridgeHelper.setObject("grantObject", "_ims_user_1");
                }
            }

            //检查普通用户
            if(checkBridgeHelper.getObject("grantObject")==null){
                // Counts valid users whose is_sup_user is not 'y' or is null, which together with
                // the previous query covers every valid user exactly once.
                sql="select count(*) as f1 from ims_user\n" +
                        "where is_valid=:is_valid and (is_sup_user<>:is_sup_user or is_sup_user is null)";
                dataRow.clear();
                dataRow.setString("is_valid", "y");
                dataRow.setString("is_sup_user", "y");
                selectRow=masterDaoHelper.selectOne(sql, dataRow);
                if(selectRow.getInt("f1")>CurrencyMapUtils.getInt(grantHelper.getRawMap(), "maxUsers")){
                    checkBridgeHelper.setObject("grantObject", "_ims_user");
                }
            }

            //检查smt
            if(grantHelper.enableSmt() && checkBridgeHelper.getObject("grantObject")==null){
                // Counts valid bs_pl rows whose matching bs_phase has phase_type 2, joined on both
                // org_code and phase_code.
                sql="select count(*) as f1\n" +
                        "from bs_pl a\n" +
                        "join bs_phase b on a.org_code=b.org_code and a.phase_code=b.phase_code\n" +
                        "where a.is_valid=:is_valid and b.phase_type=:phase_type";
                dataRow.clear();
                dataRow.setString("is_valid", "y");
                dataRow.setInt("phase_type", 2);
                selectRow=masterDaoHelper.selectOne(sql, dataRow);
                if(selectRow.getInt("f1")>CurrencyMapUtils.getInt(grantHelper.getRawMap(), "maxSmtLineCount")){
                    checkBridgeHelper.setObject("grantObject", "_bs_pl");
                }
            }
        }
    }

    /**
     * Returns null once postDeviceCommand has removed the entry, whether after a reply, a timeout
     * or an interruption.
     */
    public CommandWaitDesc getWaitDesc(final String commandId) {
        return cmdWaitMap.get(commandId);
    }

    /**
     * An entry with the same command id replaces the earlier one.
     */
    public void addWaitDesc(final CommandWaitDesc commandWaitDesc) {
        cmdWaitMap.put(commandWaitDesc.getCommandId(), commandWaitDesc);
    }

    public void removeWaitDesc(final CommandWaitDesc commandWaitDesc) {
        cmdWaitMap.remove(commandWaitDesc.getCommandId());
    }
}
