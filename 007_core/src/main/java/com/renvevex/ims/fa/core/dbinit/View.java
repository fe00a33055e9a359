package com.renvevex.ims.fa.core.dbinit;

import com.renvevex.ims.fa.core.dbinit.util.BaseDbMetaDataObject;

/**
 * 视图的元数据信息.
 */
public class View extends BaseDbMetaDataObject {
    private String body = "";

    /**
     * @param name
     *            视图名称
     * @param desc
     *            视图说明
     */
    public View(final String name, final String desc) {
        super(name, desc);
    }

    /**
     * @param name
     *            视图名称
     * @param desc
     *            视图说明
     * @param body
     *            视图对应的查询体
     */
    public View(final String name, final String desc, final String body) {
        this(name, desc);
        this.body = body;
    }

    /**
     * @return 查询体
     */
    public String getBody() {
        // The setter accepts null; it is read back as an empty query body.
        return body != null ? body : "";
    }

    public void setBody(final String body) {
        this.body = body;
    }
}
