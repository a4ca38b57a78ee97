/*
 * Drives the edit form of a process production order whose tree entry "treeentryentity" holds
 * main-product rows (product type "C") and the co-/by-product rows that point back to them through
 * pid. Field edits arrive in propertyChanged, which handles each changed row in turn: picking a
 * material selects a default programme, picking a programme rebuilds the attached rows from the
 * programme's group entries, and changing quantity, production line or expand-BOM date carries the
 * new values down to the attached rows. Writes made while the page-cache flag
 * "isIgnoreChangeListener" is "true" are ignored by the listener. Some row values are held back
 * until after beginInit/endInit so that their own change handling still runs. Toolbar clicks check
 * the selected rows before opening the push dialog, and the "viewmftprooder" operation traces
 * downstream picking bills.
 */
package kd.mmc.prop.formplugin.mftorder;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bd.mpdm.business.helper.MaterialInvInfoHelper;
import kd.bd.mpdm.common.mftorder.helper.BillUnitAndQtytHelper;
import kd.bd.mpdm.common.mftorder.utils.CreateStockUtils;
import kd.bd.mpdm.common.mftorder.utils.MPDMMftGenStocksUtils;
import kd.bd.mpdm.common.query.helper.MaterialQueryHelper;
import kd.bd.mpdm.common.utils.AuxQtyAndUnitHelper;
import kd.bd.mpdm.common.utils.DynamicObjDataUtil;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.IBillView;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.botp.runtime.ConvertOpParameter;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.KDDateUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.mmc.prop.business.helper.PropBillHelper;
import kd.mmc.prop.common.mftorder.utils.MftOrderToProorderUtil;

/**
 * Also acts as the F7 listener for the "programme" field, so beforeF7Select here is reached only
 * through the registration done in registerListener.
 */
public class PropMftOrderEdit extends AbstractBillPlugIn implements BeforeF7SelectListener {

    public static final String MASTERID = "masterid";

    private static Log logger = LogFactory.getLog(PropMftOrderEdit.class);

    /**
	 * 初始化，添加监听
	 */
	@Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without this registration beforeF7Select would never be called, and the programme picker
        // would show every programme rather than only those of the row's material.
        BasedataEdit programme = this.getView().getControl("programme");
        programme.addBeforeF7SelectListener(this);

        // Clicks on the "advcontoolbarap" toolbar are routed to itemClick, which handles the push
        // buttons.
        this.addItemClickListeners("advcontoolbarap");
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Shows or hides the version fields to match the loaded transaction type;
        // transactypePropChange repeats this call when the type is changed later.
        PropBillHelper.versionVisiable(this.getModel().getValue("transactiontype"), getView());
    }

    /**
	 * 监听字段改变事件
	 */
	@Override
    public void propertyChanged(PropertyChangedArgs e) {
        // expendBomTimeChange sets this flag around its own writes (reverting the date and copying
        // it to attached rows), so those writes do not run the date check again.
        if ("true".equals(this.getPageCache().get("isIgnoreChangeListener"))) { // 忽略联动改值时触发的字段改变
            return;
        }

        IDataEntityProperty property = e.getProperty();
        String name = property.getName();
        ChangeData[] changeSet = e.getChangeSet();

        // A bomid change runs this block before the per-row dispatch below, and then versionChange
        // also runs for the same change.
        if ("bomid".equals(name)) {
            IDataModel model = this.getModel();
            //单据类型
            DynamicObject transactype = DynamicObjDataUtil.getDataModelDynamicObjectData(model, "transactiontype");
            // Transaction types whose stockmaterials is "A" or "B" keep the BOM values already on
            // the rows.
            if (null != transactype && ("A".equals(transactype.get("stockmaterials")) || "B".equals(transactype.get("stockmaterials")))) {
                // 单据类型选择仓库和料品不能修改
            } else {
                // Clears bomid and versionid on every row by writing to the row objects instead of
                // through model.setValue, so the clearing does not come back into this listener as
                // bomid changes. updateEntryCache and updateView then push the change to the model
                // and the grid.
                DynamicObjectCollection entryEntity = model.getEntryEntity("treeentryentity");
                for (DynamicObject entryRow : entryEntity) {
                    entryRow.set("bomid", null);
                    entryRow.set("versionid", null);
                }
                model.updateEntryCache(entryEntity);
                this.getView().updateView("treeentryentity");
            }
        }

		// One ChangeData per affected row, so a batch edit runs the matching handler once per row,
		// each with its own row index.
		for (ChangeData changeData : changeSet) {
            switch (name) {
                case "transactiontype": // 单据类型
                    transactypePropChange(changeData);
					break;
                case "material": // 物料
                    materialPropChange(changeData);
                    break;
                case "programme": // 配方
					programmePropChange(changeData);
					break;
                case "expendbomtime": // 展开BOM版本生效日期
					// The flag is reset to "false" straight after the handler rather than removed,
					// so the check at the top of this method compares against "false" on later
					// events.
					this.getPageCache().put("isIgnoreChangeListener", "true"); // 忽略联动改值时触发的字段改变
                    expendBomTimeChange(changeData);
					this.getPageCache().put("isIgnoreChangeListener", "false");
                    break;
                case "bomid": // BOM版本
                    versionChange(changeData);
                    break;
                case "qty": // 数量
                    qtyPropChange(changeData);
                    break;
                case "productline":
                    // Any production-line edit is copied onto the rows attached to the edited row.
                    autoChangeCoproduct(changeData.getRowIndex(), name);
                    break;
				default:
					break;
			}
		}
	}

    private void versionChange(ChangeData changeData) {
        int rowIndex = changeData.getRowIndex();
        DynamicObject bom = (DynamicObject) changeData.getNewValue();
        // A cleared BOM sets the row's version to id 0 instead of leaving the old version behind.
        Long versionId = null == bom ? 0 : bom.getLong("version.id");
        this.getModel().setValue("versionid_id", versionId, rowIndex);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        Control con = (Control) evt.getSource();
        String source = con.getKey();
        // Only the programme field is registered for F7 events; any other key is ignored.
        switch (source) {
            case "programme": // 配方
                programmeBeforeF7(evt);
                break;
            default:
                break;
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String operationKey = evt.getItemKey();
        // All three push buttons share one validation and dialog path; the item key is passed on
        // as the push type.
        if ("pushpick".equals(operationKey) || "pushreturn".equals(operationKey) || "pushapply".equals(operationKey)) { // 下推领料单,下推退料单,下推仓库申请单
            pushPick(operationKey);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String key = e.getOperateKey();
        // Collects the primary keys of the selected entry rows, or of every entry row when none is
        // selected, and uses them as the starting point of the trace.
        if("viewmftprooder".equals(key)){//追溯下游领料单
            EntryGrid entryGrid = this.getView().getControl("treeentryentity");
            List<Object>idList=new ArrayList<>(16);
                if(entryGrid.getSelectRows().length==0){
                    DynamicObject manuBill = this.getModel().getDataEntity();
                    final DynamicObjectCollection entryCol = manuBill.getDynamicObjectCollection("treeentryentity");
                    for(int i=0;i<entryCol.size();i++) {
                        final DynamicObject entry = entryCol.get(i);
                        idList.add(entry.getPkValue());
                    }
                }else{
                for(int i=0;i<entryGrid.getSelectRows().length;i++){
                    DynamicObject entry = this.getModel().getEntryRowEntity("treeentryentity",entryGrid.getSelectRows()[i]);
                    idList.add(entry.getPkValue());
                }
                }
                // First hop: production component lists in prop_mftstock whose orderentryid is one
                // of the collected entry ids.
                QFilter qFilterStock=new QFilter("orderentryid", "in",idList);
                Set<Object> stockids = new HashSet<>();
                DataSet ds = QueryServiceHelper.queryDataSet("querystock", "prop_mftstock", "id",
                    qFilterStock.toArray(), null);
                // The DataSet is closed in finally so the query cursor is released even if reading
                // a row throws.
                try {
                    for (Row d : ds) {
                        stockids.add(d.get("id"));
                    }
                }finally {
                    if (ds != null) {
                        ds.close();
                    }
                }
                // With no component list there is nothing to trace, so the method stops with a tip
                // and opens no form.
                if(stockids.size()<=0){
                    this.getView().showTipNotification(ResManager.loadKDString("没有生产组件清单。","MftOrderEdit_38", "mmc-prop-formplugin", new Object[0]));
                    return;
                }
                // Second hop: bills in im_mdc_mftproorder that have an entry whose mainbillid is
                // one of the component list ids.
                QFilter qmftProorder=new QFilter("billentry.mainbillid", "in", stockids);
                DynamicObjectCollection query = QueryServiceHelper.query("im_mdc_mftproorder", "id,billtype.billformid", qmftProorder.toArray());
                HashSet<Long>prolinkids = new HashSet<>();
            for (DynamicObject dym : query) {
                String billformid=dym.getString("billtype.billformid");
                //领料单追回流程单
                if("im_mdc_propproorder".equals(billformid)){
                    prolinkids.add(dym.getLong("id"));
                }
            }
            Map<String,HashSet<Long>> findTargetBills = new HashMap<>(16);
            if(prolinkids.isEmpty()){
                this.getView().showTipNotification(ResManager.loadKDString("没有下游领料单。","MftOrderEdit_37", "mmc-prop-formplugin", new Object[0]));
                return;
            }
                // The id set is passed under the key "im_mdc_propproorder" in the "paramList"
                // custom parameter, and the opened form reads it from there.
                findTargetBills.put("im_mdc_propproorder",prolinkids);

            //打开下游单据
            Map<String, Object> para = new HashMap<>();
                para.put("formId", "prop_proorder");
            FormShowParameter fsParameter = FormShowParameter.createFormShowParameter(para);
            // Opens in a new main tab rather than a modal, so the order form stays usable while
            // the list is open.
            fsParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            fsParameter.setCustomParam("paramList", findTargetBills);
            this.getView().showForm(fsParameter);
        }
    }

    private void pushPick(String type) {
        EntryGrid entryGrid = this.getView().getControl("treeentryentity");
        // The check reads the grid selection, not the model, so a row must be highlighted in the
        // grid to be pushed.
        if (entryGrid.getSelectRows().length == 0) {
            this.getView().showMessage(ResManager.loadKDString("未选中分录", "MftOrderEdit_0", "mmc-pom-formplugin", new Object[0]));
            return;
        }
        StringBuilder thisErrormsg = new StringBuilder();
        // Each selected row is checked in full and all failures are gathered, so the user sees
        // every problem in one message rather than only the first.
        for (final int selectRow : entryGrid.getSelectRows()) {
            StringBuilder tErrormsg = new StringBuilder();
            String producttype = (String) this.getModel().getValue("producttype", selectRow);
            String planstatus = (String) this.getModel().getValue("planstatus", selectRow);
            String bizstatus = (String) this.getModel().getValue("bizstatus", selectRow);
            // A row passes only if it is a main product ("C"), its business status is not
            // suspended ("B"), and its plan status is released ("C"); each failed rule adds its
            // own sentence.
            if (!"C".equals(producttype)) {
                tErrormsg.append(ResManager.loadKDString("产品类型不为主产品。", "PropMftOrderEdit_22", "mmc-prop-formplugin",
                    new Object[0]));
            }
            if ("B".equals(bizstatus)) {
                tErrormsg.append(ResManager.loadKDString("业务状态不允许为“挂起”。", "PropMftOrderEdit_3", "mmc-prop-formplugin",
                    new Object[0]));
            }
            if (!"C".equals(planstatus)) {
                tErrormsg.append(ResManager.loadKDString("计划状态不为“下达”。", "PropMftOrderEdit_4", "mmc-prop-formplugin",
                    new Object[0]));
            }
            if (tErrormsg.length() > 0) {
                // Puts the bill number and a 1-based row number in front of that row's errors,
                // e.g. grid index 2 is reported as row 3.
                tErrormsg.insert(0,
                    String.format(ResManager.loadKDString("流程生产工单“%1$s ”第%2$s行分录，", "PropMftOrderEdit_27",
                        "mmc-prop-formplugin", new Object[0]), this.getModel().getValue("billno"), selectRow + 1));
                tErrormsg.append("\n");
                thisErrormsg.append(tErrormsg);
            }
        }
        if (thisErrormsg.length() > 0) {
            this.getView().showMessage(
                ResManager.loadKDString("流程生产工单领料失败。", "PropMftOrderEdit_28",
                    "mmc-prop-formplugin", new Object[0]),
                thisErrormsg.toString(), null);
            // Any failing row stops the push for the whole selection, including rows that passed.
            return;
        }
        IBillView billView = (IBillView) this.getView();

        // 初始化下推参数
        ConvertOpParameter opParameter = MftOrderToProorderUtil.buildParameter(null, billView, type);
        if (opParameter.getSelectedRows().size() == 0) {
            String billno = this.getModel().getValue("billno").toString();
            String format = String.format(
                ResManager.loadKDString(
                    "流程生产工单%s关联的流程用料清单不存在需要下推的数据。", "PropMftOrderEdit_8",
                    "mmc-prop-formplugin", new Object[0]),
                billno);
            this.getView().showMessage(format);
            return;
        }

        // 将初始化的数据展示到下推参数界面
        String opParameterJson = SerializationUtils.toJsonString(opParameter);
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.getCustomParams().put("opparam", opParameterJson);
        // 下推参数窗口
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCaption(ResManager.loadKDString("下推", "PropMftOrderEdit_9",
            "mmc-prop-formplugin", new Object[0]));
        showParameter.setFormId("mft_botp_convertop");
        this.getView().showForm(showParameter);
    }

    /**
	 * 物料界面字段改变事件
	 *
	 * @param changeData
	 */
    private void materialPropChange(ChangeData changeData) {
        // The check uses the debug level, but the message is written at info level, so it only
        // shows when debug is enabled.
        if (logger.isDebugEnabled()) {
            logger.info("--materialPropChange in--");
        }
        IDataModel model = this.getModel();
        // 单据类型
        DynamicObject transactype = DynamicObjDataUtil.getDataModelDynamicObjectData(model, "transactiontype");
        // Default-programme selection only runs for transaction types whose stockmaterials is "D"
        // (case ignored); for other types the row's programme is left as it is.
        if (null == transactype || !"D".equalsIgnoreCase(transactype.getString("stockmaterials"))) {
            return;
        }
        Object materialObj = changeData.getNewValue();
        int rowIndex = changeData.getRowIndex();
        DynamicObject masterObj = DynamicObjDataUtil.getDataModelDynamicObjectData(model, "materielmasterid", rowIndex);
        // Limits candidate programmes to those the order's org may use. A new value that is not a
        // material, a missing material master, or no filter clears the row's programme.
        QFilter filter = BaseDataServiceHelper.getBaseDataFilter("fmm_programe",
            DynamicObjDataUtil.getDataModelDynamicObjectData(model, "org").getLong("id"));
        if (!(materialObj instanceof DynamicObject) || null == masterObj || null == filter) {
            model.setValue("programme", null, rowIndex);
            return;
        }
        // Only programmes of this material master with status "C" and enable "1" are candidates.
        filter.and("material", "=", masterObj.getPkValue()).and("status", "=", "C").and("enable", "=", "1");

        // 根据物料带版本获取配方版本
        boolean isenablematerialversion = false;
        if (masterObj != null) {
            masterObj = MaterialQueryHelper.getDataCacheByID(masterObj.getPkValue());
            // The material's versioning flag decides whether the row's expand-BOM date has to fall
            // inside a programme version's validity window.
            isenablematerialversion = masterObj.getBoolean("isenablematerialversion");
        }
        Map<Object, DynamicObject> programmeMap = BusinessDataServiceHelper.loadFromCache("fmm_programe",
            "id,version,auditdate",
            new QFilter[] {filter});
        List<DynamicObject> matchList = new ArrayList<>(programmeMap.size());
        List<DynamicObject> enableList = new ArrayList<>(programmeMap.size());
        List<DynamicObject> noVersionList = new ArrayList<>(programmeMap.size());
        // 有效日期：使用分录中的展开时间
        Object exptendtimeObj = getModel().getValue("expendbomtime", rowIndex);
        if (programmeMap != null) {
            for (Map.Entry<Object, DynamicObject> entry : programmeMap.entrySet()) {
                DynamicObject programme = entry.getValue();
                DynamicObject version = programme.getDynamicObject("version");
                if (version != null) {
                    Date exptendtime = (Date) exptendtimeObj;
                    Date invaliddate = version.getDate("invaliddate");
                    Date effectdate = version.getDate("effectdate");
                    // With versioning on and a date set, a versioned programme outside its window
                    // goes into no bucket at all, so it can never become the default.
                    if (isenablematerialversion && null != exptendtimeObj) {
                        if (invaliddate != null && effectdate != null && exptendtime.after(effectdate)
                            && exptendtime.before(invaliddate)) {
                            matchList.add(programme);
                        }
                    } else {
                        enableList.add(programme);
                    }
                } else {
                    noVersionList.add(programme);
                }
            }
            // Buckets are tried in order (date match, then versioned, then unversioned), and the
            // first non-empty one supplies the programme; within a versioned bucket
            // getProgrammeData chooses by latest effect date, then latest audit date, then largest
            // id.
            if (!matchList.isEmpty()) {
                Long programId = getProgrammeData(matchList);
                logger.info("matchList----配方id:" + programId);
                model.setValue("programme", programId, rowIndex);
            } else if (!enableList.isEmpty()) {
                Long programId = getProgrammeData(enableList);
                logger.info("enableList----配方id:" + programId);
                model.setValue("programme", programId, rowIndex);
            } else if (!noVersionList.isEmpty()) {
                // Among unversioned programmes the first in map order is the fallback. It is
                // replaced by the largest id among those sharing the latest audit date, e.g. audit
                // days 4, 9, 9 with ids 11, 12, 15 gives id 15.
                Long programId = noVersionList.get(0).getLong("id");
                List<DynamicObject> sameAuditList = getSameDateProgram(noVersionList, "auditdate");
                if (!sameAuditList.isEmpty()) {
                    Optional<DynamicObject> max = sameAuditList.stream().max(Comparator.comparing(x -> x.getLong("id")));
                    if (max.isPresent()) {
                        programId = max.get().getLong("id");
                    }
                }
                model.setValue("programme", programId, rowIndex);
            } else {
                model.setValue("programme", null, rowIndex);
            }
        } else {
            model.setValue("programme", null, rowIndex);
        }
    }

    /**
     * Returns the entries whose date equals the latest date in the list. For "effectdate" the date
     * is read from each entry's version, which therefore must not be null; for any other field it
     * is read from the entry itself.
     */
    private List<DynamicObject> getSameDateProgram(List<DynamicObject> matchList, String fieldName) {
        List<DynamicObject> sameEffect = new ArrayList<>(matchList.size());
        ZoneId zoneId = ZoneId.systemDefault();
        Date closestTime = null;
        if (fieldName.equalsIgnoreCase("effectdate")) {
            // nullsLast ranks a null date above every real date, so if any entry lacks the date
            // the maximum is null and the method returns an empty list.
            Comparator<DynamicObject> eventComparator =
                Comparator.comparing(x -> x.getDynamicObject("version").getDate(fieldName),
                    Comparator.nullsLast(Date::compareTo));
            Optional<DynamicObject> maxdate = matchList.stream().max(eventComparator);
            if (maxdate.isPresent()) {
                closestTime = maxdate.get().getDynamicObject("version").getDate(fieldName);
            }
        } else {
            Comparator<DynamicObject> dateComparator =
                Comparator.comparing(x -> x.getDate(fieldName), Comparator.nullsLast(Date::compareTo));
            Optional<DynamicObject> maxdate = matchList.stream().max(dateComparator);
            if (maxdate.isPresent()) {
                closestTime = maxdate.get().getDate(fieldName);
            }
        }
        for (DynamicObject pdata : matchList) {
            Date effdate = null;
            if (fieldName.equalsIgnoreCase("effectdate")) {
                DynamicObject version = pdata.getDynamicObject("version");
                effdate = version.getDate(fieldName);
            } else {
                effdate = pdata.getDate(fieldName);
            }
            // 查找与生效最近的版本列表
            if (effdate != null && closestTime != null) {
                // Both dates are converted in the system zone before the equality test, e.g.
                // effect days 3, 7, 7 give closestTime day 7 and the two day-7 entries are
                // returned.
                LocalDateTime time = effdate.toInstant().atZone(zoneId).toLocalDateTime();
                LocalDateTime closestLocalTime = closestTime.toInstant().atZone(zoneId).toLocalDateTime();
                if (time.compareTo(closestLocalTime) == 0) {
                    sameEffect.add(pdata);
                }
            }
        }
        return sameEffect;
    }

    /**
     * Expects a non-empty list. The first entry with the latest effect date is chosen, and ties go
     * to the latest audit date and then to the largest id.
     */
    private Long getProgrammeData(List<DynamicObject> matchList) {
        // 生效日期最近
        List<DynamicObject> sameEffectList = getSameDateProgram(matchList, "effectdate");
        // Reads index 0 without a size check, so callers must pass entries whose version effect
        // date leaves the tied list non-empty.
        Long programId = sameEffectList.get(0).getLong("id");
        // 日期最近中 审核日期最近
        if (sameEffectList.size() > 1) {
            List<DynamicObject> sameAuditList = getSameDateProgram(sameEffectList, "auditdate");
            // When no tied entry has an audit date, the list is empty and the first entry with the
            // latest effect date is kept.
            if (!sameAuditList.isEmpty()) {
                Optional<DynamicObject> max = sameAuditList.stream().max(Comparator.comparing(x -> x.getLong("id")));
                if (max.isPresent()) {
                    programId = max.get().getLong("id");
                }
            }
        }
        return programId;
    }

    private void programmeBeforeF7(BeforeF7SelectEvent evt) {
        IDataModel model = this.getModel();
        int row = evt.getRow();
        DynamicObject masterObj = DynamicObjDataUtil.getDataModelDynamicObjectData(model, "materielmasterid", row);
        // The picker needs the row's material master to filter by; without it the selection is
        // cancelled and a tip asks for the material first.
        if (null == masterObj) {
            this.getView()
                .showTipNotification(ResManager.loadKDString("请先填写“物料”。", "PropMftOrderEdit_0", "mmc-prop-formplugin",
                    new Object[0]));
            evt.setCancel(true);
            return;
        }
        ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
        // The list is always limited to the row's material, and this filter is added last, after
        // any version filter.
        QFilter qfilter = new QFilter("material", "=", masterObj.getPkValue());

        boolean isenablematerialversion = false;
        if (masterObj != null) {
            masterObj = MaterialQueryHelper.getDataCacheByID(masterObj.getPkValue());
            isenablematerialversion = masterObj.getBoolean("isenablematerialversion");
        }
        Map<Object, DynamicObject> programmeMap = BusinessDataServiceHelper.loadFromCache("fmm_programe",
            "id,version",
            new QFilter[] {qfilter});

        List<Long> pkValues = new ArrayList<>();
        // Only for materials with versioning enabled and a row expand-BOM date is the list
        // narrowed further, to programmes whose version effect and invalid dates strictly enclose
        // that date.
        if (isenablematerialversion) {
            // 有效日期：使用分录中的展开时间
            Object exptendtimeObj = getModel().getValue("expendbomtime", row);
            if (null != exptendtimeObj && programmeMap != null) {
                for (Map.Entry<Object, DynamicObject> entry : programmeMap.entrySet()) {
                    DynamicObject programme = entry.getValue();
                    DynamicObject version = programme.getDynamicObject("version");
                    if (version != null) {
                        Date exptendtime = (Date) exptendtimeObj;
                        Date invaliddate = version.getDate("invaliddate");
                        Date effectdate = version.getDate("effectdate");
                        if (invaliddate != null && effectdate != null && exptendtime.after(effectdate)
                            && exptendtime.before(invaliddate)) {
                            pkValues.add(programme.getLong("id"));
                        }
                    }
                }
                // The id filter is added even when no programme qualified, leaving an empty id
                // list in the condition.
                QFilter idFilter = new QFilter("id", "in", pkValues);
                listShowParameter.getListFilterParameter().getQFilters().add(idFilter);
            }
        }
        // 单选
        listShowParameter.setMultiSelect(false);
        listShowParameter.getListFilterParameter().getQFilters().add(qfilter);
    }

    /**
	 * 配方界面字段改变事件
	 *
	 * @param changeData
	 */
    private void programmePropChange(ChangeData changeData) {
        int rowIndex = changeData.getRowIndex();
        Object newValue = changeData.getNewValue();
        // Split so the row index and new value can be passed directly, without a ChangeData.
        programmePropChange(rowIndex, newValue);
    }

    private void programmePropChange(int rowIndex, Object newValue) {
        IDataModel model = this.getModel();
        /* 先删除已经存在的关联品指令行 */
        deleteRelEntryRow(rowIndex);

        Map<Integer, Map<String, Object>> propChangeMap = new HashMap<>(16);
        // Between beginInit and endInit, model.setValue does not raise change events, so the
        // values written here (production line, version, yield rate, inserted rows) do not set off
        // their own handlers.
        model.beginInit();
        if (newValue instanceof DynamicObject) {
            DynamicObject programe = (DynamicObject) newValue;
            /* 产线 */
            DynamicObject proute = programe.getDynamicObject("proroute");
            // A programme without a route sets production line id 0, clearing the field instead of
            // keeping the old value.
            Object workCenterPk = null == proute ? Long.valueOf(0) : proute.getPkValue();
            model.setValue("productline", workCenterPk, rowIndex);

            /* 版本 */
            Long versionId = programe.getLong("version.id");
            model.setValue("versionid_id", versionId, rowIndex);

            /* 损耗率 */
            model.setValue("yieldrate", programe.get("yieldrate"), rowIndex);

            /* 插入关联品行 */
            DynamicObjectCollection groupEntity = programe.getDynamicObjectCollection("groupentity");
            List<String> relproductList = Arrays.asList("A", "B");
            Date now = KDDateUtils.now();
            // 分录有效日期、有效状态
            Set<DynamicObject> relProductSet = groupEntity.stream().filter(
                x -> relproductList.contains(x.getString("prodtype")) && null != x.get("entrymaterial")
                  && now.after(x.getDate("entryvaliddate")) && now.before(x.getDate("entryinvaliddate")))
                .collect(Collectors.toSet());
            DynamicObject orgObj = DynamicObjDataUtil.getDataModelDynamicObjectData(model, "org");
            // New rows are inserted only when there are qualifying group entries and the order has
            // an org, because material production info is looked up per org.
            if (!relProductSet.isEmpty() && null != orgObj) {
                relProductprogrammePropChange(rowIndex, model, propChangeMap, programe, workCenterPk, relProductSet, orgObj);
            }
        }
        model.endInit();
        /* 单据体表头设值， 需要在开启完全监听后，不然会和单据体指令一样传递到下层 */
        propChangeMap
            .forEach((index, value) -> value.forEach((propKey, propvalue) -> model.setValue(propKey, propvalue, index)));
        TreeEntryGrid treeEntryGrid = this.getControl("treeentryentity");
        // Expands the main row so the new attached rows are visible, refreshes the tree, then
        // selects the main row again.
        treeEntryGrid.expand(rowIndex);
        this.getView().updateView("treeentryentity");
        treeEntryGrid.selectRows(rowIndex);
    }

    /**
	 * 根据配方的联副产品插入分录行
	 * @param rowIndex
	 * @param model
	 * @param propChangeMap
	 * @param programe
	 * @param workCenterPk
	 * @param relProductSet
	 * @param orgObj
	 */
    private void relProductprogrammePropChange(int rowIndex, IDataModel model,
        Map<Integer, Map<String, Object>> propChangeMap, DynamicObject programe, Object workCenterPk,
        Set<DynamicObject> relProductSet, DynamicObject orgObj) {
        /* 物料信息 */
        Map<Long, Object> orgMaterialMftInfoMap = new HashMap<>(16);
        Set<Long> supplyOrgIdSet = new HashSet<>(16);
        // Production info is fetched once for all group materials in the order's org. The result
        // is keyed by material master id, which is why each lookup below uses the entry material's
        // primary key.
        Set<Long> materialIdSet =
            relProductSet.stream().map(x -> x.getDynamicObject("entrymaterial").getLong("id"))
            .collect(Collectors.toSet());
        Map<Long, Set<Long>> orgMasterMap = new HashMap<>(16);
        Long orgId = orgObj.getLong("id");
        orgMasterMap.put(orgId, materialIdSet);
        CreateStockUtils.getMaterialMftInfoByMaster(orgId, orgMaterialMftInfoMap,
            orgMasterMap, supplyOrgIdSet);
        // The helper fills orgMaterialMftInfoMap in place; the entry for the order's org holds the
        // per-material production info.
        Map<Long, DynamicObject> materialMftInfoMap = (Map<Long, DynamicObject>) orgMaterialMftInfoMap.get(orgId);
        StringBuilder errorMsg = new StringBuilder();
        if (!materialMftInfoMap.isEmpty()) {
            for (DynamicObject relProduct : relProductSet) {
                DynamicObject entryMaterial = relProduct.getDynamicObject("entrymaterial");
                if (null == entryMaterial) {
                    continue;
                }
                Object masterId = entryMaterial.getPkValue();
                Object mftmaterialObj = materialMftInfoMap.get(masterId);
                if (mftmaterialObj instanceof DynamicObject) {
                    DynamicObject mftmaterial = (DynamicObject) mftmaterialObj;
                    // Each qualifying group entry gets its own new row, inserted with the main
                    // row's index as the anchor. deleteRelEntryRow and autoChangeCoproduct later
                    // treat rows whose pid equals the main row's id as belonging to it.
                    int insertRowIndex = model.insertEntryRow("treeentryentity", rowIndex);
                    // changetype exists only on some entry layouts; when present, "A" marks the
                    // row as inserted.
                    if (model.getEntryRowEntity("treeentryentity", insertRowIndex).containsProperty("changetype")) {
                        model.setValue("changetype", "A", insertRowIndex); // A 是插入行
                    }
                    model.setValue("producttype", relProduct.get("prodtype"), insertRowIndex);// 产品类型
                    model.setValue("material", mftmaterial, insertRowIndex);
                    model.setValue("materielmasterid", masterId, insertRowIndex);
                    model.setValue("versionid", relProduct.get("entryversion"), insertRowIndex); // 料品版本
                    model.setValue("outputoperation", relProduct.get("prodstage"), insertRowIndex); // 产出阶段
                    /* 单位 */
                    DynamicObject unitDO = mftmaterial.getDynamicObject("mftunit");
                    model.setValue("unit", unitDO, insertRowIndex);
                    /* 基本单位 */
                    DynamicObject material = mftmaterial.getDynamicObject("masterid");
                    // Base and auxiliary units are read from the cached full material record,
                    // because the master reference on the production info may not carry them.
                    material = MaterialQueryHelper.getDataCacheByID(material.getPkValue());
                    DynamicObject baseunitDO = material.getDynamicObject("baseunit");
                    model.setValue("baseunit", baseunitDO, insertRowIndex);
                    /* 辅助单位 */
                    DynamicObject auxunitDO = material.getDynamicObject("auxptyunit");
                    model.setValue("auxptyunit", auxunitDO, insertRowIndex);

                    // **根据关联品比例转换单位和数量
                    BigDecimal mainBaseQty =
                        DynamicObjDataUtil.getDataModelBigDecimalData(model, "baseqty", rowIndex);
                    // Base quantity follows the group entry's ratio, rounded to the base unit's
                    // precision and rounding type, e.g. main base quantity 100 with numerator 3
                    // and denominator 4 gives 75.
                    BigDecimal baseQty = mainBaseQty
                        .multiply(relProduct.getBigDecimal("entryqtynumerator"))
                        .divide(relProduct.getBigDecimal("entryqtydenominator"),
                            MPDMMftGenStocksUtils.getPrecision(baseunitDO),
                            MPDMMftGenStocksUtils.getRoundType(baseunitDO));
                    // The base quantity is converted into the production unit before it is stored
                    // as the row quantity.
                    BigDecimal qty = BillUnitAndQtytHelper.getDesQtyConv(material, baseunitDO, baseQty, unitDO);
                    // 基本单位设值需要在完全监听后，不然会触发辅助计量单位变更事件，辅助单位那边类型转换报错
                    // 先记下来，到时候统一设值
                    addPropChangeValue(propChangeMap, insertRowIndex, "qty", qty);
                    // Department, production line, tracking number, plan times, expand-BOM date,
                    // inbound org, alternate route, yield rate and plan and task status are all
                    // copied from the main row, so the attached row follows the same schedule and
                    // route.
                    model.setValue("producedept", model.getValue("producedept", rowIndex), insertRowIndex); // 生产部门

                    /* 自动产线 */
                    // 获取主产品的 产线
                    model.setValue("productline", workCenterPk, insertRowIndex);

                    model.setValue("tracknumber", model.getValue("tracknumber", rowIndex), insertRowIndex);// 跟踪号
                    model.setValue("planbegintime", model.getValue("planbegintime", rowIndex), insertRowIndex); // 计划开始时间
                    model.setValue("planpreparetime", model.getValue("planpreparetime", rowIndex), insertRowIndex); // 计划开工时间
                    model.setValue("planendtime", model.getValue("planendtime", rowIndex), insertRowIndex); // 计划完工时间
                    model.setValue("expendbomtime", model.getValue("expendbomtime", rowIndex), insertRowIndex); // 展开BOM日期
                    model.setValue("inwardept", model.getValue("inwardept", rowIndex), insertRowIndex); // 入库组织
                    model.setValue("routereplace", model.getValue("routereplace", rowIndex), insertRowIndex); // 替代工艺路线
                    model.setValue("programme", programe, insertRowIndex);

                    model.setValue("yieldrate", model.getValue("yieldrate", rowIndex), insertRowIndex);
                    model.setValue("planstatus", model.getValue("planstatus", rowIndex), insertRowIndex); // 计划状态
                    model.setValue("taskstatus", model.getValue("taskstatus", rowIndex), insertRowIndex); // 任务状态
                    // **设置流程-工单
                    if (model.getEntryRowEntity("treeentryentity", insertRowIndex).containsProperty("mftorder")) {
                        model.setValue("mftorder", getModel().getValue("mftorder", rowIndex), insertRowIndex);
                        model.setValue("srcbillid", getModel().getValue("srcbillid", rowIndex), insertRowIndex);
                    }
                    // Default stock info is looked up for the main row's inbound org and the group
                    // entry's material, and held back like the quantity so its change event runs
                    // after endInit.
                    DynamicObject org = (DynamicObject) this.getModel().getValue("inwardept", rowIndex);
                    DynamicObject materialInvInfo = MaterialInvInfoHelper.getMaterialInvInfo(org, entryMaterial);
                    // 物料默认库存
                    addPropChangeValue(propChangeMap, insertRowIndex, "materielinv", materialInvInfo);
                } else {
                    // Materials without production info get no row; their number and name are
                    // gathered into one tip instead of stopping the other rows.
                    String info = String.format(ResManager.loadKDString("物料%1$s%2$s未找到物料生产信息，无法生成联副产品分录行\n",
                        "PropMftOrderEdit_2", "mmc-prop-formplugin", new Object[0]),
                        entryMaterial.getString("number"), entryMaterial.getString("name"));
                    errorMsg.append(info);
                }
            }
        } else {
            // When the org has no production info at all, every group material is reported, by
            // number only.
            for (DynamicObject relProduct : relProductSet) {
                DynamicObject entryMaterial = relProduct.getDynamicObject("entrymaterial");
                if (null == entryMaterial) {
                    continue;
                }
                String info = String.format(
                    ResManager.loadKDString("物料%1$s未找到物料生产信息，无法生成联副产品分录行。\n", "PropMftOrderEdit_2",
                        "mmc-prop-formplugin", new Object[0]),
                    entryMaterial.getString("number"));
                errorMsg.append(info);
            }
        }

        if (errorMsg.toString().length() > 0) {
            this.getView().showTipNotification(errorMsg.toString());
        }
    }

    /**
	 * 删除本行关联的分录行
	 */
    private void deleteRelEntryRow(int rowIndex) {
        // The main row's entry id is what attached rows carry as pid.
        long rowid = (long) this.getModel().getValue("treeentryentity.id", rowIndex);
        int rowCount = this.getModel().getEntryRowCount("treeentryentity");
        // Walks from the last row down so that deleting a row does not shift the indices of rows
        // not yet visited.
        for (int i = rowCount - 1; i >= 0; i--) {
            String producttype = (String) this.getModel().getValue("producttype", i);
            // Main-product rows ("C") are never deleted here, even if their pid matched; a null
            // pid counts as 0.
            if (!"C".equals(producttype)) {
                long pid = null == this.getModel().getValue("pid", i) ? 0 : (long) this.getModel().getValue("pid", i);
                if (rowid == pid) {
                    this.getModel().deleteEntryRow("treeentryentity", i);
                }
            }
        }
    }

    /**
	 * 重新计算联副产品分录
	 * 
	 * @param changeData
	 */
    private void qtyPropChange(ChangeData changeData) {
        IDataModel model = this.getModel();
        int rowIndex = changeData.getRowIndex();
        String producttype = (String) model.getValue("producttype", rowIndex);
        // Only a main product's quantity drives the attached rows. Attached rows return here,
        // which also ends the chain when this method writes qty on them.
        if (!"C".equals(producttype)) {
            return;
        }
        // The new quantity also becomes the main row's plan quantity.
        this.getModel().setValue("planqty", changeData.getNewValue(), rowIndex);
        int rowCount = model.getEntryRowCount("treeentryentity");
        DynamicObject mainProdutRow = model.getEntryRowEntity("treeentryentity", rowIndex);

        Object mainId = mainProdutRow.get("id");
        // Only rows after the main row are looked at, from the end down, and only those whose pid
        // equals the main row's id are recalculated.
        for (int i = rowCount - 1; i > rowIndex; i--) {
            DynamicObject entryentity = model.getEntryRowEntity("treeentryentity", i);
            DynamicObject programme = (DynamicObject)model.getValue("programme", rowIndex);
            DynamicObject copmaterial = (DynamicObject)model.getValue("materielmasterid", i);
            //联副产品列表以配方维护的联副产品为主，生产工单列表只是配方维护产品的子集，联副产品克隆数据应根据配方找回联副产品的基础单位数量
            if(entryentity.get("pid").equals(mainId) && copmaterial != null && programme != null){
                // The ratio is read from the programme's group entry for this row's material, not
                // from the order row, so edited co-product rows return to the programme's ratio.
                QFilter qFilter = new QFilter("id", "=", programme.getLong("id"));
                qFilter.and(new QFilter("groupentity.entrymaterial", "=", copmaterial.getPkValue()));
                DynamicObjectCollection coproductCollection =
                    QueryServiceHelper.query("fmm_programe",
                        "groupentity.entryqtynumerator, groupentity.entryqtydenominator",
                        new QFilter[] {qFilter});
                //主生产工单数量修改时需要同步修改联副产品数量，数量原则：联副产品基础单位数量 = 生产工单基础单位数量 * (配方维护的联副产品分子 / 分母)
                if(coproductCollection != null && !coproductCollection.isEmpty()){
                    DynamicObject mftmaterial = entryentity.getDynamicObject("material");
                    DynamicObject material = mftmaterial.getDynamicObject("masterid");
                    DynamicObject baseunitDO = entryentity.getDynamicObject("baseunit");
                    DynamicObject unitDO = entryentity.getDynamicObject("unit");
                    // Only the first returned row supplies numerator and denominator.
                    DynamicObject coproduct = coproductCollection.get(0);
                    BigDecimal entryQtyNumerator = coproduct.getBigDecimal("groupentity.entryqtynumerator");
                    BigDecimal entryQtyDenominator = coproduct.getBigDecimal("groupentity.entryqtydenominator");
                    BigDecimal mainBaseQty = (BigDecimal)model.getValue("baseqty",rowIndex);
                    // The ratio applies only when numerator and denominator are both positive,
                    // e.g. main base quantity 200 with 1/4 gives 50. Otherwise the main base
                    // quantity is copied unchanged.
                    if (entryQtyNumerator.compareTo(BigDecimal.ZERO) > 0
                        && entryQtyDenominator.compareTo(BigDecimal.ZERO) > 0) {
                        mainBaseQty = mainBaseQty
                            .multiply(entryQtyNumerator)
                            .divide(entryQtyDenominator,MPDMMftGenStocksUtils.getPrecision(baseunitDO),
                                MPDMMftGenStocksUtils.getRoundType(baseunitDO));
                    }
                    model.setValue("baseqty", mainBaseQty, i);
                    // The new base quantity is converted into the row's own unit and written as
                    // both quantity and plan quantity.
                    BigDecimal mainQty = BillUnitAndQtytHelper.getDesQtyConv(material, baseunitDO, mainBaseQty, unitDO);
                    model.setValue("qty", mainQty, i);
                    if (null != entryentity) {
                        // Recomputes the auxiliary quantity from the new base quantity and base
                        // unit, using the row's material master and auxiliary unit, and refreshes
                        // only that cell.
                        AuxQtyAndUnitHelper.changeUntAndQty(entryentity,null == entryentity.getDynamicObject("material") ?
                            null : entryentity.getDynamicObject("material").getDynamicObject("masterid"),
                                entryentity.getDynamicObject("auxptyunit"), "baseqty", "baseunit","auxptyqty");
                        this.getView().updateView("auxptyqty", i);
                    }
                    model.setValue("planqty", mainQty, i);
                }

            }
        }
    }

    /**
	 * 添加更新字段属性变更map
	 * 
	 * @param propChangeMap
	 * @param rowIndex
	 * @param propKey
	 * @param propValue
	 */
	private void addPropChangeValue(Map<Integer, Map<String, Object>> propChangeMap, int rowIndex, String propKey,
			Object propValue) {
		// Creates the inner map for a row on first use; writing the same field again for a row
		// keeps only the last value.
		Map<String, Object> propMap = propChangeMap.get(rowIndex);
		if (null == propMap) {
			propMap = new HashMap<>(16);
			propChangeMap.put(rowIndex, propMap);
		}
		propMap.put(propKey, propValue);
	}

    /**
	 * 单据类型字段改变事件
	 *
	 * @param changeData
	 */
    private void transactypePropChange(ChangeData changeData) {
        IDataModel model = this.getModel();
        Object newValue = changeData.getNewValue();
        // Version visibility is updated from the new type before the rows are cleared, including
        // when the type is cleared.
        PropBillHelper.versionVisiable(newValue, getView());
        String stockMaterials = "";
        if (newValue instanceof DynamicObject) {
            DynamicObject transactype = (DynamicObject) newValue;
            stockMaterials = transactype.getString("stockmaterials");
        }
        // stockmaterials "A" clears programmes, "D" clears BOMs, and any other or empty value
        // clears both. Clearing a programme goes through programmePropChange, which deletes that
        // row's attached rows, and walking from the last row keeps the unvisited rows' indices
        // valid.
        int rowCount = this.getModel().getEntryRowCount("treeentryentity");
        for (int i = rowCount - 1; i >= 0; i--) {
            if ("A".equals(stockMaterials)) {
                model.setValue("programme", null, i);
            } else if ("D".equals(stockMaterials)) {
                model.setValue("bomid", null, i);
            } else {
                model.setValue("programme", null, i);
                model.setValue("bomid", null, i);
            }
        }
    }

    /**
	 * 展开bom日期字段改变事件
	 *
	 * @param changeData
	 */
    private void expendBomTimeChange(ChangeData changeData) {
        // 根据物料的启用版本号进行判定
        Object newValue = changeData.getNewValue();
        Object oldValue = changeData.getOldValue();
        int rowIndex = changeData.getRowIndex();
        // The versioning flag comes from the cached full record of the row material's master; with
        // no material on the row the check is skipped.
        DynamicObject masterObj = (DynamicObject) getModel().getValue("material", rowIndex);
        boolean isenablematerialversion = false;
        if (masterObj != null) { // 获取物料
            DynamicObject masterdata = masterObj.getDynamicObject("masterid");
            masterObj = MaterialQueryHelper.getDataCacheByID(masterdata.getPkValue());
            isenablematerialversion = masterObj.getBoolean("isenablematerialversion");
        }
        // 已启用，则需要判断展开时间所在配方版本生效时间内
        if (isenablematerialversion) {
            // 获取当前配方版本的有效时间
            DynamicObject programme = (DynamicObject) getModel().getValue("programme", rowIndex);
            // No programme, a cleared date, or a programme without a version leaves the new date
            // unchecked and not copied to attached rows.
            if (programme == null || newValue == null) {
                return;
            }
            DynamicObject bomversion = (DynamicObject) programme.get("version");
            if (bomversion == null) {
                return;
            }
            // The version is reloaded from bd_programeversion so its effect and invalid dates are
            // current.
            bomversion = BusinessDataServiceHelper.loadSingleFromCache(bomversion.getPkValue(), "bd_programeversion");
            Date effectdate = bomversion.getDate("effectdate");
            Date invaliddate = bomversion.getDate("invaliddate");
            // 获取展开bom日期
            Date expendbomtime = (Date) newValue;
            // Valid range runs from the effect date (included) to the invalid date (excluded),
            // e.g. effect day 10 and invalid day 20 accept day 10 and reject day 20.
            if (expendbomtime.compareTo(effectdate) < 0 || expendbomtime.compareTo(invaliddate) >= 0) {
                // 日期不在有效期，提示且要修改
                this.getView().showTipNotification(ResManager.loadKDString("展开时间修改后不在配方有效期内，请重新修改。", "PropMftOrderEdit_1",
                    "mmc-prop-formplugin", new Object[0]));
                // Puts the old date back; the ignore flag set by the caller keeps this write from
                // starting another check.
                getModel().setValue("expendbomtime", oldValue, rowIndex);
            }
        }
        // Runs whether or not the date was reverted or checked, so attached rows always end with
        // the date the main row now holds.
        autoChangeCoproduct(rowIndex, "expendbomtime");
    }

    /**
     * Copies the main row's production line or expand-BOM date onto each non-main row whose pid
     * equals the main row's id. Any other key changes nothing, and a null pid counts as 0.
     */
    private void autoChangeCoproduct(int rowIndex, String changekey) {
        long rowid = (long) this.getModel().getValue("treeentryentity.id", rowIndex);
        int rowCount = this.getModel().getEntryRowCount("treeentryentity");
        // The copy is written with model.setValue, so each attached row raises its own change
        // event, which finds no rows of its own.
        for (int i = rowCount - 1; i >= 0; i--) {
            String producttype = (String) this.getModel().getValue("producttype", i);
            if (!"C".equals(producttype)) {
                long pid = null == this.getModel().getValue("pid", i) ? 0 : (long) this.getModel().getValue("pid", i);
                if (rowid == pid) {
                    switch (changekey) {
                        case "productline":
                            Object workcenter = this.getModel().getValue("productline", rowIndex);
                            getModel().setValue("productline", workcenter, i);
                            break;
                        case "expendbomtime":
                            Object expandbomtime = this.getModel().getValue("expendbomtime", rowIndex);
                            getModel().setValue("expendbomtime", expandbomtime, i);
                            break;
                    }
                }
            }
        }
    }

}
