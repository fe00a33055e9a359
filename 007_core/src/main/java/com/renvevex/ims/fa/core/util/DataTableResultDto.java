/*
 * Narrows ResultDto's data to a DataTable. getData casts the stored object, so data of another
 * type stored through the inherited setData(Object) throws ClassCastException on read.
 */
package com.renvevex.ims.fa.core.util;

import com.renvevex.ims.fa.core.dao.DataTable;

/**
 * 返回数据为 DataTable 的请求结果对象, 用于 REST 调用时解析返回结果.
 */
public class DataTableResultDto extends ResultDto {

    private static final long serialVersionUID = DataTableResultDto.class.getName().hashCode();

    @Override
    public DataTable getData() {
        return (DataTable) super.getData();
    }

    public void setData(final DataTable data) {
        super.setData(data);
    }

}
