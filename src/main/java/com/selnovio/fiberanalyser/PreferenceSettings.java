/*
 * Persists user settings in the application's default SharedPreferences, with one key per setting.
 * Integer indices default to 0 and boolean toggles default to false when their key is absent.
 * Setters use apply(), so a later getter in the same process sees the new value at once, while the
 * write to disk happens asynchronously. The custom analysis parameter list is read here as a JSON
 * array through Gson, and this class never writes that key.
 */
package com.selnovio.fiberanalyser;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;

public class PreferenceSettings implements SettingsStore {
  /**
   * These strings are the stored key names, so renaming one makes values that are already saved
   * unreachable and the getter falls back to its default.
   */
  private final String connectorTypeKey = "ConnectorTypeIndex";
  private final String tipTypeKey = "TipTypeIndex";
  private final String fiberConfigurationKey = "FiberConfigurationIndex";
  private final String rectangleKey = "RectangleIs";
  private final String analysisParamKey = "AnalysisParamIndex";
  private final String customAnalysisParamKey = "CustomAnalysisParamList";
  private final String autoCenteringKey = "AutoCenteringIs";
  private final String autoFreezeKey = "AutoFreezeIs";
  private final String shakeKey = "ShakeIs";
  private Context context;

  /**
   * Only the context is kept; getPreferences looks up the preferences object again on every call.
   */
  PreferenceSettings(Context context) {
    this.context = context;
  }

  /**
   * An absent key yields "[]", which gives an empty list. TypeToken.getParameterized builds a
   * List<T> type so that Gson creates T elements rather than generic maps. Any parse failure is
   * rethrown as IllegalArgumentException naming the key.
   */
  private <T> List<T> loadList(String key, Class<T> type) {
    String json = getPreferences().getString(key, "[]");
    try {
      Type objectType = TypeToken.getParameterized(List.class, type).getType();
      return new Gson().fromJson(json, objectType);
    } catch (Exception ex) {
      // case when object serialized has different class then requested
      throw new IllegalArgumentException("Object storaged with key " + key + " is instanceof other class");
    }
  }

  @Override
  public void setAnalysisParamIndex(int index) {
    getPreferences().edit().putInt(analysisParamKey, index).apply();
  }

  @Override
  public int getAnalysisParamIndex() {
    return getPreferences().getInt(analysisParamKey, 0);
  }

  @Override
  public int getFiberConfigurationIndex() {
    // The stored index is returned without a range check, so callers must bound it against the
    // list it selects from.
    return getPreferences().getInt(fiberConfigurationKey, 0);
  }

  @Override
  public int getConnectorTypeIndex() {
    return getPreferences().getInt(connectorTypeKey, 0);
  }

  @Override
  public boolean isAutoCentering() {
    return getPreferences().getBoolean(autoCenteringKey, false);
  }

  @Override
  public void setShake(boolean enabled) {
    getPreferences().edit().putBoolean(shakeKey, enabled).apply();
  }

  @Override
  public boolean isShake() {
    return getPreferences().getBoolean(shakeKey, false);
  }

  @Override
  public void setRectangle(boolean enabled) {
    getPreferences().edit().putBoolean(rectangleKey, enabled).apply();
  }

  @Override
  public boolean isRectangle() {
    return getPreferences().getBoolean(rectangleKey, false);
  }

  @Override
  public void setAutoCentering(boolean value) {
    getPreferences().edit().putBoolean(autoCenteringKey, value).apply();
  }

  @Override
  public void setAutoFreeze(boolean value) {
    getPreferences().edit().putBoolean(autoFreezeKey, value).apply();
  }

  @Override
  public void setFiberConfigurationIndex(int fiberConfigurationIndex) {
    getPreferences().edit().putInt(fiberConfigurationKey, fiberConfigurationIndex).apply();
  }

  @Override
  public boolean isAutoFreeze() {
    return getPreferences().getBoolean(autoFreezeKey, false);
  }

  @Override
  public int getTipTypeIndex() {
    return getPreferences().getInt(tipTypeKey, 0);
  }

  @Override
  public List<AnalysisParam> getCustomAnalysisParams() {
    return loadList(customAnalysisParamKey, AnalysisParam.class);
  }

  @Override
  public void setTipTypeIndex(int tipTypeIndex) {
    getPreferences().edit().putInt(tipTypeKey, tipTypeIndex).apply();
  }

  @Override
  public void setConnectorTypeIndex(int connectorTypeIndex) {
    getPreferences().edit().putInt(connectorTypeKey, connectorTypeIndex).apply();
  }

  /**
   * This method is protected, so a subclass can supply a different SharedPreferences instance that
   * every getter and setter will then use.
   */
  protected SharedPreferences getPreferences() {
    return PreferenceManager.getDefaultSharedPreferences(context);
  }
}
