/*
 * Keeps a process report bill's header panel in step with the selected row of the sumentry grid.
 * Row clicks, data binding and the previous/next operations copy that row into header fields
 * through getFiledMaps. propertyChanged writes header edits back to the same row, and
 * isIgnoreChangeListener suppresses that echo while values are pushed by code. Quantity edits
 * convert to base units for the row's operation and rerun every activity formula that fills
 * repactualqty. F7 lookups for warehouses, locations, quality org, operations and by-product
 * materials get filters built from the current rows, and save and audit add a batch-number check
 * and an option flag.
 */
package kd.mmc.prop.formplugin.processreport;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bd.mpdm.business.manuftech.OprUnitHelper;
import kd.bd.mpdm.business.mftorder.OrderQualityOrgService;
import kd.bd.mpdm.business.mftorder.SerialNumberHelper;
import kd.bd.mpdm.common.manuftech.utils.SFCCustFormulaFuntions;
import kd.bd.mpdm.common.mftorder.utils.MPDMMftGenStocksUtils;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.IDataEntityBase;
import kd.bos.dataentity.entity.LocaleDynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.formula.platform.engine.FormulaEngine;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.mmc.prop.common.mftorder.utils.QueryOrderUtil;
import kd.mmc.prop.common.mftorder.utils.WarehouseHelper;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.compress.utils.Sets;
import org.apache.commons.lang3.math.NumberUtils;

/**
 * Serves as the row-click handler for the summary grid and as the F7 pre-select handler for every
 * basedata field attached in registerListener; both callbacks dispatch on the control key.
 */
public class PropProcessReportBillEdit extends AbstractFormPlugin implements RowClickEventListener, BeforeF7SelectListener {

    //是否忽略UI改变监听器
    protected Boolean isIgnoreChangeListener = Boolean.FALSE;
    /**
     * Used only by runFormula, to record a failed formula together with its text and variable map.
     */
    private final static Log logger = LogFactory.getLog(PropProcessReportBillEdit.class);

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        // Only the three serial-number toolbar items are handled here; each goes to
        // SerialNumberHelper with this plugin and the event, and any other key is ignored.
        String operationKey = evt.getItemKey();
        switch (operationKey) {
            case "checksnnumber":
            case "entersnnumber":
            case "importsnnumber":
                SerialNumberHelper.handleSNNumber(this, evt);
                break;
            default:
                break;
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Toolbar clicks on advcontoolbarap reach itemClick only after this registration.
        addItemClickListeners("advcontoolbarap");
        //汇总明细分录行点击事件监听
        EntryGrid entryGrid = this.getView().getControl("sumentry");
        // getControl can return null, so each listener is attached only when its control exists.
        if (entryGrid != null) {
            entryGrid.addRowClickListener(this);
        }
        //基础资料字段F7选择监听
        BasedataEdit inwarconsigner3 = this.getView().getControl("inwarconsigner3");
        if (inwarconsigner3 != null) {
            inwarconsigner3.addBeforeF7SelectListener(this);
        }
        BasedataEdit inwarconsigner2 = this.getView().getControl("inwarconsigner2");
        if (inwarconsigner2 != null) {
            inwarconsigner2.addBeforeF7SelectListener(this);
        }
        BasedataEdit inwarehouseorg3 = this.getView().getControl("inwarehouseorg3");
        if (inwarehouseorg3 != null) {
            inwarehouseorg3.addBeforeF7SelectListener(this);
        }
        BasedataEdit inwarehouseorg2 = this.getView().getControl("inwarehouseorg2");
        if (inwarehouseorg2 != null) {
            inwarehouseorg2.addBeforeF7SelectListener(this);
        }
        BasedataEdit position3 = this.getView().getControl("position3");
        if (position3 != null) {
            position3.addBeforeF7SelectListener(this);
        }
        BasedataEdit position2 = this.getView().getControl("position2");
        if (position2 != null) {
            position2.addBeforeF7SelectListener(this);
        }
        BasedataEdit warehouse2 = this.getView().getControl("warehouse2");
        if (warehouse2 != null) {
            warehouse2.addBeforeF7SelectListener(this);
        }
        BasedataEdit warehouse3 = this.getView().getControl("warehouse3");
        if (warehouse3 != null) {
            warehouse3.addBeforeF7SelectListener(this);
        }
        //质控组织访问控制
        BasedataEdit qualityOrg = this.getView().getControl("qualityorg");
        if (qualityOrg != null) {
            qualityOrg.addBeforeF7SelectListener(this);
        }
        // oprentry and material2 need F7 listeners so beforeF7Select can limit operations to the
        // row's order and materials to that order's tree entries.
        BasedataEdit basedataEdit = this.getView().getControl("oprentry");
        if (basedataEdit != null) {
            basedataEdit.addBeforeF7SelectListener(this);
        }
        BasedataEdit material2 = this.getView().getControl("material2");
        if (material2 != null) {
            material2.addBeforeF7SelectListener(this);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Set while showEntryDetial or calRepActualQty push values themselves; returning here
        // stops those writes from being mirrored back into the summary row or rerunning formulas.
        if (isIgnoreChangeListener) {
            return;
        }
        String key = e.getProperty().getName();
        // Only the first change-set entry is read, so when several rows change at once the
        // mirrored value and the row index come from the first one.
        Object oldObj = e.getChangeSet()[0].getOldValue();
        Object newObj = e.getChangeSet()[0].getNewValue();
        // Read before the switch so the sync step below targets the summary row that was selected
        // when the edit happened; -1 means nothing is selected and the sync is skipped.
        int currentIndex = getSelectEntryRowIndex();

        switch (key) {
            // Location is editable only when the new warehouse has isopenlocation set. A negative
            // row index means the field changed outside an entry row; then only row 0's location
            // is disabled and nothing is cleared. A real row also loses its stale location.
            case "warehouse2":
                if (newObj != null && ((DynamicObject) newObj).getBoolean("isopenlocation")) {
                    this.getView().setEnable(Boolean.TRUE, e.getChangeSet()[0].getRowIndex(), "position2");
                } else {
                    if (e.getChangeSet()[0].getRowIndex() < 0) {
                        this.getView().setEnable(Boolean.FALSE, 0, "position2");
                    } else {
                        this.getView().setEnable(Boolean.FALSE, e.getChangeSet()[0].getRowIndex(), "position2");
                        getModel().setValue("position2", null, e.getChangeSet()[0].getRowIndex());
                    }
                }
                break;
            case "warehouse3":
                if (newObj != null && ((DynamicObject) newObj).getBoolean("isopenlocation")) {
                    this.getView().setEnable(Boolean.TRUE, e.getChangeSet()[0].getRowIndex(), "position3");
                } else {
                    if (e.getChangeSet()[0].getRowIndex() < 0) {
                        this.getView().setEnable(Boolean.FALSE, 0, "position3");
                    } else {
                        this.getView().setEnable(Boolean.FALSE, e.getChangeSet()[0].getRowIndex(), "position3");
                        getModel().setValue("position3", null, e.getChangeSet()[0].getRowIndex());
                    }
                }
                break;
            case "inwarehouseorg3":
                // 入库组织改变时仓库值置空
                if (newObj != null && oldObj != null && !(((DynamicObject) oldObj).getPkValue().toString().equals(((DynamicObject) newObj).getPkValue().toString()))) {
                    getModel().setValue("warehouse3", null, e.getChangeSet()[0].getRowIndex());
                }
                break;
            case "completqty":
                // All eight quantity cases follow this pattern. The row's base field is set inside
                // beginInit/endInit so it raises no nested propertyChanged. The header mirror is
                // set outside it, so that event runs and the sync step copies it into the selected
                // summary row. Example: completqty becomes 5 and calBaseQty returns 10 for the
                // row's operation; completbaseqty on that row becomes 10, then entrycompletbaseqty
                // = 10 is written to completbaseqty on the selected summary row.
                if (newObj instanceof BigDecimal) {
                    String oprentryId = getOprEntryId(e);
                    BigDecimal value = calBaseQty(oprentryId, (BigDecimal) newObj);
                    getModel().beginInit();
                    getModel().setValue("completbaseqty", value, e.getChangeSet()[0].getRowIndex());
                    getModel().endInit();
                    getModel().setValue("entrycompletbaseqty", value);
                }
                break;
            case "qualifyqty":
                if (newObj instanceof BigDecimal) {
                    String oprentryId = getOprEntryId(e);
                    BigDecimal value = calBaseQty(oprentryId, (BigDecimal) newObj);
                    getModel().beginInit();
                    getModel().setValue("qualifybaseqty", value, e.getChangeSet()[0].getRowIndex());
                    getModel().endInit();
                    getModel().setValue("entryqualifybaseqty", value);
                }
                break;
            case "receiveqty":
                if (newObj instanceof BigDecimal) {
                    String oprentryId = getOprEntryId(e);
                    BigDecimal value = calBaseQty(oprentryId, (BigDecimal) newObj);
                    getModel().beginInit();
                    getModel().setValue("receivebaseqty", value, e.getChangeSet()[0].getRowIndex());
                    getModel().endInit();
                    getModel().setValue("entryreceivebaseqty", value);
                }
                break;
            case "workwasteqty":
                if (newObj instanceof BigDecimal) {
                    String oprentryId = getOprEntryId(e);
                    BigDecimal value = calBaseQty(oprentryId, (BigDecimal) newObj);
                    getModel().beginInit();
                    getModel().setValue("workwastebaseqty", value, e.getChangeSet()[0].getRowIndex());
                    getModel().endInit();
                    getModel().setValue("entryworkwastebaseqty", value);
                }
                break;
            case "scrapqty":
                if (newObj instanceof BigDecimal) {
                    String oprentryId = getOprEntryId(e);
                    BigDecimal value = calBaseQty(oprentryId, (BigDecimal) newObj);
                    getModel().beginInit();
                    getModel().setValue("scrapbaseqty", value, e.getChangeSet()[0].getRowIndex());
                    getModel().endInit();
                    getModel().setValue("entryscrapbaseqty", value);
                }
                break;
            case "junkqty":
                if (newObj instanceof BigDecimal) {
                    String oprentryId = getOprEntryId(e);
                    BigDecimal value = calBaseQty(oprentryId, (BigDecimal) newObj);
                    getModel().beginInit();
                    getModel().setValue("junkbaseqty", value, e.getChangeSet()[0].getRowIndex());
                    getModel().endInit();
                    getModel().setValue("entryjunkbaseqty", value);
                }
                break;
            case "repairqty":
                if (newObj instanceof BigDecimal) {
                    String oprentryId = getOprEntryId(e);
                    BigDecimal value = calBaseQty(oprentryId, (BigDecimal) newObj);
                    getModel().beginInit();
                    getModel().setValue("repairbaseqty", value, e.getChangeSet()[0].getRowIndex());
                    getModel().endInit();
                    getModel().setValue("entryrepairbaseqty", value);
                }
                break;
            case "checkreworkqty":
                if (newObj instanceof BigDecimal) {
                    String oprentryId = getOprEntryId(e);
                    BigDecimal value = calBaseQty(oprentryId, (BigDecimal) newObj);
                    getModel().beginInit();
                    getModel().setValue("checkreworkbaseqty", value, e.getChangeSet()[0].getRowIndex());
                    getModel().endInit();
                    getModel().setValue("entrycheckreworkbaseqty", value);
                }
                break;
            // An operation change refills the operation columns; material2 and outputtype2 belong
            // to the by-product entry and have their own helpers.
            case "oprentry":
                this.manftechentryidPropertyChange(e);
                break;
            case "material2":
                this.material2PropertyChange(e);
                break;
            case "outputtype2":
                this.outputtype2PropertyChange(e);
                break;
            // operator has no handling of its own and falls through to default.
            case "operator":

            default:
                break;
        }

        if (currentIndex > -1) {
            // getFiledMaps is keyed by header field name, so only header fields listed there are
            // copied back. For example, an edit to entryremark is written to remarks on the
            // selected summary row.
            String entryFieldName = getFiledMaps().get(key);
            // 需要映射的字段，将值同步到选中的汇总明细分录行
            if (StringUtils.isNotEmpty(entryFieldName) && currentIndex >= 0) {
                // Multilingual values arrive as a LocaleDynamicObjectCollection. Only the first
                // locale row's text for this key is copied, and an empty collection copies an
                // empty string.
                if (newObj instanceof LocaleDynamicObjectCollection) {
                    LocaleDynamicObjectCollection locales = (LocaleDynamicObjectCollection) newObj;

                    String str = "";
                    if (locales.size() > 0) {
                        DynamicObject obj = locales.get(0);

                        str = obj.getString(key);
                    }
                    // 单据体数据赋值，
                    getModel().setValue(entryFieldName, str, currentIndex);
                } else {
                    //	 单据体数据赋值，
                    getModel().setValue(entryFieldName, newObj, currentIndex);
                }
            }
        }

        // An edit to any of the eight on-screen quantities, BigDecimal or not, reruns every
        // activity formula on the sheet.
        Set<String> qtyFields = Sets.newHashSet("checkreworkqty", "repairqty", "junkqty", "scrapqty",
                "workwasteqty", "receiveqty", "qualifyqty", "completqty");

        if (qtyFields.contains(key)) {
            calRepActualQty();
        }

    }

    // 主副产品中的 产出类型 修改
    private void outputtype2PropertyChange(PropertyChangedArgs e) {
        // The material is cleared only when the type flips directly between "A" and "B" or becomes
        // empty; going from empty to "A" keeps the chosen material. Clearing material2 in turn
        // runs material2PropertyChange, which zeroes the row's quantities.
        ChangeData[] changeSet = e.getChangeSet();
        String newValue = (String) changeSet[0].getNewValue();
        String oldValue = (String) changeSet[0].getOldValue();

        if (("A".equals(newValue) && "B".equals(oldValue)) || ("B".equals(newValue) && "A".equals(oldValue)) || StringUtils.isEmpty(newValue)) {
            getModel().setValue("material2", null, e.getChangeSet()[0].getRowIndex());
        }
    }

    /**
     * Fills a by-product row from the order tree entry for the chosen material, or resets the row
     * when the material is cleared. It works on the current row of otherproductentity rather than
     * the change set's row index, and reads the order from the current sumentry row.
     */
    private void material2PropertyChange(PropertyChangedArgs e) {
        int otherIndex = getModel().getEntryCurrentRowIndex("otherproductentity");

        ChangeData[] changeSet = e.getChangeSet();
        Object newValue = changeSet[0].getNewValue();

        // Clearing the material drops the unit and zeroes all eight quantities but leaves the
        // source ids, warehouse and batch as they were.
        if (newValue == null) {
            getModel().setValue("produceunit2", null, otherIndex);
            getModel().setValue("completqty2", BigDecimal.ZERO, otherIndex);
            getModel().setValue("qualifyqty2", BigDecimal.ZERO, otherIndex);
            getModel().setValue("receiveqty2", BigDecimal.ZERO, otherIndex);
            getModel().setValue("workwasteqty2", BigDecimal.ZERO, otherIndex);
            getModel().setValue("scrapqty2", BigDecimal.ZERO, otherIndex);
            getModel().setValue("junkqty2", BigDecimal.ZERO, otherIndex);
            getModel().setValue("repairqty2", BigDecimal.ZERO, otherIndex);
            getModel().setValue("reworkqty2", BigDecimal.ZERO, otherIndex);
        } else {
            int sumIndex = getModel().getEntryCurrentRowIndex("sumentry");

            // Precondition: the current summary row holds a numeric manufactureid string, as
            // Long.valueOf requires, and a non-null manufactureentryid.
            String manufactureid = (String) getModel().getValue("manufactureid", sumIndex);
            DynamicObject manufactureEntryid = (DynamicObject) getModel().getValue("manufactureentryid", sumIndex);

            // Matches the tree entry whose parent is the summary row's order entry and whose
            // material is the new one, narrowed by output type when one is set. These are the same
            // criteria filterMaterial2 uses to build the candidate list.
            QFilter orderFilter = new QFilter("id", "=", Long.valueOf(manufactureid));
            orderFilter.and("treeentryentity.pid", "=", manufactureEntryid.getPkValue());
            if (newValue instanceof DynamicObject) {
                orderFilter.and("treeentryentity.material", "=", ((DynamicObject) newValue).getPkValue());
            } else {
                orderFilter.and("treeentryentity.material", "=", newValue);
            }
            String outputtype2 = (String) getModel().getValue("outputtype2", otherIndex);
            if (StringUtils.isNotEmpty(outputtype2)) {
                orderFilter.and("treeentryentity.producttype", "=", outputtype2);
            }

            DynamicObject info = QueryServiceHelper.queryOne("prop_mftorder",
                    "treeentryentity.id,treeentryentity.producttype,treeentryentity.unit,treeentryentity.inwardept,"
                            + "treeentryentity.warehouse,treeentryentity.location,treeentryentity.batchno",
                    orderFilter.toArray());

            // The source ids tie the by-product row to the order and to its tree entry.
            getModel().setValue("srcorderid2", manufactureid, otherIndex);
            getModel().setValue("srcorderentryid2", info.getString("treeentryentity.id"), otherIndex);

            getModel().setValue("produceunit2", info.getLong("treeentryentity.unit"), otherIndex);
            // The query already filtered on outputtype2 when it was non-empty, so this only fills
            // the type when it was empty. An empty-to-value change does not clear the material
            // again in outputtype2PropertyChange.
            getModel().setValue("outputtype2", info.getString("treeentryentity.producttype"), otherIndex);

            getModel().setValue("completqty2", BigDecimal.ZERO, otherIndex);
            getModel().setValue("qualifyqty2", BigDecimal.ZERO, otherIndex);
            getModel().setValue("receiveqty2", BigDecimal.ZERO, otherIndex);
            getModel().setValue("workwasteqty2", BigDecimal.ZERO, otherIndex);
            getModel().setValue("scrapqty2", BigDecimal.ZERO, otherIndex);
            getModel().setValue("junkqty2", BigDecimal.ZERO, otherIndex);
            getModel().setValue("repairqty2", BigDecimal.ZERO, otherIndex);
            getModel().setValue("reworkqty2", BigDecimal.ZERO, otherIndex);

            // The owner is reset to an org-type owner and cleared first, so a row whose department
            // yields no owner ends with no consigner.
            getModel().setValue("ownertype2", "bos_org", otherIndex);
            getModel().setValue("inwarconsigner2", null, otherIndex);
            Long inwardeptId = info.getLong("treeentryentity.inwardept");
            getModel().setValue("inwarehouseorg2", inwardeptId, otherIndex);
            getModel().setValue("batchno2", info.get("treeentryentity.batchno"), otherIndex);
            getModel().setValue("warehouse2", info.get("treeentryentity.warehouse"), otherIndex);
            getModel().setValue("position2", info.get("treeentryentity.location"), otherIndex);

            // getLong yields 0 when no department is stored, which skips the owner lookup;
            // otherwise the first owner returned becomes the consigner.
            if (inwardeptId != 0) {
                List<Object> owners = MPDMMftGenStocksUtils.getOwners(inwardeptId);
                if (owners != null && !owners.isEmpty()) {
                    DynamicObject owner = BusinessDataServiceHelper.loadSingleFromCache(owners.get(0), "bos_org");

                    getModel().setValue("inwarconsigner2", owner, otherIndex);
                }
            }

        }
    }

    /**
     * Refills the operation columns for every row in the change set when oprentry changes. All new
     * ids are loaded in one loadFromCache call. Each row then either copies the operation's
     * sequence, number, operation, description and work center, or clears them. The header mirrors
     * take no row index, so with several rows the last row processed decides their values.
     */
    private void manftechentryidPropertyChange(PropertyChangedArgs e) {
        ChangeData[] changeSet = e.getChangeSet();
        Set<Object> ids = new HashSet<>(16);
        for (ChangeData changeData : changeSet) {
            Object newValue = changeData.getNewValue();
            // Cleared rows are skipped here but are still visited in the second loop, where a null
            // id finds no entry and the row is cleared.
            if (Objects.isNull(newValue)) {
                continue;
            }
            ids.add(getPkValue(newValue));
        }
        // Stays an empty map when every new value is null, so every row goes to the clearing
        // branch.
        Map<Object, DynamicObject> queryData = new HashMap<>();
        if (!ids.isEmpty()) {
            QFilter qFilter = new QFilter("id", "in", ids);
            queryData = BusinessDataServiceHelper.loadFromCache("prop_manftech_f7", qFilter.toArray());
        }
        for (ChangeData changeData : changeSet) {
            Object newValue = changeData.getNewValue();
            int rowIndex = changeData.getRowIndex();
            DynamicObject manftech = queryData.get(getPkValue(newValue));
            if (Objects.isNull(manftech)) {
                getModel().setValue("processseq", null, rowIndex);
                getModel().setValue("oprno", null, rowIndex);
                getModel().setValue("opra", null, rowIndex);
                getModel().setValue("description", null, rowIndex);
                getModel().setValue("workcenter", null, rowIndex);

                getModel().setValue("entryprocessseq", null);
                getModel().setValue("entryoprno", null);
                getModel().setValue("entryopra", null);
            } else {
                getModel().setValue("processseq", manftech.get("oprparent"), rowIndex);
                getModel().setValue("oprno", manftech.get("oprno"), rowIndex);
                getModel().setValue("opra", manftech.get("oproperation"), rowIndex);
                getModel().setValue("description", manftech.get("oprdescription"), rowIndex);
                getModel().setValue("workcenter", manftech.get("oprworkcenter"), rowIndex);

                getModel().setValue("entryprocessseq", manftech.get("oprparent"));
                getModel().setValue("entryoprno", manftech.get("oprno"));
                getModel().setValue("entryopra", manftech.get("oproperation"));
            }
        }
    }

    /**
     * Accepts either a basedata object or a raw id and returns the id, so change-set values can be
     * looked up among the keys returned by loadFromCache.
     */
    private Object getPkValue(Object newValue) {
        if (newValue instanceof DynamicObject) {
            newValue = ((DynamicObject) newValue).getPkValue();
        }
        return newValue;
    }

    //获取选中的分录工序
    private String getOprEntryId(PropertyChangedArgs e) {
        // Returns "0" when the row has no operation; calBaseQty drops non-positive ids before it
        // queries.
        String oprentryId = "0";
        DynamicObject oprentry = (DynamicObject) getModel().getValue("oprentry", e.getChangeSet()[0].getRowIndex());
        if (oprentry != null) {
            oprentryId = oprentry.getString("id");
        }

        return oprentryId;
    }

    //实报工时调用生产单据中的公式计算实报工数量
    private void calRepActualQty() {
        DynamicObjectCollection entryEntity1 = getModel().getEntryEntity("repsubentryentity");
        // 当前单据状态只读时，公式也进行执行
        if (entryEntity1 != null) {
            // The flag suppresses propertyChanged during the formula pass. runFormula writes
            // repactualqty directly on the entity, so updateView is needed afterwards for the grid
            // to show the results.
            isIgnoreChangeListener = Boolean.TRUE;
            DynamicObjectCollection repsubentrys = getModel().getEntryEntity("repsubentryentity");
            if (repsubentrys != null && repsubentrys.size() > 0) {
                for (DynamicObject repentry : repsubentrys) {
                    // A row counts as failed when it has no standard formula, its formula is
                    // blank, or the engine throws. Each failure shows its own tip with the row's
                    // seq, and the remaining rows still run.
                    if (!runFormula(repentry)) {
                        this.getView().showTipNotification(String.format(ResManager.loadKDString("活动第%d行活动公式执行失败,请检查公式语法是否正确。", "PropProcessReportBillEdit_8", "mmc-prop-formplugin", new Object[0]), repentry.getLong("seq")));
                    }
                }

                this.getView().updateView("repsubentryentity");
            }
            isIgnoreChangeListener = Boolean.FALSE;
        }
    }

    /**
     * 根据选中的屏幕数量，计算出对应的基本数量
     */
    private BigDecimal calBaseQty(String oprentryId, BigDecimal newvalue) {
        // The id is parsed with NumberUtils.toLong, which gives 0 for "0" or non-numeric text, and
        // the filter drops ids of 0 or below, so no operation is requested for them. The operation
        // data found for the id goes to OprUnitHelper.getBaseQty together with the entered
        // quantity.
        Map<Long, Map<String, Object>> manftechByEntryId = QueryOrderUtil.getManftechByEntryId(
                Sets.newHashSet(oprentryId).stream().map(e -> NumberUtils.toLong(e))
                        .filter(v -> v > 0).collect(Collectors.toSet()));
        Map<String, Object> map = manftechByEntryId.get(NumberUtils.toLong(oprentryId));
        return OprUnitHelper.getBaseQty(map, newvalue);
    }

    //通过人计算时间
    private void calTime(DynamicObjectCollection entryEntity) {
        // 初始化数据为h
        BigDecimal factor = new BigDecimal("1");
        // Sums actconsumedhours of the childreportentity rows by opactivity, "A" into one total
        // and "B" into another. Both totals are written into every row of the passed entry whose
        // activity has a unit, scaled by a factor of 1, or 60 for unit number "minute", or 3600
        // for "second". Example: A rows of 1.5 and 1 hours with a minute unit give actchours 2.5 ×
        // 60 = 150.
        DynamicObjectCollection entity = getModel().getEntryEntity("childreportentity");
        // 获取a B的总时间
        BigDecimal totalHoursA = entity.stream().filter(x -> "A".equals(x.getString("opactivity")))
                .map(x -> x.getBigDecimal("actconsumedhours"))
                .reduce(BigDecimal.ZERO, BigDecimal::add);
        BigDecimal totalHoursB = entity.stream().filter(x -> "B".equals(x.getString("opactivity")))
                .map(x -> x.getBigDecimal("actconsumedhours"))
                .reduce(BigDecimal.ZERO, BigDecimal::add);
        // 更换对应的
        for (int i = 0; i < entryEntity.size(); i++) {
            DynamicObject repActivity = entryEntity.get(i).getDynamicObject("repactivity");

            // Rows whose activity or unit is missing keep their previous hour values; the factor
            // is reset for each row so one row's unit never carries into the next.
            if (repActivity != null && repActivity.getDynamicObject("unit") != null) {
                DynamicObject unit = repActivity.getDynamicObject("unit");
                // 初始化h
                factor = new BigDecimal("1");
                if ("minute".equals(unit.getString("number"))) {
                    factor = new BigDecimal("60");
                } else if ("second".equals(unit.getString("number"))) {
                    factor = new BigDecimal("3600");
                }
                getModel().setValue("actchours", totalHoursA.multiply(factor), i);
                getModel().setValue("actihours", totalHoursB.multiply(factor), i);
            }
        }

    }

    /**
     * 获取返工汇报数据  当前返工数量 减去已返工数量 加上单据中已汇报返工数量
     */
    private BigDecimal getReworkqty(String currententryPK, DynamicObject oprentry) {
        // Starts from the operation's total rework quantity minus what has already been pushed to
        // rework reports. When the bill exists in storage, the saved copy is loaded, not the
        // on-screen data. If the summary row with the same key text is flagged isreworkreport, its
        // stored completqty is added. Example: total 10, pushed 6, saved rework row with 4 gives
        // 8.
        BigDecimal qty = oprentry.getBigDecimal("oprtotalreworkqty").subtract(oprentry.getBigDecimal("pushreworkreportqty"));
        //判断是否保存状态
        boolean exists = QueryServiceHelper.exists("prop_processreportbill", getModel().getDataEntity().getPkValue());
        if (exists) {
            DynamicObject reportbill = BusinessDataServiceHelper.loadSingle(
                    getModel().getDataEntity().getPkValue(), "prop_processreportbill");

            DynamicObjectCollection sumentrys = reportbill.getDynamicObjectCollection("sumentry");
            for (DynamicObject sumentry : sumentrys) {
                if (sumentry.getPkValue().toString().equals(currententryPK)) {
                    if (sumentry.getBoolean("isreworkreport")) {
                        qty = qty.add(sumentry.getBigDecimal("completqty"));
                        break;
                    }
                }
            }
        }

        return qty;
    }

    /**
     * 计算公式
     */
    private boolean runFormula(DynamicObject repentry) {
        // Builds a cloned copy of the bill whose sumentry holds only this activity row's parent,
        // and whose repsubentryentity holds only this activity row. The formula therefore sees
        // just the current row's context under the variable prop_processreportbill. Only
        // repactualqty on the real row is changed.
        boolean success = false;
        DynamicObject actstandardformula = repentry.getDynamicObject("actstandardformula");

        if (actstandardformula != null) {/*根据活动选择计算公式自动计算实报工数量*/
            String formulaStr = actstandardformula.getString("formula");
            if (StringUtils.isBlank(formulaStr)) {
                return false;
            }

            Map<String, Object> varValues = new HashMap<>();
            DynamicObjectCollection repentrys = new DynamicObjectCollection();

            DynamicObject sumentry = (DynamicObject) OrmUtils.clone((DynamicObject) repentry.getParent(), false, true);
            repentrys.add((DynamicObject) OrmUtils.clone(repentry, false, true));
            sumentry.set("repsubentryentity", repentrys);

            DynamicObject cloneProcessReport = (DynamicObject) OrmUtils.clone((IDataEntityBase) ((DynamicObject) repentry.getParent()).getParent(), false, true);
            DynamicObjectCollection dynamicObjectCollection = cloneProcessReport.getDynamicObjectCollection("sumentry");
            dynamicObjectCollection.clear();
            dynamicObjectCollection.add(sumentry);

            varValues.put("prop_processreportbill", cloneProcessReport);
            //执行公式，获取公式结果
            try {
                // The custom functions are registered before every run, so each formula can call
                // them.
                FormulaEngine.registerFunctions(new SFCCustFormulaFuntions());
                Object result = FormulaEngine.runFormula(formulaStr, varValues);
                repentry.set("repactualqty", result);
                success = true;
            } catch (Exception exp) {
                logger.error(String.format("公式计算时出现异常 - 参数1 %s  参数2 %s ", formulaStr, varValues.toString()), exp);
            }
        }

        return success;
    }

    /**
     * Returns the first selected summary row, or -1 when nothing is selected; it assumes the
     * sumentry grid exists.
     */
    public int getSelectEntryRowIndex() {
        int currentEntryIndex = -1;
        EntryGrid entryGrid = this.getView().getControl("sumentry");
        int[] selectRows = entryGrid.getSelectRows();
        if (selectRows != null && selectRows.length > 0) {
            currentEntryIndex = selectRows[0];
        }
        return currentEntryIndex;
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {

        EntryGrid entryGrid = (EntryGrid) evt.getSource();
        //需要判断当前点击的是哪个分录
        if (StringUtils.equals("sumentry", entryGrid.getKey())) {
            DynamicObject entryentity = getModel().getEntryRowEntity("sumentry", evt.getRow());
            showEntryDetial(entryentity);
            // Batch-number editability is recomputed because the selected summary row, and so its
            // completion rows, has changed.
            setEntryEnable();
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // Every click re-evaluates which batch-number cells are editable.
        setEntryEnable();
    }


    /**
     * Loads one summary row into the header fields listed in getFiledMaps, or clears all of them
     * when the row is null. The flag is raised around the writes so propertyChanged neither
     * mirrors them back nor reruns formulas. When a row is shown, the report type and remark can
     * be edited only while billstatus is "A".
     */
    protected void showEntryDetial(DynamicObject entryentity) {
        isIgnoreChangeListener = Boolean.TRUE;
        IDataModel model = getModel();
        if (entryentity != null) {
            Map<String, String> fieldMaps = this.getFiledMaps();
            for (Map.Entry<String, String> entry : fieldMaps.entrySet()) {
                model.setValue(entry.getKey(), entryentity.get(entry.getValue()));
            }
            if (StringUtils.equals(getModel().getValue("billstatus").toString(), "A")) {
                setControlState(Boolean.TRUE);
            } else {
                setControlState(Boolean.FALSE);
            }
        } else {
            Map<String, String> fieldMaps = this.getFiledMaps();
            for (String key : fieldMaps.keySet()) {
                model.setValue(key, null);
            }
        }
        isIgnoreChangeListener = Boolean.FALSE;
    }

    /**
     * Changes the enabled state of the report type and remark mirrors only; other header fields
     * keep theirs.
     */
    protected void setControlState(Boolean flag) {
        this.getView().setEnable(flag, "entryreporttype", "entryremark");
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String key = e.getOperateKey();
        // After moving to the previous or next row, the newly selected row is loaded into the
        // header.
        if (StringUtils.equalsIgnoreCase(key, "previousentry") || StringUtils.equalsIgnoreCase(key, "nextentry")) {
            DynamicObject entryentity = getModel().getEntryRowEntity("sumentry", getSelectEntryRowIndex());
            showEntryDetial(entryentity);
        } else if ("deleteentryuser".equals(key)) {
            DynamicObjectCollection entryEntity = getModel().getEntryEntity("childreportentity");
            // 获取a B的总时间
            BigDecimal totalHoursA = entryEntity.stream().filter(x -> "A".equals(x.getString("opactivity")))
                    .map(x -> x.getBigDecimal("actconsumedhours"))
                    .reduce(BigDecimal.ZERO, BigDecimal::add);
            BigDecimal totalHoursB = entryEntity.stream().filter(x -> "B".equals(x.getString("opactivity")))
                    .map(x -> x.getBigDecimal("actconsumedhours"))
                    .reduce(BigDecimal.ZERO, BigDecimal::add);
            DynamicObject parent = (DynamicObject) entryEntity.getParent();
            calTime(getModel().getEntryEntity("repsubentryentity"));
            this.getView().updateView("sumentry");

        }

    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        String key = ((AbstractOperate) args.getSource()).getOperateKey();
        switch (key) {
            // 保存时  检查启用批号管理的物料是否填写批号
            case "save": {

                // Every completion row whose material has enablelot set and no batchno3 raises an
                // error notification naming the bill number, the summary row seq and the
                // completion row seq, and cancels the save.
                for (DynamicObject sumentry : getModel().getEntryEntity("sumentry")) {
                    for (DynamicObject subentry : sumentry.getDynamicObjectCollection("subentryentity1")) {
                        if (subentry.getDynamicObject("material3") != null && subentry.getDynamicObject("material3")
                                .getDynamicObject("masterid").getBoolean("enablelot")
                                && subentry.get("batchno3") == null) {
                            this.getView().showErrorNotification(String.format(
                                    ResManager.loadKDString("%1$s：工序汇报单汇总明细第%2$d行的完工入库列表第%3$d行，请填写“批号”。",
                                            "PropProcessReportBillEdit_1", "mmc-prop-formplugin", new Object[0]),
                                    getModel().getValue("billno").toString(), sumentry.getInt("seq"), subentry.getInt("seq")));
                            args.setCancel(true);
                        }
                    }
                }

                break;
            }
            case "audit": {
                FormOperate source = (FormOperate) args.getSource();
                // The option is set on the audit operation being executed, where operation-side
                // code can read it.
                source.getOption().setVariableValue("processreportaudit", "true");
                break;
            }
            default:
                break;
        }
    }


    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // Every listener attached in registerListener arrives here. Keys without a case, such as
        // the consigner and inward-org fields, open with no extra filtering.
        Control con = (Control) beforeF7SelectEvent.getSource();
        ListShowParameter listShowParameter = (ListShowParameter) beforeF7SelectEvent
                .getFormShowParameter();
        String key = con.getKey();
        switch (key) {
            case "warehouse2": {
                // Reads the header-level inwarehouseorg2; without it the lookup is cancelled with
                // a tip.
                DynamicObject inOrg2 = (DynamicObject) this.getModel().getValue("inwarehouseorg2");
                if (inOrg2 == null) {

                    this.getView().showTipNotification(ResManager.loadKDString("请先填写“入库组织”。", "PropProcessReportBillEdit_6", "mmc-prop-formplugin", new Object[0]));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }
                // Null ids in the returned array are dropped. Example: an org returning [3, null,
                // 7] gives the filter id in (3, 7).
                Long[] warehouseIds = WarehouseHelper.getAllWarehouseIDs(NumberUtils.toLong(inOrg2.getPkValue().toString()));
                List<Long> ids = new ArrayList<>();
                for (Long id : warehouseIds) {
                    if (id != null) {
                        ids.add(id);
                    }
                }
                if (CollectionUtils.isNotEmpty(ids)) {
                    QFilter qfilter = new QFilter("id", "in", ids);
                    listShowParameter.getListFilterParameter().getQFilters().add(qfilter);
                } else {
                    // 没有仓库 返回0，不存在仓库
                    QFilter qfilter = new QFilter("id", "=", 0L);
                    listShowParameter.getListFilterParameter().getQFilters().add(qfilter);
                }
                // Both branches then open the list with isIncludeAllSub set and single selection.
                setListShowParameter(beforeF7SelectEvent);
                break;
            }
            // Same logic as warehouse2, driven by inwarehouseorg3.
            case "warehouse3": {
                DynamicObject inOrg3 = (DynamicObject) this.getModel().getValue("inwarehouseorg3");
                if (inOrg3 == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先填写“入库组织”。", "PropProcessReportBillEdit_6", "mmc-prop-formplugin", new Object[0]));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }
                Long[] warehouseIds = WarehouseHelper.getAllWarehouseIDs(NumberUtils.toLong(inOrg3.getPkValue().toString()));
                List<Long> idList = new ArrayList<>();
                for (Long id : warehouseIds) {
                    if (id != null) {
                        idList.add(id);
                    }
                }
                if (CollectionUtils.isNotEmpty(idList)) {
                    QFilter qfilter = new QFilter("id", "in", idList);
                    listShowParameter.getListFilterParameter().getQFilters().add(qfilter);
                } else {
                    // 没有仓库 返回0，不存在仓库
                    QFilter qfilter = new QFilter("id", "=", 0L);
                    listShowParameter.getListFilterParameter().getQFilters().add(qfilter);
                }
                setListShowParameter(beforeF7SelectEvent);
                break;
            }
            case "oprentry": {
                manftechentryidBeforeF7Select(beforeF7SelectEvent);
                break;
            }
            case "position2": {
                // Locations are single-select and limited by positionFilter to the chosen
                // warehouse's own locations.
                listShowParameter.setCustomParam("isIncludeAllSub", Boolean.TRUE);
                listShowParameter.setMultiSelect(false);
                DynamicObject warehouse2 = (DynamicObject) getModel().getValue("warehouse2");

                positionFilter(listShowParameter, warehouse2, beforeF7SelectEvent);
                break;
            }
            case "position3": {
                listShowParameter.setCustomParam("isIncludeAllSub", Boolean.TRUE);
                listShowParameter.setMultiSelect(false);
                DynamicObject warehouse3 = (DynamicObject) getModel().getValue("warehouse3");

                positionFilter(listShowParameter, warehouse3, beforeF7SelectEvent);
                break;
            }
            // 质控组织 按生产组织的质检访问范围过滤
            case "qualityorg": {
                filterQualityOrg(beforeF7SelectEvent);
                break;
            }
            case "material2": {
                filterMaterial2(beforeF7SelectEvent);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Limits the by-product material list to materials of the order tree entries under the current
     * summary row's order entry, narrowed by output type when one is set. With no order on the
     * row, the filter 1 <> 1 matches nothing. setFilter replaces any existing list filter rather
     * than adding to it.
     */
    private void filterMaterial2(BeforeF7SelectEvent beforeF7SelectEvent) {
        ListShowParameter formShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();

        int sumIndex = getModel().getEntryCurrentRowIndex("sumentry");

        String manufactureid = (String) getModel().getValue("manufactureid", sumIndex);
        DynamicObject manufactureEntryid = (DynamicObject) getModel().getValue("manufactureentryid", sumIndex);
        if (StringUtils.isEmpty(manufactureid) || manufactureEntryid == null) {
            formShowParameter.getListFilterParameter().setFilter(QFilter.of("1 <> 1"));
        } else {
            QFilter orderFilter = new QFilter("id", "=", Long.valueOf(manufactureid));
            orderFilter.and("treeentryentity.pid", "=", manufactureEntryid.getPkValue());

            int otherIndex = getModel().getEntryCurrentRowIndex("otherproductentity");
            String outputtype2 = (String) getModel().getValue("outputtype2", otherIndex);
            if (StringUtils.isNotEmpty(outputtype2)) {
                orderFilter.and("treeentryentity.producttype", "=", outputtype2);
            }

            Set<Long> ids = new HashSet<>(4);
            // The DataSet is closed by try-with-resources, and duplicate materials collapse in the
            // set.
            try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "prop_mftorder",
                    "treeentryentity.material", orderFilter.toArray(),
                    null)) {
                for (Row row : dataSet) {
                    ids.add(row.getLong("treeentryentity.material"));
                }
            }

            QFilter materialFilter = new QFilter("id", "in", ids);
            formShowParameter.getListFilterParameter().setFilter(materialFilter);

        }
    }

    /**
     * Cancels with a tip when the row lacks an order number or an order row seq; a seq of 0 counts
     * as missing. Otherwise operations match the exact order entry id when one is stored, else the
     * order number plus entry seq. Either way, operations flagged oprinvalid are excluded.
     */
    private void manftechentryidBeforeF7Select(BeforeF7SelectEvent e) {
        IDataModel model = this.getModel();
        int row = e.getRow();
        String orderno = (String) model.getValue("manufacturenun", row);
        int orderentryseq = (int) model.getValue("manufacturerow", row);

        if (orderentryseq == 0 || StringUtils.isEmpty(orderno)) {
            this.getView().showTipNotification(String.format(
                    ResManager.loadKDString("第%1$d行分录，请先录入工单信息。", "MdcApplyBillEditTplPlugin_8", "scmc-mm-mdc", new Object[]{}), row + 1));
            e.setCancel(true);
        } else {
            QFilter qFilter = null;
            Object orderentryid = model.getValue("manufactureentryid", row);
            if (Objects.isNull(orderentryid)) {
                qFilter = new QFilter("entrymftentryseq.headbillno", "=", orderno);
                qFilter.and(new QFilter("entrymftentryseq.entryseq", "=", orderentryseq));
            } else {
                qFilter = new QFilter("entrymftentryseq", "=", ((DynamicObject) orderentryid).getPkValue());
            }
            qFilter.and(new QFilter("oprinvalid", "=", false));

            ListShowParameter formShowParameter = (ListShowParameter) e.getFormShowParameter();
            formShowParameter.getListFilterParameter().setFilter(qFilter);
        }
    }

    /**
     * No filter is added when no summary row is selected, the bill has no org, or the range list
     * is empty; the full list is offered then.
     */
    private void filterQualityOrg(BeforeF7SelectEvent evt) {
        ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
        listShowParameter.setCustomParam("isIncludeAllSub", Boolean.TRUE);
        listShowParameter.setMultiSelect(false);

        EntryGrid entryGrid = this.getView().getControl("sumentry");
        //未选中汇总明细分录时不过滤
        if (entryGrid.getSelectRows().length == 0) {
            return;
        }
        DynamicObject mftOrderReportBill = this.getModel().getDataEntity();

        DynamicObject mftOrg = (DynamicObject) mftOrderReportBill.get("org");
        if (null == mftOrg) {
            return;
        }
        Long mftOrgId = mftOrg.getLong("id");

        // The allowed quality orgs come from the production org's range, and the id-in filter is
        // added alongside existing list filters.
        List<Long> rangeList = OrderQualityOrgService.queryFisqcRangeList(mftOrgId, "fisqc", "06");

        if (CollectionUtils.isNotEmpty(rangeList)) {

            QFilter qfilter = new QFilter("id", "in", rangeList);
            listShowParameter.getListFilterParameter().getQFilters().add(qfilter);

        }
    }

    /**
     * Cancels with a tip unless the warehouse exists and has isopenlocation. The allowed locations
     * are the location ids in the warehouse's entryentity; when it has no rows, no filter is
     * added.
     */
    private void positionFilter(ListShowParameter listShowParameter, DynamicObject warehouse,
                                BeforeF7SelectEvent event) {
        if (warehouse != null && warehouse.getBoolean("isopenlocation")) {
            DynamicObjectCollection entryentity = warehouse.getDynamicObjectCollection("entryentity");
            List<Object> locationIds = entryentity.stream().map(x -> x.getDynamicObject("location").getPkValue())
                    .collect(Collectors.toList());
            if (!locationIds.isEmpty()) {
                listShowParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", locationIds));
            }

        } else {
            this.getView().showTipNotification(ResManager.loadKDString("仓库为空，或此仓库未启用仓位。", "PropProcessReportBillEdit_7", "mmc-prop-formplugin", new Object[0]));
            event.setCancel(true);
        }
    }


    /**
     * Shared by both warehouse cases.
     */
    private void setListShowParameter(BeforeF7SelectEvent beforeF7SelectEvent) {
        ListShowParameter listShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
        listShowParameter.setCustomParam("isIncludeAllSub", Boolean.TRUE);
        listShowParameter.setMultiSelect(false);
    }

    /**
     * Looks up bd_materialinventoryinfo by each completion row material's masterid and enables
     * batchno3 only when enablelot is true. Rows without a material keep their current state. This
     * runs one query per row on every call.
     */
    private void setEntryEnable() {
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        DynamicObjectCollection subentryentity1 = model.getEntryEntity("subentryentity1");
        if (subentryentity1 == null) {
            return;
        }
        for (int i = 0; i < subentryentity1.size(); i++) {
            Object masterid = subentryentity1.get(i).getDynamicObject("material3") == null ? null
                    : subentryentity1.get(i).getDynamicObject("material3").getDynamicObject("masterid").getPkValue();
            if (masterid != null) {
                DynamicObject inventoryInfo = BusinessDataServiceHelper
                        .loadSingle("bd_materialinventoryinfo", "id,enablelot", new QFilter[]{new QFilter("id", "=", masterid)});
                if (inventoryInfo != null && inventoryInfo.getBoolean("enablelot")) {
                    view.setEnable(Boolean.valueOf(true), i, "batchno3");
                } else {
                    view.setEnable(Boolean.valueOf(false), i, "batchno3");
                }
            }
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        EntryGrid entryGrid = (EntryGrid) this.getView().getControl("sumentry");
        int rowcount = getModel().getEntryRowCount("sumentry");
        // When rows exist, the first summary row is selected and shown, so the header does not
        // start empty.
        if (entryGrid != null && rowcount > 0) {
            entryGrid.selectRows(0, true);
            DynamicObject entryentity = getModel().getEntryRowEntity("sumentry", 0);
            showEntryDetial(entryentity);
        }
        setEntryEnable();
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        // New rows also need the batch-number editability rule applied.
        setEntryEnable();
        String entityName = e.getEntryProp().getName();
        BusinessDataServiceHelper.loadSingleFromCache("mpdm_manuperson", "id",
                new QFilter[]{new QFilter("user", "=", RequestContext.get().getCurrUserId())});
        if ("childreportentity".equals(entityName)) {
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // Turns off the unsaved-change check, so closing the form gives no prompt about edits.
        e.setCheckDataChange(false);
    }

    /**
     * Returns inventory org ids linked to a production org. It starts from the first org returned
     * by getFromOrgs, or from the company given by getCompanyByOrg when there is none. The
     * relationship codes passed in decide which links count. The list is empty when no target org
     * is found.
     */
    private List<Long> getInwareOrgFilter(Long mftOrg) {
        List<Long> filterList = new ArrayList<>();
        //0.先根据选择的生产组织，找【接入】的【制造单元】
        List<Long> fromOrgs = OrgUnitServiceHelper.getFromOrgs("04", mftOrg, "10");
        if (fromOrgs.isEmpty()) {
            //1.生产组织没有接入制造单元，则找托管至生产组织的核算组织
            Map<String, Object> map = OrgUnitServiceHelper.getCompanyByOrg(mftOrg, false, true);
            // A missing or empty company map falls back to id 0L.
            Long fromOrg = (Long) (map != null && !map.isEmpty() ? map.get("id") : 0L);
            //2.找托管至该核算组织的仓储组织
            List<Long> allToOrg = OrgUnitServiceHelper.getAllToOrg("10", "05", fromOrg, true);
            if (!allToOrg.isEmpty()) {
                filterList.addAll(allToOrg);
            }
        } else {
            //3.生产组织接入了制造单元，取第一个制造单元，找【托管】给该单元的仓储组织
            Long fromOrg = fromOrgs.get(0);
            List<Long> allToOrg = OrgUnitServiceHelper.getAllToOrg("10", "05", fromOrg, true);
            if (!allToOrg.isEmpty()) {
                filterList.addAll(allToOrg);
            }
        }
        return filterList;
    }


    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
    }


    /**
     * Keys are header field names and values are summary row fields. Several keys share one value;
     * for example, entrymanufacturenun, entrymanufacturenun1 and entrymanufacturenun2 all map to
     * manufacturenun. showEntryDetial therefore fills every copy, and an edit to any of them
     * writes back to the same column. A new map is built on each call.
     */
    private Map<String, String> getFiledMaps() {
        Map<String, String> fieldMaps = new HashMap(256);
        fieldMaps.put("entrymanufacturenun", "manufacturenun");
        fieldMaps.put("entrymanufacturerow", "manufacturerow");
        fieldMaps.put("entrymanufacturenun1", "manufacturenun");
        fieldMaps.put("entrymanufacturerow1", "manufacturerow");
        fieldMaps.put("entryauxproperty", "auxproperty");
        fieldMaps.put("entryreporttype", "reporttype");
        fieldMaps.put("entryremark", "remarks");
        fieldMaps.put("entrybatchno", "batchno");
        fieldMaps.put("entrylot", "lot");
        fieldMaps.put("entryresource", "resource");
        fieldMaps.put("entrymfttechnics", "mfttechnics");
        fieldMaps.put("entryprocessseq", "processseq");
        fieldMaps.put("entryoprno", "oprno");
        fieldMaps.put("entryopra", "opra");
        fieldMaps.put("entryconfirmoprstatus", "confirmoprstatus");
        fieldMaps.put("entryseqreportctrl", "seqreportctrl");
        fieldMaps.put("productid", "material");
        fieldMaps.put("entrybaseunit", "baseunit");
        fieldMaps.put("entryphinspectionbaseqty", "pushinspectionbaseqty");
        fieldMaps.put("entryinspectionbaseqty", "inspectionbaseqty");
        fieldMaps.put("entrycompletbaseqty", "completbaseqty");
        fieldMaps.put("entryqualifybaseqty", "qualifybaseqty");
        fieldMaps.put("entryreceivebaseqty", "receivebaseqty");
        fieldMaps.put("entryworkwastebaseqty", "workwastebaseqty");
        fieldMaps.put("entryscrapbaseqty", "scrapbaseqty");
        fieldMaps.put("entryjunkbaseqty", "junkbaseqty");
        fieldMaps.put("entryrepairbaseqty", "repairbaseqty");
        fieldMaps.put("entrycheckreworkbaseqty", "checkreworkbaseqty");
        fieldMaps.put("entrytotalcompletqty", "totalcompletqty");
        fieldMaps.put("entrytotalqualifyqty", "totalqualifyqty");
        fieldMaps.put("entrytotalworkwasteqty", "totalworkwasteqty");
        fieldMaps.put("entrytotalscrapqty", "totalscrapqty");
        fieldMaps.put("entryreworkmethod", "reworkmethod");
        fieldMaps.put("entrymanufacturenun2", "manufacturenun");
        fieldMaps.put("entrymanufacturerow2", "manufacturerow");
        fieldMaps.put("entrymfttechnics2", "mfttechnics");
        fieldMaps.put("entryprocessseq2", "processseq");
        fieldMaps.put("entryoprno2", "oprno");
        fieldMaps.put("entryopra2", "opra");

        return fieldMaps;
    }
}
