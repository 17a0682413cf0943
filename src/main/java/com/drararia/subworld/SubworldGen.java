/*
 * Chooses the chunk generator for a subworld dimension. base maps sw.type to a Minecraft
 * generator, a VoidGenerator or the world type's own generator, passing the world seed and
 * sw.structures. create wraps that base in LazyCopyGenerator when the subworld has layers, is an
 * instance or has type "custom". The wrapper serves each new chunk from the template layer that
 * SubworldLayers.find picks for the position and the current templateVersion, falls back to the
 * base, and delegates every other generator call to it.
 */
package com.drararia.subworld;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.entity.EnumCreatureType;
import net.minecraft.init.Biomes;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;
import net.minecraft.world.WorldServer;
import net.minecraft.world.biome.Biome;
import net.minecraft.world.chunk.Chunk;
import net.minecraft.world.chunk.ChunkPrimer;
import net.minecraft.world.gen.ChunkGeneratorEnd;
import net.minecraft.world.gen.ChunkGeneratorFlat;
import net.minecraft.world.gen.ChunkGeneratorHell;
import net.minecraft.world.gen.IChunkGenerator;

/**
 * Генератор чанков для измерений подмиров.
 *
 * <ul>
 *   <li>nether, end, flat и прочие типы - штатные генераторы Minecraft;</li>
 *   <li>пустой мир - генератор, который не пишет ни одного блока;</li>
 *   <li>"custom" - void-база с допечаткой слоёв (см. {@link SubworldLayers}).</li>
 * </ul>
 *
 * Если у подмира есть слои, если это экземпляр или тип "custom", базовый
 * генератор оборачивается в {@link LazyCopyGenerator}: чанк берётся из
 * слоя шаблона, а при его отсутствии - из базового генератора.
 */
public final class SubworldGen {

    /**
     * Only static members; never instantiated.
     */
    private SubworldGen() { }

    /** @param world мир, для которого создаётся генератор */
    public static IChunkGenerator create(World world, Subworld sw, SubworldDim d) {
        IChunkGenerator base = base(world, sw);
        // Example: a non-instance "flat" subworld without layers gets ChunkGeneratorFlat directly,
        // with no layer lookups.
        if (!SubworldLayers.hasAny(sw.id) && !d.isInstance() && !"custom".equals(sw.type)) {
            return base;
        }
        return new LazyCopyGenerator(world, base, sw.id);
    }

    public static IChunkGenerator base(World world, Subworld sw) {
        long seed = world.func_72905_C();
        // Only the nether, end and flat generators take this flag; void, custom and the default
        // branch ignore sw.structures.
        boolean features = sw.structures;
        switch (sw.type) {
            case "nether":
                return new ChunkGeneratorHell(world, features, seed);
            case "end":
                return new ChunkGeneratorEnd(world, features, seed, new BlockPos(100, 50, 0));
            case "flat":
                return new ChunkGeneratorFlat(world, seed, features,
                        SubworldInfo.generatorOptions(sw));
            case "void":
            case "custom":
                // "void" gets Biomes.field_185440_P and "custom" gets Biomes.field_76772_c;
                // VoidGenerator writes that biome into every column of each chunk.
                return new VoidGenerator(world, "void".equals(sw.type)
                        ? Biomes.field_185440_P : Biomes.field_76772_c);
            default:
                // Unknown types fall back to the generator of SubworldInfo.worldType with the
                // subworld's generator options.
                return SubworldInfo.worldType(sw)
                        .getChunkGenerator(world, SubworldInfo.generatorOptions(sw));
        }
    }

    /**
     * Генератор пустого мира: чанки целиком из воздуха с одним биомом,
     * без декорирования и структур.
     */
    public static class VoidGenerator implements IChunkGenerator {

        private final World world;
        private final Biome biome;

        public VoidGenerator(World world, Biome biome) {
            this.world = world;
            this.biome = biome;
        }

        @Override
        public Chunk func_185932_a(int x, int z) {
            // Starts from an empty ChunkPrimer, so no blocks are written; the biome array is
            // filled with the biome's id before func_76603_b runs.
            Chunk chunk = new Chunk(world, new ChunkPrimer(), x, z);
            byte[] biomes = chunk.func_76605_m();
            Arrays.fill(biomes, (byte) Biome.func_185362_a(biome));
            chunk.func_76603_b();
            return chunk;
        }

        /**
         * The empty bodies and false/null returns below mean no population, structures or
         * structure search for void chunks.
         */
        @Override
        public void func_185931_b(int x, int z) {
        }

        @Override
        public boolean func_185933_a(Chunk chunk, int x, int z) {
            return false;
        }

        @Override
        public List<Biome.SpawnListEntry> func_177458_a(EnumCreatureType type, BlockPos pos) {
            // Spawn lists come from whatever biome the world reports at pos, and are empty when it
            // reports none.
            Biome b = world.func_180494_b(pos);
            return b == null ? Collections.emptyList() : b.func_76747_a(type);
        }

        @Override
        @Nullable
        public BlockPos func_180513_a(World world, String name, BlockPos pos,
                                      boolean findUnexplored) {
            return null;
        }

        @Override
        public void func_180514_a(Chunk chunk, int x, int z) {
        }

        @Override
        public boolean func_193414_a(World world, String name, BlockPos pos) {
            return false;
        }
    }

    /** Генератор, берущий чанки из слоёв шаблона, а при их отсутствии - из базового. */
    public static class LazyCopyGenerator implements IChunkGenerator {

        private final World world;
        private final IChunkGenerator base;
        private final String subworld;
        private final TemplateChunkLoader loader;

        public LazyCopyGenerator(World world, IChunkGenerator base, String subworld) {
            this.world = world;
            this.base = base;
            this.subworld = subworld;
            // The loader is built once per generator, rooted at SubworldLayers.root(subworld);
            // world must be a WorldServer or the cast fails.
            this.loader = new TemplateChunkLoader(SubworldLayers.root(subworld),
                    ((WorldServer) world).func_73046_m().getDataFixer());
        }

        @Override
        public Chunk func_185932_a(int x, int z) {
            // The registry is read on every call, so a changed templateVersion applies to chunks
            // generated after the change. If the subworld is gone, no version is marked and the
            // base generates the chunk.
            Subworld sw = SubworldRegistry.get(subworld);
            if (sw != null) {
                // Отмечаем, с какой версией шаблона создан чанк.
                TemplateEdits.markVersion(world, x, z, sw.templateVersion);
                // Ищем слой шаблона с этим чанком; если нет - базовый генератор.
                int version = SubworldLayers.find(subworld, x, z, sw.templateVersion);
                // A negative version from find, or a null chunk from the loader, falls through to
                // the base generator; the version mark above is still kept.
                if (version >= 0) {
                    Chunk chunk = loader.load(world, subworld, version, x, z);
                    if (chunk != null) {
                        return chunk;
                    }
                }
            }
            return base.func_185932_a(x, z);
        }

        @Override
        public void func_185931_b(int x, int z) {
            // Population and all later calls use the base generator, even for chunks copied from a
            // template layer.
            base.func_185931_b(x, z);
        }

        @Override
        public boolean func_185933_a(Chunk chunk, int x, int z) {
            return base.func_185933_a(chunk, x, z);
        }

        @Override
        public List<Biome.SpawnListEntry> func_177458_a(EnumCreatureType type, BlockPos pos) {
            return base.func_177458_a(type, pos);
        }

        @Override
        @Nullable
        public BlockPos func_180513_a(World w, String name, BlockPos pos,
                                      boolean findUnexplored) {
            return base.func_180513_a(w, name, pos, findUnexplored);
        }

        @Override
        public void func_180514_a(Chunk chunk, int x, int z) {
            base.func_180514_a(chunk, x, z);
        }

        @Override
        public boolean func_193414_a(World w, String name, BlockPos pos) {
            return base.func_193414_a(w, name, pos);
        }
    }
}
