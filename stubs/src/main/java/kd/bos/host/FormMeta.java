// Stand-in for the host platform (kd.bos): a form's metadata, read from forms/<id>.json on the
// class path (src/main/resources): entity, header fields (and their links), entries, plug-ins, filter columns,
// own operations.
package kd.bos.host;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.BillEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;

public final class FormMeta {
    private static final Map<String, FormMeta> CACHE = new HashMap<>();

    private final MainEntityType entityType;
    private final List<String> plugins = new ArrayList<>();
    private final List<String> listPlugins = new ArrayList<>();
    private final List<String> writeBackPlugins = new ArrayList<>();
    private final List<String> filterColumns = new ArrayList<>();
    // the form's own operations of a platform type: key -> {type, entry}
    private final Map<String, String[]> operations = new HashMap<>();

    private FormMeta(String id, JSONObject json) {
        this.entityType = new BillEntityType(json.getString("entity") == null ? id : json.getString("entity"));
        readFields(entityType, json);
        addAll(plugins, json, "plugins");
        addAll(listPlugins, json, "listPlugins");
        addAll(writeBackPlugins, json, "writeBackPlugins");
        addAll(filterColumns, json, "filterColumns");
        JSONObject ops = json.getJSONObject("operations");
        if (ops != null) {
            for (String key : ops.keySet()) {
                JSONObject op = ops.getJSONObject(key);
                operations.put(key.toLowerCase(), new String[] {op.getString("type"), op.getString("entry")});
            }
        }
    }

    private static void addAll(List<String> to, JSONObject json, String key) {
        if (json.getJSONArray(key) != null) {
            to.addAll(json.getJSONArray(key).toJavaList(String.class));
        }
    }

    private static void readFields(MainEntityType type, JSONObject json) {
        JSONObject fields = json.getJSONObject("fields");
        if (fields != null) {
            for (String name : fields.keySet()) {
                // "type", or {"type", "follows", "convert": [unit, target unit, material]} for a link
                JSONObject link = fields.get(name) instanceof JSONObject ? fields.getJSONObject(name) : null;
                FieldProp prop = new FieldProp(name, link == null ? fields.getString(name) : link.getString("type"));
                if (link != null) {
                    prop.setLink(link.getString("follows"), link.containsKey("convert")
                        ? link.getJSONArray("convert").toJavaList(String.class).toArray(new String[0]) : null);
                }
                type.addProperty(prop);
            }
        }
        JSONObject entries = json.getJSONObject("entries");
        if (entries != null) {
            for (String name : entries.keySet()) {
                JSONObject entry = entries.getJSONObject(name);
                MainEntityType rowType = new MainEntityType(name, type, entry.getBooleanValue("tree"));
                readFields(rowType, entry);
                type.addProperty(new EntryProp(name, rowType));
            }
        }
    }

    // The metadata of the form, or null when the project ships none.
    public static FormMeta get(String id) {
        String key = id.toLowerCase();
        if (!CACHE.containsKey(key)) {
            FormMeta meta = null;
            try (InputStream in = FormMeta.class.getClassLoader().getResourceAsStream("forms/" + key + ".json")) {
                if (in != null) {
                    String text = new String(readAll(in), StandardCharsets.UTF_8);
                    meta = new FormMeta(key, JSON.parseObject(text));
                }
            } catch (IOException e) {
                throw new IllegalStateException("cannot read the metadata of " + id, e);
            }
            CACHE.put(key, meta);
        }
        return CACHE.get(key);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    public MainEntityType getEntityType() {
        return entityType;
    }

    public List<String> getPlugins() {
        return plugins;
    }

    public List<String> getListPlugins() {
        return listPlugins;
    }

    public List<String> getWriteBackPlugins() {
        return writeBackPlugins;
    }

    public List<String> getFilterColumns() {
        return filterColumns;
    }

    // {type, entry} of the form's own operation (JSON "operations": {"key": {"type", "entry"}}), or null.
    public String[] getOperation(String key) {
        return operations.get(key.toLowerCase());
    }
}
