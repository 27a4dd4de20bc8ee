/*
 * Drives a message-notice bill form. Opened with custom params from a storage-in or borrow bill,
 * it prefills the title, the content and a grid of recipients. On submit it checks the ticked
 * rows, then opens a modal verify-code form whose close callback does the actual send. Sending
 * goes out as email (one mail per recipient with a key when borrow-limited, otherwise one mail to
 * all) or as a system message. The outcome is written to the saved notice's billstatus and to a
 * status field on the related storage-in or borrow-manage bill, and the hooks share state only
 * through the data model and the view's custom params.
 */
package kd.eafc.store.formplugin;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.TextEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.api.EmailInfo;
import kd.bos.message.service.handler.EmailHandler;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.eafc.common.constant.store.FpyMessageNoticeConstant;
import kd.eafc.common.constant.store.FpyStorageInConstant;
import kd.eafc.common.plugin.AbstractCommonFormPlugin;
import kd.eafc.common.util.DateUtils;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 消息通知单据
 *
 */
public class MessageNoticeFormPlugin extends AbstractCommonFormPlugin {

    /**
     * Shared by sendSysMsg and sendEmail to log recipients and platform results.
     */
    private final static Log logger = LogFactory.getLog(MessageNoticeFormPlugin.class);

    /**
     * Routes toolbar item clicks to itemClick and the recipient text box's button to click; the
     * null check lets the layout omit the recipient text field without failing here.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Toolbar toolbar = this.getControl("tbmain");
        toolbar.addItemClickListener(this);

        //注册该文本框点击事件
        TextEdit userEdit = this.getControl("fpy_recipient");
        if (userEdit != null) {
            userEdit.addButtonClickListener(this);
        }
    }

    /**
     * Prefills a new notice from the opener's custom params, and only when both storeType and
     * applyNo are present; otherwise the notice stays blank. Store types VAR_1 to VAR_3 get a
     * return-due reminder, while VAR_4 copies borrower rows from fpy_borrow_manage and then writes
     * either an approval message (no due date) or the same reminder.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Map<String, Object> customParam = this.getView().getFormShowParameter().getCustomParams();
        Object applyNo = customParam.get("applyNo");
        Object storeType = customParam.get("storeType");
        Object givebackDate = customParam.get("givebackDate");
        Object pkValue = customParam.get("pkValue");
        Object applicantId = customParam.get("applicantId");
        if (null != storeType && null != applyNo) {
            this.getModel().setValue("fpy_apply_no", applyNo);
            this.getModel().setValue("fpy_notice_type", storeType);
            // fpy_related_id is what sendMsg later reads to decide which bill
            // updateRelatedSendStatus writes back to.
            this.getModel().setValue("fpy_related_id", pkValue);

            if (storeType.equals(FpyStorageInConstant.FpyStoreType.VAR_1.getValue())
                    || storeType.equals(FpyStorageInConstant.FpyStoreType.VAR_2.getValue())
                    || storeType.equals(FpyStorageInConstant.FpyStoreType.VAR_3.getValue())) {
                // The template holds two %s placeholders, filled at the String.format below with
                // applyNo then givebackDate; the appended phrases add none, so exactly two
                // arguments are consumed.
                StringBuilder sb = new StringBuilder(
                        kd.bos.dataentity.resource.ResManager.loadKDString("您好，申请单：%s的实物档案归还到期时间为：%s，",
                                "MessageNoticeFormPlugin_0", "eafc-store", new Object[0]));
                if (null != givebackDate) {
                    Date date = DateUtils.parseDate(givebackDate);
                    // Overdue means the parsed due date is strictly earlier than the current
                    // moment; a due date equal to now gets no overdue phrase.
                    if (date.compareTo(new Date()) < 0) {
                        sb.append(kd.bos.dataentity.resource.ResManager.loadKDString("当前已逾期，",
                                "MessageNoticeFormPlugin_1", "eafc-store", new Object[0]));
                    }
                }
                sb.append(kd.bos.dataentity.resource.ResManager.loadKDString("请及时将相关实物档案归还库房！",
                        "MessageNoticeFormPlugin_2", "eafc-store", new Object[0]));
                // givebackDate is formatted as passed, through its string form, not as the parsed
                // Date, so the text shows whatever form the opener supplied.
                String noticeContent = String.format(sb.toString(), applyNo, givebackDate);
                this.getModel().setValue("fpy_notice_content", noticeContent);
                // applyNo + "" turns a non-string apply number into text so it can be concatenated
                // between the two localized title parts.
                String title = ResManager
                        .loadKDString("申请单", "MessageNoticeFormPlugin_3", "eafc-store", new Object[0])
                        .concat(applyNo + "").concat(ResManager.loadKDString("实物档案归还通知", "MessageNoticeFormPlugin_4", "eafc-store", new Object[0]));
                this.getModel().setValue("fpy_notice_title", title);

            } else if (storeType.equals(FpyStorageInConstant.FpyStoreType.VAR_4.getValue())) {
                // Every row of the borrow bill's eafc_borrow_entryentity becomes one recipient
                // row, carrying contact data, department, remark and the login pass that
                // borrow-limited emails later append.
                DynamicObject borrowManageDy = BusinessDataServiceHelper.loadSingle(pkValue, "fpy_borrow_manage");
                DynamicObjectCollection borrowEntryColl = borrowManageDy.getDynamicObjectCollection("eafc_borrow_entryentity");
                // Copied onto the notice because beforeBindData and sendMsg both branch on the
                // notice's own fpy_isborrowlimit.
                boolean isBorrowLimit = borrowManageDy.getBoolean("fpy_isborrowlimit");
                this.getModel().setValue("fpy_isborrowlimit", isBorrowLimit);
                for (DynamicObject entry : borrowEntryColl) {
                    int rowIndex = this.getModel().createNewEntryRow("entryentity");
                    this.getModel().setValue("fpy_recipient", entry.get("eafc_borrowuser"), rowIndex);
                    this.getModel().setValue("fpy_email", entry.get("eafc_borrowemail"), rowIndex);
                    this.getModel().setValue("fpy_phone", entry.get("eafc_borrowphone"), rowIndex);
                    this.getModel().setValue("eafc_borrowdept", entry.get("eafc_borrowdept"), rowIndex);
                    this.getModel().setValue("fpy_remark", entry.get("eafc_description"), rowIndex);
                    this.getModel().setValue("fpy_login_pass", entry.get("fpy_login_pass"), rowIndex);
                }
                // No due date marks this as an approval notice rather than a return reminder.
                if (null == givebackDate) {

                    // Re-reads the same borrow-manage bill only for its borrow number, then finds
                    // the borrow application whose billno equals it; when several match, the first
                    // is used.
                    QFilter qFilter = new QFilter("id", "in", pkValue);
                    DynamicObject managerDyObj = QueryServiceHelper.queryOne("fpy_borrow_manage",
                            "eafc_borrow_no", qFilter.toArray());
                    DynamicObject borrowDyObj = null;
                    if (managerDyObj != null) {
                        String borrowNo = managerDyObj.getString("eafc_borrow_no");
                        DynamicObject[] borrowDyObjArr = BusinessDataServiceHelper.load("eafc_aruse_borrow_apply",
                                "id,eafc_borrow_no,eafc_borrow_type,fpy_isborrowlimit,eafc_entry_borrow.eafc_borrowphone,eafc_entry_borrow.fpy_login_pass",
                                new QFilter("billno", "=", borrowNo).toArray());
                        if (borrowDyObjArr.length > 0) {
                            borrowDyObj = borrowDyObjArr[0];
                        }
                    }

                    StringBuilder contentSb = new StringBuilder();
                    // With no matching application, content and title are left unset.
                    if (borrowDyObj != null) {
                        String content = String.format(ResManager.loadKDString("您的借阅单号：%s已申请通过，请登录邮箱或到借阅管理中查看链接地址。",
                                "MessageNoticeFormPlugin_5", "eafc-store", new Object[0]), borrowDyObj.getString("eafc_borrow_no"));
                        contentSb.append(content);
                        // Borrow type "1" gets only the approval sentence; every other type also
                        // gets the instruction to collect the physical archives and confirm
                        // outbound.
                        if (!"1".equals(borrowDyObj.getString("eafc_borrow_type"))) {
                            contentSb.append(ResManager.loadKDString("申请中的实物档案请到库房中领取并作出库确认！",
                                    "MessageNoticeFormPlugin_6", "eafc-store", new Object[0]));
                        }
                        this.getModel().setValue("fpy_notice_content", contentSb.toString());
                        String title = ResManager
                                .loadKDString("档案借阅", "MessageNoticeFormPlugin_7", "eafc-store", new Object[0]);
                        this.getModel().setValue("fpy_notice_title", title);
                    }
                } else {
                    // Same reminder as the VAR_1 to VAR_3 branch; givebackDate is known to be
                    // non-null here, so it is parsed without a check.
                    StringBuilder sb = new StringBuilder(
                            kd.bos.dataentity.resource.ResManager.loadKDString("您好，申请单：%s的实物档案归还到期时间为：%s，",
                                    "MessageNoticeFormPlugin_0", "eafc-store", new Object[0]));
                    Date date = DateUtils.parseDate(givebackDate);
                    if (date.compareTo(new Date()) < 0) {
                        sb.append(kd.bos.dataentity.resource.ResManager.loadKDString("当前已逾期，",
                                "MessageNoticeFormPlugin_1", "eafc-store", new Object[0]));
                    }
                    sb.append(kd.bos.dataentity.resource.ResManager.loadKDString("请及时将相关实物档案归还库房！",
                            "MessageNoticeFormPlugin_2", "eafc-store", new Object[0]));
                    String noticeContent = String.format(sb.toString(), applyNo, givebackDate);
                    this.getModel().setValue("fpy_notice_content", noticeContent);
                    String title = ResManager
                            .loadKDString("申请单", "MessageNoticeFormPlugin_3", "eafc-store", new Object[0])
                            .concat(applyNo + "").concat(ResManager.loadKDString("实物档案归还通知", "MessageNoticeFormPlugin_4", "eafc-store", new Object[0]));
                    this.getModel().setValue("fpy_notice_title", title);
                }
            }
            // The applicant row is created after any borrower rows, so it is the last row. Setting
            // fpy_recipient_select gives the system-message path in sendMsg a user id for this
            // row.
            if (null != applicantId) {
                // 新增一行，设置申请人为接收人信息
                int rowIndex = this.getModel().createNewEntryRow("entryentity");
                setReceiverInfo((Long) applicantId, rowIndex);
                this.getModel().setValue("fpy_recipient_select", applicantId, rowIndex);
            }

        }
    }

    /**
     * Borrow-limited notices lock the advanced-condition bar item, the new and delete buttons and
     * the grid, so the copied recipients and their keys cannot change. Other notices hide the
     * login pass column, which only borrow-limited emails use.
     */
    @Override
    public void beforeBindData(EventObject e){
        super.beforeBindData(e);

        // 设置邮箱为禁用状态
        boolean isBorrowLimit = (boolean) getModel().getValue("fpy_isborrowlimit");
        if (isBorrowLimit) {
            this.getView().setEnable(false, "fpy_advconbaritemap", "tb_new", "tb_del","entryentity");
        }else{
            this.getView().setVisible(false, "fpy_login_pass");
        }

        Map<String, Object> customParam = this.getView().getFormShowParameter().getCustomParams();
        Object applicantId = customParam.get("applicantId");
        // Without an applicantId the channel combo is narrowed to the email item alone, keeping
        // that item's localized name from the entity metadata; if the metadata has no such item
        // the combo is left unchanged.
        if (applicantId==null){
            MainEntityType dataEntityType = this.getModel().getDataEntityType();
            ComboProp property = (ComboProp) dataEntityType.getProperty("fpy_notice_channel");
            List<ValueMapItem> comboItems = property.getComboItems();
            Optional<ValueMapItem> emailItem = comboItems.stream().filter(item -> FpyMessageNoticeConstant.FpyNoticeChannel.VAR_1.getValue().equals(item.getValue())).findFirst();
            ComboEdit noticeChannel = this.getView().getControl("fpy_notice_channel");
            emailItem.ifPresent(v -> {
                LocaleString name = v.getName();
                List<ComboItem> cbItems = new ArrayList<>();
                cbItems.add(new ComboItem(name, FpyMessageNoticeConstant.FpyNoticeChannel.VAR_1.getValue()));
                noticeChannel.setComboItems(cbItems);
            });
        }
    }

    /**
     * Reacts only to fpy_recipient_select and reads the first change-set entry, so picking a user
     * in a row fills that row's name, phone, email and department.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        switch (key) {
            case "fpy_recipient_select":
                ChangeData changeData = e.getChangeSet()[0];
                DynamicObject recipient = (DynamicObject) changeData.getNewValue();
                // A cleared selector leaves the row as it is.
                if (recipient == null) {
                    break;
                }
                // The change's row index keeps the lookups on the row that was edited, not on the
                // focused row.
                int rowIndex = changeData.getRowIndex();
                long userId = recipient.getLong("id");
                setReceiverInfo(userId, rowIndex);
                setDeptInfo(userId, rowIndex);
                break;
            default:
        }
    }

    protected List<String> getListenerCustomKeys() {
        return new ArrayList<>();
    }

    /**
     * Copies name, phone and email from the user-info map into the three contact columns of the
     * given row; a key absent from the map writes null.
     */
    private void setReceiverInfo(long userId, int index){
        Map<String, Object> userMap = UserServiceHelper.getUserInfoByID(userId);
        this.getModel().setValue("fpy_recipient", userMap.get("name"), index);
        this.getModel().setValue("fpy_phone", userMap.get("phone"), index);
        this.getModel().setValue("fpy_email", userMap.get("email"), index);
    }

    /**
     * The recipient text field's button forwards to a click on the fpy_recipient_select picker, so
     * a chosen user flows through propertyChanged into the row.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        if(evt.getSource() instanceof TextEdit) {
            String key = ((TextEdit)evt.getSource()).getKey();
            switch (key) {
                case "fpy_recipient":
                    BasedataEdit userEdit = this.getControl("fpy_recipient_select");
                    userEdit.click();
                    break;
                default:
            }
        }
    }

    /**
     * Only a successful submit continues. A missing or failed result returns early, so no
     * verify-code window appears after a failed submit.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        OperationResult operationResult = args.getOperationResult();

        if(null == operationResult) {
            return;
        }
        if(!operationResult.isSuccess()) {
            return;
        }

        switch (operateKey){
            case "submit":
                // Takes the first successful pk id as the saved notice passed on to the
                // verify-code form.
                Object pkValue = operationResult.getSuccessPkIds().get(0);
                showFormToVerifyCode(pkValue);
                break;
        }
    }

    /**
     * A non-null return from the verify-code form triggers the send, with that returned data used
     * as the notice pk in sendMsg; closing without data sends nothing. The result tip is shown
     * here because beforeDoOperation suppresses the platform's own message.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();
        if("verify_code_confirm".equals(actionId) && Objects.nonNull(returnData)){
            if (sendMsg(returnData)) {
                this.getView().showSuccessNotification("发送成功。");
            } else {
                this.getView().showErrorNotification("发送失败。");
            }
        }
    }

    /**
     * 显示验证码确认窗口。
     */
    private void showFormToVerifyCode(Object pkValue) {
        // Opens eafc_verifycode_confirm as a modal in add-new status with the notice pk; the
        // "verify_code_confirm" action id must match the check in closedCallBack for the send to
        // happen.
        FormShowParameter billShowParameter = new FormShowParameter();
        billShowParameter.setFormId("eafc_verifycode_confirm");
        billShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        billShowParameter.setStatus(OperationStatus.ADDNEW);
        billShowParameter.setCustomParam("pkValue",pkValue);

        // 窗口关闭回调
        billShowParameter.setCloseCallBack(new CloseCallBack(this, "verify_code_confirm"));
        this.getView().showForm(billShowParameter);
    }

    /**
     * Only the fpy_viewnotice toolbar item is handled; other keys fall through.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        switch (key) {
            case "fpy_viewnotice":
                openNoticeListPage();
                break;
            default:
        }

    }

    /**
     * Opens the fpy_message_notice list as a 1200 by 800 modal, filtered to notices sharing this
     * form's apply number. The close callback has a null action id, so closedCallBack ignores its
     * closing.
     */
    private void openNoticeListPage() {
        ListShowParameter lsp = new ListShowParameter();

        // 手动指定弹出框尺寸
        StyleCss styleCss = new StyleCss();
        styleCss.setHeight("800");
        styleCss.setWidth("1200");

        lsp.getOpenStyle().setInlineStyleCss(styleCss);
        lsp.setFormId("bos_list");
        lsp.setBillFormId("fpy_message_notice");
        lsp.getOpenStyle().setShowType(ShowType.Modal);
        lsp.setCustomParam("parentViewId", this.getView().getPageId());
        lsp.setCloseCallBack(new CloseCallBack(this, null));
        lsp.setShowTitle(true);
        lsp.setHasRight(true);

        String applyNo = (String) this.getModel().getValue("fpy_apply_no");
        QFilter filter = new QFilter("fpy_apply_no", "=", applyNo);
        ListFilterParameter listFilterParameter = new ListFilterParameter();
        listFilterParameter.setFilter(filter);
        lsp.setListFilterParameter(listFilterParameter);
        super.getView().showForm(lsp);
    }

    /**
     * 验证码确认后发送消息，返回是否已发出
     */
    public boolean sendMsg(Object pkValue){

        // 获取消息单信息
        DynamicObject msgObj = BusinessDataServiceHelper.loadSingle(pkValue, "fpy_message_notice");
        // 只发送给勾选的接收人
        EntryGrid entryGrid = this.getControl("entryentity");
        // Selected grid indexes are mapped to the current model's entry rows, so unsaved edits to
        // those rows are what gets sent.
        List<DynamicObject> items = Arrays.stream(entryGrid.getSelectRows()).mapToObj(row -> this.getModel().getEntryRowEntity("entryentity", row)).collect(Collectors.toList());
        // A notice with no ticked rows sends nothing and keeps its bill status.
        if (CollectionUtils.isEmpty(items)) {
            return false;
        }

        // 获取消息单内容
        String content = msgObj.getString("fpy_notice_content");
        String title = msgObj.getString("fpy_notice_title");
        String noticeChannel = msgObj.getString("fpy_notice_channel");
        Long relatedId = msgObj.getLong("fpy_related_id");
        String noticeType = msgObj.getString("fpy_notice_type");

        // 发送消息
        boolean result;
        // 邮件渠道
        if (FpyMessageNoticeConstant.FpyNoticeChannel.VAR_1.getValue().equals(noticeChannel)) {
            // Borrow-limited notices get one mail per recipient, each with its own extraction key
            // and phone as the access account, and blank emails are skipped. The result is true
            // only if every attempted mail succeeded: for example, with three ticked rows, one
            // blank and one of the two sends failing, the result is false.
            boolean isBorrowLimit = msgObj.getBoolean("fpy_isborrowlimit");
            if(isBorrowLimit) {
                // 设置邮箱为禁用状态时，需要逐条发送收件人邮件 并 且添加登录密码
                boolean isEmailSend = true;
                for (DynamicObject entry : items) {
                    String email = entry.getString("fpy_email");
                    if (StringUtils.isBlank(email)){
                        continue;
                    }
                    StringBuilder emailContent = new StringBuilder(content);
                    emailContent.append(ResManager.loadKDString("  提取密钥：", "MessageNoticeFormPlugin_8",  "eafc-store", new Object[0]))
                            .append(entry.getString("fpy_login_pass"))
                            .append(ResManager.loadKDString(" ， 访问账号：", "MessageNoticeFormPlugin_9",  "eafc-store", new Object[0]))
                            .append(entry.getString("fpy_phone"));
                    // 逐条发送收件人邮件
                    if(!sendEmail(title, Collections.singletonList(email), emailContent.toString())){
                        isEmailSend = false;
                    }
                }
                result = isEmailSend;
            }else {
                // Otherwise one mail goes to all non-blank addresses. If none remain, it returns
                // false before any status is saved.
                List<String> emails = new ArrayList<>();
                for (DynamicObject entry : items) {
                    String email = entry.getString("fpy_email");
                    if (StringUtils.isNotBlank(email)) {
                        emails.add(email);
                    }
                }
                if (emails.isEmpty()) {
                    return false;
                }

                // 发送邮件
                result = sendEmail(title, emails, content);
            }
        } else {
            // 系统消息
            List<Long> userIds = items.stream()
                    .map(item -> item.getDynamicObject("fpy_recipient_select"))
                    .filter(user -> user != null)
                    .map(user -> user.getLong("id"))
                    .collect(Collectors.toList());
            if (CollectionUtils.isEmpty(userIds)) {
                return false;
            }

            // 发送系统消息
            result = sendSysMsg(title, userIds, content);
        }

        // 根据消息结果设置消息单 及 关联的申请单的 发送状态
        String billStatus;
        // Success saves billstatus VAR_2 and failure saves VAR_3, both through
        // SaveServiceHelper.update on the loaded notice.
        if (result) {
            billStatus = FpyMessageNoticeConstant.Billstatus.VAR_2.getValue();
        } else {
            billStatus = FpyMessageNoticeConstant.Billstatus.VAR_3.getValue();
        }
        msgObj.set("billstatus", billStatus);
        SaveServiceHelper.update(msgObj);

        // 修改关联单据的发送状态
        updateRelatedSendStatus(relatedId, noticeType, result);
        return result;
    }

    /**
     * Notice types VAR_1 to VAR_3 update the fpy_storage_in bill's fpy_recall_status to VAR_2 on
     * success or VAR_1 on failure. VAR_4 updates the fpy_borrow_manage bill, and any other type
     * changes nothing. A relatedId that loads no bill returns without saving.
     */
    public void updateRelatedSendStatus(Long relatedId, String noticeType, boolean result) {
        if (noticeType.equals(FpyMessageNoticeConstant.FpyNoticeType.VAR_1.getValue())
                || noticeType.equals(FpyMessageNoticeConstant.FpyNoticeType.VAR_2.getValue())
                || noticeType.equals(FpyMessageNoticeConstant.FpyNoticeType.VAR_3.getValue())) {
            // 入库 通知单发送 修改 状态，撤回 通知单发送 修改 状态
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(relatedId, "fpy_storage_in");
            if (dynamicObject == null) {
                return;
            }
            String status;
            if (result) {
                status = FpyStorageInConstant.FpyRecallStatus.VAR_2.getValue();
            } else {
                status = FpyStorageInConstant.FpyRecallStatus.VAR_1.getValue();
            }
            dynamicObject.set("fpy_recall_status", status);
            SaveServiceHelper.update(dynamicObject);
        } else if (noticeType.equals(FpyMessageNoticeConstant.FpyNoticeType.VAR_4.getValue())) {
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(relatedId, "fpy_borrow_manage");
            if (dynamicObject == null) {
                return;
            }
            String status;

            // givebackDate is read from this view's own custom params, not from the saved notice.
            // A notice reopened from the list has none, so its due date is then that of the
            // borrow's storage-in bill, which the storage-in list passes when it opens a new one.
            Map<String, Object> customParam = this.getView().getFormShowParameter().getCustomParams();
            Object givebackDate = customParam.get("givebackDate");
            if (null == customParam.get("storeType")) {
                DynamicObject storageIn = QueryServiceHelper.queryOne("fpy_storage_in", "fpy_giveback_date", new QFilter("fpy_apply_no", "=", this.getModel().getValue("fpy_apply_no"))
                        .and("fpy_store_type", "=", FpyStorageInConstant.FpyStoreType.VAR_4.getValue()).toArray());
                givebackDate = null == storageIn ? null : storageIn.get("fpy_giveback_date");
            }

            // A reminder (due date known) writes fpy_recall_status as "2" on success or "1" on
            // failure. An approval notice (no due date) writes fpy_notice_status as "2" or "3";
            // for example, a failed approval mail leaves fpy_notice_status at "3".
            if(null != givebackDate){
                if (result) {
                    status = "2";
                } else {
                    status = "1";
                }
                dynamicObject.set("fpy_recall_status", status);
            }else {
                if (result) {
                    status = "2";
                } else {
                    status = "3";
                }
                dynamicObject.set("fpy_notice_status", status);
            }
            SaveServiceHelper.update(dynamicObject);
        }
    }

    /**
     * Sends a message-center message of type "message" with a localized sender name and tag.
     * Success is judged only by the returned message id.
     */
    public boolean sendSysMsg(String title, List<Long> userIds, String content){
        logger.info("sendSysMsg userIds={}, content={}", JSONObject.toJSONString(userIds), content);
        MessageInfo message = new MessageInfo();
        message.setType("message");
        message.setTitle(title);
        message.setUserIds(userIds);
        message.setSenderName(ResManager.loadKDString("电子档案云消息", "MessageNoticeFormPlugin_10", "eafc-store", new Object[0]));
        message.setTag(ResManager.loadKDString("重要,必读", "MessageNoticeFormPlugin_11", "eafc-store", new Object[0]));
        message.setContent(content);
        Long msgId = MessageCenterServiceHelper.sendMessage(message);
        logger.info("sendSysMsg msgId={}", msgId);
        // The null check comes first so the unboxing in msgId == 0 is reached only for a non-null
        // id; both null and 0 count as not sent.
        if (msgId == null || msgId == 0) {
            return false;
        }
        return true;
    }

    /**
     * Content is sent with an HTML MIME type, so it is treated as an HTML body. Success requires
     * the handler's result map to carry a "code" whose string form is "0".
     */
    public boolean sendEmail(String title, List<String> emails, String content){
        // 邮件内容可能含提取密钥，不写入日志
        logger.info("sendEmail emails={}", JSONObject.toJSONString(emails));
        EmailInfo emailInfo = new EmailInfo();
        emailInfo.setTitle(title);
        emailInfo.setContentMimeType("HTML");
        emailInfo.setContent(content);
        emailInfo.setReceiver(emails);
        Map<String, Object> result = EmailHandler.sendEmail(emailInfo);
        logger.info("sendEmail result={}", JSONObject.toJSONString(result));
        // Comparing the toString form accepts the code whether the handler returns it as a number
        // or as a string.
        if (!"0".equals(result.get("code").toString())) {
            return false;
        }
        return true;
    }

    /**
     * Checks a submit before it saves. It cancels when no rows are ticked, and on the email
     * channel it also cancels when a ticked address repeats or when every ticked row lacks an
     * email. Some blank emails only raise a tip, and sendMsg then skips those rows.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate)args.getSource();
        String operationKey = operate.getOperateKey();
        if ("submit".equals(operationKey)) {
            EntryGrid entryGrid = this.getControl("entryentity");
            int[] selectRows = entryGrid.getSelectRows();
            if (selectRows == null || selectRows.length == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请先勾选需要发送邮件的接收人！", "MessageNoticeFormPlugin_17", "eafc-store", new Object[0]));
                args.setCancel(true);
                return;
            }

            String noticeChannel = (String) this.getModel().getValue("fpy_notice_channel");
            if (FpyMessageNoticeConstant.FpyNoticeChannel.VAR_1.getValue().equals(noticeChannel)) {

                List<String> emptyEmailNames = new ArrayList<>();
                // Duplicates are found by exact string equality, so addresses differing only in
                // case or spacing pass; for example, "a@x" ticked in two rows fails the second add
                // and cancels the submit.
                Set<String> emailSet = new HashSet<>(10);
                for (int rowIndex : selectRows) {
                    DynamicObject dynamicObject = this.getModel().getEntryRowEntity("entryentity", rowIndex);
                    // A row index that yields no entity is skipped and counts as neither blank nor
                    // duplicate.
                    if (dynamicObject != null ) {
                        String email = dynamicObject.getString("fpy_email");
                        if (StringUtils.isBlank(email)){
                            // 收集邮箱为空的收件人名称
                            String name = dynamicObject.getString("fpy_recipient");
                            emptyEmailNames.add(StringUtils.isBlank(name) ? ResManager.loadKDString("未知用户", "MessageNoticeFormPlugin_14", "eafc-store", new Object[0]) : name);
                            continue;
                        }
                        if (!emailSet.add(email)) {
                            this.getView().showErrorNotification(String.format(
                                    ResManager.loadKDString("接收人邮箱（%s） 存在重复。", "MessageNoticeFormPlugin_13", "eafc-store", new Object[0]),
                                    email));
                            args.setCancel(true);
                            return;
                        }
                    }
                }

                // 检查完成后，若有邮箱为空的收件人，给出提示
                if (!emptyEmailNames.isEmpty()) {
                    // Compares blank rows with ticked rows: three ticked and three blank cancels,
                    // while three ticked with one blank row named A only shows "【A】" plus the skip
                    // tip. Blank names appear as the localized unknown-user label.
                    boolean allEmpty = emptyEmailNames.size() == selectRows.length;
                    if (allEmpty) {
                        this.getView().showErrorNotification(ResManager.loadKDString("所有勾选接收人的邮箱均为空，无法发送邮件！", "MessageNoticeFormPlugin_15", "eafc-store", new Object[0]));
                        args.setCancel(true);
                        return;
                    } else {
                        String names = String.join("、", emptyEmailNames.stream()
                                .map(n -> "【" + n + "】")
                                .collect(Collectors.toList()));
                        this.getView().showTipNotification(names + ResManager.loadKDString("邮箱为空，已为您自动跳过！", "MessageNoticeFormPlugin_16", "eafc-store", new Object[0]));
                    }
                }
            }
            // 不显示系统的执行成功提示，使用自定义提示
            operate.getOption().setVariableValue("isshowmessage", "false");
        }
    }

    /**
     * Writes the department name only when the user belongs to exactly one org; with none or
     * several, the row keeps its earlier department value.
     */
    private void setDeptInfo(Long userId, int rowIndex) {
        List<Long> orgsUserJoin = UserServiceHelper.getOrgsUserJoin(userId);
        if (orgsUserJoin.size() == 1) {
            DynamicObject bosOrg = BusinessDataServiceHelper.loadSingle(orgsUserJoin.get(0), "bos_org");
            this.getModel().setValue("eafc_borrowdept",bosOrg.getString("name"), rowIndex);
        }
    }
}
