/*
 * Carries one storage area's dense-shelf settings, built empty, from JSON text or from a stored
 * eafc_store_config_base row, and turned back into JSON by toString. toString and the String
 * constructor use the same eighteen keys, so a DTO survives a round trip through text. A DTO built
 * from a row always has allowEdit false, while one built from JSON keeps whatever allowEdit the
 * text held. Fields are boxed types so that keys missing from the JSON stay null.
 */
package kd.eafc.common.dto.tree;

import java.math.BigDecimal;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 库房区域的密集架设置：一个区域一份，在页面间以 JSON 文本传递
 */
public class StoreAreaInfoDto {

    private String areaNo;
    private String areaName;
    private BigDecimal areaArea;
    private Integer areaShelfNum;
    private String areaDesc;
    private String shelfStartNo;
    private String shelfEndNo;
    private Boolean isSingleSide;
    /**
     * Kept as text, not a flag, both in the JSON and in the row column eafc_shelf_side.
     */
    private String isStartEndShelf;
    private String leftCode;
    private String rightCode;
    private Integer singleSideLayerNum;
    private Integer singleLayerNodeNum;
    private Boolean isPreBoxNum;
    /**
     * Kept independently of isPreBoxNum: neither constructor clears one based on the other.
     */
    private Integer preBoxNum;
    private BigDecimal partWidth;
    private String boxStandard;
    /**
     * False for rows read from eafc_store_config_base; from JSON it is the stored value, or null
     * when the key is absent.
     */
    private Boolean allowEdit;

    public StoreAreaInfoDto() {
    }

    /**
     * Reads the JSON written by toString. Null, blank or non-object text gives an empty DTO.
     */
    public StoreAreaInfoDto(String json) {
        // Blank text returns before parsing, leaving every field null; malformed non-blank text is
        // not caught, so a parse exception reaches the caller.
        if (json == null || json.trim().isEmpty()) {
            return;
        }
        Object parsed = JSON.parse(json);
        // JSON.parse accepts any JSON value, so an array or scalar such as [1] or 5 is not a
        // JSONObject and leaves the DTO empty.
        if (!(parsed instanceof JSONObject)) {
            return;
        }
        JSONObject obj = (JSONObject) parsed;
        // Each getter gives null for a missing key, so partial JSON leaves only those fields null;
        // fastjson also converts compatible values, e.g. the string "3" read by getInteger gives
        // 3.
        areaNo = obj.getString("areaNo");
        areaName = obj.getString("areaName");
        areaArea = obj.getBigDecimal("areaArea");
        areaShelfNum = obj.getInteger("areaShelfNum");
        areaDesc = obj.getString("areaDesc");
        shelfStartNo = obj.getString("shelfStartNo");
        shelfEndNo = obj.getString("shelfEndNo");
        isSingleSide = obj.getBoolean("isSingleSide");
        isStartEndShelf = obj.getString("isStartEndShelf");
        leftCode = obj.getString("leftCode");
        rightCode = obj.getString("rightCode");
        singleSideLayerNum = obj.getInteger("singleSideLayerNum");
        singleLayerNodeNum = obj.getInteger("singleLayerNodeNum");
        isPreBoxNum = obj.getBoolean("isPreBoxNum");
        preBoxNum = obj.getInteger("preBoxNum");
        partWidth = obj.getBigDecimal("partWidth");
        boxStandard = obj.getString("boxStandard");
        allowEdit = obj.getBoolean("allowEdit");
    }

    /**
     * A stored area row of eafc_store_config_base. Its shelves exist already, so it is not editable.
     */
    public StoreAreaInfoDto(DynamicObject areaRow) {
        // Column names differ from the JSON keys (e.g. eafc_floor_num fills singleSideLayerNum,
        // eafc_part_num fills singleLayerNodeNum), so a new field has to be added here, in the
        // JSON constructor and in toString together.
        areaNo = areaRow.getString("eafc_area_no");
        areaName = areaRow.getString("eafc_area_name");
        areaArea = areaRow.getBigDecimal("eafc_area_area");
        areaShelfNum = areaRow.getInt("eafc_area_shelf_num");
        areaDesc = areaRow.getString("eafc_area_desc");
        shelfStartNo = areaRow.getString("eafc_shelf_no_start");
        shelfEndNo = areaRow.getString("eafc_shelf_no_end");
        isSingleSide = areaRow.getBoolean("eafc_one_side");
        isStartEndShelf = areaRow.getString("eafc_shelf_side");
        leftCode = areaRow.getString("eafc_left_no");
        rightCode = areaRow.getString("eafc_right_no");
        singleSideLayerNum = areaRow.getInt("eafc_floor_num");
        singleLayerNodeNum = areaRow.getInt("eafc_part_num");
        isPreBoxNum = areaRow.getBoolean("eafc_is_pre_box_num");
        preBoxNum = areaRow.getInt("eafc_part_box_num");
        partWidth = areaRow.getBigDecimal("eafc_part_width");
        boxStandard = areaRow.getString("eafc_box_standard");
        allowEdit = false;
    }

    /**
     * The JSON text of this DTO, read back by the String constructor.
     */
    @Override
    public String toString() {
        // The true flag makes an ordered JSONObject, so keys are written in the listed order;
        // fastjson leaves null fields out of toJSONString by default, and the String constructor
        // reads those absent keys back as null.
        JSONObject obj = new JSONObject(true);
        obj.put("areaNo", areaNo);
        obj.put("areaName", areaName);
        obj.put("areaArea", areaArea);
        obj.put("areaShelfNum", areaShelfNum);
        obj.put("areaDesc", areaDesc);
        obj.put("shelfStartNo", shelfStartNo);
        obj.put("shelfEndNo", shelfEndNo);
        obj.put("isSingleSide", isSingleSide);
        obj.put("isStartEndShelf", isStartEndShelf);
        obj.put("leftCode", leftCode);
        obj.put("rightCode", rightCode);
        obj.put("singleSideLayerNum", singleSideLayerNum);
        obj.put("singleLayerNodeNum", singleLayerNodeNum);
        obj.put("isPreBoxNum", isPreBoxNum);
        obj.put("preBoxNum", preBoxNum);
        obj.put("partWidth", partWidth);
        obj.put("boxStandard", boxStandard);
        obj.put("allowEdit", allowEdit);
        return obj.toJSONString();
    }

    public String getAreaNo() {
        return areaNo;
    }

    public void setAreaNo(String areaNo) {
        this.areaNo = areaNo;
    }

    public String getAreaName() {
        return areaName;
    }

    public void setAreaName(String areaName) {
        this.areaName = areaName;
    }

    public BigDecimal getAreaArea() {
        return areaArea;
    }

    public void setAreaArea(BigDecimal areaArea) {
        this.areaArea = areaArea;
    }

    public Integer getAreaShelfNum() {
        return areaShelfNum;
    }

    public void setAreaShelfNum(Integer areaShelfNum) {
        this.areaShelfNum = areaShelfNum;
    }

    public String getAreaDesc() {
        return areaDesc;
    }

    public void setAreaDesc(String areaDesc) {
        this.areaDesc = areaDesc;
    }

    public String getShelfStartNo() {
        return shelfStartNo;
    }

    public void setShelfStartNo(String shelfStartNo) {
        this.shelfStartNo = shelfStartNo;
    }

    public String getShelfEndNo() {
        return shelfEndNo;
    }

    public void setShelfEndNo(String shelfEndNo) {
        this.shelfEndNo = shelfEndNo;
    }

    public Boolean getIsSingleSide() {
        return isSingleSide;
    }

    /**
     * Takes a primitive, so this setter cannot put null back; the getter still returns null while
     * the field was never set.
     */
    public void setIsSingleSide(boolean isSingleSide) {
        this.isSingleSide = isSingleSide;
    }

    public String getIsStartEndShelf() {
        return isStartEndShelf;
    }

    public void setIsStartEndShelf(String isStartEndShelf) {
        this.isStartEndShelf = isStartEndShelf;
    }

    public String getLeftCode() {
        return leftCode;
    }

    public void setLeftCode(String leftCode) {
        this.leftCode = leftCode;
    }

    public String getRightCode() {
        return rightCode;
    }

    public void setRightCode(String rightCode) {
        this.rightCode = rightCode;
    }

    public Integer getSingleSideLayerNum() {
        return singleSideLayerNum;
    }

    /**
     * Primitive parameter as well: once set, the value can only be replaced, not cleared to null.
     */
    public void setSingleSideLayerNum(int singleSideLayerNum) {
        this.singleSideLayerNum = singleSideLayerNum;
    }

    public Integer getSingleLayerNodeNum() {
        return singleLayerNodeNum;
    }

    public void setSingleLayerNodeNum(int singleLayerNodeNum) {
        this.singleLayerNodeNum = singleLayerNodeNum;
    }

    public Boolean getIsPreBoxNum() {
        return isPreBoxNum;
    }

    /**
     * Primitive parameter, unlike setPreBoxNum which accepts null.
     */
    public void setIsPreBoxNum(boolean isPreBoxNum) {
        this.isPreBoxNum = isPreBoxNum;
    }

    public Integer getPreBoxNum() {
        return preBoxNum;
    }

    public void setPreBoxNum(Integer preBoxNum) {
        this.preBoxNum = preBoxNum;
    }

    public BigDecimal getPartWidth() {
        return partWidth;
    }

    public void setPartWidth(BigDecimal partWidth) {
        this.partWidth = partWidth;
    }

    public String getBoxStandard() {
        return boxStandard;
    }

    public void setBoxStandard(String boxStandard) {
        this.boxStandard = boxStandard;
    }

    public Boolean getAllowEdit() {
        return allowEdit;
    }

    public void setAllowEdit(Boolean allowEdit) {
        this.allowEdit = allowEdit;
    }
}
