/*
 * Turns the block region between two packed corner positions in the incoming tag into block-model
 * JSON, then gzips it and sends it through ClientV2 in numbered pieces carrying the request key.
 * capture walks the region in y, z, x order and asks sprite for the texture of each face that no
 * in-region neighbour covers. It builds a palette of texture names and appends one cube element
 * for each block that still has a face. Results and failures are reported to the player in chat
 * through msg.
 */
package com.drararia.client.v2;

import com.drararia.content.ContentPack;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.block.state.IBlockState;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.block.model.IBakedModel;
import net.minecraft.init.Blocks;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.text.TextComponentString;
import net.minecraftforge.fml.relauncher.Side;
import net.minecraftforge.fml.relauncher.SideOnly;

/**
 * Снимает выделенную область мира в JSON-модель блока: каждый блок с видимыми
 * гранями становится кубиком, вписанным в 16 единиц, с собранной палитрой
 * текстур; результат отправляется частями.
 */
@SideOnly(Side.CLIENT)
public final class ModelCapture {

    /** Предел блоков, чтобы клиент не создавал чрезмерно большую модель. */
    private static final int MAX_ELEMENTS = 1200;

    private ModelCapture() {
    }

    static void capture(NBTTagCompound data) {
        Minecraft mc = Minecraft.func_71410_x();
        if (mc.field_71441_e == null) return;
        String key = data.func_74779_i("k");
        // If max is below min on any axis, that count is zero or less, no block is visited, and
        // the empty-selection message is sent.
        BlockPos a = BlockPos.func_177969_a(data.func_74763_f("min"));
        BlockPos b = BlockPos.func_177969_a(data.func_74763_f("max"));
        int nx = b.func_177958_n() - a.func_177958_n() + 1, ny = b.func_177956_o() - a.func_177956_o() + 1,
                nz = b.func_177952_p() - a.func_177952_p() + 1;
        int n = Math.max(nx, Math.max(ny, nz));
        // The longest side is mapped to 16 units and x and z are centred. For a 4 by 2 by 8
        // region, scale is 2, ox is (16 - 8) / 2 = 4, and oz is 0; y always starts at 0.
        double scale = 16.0 / n;
        double ox = (16 - nx * scale) / 2.0, oz = (16 - nz * scale) / 2.0;

        // Insertion order keeps the t0, t1, … names in first-seen order and makes the first sprite
        // the particle texture.
        Map<String, String> textures = new LinkedHashMap<>();
        StringBuilder elements = new StringBuilder();
        int count = 0;
        for (int y = 0; y < ny; y++) {
            for (int z = 0; z < nz; z++) {
                for (int x = 0; x < nx; x++) {
                    BlockPos pos = a.func_177982_a(x, y, z);
                    IBlockState state = mc.field_71441_e.func_180495_p(pos);
                    if (state.func_177230_c() == Blocks.field_150350_a) continue;
                    try {
                        // If the state update throws, the state read from the world is kept.
                        state = state.func_185899_b(mc.field_71441_e, pos);
                    } catch (Throwable ignored) {
                    }
                    IBakedModel model = mc.func_175602_ab().func_184389_a(state);
                    StringBuilder faces = new StringBuilder();
                    for (EnumFacing face : EnumFacing.values()) {
                        BlockPos neighbor = pos.func_177972_a(face);
                        boolean inside = neighbor.func_177958_n() >= a.func_177958_n()
                                && neighbor.func_177958_n() <= b.func_177958_n()
                                && neighbor.func_177956_o() >= a.func_177956_o()
                                && neighbor.func_177956_o() <= b.func_177956_o()
                                && neighbor.func_177952_p() >= a.func_177952_p()
                                && neighbor.func_177952_p() <= b.func_177952_p();
                        // A face whose neighbour lies outside the region is always kept; an inside
                        // neighbour hides it only when func_185914_p is true for that neighbour.
                        if (inside && mc.field_71441_e.func_180495_p(neighbor).func_185914_p()) {
                            continue;
                        }
                        String sprite = sprite(model, state, face);
                        String texName = textures.get(sprite);
                        if (texName == null) {
                            // Names come from the current palette size, so each new sprite gets
                            // the next index.
                            texName = "t" + textures.size();
                            textures.put(sprite, texName);
                        }
                        if (faces.length() > 0) faces.append(',');
                        faces.append('"').append(face.func_176610_l())
                                .append("\":{\"texture\":\"#").append(texName)
                                .append("\",\"uv\":[0,0,16,16]}");
                    }
                    // Blocks with every face hidden add no element and do not count toward
                    // MAX_ELEMENTS.
                    if (faces.length() == 0) continue;
                    // Exceeding the limit aborts before anything is sent.
                    if (++count > MAX_ELEMENTS) {
                        msg("§cСлишком много блоков для модели (больше " + MAX_ELEMENTS
                                + "). Уменьши постройку.");
                        return;
                    }
                    if (elements.length() > 0) elements.append(',');
                    elements.append("{\"from\":[").append(fmt(ox + x * scale)).append(',')
                            .append(fmt(y * scale)).append(',').append(fmt(oz + z * scale))
                            .append("],\"to\":[").append(fmt(ox + (x + 1) * scale)).append(',')
                            .append(fmt((y + 1) * scale)).append(',').append(fmt(oz + (z + 1) * scale))
                            .append("],\"faces\":{").append(faces).append("}}");
                }
            }
        }
        if (count == 0) {
            msg("§cВ выделении нет блоков.");
            return;
        }

        StringBuilder json = new StringBuilder("{\"textures\":{");
        boolean first = true;
        String particle = null;
        for (Map.Entry<String, String> e : textures.entrySet()) {
            if (!first) json.append(',');
            first = false;
            json.append('"').append(e.getValue()).append("\":\"").append(e.getKey()).append('"');
            // count > 0 guarantees at least one face was written, so the palette is never empty
            // and particle is set.
            if (particle == null) particle = e.getKey();
        }
        json.append(",\"particle\":\"").append(particle).append("\"},\"elements\":[")
                .append(elements).append("]}");

        byte[] gz = ContentPack.gzip(json.toString());
        // Pieces are 30000 bytes. A 65000-byte payload goes out as indexes 0, 1 and 2 of 30000,
        // 30000 and 5000 bytes, and only index 2 has last set.
        int part = 30000, offset = 0, index = 0;
        while (offset < gz.length) {
            NBTTagCompound tag = new NBTTagCompound();
            tag.func_74778_a("k", key);
            tag.func_74768_a("i", index);
            byte[] chunk = Arrays.copyOfRange(gz, offset,
                    Math.min(gz.length, offset + part));
            tag.func_74773_a("b", chunk);
            tag.func_74757_a("last", offset + part >= gz.length);
            ClientV2.send("model_part", tag);
            offset += part;
            index++;
        }
        msg("§aМодель «" + key + "»: кубиков " + count + ", текстур " + textures.size()
                + " — отправлена.");
    }

    private static String fmt(double v) {
        // Locale.ROOT keeps the decimal point a dot, as JSON numbers need, whatever the default
        // locale.
        return String.format(Locale.ROOT, "%.3f", v);
    }

    /** Берет спрайт грани: квады этой стороны, затем общие квады с той же стороной, иначе текстуру частиц. */
    private static String sprite(IBakedModel model, IBlockState state, EnumFacing face) {
        try {
            // Seed 0 fixes which quads a randomised model returns, so repeated captures pick the
            // same texture.
            List<BakedQuad> quads = model.func_188616_a(state, face, 0L);
            if (quads.isEmpty()) {
                for (BakedQuad quad : model.func_188616_a(state, null, 0L)) {
                    if (quad.func_178210_d() == face) {
                        return quad.func_187508_a().func_94215_i();
                    }
                }
                return model.func_177554_e().func_94215_i();
            }
            return quads.get(0).func_187508_a().func_94215_i();
        } catch (Throwable t) {
            // Any failure while reading the model falls back to this texture name instead of
            // aborting the capture.
            return "minecraft:blocks/stone";
        }
    }

    /**
     * Messages are dropped without notice when there is no player.
     */
    private static void msg(String s) {
        Minecraft mc = Minecraft.func_71410_x();
        if (mc.field_71439_g != null) mc.field_71439_g.func_145747_a(new TextComponentString(s));
    }
}
