/*
 * Bill plugin for a process work order form that opens the change log list (prop_xmftorderlog) for
 * the product rows selected in the treeentryentity grid. itemClick reacts only to the
 * tblshowchangelog operation on the tbmain toolbar, which registerListener must hook up for clicks
 * to arrive. It first calls validateOrgPermission, which checks the user's permission in the
 * bill's org and adds the org filter and the useorgIdFilter parameter to the same
 * ListShowParameter. It then adds bill-id and row-sequence filters and shows the list in a new
 * tab.
 */
package kd.mmc.prop.formplugin.mftorder;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IFormView;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * @ClassName: XPropMftOrderChangeLogBillPlugIn
 * @Description: 流程工单单据插件，查看选中产品行的变更日志
 */
public class XPropMftOrderChangeLogBillPlugIn extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("tbmain");
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        // 获取操作标识
        String operationKey = evt.getOperationKey();
        // 判断是否为查看变更日志的操作
        if (!StringUtils.equals("tblshowchangelog", operationKey)) {
            return;
        }
        // 打开列表的参数对象，指定参数
        ListShowParameter listShowParameter = new ListShowParameter();
        listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // This is the filter list held inside the show parameter, so adding to it here and in
        // validateOrgPermission changes the filter of the list that opens.
        List<QFilter> filters = listShowParameter.getListFilterParameter().getQFilters();
        boolean validateOrgPermission = this.validateOrgPermission(listShowParameter,filters);
        if (!validateOrgPermission) {
            this.getView().showMessage(ResManager.loadKDString("请联系管理员以获取“流程工单变更日志”的查看权限。",
                "XPropMftOrderChangeLogBillPlugIn_1", "mmc-prop-formplugin", new Object[0]));
            return;
        }

        IFormView view = this.getView();
        // 获取表单实体标识
        String entityId = view.getEntityId();
        // 获取产品分录控件
        TreeEntryGrid productEntryGrid = this.getControl("treeentryentity");
        int[] selectRows = productEntryGrid.getSelectRows();
        // 判断是否有选中行
        if (selectRows.length <= 0) {
            view.showTipNotification(
                ResManager.loadKDString("没有选中产品信息。", "XPropMftOrderChangeLogBillPlugIn_0", "mmc-prop-formplugin",
                    new Object[0]));
            return;
        }
        // 选中分录的序号集合
        int[] componentseqs = new int[selectRows.length];
        for (int i = 0; i < selectRows.length; i++) {
            int selectRow = selectRows[i];
            // Grid selection indexes start at zero while log entries store sequence numbers
            // starting at one. Selecting rows 0 and 2 gives sequences 1 and 3.
            componentseqs[i] = selectRow + 1;
        }
        Object pkValue = this.getModel().getDataEntity().getPkValue();
        String idFilterName = "srcbillid";
        String entrySeqFilterName = "srcbillentryseq";
        // Logs are matched through srcbillid and srcbillentryseq by default. When the current form
        // is prop_xmftorder, they are matched through xbillid and xbillentryseq instead.
        if (StringUtils.equals("prop_xmftorder", entityId)) {
            idFilterName = "xbillid";
            entrySeqFilterName = "xbillentryseq";
        }
        // 日志的单据主键，日志分录的序列
        filters.add(new QFilter(idFilterName, "=", Long.parseLong(pkValue.toString())));
        filters.add(new QFilter(entrySeqFilterName, "in", componentseqs));
        listShowParameter.setFormId("bos_list");
        listShowParameter.setBillFormId("prop_xmftorderlog");
        view.showForm(listShowParameter);
    }

    /**
     * 校验当前用户在单据组织下的变更日志查看权限，有权限时添加组织过滤条件
     *
     * @param listShowParameter
     * @param filters
     */
    private boolean validateOrgPermission(ListShowParameter listShowParameter, List<QFilter> filters){
        DynamicObject org = (DynamicObject)this.getModel().getValue("org");
        Object orgPkValue = org.getPkValue();
        
        // 当前操作者用户
        Long userId = Long.parseLong(RequestContext.get().getUserId());
        // 获取当前单据所属的业务应用
        String appId = ShowFormHelper.getBizAppId(this.getView().getFormShowParameter());        
        
        String permItemId = "47150e89000000ac";
        // 检查查看权限
        long produceOrgId = Long.parseLong(orgPkValue.toString());
        // Only a result of 1 counts as permission. Any other result returns false before any
        // filter has been added.
        int checkPermission = PermissionServiceHelper.checkPermission(userId, produceOrgId, appId, "prop_xmftorderlog", permItemId);        
        if(checkPermission != 1) return false;
        
        // 按单据组织过滤
        String filterKeyName = "org";
        // The org filter limits the opened list to logs of this bill's org. The same id is also
        // passed as a one-element string list in useorgIdFilter, which the log list's
        // filterContainerInit reads to default its org column.
        QFilter orgFilter = new QFilter(filterKeyName, "=", orgPkValue);
        filters.add(orgFilter);      
          
        // 获得有权限的组织后，向列表筛选过滤条件传递生产使用组织的参数
        List<String> orgPkValues = new ArrayList<>();
        orgPkValues.add(orgPkValue.toString());
        // 创建过滤变更日志列表的过滤条件的组织参数名称
        listShowParameter.setCustomParam("useorgIdFilter", orgPkValues);
        return true;
    }
}
