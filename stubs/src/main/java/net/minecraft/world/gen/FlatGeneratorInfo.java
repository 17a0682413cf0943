// Stand-in for Minecraft 1.12.2's FlatGeneratorInfo: only what the mod calls.
package net.minecraft.world.gen;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.block.Block;
import net.minecraft.block.state.IBlockState;

/** A flat world preset: "version;layers;biome;features", layers bottom-up as "[count*]block[:meta]". */
public class FlatGeneratorInfo {
    private static final String DEFAULT = "3;minecraft:bedrock,2*minecraft:dirt,minecraft:grass;1;village";

    private final List<IBlockState> layers = new ArrayList<>();
    private int biome = 1;

    /** Parses a preset; an empty or broken one gives the default preset. Unknown blocks become air layers. */
    public static FlatGeneratorInfo func_82651_a(String options) {
        FlatGeneratorInfo info = parse(options);
        return info != null ? info : parse(DEFAULT);
    }

    private static FlatGeneratorInfo parse(String options) {
        if (options == null || options.trim().isEmpty()) return null;
        String[] parts = options.trim().split(";", -1);
        int layerPart = parts.length == 1 ? 0 : 1;
        FlatGeneratorInfo info = new FlatGeneratorInfo();
        for (String layer : parts[layerPart].split(",")) {
            String s = layer.trim();
            if (s.isEmpty()) continue;
            int count = 1;
            int star = s.indexOf('*');
            if (star > 0) {
                try {
                    count = Integer.parseInt(s.substring(0, star).trim());
                } catch (NumberFormatException e) {
                    return null;
                }
                s = s.substring(star + 1).trim();
            }
            String[] name = s.split(":");
            int meta = 0;
            String blockName = s;
            if (name.length == 3 || (name.length == 2 && name[1].matches("\\d+"))) {
                meta = Integer.parseInt(name[name.length - 1]);
                blockName = s.substring(0, s.lastIndexOf(':'));
            }
            Block block = Block.func_149684_b(blockName);
            IBlockState state = block == null ? null : block.func_176203_a(meta);
            for (int i = 0; i < count; i++) info.layers.add(state);
        }
        // Only the biome part is read after the layers; the features part, such as village, is
        // ignored, while the game's class keeps it as world features.
        if (parts.length > 2) {
            try {
                info.biome = Integer.parseInt(parts[2].trim());
            } catch (NumberFormatException e) {
                info.biome = 1;
            }
        }
        return info;
    }

    /** Biome id of the preset. */
    public int func_82648_a() {
        return biome;
    }

    /** Layer states bottom-up (null for air). */
    public IBlockState[] states() {
        return layers.toArray(new IBlockState[0]);
    }

    @Override
    public String toString() {
        return "FlatGeneratorInfo{layers=" + layers + ", biome=" + biome + "}";
    }
}
