package com.renvevex.ims.fa.core.iot.message;

import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.util.CoreUtils;

import java.io.OutputStream;
import java.nio.charset.Charset;

/**
 * 消息中内容体的数据体.
 *
 */
public class ContentBody {

    /**
     * 子类型：标准
     */
    public static final String SUB_TYPE_STD = "std";

    /**
     * 消息子类型，默认为标准 std 消息
     */
    private String subType = SUB_TYPE_STD;

    /**
     * 扩展数据
     */
    private Object extendData;

    /**
     * 上位机 G/M 网关的对象，MongoDB 对象。
     * 消息中 gm_storage_object 对象用于上位机 G/M 网关将消息写入 Mongodb 存储时使用。
     */
    private Params gmStorageObject = Params.create();

    /**
     * 取消息的子类型
     *
     * @return 子类型
     */
    public String getSubType() {
        return subType;
    }

    /**
     * 设置消息的子类型
     *
     * @param subType 指定消息子类型
     */
    public void setSubType(final String subType) {
        // CommandDto sets this to "device" in its constructor; other bodies keep "std" unless it
        // is changed.
        this.subType = subType;
    }

    /**
     * 取扩展数据体
     *
     * @return 扩展数据体
     */
    public Object getExtendData() {
        return extendData;
    }

    /**
     * 设置扩展数据体
     *
     * @param extendData 扩展数据内容
     */
    public void setExtendData(final Object extendData) {
        this.extendData = extendData;
    }

    /**
     * 取得上位机 G/M 网关的对象，MongoDB 对象。
     * 消息中 gm_storage_object 对象用于上位机 G/M 网关将消息写入 Mongodb 存储时使用。
     *
     * @return 存储对象
     */
    public DataRow getGmStorageObject() {
        // Returns the live object with no setter, so the gateway data is filled in place through
        // this reference. It starts as an empty Params, never null.
        return gmStorageObject;
    }

    /**
     * 将此对象序列化为 JSON 字符串保存到文件中，同步方法。
     *
     * @param fileName 文件名称
     */
    public void saveTo(final String fileName) {
        // Serializes only this body, not the message that contains it.
        CoreUtils.objectToJsonFile(this, fileName);
    }

    /**
     * 将此对象序列化为 JSON 字符串保存到文件中，同步方法。
     *
     * @param fileName 文件名称
     * @param charset  文件编码
     */
    public void saveTo(final String fileName, final Charset charset) {
        CoreUtils.objectToJsonFile(this, fileName, charset);
    }

    /**
     * 将此对象序列化为 JSON 字符串并保存到指定的输出流中，同步方法。
     *
     * @param stream 输出流
     */
    public void saveTo(final OutputStream stream) {
        CoreUtils.objectToJsonStream(this, stream);
    }

    /**
     * 将此对象序列化为 JSON 字符串并保存到指定的输出流中，同步方法。
     *
     * @param stream  输出流
     * @param charset 文件编码
     */
    public void saveTo(final OutputStream stream, final Charset charset) {
        CoreUtils.objectToJsonStream(this, stream, charset);
    }

}
