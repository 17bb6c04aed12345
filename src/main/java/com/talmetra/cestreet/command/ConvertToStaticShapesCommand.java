/*
 * Turns the derivables reached from a selection into editable static shapes. Each derivable's
 * geometry arrays are deep-cloned into a new CESingleDerivableSource and its attributes are
 * copied. All new sources go into one new mesh layer through a single committed algorithm state.
 * filterSelection decides which derivables are taken. convertToStaticShapes returns the new layer,
 * or returns null and commits nothing when no derivable qualifies.
 */
package com.talmetra.cestreet.command;

import com.esri.prt.clients.ce.IDerivable;
import com.esri.prt.clients.ce.IDerivableSource;
import com.talmetra.cemodel.AlgorithmOperations;
import com.talmetra.cemodel.CEGeometry;
import com.talmetra.cemodel.CELayer;
import com.talmetra.cemodel.CEModel;
import com.talmetra.cemodel.CEObjectAttributeMap;
import com.talmetra.ceshape.CEMeshLayer;
import com.talmetra.cestreet.CEStreetBlock;
import com.talmetra.cestreet.CEStreetLayer;
import com.talmetra.cestreet.I18N;
import com.talmetra.ceui.commands.CEAbstractCommand;
import com.talmetra.cga.CESingleDerivableSource;
import com.talmetra.cga.Derivable;

import java.util.ArrayList;
import java.util.List;

import org.corebounce.lib3d2.IC3DGraphElement;
import org.corebounce.lib3d2.IC3DObject;
import org.corebounce.lib3d2.buffers.IC3DGeometryContainer;
import org.corebounce.lib3d2.buffers.IC3DMaterial;
import org.corebounce.operations.OperationManager;
import org.corebounce.util.ArrayUtilities;
import org.eclipse.swt.widgets.Event;

public class ConvertToStaticShapesCommand extends CEAbstractCommand {
  @Override
  public void execute(Event event, CEModel model) {
    convertToStaticShapes(model, model.getSelectionProvider().getSelectedObjects(), getName());
  }

  public static CELayer convertToStaticShapes(final CEModel model, Object[] objects, String name) {
    final List<Derivable> ders = filterSelection(objects);
    if (ders.isEmpty())
      return null;

    // create new derivables (from geometry and materials)
    final CEObjectAttributeMap attributes = new CEObjectAttributeMap();
    final ArrayList<CESingleDerivableSource> newders = new ArrayList<>();
    for (final Derivable der : ders) {
      final IC3DGeometryContainer ctr = der.getGeometryContainer();
      final IC3DMaterial[] inmats = ctr.getMaterials();
      // Materials keep only their shortened texture path, one output per input in the same order.
      CEGeometry.Material[] outmats = new CEGeometry.Material[inmats.length];
      for (int i = 0; i < inmats.length; i++)
        outmats[i] = new CEGeometry.Material(inmats[i].getWSTexturePathShortened());

      // The deep clones keep the new source from sharing vertex, index and face arrays with the
      // derivable's container.
      CESingleDerivableSource newder = new CESingleDerivableSource(model, der.getLabel(), ArrayUtilities.deepClone(ctr.getVertexAttr()),
          ArrayUtilities.deepClone(ctr.getIndices()), ArrayUtilities.deepClone(ctr.getFaces()), outmats);

      // add attributes for object and model layer
      CEObjectAttributeMap.copy(der.getUUID(), -1, model.getAttributeMap(), newder.getUUID(), newder.getSubObjId(), attributes);
      CEObjectAttributeMap.copy(der.getUUID(), der.getSubObjId(), model.getAttributeMap(), newder.getUUID(), newder.getSubObjId(), attributes);
      newders.add(newder);
    }

    final AlgorithmOperations.AlgorithmState state = new AlgorithmOperations.AlgorithmState(model);
    final CEMeshLayer newMesh = new CEMeshLayer(I18N.STATIC_SHAPES.value());
    // All new sources go into one layer modification keyed by the new mesh layer, so a single
    // commit adds them together.
    final AlgorithmOperations.AlgorithmState.LayerModification lm = new AlgorithmOperations.AlgorithmState.LayerModification(true);
    lm.addAddedObjects(newders);
    state.getLayerModifications().put(newMesh, lm);
    state.setAttributeMaps(attributes, null);
    AlgorithmOperations.execute(OperationManager.OP.COMMIT, model, state, name);
    return newMesh;
  }

  /**
   * Collects derivables in selection order; an object matching more than one rule adds derivables
   * through each rule, and duplicates are not removed.
   */
  public static List<Derivable> filterSelection(Object[] objs) {
    ArrayList<Derivable> ders = new ArrayList<>();

    // from buildings and derivables now
    for (Object obj : objs) {
      // add derivable
      if (obj instanceof Derivable) {
        ders.add((Derivable) obj);
      }

      // from all derivables beneath, includes own buildings
      if (obj instanceof IC3DGraphElement) {
        for (IDerivable der : ((IDerivableSource) obj).getDerivables(false)) {
          if (der instanceof Derivable)
            ders.add((Derivable) der);
        }
      }

      // from blocks
      if (obj instanceof CEStreetBlock) {
        for (IDerivable der : ((CEStreetBlock) obj).getDerivables(false)) {
          if (der instanceof Derivable)
            ders.add((Derivable) der);
        }
      }
    }

    // from whole street layers
    if (ders.isEmpty()) {
      // Street layers are only used when the first pass found nothing, so a layer selected
      // together with buildings adds none of its children.
      for (Object obj : objs) {
        if (obj instanceof CEStreetLayer)
          for (IC3DObject child : ((CEStreetLayer) obj).getScene3DObjects(CELayer.ALL)) {
            if (child instanceof Derivable)
              ders.add((Derivable) child);
          }

      }
    }

    return ders;
  }
}
