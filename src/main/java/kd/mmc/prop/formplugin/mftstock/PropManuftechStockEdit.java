/*
 * Keeps three header fields, oprnofield, workprocedurefield and operationdescfield, in step with
 * the selected stockentry row in both directions. Row clicks and previous/next navigation copy the
 * row's oprno, workprocedureid and operationdesc into the header, enabling editing only for status
 * A bills whose row is not a jump level. Header edits are written back to the same row through
 * manuFieldMaps. The page cache flag isIgnoreChangeListener is true while either direction writes,
 * so those writes are not handled again as user edits.
 */
package kd.mmc.prop.formplugin.mftstock;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bd.mpdm.common.mftorder.utils.StockCulUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;

public class PropManuftechStockEdit extends AbstractFormPlugin implements RowClickEventListener {

    /**
     *  key,field存放映射关系
     */
    protected static final Map<String, String> manuFieldMaps = new HashMap<>();

    static {
        // Header field to entry column; properties not listed here are never copied to the row.
        manuFieldMaps.put("oprnofield", "oprno");
        manuFieldMaps.put("workprocedurefield", "workprocedureid");
        manuFieldMaps.put("operationdescfield", "operationdesc");
    }

    /**
     * 注册事件，包括入库行点击事件
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 注册入开行点击事件
        EntryGrid entryGrid = this.getView().getControl("stockentry");
        entryGrid.addRowClickListener(this);
    }

    /**
     * 显示详细
     *
     * @param entryentity 分录实体
     */
    private void showEntryDetial(DynamicObject entryentity) {
        // Set before the header writes below so propertyChanged returns at once instead of copying
        // them back to the row.
        this.getPageCache().put("isIgnoreChangeListener", "true");
        IDataModel model = this.getModel();
        if (entryentity == null || getSelectEntryRowIndex() == -1) {
            // 选中 null 置灰
            model.setValue("workprocedurefield",null);
            model.setValue("operationdescfield",null);
            model.setValue("oprnofield",null);
            // With no row, all three header fields are cleared and the editable ones made read
            // only.
            this.setControlState(false);
        } else {
            // 选中其他行，判断可编辑
            if(StringUtils.equals(this.getModel().getValue("billstatus").toString(), "A")
                    && !isJumpLevel(entryentity)) {
                // Editable only for status A and a row that is not a jump level; otherwise the
                // fields show the row's values read only.
                this.setControlState(true);
            } else {
                this.setControlState(false);
            }
            model.setValue("workprocedurefield",entryentity.get("workprocedureid"));
            model.setValue("oprnofield",entryentity.get("oprno"));
            model.setValue("operationdescfield",entryentity.get("operationdesc"));
        }
        // Reset so later user edits are handled again.
        this.getPageCache().put("isIgnoreChangeListener", "false");
    }

    /**
     * 获取当前选中入库行索引
     *
     * @return int
     */
    public int getSelectEntryRowIndex() {
        int currentEntryIndex = -1;
        EntryGrid entryGrid = this.getView().getControl("stockentry");
        int[] selectRows = entryGrid.getSelectRows();
        if (selectRows != null && selectRows.length > 0) {
            currentEntryIndex = selectRows[0];
        }
        return currentEntryIndex;
    }

    /**
     * 设置字段可用/不可用
     *
     * @param flag flag
     */

    private void setControlState(boolean flag) {
        // operationdescfield is not toggled here and keeps whatever state the form gives it.
        this.getView().setEnable(flag, "workprocedurefield", "oprnofield");
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        EntryGrid entryGrid = this.getView().getControl("stockentry");
        int[] selectRows = entryGrid.getSelectRows();

        switch (e.getOperateKey()) {
            case "previousentry":
            case "nextentry":
                // With nothing selected after navigation the header fields keep their previous
                // values.
                if (selectRows != null && selectRows.length > 0) {
                    DynamicObject entry = this.getModel().getEntryRowEntity("stockentry", selectRows[0]);
                    this.showEntryDetial(entry);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        EntryGrid entryGrid = (EntryGrid) evt.getSource();
        if (StringUtils.equals("stockentry", entryGrid.getKey())) {
            DynamicObject entryentity = this.getModel().getEntryRowEntity("stockentry", this.getSelectEntryRowIndex());
            this.showEntryDetial(entryentity);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {


        String key = e.getProperty().getName();
        // Returns for writes made by showEntryDetial or by this method itself, which both run
        // while the flag is true.
        if ("true".equals(this.getPageCache().get("isIgnoreChangeListener"))) {
            return;
        }
        // 设置忽略标志，避免本方法内的赋值再次触发
        this.getPageCache().put("isIgnoreChangeListener", "true");
        int currentIndex = this.getSelectEntryRowIndex();
        // Only the first change in the set is processed; its row index is -1 for a header field.
        Object newValue = e.getChangeSet()[0].getNewValue();
        Object oldValue = e.getChangeSet()[0].getOldValue();
        int changeIndex = e.getChangeSet()[0].getRowIndex();
        Object val = newValue;
        int currentSelectIndex = this.getSelectEntryRowIndex();
        if (currentSelectIndex > -1) {
            this.setEntryDownFieldValue(key, newValue, currentSelectIndex);
        } else {
            this.showEntryDetial(null);
            // No selection and a header change: the panel has just been cleared, so the flag is
            // reset and nothing else is done.
            if (changeIndex == -1) {
                this.getPageCache().put("isIgnoreChangeListener", "false");
                return;
            }
        }
        // A number rejected by StockCulUtils.isInteger is replaced: old 20 and new abc gives 20,
        // and when the old value is rejected too the number becomes 10. The replacement is written
        // to the header and the selected row while the flag is true, so any propertyChanged it
        // raises stops at the flag check.
        if ("oprnofield".equals(key) && !StockCulUtils.isInteger(newValue)) {
            if (StockCulUtils.isInteger(oldValue)) {
                val = oldValue;
            } else if ("oprnofield".equals(key)) {
                val = "10";
            }
            if (val != newValue) {
                this.getModel().setValue(key, val);
                this.setEntryDownFieldValue(key, val, currentSelectIndex);
            }
        }
        // After a process number edit on a selected row, procedure data is dropped when no process
        // is linked.
        if (currentIndex > -1) {
            // 工序号变动后，未关联工序时清空工序和工序描述
            switch (key) {
                case "oprnofield":
                    this.clearManuftechInfo(currentIndex);
                    break;
                default:
                    break;
            }
        }
        // Reached on every path except the early return above, which resets the flag itself.
        this.getPageCache().put("isIgnoreChangeListener", "false");
    }

    /**
     * 设置下级字段赋值
     *
     * @param key             key
     * @param newValue        newValue
     * @param currentSelectIndex currentSelectIndex
     */
    private void setEntryDownFieldValue(String key, Object newValue, int currentSelectIndex) {
        String entryFieldName = manuFieldMaps.get(key);
        // Writes only for a mapped key and a real row index; -1 or an unmapped key does nothing.
        if(StringUtils.isNotEmpty(entryFieldName) && currentSelectIndex >= 0) {
            this.getModel().setValue(entryFieldName,newValue,currentSelectIndex);
        }
    }

    /**
     * 清空工序信息
     *
     * @param currentIndex currentIndex
     */
    private void clearManuftechInfo(int currentIndex) {

        // Checks the header manftechentryid: when no process is linked, the header copies and the
        // row's workprocedureid and operationdesc are cleared, otherwise all are kept.
        if(this.getModel().getValue("manftechentryid") == null) {
            this.getModel().setValue("workprocedurefield",null);
            this.getModel().setValue("operationdescfield",null);
            this.getModel().setValue("workprocedureid",null,currentIndex);
            this.getModel().setValue("operationdesc",null,currentIndex);
        }
    }

    public boolean isJumpLevel(DynamicObject stockEntry) {
        return stockEntry.getBoolean("isjumplevel");
    }

}
