// Stand-in of the kd.bos platform: the view of a bill page: a new bill, or the stored bill of the pk it
// was opened with.
package kd.bos.mvc.bill;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.mvc.form.FormView;
import standin.Meta;
import standin.Store;

public class BillView extends FormView {
    public BillView(BillShowParameter parameter, FormView parent) {
        super(parameter, parent, Meta.get(parameter.getFormId()), Meta.get(parameter.getFormId()).plugins());
    }

    @Override
    protected boolean loadData() {
        Object pk = ((BillShowParameter) parameter).getPkId();
        if (pk == null) {
            return super.loadData();
        }
        DynamicObject stored = Store.loadSingle(entityId, pk);
        if (stored == null) {
            throw new KDBizException("No " + entityId + " record with pk " + pk);
        }
        model.setDataEntity(stored);
        return false;
    }
}
