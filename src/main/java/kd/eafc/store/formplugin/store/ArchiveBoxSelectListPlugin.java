/*
 * OK on this box list files the bills or vouchers handed to it into the one chosen box. It does so
 * by calling ArchiveBoxEditFormPlugin.putIntoBox with the view and the row's primary key. The list
 * closes only when that call reports success, so a refused put leaves the list open to choose
 * again.
 */
package kd.eafc.store.formplugin.store;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.list.plugin.AbstractListPlugin;

/**
 * List of the box form (eafc_voucher_box_edit) opened by the scan lists with method "specified":
 * OK (btnok) puts the passed bills or vouchers into the one box selected, then closes the list.
 */
public class ArchiveBoxSelectListPlugin extends AbstractListPlugin {

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        if (!"btnok".equals(evt.getItemKey())) {
            return;
        }
        ListSelectedRowCollection selectedRows = this.getSelectedRows();
        // An empty selection and a selection of several rows get the same tip, and nothing is put
        // anywhere.
        if (selectedRows.size() != 1) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择一个档案盒", "ArchiveBoxSelectListPlugin_0", "eafc-store"));
            return;
        }
        if (ArchiveBoxEditFormPlugin.putIntoBox(this.getView(), selectedRows.get(0).getPrimaryKeyValue())) {
            this.getView().close();
        }
    }
}
