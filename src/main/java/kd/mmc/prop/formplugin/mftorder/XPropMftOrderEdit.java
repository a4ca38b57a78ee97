/*
 * Drives the edit form of a change bill whose tree entry rows each point at a production order.
 * The form checks header fields before operations and keeps the transaction type in step with the
 * rows, asking before it clears them. It locks entry columns by each row's change type and fills a
 * row's source id and number from a picked order. One page-cache flag, shared by propertyChanged,
 * confirmCallBack and closedCallBack, stops the form's own setValue calls from running
 * propertyChanged again. Source orders are chosen through a filtered list, and imported rows get
 * their prepare time from the begin time when it is missing.
 */
package kd.mmc.prop.formplugin.mftorder;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bd.mpdm.common.mftorder.enums.ChangeTypeEnum;
import kd.bd.mpdm.common.mftorder.enums.ManuBillBizStatusEnum;
import kd.bd.mpdm.common.mftorder.enums.ManuBillPlanStatusEnum;
import kd.bd.mpdm.common.mftorder.enums.ManuBillProductTypeEnum;
import kd.bd.mpdm.common.mftorder.utils.MetaDataHelper;
import kd.bd.mpdm.common.stockchange.utils.ChangeConfigUtils;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.RefBillEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mmc.prop.common.mftorder.utils.OrderUtils;

/**
 * Listens to entry row clicks, the mftorder F7 lookup, control clicks and hyperlinks, so that one
 * instance handles all events of the bill form.
 */
public class XPropMftOrderEdit extends AbstractBillPlugIn
		implements ClickListener, RowClickEventListener, HyperLinkClickListener, BeforeF7SelectListener {

	/**
	 * Page-cache key for the re-entry guard: while it holds "true", propertyChanged returns at
	 * once, so values set by code don't start the same handlers again.
	 */
	private final static String XMFTORDERX = "xmftorderX";
	private final static String FALSE = "false";

	/**
	 * Row columns that entryRowClick disables whenever the clicked row's change type is MODIFY or
	 * CANCEL.
	 */
	private final static String[] OTHERFIELDS = { "entrybatchno", "entryauxproperty", "entryyieldrate", "scrapqty" };

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// The tree entry grid must be fetched here because both the row-click and the hyperlink
		// listeners are attached to it.
		EntryGrid entryGrid = this.getView().getControl("treeentryentity");
		// 单据分录选中行改变
		entryGrid.addRowClickListener(this);

		RefBillEdit mftorder = this.getView().getControl("mftorder");
		mftorder.addBeforeF7SelectListener(this);

		entryGrid.addHyperClickListener(this);

		// 注册源单字段点击事件，打开上游单据列表
		this.addClickListeners("srcbillno");

	}

	@Override
	public void beforeBindData(EventObject e) {
		// Only a new bill, not one loaded from the database, gets its PIDs rebuilt by
		// OrderUtils.updatePID before binding.
		boolean fromDatabase = this.getModel().getDataEntity().getDataEntityState().getFromDatabase();
		if (!fromDatabase) {
			OrderUtils.updatePID(this.getModel().getDataEntity());
		}
		// Marking the model unchanged after the PID update means that step alone doesn't make the
		// form ask to save on close.
		this.getModel().setDataChanged(false);
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs e) {
		// For "draw" and "newentry" alike, the missing-field messages are joined into one tip and
		// the operation is cancelled. For example, with both org and transaction type empty, the
		// tip reads both messages and then the draw or add-row suffix.
		FormOperate op = (FormOperate) e.getSource();
		if (StringUtils.equals("draw", op.getOperateKey())) { // 直接选单
			Object org = this.getModel().getValue("org");
			Object tran = this.getModel().getValue("transactiontype");
			StringBuilder err = new StringBuilder();
			if (org == null) {
				err.append(ResManager.loadKDString("生产组织为空，", "XPropMftOrderEdit_0", "mmc-prop-formplugin", new Object[0]));
			}
			if (tran == null) {
				err.append(
						ResManager.loadKDString("生产事务类型为空，", "XPropMftOrderEdit_1", "mmc-prop-formplugin", new Object[0]));
			}
			// Any text in the buffer means at least one required header field is empty, so the
			// operation is stopped before it runs.
			if (err.length() > 0) {
				err.append(ResManager.loadKDString("不允许选单。", "XPropMftOrderEdit_2", "mmc-prop-formplugin", new Object[0]));
				this.getView().showTipNotification(err.toString());
				e.setCancel(true);
			}
		} else if (StringUtils.equals("newentry", op.getOperateKey())) { // 新增行
			Object org = this.getModel().getValue("org");
			Object tran = this.getModel().getValue("transactiontype");
			StringBuilder err = new StringBuilder();
			if (org == null) {
				err.append(ResManager.loadKDString("生产组织为空，", "XPropMftOrderEdit_0", "mmc-prop-formplugin", new Object[0]));
			}
			if (tran == null) {
				err.append(
						ResManager.loadKDString("生产事务类型为空，", "XPropMftOrderEdit_1", "mmc-prop-formplugin", new Object[0]));
			}
			if (err.length() > 0) {
				err.append(ResManager.loadKDString("不允许增行。", "XPropMftOrderEdit_3", "mmc-prop-formplugin", new Object[0]));
				this.getView().showTipNotification(err.toString());
				e.setCancel(true);
			}
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String key = e.getProperty().getName();
		// The guard is checked before anything else, so values written while the flag is "true"
		// never reach the branches below.
		if ("true".equals(this.getPageCache().get(XMFTORDERX))) {
			return;
		}
		// The flag is raised for the whole handler and lowered only at the end; the early returns
		// in the transaction-type branch skip that final reset.
		this.getPageCache().put(XMFTORDERX, "true");
		// The row index is the changed row's, which the mftorder branch reads and writes.
		int currentIndex = e.getChangeSet()[0].getRowIndex();
		if ("transactiontype".equals(key)) {// 生产事务类型切换
			DynamicObject newObj = (DynamicObject) e.getChangeSet()[0].getNewValue();
			DynamicObject oldObj = (DynamicObject) e.getChangeSet()[0].getOldValue();
			String newtran;
			String oldtran = "";
			// A cleared transaction type is not allowed: the old value is put back under the
			// guard, a tip is shown, and the flag is lowered before returning.
			if (newObj == null) {
				this.getPageCache().put(XMFTORDERX, "true");
				this.getModel().setValue("transactiontype", oldObj);
				this.getView().showTipNotification(
						ResManager.loadKDString("生产事务类型不允许清空。", "XPropMftOrderEdit_4", "mmc-prop-formplugin", new Object[0]));
				this.getPageCache().put(XMFTORDERX, FALSE);
				return;
			}
			// Both ids are cached as strings so confirmCallBack can later restore one of them.
			// With no old value, the old id is an empty string.
			newtran = newObj.getPkValue().toString();
			if (oldObj != null) {
				oldtran = oldObj.getPkValue().toString();
			}
			this.getPageCache().put("newXOrderObj", newtran);
			this.getPageCache().put("oldXOrderObj", oldtran);

			// The confirm dialog shows only when there was an earlier type and the new id differs
			// from it. Picking the first type or the same type goes through without a prompt.
			if (oldObj != null && !newtran.equals(this.getPageCache().get("oldXOrderObj"))) {
				ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("tranChange", this);
				String confirmTip = ResManager.loadKDString("生产事务类型切换，将清除单据信息，是否切换？", "XPropMftOrderEdit_5",
						"mmc-prop-formplugin", new Object[0]);
				this.getView().showConfirm(confirmTip, MessageBoxOptions.OKCancel, ConfirmTypes.Default,
						confirmCallBacks);
			}
		} else if ("mftorder".equals(key)) {// 订单字段变更
			DynamicObject newObj = (DynamicObject) e.getChangeSet()[0].getNewValue();
			// The order is read again from the model for the changed row instead of taken from
			// the change set; null clears the row's source id and number.
			DynamicObject order = (DynamicObject) this.getModel().getValue("mftorder", currentIndex);

			if (order != null) {
				setOrderInfo(order, currentIndex);
			} else {
				setOrderInfo(null, currentIndex);
			}
		} else if ("programme".equals(key)) {// 生产方案变更
			setEntryEnable();
		}
		// Lowers the guard after a normal pass, so later user edits are handled again.
		this.getPageCache().put(XMFTORDERX, "false");
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		super.confirmCallBack(messageBoxClosedEvent);
		// Only the "tranChange" dialog opened in propertyChanged is handled here.
		if (StringUtils.equals("tranChange", messageBoxClosedEvent.getCallBackId())) {
			if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
				int entryNum = this.getModel().getEntryRowCount("treeentryentity");
				// Rows are deleted from the last index down so that each deletion leaves the lower
				// indexes still valid.
				for (int i = entryNum - 1; i >= 0; i--) {
					this.getModel().deleteEntryRow("treeentryentity", i);
				}
				// After the rows are gone, the entry fields are reset and some entry controls are
				// locked, and then the new transaction type is written.
				showEntryDetial();
				this.getModel().setValue("transactiontype", this.getPageCache().get("newXOrderObj"));
			} else {
				// On Cancel the old type id is written back with the guard raised, so this restore
				// doesn't open the confirm dialog again.
				this.getPageCache().put(XMFTORDERX, "true");
				this.getModel().setValue("transactiontype", this.getPageCache().get("oldXOrderObj"));
				this.getPageCache().put(XMFTORDERX, FALSE);
			}
		}
	}

	private void showEntryDetial() {
		// Writes null into every listed entry field; entryseq alone is set to -1, not null.
		this.getModel().setValue("entrymaterial", null);
		this.getModel().setValue("entrybatchno", null);
		this.getModel().setValue("entryauxproperty", null);
		this.getModel().setValue("entryyieldrate", null);
		this.getModel().setValue("entryestscrapqty", null);
		this.getModel().setValue("entryinwardept", null);
		this.getModel().setValue("entrywarehouse", null);
		this.getModel().setValue("entrylocation", null);
		this.getModel().setValue("entryiscontrolqty", null);
		this.getModel().setValue("entryinwarmax", null);
		this.getModel().setValue("entryinwarmin", null);
		this.getModel().setValue("entryrcvinhighlimit", null);
		this.getModel().setValue("entryrcvinlowlimit", null);
		this.getModel().setValue("entryoutputoperation", null);

		this.getModel().setValue("entryrptqty", null);
		this.getModel().setValue("entryreportqty", null);
		this.getModel().setValue("entryworkwasteqty", null);
		this.getModel().setValue("entrymtlcostqty", null);
		this.getModel().setValue("entryqualifiedqty", null);
		this.getModel().setValue("entryunqualifiedqty", null);
		this.getModel().setValue("entryscrapqty", null);
		this.getModel().setValue("entryrepairqty", null);
		this.getModel().setValue("entryreworkqty", null);
		this.getModel().setValue("entrypickingpairs", null);
		this.getModel().setValue("entrystockqty", null);
		this.getModel().setValue("entryquainwaqty", null);
		this.getModel().setValue("entryunquainwaqty", null);
		this.getModel().setValue("entryscrinwaqty", null);
		this.getModel().setValue("entryrepinwaqty", null);

		this.getModel().setValue("entryplansuretime", null);
		this.getModel().setValue("entrytransmittime", null);
		this.getModel().setValue("entrystartworktime", null);
		this.getModel().setValue("entryendworktime", null);
		this.getModel().setValue("entryclosetime", null);
		this.getModel().setValue("entrycompletime", null);

		this.getModel().setValue("entrysourcebilltype", null);
		this.getModel().setValue("entrysourcebillnumber", null);
		this.getModel().setValue("entrysourceentryseq", null);

		this.getModel().setValue("entryunit", null);
		this.getModel().setValue("entryseq", -1);
		this.getModel().setValue("entrybaseunit", null);
		this.getModel().setValue("entrybaseqty", null);
		this.getModel().setValue("entryauxptyunit", null);
		this.getModel().setValue("entryauxptyqty", null);
		// Once the fields are cleared, the warehouse, location, batch and other listed entry
		// columns are disabled.
		lockSomeControls();
	}

	private void lockSomeControls() {
		this.getView().setEnable(false, "entrybatchno");
		this.getView().setEnable(false, "entryauxproperty");
		this.getView().setEnable(false, "entryinwardept");
		this.getView().setEnable(false, "entrywarehouse");
		this.getView().setEnable(false, "entrylocation");
		this.getView().setEnable(false, "entryiscontrolqty");
		this.getView().setEnable(false, "entryinwarmax");
		this.getView().setEnable(false, "entryinwarmin");
		this.getView().setEnable(false, "entryoutputoperation");
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// Rows with no data are removed before counting, so the count below sees only real rows.
		this.getModel().clearNoDataRow();
		this.getModel().forceClearNoDataRow();
		int billEntryCount = this.getModel().getEntryRowCount("treeentryentity");
		// The bill type can be edited only while the bill has no entry rows, because existing rows
		// were built for the current type.
		if (billEntryCount == 0) {
			this.getView().setEnable(true, "billtype");
		} else {
			this.getView().setEnable(false, "billtype");
		}
		setEntryEnable();
		this.getView().setEnable(false, "entrustdept");
	}

	private void setEntryEnable() {

		// Locks entry columns row by row from each row's changetype and producttype. It runs after
		// binding, on a change of "programme" and after save.
		IDataEntityType dt = this.getModel().getDataEntity().getDataEntityType();
		int billEntryCount = this.getModel().getEntryRowCount("treeentryentity");
		String[] allEntryFields = MetaDataHelper.getAllPropertyName4Entry(dt, "treeentryentity");
		// unconfiguredFields is every entry property except those that ChangeConfigUtils returns for
		// "prop_xmftorder" and "a", so a "B" row keeps only those configured columns open.
		String[] unconfiguredFields = getDifferentFromString(allEntryFields,
				ChangeConfigUtils.getEntryFields("prop_xmftorder", "a"));
		for (int i = 0; i < billEntryCount; i++) {
			// A "B" row has all non-configured columns locked, plus planbegintime when its
			// taskstatus is also "B".
			if ("B".equals(this.getModel().getValue("changetype", i))) {
				this.getView().setEnable(false, i, unconfiguredFields);
				// 变更类型为修改且任务状态为B时锁定计划开工时间
				String taskStatus = (String) this.getModel().getValue("taskstatus", i);
				if ("B".equals(taskStatus)) {
					this.getView().setEnable(false, i, new String[] { "planbegintime" });
				}
			} else if ("C".equals(this.getModel().getValue("changetype", i))) {
				// A "C" row has every entry column locked.
				this.getView().setEnable(false, i, allEntryFields);
			} else if (!"C".equals(this.getModel().getValue("producttype", i))) {
				this.getView().setEnable(false, i, new String[] { "mftorder" });
			}
		}

	}

	private String[] getDifferentFromString(String[] s1, String[] s2) {
		// Returns s1 minus s2 as a set difference. For example, {a, b, c} minus {b} gives {a, c};
		// duplicates collapse and the order of the result is not fixed.
		HashSet<String> hs1 = new HashSet<String>(Arrays.asList(s1));
		HashSet<String> hs2 = new HashSet<String>(Arrays.asList(s2));
		hs1.removeAll(hs2);
		return hs1.toArray(new String[0]);
	}

	@Override
	public void afterAddRow(AfterAddRowEventArgs e) {
		super.afterAddRow(e);
		String entryName = e.getEntryProp().getName();
		RowDataEntity[] rows = e.getRowDataEntities();
		if ("treeentryentity".equals(entryName)) {
			// Each row added to the tree entry starts with changetype "A"; other entries are left
			// alone.
			for (RowDataEntity row : rows) {
				int rowIndex = row.getRowIndex();
				// 新建默认新增
				this.getModel().setValue("changetype", "A", rowIndex);
			}
		}
	}

	@Override
	public void entryRowClick(RowClickEvent evt) {
		EntryGrid entryGrid = (EntryGrid) evt.getSource();// 事件源，单据体控件
		int row = evt.getRow();// 选中行
		// 单据体分录
		if ("treeentryentity".equals(entryGrid.getKey())) {
			String changeType = (String) this.getModel().getValue("changetype", row);
			// For MODIFY or CANCEL rows the OTHERFIELDS columns are locked and the location column
			// is re-enabled only when the header warehouse has locations turned on; other rows
			// unlock the OTHERFIELDS columns.
			if (ChangeTypeEnum.MODIFY.getValue().equals(changeType)
					|| ChangeTypeEnum.CANCEL.getValue().equals(changeType)) {
				this.getView().setEnable(false, OTHERFIELDS);
				unlockLoacation(row);
			} else {
				this.getView().setEnable(true, OTHERFIELDS);
			}
		}
	}

	@Override
	public void click(EventObject evt) {
		Control sourceField = (Control) evt.getSource();
		// Only a click on the srcbillno control opens the order list; other controls are ignored.
		if (StringUtils.equals(sourceField.getKey(), "srcbillno")) {
			showBillList(sourceField.getKey());
		}

	}

	private void showBillList(String sourcekey) {
		String entityNumber = null;
		if (StringUtils.equalsIgnoreCase(sourcekey, "srcbillno")) {
			entityNumber = "prop_mftorder";
		}
		// entityNumber stays null for any key other than srcbillno, and then no list is shown.
		if (!StringUtils.isEmpty(entityNumber)) {
			// 设置过滤条件
			List<QFilter> qFilters = new ArrayList<>();
			// The list shows only orders with billstatus "C", plan status TRANSMIT or PLANSURE,
			// biz status NORMAL, not an init bill, and the same transaction type and org as this
			// bill.
			qFilters.add(new QFilter("billstatus", "=", "C"));
			qFilters.add(new QFilter("treeentryentity.planstatus", "in", new Object[] {
					ManuBillPlanStatusEnum.TRANSMIT.getValue(), ManuBillPlanStatusEnum.PLANSURE.getValue() }));
			qFilters.add(new QFilter("treeentryentity.bizstatus", "=",
					ManuBillBizStatusEnum.NORMAL.getValue()));
			qFilters.add(new QFilter("isinitbill", "=", false));

			DynamicObject tran = (DynamicObject) this.getModel().getValue("transactiontype");
			QFilter transFilter;
			if (tran != null) {
				transFilter = new QFilter("transactiontype", "=", tran.getPkValue());
			} else {
				// With no transaction type (or org below), the filter compares against 0L instead
				// of skipping the condition.
				transFilter = new QFilter("transactiontype", "=", 0L);
			}
			qFilters.add(transFilter);
			DynamicObject org = (DynamicObject) this.getModel().getValue("org");
			QFilter orgFilter;
			if (org != null) {
				orgFilter = new QFilter("org", "=", org.getPkValue());
			} else {
				orgFilter = new QFilter("org", "=", 0L);
			}
			qFilters.add(orgFilter);

			// The list opens in single-select mode (false), which is why closedCallBack reads only
			// the first returned row.
			ListShowParameter showParameter = ShowFormHelper.createShowListForm(entityNumber, false);
			showParameter.getListFilterParameter().setQFilters(qFilters);
			// 设置回调类
			CloseCallBack closeCallBack = new CloseCallBack(this, sourcekey);
			// The callback id is the source key, and closedCallBack uses it to choose which branch
			// applies the selection.
			showParameter.setCloseCallBack(closeCallBack);
			this.getView().showForm(showParameter);
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		String actionKey = e.getActionId();
		int currentRowIndex = getSelectEntryRowIndex();
		// A list closed without a selection returns null, and then nothing changes.
		if (e.getReturnData() != null) {
			ListSelectedRowCollection rows = (ListSelectedRowCollection) e.getReturnData();
			// Only the first selected row is used. For the srcbillno action, the order is loaded
			// first and nothing is written if it can't be found.
			Object pk = rows.get(0).getPrimaryKeyValue();
			if (StringUtils.equalsIgnoreCase("srcbillno", actionKey)) {
				DynamicObject mftorder = BusinessDataServiceHelper.loadSingle(pk, "prop_mftorder");
				if (mftorder != null) {
					// The guard is raised so that writing srcbillid and srcbillno doesn't start
					// propertyChanged.
					this.getPageCache().put(XMFTORDERX, "true");
					// 设置源头单据ID、编号
					this.getModel().setValue("srcbillid", rows.get(0).getPrimaryKeyValue().toString(), currentRowIndex);
					this.getModel().setValue("srcbillno", rows.get(0).getBillNo(), currentRowIndex);
					this.getPageCache().put(XMFTORDERX, "false");
				}
			} else if (StringUtils.equalsIgnoreCase("mftorder", actionKey)) {
				// For the mftorder lookup the order id, its id as a string and its bill number are
				// written to the selected row, with the guard raised.
				this.getPageCache().put(XMFTORDERX, "true");
				this.getModel().setValue("mftorder", rows.get(0).getPrimaryKeyValue(), currentRowIndex);
				this.getModel().setValue("srcbillid", rows.get(0).getPrimaryKeyValue().toString(), currentRowIndex);
				this.getModel().setValue("srcbillno", rows.get(0).getBillNo(), currentRowIndex);
				this.getPageCache().put(XMFTORDERX, "false");
			}
		}
	}

	/**
	 * 获取选中行索引
	 */
	public int getSelectEntryRowIndex() {
		// -1 means no row is selected. Callers either return on it or pass it on as the row index.
		int currentEntryIndex = -1;
		EntryGrid entryGrid = this.getView().getControl("treeentryentity");
		int[] selectRows = entryGrid.getSelectRows();
		if (selectRows != null && selectRows.length > 0) {
			currentEntryIndex = selectRows[0];
		}
		return currentEntryIndex;
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs evt) {
		String operationKey = evt.getOperateKey();
		// After a save, the row locks are set again from the saved change types.
		if ("save".equals(operationKey)) {
			setEntryEnable();
		}

		int rowIndex = getSelectEntryRowIndex();
		// The remaining steps act on the selected row, so they are skipped when no row is
		// selected.
		if (rowIndex == -1) {
			return;
		}
		if (StringUtils.equalsIgnoreCase(operationKey, "cancelentry")) {
			// The "cancelentry" operation marks the selected row with changetype "C".
			this.getModel().setValue("changetype", "C", rowIndex);
		}
		if (StringUtils.equalsIgnoreCase(operationKey, "insertentry")) {
			String producttype = (String) this.getModel().getValue("producttype", rowIndex);
			// After an insert, rows whose producttype is not MAIN get mftorder and productline
			// locked.
			if (!ManuBillProductTypeEnum.MAIN.getValue().equals(producttype)) {
				this.getView().setEnable(false, rowIndex, new String[] { "mftorder" });
				this.getView().setEnable(false, rowIndex, new String[] { "productline" });
			}
		}
	}

	/**
	 * Builds the order filters (plan and biz status, billstatus "C", transaction type and org by
	 * id, falling back to 0L when empty) as a list.
	 */
	private List<QFilter> getOrderFilter() {
		QFilter planFilter = new QFilter("treeentryentity.planstatus", "in",
				new String[] { ManuBillPlanStatusEnum.TRANSMIT.getValue(), ManuBillPlanStatusEnum.PLANSURE.getValue() });
		QFilter bizFilter = new QFilter("treeentryentity.bizstatus", "=",
				ManuBillBizStatusEnum.NORMAL.getValue());
		QFilter auditFilter = new QFilter("billstatus", "=", "C");
		DynamicObject tran = (DynamicObject) this.getModel().getValue("transactiontype");
		QFilter transFilter;
		if (tran != null) {
			transFilter = new QFilter("transactiontype.id", "=", tran.getPkValue());
		} else {
			transFilter = new QFilter("transactiontype.id", "=", 0L);
		}
		DynamicObject org = (DynamicObject) this.getModel().getValue("org");
		QFilter orgFilter;
		if (org != null) {
			orgFilter = new QFilter("org.id", "=", org.getPkValue());
		} else {
			orgFilter = new QFilter("org.id", "=", 0L);
		}
		List<QFilter> filters = new ArrayList<>();
		filters.add(planFilter);
		filters.add(bizFilter);
		filters.add(auditFilter);
		filters.add(transFilter);
		filters.add(orgFilter);
		return filters;
	}

	private void setOrderInfo(DynamicObject order, int currentRowIndex) {
		// A null order clears the row's srcbillid and srcbillno. Otherwise they get the order's
		// primary key as a string and its billno.
		if (order == null) {
			this.getModel().setValue("srcbillid", null, currentRowIndex);
			this.getModel().setValue("srcbillno", null, currentRowIndex);
		} else {
			this.getModel().setValue("srcbillid", order.getPkValue().toString(), currentRowIndex);
			this.getModel().setValue("srcbillno", order.get("billno"), currentRowIndex);
		}
	}

	@Override
	public void hyperLinkClick(HyperLinkClickEvent evt) {

	}

	private void unlockLoacation(int rowindex) {
		DynamicObject warehouse = (DynamicObject) this.getModel().getValue("warehouse");
		if (warehouse == null) {
			return;
		}
		// The warehouse is loaded again from the cache by its primary key to read its
		// isopenlocation flag.
		warehouse = BusinessDataServiceHelper.loadSingleFromCache(warehouse.getPkValue(), "bd_warehouse");
		boolean isopenlocation = warehouse.getBoolean("isopenlocation");
		// The flag is applied to the entrylocation control as a whole, not to the row passed in.
		if (isopenlocation) {
			this.getView().setEnable(true, new String[] { "entrylocation" });
		} else {
			this.getView().setEnable(false, new String[] { "entrylocation" });
		}
	}

	@Override
	public void initImportData(InitImportDataEventArgs e) {
		List<Map<String, Object>> sourceDataList = e.getSourceDataList();
        // Each imported bill's treeentryentity value is handled here; a value that is not a
        // JSONArray is skipped.
        if (null != sourceDataList && sourceDataList.size() > 0) {
            for (Map<String, Object> sourceData : sourceDataList) {
                Object sourceDataObj = sourceData.get("treeentryentity");
                if (!(sourceDataObj instanceof JSONArray)) {
                    continue;
                }
                //遍历源数据分录行，获取数据并赋值
                JSONArray arrEntrys = (JSONArray) sourceDataObj;
                if (arrEntrys == null) {
                    continue;
                }
                // Every non-null entry object is filled in place, so the change goes into the data
                // being imported.
                for (int i = 0; i < arrEntrys.size(); i++) {
                    JSONObject entryObj = arrEntrys.getJSONObject(i);
                    if (entryObj != null) {
                    	autoFilldataFromImport(entryObj,sourceData);
                    }
                }
            }
        }
		
		
	}

	/**
	 * @param sourceData 源数据对象
	 * @Description: 从导入的源数据中自动填充目标字段
	 */
	private void autoFilldataFromImport(JSONObject entryObj, Map<String, Object> sourceData) {
		// Only the prepare-time fill runs here; sourceData is passed along but not read.
		autoFillPlanPrepareTime(entryObj);
		
	}

	private void autoFillPlanPrepareTime(JSONObject entryObj) {
		Object planpreparetimeobj = entryObj.get("planpreparetime");
		Object planbegintime = entryObj.get("planbegintime");
		// The begin time is copied only when prepare time is absent and begin time is present. For
		// example, {planbegintime: t} becomes {planbegintime: t, planpreparetime: t}, and an
		// existing planpreparetime is left as it is.
		if (planpreparetimeobj == null && planbegintime != null) {
			entryObj.put("planpreparetime", planbegintime);
		}
		
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent evt) {		
		Control con = (Control) evt.getSource();
		String source = con.getKey();
		if ("mftorder".equals(source)) {
			
			// The lookup is limited to a single choice and to orders with billStatus "C"; the
			// transaction type is added only when the bill has one.
			ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
			QFilter qfilter = new QFilter ("billStatus","=","C");
			listShowParameter.setMultiSelect(false);

			DynamicObject transactiontype = (DynamicObject) this.getModel().getValue("transactiontype");
			if(transactiontype != null) {
				qfilter.and(new QFilter("transactiontype.id","=",transactiontype.getPkValue()));
			}

			// The "mftorder" callback id sends the choice to closedCallBack, which writes the
			// order, its id and its bill number to the selected row.
			CloseCallBack closeCallBack = new CloseCallBack(this, "mftorder");
			listShowParameter.setCloseCallBack(closeCallBack);
			listShowParameter.getListFilterParameter().getQFilters().add(qfilter);
		}
		
		
	}

}
