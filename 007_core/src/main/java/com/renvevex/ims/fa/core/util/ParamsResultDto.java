/*
 * Narrows ResultDto's data to Params. getData casts the stored object, so another type stored
 * through the inherited setData(Object) throws ClassCastException when read.
 */
package com.renvevex.ims.fa.core.util;

import com.renvevex.ims.fa.core.dao.Params;

/**
 * 返回数据为 Params 的请求结果对象, 用于 REST 调用时解析返回结果.
 */
public class ParamsResultDto extends ResultDto {

    private static final long serialVersionUID = ParamsResultDto.class.getName().hashCode();

    @Override
    public Params getData() {
        return (Params) super.getData();
    }

    public void setData(final Params data) {
        super.setData(data);
    }

}
