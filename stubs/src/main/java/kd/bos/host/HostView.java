// Stand-in for the host platform (kd.bos): the view of an open form. Keeps what a user would see (forms shown, messages,
// tips, notifications, confirmations, enabled/visible state, page cache) and the controls.
package kd.bos.host;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageTypes;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.RefBillEdit;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * Records what the form would do on screen instead of doing it: shown forms, messages, tips,
 * errors and confirmations go into lists, and enabled and visible states go into maps keyed by
 * lower-case key (with "#row" added for a row), which tests read back through the getters and
 * isEnabled/isVisible. Controls are made on the first getControl and cached by lower-case key, so
 * later calls return the same object; operations are passed on to the host.
 */
public class HostView implements IFormView {
    public static final String ITEM_CLICK = "itemclick";
    public static final String CLICK = "click";

    private final String entityId;
    private final FormShowParameter showParameter;
    private FormModel model;
    FormHost host;
    private final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private final Map<String, Control> controls = new HashMap<>();
    private final Map<String, List<AbstractFormPlugin>> listeners = new HashMap<>();
    private final Map<String, String> pageCache = new LinkedHashMap<>();
    private final List<FormShowParameter> shownForms = new ArrayList<>();
    private final List<String> messages = new ArrayList<>();
    private final List<String> tips = new ArrayList<>();
    private final List<String> errors = new ArrayList<>();
    private final List<Confirm> confirms = new ArrayList<>();
    private final Map<String, Boolean> enabled = new LinkedHashMap<>();
    private final Map<String, Boolean> visible = new LinkedHashMap<>();

    // A confirmation asked of the user.
    public static final class Confirm {
        private final String message;
        private final ConfirmCallBackListener listener;

        Confirm(String message, ConfirmCallBackListener listener) {
            this.message = message;
            this.listener = listener;
        }

        public String getMessage() {
            return message;
        }

        public ConfirmCallBackListener getListener() {
            return listener;
        }
    }

    public HostView(String entityId, FormShowParameter showParameter) {
        this.entityId = entityId;
        this.showParameter = showParameter;
    }

    void setModel(FormModel model) {
        this.model = model;
    }

    public List<AbstractFormPlugin> getPlugins() {
        return plugins;
    }

    // the plug-ins that asked for this event on this key
    public void listen(String event, AbstractFormPlugin plugin, String... keys) {
        for (String key : keys) {
            List<AbstractFormPlugin> list = listeners.computeIfAbsent(event + ":" + key.toLowerCase(), k -> new ArrayList<>());
            if (!list.contains(plugin)) {
                list.add(plugin);
            }
        }
    }

    public List<AbstractFormPlugin> listeners(String event, String key) {
        List<AbstractFormPlugin> list = listeners.get(event + ":" + key.toLowerCase());
        return list == null ? new ArrayList<>() : list;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        return (T) controls.computeIfAbsent(key.toLowerCase(), k -> createControl(key));
    }

    // An entry gives a grid (a tree grid for a tree entry), a reference field an edit (a bill
    // edit when it references one of the project's forms), anything else a plain control.
    protected Control createControl(String key) {
        MainEntityType type = model == null ? null : model.getDataEntityType();
        EntryProp entry = type == null ? null : type.findEntry(key);
        if (entry != null) {
            return entry.getEntryType().isTree() ? new TreeEntryGrid(key, this) : new EntryGrid(key, this);
        }
        FieldProp prop = model == null ? null : model.propOf(key);
        if (prop != null && prop.isReference()) {
            return FormMeta.get(prop.getType().split("\\.")[0]) != null ? new RefBillEdit(key, this)
                : new BasedataEdit(key, this);
        }
        return new Control(key, this);
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public IPageCache getPageCache() {
        return new IPageCache() {
            @Override
            public String get(String key) {
                return pageCache.get(key);
            }

            @Override
            public void put(String key, String value) {
                pageCache.put(key, value);
            }
        };
    }

    @Override
    public String getEntityId() {
        return entityId;
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return showParameter;
    }

    @Override
    public Object invokeOperation(String operateKey) {
        return host.doOperation(operateKey);
    }

    @Override
    public void setEnable(Boolean value, String... keys) {
        for (String key : keys) {
            enabled.put(key.toLowerCase(), value);
        }
    }

    @Override
    public void setEnable(Boolean value, int row, String... keys) {
        for (String key : keys) {
            enabled.put(key.toLowerCase() + "#" + row, value);
        }
    }

    @Override
    public void setVisible(Boolean value, String... keys) {
        for (String key : keys) {
            visible.put(key.toLowerCase(), value);
        }
    }

    @Override
    public void showForm(FormShowParameter param) {
        shownForms.add(param);
    }

    @Override
    public void showMessage(String message) {
        messages.add(message);
    }

    @Override
    public void showMessage(String message, String detail, MessageTypes type) {
        messages.add(detail == null || detail.isEmpty() ? message : message + "\n" + detail);
    }

    @Override
    public void showTipNotification(String message) {
        tips.add(message);
    }

    @Override
    public void showErrorNotification(String message) {
        errors.add(message);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener l) {
        confirms.add(new Confirm(message, l));
    }

    /**
     * Does nothing here, so no control is refreshed.
     */
    @Override
    public void updateView(String key) {
    }

    @Override
    public void updateView(String key, int row) {
    }

    public List<FormShowParameter> getShownForms() {
        return shownForms;
    }

    public List<String> getMessages() {
        return messages;
    }

    public List<String> getTips() {
        return tips;
    }

    public List<String> getErrors() {
        return errors;
    }

    public List<Confirm> getConfirms() {
        return confirms;
    }

    // set state of the key, null if never set
    public Boolean isEnabled(String key) {
        return enabled.get(key.toLowerCase());
    }

    // state of the key on that row: set for the row, else for the whole key, else null
    public Boolean isEnabled(String key, int row) {
        Boolean b = enabled.get(key.toLowerCase() + "#" + row);
        return b != null ? b : isEnabled(key);
    }

    public Boolean isVisible(String key) {
        return visible.get(key.toLowerCase());
    }

    public Map<String, Boolean> getEnabledStates() {
        return enabled;
    }
}
