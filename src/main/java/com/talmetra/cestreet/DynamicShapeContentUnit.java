/*
 * Renders dynamic street shapes through a per-context DynamicShapeRenderer in three passes
 * (opaque, wireframe and normal/depth attributes) and keeps counts of visible and selected faces.
 * Before the passes, initContent prepares that context's renderer, updates it and recounts faces
 * if needed. The nested Updater listens to every model change and to origin relocation. It
 * collects the derivable sources affected by street layer edits and, when changes are committed,
 * evicts them from the renderers of all contexts. On any relocation it clears those renderers
 * completely.
 */
package com.talmetra.cestreet;

import com.esri.prt.clients.ce.IDerivable;
import com.esri.prt.clients.ce.IDerivableSource;
import com.esri.renderer.IRenderer;
import com.esri.renderer.tools.MatricesStack;
import com.talmetra.cemodel.CELayer;
import com.talmetra.cemodel.CEModel;
import com.talmetra.cga.CESingleDerivableSource;
import com.talmetra.cga.Derivable;

import java.util.Collection;
import java.util.Set;

import javax.media.opengl.GL4;

import org.corebounce.adapters.ChangeCore;
import org.corebounce.adapters.IChangeUnit;
import org.corebounce.collections.IdentityHashSet;
import org.corebounce.lib3d2.C3DContext;
import org.corebounce.lib3d2.IC3DObject;
import org.corebounce.lib3d2.trans.IC3DRelocatable;
import org.corebounce.lib3d2.units.C3DAbstractContentUnit;
import org.corebounce.lib3d2.units.C3DContextStateManager;
import org.corebounce.lib3d2.units.C3DRenderCore;
import org.corebounce.lib3d2.units.IC3DRenderContentUnit;

final public class DynamicShapeContentUnit extends C3DAbstractContentUnit {
   /**
    * Key under which each C3DContext keeps its own renderer instance, both for the current context
    * and when iterating all contexts.
    */
   public static final Class< DynamicShapeRenderer> DynamicShapeRenderer_CLS=DynamicShapeRenderer.class;
   private final CEModel model;
   private Updater updater;
   /**
    * Cached results of the last recount; both stay 0 until a recount has run.
    */
   private int faceCount, selFaceCount;
   /**
    * Sticky dirty flag: it stays set until a recount actually runs, so a change seen while
    * counting is blocked is not lost.
    */
   private boolean updateFaceCounts;

   public DynamicShapeContentUnit(CEModel model, C3DRenderCore core) {
      super(core, "Immediate shape render unit", IC3DRenderContentUnit.RenderContent.OPAQUE, IC3DRenderContentUnit.RenderContent.WIREFRAME, IC3DRenderContentUnit.RenderContent.ATTRIBUTES);
      this.model=model;
      // Creating the Updater subscribes it to the model's origin and change core, so dispose must
      // be called to unsubscribe.
      updater=new Updater(model);
   }

   @Override
   public void dispose() {
      updater.dispose(model);
   }

   @Override
   public void renderContent(IC3DRenderContentUnit.RenderContent content, GL4 gl4, C3DContext context, MatricesStack matrices, IRenderer.IImmutableState state) {
      // The renderer is per-context state and is re-initialised with the current matrices and
      // state before every pass.
      DynamicShapeRenderer renderer=C3DContextStateManager.getStateForContext(context, DynamicShapeRenderer_CLS);
      renderer.init(matrices, state);
      IRenderer.Mode mode=context.getRenderer().getUiMode(state);
      switch (content) {
      case OPAQUE:
         // In wireframe UI mode the shaded pass is skipped, and so is the attributes pass below;
         // only the WIREFRAME content draws.
         if (mode!=IRenderer.Mode.M_WIREFRAME) renderer.renderShaded(gl4, context, state);
         break;
      case WIREFRAME:
         renderer.renderWireframe(gl4, context, state);
         break;
      case ATTRIBUTES:
         if (mode!=IRenderer.Mode.M_WIREFRAME) renderer.renderNormalDepth(gl4, context, state);
      }
   }

   private void updateFaceCounts(C3DContext context) {
      // OR-assignment keeps a pending request from an earlier frame in which counting was skipped.
      updateFaceCounts|=context.selectionChanged || context.getVisibleObjects().hasChanged();
      // Counting only runs while the origin can relocate; otherwise the flag stays set and the
      // count is retried on the next initContent.
      if (updateFaceCounts && model.getOrigin().canRelocate()) {
         selFaceCount=faceCount=0;
         for (IC3DObject obj : context.getVisibleObjects())
            if (obj instanceof IDerivable) if (!(obj instanceof CESingleDerivableSource)) {
               IDerivable deriv=(IDerivable)obj;
               int derivFaceCount=deriv.getFaceCount();
               faceCount+=derivFaceCount;
               if (context.isSelected(deriv)) selFaceCount+=derivFaceCount;
            }
         updateFaceCounts=false;
      }
   }

   /**
    * Returns the value from the last recount in initContent, not a live count.
    */
   public int getFaceCount() {
      return faceCount;
   }
   public int getSelectedFaceCount() {
      return selFaceCount;
   }

   @Override
   public IRenderer.IImmutableState initContent(GL4 gl4, C3DContext context, MatricesStack matrices, IRenderer.IImmutableState state) {
      DynamicShapeRenderer renderer=C3DContextStateManager.getStateForContext(context, DynamicShapeRenderer_CLS);
      renderer.init(matrices, state);
      renderer.update(context);
      updateFaceCounts(context);
      return null;
   }

// Clear on origin translation
   private static final class Updater implements IChangeUnit< CEModel>, IC3DRelocatable {
      /**
       * Scene filter whose graph() answers true, used to fetch a layer's graph objects when the
       * layer itself changes.
       */
      static final CELayer.IScene3DObjectFilter GRAPH=new CELayer.DefaultScene3DObjectFilter(false, false) {
         @Override
         public boolean graph() {
            return true;
         }
      };
      /**
       * Identity set, so sources are compared by reference and a node reached through several
       * segments is queued once.
       */
      final Set< IDerivableSource> updateSources=new IdentityHashSet<IDerivableSource>();

      Updater(CEModel model) {
         model.getOrigin().addRelocatable(this);
         // Subscribed to ANY_CHANGE; addChange does the filtering.
         model.getChangeCore().insert(this, ChangeCore.ANY_CHANGE);
      }

      void dispose(CEModel model) {
         // A disposed model is left alone instead of being unregistered from.
         if (!model.isDisposed()) {
            model.getChangeCore().remove(this);
            model.getOrigin().removeRelocatable(this);
         }
      }

      @Override
      public void relocate(double x, double y, double z) {
         // Relocation drops all cached shapes in every context, not only the queued sources.
         clear();
      }

      @Override
      public boolean addChange(ChangeCore.Change change, CEModel obs, final Object parent, Collection<?> children) {
         // Two cases: the model is the parent and a street layer is property-changed or about to
         // be deleted, so all of that layer's graph objects are queued; or a street layer is the
         // parent and the added, transformed or pre-deleted children themselves are queued.
         if (parent==obs) {
            if (change==ChangeCore.Change.PROPERTY_CHANGED || change==ChangeCore.Change.PRE_DELETE) for (Object object : children) {
               if (object instanceof CEStreetLayer) {
                  CEStreetLayer layer=(CEStreetLayer)object;
                  addSources(layer.getScene3DObjects(GRAPH), updateSources);
               }
            }
         } else if (parent instanceof CEStreetLayer) {
            if (change==ChangeCore.Change.ADDED || change==ChangeCore.Change.TRANSFORMED || change==ChangeCore.Change.PRE_DELETE) {
               addDerivables(children, updateSources);
               addSources(children, updateSources);
            }
         }
         // Reports pending work; the set may still hold sources from earlier calls until
         // commitChanges runs.
         return !updateSources.isEmpty();
      }

      @Override
      public void commitChanges() {
         // Evict first, then empty the set so the next batch starts clean.
         update(updateSources);
         updateSources.clear();
      }

      static void addDerivables(Collection<?> children, Set<IDerivableSource> sources) {
         // Derivables are mapped back to the source that produced them.
         for (Object child : children) if (child instanceof Derivable) sources.add(((Derivable)child).getDerivableSource());
      }

      static void addSources(Collection<?> children, Set<IDerivableSource> sources) {
         for (Object child : children) {
            if (child instanceof IDerivableSource) sources.add((IDerivableSource)child);
            // A segment also queues its two end nodes, so their shapes are evicted together with
            // it.
            if (child instanceof CEStreetSegment) {
               sources.add(((CEStreetSegment)child).getNode0());
               sources.add(((CEStreetSegment)child).getNode1());
            }
         }
      }

      static void update(Collection<IDerivableSource> sources) {
         // Applies to the renderer of every context, not only the one being drawn.
         for (DynamicShapeRenderer renderer : C3DContextStateManager.getStateForAllContexts(DynamicShapeRenderer_CLS)) renderer.remove(sources);
      }

      static void clear() {
         for (DynamicShapeRenderer renderer : C3DContextStateManager.getStateForAllContexts(DynamicShapeRenderer_CLS)) renderer.clear();
      }
   }
}
