// Stand-in for the host platform (kd.bos): evaluates formulas with commons-jexl3. A dotted name reads
// through the variables' objects (a path crossing an entry takes its single row); numbers are
// BigDecimal; the last registered function object serves the unqualified function calls.
package kd.bos.formula.platform.engine;

import java.math.BigDecimal;
import java.util.AbstractMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.jexl3.JexlBuilder;
import org.apache.commons.jexl3.JexlContext;
import org.apache.commons.jexl3.JexlEngine;
import org.apache.commons.jexl3.MapContext;
import org.apache.commons.jexl3.introspection.JexlPermissions;
import org.apache.commons.jexl3.introspection.JexlUberspect;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public final class FormulaEngine {
    private static final Map<Class<?>, Object> FUNCTIONS = new LinkedHashMap<>();

    private FormulaEngine() {
    }

    // Keeps the object (one per class, the newest last).
    public static void registerFunctions(Object functions) {
        FUNCTIONS.remove(functions.getClass());
        FUNCTIONS.put(functions.getClass(), functions);
    }

    public static Object runFormula(String formula, Map<String, Object> variables) {
        Object functions = lastFunctions();
        // the script may use this class's maps and the function object, beside JEXL's usual packages
        Set<String> packages = new LinkedHashSet<>();
        packages.add(FormulaEngine.class.getPackage().getName() + ".*");
        if (functions != null) {
            packages.add(functions.getClass().getPackage().getName() + ".*");
        }
        JexlEngine jexl = new JexlBuilder().strict(true).silent(false).strategy(JexlUberspect.MAP_STRATEGY)
            .permissions(JexlPermissions.RESTRICTED.compose(packages.toArray(new String[0]))).create();
        Object result = jexl.createScript(formula).execute(new Vars(variables, functions));
        if (result instanceof Row) {
            return ((Row) result).obj;
        }
        return result instanceof Number ? value(result) : result;
    }

    private static Object lastFunctions() {
        Object last = null;
        for (Object f : FUNCTIONS.values()) {
            last = f;
        }
        return last;
    }

    private static Object value(Object v) {
        if (v instanceof DynamicObjectCollection) {
            DynamicObjectCollection rows = (DynamicObjectCollection) v;
            if (rows.size() != 1) {
                throw new IllegalArgumentException("the formula crosses an entry with " + rows.size() + " rows");
            }
            return new Row(rows.get(0));
        }
        if (v instanceof DynamicObject) {
            return new Row((DynamicObject) v);
        }
        if (v instanceof Double || v instanceof Float) {
            return BigDecimal.valueOf(((Number) v).doubleValue());
        }
        if (v instanceof Number && !(v instanceof BigDecimal)) {
            return new BigDecimal(v.toString());
        }
        return v;
    }

    // The variables (a copy, so assignments stay local), their values seen through value().
    private static final class Vars extends MapContext implements JexlContext.NamespaceResolver {
        private final Object functions;

        Vars(Map<String, Object> variables, Object functions) {
            super(new HashMap<>(variables));
            this.functions = functions;
        }

        @Override
        public Object get(String name) {
            return value(super.get(name));
        }

        @Override
        public Object resolveNamespace(String name) {
            return name == null ? functions : null;
        }
    }

    // An object seen as a map of its values; JEXL reads `a.b` as get("b").
    public static final class Row extends AbstractMap<String, Object> {
        private final DynamicObject obj;

        Row(DynamicObject obj) {
            this.obj = obj;
        }

        @Override
        public Object get(Object key) {
            return value(obj.get(key.toString()));
        }

        @Override
        public boolean containsKey(Object key) {
            return obj.containsProperty(key.toString());
        }

        @Override
        public Set<Entry<String, Object>> entrySet() {
            return new LinkedHashSet<>(obj.getValues().entrySet());
        }
    }
}
