/*
 * Keeps the derived shapes of layer sources in GPU vertex buffers and draws them in shaded,
 * wireframe and normal/depth passes. Two BufferUpdater instances split the work: each update
 * appends new sources only to the fast one. Once the fast sources plus the new changes exceed 50,
 * the fast content moves into the main one, so most frames re-upload only a small buffer. init
 * must run before update, remove or clear, because it creates both updaters and hands them the
 * shared matrix arrays. remove zeroes a source's vertex ranges and queues it so that the next
 * update adds it back if it is still visible.
 */
package com.talmetra.cestreet;

import com.esri.prt.clients.ce.IDerivable;
import com.esri.prt.clients.ce.IDerivableSource;
import com.esri.renderer.IRenderer;
import com.esri.renderer.IRenderer.IImmutableState;
import com.esri.renderer.RendererHelper;
import com.esri.renderer.RendererHelper.ParameterHelper;
import com.esri.renderer.tools.MatricesStack;
import com.talmetra.cemodel.AbstractDerivableSource;
import com.talmetra.cemodel.CELayer;
import com.talmetra.cga.CESingleDerivableSource;
import com.talmetra.cga.Derivable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.media.opengl.GL4;

import org.corebounce.collections.CollectionUtilities;
import org.corebounce.collections.IdentityHashMap;
import org.corebounce.collections.IdentityHashSet;
import org.corebounce.lib3d2.C3DColor;
import org.corebounce.lib3d2.C3DContext;
import org.corebounce.lib3d2.C3DFlagDependentSet;
import org.corebounce.lib3d2.IC3DDisposable;
import org.corebounce.lib3d2.IC3DObject;
import org.corebounce.lib3d2.buffers.BuffersToBufferObjectSpan;
import org.corebounce.lib3d2.buffers.BuffersToTypesSet;
import org.corebounce.lib3d2.buffers.C3DBufferObjects;
import org.corebounce.lib3d2.buffers.C3DGeometry;
import org.corebounce.lib3d2.buffers.C3DVboBuilder;
import org.corebounce.lib3d2.buffers.IC3DBufferObject;
import org.corebounce.lib3d2.misc.C3DGLNamedObject;
import org.corebounce.lib3d2.misc.C3DGLSLProgram;
import org.corebounce.lib3d2.misc.C3DShaderRegistry;
import org.corebounce.lib3d2.units.C3DBufferContentUnit;
import org.corebounce.lib3d2.units.C3DBufferContentUnit.Buffers;
import org.corebounce.lib3d2.units.C3DBufferContentUnit.HighlightColor;
import org.corebounce.math.Vector2Df;

/**
 * Owns both updaters and decides each frame which sources must be written; the updaters do all
 * buffer writing and drawing.
 */
public final class DynamicShapeRenderer implements IC3DDisposable {

	/**
	 * Holds the bulk of the sources and is re-uploaded only when the fast content is merged into
	 * it or the selection changes.
	 */
	private BufferUpdater bufferUpdaterMain;
	/**
	 * Receives every newly added source and is uploaded on every update that gets past the early
	 * returns.
	 */
	private BufferUpdater bufferUpdaterFast;

	/**
	 * simple OpenGL matrices passed by renderer (column-first)
	 */
	private final double[] modelViewMatrix = new double[16];

	/**
	 * simple OpenGL matrices passed by renderer (column-first)
	 */
	private final double[] projMatrix = new double[16];

	/**
	 * refreshAll makes the next flag-on update treat every visible object as changed; inIsolation
	 * records that the buffers currently hold the isolation set.
	 */
	private boolean refreshAll = false, inIsolation = false;
	/**
	 * Objects passed to remove(), rechecked for visibility on the next non-isolation update; null
	 * means there is nothing pending.
	 */
	private Set<IC3DObject> refreshObjects = null;
	/**
	 * The INITIAL_SHAPE flag value seen by the previous update, used to detect toggles.
	 */
	private boolean viewFlagPrevious = false;

	/**
	 * Creates the updaters on the first call only; later calls just refresh the matrices.
	 */
	public void init(MatricesStack ms, IImmutableState state) {
		if (bufferUpdaterMain == null)
			bufferUpdaterMain = new BufferUpdater();
		if (bufferUpdaterFast == null)
			bufferUpdaterFast = new BufferUpdater();

		// copy matrices in column-first order
		ms.getMv().getMatrixColumnFirst(modelViewMatrix);
		ms.getProj().getMatrixColumnFirst(projMatrix);

		// setMatrices stores the array references, so both updaters read these same arrays, and
		// each later init updates them in place.
		bufferUpdaterMain.setMatrices(modelViewMatrix, projMatrix);
		bufferUpdaterFast.setMatrices(modelViewMatrix, projMatrix);
	}

	public void update(C3DContext context) {

		// hide everything unless the initial shape view flag is set
		final boolean viewFlagSet = context.isViewFlagSet("INITIAL_SHAPE");

		// A toggle forces a full rescan, so shapes hidden while the flag was off come back once it
		// is on again.
		if (viewFlagSet != viewFlagPrevious) {
			refreshAll = true;
			viewFlagPrevious = viewFlagSet;
		}

		Collection<AbstractDerivableSource> changes;
		if (viewFlagSet) {
			if (!context.isolationEnabled) {
				Map<CELayer, Boolean> layer2display = new IdentityHashMap<>();
				changes = new IdentityHashSet<>();

				// The set of newly added visible objects; it is extended in place below with
				// refreshed objects.
				Set<IC3DObject> changedObjects =  context.getVisibleObjects().getAndClearAdded();
				C3DFlagDependentSet vi = context.getVisibleObjects();

				// The buffers still hold the isolation set, which must be dropped before normal
				// visibility is rebuilt.
				if (inIsolation) {
					// switching from isolation: hide everything first
					clear();
					inIsolation = false;
				}

				if (refreshAll) {
					for (IC3DObject e : vi)
						changedObjects.add(e);
				} else if (refreshObjects != null) {
					// An object that is not visible itself still counts when any of its derivables
					// is visible.
					for (IC3DObject a : refreshObjects) {
						if (vi.contains(a))
							// add object if visible
							changedObjects.add(a);
						else if (a instanceof AbstractDerivableSource) {
							IDerivable[] derivables = ((AbstractDerivableSource) a).getDerivables(false);

							// null check for empty sources
							if (derivables == null)
								continue;

							for (IDerivable c : derivables) {
								if (vi.contains(c)) {
									// add source if visible derivable
									changedObjects.add(a);
									break;
								}
							}
						}

					}
				}

				// Both refresh requests are consumed here, whether or not anything was found.
				refreshAll = false;
				refreshObjects = null;

				// Each changed object is resolved to its AbstractDerivableSource: a derivable
				// through getDerivableSource, a source directly.
				for (IC3DObject cc : changedObjects) {
					if (cc == null)
						continue;

					AbstractDerivableSource source = null;
					if (cc instanceof IDerivable) {
						IDerivableSource ss = ((IDerivable) cc).getDerivableSource();
						if (ss instanceof AbstractDerivableSource)
							source = (AbstractDerivableSource) ss;
					} else if (cc instanceof AbstractDerivableSource) {
						source = (AbstractDerivableSource) cc;
					}

					// always ignore "singles" and sources without layer
					if (source == null || source instanceof CESingleDerivableSource)
						continue;

					CELayer l = source.getLayer();
					if (l == null)
						continue;

					// only consider change if the layer is displayed
					Boolean display = layer2display.get(l);
					if (display == null) {
						display = l.hasToBeDisplayed();
						layer2display.put(l, display);
					}
					// A source already held by either buffer is skipped; geometry changes reach
					// the buffers only via remove(), which drops the source first, or via clear(),
					// so a source is never in both buffers. A held source that was added while some
					// of its shapes were not visible is built again in its buffer.
					for (BufferUpdater u : new BufferUpdater[] { bufferUpdaterMain, bufferUpdaterFast })
						if (display && u.incompleteSources.contains(source)) {
							u.add(source, context);
							u.updateVBO();
						}
					if (display && !bufferUpdaterMain.source2derivables.containsKey(source) && !bufferUpdaterFast.source2derivables.containsKey(source))
						changes.add(source);
				}
			} else {
				// trigger reload of complete soup in isolation mode
				if (context.getVisibleObjects().hasChanged() || context.selectionChanged) {
					changes = new IdentityHashSet<>();
					for (IC3DObject o : context.getVisibleObjects().getIsolation()) {
						if (o instanceof AbstractDerivableSource)
							changes.add((AbstractDerivableSource) o);
						else if (o instanceof IDerivable) {
							IDerivableSource ss = ((IDerivable) o).getDerivableSource();
							if (ss instanceof AbstractDerivableSource)
								changes.add((AbstractDerivableSource) ss);
						}
					}
					clear();
					inIsolation = true;
				} else
					return;
			}

			// Nothing new and no selection change means the buffers already match, so nothing is
			// uploaded.
			if (changes.isEmpty() && !context.selectionChanged)
				return;

		} else {
			// With the flag off, each visibility change empties both buffers. The code then falls
			// through with no changes, so the empty buffers are uploaded and the error lines are
			// rebuilt.
			if (!context.getVisibleObjects().hasChanged())
				return;

			changes = Collections.emptySet();
			clear();
		}

		//re-upload changes to GPU
		boolean updateMainBuffer = context.selectionChanged;

		// Merge threshold, for example: fast holds 45 sources and 6 changes arrive, so 51 > 50 and
		// fast is emptied into main before the 6 are added. With 44 + 6 = 50 nothing merges.
		if (changes.size() + bufferUpdaterFast.source2derivables.size() > 50) {

			// When main already has content, fast's sources are re-appended to main through add,
			// which runs fillBuffers again for each one.
			if (!bufferUpdaterMain.source2derivables.isEmpty()) {
				Collection<AbstractDerivableSource> fastSources = bufferUpdaterFast.source2derivables.keySet();
				updateMainBuffer |= !fastSources.isEmpty();
				// Main is only compacted when it will be re-uploaded anyway; wantsClear receives
				// the combined live count of main and fast sources. Its live sources are added
				// back after the clear.
				if (updateMainBuffer && bufferUpdaterMain.wantsClear(bufferUpdaterMain.source2derivables.size() + fastSources.size())) {
					// The keys are copied first because clear() empties source2derivables.
					Collection<AbstractDerivableSource> mainSources = new ArrayList<>(bufferUpdaterMain.source2derivables.keySet());
					bufferUpdaterMain.clear();
					for (AbstractDerivableSource source : mainSources)
						bufferUpdaterMain.add(source, context);
				}
				for (AbstractDerivableSource source : fastSources)
					bufferUpdaterMain.add(source, context);
			} else {
				// swap fast and main buffer content if main buffer is empty (takes O(1))
				BufferUpdater tmp = bufferUpdaterFast;
				bufferUpdaterFast = bufferUpdaterMain;
				bufferUpdaterMain = tmp;
				updateMainBuffer = true;
			}
			// In both branches fast's sources now live in main, so fast is emptied, which also
			// resets its counters and maps.
			bufferUpdaterFast.clear();
		}

		// add updates to the fast buffer
		for (AbstractDerivableSource source : changes)
			bufferUpdaterFast.add(source, context);

		// Selection values are written before the upload so that both reach the GPU together.
		bufferUpdaterFast.updateSelectionBuffer(context);
		bufferUpdaterFast.updateVBO();
		if (updateMainBuffer) {
			bufferUpdaterMain.updateSelectionBuffer(context);
			bufferUpdaterMain.updateVBO();
		}

		// update error lines inside buffer updater
		bufferUpdaterMain.updateErrorLines(context);
		bufferUpdaterFast.updateErrorLines(context);
	}

	/**
	 * Every element must be an AbstractDerivableSource, because each one is cast. Removal zeroes
	 * its vertex ranges but does not shrink the buffers.
	 */
	public void remove(Collection<IDerivableSource> changes) {

		boolean updateMain = false, updateFast = false;
		for (IDerivableSource change : changes) {
			updateMain |= bufferUpdaterMain.remove((AbstractDerivableSource) change);
			updateFast |= bufferUpdaterFast.remove((AbstractDerivableSource) change);
		}
		if (updateMain)
			bufferUpdaterMain.updateVBO();
		if (updateFast)
			bufferUpdaterFast.updateVBO();
		// Queued sources are re-added by the next update if they are visible or have a visible
		// derivable, so they are rebuilt from their current geometry.
		if (refreshObjects == null)
			refreshObjects = new IdentityHashSet<>();
		refreshObjects.addAll(changes);
	}

	/**
	 * Empties and uploads both buffers, and sets refreshAll so that the next flag-on update
	 * re-adds every visible object.
	 */
	public void clear() {
		bufferUpdaterMain.clear();
		bufferUpdaterMain.updateVBO();

		bufferUpdaterFast.clear();
		bufferUpdaterFast.updateVBO();

		refreshAll = true;
		refreshObjects = null;
	}

	/**
	 * Main is drawn before fast in each pass, both with the same incoming state.
	 */
	public void renderShaded(GL4 gl, C3DContext context, IImmutableState state) {
		bufferUpdaterMain.renderShaded(gl, context, state);
		bufferUpdaterFast.renderShaded(gl, context, state);
	}

	public void renderWireframe(GL4 gl, C3DContext context, IImmutableState state) {
		bufferUpdaterMain.renderWireframe(gl, context, state);
		bufferUpdaterFast.renderWireframe(gl, context, state);
	}

	public void renderNormalDepth(GL4 gl, C3DContext context, IImmutableState state) {
		bufferUpdaterMain.renderNormalDepth(gl, context, state);
		bufferUpdaterFast.renderNormalDepth(gl, context, state);
	}

	/**
	 * Checks that the given sources are exactly the rendered ones.
	 */
	public boolean testContainsAllAndOnly(Set<AbstractDerivableSource> buildingSources) {

		// test if every given source is contained in the shape soup
		for (AbstractDerivableSource s : buildingSources) {
			if (!bufferUpdaterMain.source2derivables.containsKey(s) && !bufferUpdaterFast.source2derivables.containsKey(s))
				return false;
		}

		// test if buildingSources has as many entries as both source2derivables maps
		boolean result = buildingSources.size() == (bufferUpdaterFast.source2derivables.keySet().size() + bufferUpdaterMain.source2derivables.keySet().size());
		if (!result) {
			Set<AbstractDerivableSource> differences = new IdentityHashSet<>();
			CollectionUtilities.addAll(differences, bufferUpdaterFast.source2derivables.keySet());
			CollectionUtilities.addAll(differences, bufferUpdaterMain.source2derivables.keySet());

			// remove elements
			differences.removeAll(buildingSources);

			System.err.println("-------------------------");
			for (AbstractDerivableSource s : differences) {
				System.err.println(s);
			}
		}
		return result;
	}

	@Override
	public void dispose(GL4 gl) {
		// The null checks allow dispose before init has ever created the updaters.
		if (bufferUpdaterMain != null)
			bufferUpdaterMain.dispose(gl);
		if (bufferUpdaterFast != null)
			bufferUpdaterFast.dispose(gl);
	}

	/**
	 * One set of NV3D (triangle) and WIREFRAME (line) buffers, plus the bookkeeping that maps
	 * sources to derivables and derivables to vertex ranges.
	 */
	private final static class BufferUpdater implements IC3DDisposable {

		/**
		 * Thresholds used only by wantsClear.
		 */
		final static int MIN_NUM_SOURCE = 128, CLEAR_FACTOR = 2;

		/**
		 * simple OpenGL matrices passed by renderer (column-first)
		 */
		double[] modelViewMatrix = new double[16];

		/**
		 * simple OpenGL matrices passed by renderer (column-first)
		 */
		double[] projMatrix = new double[16];

		/**
		 * The presence of a key marks a source as held. Its value may be null when the source had
		 * no derivables.
		 */
		Map<AbstractDerivableSource, IDerivable[]> source2derivables = new IdentityHashMap<>();
		/**
		 * Held sources where at least one derivable was not visible when added; add rebuilds them
		 * when called again.
		 */
		Set<IDerivableSource> incompleteSources = new IdentityHashSet<>();
		/**
		 * Each value is [NV3D start, NV3D end, WIREFRAME start, WIREFRAME end]. The ends are
		 * exclusive counts taken right after the derivable's geometry was appended.
		 */
		Map<IDerivable, int[]> derivable2buffer = new IdentityHashMap<>();

		/**
		 * Indexed by Buffers ordinal; only the NV3D and WIREFRAME slots are filled, which is why
		 * updateVBO and dispose skip nulls.
		 */
		C3DBufferObjects[] bufferObjects = new C3DBufferObjects[Buffers.valuesro().length];
		C3DBufferObjects.C3DBufferObjectsHandle[] bufferHandles = new C3DBufferObjects.C3DBufferObjectsHandle[bufferObjects.length];
		C3DVboBuilder vboBuilderErrorLines = new C3DVboBuilder();

		/**
		 * Counts add calls since the last clear, including re-adds and sources removed later, so
		 * it measures used space rather than live sources.
		 */
		int numRenderedSources = 0;

		// re-used objects for fillBuffers
		final BuffersToBufferObjectSpan spans = new BuffersToBufferObjectSpan();
		final BuffersToTypesSet usedBuffers = new BuffersToTypesSet();

		/**
		 * NV3D holds 6 floats of interleaved normal and position, 2 ID floats and 1 selection
		 * float per vertex; WIREFRAME holds 3 position floats and 1 selection float. Only the
		 * geometry types are registered in usedBuffers, and the ID and SEL values are written by
		 * writeIdBuffer and the selection writers.
		 */
		BufferUpdater() {
			createRenderBuffer(Buffers.NV3D, new C3DBufferObjects(Buffers.NV3D.name(), new C3DBufferObjects.C3DBufferObject[] {
					new C3DBufferObjects.C3DBufferObject(C3DBufferObjects.Type.NORMAL3F_VERTEX3F, 6),
					new C3DBufferObjects.C3DBufferObject(C3DBufferObjects.Type.IDs, 2),
					new C3DBufferObjects.C3DBufferObject(C3DBufferObjects.Type.SEL, 1),}));

			createRenderBuffer(Buffers.WIREFRAME, new C3DBufferObjects(Buffers.WIREFRAME.name(), new C3DBufferObjects.C3DBufferObject[] {
					new C3DBufferObjects.C3DBufferObject(C3DBufferObjects.Type.VERTEX, 3),
					new C3DBufferObjects.C3DBufferObject(C3DBufferObjects.Type.SEL, 1),}));

			usedBuffers.addTypeToBuffers(Buffers.NV3D, C3DBufferObjects.Type.NORMAL3F_VERTEX3F);
			usedBuffers.addTypeToBuffers(Buffers.WIREFRAME, C3DBufferObjects.Type.VERTEX);
		}

		/**
		 * The arrays are kept by reference, not copied.
		 */
		void setMatrices(double[] m, double[] p) {
			modelViewMatrix = m;
			projMatrix = p;
		}

		void createRenderBuffer(Buffers bufferEnum, C3DBufferObjects bufferObject) {
			bufferObjects[bufferEnum.ordinal()] = bufferObject;
			bufferHandles[bufferEnum.ordinal()] = bufferObject.newHandle();
		}

		/**
		 * Updates all render buffers.
		 */
		void updateVBO() {
			for (C3DBufferObjects buffer : bufferObjects) {
				if (buffer != null) {
					buffer.update();
				}
			}
		}

		/**
		 * A source that is held and complete is skipped. An incomplete one has its old ranges
		 * zeroed by remove and is then appended again.
		 */
		void add(AbstractDerivableSource source, final C3DContext context) {

			if (source2derivables.containsKey(source) && !incompleteSources.contains(source))
				return;

			// remove old if it is partially existing
			if (incompleteSources.contains(source))
				remove(source);

			// get handle color of source
			C3DColor handleColor = null;
			boolean isUserColor = false;
			// A user color takes precedence over the palette color, and only a source that has a
			// layer gets any handle color.
			if (source.getLayer() != null) {
				handleColor = source.getUserColor();
				if (handleColor != null) {
					isUserColor = true;
				} else {
					handleColor = source.getPaletteColor();
				}
			}

			IDerivable[] derivables = source.getDerivables(false);
			boolean isContextFullComplete = true;
			if (derivables != null) {
				for (IDerivable derivable : derivables) {
					// The non-short-circuit &= calls addToVBO for every derivable even after one
					// has failed, so all visible ones are still written.
					isContextFullComplete &= addToVBO(context, derivable, handleColor, isUserColor);
				}
			}

			source2derivables.put(source, derivables);
			numRenderedSources++;

			if (isContextFullComplete) {
				incompleteSources.remove(source);
			} else {
				incompleteSources.add(source);
			}
		}

		/**
		 * Returns true only if the source was held. Its ranges stay allocated with zeroed data
		 * until clear().
		 */
		boolean remove(AbstractDerivableSource source) {
			IDerivable[] derivables = source2derivables.remove(source);
			incompleteSources.remove(source);
			if (derivables != null) {
				for (IDerivable derivable : derivables) {
					removeFromVBO(derivable);
				}
			}
			return derivables != null;
		}

		/**
		 * An invisible derivable is skipped and reported as false, which marks its source
		 * incomplete.
		 */
		boolean addToVBO(C3DContext context, IDerivable derivable, C3DColor handleColor, boolean isUserColor) {

			// check isVisible stuff
			if (!context.isVisible(derivable)) {
				return false;
			}

			// A derivable added again reuses its array, and the new append positions overwrite the
			// old range.
			int[] derivable2buffer_ = derivable2buffer.get(derivable);
			if (derivable2buffer_ == null) {
				derivable2buffer_ = new int[4];
				derivable2buffer.put(derivable, derivable2buffer_);
			}

			assert bufferObjects[Buffers.NV3D.ordinal()].areBuffersSameSize();
			assert bufferObjects[Buffers.WIREFRAME.ordinal()].areBuffersSameSize();

			// write start position
			derivable2buffer_[0] = bufferObjects[Buffers.NV3D.ordinal()].getCount();
			derivable2buffer_[2] = bufferObjects[Buffers.WIREFRAME.ordinal()].getCount();

			// Only Derivable instances contribute geometry; any other derivable gets an empty
			// range where start equals end.
			if (derivable instanceof Derivable)
				((C3DGeometry) derivable.getGeometryContainer()).fillBuffers(context, bufferObjects, spans, usedBuffers, null, IC3DBufferObject.FillType.APPEND, null);

			// write end position
			derivable2buffer_[1] = bufferObjects[Buffers.NV3D.ordinal()].getCount();
			derivable2buffer_[3] = bufferObjects[Buffers.WIREFRAME.ordinal()].getCount();

			assert bufferObjects[Buffers.NV3D.ordinal()].areBuffersSameSize();
			assert bufferObjects[Buffers.WIREFRAME.ordinal()].areBuffersSameSize();

			writeIdBuffer(derivable);

			return true;
		}

		/**
		 * Does nothing for a derivable that is not held.
		 */
		void removeFromVBO(IDerivable derivable) {
			int[] derivable2buffer_ = derivable2buffer.remove(derivable);
			if (derivable2buffer_ == null)
				return;

			// zero out the vertex data of the derivable
			bufferObjects[Buffers.NV3D.ordinal()].getBufferObject(C3DBufferObjects.Type.NORMAL3F_VERTEX3F).replace(derivable2buffer_[0], derivable2buffer_[1], 0.0f);
			bufferObjects[Buffers.WIREFRAME.ordinal()].getBufferObject(C3DBufferObjects.Type.VERTEX).replace(derivable2buffer_[2], derivable2buffer_[3], 0.0f);
		}

		/**
		 * For each held derivable this computes two packed values: one carrying the source's
		 * handle color and one without it. Both carry the highlight state: NONE, HOVER when the
		 * hover object is HOVER_SEL, SELECTION_LEAD for the lead object, or SELECTION otherwise.
		 */
		void updateSelectionBuffer(final C3DContext context) {
			for (Map.Entry<AbstractDerivableSource, IDerivable[]> entry : source2derivables.entrySet()) {
				if (entry.getValue() != null) {
					for (IDerivable derivable : entry.getValue()) {

						// get handle color of derivable
						C3DColor handleColor = null;
						boolean isUserColor = false;
						if (derivable instanceof Derivable) {
							IDerivableSource ds = ((Derivable) derivable).getDerivableSource();
							if (ds instanceof AbstractDerivableSource) {
								handleColor = ((AbstractDerivableSource) ds).getUserColor();
								if (handleColor != null) {
									isUserColor = true;
								} else {
									handleColor = ((AbstractDerivableSource) ds).getPaletteColor();
								}
							}
						}

						HighlightColor color = HighlightColor.NONE;
						if (context.renderSelected(derivable)) {
							if (context.getHoverObject() == C3DContext.HOVER_SEL)
								color = HighlightColor.HOVER;
							else if (Objects.equals(context.getSelectedLeadObject(), derivable))
								color = HighlightColor.SELECTION_LEAD;
							else
								color = HighlightColor.SELECTION;
						}

						writeSelectionBuffer(derivable, C3DBufferContentUnit.packRgbColor(handleColor, isUserColor, color.getInt()),
								C3DBufferContentUnit.packRgbColor(null, false, color.getInt()), context);
					}
				}
			}

			// additionally highlight hover-object over streets/regions
			final IC3DObject hoverObject = context.getHoverObject();
			// This writes only if the hover object itself has a range in this updater.
			if (hoverObject != null)
				writeSelectionBuffer(hoverObject, C3DBufferContentUnit.packRgbColor(null, false, HighlightColor.HOVER.getInt()));
		}

		/**
		 * Each held street segment with invalid shapes gets one error line between its two node
		 * positions, raised by 0.01 in y.
		 */
		void updateErrorLines(final C3DContext context) {
			final C3DVboBuilder vboLines = vboBuilderErrorLines;
			vboLines.beginUpdate();
			context.errorColor.bakeColor3(vboLines);

			float[] a, b;
			for (AbstractDerivableSource source : source2derivables.keySet()) {
				CEStreetSegment s = null;
				if (source instanceof CEStreetSegment && (s = (CEStreetSegment) source).hasInvalidShapes()) {
					a = s.getNode0().getPosition();
					b = s.getNode1().getPosition();
					vboLines.vertex(a[0], a[1] + 0.01f, a[2]);
					vboLines.vertex(b[0], b[1] + 0.01f, b[2]);
				}
			}
			vboLines.endUpdate();
		}

		/**
		 * Writes one mask into both selection ranges, with no mode logic.
		 */
		void writeSelectionBuffer(IC3DObject source, float highlightMask) {
			int[] derivable2buffer_ = derivable2buffer.get(source);
			if (derivable2buffer_ == null)
				return;
			bufferObjects[Buffers.WIREFRAME.ordinal()].getBufferObject(C3DBufferObjects.Type.SEL).replace(derivable2buffer_[2], derivable2buffer_[3], highlightMask);
			bufferObjects[Buffers.NV3D.ordinal()].getBufferObject(C3DBufferObjects.Type.SEL).replace(derivable2buffer_[0], derivable2buffer_[1], highlightMask);
		}

		/**
		 * The WIREFRAME selection values get the highlight color in shaded or textured mode or
		 * when the derivable is selected, and the handle color otherwise; the NV3D selection
		 * values always get the handle color.
		 */
		void writeSelectionBuffer(IDerivable derivable, float handleColor, float highlightColor, C3DContext context) {
			int[] derivable2buffer_ = derivable2buffer.get(derivable);
			if (derivable2buffer_ == null)
				return;

			// set color either with/without selection depending on UI-Model
			final boolean isWireframeHighlight = context.renderSelected(derivable);
			final IRenderer.Mode mode = context.getInitialUiMode();
			final float selectionBufferColor;
			if ((mode == IRenderer.Mode.M_SHADED) || (mode == IRenderer.Mode.M_TEXTURED) || isWireframeHighlight)
				selectionBufferColor = highlightColor;
			else
				selectionBufferColor = handleColor;

			bufferObjects[Buffers.WIREFRAME.ordinal()].getBufferObject(C3DBufferObjects.Type.SEL).replace(derivable2buffer_[2], derivable2buffer_[3], selectionBufferColor);

			// afterwards, just overwrite the hover
			if (isWireframeHighlight) {
				final float hoverBufferColor;
				hoverBufferColor = C3DBufferContentUnit.packRgbColor(null, false, HighlightColor.HOVER.getInt());
				// Only the single entry at the start of the wireframe range gets the hover value,
				// because the end is exclusive at start + 1.
				bufferObjects[Buffers.WIREFRAME.ordinal()].getBufferObject(C3DBufferObjects.Type.SEL).replace(derivable2buffer_[2], derivable2buffer_[2] + 1, hoverBufferColor);
			}

			// write handle color
			bufferObjects[Buffers.NV3D.ordinal()].getBufferObject(C3DBufferObjects.Type.SEL).replace(derivable2buffer_[0], derivable2buffer_[1], handleColor);
		}

		/**
		 * Fills the derivable's NV3D range in the IDs buffer with its source's packed layer and
		 * variant values.
		 */
		private void writeIdBuffer(IDerivable d) {
			int[] derivable2buffer_ = derivable2buffer.get(d);
			if (derivable2buffer_ == null)
				return;

			final float[] packedData = d.getDerivableSource().packLayerAndVariant();
			bufferObjects[Buffers.NV3D.ordinal()].getBufferObject(C3DBufferObjects.Type.IDs).replace(derivable2buffer_[0], derivable2buffer_[1], packedData);
		}

		/**
		 * Clear the VBO buffer without replacing them, so to create a new empty sequence.
		 */
		void clear() {
			bufferObjects[Buffers.NV3D.ordinal()].clear(bufferObjects[Buffers.NV3D.ordinal()].getCount());
			bufferObjects[Buffers.WIREFRAME.ordinal()].clear(bufferObjects[Buffers.WIREFRAME.ordinal()].getCount());
			source2derivables.clear();
			incompleteSources.clear();
			derivable2buffer.clear();
			numRenderedSources = 0;
		}

		/**
		 * Example: 129 adds with 64 live sources gives 129 > 128 and 129 > 128, so it returns
		 * true. With 65 live sources it returns false, since 129 is not greater than 130.
		 */
		boolean wantsClear(int numLiveSources) {
			// more than MIN_NUM_SOURCES and less than half of the buffer entries visible?
			return (numRenderedSources > MIN_NUM_SOURCE) && ((numRenderedSources) > (CLEAR_FACTOR * numLiveSources));
		}

		/**
		 * Each renderer call returns a new immutable state, and the final state binds this buffer
		 * before count vertices are drawn as triangles with the shared matrices.
		 */
		void renderShaded(GL4 gl, C3DContext context, IImmutableState state) {
			final int id = Buffers.NV3D.ordinal();
			int count = bufferObjects[id].getCount();

			// nothing to do for no items
			if (count == 0)
				return;

			/* use shaders for rendering */
			C3DGLSLProgram selectedShader = C3DShaderRegistry.getGLSLProgram(context.renderHost, "immediate_shape");

			IImmutableState state2 = context.getRenderer().setProgram(state, selectedShader);
			ParameterHelper shaderParams = new ParameterHelper();

			C3DBufferContentUnit.setShaderColors(context, false, shaderParams, state2);
			C3DBufferContentUnit.setColorMask(C3DBufferContentUnit.COLOR_MASK_ALL, shaderParams);
			shaderParams.uniform1i("colorPolicy", context.getColorPolicyAsUniform());

			IImmutableState state3 = context.getRenderer().setUniforms(state2, shaderParams);

			IImmutableState state4 = bufferHandles[id].getImmutableState(gl, context, state3);
			context.getRenderer().drawCallArrays(state4, modelViewMatrix, projMatrix, GL4.GL_TRIANGLES, 0, count);
		}

		/**
		 * Error lines are drawn first, at three times the line width, even when the wireframe
		 * buffer is empty.
		 */
		void renderWireframe(GL4 gl, C3DContext context, IImmutableState state) {
			final int id = Buffers.WIREFRAME.ordinal();
			int count = bufferObjects[id].getCount();

			renderErrorLines(gl, context, state, 3 * context.lineWidth, this.vboBuilderErrorLines);

			// nothing to do for no items
			if (count == 0)
				return;

			// The polygon offset scales with the line width; depth writes are switched off for
			// both line passes below.
			IImmutableState state2 = context.getRenderer().setPolygonOffsetOn(state, RendererHelper.PolygonOffsetMode.LINES.factor * context.lineWidth,
					RendererHelper.PolygonOffsetMode.LINES.units * context.lineWidth);

			/* use shaders for rendering */
			C3DGLSLProgram selectedShader = C3DShaderRegistry.getGLSLProgram(context.renderHost, "immediate_shape_wireframe");

			IImmutableState state3 = context.getRenderer().setProgram(state2, selectedShader);

			final Vector2Df sd = context.getViewport().getSize().getGL();
			ParameterHelper shaderParams = new ParameterHelper();
			shaderParams.uniform1f("lineWidth", context.lineWidth);
			shaderParams.uniform2f("screenSize", sd.x(), sd.y());

			C3DBufferContentUnit.setShaderColors(context, true, shaderParams, state3);
			C3DBufferContentUnit.setColorMask(C3DBufferContentUnit.COLOR_MASK_UNHIGHLIGHTED, shaderParams);
			shaderParams.uniform1i("colorPolicy", context.getColorPolicyAsUniform());
			IImmutableState state4 = context.getRenderer().setDepthMask(state3, false);

			IImmutableState state5 = context.getRenderer().setUniforms(state4, shaderParams);

			IImmutableState state6 = bufferHandles[id].getImmutableState(gl, context, state5);
			context.getRenderer().drawCallArrays(state6, modelViewMatrix, projMatrix, GL4.GL_LINES, 0, count);

			// render highlighted (selection-bit set) lines
			ParameterHelper params2 = new ParameterHelper(shaderParams);
			C3DBufferContentUnit.setColorMask(C3DBufferContentUnit.COLOR_MASK_HIGHLIGHTED, params2);
			IImmutableState state7 = context.getRenderer().setUniforms(state6, params2);
			context.getRenderer().drawCallArrays(state7, modelViewMatrix, projMatrix, GL4.GL_LINES, 0, count);
		}

		/**
		 * LEQUAL lets the error lines pass the depth test where they lie exactly on existing
		 * depth.
		 */
		void renderErrorLines(GL4 gl, C3DContext context, IImmutableState state, float lineWidth, C3DVboBuilder vboLines) {
			// apply stipple pattern 61680
			IImmutableState state3 = context.setLineStippleShader(gl, state, (int) lineWidth, 61680, lineWidth, false);
			vboLines.draw(gl, context, context.getRenderer().setDepthFunc(state3, IRenderer.DepthFunc.LEQUAL), modelViewMatrix, projMatrix, GL4.GL_LINES);
		}

		/**
		 * No program is set here, so this draws with the program already in the incoming state,
		 * using no opacity map and a white diffuse material.
		 */
		void renderNormalDepth(GL4 gl, C3DContext context, IImmutableState state) {

			final int id = Buffers.NV3D.ordinal();

			int count = bufferObjects[id].getCount();
			if (count == 0)
				return;

			ParameterHelper shaderParams = new ParameterHelper();
			shaderParams.uniform1i("opacityMapUV", -1);
			shaderParams.uniform4f("diffuseMat", 1, 1, 1, 1);
			IImmutableState state3 = context.getRenderer().setUniforms(state, shaderParams);

			IImmutableState state4 = bufferHandles[id].getImmutableState(gl, context, state3);
			context.getRenderer().drawCallArrays(state4, modelViewMatrix, projMatrix, GL4.GL_TRIANGLES, 0, count);
		}

		/**
		 * Frees the GL handles of both buffer sets and the error-line builder.
		 */
		@Override
		public void dispose(GL4 gl) {
			for (C3DGLNamedObject.C3DGLHandle h : bufferHandles) {
				if (h != null)
					h.dispose(gl);
			}
			this.vboBuilderErrorLines.dispose(gl);
		}
	}
}
