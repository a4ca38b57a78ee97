package kd.mmc.prop.business.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;

// Helpers shared by the bills of process production orders.
public class PropBillHelper {

    private PropBillHelper() {
    }

    // Shows the rows' BOM field for a transaction type whose stockmaterials is A or B and the
    // programme field for D; with no type both are hidden.
    public static void versionVisiable(Object transactionType, IFormView view) {
        String stockMaterials = null;
        if (transactionType instanceof DynamicObject) {
            stockMaterials = ((DynamicObject) transactionType).getString("stockmaterials");
        }
        boolean bom = "A".equals(stockMaterials) || "B".equals(stockMaterials);
        boolean programme = "D".equals(stockMaterials);
        view.setVisible(bom, "bomid");
        view.setVisible(programme, "programme");
    }
}
