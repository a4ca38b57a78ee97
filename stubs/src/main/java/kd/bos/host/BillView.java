// Stand-in for the host platform (kd.bos): the view of an open bill form.
package kd.bos.host;

import kd.bos.bill.IBillView;
import kd.bos.form.FormShowParameter;

public class BillView extends HostView implements IBillView {
    public BillView(String entityId, FormShowParameter showParameter) {
        super(entityId, showParameter);
    }
}
