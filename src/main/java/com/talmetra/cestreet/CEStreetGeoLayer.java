/*
 * Deprecated street layer container that adds no behaviour of its own; it only passes the journal
 * on to the shape layer base class.
 */
package com.talmetra.cestreet;

import com.talmetra.cejournal.CEJournal;
import com.talmetra.cejournal.annotation.CEContainer;
import com.talmetra.cga.shape.CGAShapeLayer;

@CEContainer
@Deprecated
public class CEStreetGeoLayer extends CGAShapeLayer
{
  //******************************* Constructor *******************************
  
  /**
   * Constructor
   * @param journal the journal
   */
  @Deprecated
  public CEStreetGeoLayer(CEJournal journal)
  {
    super(journal);
  }
}
