/*
 * Keeps a summary entry grid ("sumentry") and a block of header detail fields in step, recomputes
 * activity actual quantities on "subentryentity" rows from each activity's formula, fills actual
 * times from the production order's plan times when activity rows are added, and narrows several
 * F7 lookup lists by the bill's organization. Binding, clicking a summary row, or previous/next
 * copies the selected summary row into the detail fields through showEntryDetial. Edits go the
 * other way through propertyChanged, which writes mapped detail fields back into the selected
 * summary row and then runs the sub-entry recalculations. The isIgnoreChangeListener flag and the
 * page cache key "isIgnoreSubentryentityChangeListener" together decide which change events get
 * handled.
 */
package kd.mmc.prop.formplugin.report;

import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.business.productdept.ProductDeptQueryHelper;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.mmc.prop.business.helper.PropMftOrderReportHelper;

public class PropReportMftOrderBillEdit extends AbstractFormPlugin
        implements RowClickEventListener, BeforeF7SelectListener {
    // Set while detail fields are filled from the summary entry, so the next change event is skipped
    private Boolean isIgnoreChangeListener = Boolean.FALSE;
    // Detail field key -> summary entry field key
    private static final Map<String, String> fieldMaps = new HashMap();

    static {
        // Only these five detail fields are written back; detail fields filled elsewhere, such as
        // entrypushdownwareqty or the base-quantity fields, have no entry here and are never
        // copied back to the summary row.
        fieldMaps.put("entrybegintime", "begintime");
        fieldMaps.put("entryendtime", "endtime");
        fieldMaps.put("entryqualifywareqty", "qualifywareqty");
        fieldMaps.put("entryunqualifywareqty", "unqualifywareqty");
        fieldMaps.put("entryscrappedwareqty", "scrappedwareqty");
    }

    /**
     * Returns null for any key not in fieldMaps, which propertyChanged treats as "no summary field
     * to update".
     */
    public static String getFieldName(String key) {
        return fieldMaps.get(key);
    }

    public void initialize() {
        super.initialize();
    }

    /**
     * Each control is null-checked, so a form layout without one of these controls still opens.
     * Clicks on both grids are routed to entryRowClick, and the four lookup fields are routed to
     * beforeF7Select.
     */
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addItemClickListeners(new String[]{"advcontoolbarap"});
        EntryGrid entryGrid = (EntryGrid)this.getView().getControl("sumentry");
        if (entryGrid != null) {
            entryGrid.addRowClickListener(this);
        }

        EntryGrid entryActGrid = (EntryGrid)this.getView().getControl("subentryentity");
        if (entryActGrid != null) {
            entryActGrid.addRowClickListener(this);
        }

        BasedataEdit repactivity = (BasedataEdit)this.getView().getControl("repactivity");
        if (repactivity != null) {
            repactivity.addBeforeF7SelectListener(this);
        }

        BasedataEdit represources = (BasedataEdit)this.getView().getControl("represources");
        if (represources != null) {
            represources.addBeforeF7SelectListener(this);
        }

        BasedataEdit userno = (BasedataEdit)this.getView().getControl("userno");
        if (userno != null) {
            userno.addBeforeF7SelectListener(this);
        }

        BasedataEdit producedept = (BasedataEdit)this.getView().getControl("producedept");
        if (producedept != null) {
            producedept.addBeforeF7SelectListener(this);
        }

    }

    public void propertyChanged(PropertyChangedArgs e) {
        // The first change event that arrives while the flag is set only clears it and returns.
        // Any later event during the same fill is processed normally.
        if (this.isIgnoreChangeListener) {
            this.isIgnoreChangeListener = Boolean.FALSE;
        } else {
            // Only the first entry of the change set is read, so a batch change to several rows is
            // handled as if only its first row changed.
            Object newObj = e.getChangeSet()[0].getNewValue();
            String propertyName = e.getProperty().getName();
            int currentIndex = this.getSelectEntryRowIndex();
            ChangeData changeData = e.getChangeSet()[0];
            // With a summary row selected, the base-quantity detail fields are refreshed from that
            // row. Then, for example, an edit of "entryendtime" is written to "endtime" on that
            // row.
            if (currentIndex > -1) {
                DynamicObject dataEntity = this.getModel().getEntryRowEntity("sumentry", currentIndex);
                this.entryToOther(dataEntity);
                String entryFieldName = getFieldName(propertyName);
                if (StringUtils.isNotEmpty(entryFieldName) && currentIndex >= 0) {
                    this.getModel().setValue(entryFieldName, newObj, currentIndex);
                }
            }

            this.copyEntryToDetail(propertyName, newObj);
            // The sub-entry handlers run only when the cache key is absent or holds the text
            // "false"; any other cached value turns them off.
            if (null == this.getPageCache().get("isIgnoreSubentryentityChangeListener") || StringUtils.equals("false", this.getPageCache().get("isIgnoreSubentryentityChangeListener"))) {
                if ("repactivity".equals(propertyName)) {
                    this.propChangeRepactivity(changeData);
                }

                if ("repbaseqty".equals(propertyName)) {
                    this.propChangeRepbaseqty(changeData);
                }

                if ("actstandardformula".equals(propertyName)) {
                    this.propChangeRepActStandardformula(changeData);
                }

                // These are the quantities an activity formula may read, so a change to any of
                // them recomputes the actual quantity of every activity row, not just one.
                Set<String> qtyFields = Sets.newHashSet(new String[]{"completqty", "qualifyqty", "concesionqty", "workwasteqty", "scrapqty", "scrappedqty", "repairqty", "reworkqty"});
                if (qtyFields.contains(propertyName)) {
                    this.propChangeCalRepActualQty();
                }
            }

        }
    }

    private void propChangeCalRepActualQty() {
        DynamicObjectCollection subentryentitys = this.getModel().getEntryEntity("subentryentity");
        if (subentryentitys != null) {
            Iterator iterator = subentryentitys.iterator();

            while(iterator.hasNext()) {
                DynamicObject subentryentity = (DynamicObject)iterator.next();
                BigDecimal repactualqty = this.calRepactualqty(subentryentity);
                // seq is 1-based, so subtracting 1 gives the 0-based row index that setValue
                // expects.
                this.getModel().setValue("repactualqty", repactualqty, subentryentity.getInt("seq") - 1);
            }
        }

    }

    /**
     * Writes the chosen activity back to the same row, then copies that activity's baseqty into
     * repbaseqty. When the activity is cleared, repbaseqty keeps its old value, and
     * calRepactualqty returns 0 because the row has no activity.
     */
    private void propChangeRepactivity(ChangeData changeData) {
        int rowIndex = changeData.getRowIndex();
        Object newValue = changeData.getNewValue();
        DynamicObject repactivity = (DynamicObject)newValue;
        this.getModel().setValue("repactivity", repactivity, rowIndex);
        if (null != repactivity) {
            // Only the baseqty property is requested from the cached activity, which is all this
            // branch reads.
            repactivity = BusinessDataServiceHelper.loadSingleFromCache(repactivity.getPkValue(), "mpdm_processactivity", "baseqty");
            BigDecimal repbaseqty = repactivity.getBigDecimal("baseqty");
            this.getModel().setValue("repbaseqty", repbaseqty, rowIndex);
        }

        DynamicObject subentryentity = this.getModel().getEntryRowEntity("subentryentity", rowIndex);
        BigDecimal repactualqty = this.calRepactualqty(subentryentity);
        this.getModel().setValue("repactualqty", repactualqty, rowIndex);
    }

    /**
     * Stores the new base quantity on its row before recomputing, so the formula run by
     * calRepactualqty sees the updated value.
     */
    private void propChangeRepbaseqty(ChangeData changeData) {
        int rowIndex = changeData.getRowIndex();
        Object newValue = changeData.getNewValue();
        BigDecimal repbaseqty = (BigDecimal)newValue;
        this.getModel().setValue("repbaseqty", repbaseqty, rowIndex);
        DynamicObject subentryentity = this.getModel().getEntryRowEntity("subentryentity", rowIndex);
        BigDecimal repactualqty = this.calRepactualqty(subentryentity);
        this.getModel().setValue("repactualqty", repactualqty, rowIndex);
    }

    /**
     * Same pattern as the base quantity: store the new formula value on the row, then recompute
     * that row's actual quantity.
     */
    private void propChangeRepActStandardformula(ChangeData changeData) {
        int rowIndex = changeData.getRowIndex();
        this.getModel().setValue("actstandardformula", changeData.getNewValue(), rowIndex);
        DynamicObject subentryentity = this.getModel().getEntryRowEntity("subentryentity", rowIndex);
        BigDecimal repactualqty = this.calRepactualqty(subentryentity);
        this.getModel().setValue("repactualqty", repactualqty, rowIndex);
    }

    /**
     * Only "concesionbsqty" is mirrored into "entryconcesionbsqty". Every other property name
     * falls through and does nothing.
     */
    private void copyEntryToDetail(String field, Object newObj) {
        switch(field) {
            case "concesionbsqty":
                this.getModel().setValue("entryconcesionbsqty", newObj);
                return;
            default:
        }
    }

    /**
     * Takes the first of the selected rows, so with rows 2 and 5 selected it returns 2. It returns
     * -1 when nothing is selected.
     */
    public int getSelectEntryRowIndex() {
        int currentEntryIndex = -1;
        EntryGrid entryGrid = (EntryGrid)this.getView().getControl("sumentry");
        int[] selectRows = entryGrid.getSelectRows();
        if (selectRows != null && selectRows.length > 0) {
            currentEntryIndex = selectRows[0];
        }

        return currentEntryIndex;
    }

    /**
     * Row clicks from "subentryentity" reach this method too, but only clicks on "sumentry"
     * refresh the detail fields.
     */
    public void entryRowClick(RowClickEvent evt) {
        EntryGrid entryGrid = (EntryGrid)evt.getSource();
        if (StringUtils.equals("sumentry", entryGrid.getKey())) {
            DynamicObject entryentity = this.getModel().getEntryRowEntity("sumentry", evt.getRow());
            this.showEntryDetial(entryentity);
        }

    }

    /**
     * The flag is cleared at the end even when entryentity is null, so a missing row cannot leave
     * later change events suppressed.
     */
    private void showEntryDetial(DynamicObject entryentity) {
        this.isIgnoreChangeListener = Boolean.TRUE;
        if (entryentity != null) {
            IDataModel model = this.getModel();
            // These three fields are set only here, on selection, and not by entryToOther during
            // property changes.
            model.setValue("entryqualifywareqty", entryentity.get("qualifywareqty"));
            model.setValue("entryscrappedwareqty", entryentity.get("scrappedwareqty"));
            model.setValue("entrypushdownwareqty", entryentity.get("pushdownwareqty"));
            this.entryToOther(entryentity);
        }

        this.isIgnoreChangeListener = Boolean.FALSE;
    }

    /**
     * Copies the summary row's base unit and base quantities into the read-side detail fields. It
     * is called both when a row is shown and after every edit while a row is selected.
     */
    private void entryToOther(DynamicObject entryentity) {
        IDataModel model = this.getModel();
        model.setValue("entrybaseunit", entryentity.get("baseunit"));
        model.setValue("entrycplbsqty", entryentity.get("completbsqty"));
        model.setValue("entryqualifybsqty", entryentity.get("qualifybsqty"));
        model.setValue("entrywstbsqty", entryentity.get("workwastebsqty"));
        model.setValue("entryscrapbsqty", entryentity.get("scrapbsqty"));
        model.setValue("entrysrpbsqty", entryentity.get("scrappedbsqty"));
        model.setValue("entryconcesionbsqty", entryentity.get("concesionbsqty"));
    }

    public void beforeDoOperation(BeforeDoOperationEventArgs evt) {
        super.beforeDoOperation(evt);
    }

    public void afterDoOperation(AfterDoOperationEventArgs e) {
        String key = e.getOperateKey();
        // Previous and next are matched ignoring case and refresh the detail fields from the newly
        // selected summary row. The two activity-insert operations are matched with case.
        if (!StringUtils.equalsIgnoreCase("previousentry", key) && !StringUtils.equalsIgnoreCase(key, "nextentry")) {
            if (StringUtils.equals("newentryact", key) || StringUtils.equals("insertentryact", key)) {
                EntryGrid entryGrid = (EntryGrid)this.getView().getControl("sumentry");
                EntryGrid entryActGrid = (EntryGrid)this.getView().getControl("subentryentity");
                // Without a selected summary row there is no order entry to look up, so a new
                // activity row keeps empty actual times.
                if (entryGrid.getSelectRows().length == 0) {
                    return;
                }

                int rowIndex = entryGrid.getSelectRows()[0];
                // The selected activity row is taken to be the row that was just added or
                // inserted, and it receives the plan times.
                int rowIndexAct = entryActGrid.getSelectRows()[0];
                DynamicObject entrySum = this.getModel().getEntryRowEntity("sumentry", rowIndex);
                // mftentryid links the summary row to a tree entry of the production order
                // ("prop_mftorder"). Its plan begin and end times are read through the query
                // below.
                Long mftentryid = entrySum.getLong("mftentryid");
                String selectPro = "treeentryentity.processroute,treeentryentity.id,treeentryentity.planbegintime,treeentryentity.planendtime,treeentryentity.routereplace";
                QFilter qf = new QFilter("treeentryentity.id", "=", mftentryid);
                Date planbegintime = null;
                Date planendtime = null;
                DataSet mftOrderEntryDataSets = QueryServiceHelper.queryDataSet("mmc-POMReportMftOrderBillEdit", "prop_mftorder", selectPro, qf.toArray(), null);
                Throwable primaryException = null;

                try {
                    // If several rows match, the last row read wins. If none match, both dates
                    // stay null.
                    while(mftOrderEntryDataSets.hasNext()) {
                        Row mftOrderEntryRow = mftOrderEntryDataSets.next();
                        planbegintime = mftOrderEntryRow.getDate("treeentryentity.planbegintime");
                        planendtime = mftOrderEntryRow.getDate("treeentryentity.planendtime");
                    }
                } catch (Throwable queryException) {
                    primaryException = queryException;
                    throw queryException;
                } finally {
                    if (mftOrderEntryDataSets != null) {
                        if (primaryException != null) {
                            try {
                                mftOrderEntryDataSets.close();
                            } catch (Throwable closeException) {
                                primaryException.addSuppressed(closeException);
                            }
                        } else {
                            mftOrderEntryDataSets.close();
                        }
                    }

                }

                // Both plan dates must be present; otherwise neither actual time is filled, so a
                // row never gets only a begin time or only a finish time.
                if (null == planbegintime || null == planendtime) {
                    return;
                }

                this.getModel().setValue("repactualbegintime", planbegintime, rowIndexAct);
                this.getModel().setValue("repactualfinishtime", planendtime, rowIndexAct);
            }
        } else {
            DynamicObject entryentity = this.getModel().getEntryRowEntity("sumentry", this.getSelectEntryRowIndex());
            this.showEntryDetial(entryentity);
        }

    }

    /**
     * Starts at 0 and changes only when the row has an activity with a primary key. The full
     * activity is then loaded from cache and its formula is evaluated by
     * PropMftOrderReportHelper.runFormula against this row.
     */
    private BigDecimal calRepactualqty(DynamicObject subentryentity) {
        BigDecimal repactualqty = new BigDecimal(0);
        DynamicObject processactivity = subentryentity.getDynamicObject("repactivity");
        if (null != processactivity) {
            Object processactivityPk = processactivity.getPkValue();
            if (null != processactivityPk) {
                processactivity = BusinessDataServiceHelper.loadSingleFromCache(processactivityPk, "mpdm_processactivity");
                int seq = subentryentity.getInt("seq");

                try {
                    repactualqty = PropMftOrderReportHelper.runFormula(subentryentity, processactivity);
                } catch (Exception formulaException) {
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("活动第%1$s行活动公式执行失败,请检查公式语法是否正确。", "PropReportMftOrderBillEdit_0", "mmc-prop-formplugin", new Object[0]), seq));
                }
            }
        }

        return repactualqty;
    }

    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        EntryGrid entryGrid = (EntryGrid)this.getView().getControl("sumentry");
        int rowcount = this.getModel().getEntryRowCount("sumentry");
        // With at least one summary row, the bill type is locked and the first row is selected and
        // shown, so the detail fields never start empty. With no rows, the bill type stays
        // editable.
        if (entryGrid != null && rowcount > 0) {
            this.getView().setEnable(Boolean.valueOf(false), new String[]{"docbilltype"});
            entryGrid.selectRows(0, true);
            DynamicObject entryentity = this.getModel().getEntryRowEntity("sumentry", 0);
            this.showEntryDetial(entryentity);
        } else {
            this.getView().setEnable(Boolean.valueOf(true), new String[]{"docbilltype"});
        }

    }

    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        String billStatus = (String)this.getModel().getValue("billstatus");
        // Only bills in status "A" ask about unsaved changes on close; bills in any other status
        // close without the data-change check.
        if (StringUtils.equals(billStatus, "A")) {
            e.setCheckDataChange(true);
        } else {
            e.setCheckDataChange(false);
        }

    }

    /**
     * Dispatches by the key of the lookup control. "userno" is registered for this event but has
     * no branch here, so its list opens without extra filtering.
     */
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        Control con = (Control)evt.getSource();
        String source = con.getKey();
        if ("represources".equals(source)) {
            this.filterRepresources(evt);
        }

        if ("repactivity".equals(source)) {
            this.filterRepactivity(evt);
        }

        if ("producedept".equals(source)) {
            Set<Long> idSet = this.queryProducedeptList();
            ListShowParameter listShowParameter = (ListShowParameter)evt.getFormShowParameter();
            // When the organization has no production departments, no id filter is added and the
            // department list is not narrowed.
            if (!idSet.isEmpty()) {
                listShowParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", idSet));
            }

            listShowParameter.setCustomParam("isIncludeAllSub", Boolean.TRUE);
            listShowParameter.setMultiSelect(false);
        }

    }

    private Set<Long> queryProducedeptList() {
        DynamicObject org = (DynamicObject)this.getModel().getValue("org");
        // Defaults to 0 when the bill has no organization, and that id is then passed to
        // ProductDeptQueryHelper.
        Long orgId = 0L;
        if (null != org) {
            orgId = (Long)org.getPkValue();
        }

        return ProductDeptQueryHelper.getProductDeptIds(orgId);
    }

    /**
     * Limits the activity lookup to single selection and to activities visible to the bill
     * organization's masterid under the base-data control rules. Without an organization, no
     * filter is added.
     */
    private void filterRepactivity(BeforeF7SelectEvent evt) {
        ListShowParameter listShowParameter = (ListShowParameter)evt.getFormShowParameter();
        listShowParameter.setMultiSelect(false);
        listShowParameter.setCustomParam("isIncludeAllSub", Boolean.TRUE);
        DynamicObject mftOrderReportBill = this.getModel().getDataEntity();
        DynamicObject mftOrg = (DynamicObject)mftOrderReportBill.get("org");
        if (null != mftOrg) {
            Long mftOrgId = mftOrg.getLong("masterid");
            if (null != mftOrgId) {
                QFilter qfilter = BaseDataServiceHelper.getBaseDataFilter("mpdm_processactivity", mftOrgId);
                listShowParameter.getListFilterParameter().getQFilters().add(qfilter);
            }

        }
    }

    /**
     * Resources must be enabled ("1"), in status "C", and visible to the organization's masterid.
     * All of these conditions are added only when the bill has an organization; otherwise the list
     * is not filtered at all.
     */
    private void filterRepresources(BeforeF7SelectEvent evt) {
        ListShowParameter listShowParameter = (ListShowParameter)evt.getFormShowParameter();
        listShowParameter.setMultiSelect(false);
        listShowParameter.setCustomParam("isIncludeAllSub", Boolean.TRUE);
        DynamicObject mftOrderReportBill = this.getModel().getDataEntity();
        DynamicObject mftOrg = (DynamicObject)mftOrderReportBill.get("org");
        if (null != mftOrg) {
            QFilter qfilter = new QFilter("enable", "=", "1");
            qfilter.and(new QFilter("status", "=", "C"));
            Long mftOrgId = mftOrg.getLong("masterid");
            if (null != mftOrgId) {
                QFilter resourceOrgQFilter = BaseDataServiceHelper.getBaseDataFilter("mpdm_resources", mftOrgId);
                qfilter.and(resourceOrgQFilter);
            }

            listShowParameter.getListFilterParameter().getQFilters().add(qfilter);
        }
    }
}
