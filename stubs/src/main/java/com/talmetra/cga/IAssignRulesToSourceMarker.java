// Stands in for the host application's marker for sources that take rule assignments; not part of the plug-in.
package com.talmetra.cga;

public interface IAssignRulesToSourceMarker {
}
