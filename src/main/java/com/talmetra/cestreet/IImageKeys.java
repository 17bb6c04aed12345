package com.talmetra.cestreet;

/**
 * Holds classpath paths of the SVG icons for graph layers, networks and street objects; judging by
 * the file names, SM_ constants point to scene editor icons and WD_ to inspector icons.
 */
public interface IImageKeys {
   String SM_GRAPH_LYR="/icons/layers/CE-sceneEditor-graphLayer.svg";
   String WD_GRAPH_LYR="/icons/layers/CE-inspector-graphLayer.svg";

   String SM_NETWORK="/icons/layers/CE-sceneEditor-network.svg";

   String SM_NODE="/icons/objects/CE-sceneEditor-node.svg";
   String WD_NODE="/icons/objects/CE-inspector-node.svg";
   String SM_STREET="/icons/objects/CE-sceneEditor-street.svg";
   String WD_STREET="/icons/objects/CE-inspector-street.svg";
   String SM_SIDEWALK="/icons/objects/CE-sceneEditor-sidewalk.svg";
   String WD_SIDEWALK="/icons/objects/CE-inspector-sidewalk.svg";
   String SM_LOT="/icons/objects/CE-sceneEditor-lot.svg";
   String WD_LOT="/icons/objects/CE-inspector-lot.svg";
   String SM_BLOCK="/icons/objects/CE-sceneEditor-block.svg";
   String WD_BLOCK="/icons/objects/CE-inspector-block.svg";
}
