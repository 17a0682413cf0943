/*
 * Keeps the server's lighting state in static maps: a profile per dimension keyed by the dimension
 * number as a string, named presets, and placed lights keyed by id. load() must run first; it
 * reads three JSON files from the data store, normalizes them and writes them back. Every edit to
 * profiles or lights goes through changed(), which saves all three files and pushes the
 * dimension's profile plus its enabled lights to each online player there via send(). Preset edits
 * only save.
 */
package com.drararia.lighting;

import com.drararia.ui.UiError;
import com.drararia.util.DataStore;
import com.drararia.util.JsonUtil;
import com.drararia.util.PlayerUtil;
import com.drararia.v2.V2Actions;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;

public final class LightingManager {
  /**
   * Gson type tokens so the JSON reader rebuilds ordered profile maps and a light list with the
   * right element types.
   */
  private static final Type PROFILES = new TypeToken<LinkedHashMap<String, LightingProfile>>() {}.getType();
  private static final Type LIGHTS = new TypeToken<ArrayList<LightObject>>() {}.getType();
  private static Map<String, LightingProfile> profiles = new LinkedHashMap<String, LightingProfile>();
  /** Named presets the admin can save/load. */
  private static Map<String, LightingProfile> presets = new LinkedHashMap<String, LightingProfile>();
  /**
   * Insertion-ordered, so the saved file and the list sent to clients keep the order in which
   * lights were added or loaded.
   */
  private static final Map<String, LightObject> LIGHTS_BY_ID = new LinkedHashMap<String, LightObject>();
  /**
   * Next number for generated ids like light_7; load() raises it past every numeric id read from
   * disk.
   */
  private static int nextId = 1;

  private LightingManager() {}

  public static void load() {
    Map<String, LightingProfile> p = JsonUtil.readType(DataStore.file("lighting.json"), PROFILES, null);
    // A missing or unreadable file makes the reader return null, which falls back to an empty map.
    profiles = p == null ? new LinkedHashMap<String, LightingProfile>() : p;
    // Old-format profiles that are disabled get replaced with a fresh default profile.
    for (Map.Entry<String, LightingProfile> e : profiles.entrySet()) {
      // Example: an entry with format 1 and enabled false becomes a fresh default (enabled, format
      // 2); an enabled format 1 entry keeps its settings and is only stamped as format 2. Null
      // entries are replaced too.
      if (e.getValue() == null || (e.getValue().format < 2 && !e.getValue().enabled)) {
        e.setValue(new LightingProfile());
      } else {
        e.getValue().format = 2;
      }
    }
    Map<String, LightingProfile> pr = JsonUtil.readType(DataStore.file("lighting_presets.json"), PROFILES, null);
    // Built-in presets are used only when the presets file yields nothing; a readable file
    // replaces them entirely.
    presets = pr == null ? builtInPresets() : pr;
    // Make sure the base preset is always present and comes first.
    if (!presets.containsKey("Базовый")) {
      // Rebuilding the map is what puts the base preset ahead of the loaded ones, since a
      // LinkedHashMap iterates in insertion order.
      Map<String, LightingProfile> withBase = new LinkedHashMap<String, LightingProfile>();
      withBase.put("Базовый", new LightingProfile());
      withBase.putAll(presets);
      presets = withBase;
    }
    LIGHTS_BY_ID.clear();
    List<LightObject> l = JsonUtil.readType(DataStore.file("lights.json"), LIGHTS, null);
    if (l != null) {
      for (LightObject o : l) {
        // Entries without an id are skipped, so they drop out of lights.json on the save below.
        if (o == null || o.id == null || o.id.isEmpty()) continue;
        LIGHTS_BY_ID.put(o.id, o);
        // Strips non-digits to get the id's number: light_12 gives 12, so nextId becomes at least
        // 13. Ids with no digits, or too many to fit an int, throw and are ignored.
        try { nextId = Math.max(nextId, Integer.parseInt(o.id.replaceAll("\\D", "")) + 1); } catch (NumberFormatException ignored) {}
      }
    }
    // Writes the normalized data back so migrations, the base preset and dropped entries persist.
    save();
  }

  /**
   * Default presets: the base preset, then four themed profiles made by overriding LightingProfile
   * defaults; the sunset one starts from a copy of the day one.
   */
  private static Map<String, LightingProfile> builtInPresets() {
    Map<String, LightingProfile> m = new LinkedHashMap<String, LightingProfile>();
    m.put("Базовый", new LightingProfile());
    LightingProfile day = new LightingProfile(); day.enabled = true; day.bloom = true; day.bloomIntensity = 0.4D; day.bloomThreshold = 1.4D; day.sunRays = true; day.colorCorrection = true; day.ccSaturation = 0.15D; day.ccContrast = 0.1D; day.atmosphere = true; m.put("Солнечный день", day);
    LightingProfile sunset = day.copy(); sunset.lockTime = true; sunset.clockTime = 18.3D; sunset.ccTint = 0xFFE2C4; sunset.atmColor = 0xFFB27A; sunset.atmHaze = 2.0D; sunset.atmGlare = 3.0D; sunset.sunRaysIntensity = 0.5D; m.put("Закат", sunset);
    LightingProfile night = new LightingProfile(); night.enabled = true; night.lockTime = true; night.clockTime = 0D; night.ambient = 0x1A2440; night.outdoorAmbient = 0x22305A; night.colorCorrection = true; night.ccTint = 0xB8C8FF; night.ccSaturation = -0.2D; night.bloom = true; night.bloomThreshold = 0.9D; m.put("Лунная ночь", night);
    LightingProfile horror = new LightingProfile(); horror.enabled = true; horror.lockTime = true; horror.clockTime = 22.0D; horror.customFog = true; horror.fogColor = 0x101010; horror.fogStart = 0.0D; horror.fogEnd = 28.0D; horror.colorCorrection = true; horror.ccSaturation = -0.7D; horror.ccContrast = 0.3D; horror.ambient = 0x101010; horror.outdoorAmbient = 0x101010; horror.brightness = 0.5D; horror.bloom = false; m.put("Хоррор", horror);
    LightingProfile dream = new LightingProfile(); dream.enabled = true; dream.bloom = true; dream.bloomIntensity = 1.0D; dream.bloomThreshold = 0.8D; dream.depthOfField = true; dream.colorCorrection = true; dream.ccTint = 0xFFD8F4; dream.ccSaturation = 0.3D; dream.atmosphere = true; dream.atmColor = 0xF0C8FF; dream.atmHaze = 3.0D; m.put("Сказка", dream);
    return m;
  }

  /**
   * Writes all three files on every call, even when only one map changed.
   */
  public static void save() {
    JsonUtil.write(DataStore.file("lighting.json"), profiles);
    JsonUtil.write(DataStore.file("lighting_presets.json"), presets);
    JsonUtil.write(DataStore.file("lights.json"), new ArrayList<LightObject>(LIGHTS_BY_ID.values()));
  }

  /**
   * An unseen dimension gets a default profile stored in memory; it reaches disk on the next save.
   */
  public static LightingProfile profile(int dim) {
    LightingProfile p = profiles.get(Integer.toString(dim));
    if (p == null) { p = new LightingProfile(); profiles.put(Integer.toString(dim), p); }
    return p;
  }

  public static void setProfile(int dim, LightingProfile p) {
    // Stores the given object itself, not a copy, then saves and resends to players in that
    // dimension.
    profiles.put(Integer.toString(dim), p); changed(dim);
  }

  /**
   * Returns the live map; changes made through it are written only when save() next runs.
   */
  public static Map<String, LightingProfile> presets() { return presets; }

  public static void savePreset(String name, LightingProfile p) {
    // Stores a copy so later edits to p do not alter the saved preset.
    presets.put(name, p.copy()); save();
  }

  public static void deletePreset(String name) { presets.remove(name); save(); }

  /**
   * A snapshot list; adding to or removing from it does not touch the registry.
   */
  public static List<LightObject> lights() { return new ArrayList<LightObject>(LIGHTS_BY_ID.values()); }

  @Nullable public static LightObject light(String id) { return LIGHTS_BY_ID.get(id); }

  public static LightObject addLight(int dim, double x, double y, double z, String kind) {
    LightObject o = new LightObject();
    // Post-increment: the id takes the current number and the counter moves on.
    o.id = "light_" + (nextId++);
    o.kind = kind;
    o.dim = dim; o.x = x; o.y = y; o.z = z;
    // Spot lights get a 45 degree angle and range 16, surface lights 90 and 8; any other kind
    // keeps the field defaults of 90 and 12.
    if ("spot".equals(kind)) { o.angle = 45D; o.range = 16D; }
    if ("surface".equals(kind)) { o.angle = 90D; o.range = 8D; }
    LIGHTS_BY_ID.put(o.id, o);
    changed(dim);
    return o;
  }

  /**
   * Puts the object back under its own id, replacing any light with that id; nextId is not
   * adjusted.
   */
  public static void restoreLight(LightObject o) { LIGHTS_BY_ID.put(o.id, o); changed(o.dim); }

  public static void removeLight(LightObject o) { LIGHTS_BY_ID.remove(o.id); changed(o.dim); }

  /**
   * Callers that edit a light's fields in place call this so the change is saved and sent.
   */
  public static void lightChanged(LightObject o) { changed(o.dim); }

  public static void changed(int dim) {
    save();
    for (EntityPlayerMP p : PlayerUtil.allOnline()) {
      // Only players whose dimension value equals dim are refreshed; players elsewhere keep their
      // last payload until they are sent again.
      if (p.field_71093_bK == dim) send(p);
    }
  }

  public static void send(EntityPlayerMP p) {
    // The player's profile is fetched, and created if absent, and its JSON compound becomes the
    // payload that the lights list is added to.
    NBTTagCompound d = profile(p.field_71093_bK).write();
    NBTTagList l = new NBTTagList();
    for (LightObject o : LIGHTS_BY_ID.values()) {
      // Disabled lights and lights in other dimensions are left out of the payload.
      if (o.dim != p.field_71093_bK || !o.enabled) continue;
      NBTTagCompound t = new NBTTagCompound();
      // Short keys: k is kind, b brightness, c color, r range, a angle, bl blockLight.
      t.func_74778_a("id", o.id); t.func_74778_a("k", o.kind);
      t.func_74780_a("x", o.x); t.func_74780_a("y", o.y); t.func_74780_a("z", o.z);
      t.func_74776_a("yaw", o.yaw); t.func_74776_a("pitch", o.pitch);
      t.func_74780_a("b", o.brightness); t.func_74768_a("c", o.color);
      t.func_74780_a("r", o.range); t.func_74780_a("a", o.angle);
      t.func_74757_a("bl", o.blockLight);
      l.func_74742_a(t);
    }
    d.func_74782_a("lights", l);
    V2Actions.send(p, "lighting", d);
  }

  /**
   * Throws UiError carrying msg when the condition is false; otherwise does nothing.
   */
  public static void need(boolean ok, String msg) { if (!ok) throw new UiError(msg); }
}
