// Stand-in for Minecraft 1.12.2's CompressedStreamTools: NBT files and streams, plain or gzip'd.
package net.minecraft.nbt;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class CompressedStreamTools {
    public static NBTTagCompound func_74796_a(InputStream in) throws IOException {
        // Unlike Minecraft, which closes the stream once the tag is read, this stub leaves it
        // open.
        DataInputStream din = new DataInputStream(new BufferedInputStream(new GZIPInputStream(in)));
        return func_74794_a(din);
    }

    public static void func_74799_a(NBTTagCompound tag, OutputStream out) throws IOException {
        // Minecraft closes the stream when done; this stub only finishes the gzip data and leaves
        // out open.
        GZIPOutputStream gz = new GZIPOutputStream(out);
        DataOutputStream dout = new DataOutputStream(new BufferedOutputStream(gz));
        func_74800_a(tag, dout);
        dout.flush();
        gz.finish();
    }

    public static NBTTagCompound func_74794_a(DataInputStream in) throws IOException {
        return read(in);
    }

    public static void func_74800_a(NBTTagCompound tag, DataOutput out) throws IOException {
        out.writeByte(tag.func_74732_a());
        out.writeUTF("");
        tag.write(out);
    }

    public static NBTTagCompound func_74797_a(File file) throws IOException {
        if (!file.exists()) return null;
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)))) {
            return read(in);
        }
    }

    public static void func_74795_b(NBTTagCompound tag, File file) throws IOException {
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)))) {
            func_74800_a(tag, out);
        }
    }

    public static void func_74793_a(NBTTagCompound tag, File file) throws IOException {
        File tmp = new File(file.getAbsolutePath() + "_tmp");
        func_74795_b(tag, tmp);
        Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    static NBTTagCompound read(DataInput in) throws IOException {
        byte id = in.readByte();
        if (id != 10) throw new IOException("Root tag must be a named compound tag");
        in.readUTF();
        NBTTagCompound tag = new NBTTagCompound();
        tag.read(in, 0);
        return tag;
    }
}
