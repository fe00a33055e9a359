package com.renvevex.ims.fa.core.iot.message;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.renvevex.ims.fa.core.iot.util.DriverUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 报文的附件信息.
 *
 */
public class Attachment {
    /**
     * 唯一标识
     */
    private String id = DriverUtils.getId();
    /**
     * 文件名称
     */
    private String name = "";
    /**
     * 文件路径，仅供文件持久化使用
     */
    private String filePath = "";
    /**
     * 数据体
     */
    private byte[] data;

    /**
     * 构造一个空的附件
     */
    public Attachment() {
    }

    /**
     * 通过文件名称和数据体构造附件
     *
     * @param name 文件的名称
     * @param data 文件的数据体
     */
    public Attachment(final String name, final byte[] data) {
        // The id keeps the value generated when the field was initialized; only the name and data
        // are replaced here.
        this.name = name;
        this.data = data;
    }

    /**
     * 使用附件ID、文件名称和数据体构造附件
     *
     * @param id   附件ID
     * @param name 附件名称
     * @param data 附件数据
     */
    public Attachment(final String id, final String name, final byte[] data) {
        this(name, data);
        // A null or empty id falls back to a newly generated id, so every attachment always has a
        // non-empty id.
        this.id = StringUtils.isNotEmpty(id) ? id : DriverUtils.getId();
    }

    /**
     * 取内部标识ID
     *
     * @return 标识ID
     */
    public String getId() {
        return id;
    }

    /**
     * 取附件名称
     *
     * @return 附件名称
     */
    public String getName() {
        return name;
    }

    /**
     * 取附件文件存储路径，仅供持久化时使用。
     *
     * @return 存储路径
     */
    public String getFilePath() {
        return filePath;
    }

    /**
     * 设置附件文件存储路径，仅供持久化时使用。
     *
     * @param filePath 存储路径
     */
    public void setFilePath(final String filePath) {
        this.filePath = filePath;
    }

    /**
     * 取附件数据
     *
     * @return 数据体
     */
    public byte[] getData() {
        // Returns the stored array itself, so changes to it change this attachment.
        return data;
    }

    /**
     * 取得数据体大小
     *
     * @return 数据体大小
     */
    @JsonIgnore
    public int getSize() {
        // A null data body counts as size 0.
        return data != null ? data.length : 0;
    }

}
