/*
 * Mutable record for one placed light, stored as JSON and copied field by field into client
 * payload tags by the lighting manager.
 */
package com.drararia.lighting;

public class LightObject {
  public String id = "";
  public String kind = "point";
  public int dim;
  public double x;
  public double y;
  public double z;
  public float yaw;
  public float pitch = 90F;
  public double brightness = 1D;
  public int color = 16767392;
  public double range = 12D;
  public double angle = 90D;
  public boolean shadows;
  public boolean enabled = true;
  public boolean blockLight = true;
}
