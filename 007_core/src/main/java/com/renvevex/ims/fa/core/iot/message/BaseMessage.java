package com.renvevex.ims.fa.core.iot.message;

import com.renvevex.ims.fa.core.exception.SystemException;
import com.renvevex.ims.fa.core.iot.util.DriverUtils;
import com.renvevex.ims.fa.core.util.CoreUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;

/**
 * IoT 报文数据体.
 *
 * @param <T> 数据体类型
 */
public class BaseMessage<T> {

    /**
     * 读取附件时使用的内存缓冲区大小
     */
    public static final int ATT_BUFFER_SIZE = 8192;
    /**
     * 消息ID
     */
    private String id = DriverUtils.getId();
    /**
     * 采集点编号
     */
    private String collectPointCode = "";
    /**
     * 报文类型，例如：
     * 类型为 content 为通用报文
     * 类型为 result 为执行结果报文
     * 类型为 command 为命令报文
     */
    private String type = "content";
    /**
     * 机构编号
     */
    private String orgCode = "";
    /**
     * 设备Code
     */
    private String iotDevCode = "";
    /**
     * 上报报文的时间
     */
    private Date time = new Date();
    /**
     * 采集的设备类型
     */
    private String deviceType = "";
    /**
     * 报文的数据体
     */
    private T body = null;
    /**
     * 报文的附件，主要是使用二进制文件
     */
    private Collection<Attachment> atts = new ArrayList<>(16);

    /**
     * 构造一个无任何内容的报文实例
     */
    public BaseMessage() {
    }

    /**
     * 根据类型构造一个无任何内容的报文实例
     *
     * @param messageType 消息类型
     */
    public BaseMessage(final String messageType) {
        // The no-argument constructor runs first so every default is in place; only the type is
        // then overridden, e.g. "command" instead of "content".
        this();
        type = messageType;
    }

    /**
     * 使用指定内容构造报文实例
     *
     * @param id         报文 ID
     * @param iotDevCode 设备 Code
     * @param body       数据内容，不能为 null
     * @param atts       附件信息，可为null
     */
    public BaseMessage(final String id, final String iotDevCode, final T body, final Collection<Attachment> atts) {
        this(iotDevCode, body, atts);
        // A null or empty id falls back to a newly generated id, replacing the one from the field
        // initializer.
        this.id = StringUtils.isNotEmpty(id) ? id : DriverUtils.getId();

    }

    /**
     * 使用指定内容构造报文实例
     *
     * @param iotDevCode 设备 Code
     * @param body       数据内容，不能为 null
     * @param atts       附件信息，可为null
     */
    public BaseMessage(final String iotDevCode, final T body, final Collection<Attachment> atts) {
        this();
        this.iotDevCode = iotDevCode;
        this.body = body;
        // Unlike the other constructors, this replaces the default empty list; when atts is null,
        // the default empty list is kept so the addBinaryAtt methods can add to it.
        this.atts = atts != null ? atts : this.atts;
    }

    /**
     * 取得ID
     *
     * @return 取消息ID
     */
    public String getId() {
        return id;
    }

    /**
     * 设置消息ID
     *
     * @param id 消息ID
     */
    public void setId(final String id) {
        this.id = id;
    }

    /**
     * 取得消息对应的采集点编号
     *
     * @return 采集点编号
     */
    public String getCollectPointCode() {
        return collectPointCode;
    }

    /**
     * 设置消息对应的采集点编号
     *
     * @param collectPointCode 采集点编号
     */
    public void setCollectPointCode(final String collectPointCode) {
        this.collectPointCode = collectPointCode;
    }

    /**
     * 取得消息关联的设备所属机构 Code
     *
     * @return 机构 Code
     */
    public String getOrgCode() {
        return orgCode;
    }

    /**
     * 设置消息关联的设备所属机构 Code
     *
     * @param orgCode 机构
     */
    public void setOrgCode(final String orgCode) {
        this.orgCode = orgCode;
    }

    /**
     * 取消息关联的设备 Code
     *
     * @return 设备 Code
     */
    public String getIotDevCode() {
        return iotDevCode;
    }

    /**
     * 设置消息关联的设备 Code
     *
     * @param iotDevCode 设备 Code
     */
    public void setIotDevCode(final String iotDevCode) {
        this.iotDevCode = iotDevCode;
    }

    /**
     * 取得消息关联的设备类型
     *
     * @return 设备类型
     */
    public String getDeviceType() {
        return deviceType;
    }

    /**
     * 设置消息关联的设备类型
     *
     * @param deviceType 设备类型
     */
    public void setDeviceType(final String deviceType) {
        this.deviceType = deviceType;
    }

    /**
     * 取消息的时间，此时间指消息上报的时间，而不是消息内容中指示的设备状态时间。
     * 收到消息后，可以将消息中业务的内容时间提取置对应的数据记录中，此时消息时间依然为消息收到的时间。
     *
     * @return 消息时间
     */
    public Date getTime() {
        // A null time is reported as the current moment, so each call may return a different value
        // until a time is set.
        return time == null ? new Date() : time;
    }

    /**
     * 设置消息的时间，此时间指消息上报的时间，而不是消息内容中指示的设备状态时间。
     * 收到消息后，可以将消息中业务的内容时间提取置对应的数据记录中，此时消息时间依然为消息收到的时间。
     *
     * @param time 消息时间
     */
    public void setTime(final Date time) {
        this.time = time;
    }

    /**
     * 取得消息的内容体
     *
     * @return 消息内容体
     */
    public T getBody() {
        return body;
    }

    /**
     * 设置消息的数据内容体
     *
     * @param body 内容体对象
     */
    public void setBody(final T body) {
        this.body = body;
    }

    /**
     * 取得消息的附件
     *
     * @return 消息的附件
     */
    public Collection<Attachment> getAtts() {
        // Returns the live collection, so adding to or removing from it changes this message.
        return atts;
    }

    /**
     * 设置消息的附件列表
     *
     * @param atts 消息的附件列表
     */
    public void setAtts(final Collection<Attachment> atts) {
        this.atts = atts;
    }

    /**
     * 取得消息类型
     *
     * @return 消息类型
     */
    public String getType() {
        return type;
    }

    /**
     * 设置消息类型
     *
     * @param type 消息类型
     */
    public void setType(final String type) {
        this.type = type;
    }

    /**
     * 添加一个二进制附件.
     *
     * @param name   附件名称
     * @param stream 附件数据流
     * @return 消息本身
     */
    public BaseMessage<?> addBinaryAtt(final String name, final InputStream stream) {
        // The whole stream is read into memory before the attachment is created. The buffer starts
        // at 16384 bytes (8192 << 1) and grows as needed.
        byte[] buffer = new byte[ATT_BUFFER_SIZE];
        try (ByteArrayOutputStream outputStream = new ByteArrayOutputStream(ATT_BUFFER_SIZE << 1)) {
            // Reads until read() returns -1 at end of stream. The caller's stream is left open;
            // only the in-memory output stream is closed.
            for (int len = 0; (len = stream.read(buffer)) > 0; ) {
                outputStream.write(buffer, 0, len);
            }
            addBinaryAtt(name, outputStream.toByteArray());
        } catch (final IOException ex) {
            // Any read failure becomes an unchecked SystemException with the same message, so no
            // partial attachment is added.
            throw new SystemException(ex.getMessage(), ex);
        }
        return this;
    }

    /**
     * 添加一个二进制附件.
     *
     * @param id     附件 ID
     * @param name   附件名称
     * @param stream 附件数据流
     * @return 消息本身
     */
    public BaseMessage<?> addBinaryAtt(final String id, final String name, final InputStream stream) {
        // Same as the name-only overload, but the given id is kept; an empty id still falls back
        // to a generated one.
        byte[] buffer = new byte[ATT_BUFFER_SIZE];
        try (ByteArrayOutputStream outputStream = new ByteArrayOutputStream(ATT_BUFFER_SIZE << 1)) {
            for (int len = 0; (len = stream.read(buffer)) > 0; ) {
                outputStream.write(buffer, 0, len);
            }
            addBinaryAtt(id, name, outputStream.toByteArray());
        } catch (final IOException ex) {
            throw new SystemException(ex.getMessage(), ex);
        }
        return this;
    }

    /**
     * 添加一个二进制附件.
     *
     * @param name 附件名称
     * @param data 附件数据
     * @return 消息本身
     */
    public BaseMessage<?> addBinaryAtt(final String name, final byte[] data) {
        this.atts.add(new Attachment(name, data));
        return this;
    }

    /**
     * 添加一个二进制附件.
     *
     * @param id   附件ID
     * @param name 附件名称
     * @param data 附件数据
     * @return 消息本身
     */
    public BaseMessage<?> addBinaryAtt(final String id, final String name, final byte[] data) {
        this.atts.add(new Attachment(id, name, data));
        return this;
    }

    /**
     * 添加一个二进制附件.
     *
     * @param name     附件名称
     * @param fileName 附件的文件名称
     * @return 消息本身
     */
    public BaseMessage<?> addBinaryAtt(final String name, final String fileName) {
        // The string is only wrapped in a File. A missing file surfaces as a SystemException from
        // the File overload.
        addBinaryAtt(name, new File(fileName));
        return this;
    }

    /**
     * 添加一个二进制附件.
     *
     * @param id       附件 ID
     * @param name     附件名称
     * @param fileName 附件的文件名称
     * @return 消息本身
     */
    public BaseMessage<?> addBinaryAtt(final String id, final String name, final String fileName) {
        addBinaryAtt(id, name, new File(fileName));
        return this;
    }

    /**
     * 添加一个二进制附件.
     *
     * @param name 附件名称
     * @param file 附件的文件名称
     * @return 消息本身
     */
    public BaseMessage<?> addBinaryAtt(final String name, final File file) {
        // This method opens the file, so it also closes it. FileNotFoundException is an
        // IOException and is rethrown as SystemException.
        try (FileInputStream inputStream = new FileInputStream(file)) {
            // A blank name is replaced by the file's own name, e.g. name "" and file "/data/a.bin"
            // give "a.bin".
            addBinaryAtt(StringUtils.isBlank(name) ? file.getName() : name, inputStream);
        } catch (final IOException ex) {
            throw new SystemException(ex.getMessage(), ex);
        }
        return this;
    }

    /**
     * 添加一个二进制附件.
     *
     * @param id   附件 ID
     * @param name 附件名称
     * @param file 附件的文件名称
     * @return 消息本身
     */
    public BaseMessage<?> addBinaryAtt(final String id, final String name, final File file) {
        try (FileInputStream inputStream = new FileInputStream(file)) {
            addBinaryAtt(id, StringUtils.isBlank(name) ? file.getName() : name, inputStream);
        } catch (final IOException ex) {
            throw new SystemException(ex.getMessage(), ex);
        }
        return this;
    }

    /**
     * 将此对象序列化为 JSON 字符串保存到文件中，同步方法。
     *
     * @param fileName 文件名称
     */
    public void saveTo(final String fileName) {
        // Serializes the whole message, including the body and the attachment list as they
        // currently are.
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

    /**
     * 将此对象转换为 JSON 字符串。
     *
     * @return JSON 字符串
     */
    public String toJsonString() {
        return CoreUtils.objectToJson(this);
    }


    /**
     * 从 JSON 文件中加载 IoT 消息
     *
     * @param fileName      JSON 文件名
     * @param valueType     目标对象类型
     * @param <T>           对象数据体类型
     * @return 目标 IoT 消息
     */
    public static <T> T loadFrom(final String fileName, final Class<T> valueType) {
        // The class's T is not used here. valueType alone decides what is returned, so it should
        // be this class or a subclass to get a message back.
        return CoreUtils.jsonToObjectFromFile(fileName, valueType);
    }

    /**
     * 从 JSON 文件中加载 IoT 消息
     *
     * @param fileName      JSON 文件名
     * @param charset       文件编码
     * @param valueType     目标对象类型
     * @param <T>           对象数据体类型
     * @return 目标 IoT 消息
     */
    public static <T> T loadFrom(final String fileName, final Charset charset, final Class<T> valueType) {
        return CoreUtils.jsonToObjectFromFile(fileName, charset, valueType);
    }

    /**
     * 从 JSON 流中加载 IoT 消息
     *
     * @param inputStream   输入流
     * @param valueType     目标对象类型
     * @param <T>           对象数据体类型
     * @return 目标 IoT 消息
     */
    public static <T> T loadFrom(final InputStream inputStream, final Class<T> valueType) {
        return CoreUtils.jsonToObjectFromStream(inputStream, valueType);
    }

    /**
     * 从 JSON 流中加载 IoT 消息
     *
     * @param inputStream   输入流
     * @param charset       文件编码
     * @param valueType     目标对象类型
     * @param <T>           对象数据体类型
     * @return 目标 IoT 消息
     */
    public static <T> T loadFrom(final InputStream inputStream, final Charset charset, final Class<T> valueType) {
        return CoreUtils.jsonToObjectFromStream(inputStream, charset, valueType);
    }

}
