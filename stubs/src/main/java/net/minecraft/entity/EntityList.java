// Stand-in for Minecraft 1.12.2's EntityList: only what the mod calls.
package net.minecraft.entity;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import net.minecraft.entity.effect.EntityLightningBolt;
import net.minecraft.entity.item.EntityArmorStand;
import net.minecraft.entity.item.EntityItem;
import net.minecraft.entity.item.EntityXPOrb;
import net.minecraft.entity.monster.EntityEnderman;
import net.minecraft.entity.monster.EntityMob;
import net.minecraft.entity.monster.EntityZombie;
import net.minecraft.entity.passive.EntityAnimal;
import net.minecraft.entity.passive.EntityVillager;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.util.ResourceLocation;
import net.minecraft.world.World;

/** Entity types by id ("minecraft:zombie"): creates entities and names them. */
public class EntityList {
    private static final Map<String, Function<World, Entity>> FACTORIES = new HashMap<>();

    static {
        FACTORIES.put("minecraft:armor_stand", EntityArmorStand::new);
        FACTORIES.put("minecraft:item_frame", w -> new EntityHanging(w) { });
        FACTORIES.put("minecraft:item", EntityItem::new);
        FACTORIES.put("minecraft:xp_orb", EntityXPOrb::new);
        FACTORIES.put("minecraft:lightning_bolt", w -> new EntityLightningBolt(w, 0, 0, 0, true));
        FACTORIES.put("minecraft:villager", EntityVillager::new);
        FACTORIES.put("minecraft:zombie", EntityZombie::new);
        FACTORIES.put("minecraft:husk", EntityZombie::new);
        FACTORIES.put("minecraft:enderman", EntityEnderman::new);
        for (String id : new String[] {"bat", "chicken", "cow", "horse", "llama", "mooshroom", "ocelot", "parrot", "pig",
                "polar_bear", "rabbit", "sheep", "wolf", "donkey", "mule", "iron_golem", "snowman", "squid"}) {
            // Each of these ids gets a plain anonymous EntityAnimal rather than its real class, so
            // checks for a specific entity class fail.
            FACTORIES.put("minecraft:" + id, w -> new EntityAnimal(w) { });
        }
        for (String id : new String[] {"blaze", "creeper", "evocation_illager", "skeleton", "spider", "cave_spider",
                "stray", "vex", "vindication_illager", "witch", "wither_skeleton", "zombie_pigman", "slime",
                "magma_cube", "silverfish", "endermite", "guardian", "ghast"}) {
            FACTORIES.put("minecraft:" + id, w -> new EntityMob(w) { });
        }
    }

    /** A new entity of the type, or null for an unknown type. */
    public static Entity func_188429_b(ResourceLocation id, World world) {
        Function<World, Entity> f = id == null ? null : FACTORIES.get(id.toString());
        if (f == null) return null;
        Entity e = f.apply(world);
        e.entityKey = id;
        return e;
    }

    /** An entity from saved data (its "id" names the type), or null. */
    public static Entity func_75615_a(NBTTagCompound tag, World world) {
        Entity e = func_188429_b(new ResourceLocation(tag.func_74779_i("id")), world);
        if (e != null) e.func_70020_e(tag);
        return e;
    }

    /** The type id of an entity; null for players and unknown types. */
    public static ResourceLocation func_191301_a(Entity entity) {
        // This returns the key stored by the factory above, so an entity built directly gives
        // null, while Minecraft looks the key up by the entity's class.
        return entity.entityKey;
    }
}
