package com.renvevex.ims.system.service;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.exception.SystemException;
import com.renvevex.ims.fa.core.iot.util.DriverUtils;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.ParamHelper;
import com.renvevex.ims.fa.core.util.ValueWrapper;
import com.renvevex.ims.fa.web.cluster.EventHelper;
import com.renvevex.ims.fa.web.util.AttHelper;
import com.renvevex.ims.fa.web.util.BaseService;
import com.renvevex.ims.fa.web.util.ClientMonitorHelper;
import java.util.ArrayList;
import java.util.Collection;
import javax.servlet.http.HttpServletResponse;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class CoreService extends BaseService {
    @Autowired
    private AttHelper attHelper;

    @Autowired
    private EventHelper eventHelper;

    @Autowired
    private ParamHelper paramHelper;

    @Autowired
    private ClientMonitorHelper clientMonitorHelper;

    /**
     * 检查附件预览上限
     *
     * @param params 附件参数
     *               params必须参数：
     *               <ul>
     *               <li>att_table_name - 上传表</li>
     *               <li>att_ref_id - 业务主键</li>
     *               <li>att_code - 附件编码</li>
     *               </ul>
     * @return 附件信息
     */
    public DataRow checkAttPreviewLimit(final DataRow params) {
        DataRow result = attHelper.getInfo(params);
        long upLimit = 0;
        String attTableName = params.getString("att_table_name");
        if ("ims".equals(attTableName)) {
            upLimit = paramHelper.getLong("param_att_preview_size");
        } else if ("ims_iot".equals(attTableName)) {
            upLimit = paramHelper.getLong("param_iot_att_preview_size");
        } else if ("ims_mes".equals(attTableName)) {
            upLimit = paramHelper.getLong("param_mes_att_preview_size");
        } else {
            throw new SystemException(messageHelper.getAsFormat("sys.msg.0306", attTableName));

        }
        if (result.getLong("att_raw_size") > upLimit * 1024 * 1024) {
            throw new SystemException(messageHelper.getAsFormat("sys.msg.0415", upLimit));
        }        return result;
    }




    /**
     * 检查设备是否在线
     *
     * @param params 检查参数
     *               params必须参数:
     *               <ul>
     *               <li>collect_code - 采集点编码</li>
     *               <li>seq - 序号</li>
     *               </ul>
     * @return [collect_code,seq,org_code,iot_dev_code]
     */
    public DataRow checkDeviceOnLine(final DataRow params) {
        checkHelper.checkParams(params, "collect_code", 3);
        checkHelper.checkParams(params, "seq", 5);
        String collectPointCode = DriverUtils.getCollectPointCode(params.getString("collect_code"),
                params.getInt("seq"));
        params.setString("collect_point_code", collectPointCode);
        String sql = "select collect_code,seq,org_code,iot_dev_code from iot_collect_dev where collect_code=:collect_code and seq=:seq";
        DataRow dataRow = masterDaoHelper.selectOne(sql, params);
        if (dataRow == null) {
            throw new BusinessException(checkHelper.getColumnUndefinedMsg(params, "collect_point_code"));
        }
        boolean isOk = clientMonitorHelper.devOnline(dataRow.getString("org_code"), dataRow.getString("iot_dev_code"));
        if (!isOk) {
            throw new BusinessException(
                    messageHelper.getAsFormat("sys.msg.0305", dataRow.getString("org_code"), dataRow.getString("iot_dev_code")));
        }
        return dataRow;
    }

    /**
     * 传送信息
     *
     * @param params 传送参数
     *               params必须参数:
     *               <ul>
     *               <li>im_msg_text - 消息文本</li>
     *               <li>im_from_user_code - 发送人</li>
     *               </ul>
     *               params组下必须参数:
     *               <ul>
     *               <li>im_group_code - 组</li>
     *               </ul>
     *               params单独必须参数:
     *               <ul>
     *               <li>im_to_user_code - 接收人</li>
     *               </ul>
     *               params可选参数:
     *               <ul>
     *               <li>im_msg_type - 消息类型，s是文本消息(默认)，a是附件消息</li>
     *               <li>att_code - 附件编码</li>
     *               <li>im_msg_size - 附件大小</li>
     *               <li>mime_type - 附件类型</li>
     *               </ul>
     * @return imMsgDataRow [global_id,im_msg_time,im_msg_type,im_msg_text,att_code,mime_type,im_msg_size,im_msg_code]
     */
    public DataRow imSendMsg(final DataRow params) {
        checkHelper.checkParams(params, "im_msg_text", 3);
        if (params.notExistsOrIsEmpty("im_msg_type")) {
            params.setString("im_msg_type", "s");
        }
        checkHelper.checkParams(params, "im_from_user_code", 3);
        DataRow msgRow = DataRowImpl.create();
        boolean isGroup = params.existsAndNotEmpty("im_group_code");
        msgRow.setString("global_id", uuidHelper.next());
        msgRow.setDate("im_msg_time", masterDaoHelper.getServerDateTime());
        msgRow.setString("im_msg_type", params.getString("im_msg_type"));
        msgRow.setString("im_msg_text", params.getString("im_msg_text"));
        msgRow.setString("att_code", params.exists("att_code") ? params.getString("att_code") : "");
        msgRow.setString("mime_type", params.exists("mime_type") ? params.getString("mime_type") : "");
        msgRow.setLong("im_msg_size", params.exists("im_msg_size") ? params.getLong("im_msg_size") : 0);
        ValueWrapper<Collection<DataRow>> eventListWrapper = new ValueWrapper<>(new ArrayList<>(16));
        ValueWrapper<Collection<DataRow>>   msgStatRowListWrapper=new ValueWrapper<>(null);
        ValueWrapper<Boolean>   userGroupDefineWrapper=new ValueWrapper<>(false);
        DataRow imAttRow="a".equals(msgRow.getString("im_msg_type"))?DataRowImpl.create():null;
        if (imAttRow!=null) {
            checkHelper.checkParams(params,new String[]{"att_st_type", "compress_flg", "att_code"}, 3);
            checkHelper.checkParams(params,"att_spec", 1);
            checkHelper.checkParams(params,"im_msg_size", 1);
            imAttRow.setString("att_table_name","ims_im");
            imAttRow.setString("att_ref_id",msgRow.getString("global_id"));
            imAttRow.setString("att_code",msgRow.getString("att_code"));
            imAttRow.setString("att_name",msgRow.getString("im_msg_text"));
            imAttRow.setString("att_st_type",params.getString("att_st_type"));
            imAttRow.setString("compress_flg",params.getString("compress_flg"));
            imAttRow.setString("att_spec",params.getString("att_spec"));
            imAttRow.setLong("att_size",msgRow.getLong("im_msg_size"));
            imAttRow.setString("mime_type",msgRow.getString("mime_type"));
        }
        if (isGroup) {
            DataRow checkParams = DataRowImpl.create();
            checkParams.setString("user_code", params.getString("im_from_user_code"));
            DataRow fromUserRow = checkHelper.checkData("ims_user", checkParams, 1);
            Collection<DataRow> rowList = new ArrayList<>(16);
            msgStatRowListWrapper.set(rowList);
            String sql = "select a.im_group_code,a.im_group_name, a.is_valid,b.user_code,c.is_valid as user_is_valid\n"
                   + "from ims_im_group a\n"
                   + "left join ims_im_group_user b\n" + "on a.im_group_code=b.im_group_code\n"
                   + "left join ims_user c\n" + "on b.user_code=c.user_code\n"
                   + "where a.im_group_code=:im_group_code";
            DataTable userTable = masterDaoHelper.select(sql, params);
            if (userTable.isEmpty()) {
                throw new BusinessException(checkHelper.getColumnUndefinedMsg(params, "im_group_code"));
            }
            if (!"y".equals(userTable.get(0).getString("is_valid"))) {
                throw new BusinessException(
                        checkHelper.getColumnNotEnableMsg(userTable.get(0), "im_group_code"));
            }
            msgRow.setString("im_msg_code", getImMsgCode(masterDaoHelper.getSequenceValue("im_msg_code")));
            userTable.forEach(dataRow -> {
                boolean needAdd = (dataRow.existsAndNotEmpty("user_code") && "y".equals(dataRow.getString("user_is_valid"))) || params.getString("im_from_user_code").equals(dataRow.getString("user_code"));
                DataRow addRow = DataRowImpl.create();
                if (needAdd) {
                    addRow.setString("im_msg_stat_code", getImMsgCode(masterDaoHelper.getSequenceValue("im_msg_stat_code")));
                    addRow.setString("im_msg_code", msgRow.getString("im_msg_code"));
                    addRow.setString("im_from_user_code", params.getString("im_from_user_code"));
                    addRow.setString("im_to_user_code", dataRow.getString("user_code"));
                    addRow.setString("im_group_code", dataRow.getString("im_group_code"));
                    rowList.add(addRow);
                }
                if (needAdd) {
                    if (params.getString("im_from_user_code").equals(dataRow.getString("user_code"))) {
                        addRow.setString("im_is_one_self", "y");
                        userGroupDefineWrapper.set(true);
                    }
                }
                if (needAdd) {
                    DataRow eventRow = DataRowImpl.create();
                    eventRow.setString("im_from_user_code", params.getString("im_from_user_code"));
                    eventRow.setString("im_from_user_name", fromUserRow.getString("user_name"));
                    eventRow.setString("im_to_user_code", dataRow.getString("user_code"));
                    eventRow.setString("im_group_code", dataRow.getString("im_group_code"));
                    eventRow.setString("im_group_name", dataRow.getString("im_group_name"));
                    eventRow.setString("im_msg_code", msgRow.getString("im_msg_code"));
                    eventRow.setString("im_msg_type", msgRow.getString("im_msg_type"));
                    eventRow.setString("im_msg_text", msgRow.getString("im_msg_text"));
                    eventRow.setString("att_code", msgRow.getString("att_code"));
                    eventRow.setString("mime_type", msgRow.getString("mime_type"));
                    eventRow.setLong("im_msg_size", msgRow.getLong("im_msg_size"));
                    eventRow.setDate("im_msg_time", msgRow.getDate("im_msg_time"));
                    eventListWrapper.get().add(eventRow);
                }
            });
            if (!userGroupDefineWrapper.get()){
                throw new BusinessException(
                        messageHelper.getAsFormat("sys.msg.0462", params.getString("im_from_user_code"),params.getString("im_group_code")));
            }
        } else {
            checkHelper.checkParams(params, "im_to_user_code", 3);
            DataRow checkParams = DataRowImpl.create();
            checkParams.setString("user_code", params.getString("im_to_user_code"));
            checkHelper.checkData("ims_user", checkParams, 1);
            checkParams.setString("user_code", params.getString("im_from_user_code"));
            DataRow fromUserRow = checkHelper.checkData("ims_user", checkParams, 1);
            msgRow.setString("im_msg_code", getImMsgCode(masterDaoHelper.getSequenceValue("im_msg_code")));
            boolean fromToEq = params.getString("im_from_user_code").equals(params.getString("im_to_user_code"));
            Collection<DataRow> rowList = new ArrayList<>(16);
            msgStatRowListWrapper.set(rowList);
            DataRow eventRow = DataRowImpl.create();
            eventRow.setString("im_from_user_code", params.getString("im_from_user_code"));
            eventRow.setString("im_from_user_name", fromUserRow.getString("user_name"));
            eventRow.setString("im_to_user_code", params.getString("im_to_user_code"));
            eventRow.setString("im_group_code", ".");
            eventRow.setString("im_group_name", "");
            eventRow.setString("im_msg_code", msgRow.getString("im_msg_code"));
            eventRow.setString("im_msg_type", msgRow.getString("im_msg_type"));
            eventRow.setString("im_msg_text", msgRow.getString("im_msg_text"));
            eventRow.setString("att_code", msgRow.getString("att_code"));
            eventRow.setString("mime_type", msgRow.getString("mime_type"));
            eventRow.setLong("im_msg_size", msgRow.getLong("im_msg_size"));
            eventRow.setDate("im_msg_time", msgRow.getDate("im_msg_time"));
            eventListWrapper.get().add(eventRow);
            DataRow dataRow = DataRowImpl.create();
            dataRow.setString("im_msg_stat_code", getImMsgCode(masterDaoHelper.getSequenceValue("im_msg_stat_code")));
            dataRow.setString("im_msg_code", msgRow.getString("im_msg_code"));
            dataRow.setString("im_from_user_code", params.getString("im_from_user_code"));
            dataRow.setString("im_to_user_code", params.getString("im_to_user_code"));
            dataRow.setString("im_group_code", ".");
            dataRow.setString("im_is_one_self", "n");
            rowList.add(dataRow);
            if (!fromToEq) {
                dataRow = DataRowImpl.create();
                dataRow.setString("im_msg_stat_code", getImMsgCode(masterDaoHelper.getSequenceValue("im_msg_stat_code")));
                dataRow.setString("im_msg_code", msgRow.getString("im_msg_code"));
                dataRow.setString("im_from_user_code", params.getString("im_to_user_code"));
                dataRow.setString("im_to_user_code", params.getString("im_from_user_code"));
                dataRow.setString("im_group_code", ".");
                dataRow.setString("im_is_one_self", "y");
                rowList.add(dataRow);
            }
        }
        checkHelper.doMasterTransactionWrapper(() -> {
            if (isGroup) {
                if (!msgStatRowListWrapper.get().isEmpty()) {
                    masterDaoHelper.insertTable("ims_im_msg", msgRow);
                    if (imAttRow!=null) {
                        imAttRow.setString("att_ref_id",msgRow.getString("global_id"));
                        masterDaoHelper.insertTable("ims_im_atts", imAttRow);
                        attHelper.commit(imAttRow);
                    }
                    masterDaoHelper.insertTable("ims_im_msg_stat", msgStatRowListWrapper.get());
                    DataRow qParams = DataRowImpl.create();
                    for (DataRow sourceRow : msgStatRowListWrapper.get()) {
                        boolean fromToEq = sourceRow.getString("im_from_user_code")
                                .equals(sourceRow.getString("im_to_user_code"));
                        qParams.clear();
                        qParams.setString("im_from_user_code", sourceRow.getString("im_from_user_code"));
                        qParams.setString("im_group_code", sourceRow.getString("im_group_code"));
                        qParams.setString("im_to_user_code", sourceRow.getString("im_to_user_code"));
                        DataRow qRow = checkHelper.checkData("ims_im_user_stat", qParams, 0);
                        if (qRow == null) {
                            qParams.setLong("im_msg_count", 1);
                            qParams.setLong("im_un_read_count", fromToEq ? 0 : 1);
                            qParams.setString("im_msg_code", sourceRow.getString("im_msg_code"));
                            qParams.setString("im_is_del", "n");
                            masterDaoHelper.insertTable("ims_im_user_stat", qParams);
                        } else {
                            String upSql = "update ims_im_user_stat\n"
                                    + "set im_msg_count = im_msg_count + 1,im_un_read_count = im_un_read_count + "
                                    + Integer.toString(fromToEq ? 0 : 1) + ",im_msg_code=:im_msg_code,updated_by=:updated_by,updated_date=:updated_date,im_is_del=:im_is_del\n"
                                    + "where im_from_user_code=:old_im_from_user_code\n"
                                    + "and im_group_code=:old_im_group_code\n"
                                    + "and im_to_user_code=:old_im_to_user_code";
                            qParams.setString("im_msg_code", sourceRow.getString("im_msg_code"));
                            qParams.setString("im_is_del", "n");
                            qParams.setString("updated_by", requestHelper.getUser().getUserCode());
                            qParams.setDate("updated_date", msgRow.getDate("im_msg_time"));
                            qParams.setObject("old_im_from_user_code", qRow.getObject("im_from_user_code"));
                            qParams.setObject("old_im_group_code", qRow.getObject("im_group_code"));
                            qParams.setObject("old_im_to_user_code", qRow.getObject("im_to_user_code"));
                            checkHelper.checkRowAffected(masterDaoHelper.update(upSql, qParams), "ims_im_user_stat");
                        }
                    }
                }
            } else {
                boolean fromToEq = params.getString("im_from_user_code").equals(params.getString("im_to_user_code"));
                DataRow qParams = DataRowImpl.create();
                qParams.setString("im_from_user_code", params.getString("im_from_user_code"));
                qParams.setString("im_group_code", ".");
                qParams.setString("im_to_user_code", params.getString("im_to_user_code"));
                DataRow qRow = checkHelper.checkData("ims_im_user_stat", qParams, 0);
                DataRow dstParams = DataRowImpl.create();
                dstParams.setString("im_from_user_code", params.getString("im_to_user_code"));
                dstParams.setString("im_group_code", ".");
                dstParams.setString("im_to_user_code", params.getString("im_from_user_code"));
                DataRow detRow = checkHelper.checkData("ims_im_user_stat", dstParams, 0);
                masterDaoHelper.insertTable("ims_im_msg", msgRow);
                if (imAttRow!=null) {
                    imAttRow.setString("att_ref_id",msgRow.getString("global_id"));
                    masterDaoHelper.insertTable("ims_im_atts", imAttRow);
                    attHelper.commit(imAttRow);
                }
                masterDaoHelper.insertTable("ims_im_msg_stat", msgStatRowListWrapper.get());
                if (qRow == null) {
                    qParams.setLong("im_msg_count", 1);
                    qParams.setLong("im_un_read_count", fromToEq ? 0 : 1);
                    qParams.setString("im_msg_code", msgRow.getString("im_msg_code"));
                    qParams.setString("im_is_del", "n");
                    masterDaoHelper.insertTable("ims_im_user_stat", qParams);
                } else {
                    qParams.clear();
                    qParams.setObject("old_im_from_user_code", qRow.getObject("im_from_user_code"));
                    qParams.setObject("old_im_group_code", qRow.getObject("im_group_code"));
                    qParams.setObject("old_im_to_user_code", qRow.getObject("im_to_user_code"));
                    qParams.setObject("old_im_msg_count", qRow.getObject("im_msg_count"));
                    qParams.setObject("old_im_un_read_count", qRow.getObject("im_un_read_count"));
                    qParams.setObject("old_im_msg_code", qRow.getObject("im_msg_code"));
                    qParams.setObject("old_im_is_del", qRow.getObject("im_is_del"));
                    qParams.setLong("im_msg_count", qRow.getLong("im_msg_count") + 1);
                    qParams.setLong("im_un_read_count", qRow.getLong("im_un_read_count") + (fromToEq ? 0 : 1));
                    qParams.setString("im_msg_code", msgRow.getString("im_msg_code"));
                    qParams.setString("im_is_del", "n");
                    masterDaoHelper.updateTable("ims_im_user_stat", qParams);
                }
                if (detRow == null) {
                    if (!fromToEq) {
                        dstParams.setString("im_msg_code", msgRow.getString("im_msg_code"));
                        dstParams.setString("im_is_del", "n");
                        masterDaoHelper.insertTable("ims_im_user_stat", dstParams);
                    }
                } else {
                    String upSql = "update ims_im_user_stat set im_msg_code=:im_msg_code,im_is_del=:im_is_del,\n"
                            + "updated_by=:updated_by,updated_date=:updated_date\n"
                            + "where im_from_user_code=:im_from_user_code and im_group_code=:im_group_code\n"
                            + "and im_to_user_code=:im_to_user_code";
                    dstParams.clear();
                    dstParams.setObject("im_from_user_code", detRow.getObject("im_from_user_code"));
                    dstParams.setObject("im_group_code", detRow.getObject("im_group_code"));
                    dstParams.setObject("im_to_user_code", detRow.getObject("im_to_user_code"));
                    dstParams.setString("updated_by", requestHelper.getUser().getUserCode());
                    dstParams.setDate("updated_date", msgRow.getDate("im_msg_time"));
                    dstParams.setString("im_msg_code", msgRow.getString("im_msg_code"));
                    dstParams.setString("im_is_del", "n");
                    checkHelper.checkRowAffected(masterDaoHelper.update(upSql, dstParams), "ims_im_user_stat");
                }
            }
        });
        for (DataRow sourceRow : eventListWrapper.get()) {
            Params eventData = Params.create();
            eventData.setString("event_type", "im_message_event");
            eventData.setString("user_code", sourceRow.getString("im_to_user_code"));
            eventData.setString("message", CoreUtils.objectToJson(sourceRow));
            eventHelper.post(eventData);
        }
        return msgRow;
    }

    /**
     * 上传
     *
     * @param params 上传参数
     * @return 附件信息
     */
    public DataRow imUpLoad(final DataRow params)
    {
        params.setString("att_table_name","ims_im");
        return attHelper.upLoad(params);
    }

    /**
     * 下载
     *
     * @param params 下载参数
     * @param response 浏览器响应
     */
    public void imDownLoad(final DataRow params, final HttpServletResponse response) {

        params.setString("att_table_name","ims_im");
        DataRow dataRow=checkHelper.checkData("ims_im_atts",params,1);
        params.setString("att_st_type",dataRow.getString("att_st_type"));
        if (params.notExistsOrIsEmpty("att_name")) {
            params.setString("att_name", dataRow.getString("att_name"));
        }
        params.setString("compress_flg",dataRow.getString("compress_flg"));
        params.setString("att_spec",dataRow.getString("att_spec"));
        attHelper.downLoad(params,response);
    }

    /**
     * 获得附件数据
     *
     * @param params 获取参数
     *               params必须参数:
     *               <ul>
     *               <li>att_code - 附件编码</li>
     *               </ul>
     * @return 附件数据
     */
    public DataRow imGetData(final DataRow params) {

        params.setString("att_table_name","ims_im");
        DataRow dataRow=checkHelper.checkData("ims_im_atts",params,1);
        params.setString("att_st_type",dataRow.getString("att_st_type"));
        if (params.notExistsOrIsEmpty("att_name")) {
            params.setString("att_name", dataRow.getString("att_name"));
        }
        params.setString("compress_flg",dataRow.getString("compress_flg"));
        params.setString("att_spec",dataRow.getString("att_spec"));
        return attHelper.getData(params);
    }
}
