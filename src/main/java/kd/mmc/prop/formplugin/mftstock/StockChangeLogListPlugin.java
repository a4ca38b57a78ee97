/*
 * Adjusts the stock change log list's filter panel. When the form was opened without a billFormId,
 * or with "prop_xmfstockchangelog", the existing default on the common "org.id" filter column is
 * replaced by the organization passed in the "useorgIdFilter" custom parameter. The "tbmain"
 * toolbar is also registered for item clicks on top of the parent list's listeners.
 */
package kd.mmc.prop.formplugin.mftstock;

import java.util.EventObject;
import java.util.List;

import kd.bd.mpdm.formplugin.stockchange.StockChangeTplList;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.filter.FilterColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class StockChangeLogListPlugin extends StockChangeTplList {

	public static final Log log = LogFactory.getLog(StockChangeLogListPlugin.class);

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		super.addItemClickListeners("tbmain");
	}

	@Override
	public void filterContainerInit(FilterContainerInitArgs args) {
		super.filterContainerInit(args);
		log.info("StockChangeLogListPlugin filterContainerInit in。");
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		Object customParam = formShowParameter.getCustomParam("billFormId");
		// A missing billFormId does not return early, so the org default is rewritten both for
		// that form and when no form id was passed.
		if (null != customParam && !StringUtils.equals("prop_xmfstockchangelog", customParam.toString())) {
			return;
		}
		@SuppressWarnings("unchecked")
		List<String> produceOrgIdFilter = (List<String>) formShowParameter.getCustomParam("useorgIdFilter");
		List<FilterColumn> commonFilterColumns = args.getCommonFilterColumns();
		for (FilterColumn filterColumn : commonFilterColumns) {
			String fieldName = filterColumn.getFieldName();
			if (!StringUtils.equals("org.id", fieldName)) {
				continue;
			}
			List<Object> defaultValues = filterColumn.getDefaultValues();
			// Defaults change only when the column already had some and a filter list was passed.
			// They are cleared first, so a list of two or more ids, or an empty one, leaves the
			// column with no default; only a single id becomes the new default.
			if (!defaultValues.isEmpty() && null != produceOrgIdFilter) {
				defaultValues.clear();
				if (produceOrgIdFilter.size() == 1) {
					String produceOrgId = produceOrgIdFilter.get(0);
					filterColumn.setDefaultValue(produceOrgId);
				}
			}
		}
		log.info("StockChangeLogListPlugin filterContainerInit out。");
	}
}
