package kd.mmc.prop.business.helper;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.formula.platform.engine.FormulaEngine;

// Activity formulas of the production report bill.
public class PropMftOrderReportHelper {

    private static final String FORMULA_FIELD = "actstandardformula";

    private PropMftOrderReportHelper() {
    }

    // Runs the activity row's formula (its own standard formula, else the activity's) with the
    // row's bill as the variable named by the bill's entity id, narrowed to this row and the
    // summary row above it. 0 without a formula; a failing formula throws.
    public static BigDecimal runFormula(DynamicObject activityRow, DynamicObject activity) throws Exception {
        String formula = formulaOf(activityRow);
        if (formula == null && activity != null) {
            formula = formulaOf(activity);
        }
        if (formula == null) {
            return BigDecimal.ZERO;
        }
        // Copies of the row and of each parent, every entry on the way narrowed to the one row
        // that leads to the activity row; the top copy is the bill.
        DynamicObject node = activityRow;
        DynamicObject nodeCopy = activityRow.copy(false);
        while (node.getParent() instanceof DynamicObject) {
            DynamicObject parent = (DynamicObject) node.getParent();
            DynamicObject parentCopy = parent.copy(false);
            DynamicObjectCollection rows = parentCopy.getDynamicObjectCollection(node.getDataEntityType().getName());
            rows.clear();
            rows.add(nodeCopy);
            nodeCopy.setParent(parentCopy);
            node = parent;
            nodeCopy = parentCopy;
        }
        Map<String, Object> variables = new HashMap<>();
        variables.put(node.getDataEntityType().getName(), nodeCopy);
        Object result = FormulaEngine.runFormula(formula, variables);
        if (result == null) {
            return BigDecimal.ZERO;
        }
        return result instanceof BigDecimal ? (BigDecimal) result : new BigDecimal(result.toString().trim());
    }

    // The formula text of the object's standard formula, or null when blank.
    private static String formulaOf(DynamicObject obj) {
        Object value = obj.containsProperty(FORMULA_FIELD) ? obj.get(FORMULA_FIELD) : null;
        String text = value instanceof DynamicObject ? ((DynamicObject) value).getString("formula")
            : (value == null ? null : value.toString());
        return text == null || text.trim().isEmpty() ? null : text;
    }
}
