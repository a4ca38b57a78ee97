// Replacement for the manufacturing-data module (kd.bd.mpdm): the custom formula functions object
// registered with the formula engine (the project's formulas call none of its own).
package kd.bd.mpdm.common.manuftech.utils;

public class SFCCustFormulaFuntions {
}
