// Stand-in for the host platform (kd.bos): the parameter of a push (conversion) from source rows;
// it travels as JSON (its getters give the JSON's fields).
package kd.bos.entity.botp.runtime;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.datamodel.ListSelectedRow;

public class ConvertOpParameter {
    private String sourceEntityNumber;
    private String pushType;
    private final List<ListSelectedRow> selectedRows = new ArrayList<>();

    public String getSourceEntityNumber() {
        return sourceEntityNumber;
    }

    public void setSourceEntityNumber(String sourceEntityNumber) {
        this.sourceEntityNumber = sourceEntityNumber;
    }

    public String getPushType() {
        return pushType;
    }

    public void setPushType(String pushType) {
        this.pushType = pushType;
    }

    public List<ListSelectedRow> getSelectedRows() {
        return selectedRows;
    }
}
