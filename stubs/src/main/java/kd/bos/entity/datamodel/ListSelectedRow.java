// Stand-in for the host platform (kd.bos): a row of a list: bill pk, entry pk, bill number, main org.
package kd.bos.entity.datamodel;

public class ListSelectedRow {
    private final Object primaryKeyValue;
    private final Object entryPrimaryKeyValue;
    private final String billNo;
    private final long mainOrgId;

    public ListSelectedRow(Object primaryKeyValue, Object entryPrimaryKeyValue, String billNo, long mainOrgId) {
        this.primaryKeyValue = primaryKeyValue;
        this.entryPrimaryKeyValue = entryPrimaryKeyValue;
        this.billNo = billNo;
        this.mainOrgId = mainOrgId;
    }

    public Object getPrimaryKeyValue() {
        return primaryKeyValue;
    }

    public Object getEntryPrimaryKeyValue() {
        return entryPrimaryKeyValue;
    }

    public String getBillNo() {
        return billNo;
    }

    public long getMainOrgId() {
        return mainOrgId;
    }
}
