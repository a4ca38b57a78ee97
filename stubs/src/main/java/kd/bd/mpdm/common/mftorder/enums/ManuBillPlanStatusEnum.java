// Replacement for the manufacturing-data module (kd.bd.mpdm): the plan status of an order row.
package kd.bd.mpdm.common.mftorder.enums;

public enum ManuBillPlanStatusEnum {
    PLANSURE("B"),
    TRANSMIT("C");

    private final String value;

    ManuBillPlanStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
