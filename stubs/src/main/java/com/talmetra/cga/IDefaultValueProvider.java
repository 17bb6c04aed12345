// Stands in for the host application's default value provider; not part of the plug-in.
package com.talmetra.cga;

import com.esri.prt.clients.ce.IAttributeSourceProvider;

public interface IDefaultValueProvider {
    IDefaultValueProvider TRUE = o -> Boolean.TRUE;
    IDefaultValueProvider FALSE = o -> Boolean.FALSE;
    IDefaultValueProvider D0 = o -> Double.valueOf(0);

    Object getDefaultValue(IAttributeSourceProvider object);
}
