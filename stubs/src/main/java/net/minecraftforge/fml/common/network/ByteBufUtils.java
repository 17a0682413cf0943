// Stand-in for Forge 1.12.2's ByteBufUtils: only what the mod calls.
package net.minecraftforge.fml.common.network;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufInputStream;
import io.netty.buffer.ByteBufOutputStream;

import java.io.DataInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import net.minecraft.item.ItemStack;
import net.minecraft.nbt.CompressedStreamTools;
import net.minecraft.nbt.NBTTagCompound;

public class ByteBufUtils {
    /** Length as a varint, then the UTF-8 bytes. */
    public static void writeUTF8String(ByteBuf to, String string) {
        byte[] bytes = string.getBytes(StandardCharsets.UTF_8);
        // Any length is written here, where Forge limits the length prefix to two varint bytes and
        // throws for longer strings.
        writeVarInt(to, bytes.length);
        to.writeBytes(bytes);
    }

    public static String readUTF8String(ByteBuf from) {
        int len = readVarInt(from);
        String s = from.toString(from.readerIndex(), len, StandardCharsets.UTF_8);
        from.readerIndex(from.readerIndex() + len);
        return s;
    }

    /** A zero byte for null, else the uncompressed NBT compound. */
    public static void writeTag(ByteBuf to, NBTTagCompound tag) {
        if (tag == null) {
            to.writeByte(0);
            return;
        }
        try {
            CompressedStreamTools.func_74800_a(tag, new ByteBufOutputStream(to));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public static NBTTagCompound readTag(ByteBuf from) {
        int start = from.readerIndex();
        if (from.readByte() == 0) return null;
        from.readerIndex(start);
        try {
            return CompressedStreamTools.func_74794_a(new DataInputStream(new ByteBufInputStream(from)));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /** The stack as its NBT compound (null for an empty stack). */
    public static void writeItemStack(ByteBuf to, ItemStack stack) {
        // Writes the whole stack as one NBT compound, where Forge writes PacketBuffer's layout of
        // item id, count, damage and tag, so the bytes differ.
        writeTag(to, stack == null || stack.func_190926_b() ? null : stack.func_77955_b(new NBTTagCompound()));
    }

    public static ItemStack readItemStack(ByteBuf from) {
        NBTTagCompound tag = readTag(from);
        return tag == null ? ItemStack.field_190927_a : new ItemStack(tag);
    }

    public static void writeVarInt(ByteBuf to, int value) {
        while ((value & ~0x7F) != 0) {
            to.writeByte((value & 0x7F) | 0x80);
            value >>>= 7;
        }
        to.writeByte(value);
    }

    public static int readVarInt(ByteBuf from) {
        int value = 0;
        for (int shift = 0; shift < 35; shift += 7) {
            byte b = from.readByte();
            value |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) return value;
        }
        throw new IllegalArgumentException("varint too long");
    }
}
