/*
 * Holds every lighting and post-effect setting for one dimension or preset as plain fields with
 * defaults. The object travels as a single JSON string: write() stores the Gson form under the key
 * json, read() parses it back, and copy() makes an independent instance through the same round
 * trip. Because Gson maps fields by name and starts from the no-argument constructor, fields
 * absent from older JSON keep their defaults here.
 */
package com.drararia.lighting;

import com.drararia.util.JsonUtil;

import net.minecraft.nbt.NBTTagCompound;

public class LightingProfile {
  public boolean enabled = true;
  /** Data format version. */
  public int format = 2;
  public String technology = "ShadowMap";
  public int ambient = 0x464646;
  public double brightness = 2.0D;
  public int colorShiftBottom = 0;
  public int colorShiftTop = 0;
  public double environmentDiffuseScale = 1D;
  public double environmentSpecularScale = 1D;
  public boolean globalShadows = true;
  public int outdoorAmbient = 0x464646;
  public double shadowSoftness = 0.2D;
  public boolean lockTime;
  public double clockTime = 14.5D;
  public double geographicLatitude = 41.733D;
  public double exposureCompensation;
  public boolean customFog;
  public int fogColor = 0xC0C0C0;
  public double fogStart = 0D;
  public double fogEnd = 100000D;
  public boolean atmosphere;
  public double atmDensity = 0.3D;
  public double atmOffset = 0.25D;
  public int atmColor = 0xC7C7C7;
  public int atmDecay = 0x5C3C0D;
  public double atmGlare = 0D;
  public double atmHaze = 0D;
  public boolean customSky;
  public boolean celestialBodiesShown = true;
  public double sunAngularSize = 21D;
  public double moonAngularSize = 11D;
  public int starCount = 3000;
  public int skyTop = 0x5A8CFF;
  public int skyHorizon = 0xB4D2FF;
  public boolean bloom = true;
  public double bloomIntensity = 0.35D;
  public double bloomSize = 18D;
  public double bloomThreshold = 2.6D;
  public boolean blur;
  public double blurSize = 24D;
  public boolean colorCorrection = true;
  public double ccBrightness;
  public double ccContrast = 0.05D;
  public double ccSaturation = 0.1D;
  public int ccTint = 0xFFFFFF;
  public boolean depthOfField;
  public double dofFarIntensity = 0.75D;
  public double dofFocusDistance = 0.05D;
  public double dofInFocusRadius = 10D;
  public double dofNearIntensity = 0.75D;
  public boolean sunRays;
  public double sunRaysIntensity = 0.25D;
  public double sunRaysSpread = 1D;
  public boolean clouds;
  public double cloudCover = 0.5D;
  public double cloudDensity = 0.7D;
  public int cloudColor = 0xFFFFFF;
  /** Hides Minecraft's built-in cloud layer. */
  public boolean hideVanillaClouds = true;

  /**
   * A disabled profile with all other defaults, used as the fallback for unreadable data.
   */
  public static LightingProfile off() { LightingProfile p = new LightingProfile(); p.enabled = false; return p; }

  public NBTTagCompound write() {
    NBTTagCompound t = new NBTTagCompound();
    t.func_74778_a("json", JsonUtil.GSON.toJson(this));
    return t;
  }

  /**
   * A null parse result and any thrown error both yield off(), so callers always get a profile.
   */
  public static LightingProfile read(NBTTagCompound t) {
    try {
      LightingProfile p = JsonUtil.GSON.fromJson(t.func_74779_i("json"), LightingProfile.class);
      return p == null ? off() : p;
    } catch (Throwable e) { return off(); }
  }

  /**
   * Deep copy through a JSON round trip; the result shares no state with this object.
   */
  public LightingProfile copy() { return JsonUtil.GSON.fromJson(JsonUtil.GSON.toJson(this), LightingProfile.class); }
}
