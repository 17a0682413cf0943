/*
 * Serves resources for the drararia domain straight from the active content pack, with no files on
 * disk. Reads and existence checks both go through data(), which maps a path either to texture
 * bytes from the pack or to block-state and model JSON built as strings on the spot; null means
 * the pack does not supply that path. Because data() calls CustomContent.active() on each lookup,
 * the resources follow whichever pack is active at that moment. The pack offers no metadata and no
 * icon.
 */
package com.drararia.client.v2;

import com.drararia.content.ContentPack;
import com.drararia.content.CustomContent;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.client.resources.IResourcePack;
import net.minecraft.client.resources.data.IMetadataSection;
import net.minecraft.client.resources.data.MetadataSerializer;
import net.minecraft.util.ResourceLocation;
import net.minecraftforge.fml.relauncher.Side;
import net.minecraftforge.fml.relauncher.SideOnly;

/**
 * Ресурс-пак действующего набора своего контента (домен drararia): состояния и модели слотов
 * cslot_N, citem_N, cfluid, снятые модели (models/custom) и нарисованные текстуры
 * (textures/custom). Всё собирается на лету из {@link CustomContent#active()}.
 */
@SideOnly(Side.CLIENT)
public class ContentResourcePack implements IResourcePack {

    private static final String DOMAIN = "drararia";

    @Override
    public InputStream func_110590_a(ResourceLocation location) throws IOException {
        // A null from data() is reported as FileNotFoundException naming the location.
        byte[] data = data(location);
        if (data == null) throw new FileNotFoundException(location.toString());
        return new ByteArrayInputStream(data);
    }

    @Override
    public boolean func_110589_b(ResourceLocation location) {
        // Builds the whole resource just to test for it, so an existence check and a read of the
        // same location always agree.
        return data(location) != null;
    }

    @Override
    public Set<String> func_110587_b() {
        return Collections.singleton(DOMAIN);
    }

    @Nullable
    @Override
    public <T extends IMetadataSection> T func_135058_a(MetadataSerializer serializer, String section) throws IOException {
        // No metadata section is offered; every section name gets null.
        return null;
    }

    @Override
    public BufferedImage func_110586_a() throws IOException {
        throw new FileNotFoundException("pack.png");
    }

    @Override
    public String func_130077_b() {
        return "DraraRia: свой контент";
    }

    /** Содержимое ресурса; null — этот пак его не даёт. */
    @Nullable
    private static byte[] data(ResourceLocation location) {
        // Only the drararia domain is answered; any other domain gets null before the active pack
        // is read.
        if (!DOMAIN.equals(location.func_110624_b())) return null;
        String path = location.func_110623_a();
        ContentPack pack = CustomContent.active();
        if (path.startsWith("textures/custom/") && path.endsWith(".png")) {
            // 16 is the length of "textures/custom/" and 4 that of ".png", so
            // "textures/custom/grass.png" looks up the key "grass"; a key not in the map gives
            // null.
            return pack.textures.get(path.substring(16, path.length() - 4));
        }
        if (!path.endsWith(".json")) return null;
        // Drops the five characters of ".json", so "models/block/cslot_3.json" becomes
        // "models/block/cslot_3".
        String name = path.substring(0, path.length() - 5);
        String json = null;
        if ("blockstates/cfluid".equals(name)) {
            json = fluidStates();
        } else if (name.startsWith("blockstates/cslot_")) {
            // 18 is the length of "blockstates/cslot_"; the rest must parse to a block slot or the
            // path is not served.
            Integer slot = slot(name.substring(18), ContentPack.BLOCK_SLOTS);
            // Every slot in range points at its own block model, even a slot with no definition in
            // the pack.
            if (slot != null) json = "{\"variants\":{\"normal\":{\"model\":\"drararia:cslot_" + slot + "\"}}}";
        } else if (name.startsWith("models/block/cslot_")) {
            Integer slot = slot(name.substring(19), ContentPack.BLOCK_SLOTS);
            // 19 is the length of "models/block/cslot_"; an undefined slot still gets a model, the
            // missingno cube from blockModel.
            if (slot != null) json = blockModel(pack, pack.block(slot));
        } else if (name.startsWith("models/item/cslot_")) {
            Integer slot = slot(name.substring(18), ContentPack.BLOCK_SLOTS);
            if (slot != null) {
                ContentPack.BlockDef d = pack.block(slot);
                // A plant is held flat like a flower; every other shape is held as its block.
                json = d != null && "cross".equals(d.shape)
                        ? generated(d.texture)
                        : "{\"parent\":\"drararia:block/cslot_" + slot + "\"}";
            }
        } else if (name.startsWith("models/item/citem_")) {
            Integer slot = slot(name.substring(18), ContentPack.ITEM_SLOTS);
            if (slot != null) {
                // An item whose model name is a key of the pack's models takes that captured model
                // as parent; otherwise it is a flat sprite, and an undefined slot passes "" so tex
                // gives missingno.
                ContentPack.ItemDef d = pack.item(slot);
                if (d != null && pack.models.containsKey(d.model)) {
                    json = "{\"parent\":\"drararia:custom/" + d.model + "\"}";
                } else {
                    json = generated(d == null ? "" : d.texture);
                }
            }
        } else if (name.startsWith("models/custom/")) {
            String model = pack.models.get(name.substring(14));
            // A captured model has only textures and elements; the parent gives it the usual
            // block transforms in hand and in the inventory.
            if (model != null) {
                String body = model.trim();
                // Swaps the model's opening brace for one that adds the parent, so
                // {"elements":[...]} becomes {"parent":"block/block","elements":[...]}; this
                // relies on the stored text being a JSON object starting with a brace.
                json = "{\"parent\":\"block/block\"," + body.substring(1);
            }
        }
        // JSON text is returned as UTF-8 bytes; a name that no branch recognises, or a slot out of
        // range, stays null.
        return json == null ? null : json.getBytes(StandardCharsets.UTF_8);
    }

    @Nullable
    private static Integer slot(String s, int count) {
        try {
            int n = Integer.parseInt(s);
            // Accepts only 0 to count-1: with 64 slots "63" gives 63, "03" gives 3, while "64",
            // "-1" and "3a" give null.
            return n >= 0 && n < count ? n : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** Спрайт текстуры набора; пустое имя — «нет текстуры». */
    private static String tex(String key) {
        // Any other key maps to drararia:custom/<key>, the sprite whose PNG data() serves at
        // textures/custom/<key>.png.
        return key == null || key.isEmpty() ? "missingno" : "drararia:custom/" + key;
    }

    private static String generated(String texture) {
        return "{\"parent\":\"item/generated\",\"textures\":{\"layer0\":\"" + tex(texture) + "\"}}";
    }

    private static String blockModel(ContentPack pack, @Nullable ContentPack.BlockDef d) {
        // A slot with no definition shows as a cube with the missingno texture.
        if (d == null) return "{\"parent\":\"block/cube_all\",\"textures\":{\"all\":\"missingno\"}}";
        // Shapes other than column, cross and model, such as cube and glass, fall to the default
        // case and use cube_all with the single texture.
        switch (d.shape) {
            case "column":
                return "{\"parent\":\"block/cube_column\",\"textures\":{\"end\":\"" + tex(d.top)
                        + "\",\"side\":\"" + tex(d.side) + "\"}}";
            case "cross":
                return "{\"parent\":\"block/cross\",\"textures\":{\"cross\":\"" + tex(d.texture) + "\"}}";
            case "model":
                // A model that is not in the pack falls back to a cube, so the block still shows.
                if (pack.models.containsKey(d.model)) return "{\"parent\":\"drararia:custom/" + d.model + "\"}";
                return "{\"parent\":\"block/cube_all\",\"textures\":{\"all\":\"missingno\"}}";
            default:
                return "{\"parent\":\"block/cube_all\",\"textures\":{\"all\":\"" + tex(d.texture) + "\"}}";
        }
    }

    /** Все блоки жидкостей в одном файле: вариант fluid=N ведёт на жидкость слота N. */
    private static String fluidStates() {
        // With FLUID_SLOTS at 16 this writes variants fluid=0 to fluid=15, each using the
        // forge:fluid model with fluid drararia_fluid_N; a comma goes before every entry except
        // the first.
        StringBuilder sb = new StringBuilder("{\"forge_marker\":1,\"variants\":{");
        for (int i = 0; i < ContentPack.FLUID_SLOTS; i++) {
            if (i > 0) sb.append(',');
            sb.append("\"fluid=").append(i).append("\":[{\"model\":\"forge:fluid\",\"custom\":{\"fluid\":\"drararia_fluid_")
                    .append(i).append("\"}}]");
        }
        return sb.append("}}").toString();
    }
}
