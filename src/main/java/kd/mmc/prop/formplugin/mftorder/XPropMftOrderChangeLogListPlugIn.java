/*
 * List plugin used on two lists. On a work order list it opens the change log list for the
 * selected entries. On the change log list it sets the org filter default and opens one log in
 * view mode. itemClick handles tblshowchangelog: it collects entry keys and distinct main orgs,
 * prunes the orgs through filterOrgPermission, and passes the remaining orgs in the useorgIdFilter
 * custom parameter, which filterContainerInit reads back on the opened list. afterDoOperation
 * handles changelogdetail by opening the focused log bill.
 */
package kd.mmc.prop.formplugin.mftorder;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.filter.FilterColumn;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * @ClassName: XPropMftOrderChangeLogListPlugIn
 * @Description: 工单变更日志列表插件
 * 从工单列表查看选中分录的变更日志，并在变更日志列表查看日志明细
 */
public class XPropMftOrderChangeLogListPlugIn extends AbstractListPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("tbmain");
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        // 判断当前列表的billFormId参数，是否是prop_xmftorderlog，是：（执行过滤）；否：（跳过）
        Object customParam = this.getView().getFormShowParameter().getCustomParam("billFormId");
        // Setup is skipped only when a billFormId parameter exists and names another form. With no
        // parameter at all, the filter setup still runs.
        if( (null != customParam) && (!StringUtils.equals("prop_xmftorderlog", customParam.toString())) ) {
            return;
        }
        super.filterContainerInit(args);
        // This is the org list set by itemClick here or by the bill plugin; it is null when the
        // list was opened without it.
        List<Object> produceOrgIdFilter = (List<Object>) this.getView().getFormShowParameter().getCustomParam("useorgIdFilter");
        List<FilterColumn> commonFilterColumns = args.getCommonFilterColumns();       
        for (FilterColumn filterColumn : commonFilterColumns) {
            String fieldName = filterColumn.getFieldName();
            if(!StringUtils.equals("org.name", fieldName)) {
                continue;
            }
            List<Object> defaultValues = filterColumn.getDefaultValues();            
            // Columns without defaults, and lists opened without the parameter, keep their
            // defaults untouched.
            if(defaultValues.isEmpty() || null==produceOrgIdFilter) continue;
            // 清空组织字段的默认值，填充有权限的组织对象
            defaultValues.clear();
            // Defaults are cleared whenever the parameter is present, but a new default is set
            // only for exactly one org. With two orgs the column ends up with no default at all.
            if(produceOrgIdFilter.size() != 1) continue;
            String produceOrgId = produceOrgIdFilter.get(0).toString();
            filterColumn.setDefaultValue(produceOrgId);
        }        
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
        ListSelectedRowCollection listSelectedData = this.getSelectedRows();
        // 判断是否有选中行
        if (listSelectedData.isEmpty()) {
            return;
        }
        List<Long> entryKeyValues = new ArrayList<>();     
        List<Long> entryOrgValues = new ArrayList<>();
        // 收集选中行的分录主键和主业务组织
        for (ListSelectedRow listSelectedRow : listSelectedData) {
            Object entryPrimaryKeyValue = listSelectedRow.getEntryPrimaryKeyValue();
            if (entryPrimaryKeyValue == null) {
                throw new KDBizException(ResManager.loadKDString("无法获取单据分录的主键，请检查列表数据显示的准确性。", "XPropMftOrderChangeLogListPlugIn_1", "mmc-prop-formplugin", new Object[0]));
            }
            long mainOrgId = listSelectedRow.getMainOrgId();
            // Orgs are collected without duplicates so each is checked once, while entryKeyValues
            // keeps every selected row.
            if(!entryOrgValues.contains(mainOrgId)) {
                entryOrgValues.add(mainOrgId);
            }            
            entryKeyValues.add(Long.parseLong(String.valueOf(entryPrimaryKeyValue)));
        }       
            
        // 主业务组织对应当前用户的权限
        boolean filterOrgPermission = this.filterOrgPermission(entryOrgValues);
        if (!filterOrgPermission) {
            this.getView().showMessage(ResManager.loadKDString("请联系管理员以获取“流程工单变更日志”的查看权限。",
                "XPropMftOrderChangeLogListPlugIn_0", "mmc-prop-formplugin", new Object[0]));
            return;
        }

        ListView view = (ListView) this.getView();
        String billFormId = view.getBillFormId();
        // 打开列表的参数对象，指定参数
        ListShowParameter listShowParameter = new ListShowParameter();
        listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        List<QFilter> filters = listShowParameter.getListFilterParameter().getQFilters();
        String filterName = "srcbillentryid";
        // On prop_xmftorder lists the logs are matched by xbillentryid; on all other lists they
        // are matched by srcbillentryid.
        if (StringUtils.equals("prop_xmftorder", billFormId)) {
            filterName = "xbillentryid";
        }
        // 按来源单据分录主键过滤日志
        QFilter entryFilter = new QFilter(filterName, "in", entryKeyValues);
        filters.add(entryFilter); 
        
        // 具体的过滤传递在filterContainerInit方法里
        listShowParameter.setCustomParam("useorgIdFilter", entryOrgValues);
        listShowParameter.setFormId("bos_list");
        listShowParameter.setBillFormId("prop_xmftorderlog");
        view.showForm(listShowParameter);
    }
    
    /**
     * 查看选中变更日志的明细
     *
     * @param afterDoOperationEventArgs
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        if ("changelogdetail".equals(operateKey)) {
            BillList billList = this.getControl("billlistap");
            // The focused row is used rather than the whole selection, so only one log opens.
            ListSelectedRow selectedRow = billList.getCurrentSelectedRowInfo();
            if (selectedRow == null || selectedRow.getPrimaryKeyValue() == null) {
                return;
            }
            BillShowParameter billShowParameter = new BillShowParameter();
            billShowParameter.setPkId(selectedRow.getPrimaryKeyValue());
            billShowParameter.setFormId("prop_xmftorderlog");
            billShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            billShowParameter.setStatus(OperationStatus.VIEW);
            this.getView().showForm(billShowParameter);
        }
    }  

    private boolean filterOrgPermission(List<Long> entryOrgValues) {
        // 清除所有权限缓存
        PermissionServiceHelper.clearAllCache();
        // 当前操作者用户
        Long userId = Long.parseLong(RequestContext.get().getUserId());
        // 获取当前单据所属的业务应用
        String appId = ShowFormHelper.getBizAppId(this.getView().getFormShowParameter());
        String permItemId = "47150e89000000ac";
        // 移除无查看权限的组织；仅剩一个组织且无权限时返回false
        for (Iterator<Long> iterator = entryOrgValues.iterator(); iterator.hasNext();) {
            Long produceOrgId = iterator.next();
            // 获取查看权限的所有授权组织
            List<Long> allPermissionOrgs = PermissionServiceHelper.getAllPermissionOrgs(userId, appId, "prop_xmftorderlog", permItemId);
            if (!allPermissionOrgs.contains(produceOrgId)) {
                if(entryOrgValues.size() == 1){
                    return false;
                }
                iterator.remove();
            }
        }
        return true;
    }
   
}
