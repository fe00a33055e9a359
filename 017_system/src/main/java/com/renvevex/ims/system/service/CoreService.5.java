package com.renvevex.ims.system.service;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.SystemException;
import com.renvevex.ims.fa.core.util.Constants;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.EncryptUtils;
import com.renvevex.ims.fa.web.cluster.ClusterHelper;
import com.renvevex.ims.fa.web.cluster.EventHelper;
import com.renvevex.ims.fa.web.rest.RestTemplateHelper;
import com.renvevex.ims.fa.web.util.BaseService;
import com.renvevex.ims.fa.web.util.CheckBridgeHelper;
import com.renvevex.ims.fa.web.util.ClientDescDto;
import com.renvevex.ims.fa.web.util.ClientMonitorHelper;
import com.renvevex.ims.fa.web.util.ConfigHelper;
import com.renvevex.ims.fa.web.util.ServerDescDto;
import com.renvevex.ims.fa.web.util.ServerMonitorHelper;
import com.renvevex.ims.fa.web.util.UpPackService;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class CoreService extends BaseService {
    @Autowired
    private ConfigHelper configHelper;
    @Autowired
    private ClusterHelper clusterHelper;
    @Autowired
    private EventHelper eventHelper;
    @Autowired
    private UpPackService upPackService;
    @Autowired
    private ClientMonitorHelper clientMonitorHelper;
    @Autowired
    private RestTemplateHelper restTemplateHelper;
    @Autowired
    private ServerMonitorHelper serverMonitorHelper;
    @Autowired
    private CheckBridgeHelper checkBridgeHelper;

    /**
     * 下载上传包附件
     *
     * @param params   上传包编号和附件名称
     * @param response 服务回应
     */
    public void downLoadPack(final DataRow params, final HttpServletResponse response) {
        // 检查参数字段
        checkHelper.checkParams(params, "up_pack_code", 3L);
        checkHelper.checkParams(params, "att_name", 3L);
        // 得到附件详情
        String dtSql = "select up_pack_code,att_code,file_name,compress_flg\n" +
                "from ims_up_pack_dt\n" +
                "where up_pack_code=:up_pack_code and file_name=:att_name\n";
        DataRow dtRow = masterDaoHelper.selectOne(dtSql, params);
        // A pack code and file name with no detail row fail here, before any response header is
        // set.
        if (dtRow == null) {
            throw new SystemException(checkHelper.getColumnUndefinedMsg(params,
                    new String[]{"up_pack_code", "att_name"}));
        }
        params.setString("compress_flg", dtRow.getString("compress_flg"));
        params.setString("att_code", dtRow.getString("att_code"));
        // 得到附件数据分段
        String selectSql = "select att_code,seq,att_raw_size\n" +
                "from ims_up_pack_data\n" +
                "where att_code=:att_code\n" +
                "order by seq";
        DataTable dataTable = masterDaoHelper.select(selectSql, params);
        // A detail row without data segments fails before the response is touched.
        if (dataTable.isEmpty()) {
            throw new SystemException(checkHelper.getColumnUndefinedMsg(params, new String[]{"att_code"}));
        }
        // The header length is the sum of att_raw_size over all segments, so it must be known
        // before the first byte is written; the data column is left out of the first query and
        // each segment is read on its own, so only one segment is held in memory at a time.
        long totalSize = 0L;
        for (int index = 0; index < dataTable.size(); index++) {
            totalSize += dataTable.get(index).getInt("att_raw_size");
        }
        try {
            OutputStream outputStream = response.getOutputStream();
            // Slashes in the stored name are turned into the platform separator so that getName()
            // yields only the last path part as the download file name, e.g. "docs/a.txt" gives
            // "a.txt".
            File file = new File(StringUtils.replace(params.getString("att_name"), "/", File.separator));
            checkHelper.setDownLoadResponseHeader(response, file.getName(), totalSize);
            for (int index = 0; index < dataTable.size(); index++) {
                DataRow dataRow = dataTable.get(index);
                String selectOneSql = "select att_code,seq,att_data from ims_up_pack_data\n" +
                        "where att_code=:att_code and seq=:seq";
                DataRow attDataRow = masterDaoHelper.selectOne(selectOneSql, dataRow.asMap());
                if (attDataRow != null) {
                    // 压缩标志为 z 时需要解压
                    if ("z".equals(params.getString("compress_flg"))) {
                        // With flag "z" every segment is a separate gzip stream and is inflated on
                        // its own; otherwise the stored bytes are written as they are.
                        try (GZIPInputStream zipStream = new GZIPInputStream(new ByteArrayInputStream(attDataRow.getBytes("att_data")))) {
                            byte[] buffer = new byte[1048576];
                            int readCount = 0;
                            while ((readCount = zipStream.read(buffer)) > 0) {
                                outputStream.write(buffer, 0, readCount);
                            }
                        }
                    } else {
                        outputStream.write(attDataRow.getBytes("att_data"));
                    }
                }
            }
        } catch (Exception ex) {
            throw new SystemException(ex.getMessage(), ex);
        }
    }

    /**
     * 获取上传附件数据
     *
     * @param params 上传附件编号
     * @return 附件数据
     */
    public DataRow getPackData(final DataRow params) {
        return upPackService.getPackData(params);
    }

    /**
     * 删除IMS上传附件数据
     *
     * @param params 附件编号
     */
    public void deletePackData(final DataRow params) {
        checkHelper.checkParams(params, "att_code", 3L);
        // Removes every data segment stored under the attachment code.
        String sql = "delete from ims_up_pack_data where att_code=:att_code";
        masterDaoHelper.update(sql, params);
    }

    /**
     * 得到各种配置参数信息
     *
     * @param params 配置参数开关（例如：get_ims_param='y',get_iot_param='y'）
     * @return 配置参数信息
     */
    public DataRow getConfig(final DataRow params) {
        DataRow result = new DataRowImpl();
        DataRow sParams = new DataRowImpl();
        sParams.setString("is_valid", "y");
        // Each section is loaded only when its flag is exactly "y"; sections not asked for are
        // absent from the result instead of empty.
        boolean isGet = params.existsAndNotEmpty("get_ims_param")
                && "y".equals(params.getString("get_ims_param"));
        if (isGet) {
            String sql = "select param_code,param_value from ims_param";
            result.setObject("ims_param", masterDaoHelper.select(sql, sParams));
        }
        isGet = params.existsAndNotEmpty("get_iot_param")
                && "y".equals(params.getString("get_iot_param"));
        if (isGet) {
            String sql = "select iot_param_code,param_value from iot_param";
            result.setObject("iot_param", masterDaoHelper.select(sql, sParams));
        }
        isGet = params.existsAndNotEmpty("get_bs_global_prm")
                && "y".equals(params.getString("get_bs_global_prm"));
        if (isGet) {
            String sql = "select global_prm_code,global_prm_value from bs_global_prm";
            result.setObject("bs_global_prm", masterDaoHelper.select(sql, sParams));

            // When a cloud label URL is configured, it replaces the value of gp0003 in the
            // returned rows only; the first matching row is changed and the loop stops.
            if (StringUtils.isNotEmpty(configHelper.getCloundLabelUrl())) {
                DataTable globalTable = result.getObject("bs_global_prm", DataTable.class);
                for (int index = 0; index < globalTable.size(); index++) {
                    DataRow dataRow = globalTable.get(index);
                    if ("gp0003".equals(dataRow.getString("global_prm_code"))) {
                        dataRow.setString("global_prm_value", configHelper.getCloundLabelUrl());
                        break;
                    }
                }
            }
        }
        isGet = params.existsAndNotEmpty("get_bs_org_prm")
                && "y".equals(params.getString("get_bs_org_prm"));
        if (isGet) {
            String sql = "select org_code,org_prm_code,org_prm_value from bs_org_prm";
            result.setObject("bs_org_prm", masterDaoHelper.select(sql, sParams));
        }
        isGet = params.existsAndNotEmpty("get_bs_phase_prm")
                && "y".equals(params.getString("get_bs_phase_prm"));
        if (isGet) {
            String sql = "select org_code,phase_code,phase_prm_code,phase_prm_value from bs_phase_prm";
            result.setObject("bs_phase_prm", masterDaoHelper.select(sql, sParams));
        }
        isGet = params.existsAndNotEmpty("get_wms_ro_type_prm")
                && "y".equals(params.getString("get_wms_ro_type_prm"));
        if (isGet) {
            // Rows from wms_ro_type_prm_init come back in the same result with org_code and
            // ro_type_code set to '.', so callers can tell them apart from per-org rows.
            String sql = "select org_code,ro_type_code,ro_prm_code,ro_prm_value\n" +
                    "from wms_ro_type_prm\n" +
                    "union all\n" +
                    "select\n" +
                    "N'.' as org_code,\n" +
                    "N'.' as ro_type_code,\n" +
                    "ro_prm_code,ro_prm_value\n" +
                    "from wms_ro_type_prm_init";
            result.setObject("wms_ro_type_prm", masterDaoHelper.select(sql, sParams));
        }

        isGet = params.existsAndNotEmpty("get_grant_dto")
                && "y".equals(params.getString("get_grant_dto"));
        if (isGet) {
            result.setObject("grant_dto", CoreUtils.jsonToObject(grantHelper.toJson(), Map.class));
        }
        isGet = params.existsAndNotEmpty("get_ims_favorite")
                && "y".equals(params.getString("get_ims_favorite"));
        if (isGet) {
            String sql = "select ims_favorite.menu_code,(case when ims_message.msg_value is null then def_message.msg_value else ims_message.msg_value end) as menu_name,\n" +
                    "ims_favorite.menu_sort\n" +
                    "from ims_favorite\n" +
                    "join ims_menu on ims_favorite.menu_code=ims_menu.menu_code\n" +
                    "left join ims_message\n" +
                    "on ims_menu.menu_name_key=ims_message.msg_key and ims_message.locale_code=:current_locale_code\n" +
                    "left join ims_message def_message\n" +
                    "on ims_menu.menu_name_key=def_message.msg_key and def_message.locale_code=:default_locale_code\n" +
                    "where ims_favorite.user_code=:current_user_code\n" +
                    "and ims_menu.is_valid=:is_valid and ims_menu.menu_type=:menu_type\n" +
                    "and ims_menu.system_code in (:available_systems) and " + getMenuWhereSql(params) +
                    "order by ims_favorite.menu_sort";
            // This section runs last because it merges the caller's params into sParams; is_valid
            // is set again after the merge so a caller value cannot replace "y", and menu_type is
            // fixed to "i".
            sParams.addAll(params);
            checkHelper.initialPreSetParams(sParams);
            sParams.setString("is_valid", "y");
            sParams.setObject("available_systems", grantHelper.availableSystems());
            sParams.setString("menu_type", "i");
            result.setObject("ims_favorite", masterDaoHelper.select(sql, sParams));
        }

        return result;
    }

    /**
     * 更新用户我的收藏夹
     *
     * @param dataTable 更新数据
     * @return 处理结果（状态，消息等）
     */
    public DataRow updateFavorite(final DataTable dataTable) {
        // The user code always comes from the current request, not from the row; an unknown
        // _update_type_ throws and stops the rows after it.
        dataTable.forEach(dataRow -> {
            String updateType = dataRow.getString("_update_type_");
            if ("delete".equals(updateType)) {
                dataRow.setString("old_user_code", requestHelper.getUser().getUserCode());
                masterDaoHelper.deleteTable("ims_favorite", dataRow);
            } else if ("update".equals(updateType)) {
                dataRow.setString("old_user_code", requestHelper.getUser().getUserCode());
                masterDaoHelper.updateTable("ims_favorite", dataRow);
            } else if ("insert".equals(updateType)) {
                dataRow.setString("user_code", requestHelper.getUser().getUserCode());
                masterDaoHelper.insertTable("ims_favorite", dataRow);
            } else {
                throw new SystemException(String.format("Invalid updateType: '%s'.", updateType));
            }
        });
        return DataRowImpl.create();
    }

    /**
     * 客户端心跳处理
     *
     * @param params 客户端心跳内容
     * @return 处理结果
     */
    public DataRow heartBeat(final DataRow params) {
        DataRow dataRow = new DataRowImpl();
        String clientName = requestHelper.getClientName();
        // A client marked for kicking is refused before any other work, with support logging
        // turned off on the exception.
        if (StringUtils.isNotEmpty(clientName) && checkBridgeHelper.getKickClientObject(clientName) != null) {
            SystemException exception = new SystemException(messageHelper.get("sys.msg.0375"));
            exception.setSupportLog(false);
            throw exception;
        }
        // An absent or empty client_type becomes "c"; sub_type is filled with "add" only when the
        // key is missing, so an empty sub_type is kept.
        if (params.notExistsOrIsEmpty("client_type")) {
            params.setString("client_type", "c");
        }
        checkHelper.checkParams(params, "client_type", 3L);
        if (params.notExists("sub_type")) {
            params.setString("sub_type", "add");
        }
        checkHelper.checkParams(params, "data", 3L);
        // The event gets a copy of params, so the fields added below do not change the caller's
        // row.
        Params eventData = new Params();
        eventData.addAll(params);
        eventData.setString("event_type", "client_register");
        eventData.setString("client_ip", requestHelper.getClientAddress());
        // Protocol and user code are sent only for clients whose type is not "c"; without a
        // logged-in user the code is sent as "".
        if (!"c".equals(params.getString("client_type"))) {
            eventData.setString("protocol", requestHelper.getProtocol());
            if (requestHelper.getUser() != null) {
                eventData.setString("current_user_code", requestHelper.getUser().getUserCode());
            } else {
                eventData.setString("current_user_code", "");
            }
        }
        boolean notOnLine = true;
        // For a "c" client whose collect code is already online, status 1 and message sys.msg.0383
        // are returned and no register event is posted.
        if ("c".equals(params.getString("client_type"))
                && StringUtils.isNotEmpty(clientName)
                && params.existsAndNotEmpty("collect_code")) {
            String collectCode = params.getString("collect_code");
            boolean onLine = clientMonitorHelper.collectOnline(clientName, collectCode);
            if (onLine) {
                notOnLine = false;
                dataRow.setInt("_status_", 1);
                dataRow.setString("_message_", messageHelper.getAsFormat("sys.msg.0383", new Object[]{collectCode}));
            }
        }
        if (notOnLine) {
            if (requestHelper.getTimeZone() != null) {
                eventData.setString("time_zone", requestHelper.getTimeZone().getID());
            }
            eventData.setDate("current_date_time", masterDaoHelper.getServerDateTime());
            eventHelper.post(eventData);
        }
        // Each bridge key is seeded with the server time only when it has no value, so later
        // heartbeats keep the first stamp; all bridge objects are returned to the client.
        if (checkBridgeHelper.getObject("ims_param") == null) {
            checkBridgeHelper.setObject("ims_param", masterDaoHelper.getServerDateTime());
        }
        if (checkBridgeHelper.getObject("bs_global_prm") == null) {
            checkBridgeHelper.setObject("bs_global_prm", masterDaoHelper.getServerDateTime());
        }
        if (checkBridgeHelper.getObject("bs_org_prm") == null) {
            checkBridgeHelper.setObject("bs_org_prm", masterDaoHelper.getServerDateTime());
        }
        if (checkBridgeHelper.getObject("bs_phase_prm") == null) {
            checkBridgeHelper.setObject("bs_phase_prm", masterDaoHelper.getServerDateTime());
        }
        if (checkBridgeHelper.getObject("wms_ro_type_prm") == null) {
            checkBridgeHelper.setObject("wms_ro_type_prm", masterDaoHelper.getServerDateTime());
        }
        dataRow.addMap(checkBridgeHelper.getObjects());
        return dataRow;
    }

    /**
     * 获取客户端的配置信息
     *
     * @param params 客户端名称
     * @return 基本信息
     */
    public DataRow getClientInfo(final DataRow params) {
        checkHelper.checkParams(params, "client_name", 3L);
        // The client must be known to the client monitor; otherwise sys.msg.0342 is thrown before
        // any remote call.
        ClientDescDto clientDto = clientMonitorHelper.getClient(params.getString("client_name"));
        if (clientDto == null) {
            throw new SystemException(messageHelper.getAsFormat("sys.msg.0342",
                    new Object[]{params.getString("client_name")}));
        }
        String url = getClientUrlPrefix(clientDto) + "/getClientInfo";
        DataRow dataRow = restTemplateHelper.executeParams(url, params);
        dataRow.setString("client_ip", clientDto.getIp());
        return dataRow;
    }

    /**
     * 获取客户端日志列表
     *
     * @param params 客户端名称
     * @return 基本信息
     */
    public DataRow getClientLogList(final DataRow params) {
        checkHelper.checkParams(params, "client_name", 3L);
        ClientDescDto clientDto = clientMonitorHelper.getClient(params.getString("client_name"));
        if (clientDto == null) {
            throw new SystemException(messageHelper.getAsFormat("sys.msg.0342",
                    new Object[]{params.getString("client_name")}));
        }
        String url = getClientUrlPrefix(clientDto) + "/getLogList";
        DataRow dataRow = restTemplateHelper.executeParams(url, params);
        return dataRow;
    }

    /**
     * 获取客户端日志数据
     *
     * @param params   客户端名称
     * @param response 输出流
     */
    public void getClientLogData(final Params params, final HttpServletResponse response) {
        checkHelper.checkParams(params, new String[]{"client_name", "file_name"}, 3L);
        ClientDescDto clientDto = clientMonitorHelper.getClient(params.getString("client_name"));
        if (clientDto == null) {
            throw new SystemException(messageHelper.getAsFormat("sys.msg.0342",
                    new Object[]{params.getString("client_name")}));
        }
        String baseDirName = Constants.APP_TMP_DIR + File.separator + "get_client_log_data";
        File baseDir = new File(baseDirName);
        // The uuid keeps concurrent downloads from sharing a temp file, and the finally block
        // removes it on success and on failure.
        String tempFileName = baseDirName + File.separator + uuidHelper.next();
        File tempFile = new File(tempFileName);
        try {
            baseDir.mkdirs();
            try (BufferedOutputStream fileOutputStream = new BufferedOutputStream(new FileOutputStream(tempFile))) {
                DataRow dataRow = Params.create();
                dataRow.setString("client_name", params.getString("client_name"));
                dataRow.setString("file_name", params.getString("file_name"));
                dataRow.setInt("offset", 0);
                byte[] logBuffer = null;
                // 分段从客户端读取日志，直到返回空数据
                do {
                    String url = getClientUrlPrefix(clientDto) + "/getLogData";
                    DataRow retRow = restTemplateHelper.executeParams(url, dataRow);
                    logBuffer = retRow.getBytes("data");
                    if (logBuffer != null) {
                        fileOutputStream.write(logBuffer);
                        dataRow.setInt("offset", dataRow.getInt("offset") + logBuffer.length);
                    }
                } while (logBuffer != null && logBuffer.length > 0);
            }
            byte[] buffer = new byte[1048576];
            File sFile = new File(params.getString("file_name"));
            String sFileName = sFile.getName();
            try (BufferedInputStream iStream = new BufferedInputStream(new FileInputStream(tempFile))) {
                OutputStream oStream = response.getOutputStream();
                response.addHeader("Access-Control-Expose-Headers", "Content-Disposition,File-Name");
                response.addHeader("Content-Disposition",
                        "attachment;filename=" + URLEncoder.encode(sFileName, "utf-8"));
                response.addHeader("File-Name",
                        URLEncoder.encode(sFileName, "utf-8"));
                response.setContentType("application/octet-stream");
                response.addHeader("Content-Length", Integer.toString(iStream.available()));
                int count = 0;
                while ((count = iStream.read(buffer)) > 0) {
                    oStream.write(buffer, 0, count);
                }
                oStream.flush();
            }
        } catch (Exception e) {
            throw new SystemException(e.getMessage(), e);
        } finally {
            tempFile.delete();
        }
    }

    /**
     * 获得本次系统授权的序列号(生成软件码)
     *
     * @param params 参数
     * @return 系统授权的序列号(软件码)
     */
    public DataRow getAuthSoftId(final DataRow params) {
        checkHelper.checkParams(params, "auth_type", 3L);
        DataRow dataRow = new DataRowImpl();
        DataRow softMap = new DataRowImpl();
        // Only the newest global_id is used; with no row, install_id is left out of the soft map.
        DataRow selectOne = masterDaoHelper.selectOne("select global_id from ims_ms_locks order by created_date desc");
        if (selectOne != null) {
            softMap.setString("install_id", selectOne.getString("global_id"));
        }
        String hardMac = "";
        Collection<ServerDescDto> serverNodes = serverMonitorHelper.getServerNodes();
        if (serverNodes instanceof List) {
            // Sorting by node name fixes the order of the joined MAC list, and so the soft id, but
            // only when the node collection is a List.
            Collections.sort((List) serverNodes, Comparator.comparing(ServerDescDto::getNodeName));
        }

        DataRow nodeParams = new DataRowImpl();
        // 汇总所有服务节点的网卡地址
        for (ServerDescDto node : serverNodes) {
            // Only nodes of type ims-server add MAC addresses.
            if ("ims-server".equals(node.getNodeType())) {
                nodeParams.setString("node_name", node.getNodeName());
                DataRow retRow = clusterHelper.getNodeInfo(nodeParams);
                String macList = retRow.getString("os_network_mac");
                // A server node that reports no MAC address fails the whole call instead of being
                // skipped.
                if (StringUtils.isEmpty(macList)) {
                    throw new SystemException(messageHelper.getAsFormat("sys.msg.0347",
                            new Object[]{node.getNodeName()}));
                }
                String[] valueList = macList.split(",");
                for (String value : valueList) {
                    // A value already found in the joined string is not added again, and added
                    // values are trimmed.
                    if (!hardMac.contains(value)) {
                        if (StringUtils.isNotEmpty(hardMac)) {
                            hardMac += "," + (value.trim());
                        } else {
                            hardMac = value.trim();
                        }
                    }
                }
            }
        }
        softMap.setString("os_network_mac", hardMac);
        try {
            // The install id and the joined MAC list are written to JSON and encrypted with AES;
            // the plain MAC list is also returned beside the soft id.
            dataRow.setString("soft_id", EncryptUtils.encryptWithAES(CoreUtils.objectToJson(softMap),
                    "<AES_KEY>"));
            dataRow.setString("os_network_mac", hardMac);
        } catch (Exception ex) {
            throw new SystemException(ex.getMessage(), ex);
        }
        return dataRow;
    }

    /**
     * 踢出在线客户端
     *
     * @param params 客户端名称（逗号分隔）
     * @return 基本信息
     */
    public DataRow kickOutClient(final DataRow params) {
        checkHelper.checkParams(params, "client_name", 3L);
        // One kick event is posted per comma-separated name; each event carries all params with
        // client_name replaced by the single name, and names are not trimmed.
        String[] clientNames = params.getString("client_name").split(",");
        for (String clientName : clientNames) {
            Params eventData = new Params();
            eventData.addAll(params);
            eventData.setString("event_type", "kick_online_client");
            eventData.setString("client_name", clientName);
            eventHelper.post(eventData);
        }
        return DataRowImpl.create();
    }
}
