/*
 * Drives the stock change bill editor, whose "stockentry" rows each point to a manufacturing order
 * entry through "entryorderentryid". The operation F7 is limited to the valid operations of the
 * selected row's order entry. Picking an operation, or typing an operation number into
 * "oprno"/"oprnofield", resolves a "prop_manftech_f7" record. Its sequence, number, procedure and
 * description are then copied into the current row and into the header mirror fields. A new bill
 * also gets a default transaction type from the bill's org, and clicking a row enables the
 * auxiliary property field according to its material.
 */
package kd.mmc.prop.formplugin.mftstock;

import java.util.Arrays;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashSet;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import kd.bd.mpdm.formplugin.stockchange.StockChangeTplEdit;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

public class XPropStockEdit extends StockChangeTplEdit implements RowClickEventListener, BeforeF7SelectListener {

	/**
	 * Keys that get this plugin as a before-F7 listener; beforeF7Select dispatches on the same
	 * keys.
	 */
	private static final String[] beforeF7SelectControls = { "manftechentryfield" };

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		for (String control : beforeF7SelectControls) {
			BasedataEdit cont = this.getView().getControl(control);
			if (!Objects.isNull(cont)) {
				cont.addBeforeF7SelectListener(this);
			}
		}
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent e) {
		Control con = (Control) e.getSource();
		String source = con.getKey();
		switch (source) {
		case "manftechentryfield":
			manftechentryfieldBeforeF7Select(e);
			break;
		default:
			break;
		}

	}

	@Override
	public void entryRowClick(RowClickEvent evt) {
		final EntryGrid entryGrid = (EntryGrid) evt.getSource();
		if (StringUtils.equals("stockentry", entryGrid.getKey())) {
			// Reads the currently selected entry row via getSelectEntryRowIndex rather than a row
			// index taken from the event.
			DynamicObject entryentity = getModel().getEntryRowEntity("stockentry",
					getSelectEntryRowIndex());
			if (entryentity == null) {
				return;
			}
			final DynamicObject material = entryentity.getDynamicObject("materialid");
			if (material == null) {
				return;
			}
			// The auxiliary property field is enabled only when the material's master record has
			// isuseauxpty set; otherwise it is disabled.
			Boolean enable = isUseAuxpty(material);

			getView().setEnable(enable, new String[] { "auxpropertyfield" });
		}
	}

	private Boolean isUseAuxpty(DynamicObject material) {
		// Expects the material to carry a "masterid" reference; the master is looked up by that id
		// through the cache.
		Object pkValue = material.getDynamicObject("masterid").getPkValue();
		DynamicObject masterid = BusinessDataServiceHelper.loadSingleFromCache("bd_material",
				new QFilter[] { new QFilter("id", "=", pkValue) });
		if (masterid.getBoolean("isuseauxpty")) {
			return Boolean.TRUE;
		}
		return Boolean.FALSE;
	}

	private void manftechentryfieldBeforeF7Select(BeforeF7SelectEvent e) {
		IDataModel model = this.getModel();
		int row = this.getSelectEntryRowIndex();
		if (row < 0) {
			return;
		}
		// With no order entry on the row, a tip names the 1-based row number (index 0 shows "1")
		// and the F7 is cancelled.
		final Object entryorderentryid = model.getValue("entryorderentryid", row);
		if (Objects.isNull(entryorderentryid)) {
			this.getView().showTipNotification(
					String.format(
							ResManager.loadKDString("第%1$s行分录，请先录入工单信息。", "MftStockEdit_0",
									"mmc-pom-formplugin", new Object[0]),
							row + 1));
			e.setCancel(true);
			return;
		}
		// Only non-invalid operations of this row's order entry are offered; setFilter replaces
		// the list's filter with this one.
		QFilter qFilter = new QFilter("entrymftentryseq", "=", this.getPkValue(entryorderentryid));
		qFilter.and(new QFilter("oprinvalid", "=", Boolean.FALSE));
		ListShowParameter formShowParameter = (ListShowParameter) e.getFormShowParameter();
		formShowParameter.getListFilterParameter().setFilter(qFilter);
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		setDefaultTrans();
	}

	private void setDefaultTrans() {
		DynamicObject org = (DynamicObject) getModel().getValue("org");
		if (org == null) {
			return;
		}
		// Combines the default-flag, org base-data visibility, domain, status, enable and
		// stock-change conditions. No ordering is given, so only the first row returned sets
		// "transactiontypeid" by number.
		QFilter qFilter = new QFilter("isfault", "=", "1");
		QFilter planFilter = BaseDataServiceHelper.getBaseDataFilter("mpdm_transactproduct",
				Long.parseLong(org.getPkValue().toString()));
		qFilter.and(planFilter);
		qFilter.and(new QFilter("transactiontype.domain", "=", "9"));
		qFilter.and(new QFilter("status", "=", "C"));
		qFilter.and(new QFilter("enable", "=", "1"));
		qFilter.and(new QFilter("isstockchange", "=", "1"));
		// try-with-resources closes the DataSet whether or not a row was found.
		try (DataSet dataSet = QueryServiceHelper.queryDataSet("querytrans", "mpdm_transactproduct", "number,name",
				new QFilter[] { qFilter }, null)) {
			if (dataSet.hasNext()) {
				Row next = dataSet.next();
				getModel().setItemValueByNumber("transactiontypeid", next.getString("number"));
			}
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String propertyName = e.getProperty().getName();
		final ChangeData[] changeSet = e.getChangeSet();

		for (ChangeData changeData : changeSet) {
			// propertyName is the same for every change in the set, so each change runs the same
			// handler with its own new value.
			switch (propertyName) {
			case "manftechentryfield":
				manftechFieldChange(changeData);
				break;
			case "oprnofield":
				oprnoFieldChange(changeData);
				break;
			case "oprno":
				oprnoChange(changeData);
				break;
			default:
				break;
			}
		}
	}

	private void oprnoChange(ChangeData changeData) {
		String newValue = (String) changeData.getNewValue();
		// An empty entry falls back to operation number "10".
		DynamicObject manftech = this.findByOprnoAndProcessSeq(StringUtils.isNotEmpty(newValue) ? newValue : "10");
		// This write runs outside init, so manftechFieldChange fills the row from the chosen
		// operation. The writes below are wrapped in beginInit/endInit so that setting "oprno" and
		// "oprnofield" does not re-enter these handlers.
		getModel().setValue("manftechentryfield", manftech);
		getModel().beginInit();
		// When no operation matches and there is no fallback, both fields are reset to "10".
		String oprno = manftech != null ? manftech.getString("oprno") : "10";
		getModel().setValue("oprno", oprno);
		getModel().setValue("oprnofield", oprno);
		getModel().endInit();
	}

	private void oprnoFieldChange(ChangeData changeData) {
		String newValue = (String) changeData.getNewValue();
		DynamicObject manftech = this.findByOprnoAndProcessSeq(StringUtils.isNotEmpty(newValue) ? newValue : "10");
		// Only the operation field is set; its change handler then copies oprno and the other
		// values back into the row and header.
		getModel().setValue("manftechentryfield", manftech);
	}

	private DynamicObject findByOprnoAndProcessSeq(String oprno) {
		final int rowindex = getSelectEntryRowIndex();
		Object value = getModel().getValue("entryorderentryid", rowindex);
		// Returns null when no row is selected or the row has no order entry.
		if (Objects.isNull(value) || rowindex <= -1) {
			return null;
		}
		QFilter filter = new QFilter("entrymftentryseq", "=", this.getPkValue(value));
		DynamicObject[] manftechs = BusinessDataServiceHelper.load("prop_manftech_f7",
				"oprparent,oprno,oproperation,oprdescription", filter.toArray());
		DynamicObject targetTech = null;
		if (manftechs != null && manftechs.length > 0) {
			// An exact oprno match wins. Otherwise the smallest oprno by string order is taken:
			// for "20" and "100", "100" is chosen because '1' < '2'.
			Optional<DynamicObject> optionTech = Arrays.stream(manftechs).filter(k -> {
				return oprno.equals(k.getString("oprno"));
			}).findFirst();
			targetTech = optionTech.orElse(null);
			if (targetTech == null) {
				Optional<DynamicObject> minOprnoObject = Arrays.stream(manftechs)
						.min(Comparator.comparing(obj -> obj.getString("oprno")));
				targetTech = minOprnoObject.orElse(null);
			}
		}
		return targetTech;
	}

	private void manftechFieldChange(ChangeData changeData) {
		// Holds at most one id, the new value's primary key.
		Set<Object> ids = new HashSet<>(16);
		Object newValue = changeData.getNewValue();
		if (!Objects.isNull(newValue)) {
			ids.add(getPkValue(newValue));
		}
		DynamicObject manftech = null;
		int rowIndex = this.getSelectEntryRowIndex();
		if (!ids.isEmpty()) {
			QFilter qFilter = new QFilter("id", "in", ids);
			manftech = BusinessDataServiceHelper.loadSingle("prop_manftech_f7", qFilter.toArray());
		}
		if (rowIndex <= -1) {
			return;
		}
		// The row always stores the new reference. When no operation is found, procedure and
		// description are cleared in the row and header, but processseq and oprno keep their old
		// values.
		getModel().setValue("manftechentryid", newValue, rowIndex);
		if (Objects.isNull(manftech)) {
			getModel().setValue("workprocedureid", null, rowIndex);
			getModel().setValue("operationdesc", null, rowIndex);

			getModel().setValue("workprocedurefield", null);
			getModel().setValue("operationdescfield", null);
		} else {
			getModel().setValue("processseq", manftech.get("oprparent"), rowIndex);
			getModel().setValue("oprno", manftech.get("oprno"), rowIndex);
			getModel().setValue("workprocedureid", manftech.get("oproperation"), rowIndex);
			getModel().setValue("operationdesc", manftech.get("oprdescription"), rowIndex);

			getModel().setValue("processseqfield", manftech.get("oprparent"));
			getModel().setValue("oprnofield", manftech.get("oprno"));
			getModel().setValue("workprocedurefield", manftech.get("oproperation"));
			getModel().setValue("operationdescfield", manftech.get("oprdescription"));
		}
		// Refreshes the two header mirrors so both the cleared and the filled values show.
		this.getView().updateView("workprocedurefield");
		this.getView().updateView("operationdescfield");
	}

	/**
	 * Turns a DynamicObject into its primary key; any other value, such as an id already, is
	 * returned unchanged.
	 */
	private Object getPkValue(Object newValue) {
		if (newValue instanceof DynamicObject) {
			newValue = ((DynamicObject) newValue).getPkValue();
		}
		return newValue;
	}
}
