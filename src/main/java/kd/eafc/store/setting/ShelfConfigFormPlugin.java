/*
 * Edits shelf layout settings for a set of store areas shown as cards in eafc_store_entity. Each
 * card row carries its settings as a JSON string in eafc_shelf_info. loadData builds one card per
 * element of the JSON array passed as custom parameter "data" and caches the serial digit count.
 * On a card click, entryRowClick first writes the header fields back into the previously selected
 * row, which is tracked in the page cache under "rowIndex", through updateShelfInfo. It then shows
 * the clicked card's JSON through setShelfInfo, or resets the header to defaults. A successful
 * save_shelf, which is gated by validateMustInput in beforeClick, writes the header into the
 * current row.
 */
package kd.eafc.store.setting;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.eafc.common.dto.tree.StoreAreaInfoDto;

/**
 * Implements RowClickEventListener so that card clicks registered in registerListener reach
 * entryRowClick.
 */
public class ShelfConfigFormPlugin extends AbstractFormPlugin implements RowClickEventListener {

    /**
     * Both listeners must be registered here for entryRowClick and beforeClick to be called for
     * the card entry and the eafc_save_shelf button.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        CardEntry card = this.getView().getControl("eafc_store_entity");
        card.addRowClickListener(this);

        Button saveButton = this.getControl("eafc_save_shelf");
        saveButton.addClickListener(this);

    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Cards are created during new-data setup, before afterBindData selects card 0.
        loadData();
    }

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();

        // Digit count for shelf numbers, cached by loadData. An empty value, as when the parameter
        // array is empty, falls back to 2 digits.
        String serialBit = this.getView().getPageCache().get("serialBit");
        if (StringUtils.isEmpty(serialBit)) {
            serialBit = "2";
        }
        if ("eafc_start_no".equals(propName)) {
            int rowIndex = this.getModel().getEntryCurrentRowIndex("eafc_store_entity");
            // Shelf count of the selected card, which sets how many numbers the range spans.
            int shelfCount = (int)this.getModel().getValue("eafc_shelf_count", rowIndex);

            String start = (String)this.getModel().getValue("eafc_start_no");
            String end = (String)this.getModel().getValue("eafc_end_no");

            if (StringUtils.isEmpty(start)) {
                return;
            }
            // The end number is start + count - 1, zero-padded to serialBit digits. For example,
            // start "05", count 3 and 2 digits give 7, which "%02d" formats as "07".
            int num = Integer.parseInt(start) + shelfCount - 1;
            String endNo = String.format("%0" + serialBit + "d", BigInteger.valueOf(num));
            this.getModel().setValue("eafc_end_no", endNo);
            this.getModel().setValue("eafc_start_no", start);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        // Stops only on a failed result; a null result is treated like success.
        if (afterDoOperationEventArgs.getOperationResult() != null
            && !afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            return;
        }

        String operateKey = afterDoOperationEventArgs.getOperateKey();

        if ("save_shelf".equals(operateKey)) {
            int rowIndex = this.getModel().getEntryCurrentRowIndex("eafc_store_entity");
            // Saves the header into the currently selected card row, the same write entryRowClick
            // does when leaving a card.
            updateShelfInfo(rowIndex);
        }
    }

    @Override
    public void beforePropertyChanged(PropertyChangedArgs e) {
        super.beforePropertyChanged(e);
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        Control control = (Control)evt.getSource();
        String key = control.getKey();
        if ("eafc_save_shelf".equals(key)) {
            // Cancelling here stops the save button's click when a required header value is
            // missing. The tip is shown by validateMustInput.
            if (!validateMustInput()) {
                evt.setCancel(true);
                return;
            }
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        RowClickEventListener.super.entryRowClick(evt);
        // 这里获取上一个被点击的货架索引
        int previousRowIndex = 0;
        // Index of the card whose values the header still holds. It is replaced further down on
        // every click.
        String rowIndex = this.getView().getPageCache().get("rowIndex");
        if (StringUtils.isNotEmpty(rowIndex)) {
            previousRowIndex = Integer.parseInt(rowIndex);
        }
        // 获取当前点击的卡片行
        int currentRow = evt.getRow();
        // 先判断当前货架信息是否存在
        String shelfInfoStr = (String)this.getModel().getValue("eafc_shelf_info", currentRow);

        boolean clearData = false;
        // An empty or unparsed shelf info resets the header to defaults: double side "1", no side
        // codes, 6 layers, 6 nodes, pre box "1", 0 boxes.
        if (StringUtils.isEmpty(shelfInfoStr)) {
            clearData = true;
        }
        // Parsing only decides clearData; the raw string itself is handed to StoreAreaInfoDto
        // further down.
        JSONObject shelfInfo = JSON.parseObject(shelfInfoStr);
        if (shelfInfo == null) {
            clearData = true;
        }

        // The cache moves to the clicked card first, so the next click treats this card as the one
        // to save.
        this.getView().getPageCache().put("rowIndex", String.valueOf(currentRow));
        // The header still shows the previous card here, so it is written into that card's row
        // before anything below overwrites it. Reversing the order would store the clicked card's
        // values under the wrong row.
        this.enableAllControl();
        // 先同步信息
        updateShelfInfo(previousRowIndex);
        // A click on the card already shown keeps the header just saved into it.
        if (previousRowIndex == currentRow) {
            return;
        }

        // Defaults apply only when switching to a different card whose stored info is empty or
        // parses to null.
        if (clearData) {
            this.getModel().setValue("eafc_start_no", "");
            this.getModel().setValue("eafc_end_no", "");
            this.getModel().setValue("eafc_double_side_radio", "1");
            this.getModel().setValue("eafc_left_code", "");
            this.getModel().setValue("eafc_right_code", "");
            this.getModel().setValue("eafc_single_side_num", 6);
            this.getModel().setValue("eafc_single_layer_num", 6);
            this.getModel().setValue("eafc_pre_box_radio", "1");
            this.getModel().setValue("eafc_box_num", 0);
            return;
        }

        // 回显货架信息
        StoreAreaInfoDto storeAreaInfoDto = new StoreAreaInfoDto(shelfInfoStr);

        Boolean allowEdit = storeAreaInfoDto.getAllowEdit();
        if (allowEdit != null && !allowEdit) {
        }
        // Fills the header from the clicked card's stored settings.
        setShelfInfo(storeAreaInfoDto);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        CardEntry cardEntry = this.getControl("eafc_store_entity");
        // Card 0 is selected on bind, and the header shows its saved info. That matches the
        // default previous index of 0 in entryRowClick.
        cardEntry.selectCard(0);
        cardEntry.refreshData();
        // If card 0 has empty info, the header fields keep the values they already hold.
        String shelfInfoStr = (String)this.getModel().getValue("eafc_shelf_info", 0);
        if (StringUtils.isNotEmpty(shelfInfoStr)) {
            setShelfInfo(new StoreAreaInfoDto(shelfInfoStr));
        }
    }

    /**
     * Checks the header values the save needs. A start number is always required, a nonzero preset
     * width when eafc_pre_box_radio is "2", and a nonzero box count when it is "1". Returns false
     * after showing the tip for the first failing check.
     */
    private boolean validateMustInput() {
        String startNo = (String)this.getModel().getValue("eafc_start_no");
        if (StringUtils.isEmpty(startNo)) {
            this.getView().showTipNotification(
                ResManager.loadKDString("起始号不能为空", "ShelfConfigFormPlugin_2", "eafc-store"));
            return false;
        }
        String isPreBoxNum = (String)this.getModel().getValue("eafc_pre_box_radio");
        if ("2".equals(isPreBoxNum)) {
            BigDecimal preWidth = (BigDecimal)this.getModel().getValue("eafc_pre_width");
            // An empty width or a zero at any scale, such as 0 or 0.00, is refused.
            if (preWidth == null || preWidth.signum() == 0) {
                this.getView().showTipNotification(
                    ResManager.loadKDString("预设宽度不能为空", "ShelfConfigFormPlugin_3", "eafc-store"));
                return false;
            }
        }

        // This check applies only to radio "1"; under "2" a zero box count passes.
        Integer boxNum = (Integer)this.getModel().getValue("eafc_box_num");
        if ("1".equals(isPreBoxNum) && boxNum == 0) {
            this.getView().showTipNotification(
                ResManager.loadKDString("装盒数不能为空", "ShelfConfigFormPlugin_4", "eafc-store"));
            return false;
        }
        return true;
    }

    private void disableAllControl() {
        this.getView().setEnable(Boolean.FALSE, "eafc_start_no", "eafc_radiofield", "eafc_radiofield1",
            "eafc_start_end", "eafc_left_code", "eafc_right_code", "eafc_single_side_num", "eafc_single_layer_num",
            "eafc_radiofield2", "eafc_radiofield3", "eafc_box_num", "eafc_pre_width", "eafc_box_size");
    }

    private void enableAllControl() {
        this.getView().setEnable(Boolean.TRUE, "eafc_start_no", "eafc_radiofield", "eafc_radiofield1",
            "eafc_start_end", "eafc_left_code", "eafc_right_code", "eafc_single_side_num", "eafc_single_layer_num",
            "eafc_radiofield2", "eafc_radiofield3", "eafc_box_num", "eafc_pre_width", "eafc_box_size");
    }

    /**
     * Writes the DTO into the header. The radio fields get "1" for true and "2" for false, the
     * inverse of updateShelfInfo's mapping, so a saved card reads back the same radio choices.
     */
    private void setShelfInfo(StoreAreaInfoDto storeAreaInfoDto) {
        this.getModel().setValue("eafc_start_no", null);

        // 起始号
        this.getModel().setValue("eafc_start_no", storeAreaInfoDto.getShelfStartNo());
        // 单双面
        Boolean isSingleSide = storeAreaInfoDto.getIsSingleSide();
        if (isSingleSide) {
            this.getModel().setValue("eafc_double_side_radio", "1");
        } else {
            this.getModel().setValue("eafc_double_side_radio", "2");
        }
        // 起始结束大架
        this.getModel().setValue("eafc_start_end", storeAreaInfoDto.getIsStartEndShelf());
        this.getModel().setValue("eafc_left_code", storeAreaInfoDto.getLeftCode());
        this.getModel().setValue("eafc_right_code", storeAreaInfoDto.getRightCode());
        // 单面层数（默认为6）
        this.getModel().setValue("eafc_single_side_num", storeAreaInfoDto.getSingleSideLayerNum());
        // 每层节点数（默认为6）
        this.getModel().setValue("eafc_single_layer_num", storeAreaInfoDto.getSingleLayerNodeNum());
        // 是否预装盒数
        Boolean isPreBoxNum = storeAreaInfoDto.getIsPreBoxNum();
        if (isPreBoxNum) {
            this.getModel().setValue("eafc_pre_box_radio", "1");
        } else {
            this.getModel().setValue("eafc_pre_box_radio", "2");
        }
        this.getModel().setValue("eafc_box_num", storeAreaInfoDto.getPreBoxNum());
        this.getModel().setValue("eafc_pre_width", storeAreaInfoDto.getPartWidth());
        this.getModel().setValue("eafc_box_size", storeAreaInfoDto.getBoxStandard());

    }

    /**
     * Builds a new DTO for row rowIndex from two sources. The area fields are read at that row,
     * while the header fields carry no row index and so belong to whichever card was shown. Its
     * toString form replaces the row's eafc_shelf_info.
     */
    private void updateShelfInfo(int rowIndex) {
        StoreAreaInfoDto storeAreaInfoDto = new StoreAreaInfoDto();

        // 货区信息
        storeAreaInfoDto.setAreaNo((String)this.getModel().getValue("eafc_area_no", rowIndex));
        storeAreaInfoDto.setAreaName((String)this.getModel().getValue("eafc_area_name", rowIndex));
        storeAreaInfoDto.setAreaArea((BigDecimal)this.getModel().getValue("eafc_area_area", rowIndex));
        storeAreaInfoDto.setAreaShelfNum((Integer)this.getModel().getValue("eafc_shelf_count", rowIndex));
        storeAreaInfoDto.setAreaDesc((String)this.getModel().getValue("eafc_desc", rowIndex));

        // 起始号
        storeAreaInfoDto.setShelfStartNo((String)this.getModel().getValue("eafc_start_no"));
        storeAreaInfoDto.setShelfEndNo((String)this.getModel().getValue("eafc_end_no"));
        // 单双面
        if ("1".equals(this.getModel().getValue("eafc_double_side_radio"))) {
            storeAreaInfoDto.setIsSingleSide(true);
        } else {
            storeAreaInfoDto.setIsSingleSide(false);
        }

        // 起始结束大架
        storeAreaInfoDto.setIsStartEndShelf((String)this.getModel().getValue("eafc_start_end"));
        // 命名规则
        storeAreaInfoDto.setLeftCode((String)this.getModel().getValue("eafc_left_code"));
        storeAreaInfoDto.setRightCode((String)this.getModel().getValue("eafc_right_code"));

        // 单面层数（默认为6）
        storeAreaInfoDto.setSingleSideLayerNum(Integer.parseInt((String)this.getModel().getValue("eafc_single_side_num")));
        // 每层节点数（默认为6）
        storeAreaInfoDto
            .setSingleLayerNodeNum(Integer.parseInt((String)this.getModel().getValue("eafc_single_layer_num")));
        // 是否预装盒数
        String isPreBoxNum = (String)this.getModel().getValue("eafc_pre_box_radio");
        // As with the side radio, only "1" means a preset box count.
        if ("1".equals(isPreBoxNum)) {
            storeAreaInfoDto.setIsPreBoxNum(true);
        } else {
            storeAreaInfoDto.setIsPreBoxNum(false);
        }

        storeAreaInfoDto.setPreBoxNum((Integer)this.getModel().getValue("eafc_box_num"));
        storeAreaInfoDto.setPartWidth((BigDecimal)this.getModel().getValue("eafc_pre_width"));
        storeAreaInfoDto.setBoxStandard((String)this.getModel().getValue("eafc_box_size"));
        // 获取原来的位置信息
        String hisShelfInfoStr = (String)this.getModel().getValue("eafc_shelf_info", rowIndex);
        // 沿用原有的是否允许编辑标记
        if (StringUtils.isNotEmpty(hisShelfInfoStr)) {
            // The previous JSON is parsed only to carry over its allowEdit flag; all its other
            // values are replaced by the header's.
            StoreAreaInfoDto hisAreaInfo = new StoreAreaInfoDto(hisShelfInfoStr);
            storeAreaInfoDto.setAllowEdit(hisAreaInfo.getAllowEdit());
        } else {
            // 默认是可以编辑的
            storeAreaInfoDto.setAllowEdit(true);
        }

        // entryRowClick and afterBindData read this string back through new
        // StoreAreaInfoDto(String).
        this.getModel().setValue("eafc_shelf_info", storeAreaInfoDto.toString(), rowIndex);
    }

    /**
     * 加载界面信息
     */
    private void loadData() {
        // With no parameter, a tip is shown and no cards are created.
        String customParam = (String)this.getView().getFormShowParameter().getCustomParam("data");
        if (StringUtils.isEmpty(customParam)) {
            this.getView().showTipNotification(
                ResManager.loadKDString("请求参数为空", "ShelfConfigFormPlugin_5", "eafc-store"));
            return;
        }

        JSONArray param = JSON.parseArray(customParam);
        String serialBit = "";
        // Array order gives card order. Each element gets its own new row, and that row's index is
        // used for every setValue in this pass.
        for (int i = 0; i < param.size(); i++) {
            JSONObject storeInfo = param.getJSONObject(i);
            // 创建分录
            int rowIndex = this.getModel().createNewEntryRow("eafc_store_entity");
            // 货架所在货区编码
            String areaNo = storeInfo.getString("eafc_area_no");
            // 货架所在货区名称
            String areaName = storeInfo.getString("eafc_area_name");
            // 货架数量
            int shelfCount = storeInfo.getInteger("eafc_shelf_count");
            // 货架描述
            String shelfDesc = storeInfo.getString("eafc_desc");
            // 货架信息
            String shelfInfoStr = storeInfo.getString("eafc_shelf_info");
            BigDecimal areaArea = storeInfo.getBigDecimal("eafc_area_area");

            this.getModel().setValue("eafc_area_no", areaNo, rowIndex);
            this.getModel().setValue("eafc_area_name", areaName, rowIndex);
            this.getModel().setValue("eafc_shelf_count", shelfCount, rowIndex);
            this.getModel().setValue("eafc_desc", shelfDesc, rowIndex);
            this.getModel().setValue("eafc_area_area", areaArea, rowIndex);
            // The stored JSON is copied as given; it is parsed only when a card is shown or saved
            // over.
            this.getModel().setValue("eafc_shelf_info", shelfInfoStr, rowIndex);

            // Overwritten on each pass, so the last element's serialBit is the one cached. An
            // empty array caches "", and propertyChanged then uses 2 digits.
            serialBit = storeInfo.getString("serialBit");

        }
        this.getView().getPageCache().put("serialBit", serialBit);
    }
}
