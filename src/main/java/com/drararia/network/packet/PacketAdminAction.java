/*
 * Carries an admin-panel command from client to server as a one-byte action code, a string
 * argument and an int value, in that fixed order. The handler queues the work as a Runnable on the
 * player's server world. Inside it, the code checks admin rights, dispatches on the action code
 * and reports results in the player's chat. Unrecognised codes do nothing.
 */
package com.drararia.network.packet;

import com.drararia.backup.BackupManager;
import com.drararia.config.EcoConfig;
import com.drararia.network.NetUtil;
import com.drararia.server.ItemBlacklist;
import com.drararia.server.LagReport;
import com.drararia.server.RestartScheduler;
import com.drararia.server.ServerServices;
import com.drararia.util.ChatUtil;
import com.drararia.util.Fmt;
import com.drararia.util.ItemKey;
import com.drararia.util.Perms;

import io.netty.buffer.ByteBuf;

import java.util.List;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.item.ItemStack;
import net.minecraftforge.fml.common.network.simpleimpl.IMessage;
import net.minecraftforge.fml.common.network.simpleimpl.IMessageHandler;
import net.minecraftforge.fml.common.network.simpleimpl.MessageContext;

/** Действие из admin-панели. */
public class PacketAdminAction implements IMessage {
    /**
     * These numbers are the values sent over the wire, so client and server must agree on them.
     */
    public static final byte BACKUP_NOW = 0;
    public static final byte BACKUP_PRUNE = 1;
    public static final byte RESTART = 2;
    public static final byte CANCEL_RESTART = 3;
    public static final byte RELOAD = 4;
    public static final byte ANNOUNCE = 5;
    public static final byte BLACKLIST_ADD_HELD = 6;
    public static final byte BLACKLIST_REMOVE = 7; // arg = ключ предмета
    public static final byte LAG_REPORT = 8;
    public static final byte SET_CONFIG = 9;
    public static final byte SAVE_ALL = 10;

    public byte action;
    /**
     * Defaults to empty for the no-argument constructor used before fromBytes. It carries the
     * announcement text, the blacklist key, or the category|key|value triple.
     */
    public String arg = "";
    /**
     * Among the cases shown, only RESTART reads this.
     */
    public int value;

    public PacketAdminAction() {
    }

    public PacketAdminAction(byte action, String arg, int value) {
        this.action = action;
        this.arg = arg;
        this.value = value;
    }

    @Override
    public void fromBytes(ByteBuf buf) {
        // The read order must match toBytes exactly, or every field after the mismatch is misread.
        action = buf.readByte();
        arg = NetUtil.readString(buf);
        value = buf.readInt();
    }

    @Override
    public void toBytes(ByteBuf buf) {
        buf.writeByte(action);
        NetUtil.writeString(buf, arg);
        buf.writeInt(value);
    }

    public static class Handler implements IMessageHandler<PacketAdminAction, IMessage> {
        @Override
        public IMessage onMessage(PacketAdminAction message, MessageContext ctx) {
            // The sender is taken from the server-side handler, so this message is only meaningful
            // when received by the server.
            EntityPlayerMP player = ctx.getServerHandler().field_147369_b;
            player.func_71121_q().func_152344_a(new Runnable() {
                @Override
                public void run() {
                    // Rights are rechecked for every packet inside the task, since any client can
                    // send this message.
                    if (!Perms.isAdmin(player)) {
                        ChatUtil.send(player, "&cНет прав администратора.");
                        return;
                    }
                    switch (message.action) {
                        case BACKUP_NOW:
                            BackupManager.scheduleWithWarning(player);
                            break;
                        case BACKUP_PRUNE:
                            int removed = BackupManager.prune();
                            ChatUtil.send(player, "&aУдалено старых бэкапов: &f" + removed
                                    + " &7(осталось " + BackupManager.listBackups().size() + ", "
                                    + Fmt.bytes(BackupManager.totalSize()) + ")");
                            break;
                        case RESTART:
                            // Zero or negative values are raised to 1 before the countdown starts.
                            RestartScheduler.startManualCountdown(Math.max(1, message.value), player);
                            break;
                        case CANCEL_RESTART:
                            RestartScheduler.cancelCountdown(player);
                            break;
                        case RELOAD:
                            ServerServices.reloadAll();
                            ChatUtil.send(player, "&aКонфиг, прайс-лист, чёрный список и запреты по мирам перезагружены.");
                            break;
                        case ANNOUNCE:
                            // Null, empty or whitespace-only text is dropped without any reply.
                            if (message.arg != null && !message.arg.trim().isEmpty()) {
                                ChatUtil.broadcast(message.arg);
                            }
                            break;
                        case BLACKLIST_ADD_HELD: {
                            ItemStack held = player.func_184614_ca();
                            // An empty hand ends the whole task here with a hint, and nothing is
                            // added.
                            if (held.func_190926_b()) {
                                ChatUtil.send(player, "&cВозьми предмет в руку.");
                                return;
                            }
                            String key = com.drararia.util.ItemKey.of(held, false, true).serialize();
                            ItemBlacklist.add(key);
                            // The serialized key is echoed in chat, and that same string is what
                            // BLACKLIST_REMOVE expects in arg.
                            ChatUtil.send(player, "&aВ чёрный список: &f" + held.func_82833_r() + " &7(" + key + ")");
                            break;
                        }
                        case BLACKLIST_REMOVE:
                            // The boolean result chooses between the success and not-found
                            // replies.
                            if (ItemBlacklist.remove(message.arg)) {
                                ChatUtil.send(player, "&aУдалено из чёрного списка: &f" + message.arg);
                            } else {
                                ChatUtil.send(player, "&cНе найдено: " + message.arg);
                            }
                            break;
                        case LAG_REPORT: {
                            java.util.List<String> report = LagReport.build(10);
                            for (int i = 0; i < report.size(); i++) {
                                // sendRaw is used here instead of send.
                                ChatUtil.sendRaw(player, report.get(i));
                            }
                            break;
                        }
                        case SET_CONFIG: {
                            // Split limit 3 keeps any further '|' inside the value. For example,
                            // "market|tax|a|b" gives ["market","tax","a|b"]. A null arg becomes an
                            // empty array and falls through to the format hint.
                            String[] parts = message.arg == null ? new String[0] : message.arg.split("\\|", 3);
                            if (parts.length < 3) {
                                ChatUtil.send(player, "&cФормат: категория|ключ|значение");
                                return;
                            }
                            // A false return from set produces the failure reply instead.
                            if (com.drararia.config.EcoConfig.set(parts[0], parts[1], parts[2])) {
                                ChatUtil.send(player, "&aУстановлено &f" + parts[0] + "." + parts[1] + " = " + parts[2]);
                            } else {
                                ChatUtil.send(player, "&cНе удалось применить значение: " + parts[2]);
                            }
                            break;
                        }
                        case SAVE_ALL:
                            ServerServices.saveAll(true);
                            ChatUtil.send(player, "&aДанные сохранены.");
                            break;
                        default:
                            break;
                    }
                }
            });
            // The work runs later on the scheduled task, so no reply message is returned here.
            return null;
        }
    }
}
