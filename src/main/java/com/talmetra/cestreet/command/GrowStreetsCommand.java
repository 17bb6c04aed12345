/*
 * Offers the street creator algorithm as a command. It runs either interactive and non-modal with
 * fresh attributes, or in batch mode with attributes given by the caller. The street creation
 * presets are offered as selectable attribute sets.
 */
package com.talmetra.cestreet.command;

import com.talmetra.cestreet.Activator;
import com.talmetra.cestreet.algos.StreetCreator;
import com.talmetra.cestreet.algos.StreetCreatorAttributes;
import com.talmetra.cestreet.wizards.StreetCreationPreset;
import com.talmetra.ceui.commands.CEAlgoCommand;

import java.util.ArrayList;
import java.util.List;

import org.corebounce.rcp.Log;

public class GrowStreetsCommand extends CEAlgoCommand<StreetCreatorAttributes, StreetCreator> {
  private static final Log log = Activator.getDefault().log;
  private StreetCreatorAttributes attr;
  
  public GrowStreetsCommand() {
    super(Mode.INTERACTIVE_NON_MODAL);
    // Any failure while creating the attributes is logged as severe; attr then stays null, and
    // getInitialAttributes returns null.
    try {
      attr = new StreetCreatorAttributes();
    }
    catch (Throwable e) {
      log.severe("Couldnot create attributes", e);
    }
  }
  
  public GrowStreetsCommand(StreetCreatorAttributes attr) {
    super(Mode.BATCH, null);
    this.attr = attr;
  }

  @Override
  protected StreetCreator createAlgorithm() {
    return new StreetCreator();
  }
  
  @Override
  public StreetCreatorAttributes getInitialAttributes() {
    return attr;
  }
  
  @Override
  protected StreetCreatorAttributes getDefaultAttributes() {
    return new StreetCreatorAttributes();
  }
  
  @Override
  protected List<StreetCreatorAttributes> getPresetAttributes() {
    final List<StreetCreatorAttributes> result = new ArrayList<>();
    // One entry per preset, in PRESETS order, holding that preset's own attributes object.
    for (StreetCreationPreset preset : StreetCreationPreset.PRESETS)
      result.add(preset.streetAttr);
    return result;
  }
}
