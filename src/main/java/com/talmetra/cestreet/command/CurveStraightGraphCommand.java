/*
 * Offers the curve-straight-graph algorithm as a non-modal interactive command and supplies its
 * attribute objects and algorithm instances.
 */
package com.talmetra.cestreet.command;

import com.talmetra.cestreet.algos.CurveStraightGraph;
import com.talmetra.cestreet.algos.CurveStraightGraphAttributes;
import com.talmetra.ceui.commands.CEAlgoCommand;

public class CurveStraightGraphCommand extends CEAlgoCommand<CurveStraightGraphAttributes, CurveStraightGraph> {
  /**
   * The same instance is returned as the initial attributes on every call, while the defaults are
   * built fresh each time.
   */
  private CurveStraightGraphAttributes attr = new CurveStraightGraphAttributes();

  public CurveStraightGraphCommand() {
    super(Mode.INTERACTIVE_NON_MODAL);
  }

  @Override
  protected CurveStraightGraphAttributes getInitialAttributes() {
    return attr;
  }

  @Override
  protected CurveStraightGraphAttributes getDefaultAttributes() {
    return new CurveStraightGraphAttributes();
  }

  @Override
  protected CurveStraightGraph createAlgorithm() {
    return new CurveStraightGraph();
  }
}
