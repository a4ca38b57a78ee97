// Replacement for the manufacturing-data module (kd.bd.mpdm): the business status of an order row.
package kd.bd.mpdm.common.mftorder.enums;

public enum ManuBillBizStatusEnum {
    NORMAL("A");

    private final String value;

    ManuBillBizStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
