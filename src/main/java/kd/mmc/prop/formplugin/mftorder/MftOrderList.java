/*
 * List plugin for process production orders (prop_mftorder) that handles toolbar clicks and
 * operations on the billlistap list. Clicking pushpick, pushreturn or pushapply runs pushPick. It
 * checks every selected entry against product-type, business-status and plan-status rules. Only
 * when all of them pass does it build a conversion parameter through MftOrderToProorderUtil and
 * open the prop_botp_convertop push dialog. After the viewmftprooder operation, viewMFTPROODER
 * maps the selected entry keys to prop_mftstock ids, maps those to im_mdc_mftproorder bills, and
 * opens prop_proorder with the bill ids. Both paths need entry-level primary keys on the selected
 * rows.
 */
package kd.mmc.prop.formplugin.mftorder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.botp.runtime.ConvertOpParameter;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.prop.common.mftorder.utils.MftOrderToProorderUtil;

/**
* @Description: 流程生产工单列表插件，下推领料及查看下游单据
*/
public class MftOrderList extends AbstractListPlugin {
    private static final String BILLLISTAP = "billlistap";
    
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        // The three push keys share one validation path, and the clicked key is passed on
        // unchanged as the type argument of the conversion parameter builder.
        if ("pushpick".equals(itemKey) || "pushreturn".equals(itemKey) || "pushapply".equals(itemKey)) {
            this.pushPick(itemKey);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String key = e.getOperateKey();
        // This runs in afterDoOperation rather than itemClick, so the form operation bound to this
        // key has already completed before the downstream bills are looked up.
        if ("viewmftprooder".equals(key)) {
            viewMFTPROODER();
        }
    }

    private void viewMFTPROODER() {
        BillList billList = getView().getControl("billlistap");
        ListSelectedRowCollection selects = billList.getSelectedRows();
        List<Object> idList = new ArrayList<Object>(selects.size());
        for (int i = 0; i < selects.size(); i++) {
            ListSelectedRow row = selects.get(i);
            Object entryPk = row.getEntryPrimaryKeyValue();
            // The stock query below filters on orderentryid, so a row without an entry key would
            // make the lookup incomplete. The whole action is aborted with an exception rather
            // than skipping that row.
            if (entryPk == null) {
                throw new KDBizException(ResManager
                    .loadKDString("无法获取单据分录的主键，请检查列表数据显示的准确性。", "MftOrderList_19", "mmc-prop-formplugin", new Object[0]));
            }
            idList.add(entryPk);
        }
        Set<Object> stockids = new HashSet<Object>();
        QFilter qFilterStock = new QFilter("orderentryid", "in", idList);
        // The DataSet is closed by try-with-resources even if iteration fails. Collecting into a
        // set removes duplicate stock ids when several entries point to the same stock record.
        try (DataSet ds = QueryServiceHelper.queryDataSet("querystock", "prop_mftstock", "id", qFilterStock.toArray(), null);) {
            for (Row d : ds) {
                stockids.add(d.get("id"));
            }
        }
        if (stockids.size() > 0) {
            // This is the second hop of the lookup: bills are found whose billentry.mainbillid
            // references one of the stock ids collected above.
            QFilter qmftProorder = new QFilter("billentry.mainbillid", "in", stockids);
            DynamicObjectCollection query = QueryServiceHelper.query("im_mdc_mftproorder", "id,billtype.billformid", qmftProorder.toArray());
            HashSet<Long> prolinkids = new HashSet<Long>();
            HashSet<Long> returnlinkids = new HashSet<Long>();
            for (DynamicObject dym : query) {
                String billformid = dym.getString("billtype.billformid");
                // Only rows whose bill type form id equals im_mdc_propproorder are kept; rows of
                // any other bill type returned by the same query are ignored.
                if ("im_mdc_propproorder".equals(billformid)) {
                    prolinkids.add(dym.getLong("id"));
                }
            }
            Map<String, HashSet<Long>> findTargetBills = new HashMap<String, HashSet<Long>>();
            // When no matching bill was found, this shows a tip and returns, so the target form is
            // never opened with an empty id set.
            if (prolinkids.isEmpty() && returnlinkids.isEmpty()) {
                this.getView()
                    .showTipNotification(ResManager.loadKDString("没有下游领料单。", "MftOrderList_15", "mmc-prop-formplugin", new Object[0]));
                return;
            }
            findTargetBills.put("im_mdc_propproorder", prolinkids);
            Map<String, Object> para = new HashMap<String, Object>();
            para.put("formId", "prop_proorder");
            FormShowParameter fsParameter = FormShowParameter.createFormShowParameter(para);
            fsParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            // The target form receives the map through the paramList custom parameter, keyed by
            // form id with the collected bill ids as values.
            fsParameter.setCustomParam("paramList", findTargetBills);
            this.getView().showForm(fsParameter);
        } else {
            this.getView()
                .showTipNotification(ResManager.loadKDString("没有生产组件清单。", "MftOrderList_16", "mmc-prop-formplugin", new Object[0]));
        }
    }

    private void pushPick(String type) {
        BillList billList = getView().getControl("billlistap");
        ListSelectedRowCollection selects = billList.getSelectedRows();
        IFormView view = getView();
        StringBuilder thisErrormsg = new StringBuilder();
        // A null or empty selection only shows a prompt and nothing is pushed.
        if (null == selects || selects.size() == 0) {
            this.getView().showMessage(ResManager.loadKDString("请选择要执行的数据", "MftOrderList_1", "mmc-prop-formplugin", new Object[]{}));

        } else if (selects.size() >= 1) {
            for (ListSelectedRow row : selects) {
                final String pkid = row.getPrimaryKeyValue().toString();
                Object entryPk = row.getEntryPrimaryKeyValue();
                if (entryPk == null) {
                    throw new KDBizException(ResManager.loadKDString("无法获取单据分录的主键，请检查列表数据显示的准确性。", "MftOrderList_19", "mmc-prop-formplugin", new Object[0]));
                }
                // The full bill is loaded once per selected row. If several entries of the same
                // bill are selected, that bill is loaded several times.
                DynamicObject manubill = BusinessDataServiceHelper.loadSingle(pkid, "prop_mftorder");

                DynamicObjectCollection entryCol = manubill.getDynamicObjectCollection("treeentryentity");
                // Messages are built per selected row. Only the entry whose key matches the row's
                // entry key is checked, so at most one entry contributes text here.
                StringBuilder tErrormsg  = new StringBuilder();
                //查询分录
                for(int j = 0; j < entryCol.size(); j++) {
                    DynamicObject entry = entryCol.get(j);
                    if (entry.getPkValue().toString().equals(entryPk.toString())) {
                        //产品类型必须为主产品；业务状态为A-正常；计划状态为C-下达；
                        String producttype = entry.getString("producttype");
                        String planstatus = entry.getString("planstatus");
                        String bizstatus = entry.getString("bizstatus");
                        // The three checks run independently, so one entry can report several
                        // failed conditions in a single message.
                        if (!"C".equals(producttype)) {
                            tErrormsg.append(ResManager.loadKDString("产品类型不为主产品", "MftOrderList_2", "mmc-prop-formplugin", new Object[0]));
                        }
                        if (!"A".equals(bizstatus)) {
                            tErrormsg.append(ResManager.loadKDString("业务状态不为正常", "MftOrderList_3", "mmc-prop-formplugin", new Object[0]));
                        }
                        if (!"C".equals(planstatus)) {
                            tErrormsg.append(ResManager.loadKDString("计划状态不为下达", "MftOrderList_4", "mmc-prop-formplugin", new Object[0]));
                        }
                        if (tErrormsg.length() > 0) {
                            // Example: an entry that fails only the plan-status check gets the
                            // bill number and seq prefix inserted in front of its text, then a
                            // full stop and newline appended. Each failing entry therefore appears
                            // on its own line of the combined message.
                            tErrormsg.insert(0, String.format(ResManager.loadKDString("流程生产工单：%1$s 第%2$s行，", 
                                "MftOrderList_17", "mmc-prop-formplugin", new Object[0]), row.getBillNo(), entry.get("seq")));
                            tErrormsg.append("。\n");
                            thisErrormsg.append(tErrormsg);
                        }
                    }
                }
            }
            //存在不符合条件的情况
            if (thisErrormsg.length() > 0) {
                this.getView().showMessage(ResManager.loadKDString("流程生产工单领料失败。", "MftOrderList_8", "mmc-prop-formplugin", new Object[0]), thisErrormsg.toString(), null);
            } else {
                //构造转单参数
                ConvertOpParameter opParameter = MftOrderToProorderUtil.buildParameter(
                    view, null, type);
                // An empty selection in the built parameter means the related process material
                // lists have nothing to push, so the dialog is not opened.
                if (opParameter.getSelectedRows().size() == 0) {
                    this.getView().showMessage(ResManager.loadKDString("流程生产工单关联的流程用料清单不存在需要下推的数据。", "MftOrderList_9", "mmc-prop-formplugin", new Object[0]));
                    return;
                }
                // The parameter travels to the prop_botp_convertop modal form as a JSON string in
                // the opparam custom parameter.
                String opParameterJson = SerializationUtils.toJsonString(opParameter);
                FormShowParameter showParameter = new FormShowParameter();
                showParameter.getCustomParams().put("opparam", opParameterJson);
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                showParameter.setCaption(ResManager.loadKDString("下推", "MftOrderList_10", "mmc-prop-formplugin", new Object[0]));
                showParameter.setFormId("prop_botp_convertop");
                this.getView().showForm(showParameter);
            }
        }
    }
}
