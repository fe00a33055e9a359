/*
 * Parameter DTO for work-order types. It extends BsGlobalPrmDto with a type code, a type name and
 * an optional default transaction-type code. BaseWmsRoTypePrmDml.add reads that default code to
 * decide whether to emit trx_type column-map and message rows.
 */
package com.renvevex.ims.wms.util;

import com.renvevex.ims.bs.util.BsGlobalPrmDto;

/**
 * 作业单类型参数信息
 */
public class WmsRoTypePrmDto extends BsGlobalPrmDto {
    /**
     * 作业类型的code
     */
    private String roTypeCode;
    /**
     * 作业类型名称
     */
    private String roTypeName;
    /**
     * 默认的trxType值
     */
    private String defaultTrxTypeMsgCode;

    /**
     * Only code and name go to the superclass; the three fields declared here stay null until
     * their setters are called.
     */
    public WmsRoTypePrmDto(String prmCode, String prmName) {
        super(prmCode, prmName);
    }

    public String getDefaultTrxTypeMsgCode() {
        return defaultTrxTypeMsgCode;
    }

    public void setDefaultTrxTypeMsgCode(String defaultTrxTypeMsgCode) {
        this.defaultTrxTypeMsgCode = defaultTrxTypeMsgCode;
    }

    public String getRoTypeCode() {
        return roTypeCode;
    }

    public void setRoTypeCode(String roTypeCode) {
        this.roTypeCode = roTypeCode;
    }

    public String getRoTypeName() {
        return roTypeName;
    }

    public void setRoTypeName(String roTypeName) {
        this.roTypeName = roTypeName;
    }
}
