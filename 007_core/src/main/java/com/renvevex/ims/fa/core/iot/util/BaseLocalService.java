package com.renvevex.ims.fa.core.iot.util;

import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.SystemException;

/**
 * 本地接口服务父类。
 */
public class BaseLocalService {
    /**
     * Every method here except postGuiTipMessage throws SystemException with this message. Callers
     * must expect that unless a subclass overrides the method.
     */
    private static final String NOT_SUPPORTED_MESSAGE = "Operation not supported.";

    /**
     * 执行带参数的接口。
     * @param urlSuffix 后缀
     * @param params 参数集合
     * @return 数据行
     */
    public DataRow excuteParams(final String urlSuffix, final Object params) {
        throw new SystemException(NOT_SUPPORTED_MESSAGE);
    }

    /**
     * 执行带参数的接口。
     * @param urlSuffix 后缀
     * @param params 参数集合
     * @return 数据表
     */
    public DataTable excuteDataTable(final String urlSuffix, final Object params) {
        throw new SystemException(NOT_SUPPORTED_MESSAGE);
    }

    /**
     * 打印功能。
     * @param params 参数
     * @return DataRow
     */
    public DataRow print(final DataRow params) {
        throw new SystemException(NOT_SUPPORTED_MESSAGE);
    }

    /**
     * 获取可打印的名字类别，格式使用屏显的打印操作方式。
     * {
     *      "printName1": [sepString1, sepString2],
     *      "printName2": [sepString1, sepString2]
     * }
     * @return 数据行
     */
    public DataRow getPrintNames() {
        throw new SystemException(NOT_SUPPORTED_MESSAGE);
    }

    /**
     * 发送界面提示信息。
     * @param orgCode 机构代码
     * @param iotDevCode 设备代码
     * @param msgType 消息类别：Error：错误；Warn：警告；Info：提示
     * @param msg 消息文本
     */
    public void postGuiTipMessage(final String orgCode, final String iotDevCode, final String msgType,
            final String msg) {
        // do nothing...
    }
}
