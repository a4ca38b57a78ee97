// Stand-in for the host platform (kd.bos): the id of a write-back target row (its bill's id).
package kd.bos.entity.botp.runtime;

public class BFRowId {
    private final Long billId;

    public BFRowId(Long billId) {
        this.billId = billId;
    }

    public Long getBillId() {
        return billId;
    }
}
