// Stands in for the host application's base of algorithm settings; not part of the plug-in.
package com.talmetra.cemodel;

import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.corebounce.caf.Flags;
import org.corebounce.caf.MutableFieldInfo;
import org.eclipse.jface.wizard.WizardDialog;

/**
 * Settings of an algorithm: the @AdaptableField members of the object itself (path = annotation
 * name) and of the groups given to add (path = group name + '.' + annotation name).
 */
public abstract class CEAbstractAlgoAttributes implements ICEAlgoAttributes {
    protected WizardDialog dialog;
    private Map<String, MutableFieldInfo> fields;
    private final Set<String> disabled = new HashSet<>();
    private final Map<Object, String> groupNames = new IdentityHashMap<>();
    private String key;

    private Map<String, MutableFieldInfo> fields() {
        if (fields == null) {
            fields = new LinkedHashMap<>();
            MutableFieldInfo.collect(this, "", fields);
        }
        return fields;
    }

    /** Registers the @AdaptableField members of group under groupName. */
    protected void add(Object group, Object owner, String groupName, Flags.Style style) {
        groupNames.put(group, groupName);
        MutableFieldInfo.collect(group, groupName + '.', fields());
    }

    /** The name a group object was added under (dialogs head its fields with it), or null. */
    public String getGroupName(Object group) {
        return groupNames.get(group);
    }

    public MutableFieldInfo getFieldInfo(String path) {
        MutableFieldInfo fi = fields().get(path);
        if (fi == null)
            throw new IllegalArgumentException("no setting " + path + " in " + getClass().getSimpleName());
        return fi;
    }

    /** Enables or disables the editing of a setting in dialogs. */
    public void setEnabled(String path, boolean enabled) {
        if (enabled)
            disabled.remove(path);
        else
            disabled.add(path);
    }

    public void setWizardDialog(WizardDialog dialog) {
        this.dialog = dialog;
    }

    /** Names the settings (a preset key). */
    public void setKey(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
