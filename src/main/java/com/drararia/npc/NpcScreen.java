/*
 * Admin screen for editing NPCs and floating-text holograms, rebuilt by the Ui framework on every
 * interaction. Its fields act as navigation state: holo and npc hold the open entry, holoList
 * picks the list tab, and tab, node and option drill down into an NPC's tabs, dialogue nodes and
 * answer buttons. build routes to one view on each pass. Click handlers change NpcManager data
 * directly, then either save or respawn so the live entity shows the edit. Two StepsEditor states
 * let step editing take over the whole screen as a modal until it is closed.
 */
package com.drararia.npc;

import com.drararia.dev.ConditionCatalog;
import com.drararia.dev.ParamForm;
import com.drararia.dev.StepsEditor;
import com.drararia.ui.Ui;
import com.drararia.ui.UiError;
import com.drararia.ui.UiScreen;
import com.drararia.ui.UiUtil;
import com.drararia.util.ChatUtil;
import com.drararia.util.ItemKey;
import com.drararia.util.Perms;
import com.drararia.util.TeleportRules;
import com.drararia.world.WorldNames;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.init.Items;
import net.minecraft.inventory.EntityEquipmentSlot;
import net.minecraft.item.ItemStack;

/**
 * NPC и голограммы. Диалог собирается из реплик: текст, ответы игрока
 * с переходом, действия при выборе и условие показа.
 */
public class NpcScreen extends UiScreen
{
   /**
    * The order of the constants is the order of the tab strip in buildNpc, and the first one,
    * LOOK, is where open() lands. Each tab keeps a display title and an item id used for its icon.
    */
   private enum Tab
   {
      LOOK("Вид", "minecraft:armor_stand"), GEAR("Снаряжение", "minecraft:iron_chestplate"),
      TALK("Диалог", "minecraft:writable_book"), CLICK("При нажатии", "minecraft:stone_button"),
      PLACE("Место", "minecraft:compass");

      final String title, icon;


      Tab(String title, String icon)
      {
         this.title = title;
         this.icon = icon;
      }
   }

   /* key, подпись, предмет-пример */
   private static final String[][] SLOTS = {
      {"head", "Голова", "minecraft:iron_helmet"},
      {"chest", "Тело", "minecraft:iron_chestplate"},
      {"legs", "Ноги", "minecraft:iron_leggings"},
      {"feet", "Ступни", "minecraft:iron_boots"},
      {"mainhand", "Правая рука", "minecraft:iron_sword"},
      {"offhand", "Левая рука", "minecraft:shield"}};

   /* Направления: градусы yaw и куда смотрит. */
   private static final String[][] DIRS = {
      {"180", "на север"}, {"225", "на северо-восток"}, {"270", "на восток"},
      {"315", "на юго-восток"}, {"0", "на юг"}, {"45", "на юго-запад"},
      {"90", "на запад"}, {"135", "на северо-запад"},};

   /**
    * Id of the NPC being edited, or null for the list; build clears it when the lookup no longer
    * finds that NPC.
    */
   @Nullable private String   npc;
   @Nullable private String   holo;
   /**
    * Chooses which list the top-level view shows: holograms when true, NPCs when false.
    */
   private boolean            holoList;
   private Tab                tab      = Tab.LOOK;
   private String             newId    = "";
   private String             newType  = "minecraft:villager";
   /**
    * Stays valid only while the current NPC has a node with this id; talk falls back to the node
    * list otherwise.
    */
   @Nullable private String   node;                 // открытая реплика диалога
   /**
    * An index into the open node's options, where -1 means no answer is open; nodeEditor ignores
    * any value outside the list bounds.
    */
   private int                option   = -1;        // открытый ответ её
   /**
    * Each step list has its own editor state, so the click steps and answer steps can be open as
    * modals apart from each other.
    */
   private final StepsEditor.State clickSteps = new StepsEditor.State();
   private final StepsEditor.State optSteps   = new StepsEditor.State();
   /**
    * Form buffer for the answer condition: key "c" holds the value being edited and "was" holds
    * the stored condition it was filled from.
    */
   private final Map<String, String>   cond  = new HashMap<>();


   public NpcScreen(EntityPlayerMP player, @Nullable String npc)
   {
      super(player);
      this.npc = npc;
   }


   /**
    * Opens straight into one hologram; holoList is also set, so going back lands on the hologram
    * list.
    */
   public static NpcScreen hologram(EntityPlayerMP player, String id)
   {
      NpcScreen s = new NpcScreen(player, null);
      s.holoList = true;
      s.holo = id;
      return s;
   }


   public static NpcScreen holograms(EntityPlayerMP player)
   {
      NpcScreen s = new NpcScreen(player, null);
      s.holoList = true;
      return s;
   }


   @Override
   protected boolean canView()
   {
      // Only admins may view the screen.
      return Perms.isAdmin(player);
   }


   @Override
   protected void build(Ui ui)
   {
      // Open step-editor modals are checked first and replace the whole screen until closed,
      // before any hologram or NPC view.
      if(StepsEditor.modal(ui, player, clickSteps)) return;
      if(StepsEditor.modal(ui, player, optSteps)) return;

      // An id whose entry has been deleted is dropped here, and the build falls through to the
      // next view down, ending at the lists.
      if(holo != null)
      {
         Hologram h = NpcManager.hologram(holo);
         if(h != null) { buildHolo(ui, h); return; }
         holo = null;
      }

      if(npc != null)
      {
         Npc n = NpcManager.get(npc);
         if(n != null) { buildNpc(ui, n); return; }
         npc = null;
      }

      ui.title("NPC и голограммы").icon(new ItemStack(Items.field_179565_cj));
      ui.tab("NPC", new ItemStack(Items.field_151166_bC), !holoList, () -> holoList = false);
      ui.tab("Голограммы", new ItemStack(Items.field_151057_cb), holoList, () -> holoList = true);

      if(holoList) buildHoloList(ui);
      else buildList(ui);
   }


   /* ---------------- список NPC ---------------- */

   private void buildList(Ui ui)
   {
      ui.header("NPC", NpcManager.all().size() + "");
      ui.text("&7NPC стоит на месте, смотрит на игроков и разговаривает: диалог с вариантами"
      + " ответа, действия, квест «Поговорить с NPC». &fShift+ПКМ&7 по NPC (админ) — сразу в настройки.");

      // The search box only shows once there are more than 8 NPCs.
      if(NpcManager.all().size() > 8) ui.search("поиск NPC");
      for(Npc n : NpcManager.all())
      {
         ui.row(UiUtil.icon(MobTypes.icon(n.type)), n.name + " &8" + n.id)
           .line("&7" + MobTypes.title(n.type) + " · " + WorldNames.nameOf(n.dim)
              + " " + (int) n.x + " " + (int) n.y + " " + (int) n.z)
           .line("&8реплик: " + n.dialog.size()
              + (n.clickSteps.isEmpty() ? "" : " · действий: " + n.clickSteps.size()))
           .onClick(() -> open(n.id)).button("Настроить", 1, () -> open(n.id));
      }

      ui.header("Новый NPC — здесь, где ты стоишь");
      // The type chosen here is kept in newType and used by the Create button below.
      Ui.Select s = ui.select("Кто это", "", newType, v -> newType = v);
      for(String[] t : MobTypes.ALL) s.option(t[0], t[1], "", UiUtil.icon(t[2]));

      ui.field("id", "Латиница, цифры, _ (для квестов и сценариев)", newId, v -> newId = v.trim())
        .placeholder("торговец_иван").max(32);

      ui.buttons().add("Создать", 2, () ->
      {
         // An empty id is auto-numbered from the current count, e.g. 3 existing NPCs give "npc_4",
         // counting up past any id already in use.
         Npc n = NpcManager.create(player, newId.isEmpty()
            ? UiUtil.numberedName("npc_", NpcManager.all().size(), id -> NpcManager.get(id) != null) : newId, newType);
         newId = "";
         open(n.id);
         toast("NPC создан — настрой вид и диалог.");
      });
   }


   /**
    * Resets the tab and dialogue drill-down, so a newly opened NPC always starts on the LOOK tab
    * with no node or answer open.
    */
   private void open(String id)
   {
      npc = id;
      tab = Tab.LOOK;
      node = null;
      option = -1;
   }

   /* ---------------- один NPC ---------------- */

   private void buildNpc(Ui ui, Npc n)
   {
      ui.back(() -> npc = null);
      ui.title(n.name).subtitle("&8" + n.id + " · " + MobTypes.title(n.type))
        .icon(UiUtil.icon(MobTypes.icon(n.type)));

      for(Tab x : Tab.values()) ui.tab(x.title, UiUtil.icon(x.icon), tab == x, () -> tab = x);

      ui.sideLabel("&8Проверка");
      // The test conversation always starts at the first dialogue node, matching the "(начало)"
      // mark in the node list.
      ui.sideButton("Поговорить", new ItemStack(Items.field_151166_bC), 2,
         () -> new NpcDialogScreen(player, n, n.dialog.get(0).id).open());

      switch(tab)
      {
         case GEAR:  gear(ui, n); break;
         case TALK:  talk(ui, n); break;
         case CLICK: click(ui, n); break;
         case PLACE: place(ui, n); break;
         default:    look(ui, n); break;
      }
   }


   /**
    * With respawn true it only respawns the entity; with false it saves first and then respawns.
    */
   private void changed(Npc n, boolean respawn)
   {
      if(respawn) NpcManager.respawn(n); else { NpcManager.save(); NpcManager.respawn(n); }
   }


   private void look(Ui ui, Npc n)
   {
      ui.field("Имя над головой", "& — цвета; пусто — без имени", n.name, v ->
         { n.name = v.trim(); changed(n, true); }).max(64);

      Ui.Select s = ui.select("Кто это", "Вид сущности", n.type, v ->
         { n.type = v; changed(n, true); });
      for(String[] t : MobTypes.ALL) s.option(t[0], t[1], "", UiUtil.icon(t[2]));

      // Profession is only offered for villagers; option values are numeric strings, parsed back
      // with parseInt.
      if("minecraft:villager".equals(n.type))
      {
         Ui.Select pr = ui.select("Профессия", "Одежда жителя", Integer.toString(n.profession),
            v -> { n.profession = Integer.parseInt(v); changed(n, true); });
         for(String[] p : MobTypes.PROFESSIONS) pr.option(p[0], p[1], "", UiUtil.icon(p[2]));
      }

      ui.toggle("Маленький", "Детёныш / маленькая стойка", n.baby,
         on -> { n.baby = on; changed(n, true); });
      // Head-turning is stored with a save alone and no respawn, unlike the other toggles.
      ui.toggle("Смотрит на игроков", "Поворачивает голову к ближайшему игроку", n.lookAtPlayers,
         on -> { n.lookAtPlayers = on; NpcManager.save(); });
      ui.toggle("Имя видно всегда", "Иначе — только при наведении", n.nameVisible,
         on -> { n.nameVisible = on; changed(n, true); });
      ui.toggle("Свечение", "Контур, видный сквозь стены", n.glowing,
         on -> { n.glowing = on; changed(n, true); });

      // A plain substring match on the type id, so any type whose id contains one of these words
      // gets the warning.
      if(n.type.contains("zombie") || n.type.contains("skeleton") || n.type.contains("husk"))
         ui.note(4, "Нежить горит днём (урона нет, но видно огонь) — надень на неё шлем во вкладке «Снаряжение».");
   }


   private void gear(Ui ui, Npc n)
   {
      ui.text("&7Выбери предмет для каждого слота или нажми «Как у меня» — NPC наденет то же,"
      + " что на тебе.");

      ui.buttons().add("Как у меня", 1, () ->
      {
         // Copies every equipment slot of the admin: an empty stack removes that slot's entry, and
         // any other stack is stored as an ItemKey string.
         for(EntityEquipmentSlot s : EntityEquipmentSlot.values())
         {
            ItemStack st = player.func_184582_a(s);
            if(st.func_190926_b()) n.equipment.remove(s.func_188450_d());
            else n.equipment.put(s.func_188450_d(), ItemKey.of(st, false, true).toString());
         }
         changed(n, true);
         toast("Снаряжение скопировано.");
      });

      for(String[] slot : SLOTS)
      {
         // A slot with no entry shows as empty with the hint "пусто".
         String cur = n.equipment.containsKey(slot[0]) ? n.equipment.get(slot[0]) : "";
         ui.field(slot[1], cur.isEmpty() ? "пусто" : "", cur, v ->
         {
            if(v.trim().isEmpty()) n.equipment.remove(slot[0]);
            else
            {
               // Typed text must resolve to an item id, or a UiError is thrown and the equipment
               // map stays unchanged.
               String id = UiUtil.parseItemId(v);
               if(id == null) throw new UiError("Не нашёл такой предмет.");
               n.equipment.put(slot[0], id);
            }
            changed(n, true);
         }).picker("item").clearable();
      }
   }


   /* ---------------- диалог ---------------- */

   private void talk(Ui ui, Npc n)
   {
      Npc.Node cur = node == null ? null : n.node(node);
      // The node editor opens only when the lookup returns a node whose id equals the open id;
      // otherwise the node list is shown.
      if(cur != null && node != null && cur.id.equals(node))
      {
         nodeEditor(ui, n, cur);
         return;
      }

      ui.header("Реплики", n.dialog.size() + "");
      ui.text("&7Диалог — это реплики NPC и ответы игрока кнопками. Ответ может вести"
      + " к другой реплике, выполнять действия (дать предмет, начать квест…) и"
      + " показываться только при условии. Первая реплика — с неё начинается разговор.");

      for(int i = 0; i < n.dialog.size(); i++)
      {
         Npc.Node d = n.dialog.get(i);
         // The index is copied into a local so the delete lambda removes the node at the row's
         // position.
         int idx = i;

         // Index 0 gets its own icon and the "(начало)" tag because the conversation starts there.
         Ui.Row r = ui.row(new ItemStack(i == 0 ? Items.field_151099_bA : Items.field_151121_aF),
            "&f" + d.id + (i == 0 ? " &a(начало)" : ""))
            .line("&7" + UiUtil.cut(ChatUtil.strip(ChatUtil.color(d.text)).replace("\\n", " "), 60));

         // Builds an answer summary joined with " | ", each label cut to 18 characters and
         // followed by its target node when it has one.
         StringBuilder b = new StringBuilder();
         for(Npc.Option o : d.options)
            b.append(b.length() > 0 ? " &8| " : "").append("&e").append(UiUtil.cut(o.label, 18))
             .append(o.next.isEmpty() ? "" : " &8→ " + o.next);
         if(b.length() > 0) r.line(b.toString());

         r.onClick(() -> { node = d.id; option = -1; });
         r.button("✎", 1, () -> { node = d.id; option = -1; });
         // Only nodes after the first get a delete button, so the start node can't be removed from
         // this list.
         if(i > 0) r.button("✕", 3, () -> { n.dialog.remove(idx); NpcManager.save(); })
            .confirm("Удалить реплику «" + d.id + "»?");
      }

      ui.field("Новая реплика", "id реплики — Enter", "", v ->
      {
         // Ids are lower-cased with spaces turned into underscores, e.g. "Про Квест" becomes
         // "про_квест". Blank input does nothing and an existing id raises a UiError; a new node
         // opens in the editor at once.
         String id = v.trim().toLowerCase(Locale.ROOT).replace(' ', '_');
         if(id.isEmpty()) return;
         for(Npc.Node d : n.dialog) if(d.id.equals(id)) throw new UiError("Такая реплика уже есть.");
         Npc.Node d = new Npc.Node();
         d.id = id;
         d.text = "…";
         n.dialog.add(d);
         NpcManager.save();
         node = id;
      }).placeholder("про_квест").max(24);
   }


   private void nodeEditor(Ui ui, Npc n, Npc.Node d)
   {
      // Back goes up one level at a time: from the answer editor to the node, then from the node
      // to the list.
      ui.back(() ->
      {
         if(option >= 0) option = -1;
         else node = null;
      });

      // An index outside the list, e.g. after its answer was deleted, falls through to the node
      // editor.
      if(option >= 0 && option < d.options.size())
      {
         optionEditor(ui, n, d, d.options.get(option));
         return;
      }

      ui.header("Реплика «" + d.id + "»");
      ui.field("Что говорит NPC", "\\n — новая строка; %player% — ник; %var:имя%", d.text, v ->
         { d.text = v; NpcManager.save(); }).max(400);

      ui.header("Ответы игрока", d.options.size() + "");
      if(d.options.isEmpty()) ui.text("&8Ответов нет — в диалоге будет кнопка «Уйти».");

      for(int i = 0; i < d.options.size(); i++)
      {
         Npc.Option o = d.options.get(i);
         int idx = i;

         Ui.Row r = ui.row(new ItemStack(o.next.isEmpty() ? Blocks.field_180413_ao : Blocks.field_150442_at),
            "&e› &f" + o.label)
            .line("&7" + (o.next.isEmpty() ? "закрывает диалог" : "→ реплика " + o.next)
               + (o.steps.isEmpty() ? "" : " · действий: " + o.steps.size()));

         if(!o.condition.isEmpty()) r.line("&9если " + ConditionCatalog.describe(o.condition));

         r.onClick(() -> option = idx);
         r.button("✎", 1, () -> option = idx);
         r.button("↑", 0, () ->
          {
             // Moving up removes the answer and reinserts it one slot earlier, e.g. idx 2 trades
             // places with idx 1; at idx 0 nothing happens.
             if(idx > 0) { d.options.add(idx - 1, d.options.remove(idx)); NpcManager.save(); }
          });
         r.button("✕", 3, () -> { d.options.remove(idx); NpcManager.save(); });
      }

      // The new answer is labelled by its 1-based position, e.g. "Ответ 3" when two exist, and
      // opens in the answer editor at once.
      ui.buttons().add("Добавить ответ", 2, () ->
      {
         Npc.Option o = new Npc.Option();
         o.label = "Ответ " + (d.options.size() + 1);
         d.options.add(o);
         NpcManager.save();
         option = d.options.size() - 1;
      });
   }


   private void optionEditor(Ui ui, Npc n, Npc.Node d, Npc.Option o)
   {
      ui.header("Ответ игрока");
      ui.field("Текст кнопки", "", o.label, v ->
         { o.label = v.trim().isEmpty() ? "…" : v.trim(); NpcManager.save(); }).max(80);

      Ui.Select next = ui.select("Что дальше", "", o.next, v ->
      {
         // "+new" is a reserved option value: it adds a node named after the new count, e.g.
         // "реплика_4" when three nodes exist, and links the answer to it.
         if("+new".equals(v))
         {
            Npc.Node nn = new Npc.Node();
            nn.id = "реплика_" + (n.dialog.size() + 1);
            nn.text = "…";
            n.dialog.add(nn);
            o.next = nn.id;
         }
         else o.next = v;
         NpcManager.save();
      });
      next.option("", "Закрыть диалог", "", new ItemStack(Blocks.field_180413_ao));
      for(Npc.Node x : n.dialog)
         next.option(x.id, "Реплика «" + x.id + "»",
            UiUtil.cut(ChatUtil.strip(ChatUtil.color(x.text)), 40), new ItemStack(Items.field_151121_aF));
      next.option("+new", "Новая реплика…", "Создать и перейти к ней", new ItemStack(Items.field_151099_bA));

      // Turning the toggle on stores "chance 100" as a starting condition, and turning it off
      // clears it, which also hides the form below.
      ui.toggle("Только при условии", "Иначе ответ скрыт", !o.condition.isEmpty(), on ->
         { o.condition = on ? "chance 100" : ""; NpcManager.save(); });
      if(!o.condition.isEmpty())
      {
         // Edits the form writes into the map on a click are saved at once, in the rebuild that
         // follows, if the map was filled from this condition ("was"). The button below saves the
         // same value explicitly.
         if(o.condition.equals(cond.get("was")) && !cond.get("c").equals(o.condition)) { o.condition = cond.get("c"); NpcManager.save(); }
         // Snapshot the stored condition, so the next rebuild can tell whether the form changed
         // it.
         cond.put("c", o.condition);
         cond.put("was", o.condition);
         ParamForm.condition(ui, player, "c", cond);
         ui.note(1, "Сейчас: " + ConditionCatalog.describe(o.condition));
         ui.buttons().add("Сохранить условие", 1, () ->
         {
            o.condition = cond.get("c");
            NpcManager.save();
            toast("Условие сохранено.");
         });
      }

      // Answer steps are saved through NpcManager.save whenever the step editor changes them.
      StepsEditor.build(ui, optSteps, "Действия при выборе", o.steps, NpcManager::save);
   }


   /* ---------------- при нажатии ---------------- */

   private void click(Ui ui, Npc n)
   {
      // Mode values are "dialog", "steps" and "both"; the click step list below is hidden only in
      // "dialog" mode.
      ui.select("При нажатии", "", n.onClick, v -> { n.onClick = v; NpcManager.save(); })
        .option("dialog", "Открыть диалог", "Окно с репликой и ответами", new ItemStack(Items.field_151099_bA))
        .option("steps", "Только действия", "Выполнить шаги ниже, без окна", new ItemStack(Blocks.field_150430_aB))
        .option("both", "Действия и диалог", "Сначала шаги, потом окно", new ItemStack(Blocks.field_150483_bI));

      // The cooldown is limited to 0–3600 seconds and stored as an int.
      ui.number("Пауза между нажатиями, сек", "", n.cooldown, 0L, 3600L, v ->
         { n.cooldown = (int) v; NpcManager.save(); });

      ui.note(1, "Нажатие на NPC засчитывает квест «Поговорить с NPC» (id &f" + n.id + "&9) и событие &fnpc_talk&9.");

      if(!"dialog".equals(n.onClick))
         StepsEditor.build(ui, clickSteps, "Действия при нажатии", n.clickSteps, NpcManager::save);
   }


   /* ---------------- место и ходьба ---------------- */

   private void place(Ui ui, Npc n)
   {
      ui.row(new ItemStack(Items.field_151111_aL), "&f" + WorldNames.nameOf(n.dim))
        .line("&7" + String.format(Locale.ROOT, "%.1f %.1f %.1f", n.x, n.y, n.z));

      // The move stores the admin's position via moveTo, then respawns so the entity shows up
      // there.
      ui.buttons().add("Поставить сюда", 2, () ->
         { NpcManager.moveTo(n, player); NpcManager.respawn(n); toast("NPC перенесён."); })
        .add("Телепорт к NPC", 1, () ->
           { TeleportRules.class.getName(); player.field_71135_a.func_147364_a(n.x, n.y, n.z + 1.5, 180f, 0f); });

      ui.header("Ходьба");
      ui.field("Путь", "Имя маршрута: поставь маркеры «Точка пути» с именами имя_1, имя_2… Пусто — стоит на месте",
         n.path, v -> { n.path = v.trim(); NpcManager.save(); })
         .clearable().placeholder("обход").max(32);

      if(!n.path.isEmpty())
      {
         // The current speed is turned into a string to pick the option, so it is only shown as
         // selected when it matches one of the four values exactly.
         ui.select("Скорость", "", Double.toString(n.speed), v -> { n.speed = Double.parseDouble(v); NpcManager.save(); })
           .option("0.8", "Медленно").option("1.5", "Шагом").option("3.0", "Быстро").option("5.0", "Бегом");
         ui.toggle("По кругу", "Иначе — туда и обратно", n.loop, on -> { n.loop = on; NpcManager.save(); });
         ui.note(1, "Маршрут обновляется раз в 5 секунд. Если рядом игрок — NPC останавливается.");
      }

      Ui.Select dir = ui.select("Смотрит", "Куда повёрнут, когда рядом никого",
         Integer.toString(((int) n.yaw % 360 + 360) % 360), v -> { n.yaw = Float.parseFloat(v); NpcManager.respawn(n); });
      for(String[] d : DIRS) dir.option(d[0], d[1]);

      // After deletion npc is cleared, so the next build shows the NPC list.
      ui.buttons().add("Удалить NPC", 3, () ->
         { NpcManager.delete(n); npc = null; toast("NPC удалён."); })
        .confirm("Удалить NPC «" + n.id + "»?");
   }


   /* ---------------- голограммы ---------------- */

   private void buildHoloList(Ui ui)
   {
      ui.header("Голограммы", NpcManager.holograms().size() + "");
      ui.text("&7Текст в воздухе: правила у спавна, табло, подписи. Подстановки: &f%online% %max% %time% %date%&7.");

      for(Hologram h : NpcManager.holograms())
         ui.row(new ItemStack(Items.field_151057_cb), "&f" + h.id)
           .line(h.lines.isEmpty() ? "" : h.lines.get(0))
           .line("&8" + WorldNames.nameOf(h.dim) + " " + (int) h.x + " " + (int) h.y + " " + (int) h.z)
           .onClick(() -> holo = h.id).button("Настроить", 1, () -> holo = h.id);

      // Typed text goes straight to createHologram, and the hologram it returns opens at once.
      ui.field("Новая голограмма здесь", "id — Enter", "", v -> holo = NpcManager.createHologram(player, v).id)
        .placeholder("правила").max(32);
   }


   private void buildHolo(Ui ui, Hologram h)
   {
      ui.back(() -> holo = null);
      ui.title("Голограмма " + h.id).icon(new ItemStack(Items.field_151057_cb));

      ui.header("Строки", h.lines.size() + "");
      for(int i = 0; i < h.lines.size(); i++)
      {
         int idx = i;
         // Fields are numbered from 1; each edit replaces its own line and respawns the hologram.
         ui.field((i + 1) + ".", "", h.lines.get(i), v ->
         {
            h.lines.set(idx, v);
            NpcManager.respawnHologram(h);
         }).max(120);
      }

      ui.buttons().add("+ строка", 2, () -> { h.lines.add("&7новая строка"); NpcManager.respawnHologram(h); })
        .add("− последняя", 0, () ->
        {
           // The last line is only removed while more than one remains, so a hologram always keeps
           // at least one line.
           if(h.lines.size() > 1) { h.lines.remove(h.lines.size() - 1); NpcManager.respawnHologram(h); }
        });

      ui.select("Расстояние между строками", "", Double.toString(h.spacing), v ->
         { h.spacing = Double.parseDouble(v); NpcManager.respawnHologram(h); })
        .option("0.22", "Плотно").option("0.27", "Обычно").option("0.35", "Свободно").option("0.5", "Широко");

      ui.buttons().add("Перенести сюда", 1, () ->
         { h.dim = player.field_71093_bK; h.x = player.field_70165_t; h.y = player.field_70163_u + 1.5; h.z = player.field_70161_v;
           NpcManager.respawnHologram(h); })
        .add("Выше", 0, () -> { h.y += 0.25; NpcManager.respawnHologram(h); })
        .add("Ниже", 0, () -> { h.y -= 0.25; NpcManager.respawnHologram(h); });

      // Deleting clears holo, so the screen goes back to the hologram list.
      ui.buttons().add("Удалить", 3, () -> { NpcManager.deleteHologram(h); holo = null; })
        .confirm("Удалить голограмму «" + h.id + "»?");
   }
}
