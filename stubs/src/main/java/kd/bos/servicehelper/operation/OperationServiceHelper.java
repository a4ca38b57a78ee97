// Stand-in for the host platform (kd.bos): runs an operation on bills. save, draft, submit,
// unsubmit, audit, unaudit and delete act on the store and the bill status (A saved, B submitted,
// C audited) and, but for submit and unsubmit, run the write-back plug-ins named in the entity's
// metadata; any other operation changes no data.
// Every operation is logged (OperationLog) before the write-back it starts.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.LinkSetItemElement;
import kd.bos.entity.botp.plugin.AbstractWriteBackPlugIn;
import kd.bos.entity.botp.plugin.args.AfterCommitAmountEventArgs;
import kd.bos.entity.botp.plugin.args.AfterSaveSourceBillEventArgs;
import kd.bos.entity.botp.plugin.args.PreparePropertysEventArgs;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.host.FormMeta;
import kd.bos.host.OperationLog;
import kd.bos.host.Store;

public final class OperationServiceHelper {
    private OperationServiceHelper() {
    }

    public static Object executeOperate(String operationKey, String entity, DynamicObject[] objs, OperateOption option) {
        String op = operationKey.toLowerCase();
        String status;
        switch (op) {
            case "save":
            case "draft":
                status = null; // a new bill becomes A, a set status stays
                break;
            case "submit":
                status = "B";
                break;
            case "audit":
                status = "C";
                break;
            case "unsubmit":
            case "unaudit":
                status = "A";
                break;
            case "delete":
                OperationLog.add(op, entity, objs, option);
                // the write-back sees the bills while they are still stored
                List<DynamicObject> stored = new ArrayList<>();
                for (DynamicObject obj : objs) {
                    DynamicObject saved = Store.load(entity, obj.getPkValue());
                    if (saved != null) {
                        stored.add(saved);
                    }
                }
                runWriteBack(op, entity, stored);
                for (DynamicObject bill : stored) {
                    Store.delete(entity, bill.getPkValue());
                }
                return objs;
            default:
                OperationLog.add(op, entity, objs, option); // not implemented by this project: logged only
                return objs;
        }
        for (DynamicObject obj : objs) {
            String old = obj.getString("billstatus");
            if (status != null || old == null || old.isEmpty()) {
                obj.set("billstatus", status == null ? "A" : status);
            }
            Store.save(obj);
        }
        OperationLog.add(op, entity, objs, option); // after the save, so new bills have their ids
        if (!"submit".equals(op) && !"unsubmit".equals(op)) {
            runWriteBack(op, entity, Arrays.asList(objs));
        }
        return objs;
    }

    // The write-back as the platform runs it: context, prepared fields, afterCommitAmount for each
    // row of the bill's linked entry (its first entry), then afterSaveSourceBill.
    private static void runWriteBack(String op, String entity, List<DynamicObject> bills) {
        FormMeta meta = FormMeta.get(entity);
        if (meta == null || meta.getWriteBackPlugins().isEmpty()) {
            return;
        }
        BillEntityType type = (BillEntityType) meta.getEntityType();
        LinkSetItemElement link = new LinkSetItemElement(type.getEntries().get(0).getName());
        List<AbstractWriteBackPlugIn> plugins = new ArrayList<>();
        for (String className : meta.getWriteBackPlugins()) {
            AbstractWriteBackPlugIn plugin = create(className);
            plugin.setContext(type, op, link);
            plugin.preparePropertys(new PreparePropertysEventArgs());
            plugins.add(plugin);
        }
        for (DynamicObject bill : bills) {
            BFRowId rowId = new BFRowId(bill.getLong("id"));
            for (DynamicObject row : bill.getDynamicObjectCollection(link.getEntryKey())) {
                for (AbstractWriteBackPlugIn plugin : plugins) {
                    plugin.afterCommitAmount(new AfterCommitAmountEventArgs(row, rowId));
                }
            }
        }
        for (AbstractWriteBackPlugIn plugin : plugins) {
            plugin.afterSaveSourceBill(new AfterSaveSourceBillEventArgs());
        }
    }

    private static AbstractWriteBackPlugIn create(String className) {
        try {
            return (AbstractWriteBackPlugIn) Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create the write-back plug-in " + className, e);
        }
    }
}
