/*
 * Contract for persisted user settings: selection indices for connector, tip, fiber configuration
 * and analysis parameter, boolean toggles, and a custom analysis parameter list that it only
 * reads.
 */
package com.selnovio.fiberanalyser;

import java.util.List;

public interface SettingsStore {
  int getFiberConfigurationIndex();

  int getConnectorTypeIndex();

  boolean isShake();

  void setShake(boolean enabled);

  boolean isRectangle();

  void setRectangle(boolean enabled);

  void setFiberConfigurationIndex(int fiberConfigurationIndex);

  int getTipTypeIndex();

  void setTipTypeIndex(int tipTypeIndex);

  void setConnectorTypeIndex(int connectorTypeIndex);

  boolean isAutoCentering();

  void setAutoCentering(boolean value);

  boolean isAutoFreeze();

  void setAutoFreeze(boolean value);

  int getAnalysisParamIndex();

  void setAnalysisParamIndex(int index);

  List<AnalysisParam> getCustomAnalysisParams();
}
