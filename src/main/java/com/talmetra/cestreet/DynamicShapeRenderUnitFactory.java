/*
 * Adds a DynamicShapeContentUnit to a render core, but only when the origin provider is a CEModel;
 * other providers get no unit.
 */
package com.talmetra.cestreet;

import com.talmetra.cemodel.CEModel;

import org.corebounce.lib3d2.trans.IC3DOriginProvider;
import org.corebounce.lib3d2.units.C3DRenderCore;
import org.corebounce.lib3d2.units.IC3DRenderUnitFactory;

public class DynamicShapeRenderUnitFactory implements IC3DRenderUnitFactory {
   @Override
   public void insertRenderUnit(C3DRenderCore core, IC3DOriginProvider model) {
      if (model instanceof CEModel) {
         core.insert(new DynamicShapeContentUnit((CEModel)model, core));
      }
   }
}
