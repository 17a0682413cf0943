package com.drararia.subworld;

import com.drararia.client.SubworldSky;

import javax.annotation.Nullable;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Biomes;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.Vec3d;
import net.minecraft.world.DimensionType;
import net.minecraft.world.WorldProvider;
import net.minecraft.world.WorldServer;
import net.minecraft.world.WorldType;
import net.minecraft.world.biome.Biome;
import net.minecraft.world.biome.BiomeProvider;
import net.minecraft.world.biome.BiomeProviderSingle;
import net.minecraft.world.gen.FlatGeneratorInfo;
import net.minecraft.world.gen.IChunkGenerator;
import net.minecraft.world.storage.WorldInfo;
import net.minecraftforge.client.IRenderHandler;
import net.minecraftforge.fml.relauncher.Side;
import net.minecraftforge.fml.relauncher.SideOnly;

/**
 * The dimension's side of a {@link Subworld}: the one {@code WorldProvider}
 * behind every subworld, whatever its {@code kind}. It supplies the chunk
 * generator, spawn and environment for the dimension.
 */
public class WorldProviderSubworld extends WorldProvider
{
   /**
    * The kind this provider renders ("normal", "flat", "void", "nether", "end").
    */
   private String kind = "normal";

   /**
    * The world's generator type, captured at init and used to build the biomes.
    */
   private WorldType myType = WorldType.field_77137_b;

   /**
    * These are the generator options for the flat kind. They stay empty until init sets them, and
    * an empty or null value selects the default preset in createBiomes.
    */
   private String myOptions = "";

   /**
    * Looks up the registration for this dimension id on each call.
    */
   @Nullable
   private SubworldDim record()
   {
      // Nothing is cached, so a registration added or removed later is seen. It returns null for
      // dimensions that are not registered.
      return SubworldRegistry.dim(getDimension());
   }

   /**
    * @return the blueprint this dimension instantiates, or {@code null} if the
    *         dimension is not one of ours
    */
   @Nullable
   private Subworld subworld()
   {
      SubworldDim d = record();
      // This returns null both when the dimension is unregistered and when its blueprint name has
      // no entry.
      return d == null ? null : SubworldRegistry.get(d.subworld);
   }

   @Override
   protected void func_76572_b()
   {
      // The server reads the registry and stored info. The client only has the synced view.
      if (!field_76579_a.field_72995_K)
      {
         SubworldDim d = record();
         Subworld sw = subworld();
         if (d != null && sw != null)
         {
            kind = sw.type;

            // Loads the stored world info, or creates it from the blueprint.
            WorldInfo info = SubworldInfo.loadOrCreate(sw, d);
            // Either branch leaves myType and myOptions consistent with each other, so
            // createBiomes builds biomes for the same generator settings.
            if (SubworldInfo.install(field_76579_a, info))
            {
               // Installed: the provider follows the level's info.
               myType = info.func_76067_t();
               myOptions = info.func_82571_y();
            }
            else
            {
               // Not installed: the provider follows the blueprint instead.
               myType = SubworldInfo.worldType(sw);
               myOptions = SubworldInfo.generatorOptions(sw);
            }
         }
      }
      else
      {
         // Client-side: there is no SubworldDim here, only the synced view.
         // Without one the dimension falls back to "normal".
         SubworldView view = SubworldDims.clientView(getDimension());
         kind = view == null ? "normal" : view.type;
         // On the client, flat always uses field_77138_c. Every other kind takes the type of the
         // world's own info, so generator options are not used on this side.
         myType = "flat".equals(kind)
               ? WorldType.field_77138_c
               : field_76579_a.func_72912_H().func_76067_t();
      }

      // This must run after kind is settled in both branches. It is false only for the nether and
      // end kinds.
      field_191067_f = !"nether".equals(kind) && !"end".equals(kind);

      // The nether has a ceiling and no sky light.
      field_76576_e = "nether".equals(kind);
      // Both flags are true only for the nether kind and false for every other kind.
      field_76575_d = field_76576_e;

      // This must come last, because createBiomes reads kind, myType and myOptions, which are only
      // final once both branches above have run.
      field_76578_c = createBiomes();
   }

   /**
    * Builds a biome source matching the kind of terrain that generates.
    */
   private BiomeProvider createBiomes()
   {
      switch (kind)
      {
         case "nether": return new BiomeProviderSingle(Biomes.field_76778_j);
         case "end":    return new BiomeProviderSingle(Biomes.field_76779_k);
         case "void":   return new BiomeProviderSingle(Biomes.field_185440_P);
         case "flat":
         {
            // Without stored options the default flat preset is used.
            String options = myOptions != null && !myOptions.isEmpty()
                  ? myOptions
                  : "3;minecraft:bedrock,2*minecraft:dirt,minecraft:grass;1;village";
            FlatGeneratorInfo flat = FlatGeneratorInfo.func_82651_a(options);
            // If the preset's biome id does not resolve, field_76772_c is used instead.
            return new BiomeProviderSingle(Biome.func_180276_a(flat.func_82648_a(), Biomes.field_76772_c));
         }

         default:
            // Any exception from the world type is caught, so init always ends with a biome
            // provider set.
            try
            {
               return myType.getBiomeProvider(field_76579_a);
            }
            catch (Exception e)
            {
               // A failing world type must not leave the dimension without
               // any biomes at all.
               return new BiomeProvider(field_76579_a.func_72912_H());
            }
      }
   }

   @Override
   protected void func_76556_a()
   {
      // The nether gets a fixed ambient floor on top of the default curve.
      float ambient = "nether".equals(kind) ? 0.1F : 0.0F;

      for (int i = 0; i <= 15; ++i)
      {
         float f1 = 1.0F - i / 15.0F;
         // f1 runs from 1 at i=0 to 0 at i=15. Level 0 therefore gets the ambient value and level
         // 15 gets 1.0. At i=5 the plain curve gives about 0.111, and the nether gives 0.111 * 0.9
         // + 0.1, about 0.2.
         field_76573_f[i] = (1.0F - f1) / (f1 * 3.0F + 1.0F) * (1.0F - ambient) + ambient;
      }
   }

   @Override
   public IChunkGenerator func_186060_c()
   {
      SubworldDim d = record();
      Subworld sw = subworld();
      // With no registration or blueprint, a void generator is returned rather than null.
      if (d == null || sw == null) return new SubworldGen.VoidGenerator(field_76579_a, Biomes.field_185440_P);

      return SubworldGen.create(field_76579_a, sw, d);
   }

   @Override
   public DimensionType func_186058_p()
   {
      // Every subworld shares one dimension type; the variety is carried by
      // the blueprint.
      return SubworldDims.TYPE;
   }

   @Override
   public boolean func_76569_d()
   {
      // Client-side the synced view's sky setting decides, unless it is "default".
      if (field_76579_a != null && field_76579_a.field_72995_K)
      {
         SubworldView v = SubworldDims.clientView(getDimension());
         // A view sky of "default", or no view at all, falls through to the kind-based answer
         // below.
         if (v != null && !"default".equals(v.sky))
            return "overworld".equals(v.sky);
      }
      return !"nether".equals(kind) && !"end".equals(kind);
   }

   @Override
   public boolean func_76567_e()
   {
      // Clients always answer yes; the server follows the blueprint's setting.
      if (field_76579_a != null && field_76579_a.field_72995_K) return true;

      Subworld sw = subworld();
      // If there is no blueprint, the answer is yes.
      return sw == null || sw.respawnInside;
   }

   @Override
   public int getRespawnDimension(EntityPlayerMP player)
   {
      // Respawns always go to the overworld.
      return 0;
   }

   @Nullable
   @Override
   public String getSaveFolder()
   {
      String folder = SubworldRegistry.saveFolder(getDimension());
      // If the registry gives no folder, the default naming is used.
      return folder != null ? folder : super.getSaveFolder();
   }

   @Override
   public float func_76563_a(long worldTime, float partialTicks)
   {
      // Nether and end keep a fixed celestial angle.
      if ("end".equals(kind) || "nether".equals(kind)) return 0.5F;
      return super.func_76563_a(worldTime, partialTicks);
   }

   @Override
   public int func_76557_i()
   {
      // Flat and void kinds use fixed values here. All other kinds keep the inherited value.
      if ("flat".equals(kind)) return 4;
      if ("void".equals(kind)) return 64;
      return super.func_76557_i();
   }

   /**
    * Flat and void worlds put their horizon at zero; other kinds use 63.
    */
   @Override
   public double getHorizon()
   {
      return "flat".equals(kind) || "void".equals(kind) ? 0.0 : 63.0;
   }

   @SideOnly(Side.CLIENT)
   @Override
   public double func_76565_k()
   {
      // Flat and void worlds use a full void fog factor.
      return "flat".equals(kind) || "void".equals(kind) ? 1.0 : 0.03125;
   }

   @Override
   public boolean func_186056_c(int x, int z)
   {
      // Chunks may always be unloaded.
      return true;
   }

   @Override
   public BlockPos getRandomizedSpawnPoint()
   {
      // Registered subworlds spawn at the safe point SubworldTeleport picks.
      if (field_76579_a instanceof WorldServer && record() != null)
      {
         return SubworldTeleport.safeSpawn((WorldServer)field_76579_a);
      }
      return super.getRandomizedSpawnPoint();
   }

   /**
    * End-kind subworlds use the end's spawn coordinate; other kinds have none.
    */
   @Override
   public BlockPos func_177496_h()
   {
      // Callers receive null for every kind except end.
      return "end".equals(kind) ? new BlockPos(100, 50, 0) : null;
   }

   /**
    * Persists the subworld's info when the world saves, unless saving is disabled.
    */
   @Override
   public void func_186057_q()
   {
      // Nothing is written on the client, or when field_73058_d is set on the server.
      if (field_76579_a instanceof WorldServer && !((WorldServer)field_76579_a).field_73058_d)
      {
         SubworldDim d = record();
         // An unregistered dimension has no info to save.
         if (d != null) SubworldInfo.save(field_76579_a, d);
      }
   }

   // ---------------------------------------------------------------- client side

   @SideOnly(Side.CLIENT)
   @Override
   public IRenderHandler getSkyRenderer()
   {
      // Custom sky if one is set, otherwise the default.
      IRenderHandler custom = SubworldSky.renderer(getDimension(), kind);
      return custom != null ? custom : super.getSkyRenderer();
   }

   @SideOnly(Side.CLIENT)
   @Override
   public Vec3d func_76562_b(float celestialAngle, float partialTicks)
   {
      // SubworldSky returns null when no override applies, and then the inherited colour is kept.
      Vec3d custom = SubworldSky.fogColor(getDimension(), kind);
      return custom != null ? custom : super.func_76562_b(celestialAngle, partialTicks);
   }

   @SideOnly(Side.CLIENT)
   @Override
   public boolean func_76568_b(int x, int z)
   {
      // The nether, or any dimension with nether fog enabled, shows fog.
      return "nether".equals(kind) || SubworldSky.netherFog(getDimension());
   }

   @SideOnly(Side.CLIENT)
   @Override
   public float func_76571_f()
   {
      // Hidden clouds are moved far below the world.
      return SubworldSky.hideClouds(getDimension(), kind) ? -1000.0F : super.func_76571_f();
   }

   @SideOnly(Side.CLIENT)
   @Override
   public boolean func_76561_g()
   {
      // This mirrors the field_191067_f rule in init, which is false only for nether and end.
      return !"nether".equals(kind) && !"end".equals(kind);
   }

   @Nullable
   @SideOnly(Side.CLIENT)
   @Override
   public float[] func_76560_a(float celestialAngle, float partialTicks)
   {
      // No sunrise colours in the nether, the end or a solid sky.
      if ("end".equals(kind) || "nether".equals(kind) || SubworldSky.solid(getDimension()))
         return null;
      return super.func_76560_a(celestialAngle, partialTicks);
   }
}
