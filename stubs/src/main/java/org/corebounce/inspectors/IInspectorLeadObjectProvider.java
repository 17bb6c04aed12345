// Stands in for the host application's lead object interface; not part of the plug-in.
package org.corebounce.inspectors;

/** An object that names the object the inspector should lead with when it is selected. */
public interface IInspectorLeadObjectProvider {
    Object getLeadObject();
}
