package com.drararia.dev;

import com.drararia.ui.UiUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.item.ItemStack;

/**
 * Library of script step templates for the visual step builder.
 *
 * <p>A step's raw text line stays the canonical thing; a template describes its typed
 * parameters and converts between the line and the field values.
 */
public final class StepCatalog {

	private StepCatalog() {}

	/** How a field's value is edited (and which picker widget is offered). */
	public enum Kind {
		TEXT,        // free text, to the end of the line
		WORD,        // one token (variable/event names)
		INT,         // whole number
		NUMBER,      // decimal
		ITEM,        // namespaced item id
		BLOCK,       // namespaced block id
		SOUND,       // namespaced sound id
		PLAYER,      // a player name
		COORDS,      // "x y z" (~ allowed)
		WORLD,       // world id/alias
		SCRIPT,      // a saved script name
		CURRENCY,    // a currency id
		ROLE,        // a role id
		EFFECT,      // a potion effect id
		PARTICLE,    // a particle type
		TIME,        // a wait time ("40", "2s", "1m")
		CHOICE,      // one of fixed options (param.options)
		CONDITION,   // a condition, to the end of the line
		STEP,        // a nested step line
		LIST         // values from a registered source
	}

	/** Named value providers for {@link Kind#LIST}. */
	private static final Map<String, Supplier<List<String[]>>> SOURCES = new LinkedHashMap<>();

	/** Register a value source for LIST fields of step templates. */
	public static void source(String name, Supplier<List<String[]>> s) {
		// Registering an existing name again replaces the earlier supplier.
		SOURCES.put(name, s);
	}

	public static List<String[]> options(String source) {
		Supplier<List<String[]>> s = SOURCES.get(source);
		// An unknown source name gives a fresh empty list rather than null.
		if (s == null) return new ArrayList<>();
		// Any failure inside a source, including an Error, yields an empty list so a broken
		// provider cannot take down the picker.
		try { return s.get(); } catch (Throwable t) { return new ArrayList<>(); }
	}

	/** One parameter slot. */
	public static final class Param {
		public final String key, label, hint, def;
		public final Kind kind;
		/** Optional params produce no token when blank; required ones fall back to their default. */
		public final boolean optional;
		/** For CHOICE: {value, display} pairs. */
		public final String[][] options;

		Param(String key, String label, Kind kind, String hint, String def, boolean optional,
				String[][] options) {
			this.key = key; this.label = label; this.kind = kind; this.hint = hint;
			this.def = def; this.optional = optional; this.options = options;
		}
	}

	/** A step template. */
	public static final class Def {
		public final String id, title, desc, icon, category;
		public final List<Param> params = new ArrayList<>();
		/** True for the if/then/else step, whose line is parsed and built specially. */
		boolean ifStep;

		public Def(String id, String title, String desc, String icon, String category) {
			this.id = id; this.title = title; this.desc = desc; this.icon = icon; this.category = category;
		}

		public Def p(String key, String label, Kind kind, String hint, String def) {
			params.add(new Param(key, label, kind, hint, def, false, null));
			return this;
		}

		public Def opt(String key, String label, Kind kind, String hint, String def) {
			params.add(new Param(key, label, kind, hint, def, true, null));
			return this;
		}

		/** A LIST param whose values come from a {@link StepCatalog#source registered source}. */
		public Def pick(String key, String label, String source, String hint, String def) {
			// The source name is carried as the single element of options, {{source}}, rather than
			// as value/display pairs.
			params.add(new Param(key, label, Kind.LIST, hint, def, false, new String[][] { { source } }));
			return this;
		}

		public Def choice(String key, String label, String hint, String def, String[][] options) {
			params.add(new Param(key, label, Kind.CHOICE, hint, def, false, options));
			return this;
		}

		public ItemStack iconStack() {
			return UiUtil.icon(icon);
		}
	}

	/* ---------------- categories (display order) ---------------- */

	public static final String[] CATEGORIES = {
			"Чат и экран", "Игрок", "Экономика", "Мир", "Логика", "Квесты и события", "Системы" };

	private static final Map<String, Def> DEFS = new LinkedHashMap<>();

	static {
		String c = CATEGORIES[0];
		add(new Def("msg", "Сообщение", "Текст в чат игроку", "minecraft:paper", c)
				.p("text", "Текст", Kind.TEXT,
						"& — цвета, %player% — ник, %var:имя%", "&aПривет, %player%!"));
		add(new Def("title", "Надпись на экране", "Большой заголовок и подзаголовок", "minecraft:name_tag", c)
				.p("text", "Заголовок|подзаголовок", Kind.TEXT, "через | — подзаголовок", "&6Добро пожаловать|&7удачи!"));
		add(new Def("actionbar", "Текст над хотбаром", "Короткая строка над панелью быстрого доступа", "minecraft:sign", c)
				.p("text", "Текст", Kind.TEXT, "", "&eНайди ключ"));
		add(new Def("broadcast", "Сообщение всем", "В чат всем игрокам сервера", "minecraft:map", c)
				.p("text", "Текст", Kind.TEXT, "", "&6%player% открыл дверь!"));
		add(new Def("sound", "Звук", "Звук только этому игроку", "minecraft:noteblock", c)
				.p("sound", "Звук", Kind.SOUND, "кнопка … — выбрать и послушать", "minecraft:entity.player.levelup")
				.opt("volume", "Громкость", Kind.NUMBER, "1 — обычная", "1")
				.opt("pitch", "Высота", Kind.NUMBER, "1 — обычная, 0.5–2", "1"));
		add(new Def("particle", "Частицы", "Эффект частиц вокруг игрока или в точке", "minecraft:blaze_powder", c)
				.p("type", "Частицы", Kind.PARTICLE, "", "flame")
				.p("count", "Сколько", Kind.INT, "", "20")
				.opt("at", "Где", Kind.COORDS, "пусто — у игрока", ""));

		c = CATEGORIES[1];
		add(new Def("tp", "Телепорт", "Переместить игрока в точку этого мира", "minecraft:ender_pearl", c)
				.p("at", "Куда", Kind.COORDS, "x y z, ~ — от игрока", "~ ~ ~")
				.opt("yaw", "Поворот", Kind.NUMBER, "градусы", "")
				.opt("pitch", "Наклон", Kind.NUMBER, "градусы", ""));
		add(new Def("tpworld", "В другой мир", "На спавн мира или в точку", "minecraft:ender_eye", c)
				.p("world", "Мир", Kind.WORLD, "", "overworld")
				.opt("at", "Точка", Kind.COORDS, "пусто — безопасное место у спавна", ""));
		add(new Def("give", "Дать предмет", "В инвентарь (не влезло — под ноги)", "minecraft:chest", c)
				.p("item", "Предмет", Kind.ITEM, "", "minecraft:diamond")
				.p("count", "Сколько", Kind.INT, "", "1"));
		add(new Def("effect", "Эффект", "Зелье на игрока", "minecraft:potion", c)
				.p("effect", "Эффект", Kind.EFFECT, "", "speed")
				.p("seconds", "Секунд", Kind.INT, "", "10")
				.p("level", "Уровень", Kind.INT, "1 — первый", "1"));
		add(new Def("heal", "Вылечить", "Полное здоровье", "minecraft:golden_apple", c));
		add(new Def("feed", "Накормить", "Полная сытость", "minecraft:bread", c));
		add(new Def("pcmd", "Команда от игрока", "Выполнить команду с правами игрока", "minecraft:command_block", c)
				.p("cmd", "Команда", Kind.TEXT, "без /", "spawn"));

		c = CATEGORIES[2];
		add(new Def("money", "Деньги", "Дать (или забрать — минус) монеты", "minecraft:gold_nugget", c)
				.p("amount", "Сумма", Kind.INT, "минус — забрать", "100"));
		add(new Def("currency", "Валюта", "Дать или забрать валюту", "minecraft:diamond", c)
				.p("currency", "Валюта", Kind.CURRENCY, "", "gems")
				.p("amount", "Сумма", Kind.INT, "минус — забрать", "1"));

		c = CATEGORIES[3];
		add(new Def("setblock", "Поставить блок", "Один блок в точке", "minecraft:grass", c)
				.p("at", "Где", Kind.COORDS, "", "~ ~-1 ~")
				.p("block", "Блок", Kind.BLOCK, "", "minecraft:gold_block"));
		add(new Def("fill", "Заполнить область", "Все блоки от точки до точки (до 32768)", "minecraft:brick_block", c)
				.p("from", "От", Kind.COORDS, "", "~ ~ ~")
				.p("to", "До", Kind.COORDS, "", "~3 ~ ~3")
				.p("block", "Блок", Kind.BLOCK, "minecraft:air — очистить", "minecraft:stone"));
		add(new Def("cmd", "Команда сервера", "Выполнить от имени сервера", "minecraft:repeating_command_block", c)
				.p("cmd", "Команда", Kind.TEXT, "без /, %player% — ник", "give %player% minecraft:apple 3"));

		c = CATEGORIES[4];
		add(new Def("wait", "Пауза", "Подождать перед следующими шагами", "minecraft:clock", c)
				.p("time", "Сколько", Kind.TIME, "40 — тики, 2s — секунды, 1m — минуты", "2s"));
		// The condition is the first param and its default is empty, so a freshly built if-step
		// starts with "if  then ...".
		Def iff = new Def("if", "Если… то…", "Проверить условие и выполнить шаг (или другой — иначе)", "minecraft:comparator", c)
				.p("cond", "Условие", Kind.CONDITION, "", "")
				.p("then", "То — шаг", Kind.STEP, "например msg &aЕсть!", "msg &aУсловие выполнено")
				.opt("else", "Иначе — шаг", Kind.STEP, "пусто — ничего", "");
		// This flag makes parse() and build() use the cond/then/else keywords instead of
		// positional words.
		iff.ifStep = true;
		add(iff);
		add(new Def("set", "Задать переменную", "Значение переменной игрока", "minecraft:writable_book", c)
				.p("name", "Переменная", Kind.WORD, "латиница/кириллица без пробелов", "очки")
				.p("value", "Значение", Kind.TEXT, "", "0"));
		add(new Def("add", "Прибавить к переменной", "Число (минус — отнять)", "minecraft:book", c)
				.p("name", "Переменная", Kind.WORD, "", "очки")
				.p("amount", "Сколько", Kind.INT, "", "1"));
		add(new Def("run", "Запустить сценарий", "Другой сохранённый сценарий", "minecraft:written_book", c)
				.p("script", "Сценарий", Kind.SCRIPT, "", ""));
		add(new Def("require", "Только если роль", "Нет роли — остальные шаги не выполняются", "minecraft:iron_door", c)
				.choice("what", "Проверка", "", "role", new String[][] { { "role", "Роль" }, { "age", "Возраст" } })
				.p("value", "Значение", Kind.WORD, "id роли или 18, >=16, 14-17", "vip"));
		add(new Def("stop", "Остановить", "Дальше шаги не выполнять", "minecraft:barrier", c));

		c = CATEGORIES[5];
		add(new Def("quest", "Событие для квестов", "Засчитывает условие «Событие сценария»", "minecraft:knowledge_book", c)
				.p("name", "Имя события", Kind.WORD, "", "нашёл_ключ"));
		add(new Def("event", "Своё событие", "Для привязок событий и блоков-программ", "minecraft:observer", c)
				.p("name", "Имя события", Kind.WORD, "", "дверь_открыта"));
		add(new Def("activate", "Активация", "Как нажатие именованной кнопки (FTB Quests и др.)", "minecraft:stone_button", c)
				.p("name", "Имя", Kind.WORD, "", "дверь_шахты"));
	}

	/**
	 * Templates are keyed by id, so adding one with an existing id replaces it while keeping its
	 * original position in the order.
	 */
	public static void add(Def d) { DEFS.put(d.id, d); }

	public static List<Def> all() { return new ArrayList<>(DEFS.values()); }

	public static List<Def> inCategory(String category) {
		List<Def> out = new ArrayList<>();
		for (Def d : DEFS.values()) if (d.category.equals(category)) out.add(d);
		return out;
	}

	public static List<String> categories() {
		List<String> out = new ArrayList<>(Arrays.asList(CATEGORIES));
		// Categories of templates added later that are not in CATEGORIES are appended after the
		// fixed ones, in first-seen order.
		for (Def d : DEFS.values()) if (!out.contains(d.category)) out.add(d.category);
		return out;
	}

	@Nullable
	public static Def get(String id) { return DEFS.get(id); }

	/** The template a raw line belongs to (by its command word), or null if unknown. */
	@Nullable
	public static Def of(String line) {
		String t = line == null ? "" : line.trim();
		if (t.isEmpty()) return null;
		// Only the first whitespace-separated word selects the template, lower-cased with the root
		// locale so a line like "MSG hi" still maps to "msg".
		return DEFS.get(t.split("\\s+", 2)[0].toLowerCase(Locale.ROOT));
	}

	/* ---------------- line <-> fields ---------------- */

	private static int words(Param p) {
		// The word count decides how parse() splits a line: COORDS take three tokens, the to-end
		// kinds take -1 meaning the rest of the line, and everything else one token.
		switch (p.kind) {
			case COORDS: return 3;
			case TEXT: case STEP: case CONDITION: return -1; // to end of line
			default: return 1;
		}
	}

	/** Parse a raw line into field values. A TEXT-like field takes the rest of the line. */
	public static Map<String, String> parse(Def d, String line) {
		Map<String, String> v = new LinkedHashMap<>();
		String rest = line.trim();
		int sp = rest.indexOf(' ');
		rest = sp < 0 ? "" : rest.substring(sp + 1).trim();
		if (d.ifStep) {
			rest = " " + rest;
			// The separators include their surrounding spaces, so "then" or "else" inside a word
			// is not split; the 6 skipped below is the length of " then " and " else ".
			int then = rest.indexOf(" then ");
			// With no " then " the whole remainder is the condition and both branches come back as
			// empty strings.
			String cond = then < 0 ? rest : rest.substring(0, then);
			String after = then < 0 ? "" : rest.substring(then + 6);
			// The first " else " after " then " ends the then-branch, so a nested if inside the
			// then-step gets its else taken by the outer one.
			int el = after.indexOf(" else ");
			v.put("cond", cond.trim());
			v.put("then", (el < 0 ? after : after.substring(0, el)).trim());
			v.put("else", el < 0 ? "" : after.substring(el + 6).trim());
			return v;
		}
		// Splitting on whitespace means the number of words consumed per param comes from words(),
		// not from the raw spacing.
		String[] w = rest.isEmpty() ? new String[0] : rest.split("\\s+");
		int i = 0;
		for (int k = 0; k < d.params.size(); k++) {
			Param p = d.params.get(k);
			int n = words(p);
			if (n < 0) {
				// TEXT/STEP/CONDITION swallow the remainder
				StringBuilder b = new StringBuilder();
				// Words are rejoined with single spaces, so runs of spaces or tabs in free text
				// collapse after a parse-build round trip.
				for (; i < w.length; i++) b.append(b.length() > 0 ? " " : "").append(w[i]);
				v.put(p.key, b.toString());
			} else {
				StringBuilder b = new StringBuilder();
				// A COORDS field takes up to three words; when the line runs short the field keeps
				// whatever words were left, possibly fewer than three or an empty string.
				for (int j = 0; j < n && i < w.length; j++, i++) b.append(b.length() > 0 ? " " : "").append(w[i]);
				v.put(p.key, b.toString());
			}
		}
		return v;
	}

	/** Build the raw line from field values (trailing blanks of optional params are dropped). */
	public static String build(Def d, Map<String, String> v) {
		if (d.ifStep) {
			// The if-step is rebuilt from its three parts and the " else " part is added only when
			// the else-step is non-blank.
			String s = "if " + val(v, "cond") + " then " + val(v, "then");
			String e = val(v, "else");
			return e.isEmpty() ? s : s + " else " + e;
		}
		StringBuilder b = new StringBuilder(d.id);
		for (Param p : d.params) {
			String x = val(v, p.key).trim();
			if (x.isEmpty()) {
				if (p.optional) {
					boolean later = false;
					// An optional blank is only dropped if every later param is blank too;
					// otherwise it must hold its place so the positional parser keeps later fields
					// aligned.
					for (int k = d.params.indexOf(p) + 1; k < d.params.size(); k++) {
						if (!val(v, d.params.get(k).key).trim().isEmpty()) later = true;
					}
					// Breaking stops at the first blank optional with nothing after it, so the
					// line ends cleanly, e.g. "sound minecraft:x" instead of "sound minecraft:x
					// ".
					if (!later) break; // drop trailing blank optionals cleanly
					// A blank optional that sits before a filled one is written as "~" (or "~ ~ ~"
					// for coordinates) so it still occupies the right number of words.
					x = p.kind == Kind.COORDS ? "~ ~ ~" : "~";
				} else x = p.def;
			}
			b.append(' ').append(x);
		}
		return b.toString();
	}

	private static String val(Map<String, String> v, String k) {
		String s = v.get(k);
		return s == null ? "" : s;
	}

	/** Human sentence for a raw line (list display). */
	public static String describe(String line) {
		Def d = of(line);
		if (d == null) return line;
		// Unlike parse(), the text after the first space is not trimmed again, so any extra
		// leading spaces stay in the shown summary.
		String rest = line.trim().indexOf(' ') < 0 ? "" : line.trim().substring(line.trim().indexOf(' ') + 1);
		if (d.ifStep) {
			// The then and else parts are described recursively, so a nested step line gets its
			// own title; an unknown nested line is shown as is.
			Map<String, String> v = parse(d, line);
			return "Если " + ConditionCatalog.describe(v.get("cond"))
					+ " → " + describe(v.get("then"))
					+ (v.get("else").isEmpty() ? "" : " иначе " + describe(v.get("else")));
		}
		return d.title + (rest.isEmpty() ? "" : ": " + UiUtil.cut(rest, 60));
	}
}
