/*
 * Stores one dimension of a subworld: its number, owning subworld id, role (shared, template or
 * instance), owner, border, guests and bookkeeping values. normalize restores defaults for fields
 * that were left null.
 */
package com.drararia.subworld;

import java.util.ArrayList;
import java.util.List;

public class SubworldDim {

    public static final String SHARED = "shared";
    public static final String TEMPLATE = "template";
    public static final String INSTANCE = "instance";

    public int dim;
    public String subworld = "";
    public String role = SHARED;
    public String folder = "";
    public String owner = "";
    public String ownerName = "";
    public String saveName = "";
    public int border;
    public List<Guest> guests = new ArrayList<>();
    public long created;
    public long lastUsed;
    public boolean deleted;
    public boolean spawnChecked;
    public int templateVersion;

    public List<String> appliedRewards = new ArrayList<>();

    public static class Guest {
        public String uuid = "";
        public String name = "";
        public boolean build;
    }

    /**
     * Replaces null lists and strings with empty ones, and a null or empty role with SHARED, so
     * later code can read them without null checks.
     */
    public void normalize() {
        if (guests == null) guests = new ArrayList<>();
        if (appliedRewards == null) appliedRewards = new ArrayList<>();
        if (role == null || role.isEmpty()) role = SHARED;
        if (owner == null) owner = "";
        if (ownerName == null) ownerName = "";
        if (saveName == null) saveName = "";
    }

    public boolean isTemplate() {
        return TEMPLATE.equals(role);
    }

    public boolean isInstance() {
        return INSTANCE.equals(role);
    }

    /**
     * Linear search that returns the first guest with an equal uuid, or null when none matches.
     */
    public Guest guest(String uuid) {
        for (Guest g : guests) {
            if (g.uuid.equals(uuid)) return g;
        }
        return null;
    }
}
