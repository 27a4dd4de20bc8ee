/*
 * Supplies the customData print data source with a single row holding the box id as text. The id
 * is copied from the id field of the main data source's row; requests for any other data source
 * add nothing.
 */
package kd.eafc.store.formplugin;

import java.util.List;

import kd.bos.print.core.data.DataRowSet;
import kd.bos.print.core.data.field.Field;
import kd.bos.print.core.data.field.TextField;
import kd.bos.print.core.plugin.AbstractPrintPlugin;
import kd.bos.print.core.plugin.event.CustomDataLoadEvent;

/**
 * 会计档案-盒子 套打个性化
 *
 */
public class BoxCoverPrintPlugin extends AbstractPrintPlugin {

	private final static String MAIN_DS = "eafc_voucher_soft_box";
	private final static String CUSTOM_DS = "customData";

	@Override
	public void loadCustomData(CustomDataLoadEvent evt) {
		List<DataRowSet> customDataRows = evt.getCustomDataRows();
		if (CUSTOM_DS.equals(evt.getDataSource().getDsName())) {
			// The id is taken from the main data visitor's current row, not from the custom data
			// source.
			DataRowSet mainRowSet = getMainDataVisitor().getDataRowSet();
			Field boxId =  mainRowSet.getField("id");
			DataRowSet dataRowSet = new DataRowSet();
			dataRowSet.put("eafc_box_id",new TextField(boxId.getValue().toString()));
			customDataRows.add(dataRowSet);
		 }
	}
}
