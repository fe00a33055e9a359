/*
 * Request body carrying the shared shelf and operator fields plus a recall_list of
 * RuiweiSingleInfoReqApiDto entries; the controller binds it for cancel_material_issue,
 * warehouse_stock and their /error/ variants.
 */
package com.renvevex.ims.bs.wcs.inductshelf.ruiwei.dto;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.List;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

/**
 * 电感货架-撤销出库请求
 *
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class RuiweiCancelTakeoutReqApiDto extends RuiweiBaseReqApiDto implements Serializable {

    /**
     * 站台撤销取料表
     */
    @JsonProperty("recall_list")
    private List<RuiweiSingleInfoReqApiDto> recallList;

    /**
     * 初始化对象
     */
    @SuppressWarnings("unused")
    public RuiweiCancelTakeoutReqApiDto() {
        super();
    }

    /**
     * 初始化对象
     *
     * @param shelfId shelf id
     * @param opName operator name
     */
    @SuppressWarnings("unused")
    public RuiweiCancelTakeoutReqApiDto(String shelfId, String opName) {
        // Sets only the inherited fields; recall_list stays null until setRecallList is called,
        // and while null it is left out of the JSON.
        super(shelfId, opName);
    }

    public List<RuiweiSingleInfoReqApiDto> getRecallList() {
        return recallList;
    }

    public void setRecallList(List<RuiweiSingleInfoReqApiDto> recallList) {
        this.recallList = recallList;
    }

    @Override
    public String toString() {
        // The reflection builder walks up to the base class, so shelfId and opName are printed
        // alongside recallList.
        return ToStringBuilder.reflectionToString(this, ToStringStyle.MULTI_LINE_STYLE);
    }

}
