/*
 * Drives the side detail panel of the stockentry grid. When the user clicks a row, moves between
 * rows or runs an entry operation, the row's manftechentryid is copied into the header picker
 * manftechentryfield. That picker is enabled only for status A bills whose row is not a jump
 * level. Edits flow the other way in propertyChanged: picking a process, or typing a number into
 * oprno or oprnofield, looks up a prop_manftech_f7 record and writes its number, operation and
 * description to the selected row and to the header fields. F7 pickers on both fields are narrowed
 * to the processes of the current order entry and refused until order data is present, and
 * prop_xmftstock forms skip all of these lookups.
 */
package kd.mmc.prop.formplugin.mftstock;

import java.util.Arrays;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * kd.mmc.prop.formplugin.mftstock <br>
 * 侧边及右侧详情插件
 *
 */
public class MftStockPropFromPlugin extends AbstractFormPlugin implements RowClickEventListener, BeforeF7SelectListener {

    /** beforeF7Select 监听的控件集合 */
    private static final String[] beforeF7SelectControls = {"manftechentryid", "manftechentryfield"};
    /**
     * Fields toggled together by setControlState; only the header process picker is enabled or
     * disabled here, never the entry column.
     */
    private static final String[] enableF7s = {"manftechentryfield"};


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // 注册入开行点击事件
        EntryGrid entryGrid = (EntryGrid) this.getView().getControl("stockentry");
        // Row clicks are what move the detail panel to a new row; without this listener
        // entryRowClick never runs.
        entryGrid.addRowClickListener(this);

        // 注册 beforeF7Select 监听
        for(String control : beforeF7SelectControls) {
            BasedataEdit cont = (BasedataEdit)this.getView().getControl(control);
            // A key absent from the current form layout yields null and is skipped, so forms that
            // lack one of the pickers still load.
            if(Objects.isNull(cont)) {
                continue;
            }
            cont.addBeforeF7SelectListener(this);
        }
    }


    /**
     * 重写AbstractFormPlugin的afterBindData方法
     *
     * @param eve
     */
    @Override
    public void afterBindData(EventObject eve) {
        super.afterBindData(eve);

        // 初始化控件状态为不可编辑
        this.setControlState(Boolean.FALSE);
    }

    private void setControlState(Boolean flag) {
        // afterBindData and showEntryDetial both go through here, so the picker starts disabled
        // and is enabled only by a row selection that passes the status check.
        this.getView().setEnable(flag, enableF7s);
    }

    /**
     * 处理入库行点击事件
     */
    @Override
    public void entryRowClick(RowClickEvent evt) {
        EntryGrid entryGrid = (EntryGrid) evt.getSource();
        if (StringUtils.equals("stockentry", entryGrid.getKey())) {
            // The row comes from the first selected grid index, which is -1 when nothing is
            // selected.
            DynamicObject entryentity = this.getModel().getEntryRowEntity("stockentry", this.getSelectEntryRowIndex());
            // Called before the null checks below because showEntryDetial handles a null row
            // itself by disabling and clearing the picker.
            this.showEntryDetial(entryentity);
            if (entryentity == null) {
                return;
            }
            DynamicObject material = entryentity.getDynamicObject("materialid");
            if (material == null) {
                return;
            }
            Boolean enable = this.isUseAuxpty(material);
            // auxpropertyfield is enabled only when the material master has auxiliary properties
            // switched on; rows without a material return above and leave its state as it was.
            this.getView().setEnable(enable, new String[]{"auxpropertyfield"});
        }
    }

    /**
     * 显示详细
     */
    private void showEntryDetial() {
        EntryGrid entryGrid = (EntryGrid) this.getView().getControl("stockentry");
        int[] selectRows = entryGrid.getSelectRows();
        // With no selection this overload leaves the panel as it is, unlike the delete, new and
        // draw handlers, which clear it.
        if (selectRows == null || selectRows.length <= 0) {
            return;
        }

        DynamicObject entryentity = this.getModel().getEntryRowEntity("stockentry", selectRows[0]);
        this.showEntryDetial(entryentity);
    }

    /**
     * 显示详细
     *
     * @param entryentity 分录
     */
    private void showEntryDetial(DynamicObject entryentity) {
        // 设置插件中修改模型事件的取消标志
        this.getPageCache().put("isIgnoreChangeMftstock", "true");

        IDataModel model = this.getModel();
        // The page cache flag isIgnoreChangeMftstock is true for the duration of these writes and
        // is reset to false after them, so clearing the picker leaves the row as it is. Either a
        // null row or an empty grid selection greys out the picker and clears it.
        if (entryentity == null || getSelectEntryRowIndex() == -1) {
            // 选中 null 置灰
            this.setControlState(Boolean.FALSE);
            model.setValue("manftechentryfield", null);
        } else {
            // 选中其他行，判断可编辑
            if(StringUtils.equals(this.getModel().getValue("billstatus").toString(), "A")
                    && !isJumpLevel(entryentity)) {
                // Editable only while billstatus is A and the row is not a jump level; otherwise
                // the picker stays read only but still shows the row's value.
                this.setControlState(Boolean.TRUE);
            } else {
                this.setControlState(Boolean.FALSE);
            }
            model.setValue("manftechentryfield", entryentity.get("manftechentryid"));
        }
        // 重置标志
        this.getPageCache().put("isIgnoreChangeMftstock", "false");
    }

    public boolean isJumpLevel(DynamicObject stockEntry) {
        // A true isjumplevel keeps the detail picker read only for that row.
        return stockEntry.getBoolean("isjumplevel");
    }

    /**
     * 判断工单物料是否启用了辅助属性
     *
     * @param material 物料
     * @return Boolean
     */
    private Boolean isUseAuxpty(DynamicObject material) {
        // The key comes from the material's masterid reference, and the bd_material record is read
        // through the cache; only its isuseauxpty flag is used.
        Object pkValue = material.getDynamicObject("masterid").getPkValue();
        DynamicObject materialMaster = BusinessDataServiceHelper.loadSingleFromCache("bd_material",
                new QFilter[]{new QFilter("id", "=", pkValue)});
        if (materialMaster.getBoolean("isuseauxpty")) {
            return Boolean.TRUE;
        } else {
            return Boolean.FALSE;
        }
    }


    /**
     * 获取当前选中入库行索引
     *
     * @return int
     */
    private int getSelectEntryRowIndex() {
        // -1 is the no-selection value that callers test to clear the panel; with several rows
        // selected only the first index counts.
        int currentEntryIndex = -1;
        EntryGrid entryGrid = (EntryGrid) this.getView().getControl("stockentry");
        int[] selectRows = entryGrid.getSelectRows();
        if (selectRows != null && selectRows.length > 0) {
            currentEntryIndex = selectRows[0];
        }
        return currentEntryIndex;
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String name = beforeF7SelectEvent.getProperty().getName();
        // Routes by the field that opened the picker, because the entry column and the header
        // picker follow different filter rules.
        switch (name) {
            case "manftechentryid":
                this.manfentryIdBeforeF7(beforeF7SelectEvent);
                break;
            case "manftechentryfield":
                this.manftechentryfieldBeforeF7Select(beforeF7SelectEvent);
                break;
            default:
                break;
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // The handler runs once per ChangeData, all for the single property named by the event.
        ChangeData[] changeSet = e.getChangeSet();
        String propertyName = e.getProperty().getName();

        for (ChangeData changeData : changeSet) {
            switch (propertyName) {
                case "manftechentryfield":
                    this.manftechFieldChange(changeData);
                    break;
                case "oprnofield":
                    this.oprnoFieldChange(changeData);
                    break;
                case "oprno":
                    this.oprnoChange(changeData);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * 工序号处理
     *
     * @param changeData change data
     */
    private void oprnoChange(ChangeData changeData) {
        String entityName = this.getModel().getDataEntityType().getName();
        // prop_xmftstock forms skip the process lookup and keep the number as typed.
        if("prop_xmftstock".equals(entityName)) {
            return;
        }
        String newValue = (String) changeData.getNewValue();
        // An empty number falls back to 10; the lookup may still return a different process when
        // no record carries that number.
        DynamicObject manftech = this.findByOprnoAndProcessSeq(StringUtils.isNotEmpty(newValue)? newValue:"10");
        this.getModel().setValue("manftechentryfield", manftech);

        // The corrected number is written between beginInit and endInit, so these writes are made
        // in the model's init mode rather than as ordinary edits.
        this.getModel().beginInit();
        // Normalises the number to the matched process's own oprno: typing 15 on a route with only
        // 10 and 20 selects process 10 and writes 10. With no order entry or no processes it
        // becomes 10.
        String oprno = manftech != null ? manftech.getString("oprno") : "10";
        this.getModel().setValue("oprno", oprno);
        this.getModel().setValue("oprnofield", oprno);
        this.getModel().endInit();
    }

    /**
     * 工序号处理
     *
     * @param changeData change data
     */
    private void oprnoFieldChange(ChangeData changeData) {
        String entityName = this.getModel().getDataEntityType().getName();
        if("prop_xmftstock".equals(entityName)) {
            return;
        }
        String newValue = (String) changeData.getNewValue();
        DynamicObject manftech = this.findByOprnoAndProcessSeq(StringUtils.isNotEmpty(newValue)? newValue:"10");
        // Unlike oprnoChange, the typed text is left as entered and only the picker moves to the
        // matched or lowest-numbered process.
        this.getModel().setValue("manftechentryfield", manftech);
    }

    /**
     * 根据工序号和工序顺序获取工序
     *
     * @param oprno         oprno
     * @return DynamicObject
     */
    private DynamicObject findByOprnoAndProcessSeq(String oprno) {
        Object value = this.getModel().getValue("orderentryid");
        // Without an order entry there is no route to search, so the result is null and callers
        // fall back to number 10.
        if (Objects.isNull(value)) {
            return null;
        }
        // orderentryid may be a DynamicObject or a bare key; getPkValue reduces either form to the
        // key matched against entrymftentryseq.
        QFilter filter = new QFilter("entrymftentryseq", "=",this.getPkValue(value));
        DynamicObject[] manftechs = BusinessDataServiceHelper.load("prop_manftech_f7",
                "oprparent,oprno,oproperation,oprdescription", filter.toArray());
        DynamicObject targetTech = null;
        if (manftechs != null && manftechs.length > 0) {
            // An exact string match on oprno is tried first, and the first match in the loaded
            // order wins.
            Optional<DynamicObject> optionTech = Arrays.stream(manftechs).filter(k -> oprno.equals(k.getString("oprno"))).findFirst();
            targetTech = optionTech.orElse(null);

            if (targetTech == null) {
                // With no exact match the smallest oprno is taken; numbers compare as strings, so
                // 100 sorts before 20.
                Optional<DynamicObject> minOprnoObject = Arrays.stream(manftechs).min(Comparator.comparing(obj -> obj.getString("oprno")));
                targetTech = minOprnoObject.orElse(null);
            }
        }
        // Null when there is no order entry or the route has no processes.
        return targetTech;
    }

    /**
     * 工序字段变更
     */
    private void manftechFieldChange(ChangeData changeData) {
        String entityName = this.getModel().getDataEntityType().getName();
        if("prop_xmftstock".equals(entityName)) {
            return;
        }

        Set<Object> ids = new HashSet<>(16);
        // The picked process, or null when the picker was cleared.
        Object newValue = changeData.getNewValue();
        if (!Objects.isNull(newValue)) {
            ids.add(this.getPkValue(newValue));
        }
        Map<Object, DynamicObject> queryData = new HashMap<>();
        int rowIndex = this.getSelectEntryRowIndex();

        if (!ids.isEmpty()) {
            QFilter qFilter = new QFilter("id", "in", ids);
            // loadFromCache returns records keyed by primary key, which is why the lookup below
            // goes through getPkValue of the same value.
            queryData = BusinessDataServiceHelper.loadFromCache("prop_manftech_f7", qFilter.toArray());
        }
        // A cleared picker leaves the map empty, so the lookup gives null and the clearing branch
        // runs.
        DynamicObject manftech = queryData.get(this.getPkValue(newValue));

        // Without a selected row there is no entry to update, so the change stays on the header
        // only.
        if(rowIndex <= -1) {
            return;
        }
        // A picker cleared by showEntryDetial (the flag is true) leaves the row as it is and
        // clears only the header copies of procedure and description.
        if (Objects.isNull(newValue) && "true".equals(this.getPageCache().get("isIgnoreChangeMftstock"))) {
            this.getModel().setValue("workprocedurefield",null);
            this.getModel().setValue("operationdescfield",null);
            return;
        }
        // 设置映射关系
        this.getModel().setValue("manftechentryid", newValue,rowIndex);
        // A cleared or unknown process blanks the row's procedure and description and their header
        // copies, while oprno and oprnofield keep their values.
        if (Objects.isNull(manftech)) {
            this.getModel().setValue("workprocedureid", null,rowIndex);
            this.getModel().setValue("workprocedureid", null,rowIndex);
            this.getModel().setValue("operationdesc", null,rowIndex);
            this.getModel().setValue("workprocedurefield",null);
            this.getModel().setValue("operationdescfield",null);
        } else {
            // Entry fields take rowIndex and the header mirror fields do not, so each value is
            // written once to the selected row and once to the panel.
            this.getModel().setValue("oprno", manftech.get("oprno"),rowIndex);
            this.getModel().setValue("workprocedureid", manftech.get("oproperation"),rowIndex);
            this.getModel().setValue("operationdesc", manftech.get("oprdescription"),rowIndex);
            this.getModel().setValue("oprnofield", manftech.get("oprno"));
            this.getModel().setValue("workprocedurefield",manftech.get("oproperation"));
            this.getModel().setValue("operationdescfield",manftech.get("oprdescription"));
        }
    }

    /**
     * 设置工序下拉框过滤条件
     *
     * @param e beforeF7Select
     */
    private void manftechentryfieldBeforeF7Select(BeforeF7SelectEvent e) {
        IDataModel model = this.getModel();
        String entityName = this.getModel().getDataEntityType().getName();
        if("prop_xmftstock".equals(entityName)) {
            return;
        }
        // The row is the selected entry row, so the order check, the filter and the row number in
        // the message refer to the row the header picker edits.
        int row = this.getSelectEntryRowIndex();
        Object orderno = model.getValue("orderno", row);
        Object orderentryid = model.getValue("orderentryid", row);

        if (!Objects.isNull(orderentryid) && !Objects.isNull(orderno)) {
            DynamicObject orderentry = (DynamicObject) orderentryid;
            // Offers only the current order entry's processes that are not marked oprinvalid;
            // setFilter replaces any list filter set earlier.
            QFilter qFilter = new QFilter("entrymftentryseq", "=", orderentry.getPkValue());
            qFilter.and(new QFilter("oprinvalid", "=", Boolean.FALSE));
            ListShowParameter formShowParameter = (ListShowParameter)e.getFormShowParameter();
            formShowParameter.getListFilterParameter().setFilter(qFilter);
        } else {
            // row is zero-based, so row 0 is reported as row 1, and cancelling keeps the picker
            // from opening.
            this.getView().showTipNotification(
                    String.format(ResManager.loadKDString("第%1$d行分录，请先录入工单信息。",
                            "MftStockPropFromPlugin_0", "mmc-prop-formplugin",
                            new Object[0]),
                            row + 1));
            e.setCancel(true);
        }
    }

    /**
     * 设置工序下拉框过滤条件
     *
     * @param beforeF7SelectEvent beforeF7SelectEvent
     */
    private void manfentryIdBeforeF7(BeforeF7SelectEvent beforeF7SelectEvent) {

        String entityName = this.getModel().getDataEntityType().getName();
        if("prop_xmftstock".equals(entityName)) {
            return;
        }

        Object orderentryid = this.getModel().getValue("orderentryid");
        Object orderno = this.getModel().getValue("orderno");
        // Refused when either order value is empty, as the filter needs the order entry.
        if (Objects.isNull(orderentryid) || Objects.isNull(orderno)) {
            int row = beforeF7SelectEvent.getRow();
            this.getView().showTipNotification(
                    String.format(ResManager.loadKDString("第%1$d行分录，请先录入工单信息。",
                            "MftStockPropFromPlugin_0", "mmc-prop-formplugin",
                            new Object[0]),
                            row + 1));
            beforeF7SelectEvent.setCancel(true);
        } else {
            ListShowParameter formShowParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
            List<QFilter> qFilters = formShowParameter.getListFilterParameter().getQFilters();
            Object pkValue = this.getPkValue(orderentryid);
            QFilter qFilter = new QFilter("entrymftentryseq", "=", pkValue);
            // Appended to the picker's existing filters, so those still apply alongside the order
            // entry restriction.
            qFilters.add(qFilter);
        }
    }

    private Object getPkValue(Object orderentryid) {
        // Reference values come back as DynamicObject; anything else, including null or a bare
        // key, is returned unchanged.
        if (orderentryid instanceof DynamicObject) {
            orderentryid = ((DynamicObject)orderentryid).getPkValue();
        }
        return orderentryid;
    }


    /**
     * 处理按钮事件
     *
     * @param args args
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        String operateKey = args.getOperateKey();

        // Each of these operations can change the selected row or the bill status, so the detail
        // panel is rebuilt once the operation finishes.
        switch (operateKey) {
            case "deleteentry":
                this.deleteLineOp();
                break;
            case "newentry":
                this.newEntryOp();
                break;
            case "submit":
                this.submitOp();
                break;
            case "unsubmit":
            case "unaudit":
                this.unSubmitOrUnauditOp();
                break;
            case "draw":
                this.drawOp();
                break;
            case "previousentry":
            case "nextentry":
                // Row navigation uses the no-argument overload, which leaves the panel untouched
                // when nothing is selected.
                showEntryDetial();
                break;
            default:
                break;
        }
    }


    private void deleteLineOp() {
        EntryGrid entryGrid = (EntryGrid) this.getView().getControl("stockentry");
        // When no row is left selected after the delete, the panel is cleared and greyed instead
        // of showing a removed row.
        if (entryGrid.getSelectRows().length == 0) {
            this.showEntryDetial(null);
            return;
        }

        int rowIndex = entryGrid.getSelectRows()[0];
        DynamicObject entry = this.getModel().getEntryRowEntity("stockentry", rowIndex);
        this.showEntryDetial(entry);
    }

    /**
     * 各单据页面点击新建行按钮事件
     */
    private void newEntryOp() {
        EntryGrid entryGrid = (EntryGrid) this.getView().getControl("stockentry");
        if (entryGrid.getSelectRows().length == 0) {
            this.showEntryDetial(null);
            return;
        }

        int rowIndex = entryGrid.getSelectRows()[0];
        DynamicObject entry = this.getModel().getEntryRowEntity("stockentry", rowIndex);
        this.showEntryDetial(entry);
    }


    /**
     * 处理提交按钮事件
     */
    private void submitOp() {
        // Uses the model's current row index rather than the grid selection, so the panel reflects
        // the status set by the submit.
        int rowIndex = this.getModel().getEntryCurrentRowIndex("stockentry");
        DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("stockentry", rowIndex);
        this.showEntryDetial(entryRowEntity);
        String name = this.getModel().getDataEntityType().getName();
        if(!"prop_xmftstock".equals(name)) {
            // The bill is reloaded after submit on every form except prop_xmftstock.
            this.getView().invokeOperation("refresh");
        }
    }


    /**
     * 处理提反审核/反提交按钮事件
     */
    private void unSubmitOrUnauditOp() {
        int selectEntryRowIndex = this.getSelectEntryRowIndex();
        // After unsubmit or unaudit the status may be A again, which can re-enable the picker for
        // the selected row.
        DynamicObject entryentity = this.getModel().getEntryRowEntity("stockentry", selectEntryRowIndex);
        this.showEntryDetial(entryentity);
    }

    /**
     * 处理 draw 操作后的详情刷新
     */
    private void drawOp() {
        EntryGrid entryGrid = (EntryGrid) this.getView().getControl("stockentry");
        // Same handling as delete and new: an empty selection clears the panel, otherwise the
        // first selected row is shown.
        if (entryGrid.getSelectRows().length == 0) {
            this.showEntryDetial(null);
            return;
        }

        int rowIndex = entryGrid.getSelectRows()[0];
        DynamicObject entry = this.getModel().getEntryRowEntity("stockentry", rowIndex);
        this.showEntryDetial(entry);
    }
}
