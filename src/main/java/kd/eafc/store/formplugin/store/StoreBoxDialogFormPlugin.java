/*
 * Fills a confirmation dialog for one record. It loads the record named by the billId parameter
 * from the entity named by entityType, or eafc_bill when none is given, and shows its file code
 * and sign in a label. The boxes linked to it are listed in an entry grid with a shelved flag. The
 * btnok operation returns "yes" to the opener and closes the dialog.
 */
package kd.eafc.store.formplugin.store;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.control.Label;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.eafc.common.util.StringUtil;

public class StoreBoxDialogFormPlugin extends AbstractFormPlugin {


    /**
     * Runs when the dialog opens in add-new status, so the grid is built from scratch each time.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Object billId = this.getView().getFormShowParameter().getCustomParam("billId");
        // Without a billId, or with one that matches no row, the dialog stays empty and shows only a tip.
        if(StringUtil.isEmpty(billId)){
            this.getView().showTipNotification(ResManager.loadKDString("数据有误", "StoreBoxDialogFormPlugin_0", "eafc-store"));
            return;
        }
        loadPage(billId);

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        // Only btnok returns "yes"; closing the dialog any other way returns nothing to the
        // opener.
        if("btnok".equals(e.getOperateKey())){
            this.getView().returnDataToParent("yes");
            this.getView().close();
        }

    }

    private void loadPage(Object billId) {
        QFilter qFilter=new QFilter("id","=",billId);
        String selectFields="eafc_file_code,eafc_file_sign";
        String entityType=(String)this.getView().getFormShowParameter().getCustomParam("entityType");
        String entityId= StringUtil.isNotEmpty(entityType)?entityType:"eafc_bill";
        // Only the file code and sign are fetched, and only the first matching row is used.
        DynamicObject[] bills=BusinessDataServiceHelper.load(entityId,selectFields,qFilter.toArray());
        if(bills.length==0){
            this.getView().showTipNotification(ResManager.loadKDString("数据有误", "StoreBoxDialogFormPlugin_0", "eafc-store"));
            return;
        }
        DynamicObject bill=bills[0];
        Label label= (Label)this.getView().getControl("fpy_labelap1");
        // The label joins code and sign with an underscore, for example code "A01" and sign "S"
        // give "A01_S".
        label.setText(bill.getString("eafc_file_code")+"_"+bill.getString("eafc_file_sign"));
        //分录
        QFilter relFilter=new QFilter("eafc_billid","=",billId);

        // Box links are found in eafc_bill_box by eafc_billid, the same id used for the header
        // record.
        DynamicObject[] relations = BusinessDataServiceHelper.load("eafc_bill_box", "eafc_box_num,eafc_box_name,eafc_box_serialno,eafc_shelf_location_obj",
                relFilter.toArray());
        buildEntry(relations);
    }

    private void buildEntry(DynamicObject[] billBoxData) {
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        // The field order given to the setter must match the argument order of each addRow call
        // below.
        TableValueSetter setter=new TableValueSetter();
        setter.addField("eafc_box_num");
        setter.addField("eafc_box_name");
        setter.addField("eafc_box_serialno");
        setter.addField("eafc_box_status");//是否上架
        for(DynamicObject billBox : billBoxData){
            long location=billBox.getLong("eafc_shelf_location_obj.id");
            String shelfStatus;
            // A shelf location id of 0 means no location is set, so the row is flagged "0"; any
            // other id flags it "1". For example, a box at location 5 gets "1".
            if(location!=0){
                shelfStatus="1";//已上架
            }else{
                shelfStatus="0";//未上架
            }
            setter.addRow(billBox.get("eafc_box_num"),billBox.get("eafc_box_name"),billBox.get("eafc_box_serialno"),shelfStatus);
        }

        // All rows are created in one batch call; an empty relation array adds no rows.
        model.batchCreateNewEntryRow("fpy_entryentity", setter);
    }
}
