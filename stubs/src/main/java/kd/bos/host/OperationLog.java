// Stand-in for the host platform (kd.bos): host side, the log of the operations run through
// OperationServiceHelper (each with its entity, objects and option variables), for tests to read.
package kd.bos.host;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;

public final class OperationLog {
    private static final List<Entry> ENTRIES = new ArrayList<>();

    private OperationLog() {
    }

    public static final class Entry {
        public final String operation;
        public final String entity;
        public final Map<String, String> variables = new LinkedHashMap<>();
        public final List<DynamicObject> objects = new ArrayList<>(); // as passed (not copies)

        Entry(String operation, String entity) {
            this.operation = operation;
            this.entity = entity;
        }
    }

    public static void add(String operation, String entity, DynamicObject[] objs, OperateOption option) {
        Entry entry = new Entry(operation, entity);
        for (DynamicObject obj : objs) {
            entry.objects.add(obj);
        }
        if (option != null) {
            entry.variables.putAll(option.getVariables());
        }
        ENTRIES.add(entry);
    }

    // A copy of the list of entries, oldest first.
    public static List<Entry> entries() {
        return new ArrayList<>(ENTRIES);
    }

    public static void clear() {
        ENTRIES.clear();
    }
}
