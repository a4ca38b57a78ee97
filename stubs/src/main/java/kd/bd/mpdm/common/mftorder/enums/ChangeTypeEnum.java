// Replacement for the manufacturing-data module (kd.bd.mpdm): a change type of an order-change row.
package kd.bd.mpdm.common.mftorder.enums;

public enum ChangeTypeEnum {
    MODIFY("B"),
    CANCEL("C");

    private final String value;

    ChangeTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
