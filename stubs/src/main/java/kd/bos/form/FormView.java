package kd.bos.form;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.DataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.FieldProp;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Stand-in of the host's form view: one open form built from its layout resource
 * {@code forms/<formId>.json} (the entity, the plug-in classes, the fields with their types, the
 * entries' fields and the other controls by key and kind), with its data model, page cache,
 * controls and plug-ins. {@link #open}, {@link #clickItem}, {@link #click} and {@link #close} do
 * the host's part; what the view shows is readable.
 */
public class FormView {

    private final FormShowParameter showParameter;
    private final FormView parent;
    private final DataModel model;
    private final PageCache pageCache = new PageCache();
    private final Map<String, Control> controls = new LinkedHashMap<>();
    private final Map<String, List<String>> toolbarItems = new LinkedHashMap<>();
    private final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private final Set<String> listened = new HashSet<>();
    private final List<String> notifications = new ArrayList<>();
    private final Set<String> disabled = new HashSet<>();
    private final Set<String> hidden = new HashSet<>();
    private OperationResult operationResult;
    private FormView shownForm;
    private Object returnData;

    private FormView(FormShowParameter showParameter, FormView parent) {
        this.showParameter = showParameter;
        this.parent = parent;
        JsonNode layout;
        // Forms here are read from a JSON resource on the classpath rather than from the host's
        // form metadata. A missing resource gives readTree a null stream, and its
        // IllegalArgumentException is reported as having no layout.
        try (InputStream in = FormView.class.getClassLoader().getResourceAsStream("forms/" + showParameter.getFormId() + ".json")) {
            layout = new ObjectMapper().readTree(in);
        } catch (IOException | IllegalArgumentException e) {
            throw new IllegalArgumentException("no layout of form " + showParameter.getFormId(), e);
        }
        List<FieldProp> fields = new ArrayList<>();
        layout.path("fields").forEach(f -> fields.add(new FieldProp(f, null)));
        layout.path("entries").fields().forEachRemaining(entry -> {
            List<FieldEdit> edits = new ArrayList<>();
            entry.getValue().forEach(f -> {
                fields.add(new FieldProp(f, entry.getKey()));
                edits.add(new FieldEdit(fields.get(fields.size() - 1)));
            });
            controls.put(entry.getKey(), new EntryGrid(entry.getKey(), edits));
        });
        fields.stream().filter(f -> f.getEntryKey() == null)
            .forEach(f -> controls.put(f.getName(), f.getBaseEntity() == null ? new FieldEdit(f) : new BasedataEdit(f)));
        layout.path("controls").fields().forEachRemaining(c -> {
            String key = c.getKey();
            String kind = c.getValue().path("kind").asText();
            controls.put(key, "tree".equals(kind) ? new TreeView(key) : "search".equals(kind) ? new Search(key)
                : "tab".equals(kind) ? new Tab(key) : new Control(key));
            if ("toolbar".equals(kind)) {
                List<String> items = new ArrayList<>();
                c.getValue().path("items").forEach(i -> items.add(i.asText()));
                toolbarItems.put(key, items);
            }
        });
        model = new DataModel(fields, e -> plugins.forEach(p -> p.propertyChanged(e)));
        try {
            for (JsonNode plugin : layout.path("plugins")) {
                AbstractFormPlugin instance = (AbstractFormPlugin) Class.forName(plugin.asText()).getDeclaredConstructor().newInstance();
                instance.setView(this);
                plugins.add(instance);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        plugins.forEach(p -> p.registerListener(new EventObject(this)));
        if (showParameter.getPkId() == null) {
            plugins.forEach(p -> p.afterCreateNewData(new EventObject(this)));
        } else {
            List<String> stored = fields.stream().filter(FieldProp::isStored).map(FieldProp::getName).collect(Collectors.toList());
            DynamicObject data = QueryServiceHelper.queryOne(layout.path("entity").asText(), String.join(",", stored),
                new QFilter("id", "=", showParameter.getPkId()).toArray());
            if (data == null) {
                throw new IllegalArgumentException("no data " + showParameter.getPkId());
            }
            model.beginInit();
            stored.forEach(key -> model.setValue(key, data.get(key)));
            model.endInit();
            plugins.forEach(p -> p.afterLoadData(new EventObject(this)));
        }
        plugins.forEach(p -> p.afterBindData(new EventObject(this)));
    }

    /** Host action: opens a form, new or loaded by the parameter's primary key. */
    public static FormView open(FormShowParameter showParameter) {
        return new FormView(showParameter, null);
    }

    public DataModel getModel() {
        return model;
    }

    public PageCache getPageCache() {
        return pageCache;
    }

    public FormShowParameter getFormShowParameter() {
        return showParameter;
    }

    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        return (T) controls.get(key);
    }

    /** Registers the plug-ins' interest in clicks of these controls. */
    public void listen(String... keys) {
        listened.addAll(List.of(keys));
    }

    /** Host action: a person clicks an item of a toolbar. */
    public void clickItem(String toolbarKey, String itemKey) {
        if (!toolbarItems.getOrDefault(toolbarKey, List.of()).contains(itemKey)) {
            throw new IllegalArgumentException("no item " + itemKey + " on " + toolbarKey);
        }
        if (listened.contains(toolbarKey)) {
            plugins.forEach(p -> p.itemClick(new ItemClickEvent(getControl(toolbarKey), itemKey)));
        }
    }

    /** Host action: a person clicks a button. */
    public void click(String key) {
        if (listened.contains(key)) {
            plugins.forEach(p -> p.click(new EventObject(getControl(key))));
        }
    }

    public void showTipNotification(String text) {
        notifications.add("tip: " + text);
    }

    /**
     * The duration is ignored in this stub, which records the tip as a plain one, while the host
     * keeps the tip on screen for that time.
     */
    public void showTipNotification(String text, int duration) {
        showTipNotification(text);
    }

    public void showErrorNotification(String text) {
        notifications.add("error: " + text);
    }

    public void showSuccessNotification(String text) {
        notifications.add("success: " + text);
    }

    /** The notifications shown, each as "tip: ", "error: " or "success: " and its text. */
    public List<String> getNotifications() {
        return notifications;
    }

    public void showOperationResult(OperationResult operationResult) {
        this.operationResult = operationResult;
    }

    public OperationResult getOperationResult() {
        return operationResult;
    }

    public void setEnable(Boolean enable, String... keys) {
        for (String key : keys) {
            if (enable) {
                disabled.remove(key);
            } else {
                disabled.add(key);
            }
        }
    }

    public boolean isEnable(String key) {
        return !disabled.contains(key);
    }

    public void setVisible(Boolean visible, String... keys) {
        for (String key : keys) {
            if (visible) {
                hidden.remove(key);
            } else {
                hidden.add(key);
            }
        }
    }

    public boolean isVisible(String key) {
        return !hidden.contains(key);
    }

    /**
     * This does nothing in this stub; the host sends the control's current state to the client.
     */
    public void updateView(String key) {
    }

    /** Opens another form as this form's child; the child's returned data reaches the close callback. */
    public void showForm(FormShowParameter parameter) {
        // The child is built and all its opening events run inside this call, and it replaces any
        // earlier child reference, while the host opens the child on the client after the request
        // returns.
        shownForm = new FormView(parameter, this);
    }

    public FormView getShownForm() {
        return shownForm;
    }

    public void returnDataToParent(Object data) {
        returnData = data;
    }

    /** Closes the form (host action too); gives the plug-ins' answer to whether to ask about changes. */
    public BeforeClosedEvent close() {
        BeforeClosedEvent event = new BeforeClosedEvent(this);
        plugins.forEach(p -> p.beforeClosed(event));
        CloseCallBack callBack = showParameter.getCloseCallBack();
        // The close callback runs whatever the plug-ins set on the event, and only for a form
        // opened through showForm with a callback.
        if (parent != null && callBack != null) {
            ((AbstractFormPlugin) callBack.getPlugin()).closedCallBack(new ClosedCallBackEvent(this, callBack.getActionId(), returnData));
        }
        return event;
    }
}
