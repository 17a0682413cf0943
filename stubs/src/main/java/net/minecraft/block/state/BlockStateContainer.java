// Stand-in for Minecraft 1.12.2's BlockStateContainer: only what the mod calls.
package net.minecraft.block.state;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.block.Block;
import net.minecraft.block.material.Material;
import net.minecraft.block.properties.IProperty;
import net.minecraft.util.EnumBlockRenderType;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.Mirror;
import net.minecraft.util.Rotation;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.IBlockAccess;

public class BlockStateContainer {
    private final Block block;
    private final List<IProperty<?>> properties;
    private final List<IBlockState> validStates = new ArrayList<>();
    private final Map<Map<IProperty<?>, Comparable<?>>, StateImplementation> table = new HashMap<>();

    /**
     * This checks only for repeated names, while the real container also rejects badly named
     * properties and properties with fewer than two values.
     */
    public BlockStateContainer(Block block, IProperty<?>... properties) {
        this.block = block;
        List<IProperty<?>> list = new ArrayList<>();
        for (IProperty<?> p : properties) {
            for (IProperty<?> q : list) {
                if (q.func_177701_a().equals(p.func_177701_a())) {
                    throw new IllegalArgumentException("Duplicate property " + p.func_177701_a() + " in " + block);
                }
            }
            list.add(p);
        }
        // These are kept in argument order, while the real container sorts properties by name, so
        // the state order and the state returned by func_177621_b can differ.
        this.properties = Collections.unmodifiableList(list);
        build(0, new LinkedHashMap<>());
    }

    // Every combination of property values becomes one shared state object.
    private void build(int index, LinkedHashMap<IProperty<?>, Comparable<?>> values) {
        if (index == properties.size()) {
            Map<IProperty<?>, Comparable<?>> key = Collections.unmodifiableMap(new LinkedHashMap<>(values));
            StateImplementation state = new StateImplementation(this, key);
            table.put(key, state);
            validStates.add(state);
            return;
        }
        IProperty<?> p = properties.get(index);
        for (Comparable<?> v : p.func_177700_c()) {
            values.put(p, v);
            build(index + 1, values);
        }
        values.remove(p);
    }

    public IBlockState func_177621_b() {
        return validStates.get(0);
    }




    @Override
    public String toString() {
        return "BlockStateContainer{block=" + block.getRegistryName() + ", properties=" + properties + "}";
    }

    public static class StateImplementation implements IBlockState {
        private final BlockStateContainer container;
        private final Map<IProperty<?>, Comparable<?>> values;

        protected StateImplementation(BlockStateContainer container, Map<IProperty<?>, Comparable<?>> values) {
            this.container = container;
            this.values = values;
        }

        @Override
        public Block func_177230_c() {
            return container.block;
        }

        @Override
        public Collection<IProperty<?>> func_177227_a() {
            return container.properties;
        }

        @Override
        @SuppressWarnings("unchecked")
        public <T extends Comparable<T>> T func_177229_b(IProperty<T> property) {
            // Properties here define no equals, so the lookup goes by object identity: an equal
            // but separate property instance fails here where the real class finds it.
            Comparable<?> v = values.get(property);
            if (v == null) {
                throw new IllegalArgumentException("Cannot get property " + property + " as it does not exist in " + container);
            }
            return (T) v;
        }

        @Override
        public <T extends Comparable<T>, V extends T> IBlockState func_177226_a(IProperty<T> property, V value) {
            if (!values.containsKey(property)) {
                throw new IllegalArgumentException("Cannot set property " + property + " as it does not exist in " + container);
            }
            if (!property.func_177700_c().contains(value)) {
                throw new IllegalArgumentException("Cannot set property " + property + " to " + value + " on block "
                        + container.block.getRegistryName());
            }
            if (value.equals(values.get(property))) return this;
            Map<IProperty<?>, Comparable<?>> key = new LinkedHashMap<>(values);
            key.put(property, value);
            return container.table.get(key);
        }

        @Override
        public Map<IProperty<?>, Comparable<?>> func_177228_b() {
            return values;
        }

        @Override
        public Material func_185904_a() {
            return container.block.func_149688_o(this);
        }

        @Override
        public boolean func_185914_p() {
            return container.block.func_149662_c(this);
        }

        @Override
        public boolean func_185917_h() {
            return container.block.func_149686_d(this);
        }

        @Override
        public EnumBlockRenderType func_185901_i() {
            return container.block.func_149645_b(this);
        }

        @Override
        public int func_185906_d() {
            return container.block.func_149750_m(this);
        }

        @Override
        public IBlockState func_185907_a(Rotation rotation) {
            return container.block.func_185499_a(this, rotation);
        }

        @Override
        public IBlockState func_185902_a(Mirror mirror) {
            return container.block.func_185471_a(this, mirror);
        }

        @Override
        public IBlockState func_185899_b(IBlockAccess world, BlockPos pos) {
            return container.block.func_176221_a(this, world, pos);
        }

        @Override
        public boolean isSideSolid(IBlockAccess world, BlockPos pos, EnumFacing side) {
            return container.block.isSideSolid(this, world, pos, side);
        }

        @Override
        @SuppressWarnings({"unchecked", "rawtypes"})
        public String toString() {
            StringBuilder sb = new StringBuilder(String.valueOf(container.block.getRegistryName()));
            if (!values.isEmpty()) {
                sb.append('[');
                boolean first = true;
                for (Map.Entry<IProperty<?>, Comparable<?>> e : values.entrySet()) {
                    if (!first) sb.append(',');
                    first = false;
                    IProperty p = e.getKey();
                    sb.append(p.func_177701_a()).append('=').append(p.func_177702_a(e.getValue()));
                }
                sb.append(']');
            }
            return sb.toString();
        }
    }
}
