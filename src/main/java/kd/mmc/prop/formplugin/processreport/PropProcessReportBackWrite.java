/*
 * Writes process report bills (prop_processreportbill) back to the production orders
 * (prop_mftorder) and process plans (prop_manftech) they report against. afterCommitAmount
 * collects each affected report bill into tarMap, keyed by bill id. afterSaveSourceBill then walks
 * those bills to gather order-entry and operation-entry ids and loads the matching orders and
 * plans. It adjusts order quantities according to the operation and queues operation-status
 * changes, then runs them as batch operations. The two events share tarMap, so afterCommitAmount
 * must fill it before afterSaveSourceBill reads it.
 */
package kd.mmc.prop.formplugin.processreport;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bd.mpdm.common.manuftech.bean.ManuFetchEntryBean;
import kd.bd.mpdm.common.manuftech.bean.ManuFetchEntryBeanUtils;
import kd.bd.mpdm.common.manuftech.utils.ChangeEntryStartOrCompletionTimeUtil;
import kd.bd.mpdm.common.manuftech.utils.ManuftechStatusChangeUtils;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.LinkSetItemElement;
import kd.bos.entity.botp.plugin.AbstractWriteBackPlugIn;
import kd.bos.entity.botp.plugin.args.AfterCalcWriteValueEventArgs;
import kd.bos.entity.botp.plugin.args.AfterCloseRowEventArgs;
import kd.bos.entity.botp.plugin.args.AfterCommitAmountEventArgs;
import kd.bos.entity.botp.plugin.args.AfterExcessCheckEventArgs;
import kd.bos.entity.botp.plugin.args.AfterReadSourceBillEventArgs;
import kd.bos.entity.botp.plugin.args.AfterSaveSourceBillEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeCloseRowEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeCreateArticulationRowEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeExcessCheckEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeExecWriteBackRuleEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeReadSourceBillEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeSaveSourceBillEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeTrackEventArgs;
import kd.bos.entity.botp.plugin.args.FinishWriteBackEventArgs;
import kd.bos.entity.botp.plugin.args.PreparePropertysEventArgs;
import kd.bos.entity.botp.plugin.args.RollbackSaveEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.UnitConvertHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.prop.common.mftorder.utils.QueryOrderUtil;
import kd.mmc.prop.common.utils.PropGetOpentryUtils;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 反写生产订单
 */
public class PropProcessReportBackWrite extends AbstractWriteBackPlugIn {
    
    // 反写涉及的工序汇报单，按单据ID缓存，在源单保存后使用
    private Map<String, DynamicObject> tarMap = new HashMap<>();
    
    /**
     * This and the next three overrides only delegate to the base class; getOpType is the value
     * the write-back logic below branches on.
     */
    @Override
    public LinkSetItemElement getCurrLinkSetItem() {
        return super.getCurrLinkSetItem();
    }
    
    @Override
    public String getOpType() {
        return super.getOpType();
    }
    
    @Override
    public BillEntityType getTargetSubMainType() {
        return super.getTargetSubMainType();
    }
    
    @Override
    public void setContext(BillEntityType targetSubMainType, String opType, LinkSetItemElement linkSetItem) {
        super.setContext(targetSubMainType, opType, linkSetItem);
    }
    
    @Override
    public void preparePropertys(PreparePropertysEventArgs e) {
        // Fields added here are requested in addition to the base set, so the target rows handed
        // to later events carry these values.
        super.preparePropertys(e);
        // 增加数据属性
        e.getFieldKeys().add("manufactureentryid"); // 生产订单明细ID
        // afterSaveSourceBill uses the oprentry reference to decide whether a row gets a
        // start/finish time bean, and uses the id to find its process plan entry.
        e.getFieldKeys().add("oprentry"); // 工序计划ID
        e.getFieldKeys().add("oprentry.id"); // 工序计划明细ID
        e.getFieldKeys().add("completqty2"); // 完工数量
        e.getFieldKeys().add("srcorderid2"); // 来源订单ID
        e.getFieldKeys().add("srcorderentryid2"); // 来源订单明细ID
        // ischargeoff is read in afterSaveSourceBill to treat an audited charge-off bill as an
        // unaudit.
        e.getFieldKeys().add("ischargeoff");
        // reportdate is passed to ManuFetchEntryBeanUtils.buildBean with each row's min/max times.
        e.getFieldKeys().add("reportdate");
        e.getFieldKeys().add("repactualbegintime");
        e.getFieldKeys().add("repactualfinishtime");
        // warehousepoint decides whether a summary row's base quantities are pushed into the
        // production order row.
        e.getFieldKeys().add("warehousepoint");
    }
    
    @Override
    public void beforeTrack(BeforeTrackEventArgs e) {
        super.beforeTrack(e);
    }
    
    @Override
    public void beforeCreateArticulationRow(BeforeCreateArticulationRowEventArgs e) {
        super.beforeCreateArticulationRow(e);
    }
    
    @Override
    public void beforeExecWriteBackRule(BeforeExecWriteBackRuleEventArgs e) {
        super.beforeExecWriteBackRule(e);
    }
    
    @Override
    public void afterCalcWriteValue(AfterCalcWriteValueEventArgs e) {
        super.afterCalcWriteValue(e);
    }
    
    @Override
    public void beforeReadSourceBill(BeforeReadSourceBillEventArgs e) {
        super.beforeReadSourceBill(e);
    }
    
    @Override
    public void afterReadSourceBill(AfterReadSourceBillEventArgs e) {
        super.afterReadSourceBill(e);
    }
    
    @Override
    public void afterCommitAmount(AfterCommitAmountEventArgs e) {
        // The base event runs first; this method only records which report bills are involved and
        // changes no quantities itself.
        super.afterCommitAmount(e);
        DynamicObject activeRow = e.getTargetActiveRow();
        String opType = getOpType();
        // The comparison ignores case, so "Delete" and "DELETE" also take the reload path.
        if("delete".equalsIgnoreCase(opType)) {
            // 删除源单，则用旧值
            Long billId = e.getTargetRowId().getBillId();
            // A single id passed with "in" still yields a one-bill filter.
            QFilter billqf = new QFilter("id", "in", billId);
            // The column list covers the header fields and the summary-row and other-product
            // fields that afterSaveSourceBill and its helpers read, so the reloaded bill can be
            // processed like an in-memory one.
            String selectColumn =
                    "id,reportdate,manufactureentryid,oprentry,mroorderentryid,oprentryid,completbaseqty,ischargeoff,"
                            + "srcorderid2,warehousepoint,srcorderentryid2,"
                            + "completqty2,qualifyqty2,receiveqty2,workwasteqty2,scrapqty2,junkqty2,repairqty2,reworkqty2,repactualbegintime,repactualfinishtime";
            
            // The key is the id as a string, the same form parent.getString("id") gives in the
            // other branch, so both paths share one key space.
            tarMap.put(billId.toString(),
                BusinessDataServiceHelper.loadSingle("prop_processreportbill", selectColumn, new QFilter[] {billqf}));
        }else {
            // 其他操作的话，则用新值
            if (activeRow != null){
                // The active row is a summary entry, and its parent is the whole report bill that
                // the later loops iterate.
                DynamicObject parent = (DynamicObject) activeRow.getParent();
                tarMap.put(parent.getString("id"), parent);
            }
        }
        
    }
    
    @Override
    public void beforeExcessCheck(BeforeExcessCheckEventArgs e) {
        super.beforeExcessCheck(e);
    }
    
    @Override
    public void afterExcessCheck(AfterExcessCheckEventArgs e) {
        super.afterExcessCheck(e);
    }
    
    @Override
    public void beforeCloseRow(BeforeCloseRowEventArgs e) {
        super.beforeCloseRow(e);
    }
    
    @Override
    public void afterCloseRow(AfterCloseRowEventArgs e) {
        super.afterCloseRow(e);
    }
    
    @Override
    public void beforeSaveSourceBill(BeforeSaveSourceBillEventArgs e) {
        super.beforeSaveSourceBill(e);
    }
    
    @Override
    public void afterSaveSourceBill(AfterSaveSourceBillEventArgs e) {
        // Runs after the source bills are saved and consumes tarMap. It makes four passes: it
        // collects ids and per-operation times, loads orders and process plans, rewrites
        // quantities and queues status moves, and then saves the orders and runs the queued status
        // operations.
        super.afterSaveSourceBill(e);
        // The sets deduplicate ids, so a row reported by several bills triggers one load filter
        // value.
        Set<Object> orderEntryIds = new HashSet<>(16);
        Set<Object> oprEntryIds = new HashSet<>(16);
        Set<Long> mroOrderEntryIds = new HashSet<>(16);
        List<ManuFetchEntryBean> list = new ArrayList<>(10);
        tarMap.forEach((k, v) -> {
            DynamicObjectCollection sumentitys = v.getDynamicObjectCollection("sumentry");
            for (DynamicObject obj : sumentitys) {
                // Rows without a production order entry add no order id, but their operation entry
                // id is still collected.
                if (obj.getDynamicObject("manufactureentryid") != null) {
                    orderEntryIds.add(obj.getDynamicObject("manufactureentryid").getLong("id"));
                }
                if (obj.getDynamicObject("mroorderentryid") != null) {
                    mroOrderEntryIds.add(obj.getDynamicObject("mroorderentryid").getLong("id"));
                }
                
                oprEntryIds.add(PropGetOpentryUtils.getOprentryId(obj));
                // 获取实际开工时间的最小值与实际完工时间的最大值
                if (obj.getDynamicObject("oprentry") != null) {
                    DynamicObjectCollection subEntries = obj.getDynamicObjectCollection("repsubentryentity");
                    // This takes the earliest non-null start among the row's sub-entries. For
                    // example, begins of 08:00 and 09:30 give 08:00, and if every begin is null
                    // the Optional is empty.
                    Optional<DynamicObject> min =
                            subEntries.stream().filter(x -> x.getDate("repactualbegintime") != null)
                                    .min(Comparator.comparing(x -> x.getDate("repactualbegintime")));
                    // This takes the latest non-null finish among the sub-entries. For example,
                    // finishes of 12:00 and 16:45 give 16:45.
                    Optional<DynamicObject> max =
                            subEntries.stream().filter(x -> x.getDate("repactualfinishtime") != null)
                                    .max(Comparator.comparing(x -> x.getDate("repactualfinishtime")));
                    
                    //构建返回的计算结果Bean
                    list.add(ManuFetchEntryBeanUtils.buildBean(PropGetOpentryUtils.getOprentryId(obj), min, max,
                        v.getDate("reportdate")));
                }
            }
        });
        // 按工序分录计算最大最小时间
        Map<Long, List<ManuFetchEntryBean>> map =
                list.stream().collect(Collectors.groupingBy(ManuFetchEntryBean::getOprEntry));
        
        // Holds one merged bean per operation entry id, read later when start/finish times are
        // written to the plan entry.
        Map<Long, ManuFetchEntryBean> dateMap = new HashMap<>(16);
        map.forEach((k, v) -> {
            // Within a group, the merged finish is the latest max and the merged start is the
            // earliest min. Because groupingBy never creates an empty group, orElseGet is not
            // reached here.
            ManuFetchEntryBean max =
                    v.stream().max(Comparator.comparing(ManuFetchEntryBean::getMax)).orElseGet(ManuFetchEntryBean::new);
            ManuFetchEntryBean min =
                    v.stream().min(Comparator.comparing(ManuFetchEntryBean::getMin)).orElseGet(ManuFetchEntryBean::new);
            ManuFetchEntryBean bean = new ManuFetchEntryBean();
            bean.setOprEntry(k);
            bean.setMin(min.getMin());
            bean.setMax(max.getMax());
            dateMap.put(k, bean);
        });
        
        // The extra fields are appended after the shared select list. For example, "a,b" becomes
        // "a,b,oprentryentity.pushreportbaseqty,modifier,modifytime".
        String selectProperties = QueryOrderUtil.selectProperties("prop_manftech");
        // 追加上报基本数量及修改信息字段
        StringBuilder stringBuilder = new StringBuilder(selectProperties);
        stringBuilder.append(',');
        stringBuilder.append("oprentryentity").append('.').append("pushreportbaseqty").append(',');
        stringBuilder.append("modifier").append(',');
        stringBuilder.append("modifytime");
        // 生产订单
        DynamicObject[] mftOrders = CollectionUtils.isNotEmpty(orderEntryIds) ? BusinessDataServiceHelper
            .load("prop_mftorder",
                "unit,baseunit,materielmasterid,qualifiedqty,rptqty,workwasteqty,reworkqty,mtlcostqty,acceptqty,scrapqty,repairqty,reportqty,unreportqty,qty",
                new QFilter[] {new QFilter("treeentryentity.id", "in", orderEntryIds)}) : new DynamicObject[0];
        // The plans are loaded by any of their operation entries, so a plan with several reported
        // operations is loaded once.
        DynamicObject[] manftechs = BusinessDataServiceHelper.load("prop_manftech", stringBuilder.toString(),
            new QFilter[] {new QFilter("oprentryentity.id", "in", oprEntryIds)});
        // 按工序分录ID建立索引
        Map<Long, DynamicObject> oprDynamicObjectMap = new HashMap<>(16);
        // This indexes every operation entry of the loaded plans by its id, for passing to
        // rewriteroductInfo.
        for (int i = 0; i < manftechs.length; i++) {
            DynamicObjectCollection collection = manftechs[i].getDynamicObjectCollection("oprentryentity");
            for (DynamicObject object : collection) {
                oprDynamicObjectMap.put(object.getLong("id"), object);
            }
        }
        // The lowercased value goes to the quantity rewriters, which compare case-sensitively. The
        // status logic further down calls getOpType again and compares ignoring case.
        String opType = getOpType().toLowerCase();
        // For save, draft and delete, rptqty on the affected order rows is rebuilt from the
        // storage-point operations before the other-product loop below adds or subtracts
        // completqty2 on top of it.
        if ("save".equals(opType) || "draft".equals(opType) || "delete".equals(opType)) {
            rewriterOrder4saveDel(orderEntryIds, mftOrders);
        }
        // The row key is the operation entry id, the column is the queued action and the value is
        // the target status. Putting the same id and action twice leaves a single cell, so each id
        // is sent once per action.
        Table<Long, String, String> param = HashBasedTable.create();
        // This second pass over the bills applies quantity changes and decides status transitions.
        tarMap.forEach((k, v) -> {
            DynamicObjectCollection sumentitys = v.getDynamicObjectCollection("sumentry");
            for (DynamicObject obj : sumentitys) {
                if (obj.getBoolean("warehousepoint")) {
                    // 生产订单入库点更新
                    rewriteroductInfo(obj, opType, mftOrders, oprDynamicObjectMap.get(PropGetOpentryUtils.getOprentryId(obj)));
                }
                // 其他产出更新
                DynamicObjectCollection otherProductEntity = obj.getDynamicObjectCollection("otherproductentity");
                // Each other-product entry is matched to its own source order row through
                // srcorderentryid2.
                for (DynamicObject otherEntry : otherProductEntity) {
                    rewriteOrtherProductInfo(otherEntry, opType, mftOrders);
                }
                //更新生产工单工序汇总
                Long entryPkvalue = PropGetOpentryUtils.getOprentryId(obj);
                if (entryPkvalue != null) { //工序分录为空，不处理
                    
                    //获取进入此工序前的报废量
                    Map<Long, BigDecimal> junkQtyBeforeEntry = ManuftechStatusChangeUtils
                        .getJunkQtyBeforeEntry(oprEntryIds.stream().map(t -> (Long)t).collect(Collectors.toSet()),
                            manftechs);
                    for (DynamicObject object : manftechs) {
                        DynamicObjectCollection manftechEntrys = object.getDynamicObjectCollection("oprentryentity");
                        for (DynamicObject manftechentry : manftechEntrys) {
                            // Ids are compared as strings, so a Long key and a pk of another
                            // numeric type still match.
                            if (manftechentry.getPkValue().toString().equals(entryPkvalue.toString())) {
                                String option = getOpType();
                                // A charge-off bill being audited reverses its effect, so from
                                // here on it follows the unaudit branch.
                                if (v.getBoolean("ischargeoff") && "audit".equalsIgnoreCase(option)) {
                                    //完成冲销，且当前是执行审核的话
                                    option = "unaudit"; //将动作切换为反执行审核
                                }
                                // 更新工序基本信息的时间
                                ManuFetchEntryBean manuFetchEntryBean = dateMap.get(entryPkvalue);
                                if ("audit".equalsIgnoreCase(option)) {
                                    // Only rows whose confirmoprstatus is "10070" or "10080"
                                    // change status. For "10070" the result depends on
                                    // checkComplete, for "10080" the operation is finished
                                    // unconditionally, and any other value leaves the status and
                                    // times untouched.
                                    if (StringUtils.equals("10070", obj.getString("confirmoprstatus"))) {
                                        // checkComplete receives the junk quantity accumulated
                                        // before this entry. A null map value is passed through as
                                        // is.
                                        if (ManuftechStatusChangeUtils.checkComplete(manftechentry,
                                            junkQtyBeforeEntry.get(manftechentry.getLong("id")))) {
                                            //工序状态从待开工、已开工到下一个状态“已完工”
                                            if ("D".equals(manftechentry.getString("oprstatus")) || "E".equals(manftechentry.getString("oprstatus"))) {
                                                // Only entries in status D or E are queued for F. An
                                                // entry already in F is not queued again, but its
                                                // times are still rewritten below.
                                                param.put(entryPkvalue, "row_finish", "F");
                                            }
                                            //修改开工结工时间
                                            ChangeEntryStartOrCompletionTimeUtil
                                                .changeEntryStartOrCompletionTimeToFinish(manftechentry,
                                                    manuFetchEntryBean.getMin(), manuFetchEntryBean.getMax());
                                        } else {
                                            //工序状态从待开工到下一个状态“已开工”
                                            if ("D".equals(manftechentry.getString("oprstatus"))) {
                                                // When the operation is not complete, only a D entry
                                                // is queued for E, and only the start time is set,
                                                // from the merged earliest begin.
                                                param.put(entryPkvalue, "row_start", "E");
                                            }
                                            ChangeEntryStartOrCompletionTimeUtil
                                                .changeEntryStartOrCompletionTimeToStart(manftechentry,
                                                    manuFetchEntryBean.getMin());
                                        }
                                    } else if (StringUtils.equals("10080", obj.getString("confirmoprstatus"))) {
                                        if ("D".equals(manftechentry.getString("oprstatus")) || "E".equals(manftechentry.getString("oprstatus"))) {
                                            //工序状态从待开工、已开工到下一个状态“已完工”
                                            param.put(entryPkvalue, "row_finish", "F");
                                        }
                                        //修改开工结工时间
                                        ChangeEntryStartOrCompletionTimeUtil
                                            .changeEntryStartOrCompletionTimeToFinish(manftechentry,
                                                manuFetchEntryBean.getMin(), manuFetchEntryBean.getMax());
                                    }
                                } else if ("unaudit".equalsIgnoreCase(option)) {//反审核
                                    // 工序未被开单时
                                    if (manftechentry.getBigDecimal("floorqty").compareTo(manftechentry.getBigDecimal("oprtotalqualifiedqty")
                                        .add(manftechentry.getBigDecimal("oprtotalreceiveqty"))) > 0) {
                                        if ("F".equals(manftechentry.getString("oprstatus"))) {
                                            // 设置 已完工--》已开工
                                            param.put(entryPkvalue, "row_unstart", "E");
                                        }
                                    }
                                }
                            }
                        }
                    }
                    
                }
                
                
            }
            
        });
        // 调用保存
        SaveServiceHelper.save(mftOrders);
        
        // 批量执行工序状态扭转
        OperateOption operateOption = OperateOption.create();
        // These flags travel with the status operations run below, and the same option object is
        // reused for all three.
        operateOption.setVariableValue("ignorewarn", String.valueOf(true));
        operateOption.setVariableValue("ignoreinteraction", String.valueOf(true));
        operateOption.setVariableValue("strictvalidation", String.valueOf(true));
        operateOption.setVariableValue("ignoreValidation", String.valueOf(true));
        operateOption.setVariableValue("WF", "false");
        // Passes the order entity key to the status operations as the order bill type.
        operateOption.setVariableValue("orderBillType", "prop_mftorder");
        // Each action's id set is serialized as a JSON array, for example {101, 102} becoming
        // "[101,102]". That overwrites the "operateOption" variable before the operation runs on
        // every loaded plan.
        Map<Long, String> startIds = param.column("row_start");
        // An action with no queued ids is skipped, so its operation is not executed.
        if (CollectionUtils.isNotEmpty(startIds.keySet())) {
            operateOption.setVariableValue("operateOption", JSON.toJSONString(startIds.keySet()));
            OperationServiceHelper.executeOperate("donothing_start", "prop_manftech", manftechs, operateOption);
        }
        // Runs after the start action, so an entry queued for both ends with the finish operation
        // applied last.
        Map<Long, String> finishIds = param.column("row_finish");
        if (CollectionUtils.isNotEmpty(finishIds.keySet())) {
            operateOption.setVariableValue("operateOption", JSON.toJSONString(finishIds.keySet()));
            OperationServiceHelper.executeOperate("donothing_finish", "prop_manftech", manftechs, operateOption);
        }
        // The unstart action runs last and uses its own id set, overwriting the variable set for
        // finish.
        Map<Long, String> unstartIds = param.column("row_unstart");
        if (CollectionUtils.isNotEmpty(unstartIds.keySet())) {
            operateOption.setVariableValue("operateOption", JSON.toJSONString(unstartIds.keySet()));
            OperationServiceHelper.executeOperate("donothing_unstart", "prop_manftech", manftechs, operateOption);
        }
        
        // 批量更新维修工单 实际工时字段
        DynamicObject[] mroOrders = CollectionUtils.isNotEmpty(mroOrderEntryIds) ? BusinessDataServiceHelper
            .load("pom_mroorder", "planhours,actualhours",
                new QFilter[] {new QFilter("treeentryentity.id", "in", mroOrderEntryIds)}) : new DynamicObject[0];
        if (mroOrders.length > 0) {
            tarMap.forEach((k, v) -> {
                DynamicObjectCollection sumentitys = v.getDynamicObjectCollection("sumentry");
                for (DynamicObject obj : sumentitys) {
                    DynamicObject mroorderentryid = obj.getDynamicObject("mroorderentryid");
                    if (mroorderentryid != null) {
                        // 更新维修工单分录
                        for (DynamicObject object : mroOrders) {
                            DynamicObjectCollection ooderEntrys = object.getDynamicObjectCollection("treeentryentity");
                            for (DynamicObject orderEntry : ooderEntrys) {
                                if (orderEntry.getPkValue().toString().equals(mroorderentryid.getPkValue().toString())) {
                                    String option = getOpType();
                                    if (v.getBoolean("ischargeoff") && "audit".equalsIgnoreCase(option)) {
                                        //完成冲销，且当前是执行审核的话
                                        option = "unaudit"; //将动作切换为反执行审核
                                    }
                                    if ("audit".equalsIgnoreCase(option)) {
                                        //累加工时录入总实耗
                                        orderEntry.set("actualhours",
                                            orderEntry.getBigDecimal("actualhours").add(obj.getBigDecimal("totalconsumedhours")));
                                    } else if ("unaudit".equalsIgnoreCase(option)) {
                                        //扣减工时录入总实耗
                                        orderEntry.set("actualhours",
                                            orderEntry.getBigDecimal("actualhours").subtract(obj.getBigDecimal("totalconsumedhours")));
                                    }
                                }
                            }
                        }
                    }
                }
            });
            SaveServiceHelper.save(mroOrders);
        }
    }
    
    // 按入库点工序汇总上报基本数量，重算生产订单上报数量
    private void rewriterOrder4saveDel(Set<Object> orderEntryIds, DynamicObject[] mftOrders) {
        // Without order entries there is nothing to rebuild, and the mftOrders passed in are empty
        // anyway.
        if (orderEntryIds == null || orderEntryIds.isEmpty()) {
            return;
        }
        // Maps each affected order entry id to its row. rptqty is zeroed first, so it is rebuilt
        // as a total rather than adjusted by a delta.
        Map<Long, DynamicObject> orderEntryId2MftOrderRow = new HashMap<>(4);
        for (DynamicObject mftOrder : mftOrders) {
            DynamicObjectCollection entrys = mftOrder.getDynamicObjectCollection("treeentryentity");
            for (DynamicObject entryRow : entrys) {
                // contains compares pk objects against the collected ids, which were added as Long
                // values.
                if (orderEntryIds.contains(entryRow.getPkValue())) {
                    entryRow.set("rptqty", BigDecimal.ZERO);
                    orderEntryId2MftOrderRow.put(entryRow.getLong("id"), entryRow);
                }
            }
        }
        // The query selects process plan rows tied to these order entries through mftentryseq and
        // keeps only operation entries marked as storage points.
        QFilter filter = new QFilter("mftentryseq", "in", orderEntryIds); // 生产订单明细
        filter.and("oprentryentity.storagepoint", "=", true); // 且工序设置了入库点
        DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(), "prop_manftech",
            "id,mftentryseq,oprentryentity.pushreportbaseqty,baseunit", filter.toArray(), null);
        try {
            // Grouping by order entry and base unit sums the pushed base quantities. For example,
            // storage points with 30 and 20 in the same base unit give one row with 50.
            DataSet groupDs = ds.groupBy(new String[] {"mftentryseq", "baseunit"}).sum("oprentryentity.pushreportbaseqty")
                .finish();
            for (Row row : groupDs) {
                Long mftentryseq = row.getLong("mftentryseq");
                Long baseunit = row.getLong("baseunit");
                BigDecimal baseqty = row.getBigDecimal("oprentryentity.pushreportbaseqty");
                DynamicObject orderRow = orderEntryId2MftOrderRow.get(mftentryseq);
                // Grouped rows for order entries outside this batch are ignored.
                if (orderRow == null) { // 不是此次要改变的行
                    continue;
                }
                DynamicObject materialMaster = orderRow.getDynamicObject("materielmasterid");
                DynamicObject unit = orderRow.getDynamicObject("unit");
                // This converts the summed base quantity from the plan's base unit into the order
                // row's unit for its material. A missing unit or material passes a null id, and
                // the message builder is discarded.
                BigDecimal qty = UnitConvertHelper.calculateNewQty(baseqty, unit == null ? null : unit.getLong("id"), baseunit,
                    materialMaster == null ? null : materialMaster.getLong("id"), new StringBuilder());
                // The result is added rather than set, because one order entry can yield several
                // groups when its plans use different base units.
                orderRow.set("rptqty", orderRow.getBigDecimal("rptqty").add(qty));
            }
        }
        finally {
            // The data set is closed in finally, so it is released even if grouping or conversion
            // throws.
            if (ds != null) {
                ds.close();
            }
        }
    }
    
    /**
     * Both remaining events only delegate to the base class.
     */
    @Override
    public void finishWriteBack(FinishWriteBackEventArgs e) {
        super.finishWriteBack(e);
    }
    
    @Override
    public void rollbackSave(RollbackSaveEventArgs e) {
        super.rollbackSave(e);
    }
    
    private void rewriteOrtherProductInfo(DynamicObject otherentry, String option, DynamicObject[]mftOrders){
        // This reads the source order id and source order entry id as strings from the
        // other-product entry.
        String srcorderid = otherentry.getString("srcorderid2"); // 来源订单
        String srcorderentryid = otherentry.getString("srcorderentryid2"); // 来源订单明细
        // The entry is skipped when either id is null or the order id is blank, but the save at
        // the end still runs.
        if (srcorderid != null && srcorderentryid != null && !srcorderid.trim().isEmpty()) {
            for (int i = 0; i < mftOrders.length; i++){
                DynamicObjectCollection orderentrys = mftOrders[i].getDynamicObjectCollection("treeentryentity");
                for (DynamicObject ordentry : orderentrys) {
                    // The order row pk is compared as a string with the stored entry id string.
                    if (ordentry.getPkValue().toString().equals(srcorderentryid)) {
                        // On audit, eight quantities are added in the order's own fields.
                        // scrapqty2 feeds mtlcostqty, junkqty2 feeds scrapqty, and completqty2
                        // feeds reportqty, after which unreportqty is recomputed.
                        if ("audit".equals(option)) {
                            ordentry.set("qualifiedqty", ordentry.getBigDecimal("qualifiedqty").add(otherentry.getBigDecimal("qualifyqty2")));
                            ordentry.set("workwasteqty", ordentry.getBigDecimal("workwasteqty").add(otherentry.getBigDecimal("workwasteqty2")));
                            ordentry.set("mtlcostqty",ordentry.getBigDecimal("mtlcostqty").add(otherentry.getBigDecimal("scrapqty2")));
                            ordentry.set("acceptqty", ordentry.getBigDecimal("acceptqty").add(otherentry.getBigDecimal("receiveqty2")));
                            ordentry.set("scrapqty", ordentry.getBigDecimal("scrapqty").add(otherentry.getBigDecimal("junkqty2")));
                            ordentry.set("repairqty", ordentry.getBigDecimal("repairqty").add(otherentry.getBigDecimal("repairqty2")));
                            ordentry.set("reworkqty", ordentry.getBigDecimal("reworkqty").add(otherentry.getBigDecimal("reworkqty2")));
                            ordentry.set("reportqty", ordentry.getBigDecimal("reportqty").add(otherentry.getBigDecimal("completqty2")));
                            updateUnReportQty(ordentry);
                        }
                        else if ("unaudit".equals(option)) {
                            // Unaudit subtracts the same eight quantities with the same field
                            // mapping, so an audit followed by an unaudit nets to zero.
                            ordentry.set("qualifiedqty", ordentry.getBigDecimal("qualifiedqty").subtract(otherentry.getBigDecimal("qualifyqty2")));
                            ordentry.set("workwasteqty", ordentry.getBigDecimal("workwasteqty").subtract(otherentry.getBigDecimal("workwasteqty2")));
                            ordentry.set("mtlcostqty",ordentry.getBigDecimal("mtlcostqty").subtract(otherentry.getBigDecimal("scrapqty2")));
                            ordentry.set("acceptqty", ordentry.getBigDecimal("acceptqty").subtract(otherentry.getBigDecimal("receiveqty2")));
                            ordentry.set("scrapqty", ordentry.getBigDecimal("scrapqty").subtract(otherentry.getBigDecimal("junkqty2")));
                            ordentry.set("repairqty", ordentry.getBigDecimal("repairqty").subtract(otherentry.getBigDecimal("repairqty2")));
                            ordentry.set("reworkqty", ordentry.getBigDecimal("reworkqty").subtract(otherentry.getBigDecimal("reworkqty2")));
                            ordentry.set("reportqty", ordentry.getBigDecimal("reportqty").subtract(otherentry.getBigDecimal("completqty2")));
                            updateUnReportQty(ordentry);
                        }
                        else if ("save".equals(option) || "draft".equals(option)) {
                            // For save and draft only rptqty changes, adding completqty2 on top of
                            // the total rebuilt by rewriterOrder4saveDel.
                            ordentry.set("rptqty", ordentry.getBigDecimal("rptqty").add(otherentry.getBigDecimal("completqty2")));
                        }
                        else if ("delete".equals(option)) {
                            // On delete, the reloaded old completqty2 is subtracted from rptqty.
                            ordentry.set("rptqty", ordentry.getBigDecimal("rptqty").subtract(otherentry.getBigDecimal("completqty2")));
                        }
                    }
                }
            }
        }
        // The whole order array is saved on every call, before the final save in
        // afterSaveSourceBill.
        SaveServiceHelper.save(mftOrders);
    }
    
    private void rewriteroductInfo(DynamicObject obj, String option, DynamicObject[]mftOrders, DynamicObject oprDynamicObject){
        // The order row is matched through the report row's manufactureentryid. Operations other
        // than audit and unaudit change nothing here.
        for (int i = 0; i < mftOrders.length; i++){
            DynamicObjectCollection orderentrys = mftOrders[i].getDynamicObjectCollection("treeentryentity");
            for (DynamicObject orderEntry : orderentrys) {
                if (Objects.equals(orderEntry.getPkValue(), obj.getDynamicObject("manufactureentryid").getPkValue())) {
                    // Unit, base unit and material drive the conversion of each base quantity on
                    // the report row into the order row's unit.
                    DynamicObject unit = orderEntry.getDynamicObject("unit");
                    DynamicObject baseUnit = orderEntry.getDynamicObject("baseunit");
                    DynamicObject materielmaster = orderEntry.getDynamicObject("materielmasterid");
                    if ("audit".equals(option)) {
                        // On audit, each base quantity is converted and added. qualifybaseqty
                        // feeds qualifiedqty, scrapbaseqty feeds mtlcostqty, junkbaseqty feeds
                        // scrapqty, checkreworkbaseqty feeds reworkqty, and completbaseqty feeds
                        // reportqty.
                        orderEntry.set("qualifiedqty",
                            orderEntry.getBigDecimal("qualifiedqty").add(getQtyByBaseQty(obj.getBigDecimal("qualifybaseqty"), unit, baseUnit, materielmaster)));
                        orderEntry.set("workwasteqty",
                            orderEntry.getBigDecimal("workwasteqty").add(getQtyByBaseQty(obj.getBigDecimal("workwastebaseqty"), unit, baseUnit, materielmaster)));
                        orderEntry.set("mtlcostqty",
                            orderEntry.getBigDecimal("mtlcostqty").add(getQtyByBaseQty(obj.getBigDecimal("scrapbaseqty"), unit, baseUnit, materielmaster)));
                        orderEntry.set("acceptqty",
                            orderEntry.getBigDecimal("acceptqty").add(getQtyByBaseQty(obj.getBigDecimal("receivebaseqty"), unit, baseUnit, materielmaster)));
                        orderEntry.set("scrapqty",
                            orderEntry.getBigDecimal("scrapqty").add(getQtyByBaseQty(obj.getBigDecimal("junkbaseqty"), unit, baseUnit, materielmaster)));
                        orderEntry.set("repairqty",
                            orderEntry.getBigDecimal("repairqty").add(getQtyByBaseQty(obj.getBigDecimal("repairbaseqty"), unit, baseUnit, materielmaster)));
                        orderEntry.set("reworkqty",
                            orderEntry.getBigDecimal("reworkqty").add(getQtyByBaseQty(obj.getBigDecimal("checkreworkbaseqty"), unit, baseUnit, materielmaster)));
                        orderEntry.set("reportqty",
                            orderEntry.getBigDecimal("reportqty").add(getQtyByBaseQty(obj.getBigDecimal("completbaseqty"), unit, baseUnit, materielmaster)));
                        updateUnReportQty(orderEntry);
                    } else if ("unaudit".equals(option)) {
                        // Unaudit converts and subtracts the same base quantities with the same
                        // mapping, undoing an earlier audit.
                        orderEntry.set("qualifiedqty",
                            orderEntry.getBigDecimal("qualifiedqty").subtract(getQtyByBaseQty(obj.getBigDecimal("qualifybaseqty"), unit, baseUnit, materielmaster)));
                        orderEntry.set("workwasteqty",
                            orderEntry.getBigDecimal("workwasteqty").subtract(getQtyByBaseQty(obj.getBigDecimal("workwastebaseqty"), unit, baseUnit, materielmaster)));
                        orderEntry.set("mtlcostqty",
                            orderEntry.getBigDecimal("mtlcostqty").subtract(getQtyByBaseQty(obj.getBigDecimal("scrapbaseqty"), unit, baseUnit, materielmaster)));
                        orderEntry.set("acceptqty",
                            orderEntry.getBigDecimal("acceptqty").subtract(getQtyByBaseQty(obj.getBigDecimal("receivebaseqty"), unit, baseUnit, materielmaster)));
                        orderEntry.set("scrapqty",
                            orderEntry.getBigDecimal("scrapqty").subtract(getQtyByBaseQty(obj.getBigDecimal("junkbaseqty"), unit, baseUnit, materielmaster)));
                        orderEntry.set("repairqty",
                            orderEntry.getBigDecimal("repairqty").subtract(getQtyByBaseQty(obj.getBigDecimal("repairbaseqty"), unit, baseUnit, materielmaster)));
                        orderEntry.set("reworkqty",
                            orderEntry.getBigDecimal("reworkqty").subtract(getQtyByBaseQty(obj.getBigDecimal("checkreworkbaseqty"), unit, baseUnit, materielmaster)));
                        orderEntry.set("reportqty",
                            orderEntry.getBigDecimal("reportqty").subtract(getQtyByBaseQty(obj.getBigDecimal("completbaseqty"), unit, baseUnit, materielmaster)));
                        updateUnReportQty(orderEntry);
                    }
                }
            }
        }
    }
    
    // 修正生产订单 未上报完工数量
    private void updateUnReportQty(DynamicObject orderEntry) {
        BigDecimal reportqty = orderEntry.getBigDecimal("reportqty");
        BigDecimal qty = orderEntry.getBigDecimal("qty");
        BigDecimal repairqty = orderEntry.getBigDecimal("repairqty");
        // Unreported quantity is the order quantity minus the reported quantity plus the repair
        // quantity. For example, 100 − 80 + 5 = 25.
        BigDecimal unreportqty = qty.subtract(reportqty).add(repairqty);
        // A negative result is stored as zero. For example, 100 − 110 + 0 = −10 is stored as 0.
        if (BigDecimal.ZERO.compareTo(unreportqty) > 0){
            orderEntry.set("unreportqty", BigDecimal.ZERO);
        }else{
            orderEntry.set("unreportqty", unreportqty);
        }
    }
    
    private BigDecimal getQtyByBaseQty(BigDecimal baseQty, DynamicObject unit, DynamicObject baseUnit,
                                       DynamicObject materielmaster) {
        // Null unit, base unit or material objects become null ids, and the message builder is
        // created per call and discarded.
        return UnitConvertHelper.calculateNewQty(baseQty,
            unit == null ? null : unit.getLong("id"),
            baseUnit == null ? null : baseUnit.getLong("id"),
            materielmaster == null ? null : materielmaster.getLong("id"),
            new StringBuilder());
    }
}
