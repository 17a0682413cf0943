/*
 * Handles the /ecocc player command: confirm and deny forward a request id to CcRequests.answer,
 * and key sets or clears, through CcKeys, the computer key of the trading block the player is
 * looking at. Any other input prints the usage line.
 */
package com.drararia.cc;

import com.drararia.tile.TileMarket;
import com.drararia.tile.TileVending;
import com.drararia.tile.TileVendor;
import com.drararia.util.ChatUtil;
import com.drararia.util.Perms;
import com.drararia.util.PlayerUtil;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import net.minecraft.command.CommandBase;
import net.minecraft.command.CommandException;
import net.minecraft.command.ICommandSender;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.server.MinecraftServer;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.math.BlockPos;

/** /ecocc — подтверждение запросов компьютеров (кнопками в чате) и установка ключей
 *  своим блокам. */
public class CommandEcoCC extends CommandBase {
    @Override public String func_71517_b() { return "ecocc"; }
    @Override public List<String> func_71514_a() { return Arrays.asList("компьютер"); }
    @Override public String func_71518_a(ICommandSender s) {
        return "/ecocc key <секрет> | /ecocc confirm|deny <номер>";
    }
    @Override public int func_82362_a() { return 0; }
    @Override public boolean func_184882_a(MinecraftServer server, ICommandSender sender) { return true; }

    @Override
    public void func_184881_a(MinecraftServer server, ICommandSender sender, String[] args) throws CommandException {
        EntityPlayerMP player = func_71521_c(sender);

        // The second argument is parsed as the request id; ownership and pending checks happen
        // inside answer.
        if (args.length >= 2 && ("confirm".equalsIgnoreCase(args[0]) || "deny".equalsIgnoreCase(args[0]))) {
            int id;
            try { id = Integer.parseInt(args[1]); }
            catch (NumberFormatException e) { ChatUtil.send(player, "&cНомер запроса — число."); return; }
            CcRequests.answer(player, id, "confirm".equalsIgnoreCase(args[0]));
            return;
        }

        if (args.length >= 2 && "key".equalsIgnoreCase(args[0])) {
            // блок, на который смотрит игрок
            BlockPos pos = PlayerUtil.lookingAt(player, 6.0);
            TileEntity te = pos == null ? null : player.field_70170_p.func_175625_s(pos);
            // The owner is read according to the tile type; for any other tile it is null.
            UUID owner = te instanceof TileMarket ? ((TileMarket) te).getOwner() :
                    te instanceof TileVendor ? ((TileVendor) te).getOwner() :
                    te instanceof TileVending ? ((TileVending) te).getOwner() : null;
            if (te == null || !(te instanceof TileMarket || te instanceof TileVendor || te instanceof TileVending)) {
                ChatUtil.send(player, "&cСмотри на свой торговый терминал, склад продавца или торговый автомат.");
                return;
            }
            // Admins may key any of these blocks; for everyone else, a block with no owner counts
            // as not theirs.
            if (!Perms.isAdmin(player) && (owner == null || !owner.equals(player.func_110124_au()))) {
                ChatUtil.send(player, "&cЭто не твой блок.");
                return;
            }
            // "-" becomes an empty secret, which makes CcKeys.set remove the key and drop the
            // block's session authorizations.
            String secret = "-".equals(args[1]) ? "" : args[1];
            // The key joins the player's dimension value, passed as dim, with the looked-at
            // position in the format built by CcKeys.blockKey.
            CcKeys.set(CcKeys.blockKey(player.field_71093_bK, pos), secret);
            // Only the first character of the secret is echoed back; the secret is non-empty in
            // this branch, so charAt(0) cannot fail.
            ChatUtil.send(player, secret.isEmpty()
                    ? "&eКлюч убран: компьютерам доступно только чтение и запросы игрокам."
                    : "&aКлюч задан. В программе: &fperipheral.wrap(...).auth(\""
                      + secret.charAt(0) + "…\") &7— после этого компьютеру доступны"
                      + " действия владельца.");
            return;
        }

        // Reached for a bare /ecocc, a single argument or an unknown subcommand.
        ChatUtil.send(player, "&7" + func_71518_a(sender));
    }
}
