import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Writes the game's data into src/main/res/raw, in the formats the game reads: the resource map,
 * the text file, fonts, menus, tables, animation units and placeholder pictures and sounds.
 * Run from the project root: java tools/ResourceMaker.java
 */
public class ResourceMaker
{
	static final String OUT = "src/main/res/raw/";
	static final int ENTRIES = 357;
	static final String FONT_FILE = "/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf";

	/** Loose resources by id; null ones get no file and size 0. */
	static byte[][] res = new byte[ENTRIES][];
	/** Level files 62-73, packed into pk0. */
	static byte[][] levels = new byte[12][];
	static Font dejavu;

	public static void main(String[] args) throws Exception
	{
		dejavu = Font.createFont(Font.TRUETYPE_FONT, new File(FONT_FILE));
		res[0] = "Loading...".getBytes("US-ASCII");
		res[1] = ints(160, 50, 160, 50, 160, 50, 160, 50, 160, 50);
		fonts();
		tables();
		defaults();
		pictures();
		units();
		tiles();
		levels();

		File dir = new File(OUT);
		dir.mkdirs();
		for(File f : dir.listFiles()) f.delete();
		for(int id = 0; id < ENTRIES; id++)
		{
			if(res[id] != null) write("ur" + id, res[id]);
		}
		for(int id = 20; id <= 24; id++) write("ur" + id + ".wav", tone(220 + 55 * (id - 20)));
		write("en", text());
		ByteArrayOutputStream pack = new ByteArrayOutputStream();
		int[] offsets = new int[12];
		for(int i = 0; i < 12; i++)
		{
			offsets[i] = pack.size();
			if(levels[i] != null) pack.write(levels[i]);
		}
		if(pack.size() > 0) write("pk0", pack.toByteArray());
		write("resmap", resmap(offsets, pack.size()));
	}

	static void write(String name, byte[] data) throws IOException
	{
		try(FileOutputStream out = new FileOutputStream(OUT + name))
		{
			out.write(data);
		}
	}

	/** Big-endian bytes of a sequence of values, written by the given writer. */
	interface Writer { void to(DataOutputStream out) throws IOException; }

	static byte[] bytes(Writer w)
	{
		try
		{
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			w.to(new DataOutputStream(b));
			return b.toByteArray();
		}
		catch(IOException e)
		{
			throw new RuntimeException(e);
		}
	}

	static byte[] ints(int... values)
	{
		return bytes(out -> { for(int v : values) out.writeInt(v); });
	}

	// ---------------------------------------------------------------- resource map

	static byte[] resmap(int[] levelOffsets, int packSize)
	{
		return bytes(out -> {
			out.writeByte(1);
			out.writeByte(9);
			out.writeInt(ENTRIES);
			out.writeBytes("en");
			// Pack entry 6 is the levels' pack file pk0; the others hold nothing.
			for(int e = 0; e < 9; e++)
			{
				boolean levelPack = e == 6 && packSize > 0;
				out.writeByte(levelPack ? 0 : -1);
				out.writeInt(0);
				out.writeInt(levelPack ? packSize : 0);
			}
			for(int id = 0; id < ENTRIES; id++)
			{
				int level = id - 62;
				if(level >= 0 && level < 12 && levels[level] != null)
				{
					out.writeByte(6);
					out.writeInt(levelOffsets[level]);
					out.writeInt(levels[level].length);
				}
				else
				{
					out.writeByte(-1);
					out.writeInt(0);
					out.writeInt(res[id] == null ? 0 : res[id].length);
				}
			}
			int[][] keys = {{-1, 0x40000}, {-2, 0x80000}, {-3, 0x10000}, {-4, 0x20000}, {-5, 0x100000}, {-6, 0x2000000}};
			out.writeByte(keys.length);
			for(int[] k : keys)
			{
				out.writeShort(k[0]);
				out.writeInt(k[1]);
			}
			int[][] menus = menus();
			out.writeByte(menus.length);
			for(int[] m : menus)
			{
				out.writeInt(m.length);
				for(int v : m) out.writeInt(v);
			}
		});
	}

	// ---------------------------------------------------------------- menus

	/** Builds a menu array: entry count, parent link 0, type, then the entries. */
	static int[] menu(int type, int[]... entries)
	{
		List<Integer> m = new ArrayList<Integer>();
		m.add(entries.length);
		m.add(0);
		m.add(type);
		for(int[] e : entries) for(int v : e) m.add(v);
		return m.stream().mapToInt(Integer::intValue).toArray();
	}

	/** A confirm label (left soft key). */
	static int[] ok(int string, int command) { return new int[] {0x4, string, 1, command}; }
	/** A back label (right soft key). */
	static int[] back(int string, int command) { return new int[] {0x4, string, 0, command}; }
	static int[] title(int string) { return new int[] {0x1000002, string}; }
	/** A text page's string, or a help page's row table. */
	static int[] page(int arg) { return new int[] {0x2000002, arg}; }
	static int[] item(int flags, int string, int command) { return new int[] {0x3000004 | flags, string, -1, command}; }

	static int[][] menus()
	{
		int[][] levelItems = new int[14][];
		levelItems[0] = ok(22, 0x20000);
		for(int i = 1; i <= 12; i++) levelItems[i] = item(0x100, 3 + i, 0x1000008);
		levelItems[13] = back(17, 0x30000);
		return new int[][] {
			menu(2, ok(16, 0x20000), item(0x100, 28, 0x400000), item(0x100, 29, 0x10007), back(17, 0x30000)),
			menu(2, ok(16, 0x20000), item(0x200, 35, 0x200000), item(0x400, 36, 0x300000), item(0x100, 37, 0x10002), back(17, 0x30000)),
			menu(3, page(42), ok(18, 0x70001), back(19, 0x30000)),
			menu(3, page(48), ok(21, 0x100005), back(25, 0x30000)),
			menu(7, back(17, 0x30000)),
			menu(3, page(47), back(17, 0x30000)),
			menu(0, ok(16, 0x20000), item(0x100, 22, 0x10000), item(0x100, 30, 0x10001), item(0x100, 31, 0x10009), item(0x100, 32, 0x10004),
					item(0x100, 33, 0x10005), item(0x100, 24, 0x1000B), back(24, 0x1000B)),
			menu(2, levelItems),
			menu(2, ok(16, 0x20000), item(0x200, 35, 0x200000), item(0x400, 36, 0x300000), back(17, 0x30000)),
			menu(1, title(49), page(0), back(17, 0x30000)),
			menu(2, ok(16, 0x20000), item(0x100, 23, 0x50000), item(0x100, 30, 0x10008), item(0x100, 31, 0x10009), item(0x100, 34, 0x60000), back(23, 0x50000)),
			menu(3, page(43), ok(18, 0x40000), back(19, 0x30000)),
			menu(5, ok(21, 0x20000)),
			menu(6, ok(21, 0x20000)),
			menu(3, page(39), ok(18, 0x400001), back(19, 0x30000)),
			menu(3, page(38), ok(18, 0x20001), back(19, 0x20000)),
		};
	}

	// ---------------------------------------------------------------- text

	static final Map<Integer, String> STRINGS = new LinkedHashMap<Integer, String>();
	static
	{
		String[] s = {
			"3", "Story", "16", "Select", "17", "Back", "18", "Yes", "19", "No", "20", "Continue",
			"21", "OK", "22", "Play", "23", "Resume", "24", "Exit", "25", "Menu", "26", "High scores",
			"27", "Enter your name", "28", "New game", "29", "Level select", "30", "Options", "31", "Help",
			"32", "High scores", "33", "About", "34", "Quit", "35", "Sound", "36", "Vibration",
			"37", "Reset scores", "38", "Enable sound?", "39", "Start a new game? Saved progress will be lost.",
			"40", "Skip", "41", "OK", "42", "Reset all high scores?", "43", "Quit the game?", "44", " On", "45", " Off",
			"46", "Cannot save your progress. Press to exit.",
			"47", "A small platform game. Placeholder pictures and sounds.",
			"48", "Well done! All twelve lands are crossed. Thanks for playing.", "49", "How to play",
			"50", "Left, Right: walk. Up: jump or climb.", "51", "Action: attack, use, grab a rope.",
			"52", "Middle button: switch friend. Pause: top right.", "53", "Look out for traps. Jump over them.",
			"54", "Coin: 100 points.", "55", "Silver: 200 points.", "56", "Star: 500 points.",
			"57", "Touch a flag to save your place.", "58", "Walk into a block to grab it. Push or pull.",
			"59", "Use Up and Down on ladders.", "60", "When the hand shows, press Action.",
			"61", "Press Action at the rope to swing.", "62", "Press the keys shown, in order.", "63", "Reach the exit to finish.",
			"67", "You lost a life. Tap to continue.", "68", "Game over", "71", "Level complete", "72", "Time: ", "73", "Score: ",
			"74", "The valley was quiet.", "75", "Then the bridges fell.", "76", "Six friends set out.", "77", "Each has a skill.",
			"78", "Some climb, some fight.", "79", "Twelve lands lie ahead.", "80", "Good luck!",
			"82", "The first land.", "83", "Watch your step.", "84", "Let's go!",
			"85", "Two of us now.", "86", "Tap the middle button to switch.", "87", "I'll go first.", "88", "A hunter lives here.",
			"89", "It strikes from behind.", "90", "Hit it four times.",
			"91", "A rope ahead.", "92", "Grab it with Action.", "93", "Swing across.",
			"98", "Three of us.", "99", "The big hunter waits.", "100", "Stay close.", "101", "Something flies above.",
			"102", "A lever.", "103", "Only I can pull it.", "104", "The climber is near.", "105", "Keep moving.", "106", "Don't look back.",
			"107", "This land never stops.", "108", "Run!", "109", "Rocks will fall.", "110", "Drop the block on the swooper.",
			"111", "Then run.", "112", "Push the block onto the plate.", "113", "That opens the way.",
		};
		for(int i = 0; i < s.length; i += 2) STRINGS.put(Integer.parseInt(s[i]), s[i + 1]);
		for(int i = 4; i <= 15; i++) STRINGS.put(i, "Level " + (i - 3));
	}

	/** The text file: a count, then one Latin-1 block per string; ids nobody names hold "-". */
	static byte[] text()
	{
		return bytes(out -> {
			out.writeShort(114);
			for(int id = 0; id < 114; id++)
			{
				String s = STRINGS.getOrDefault(id, "-");
				out.writeByte(1);
				out.writeShort(s.length());
				out.writeBytes(s);
			}
		});
	}

	// ---------------------------------------------------------------- fonts

	static void fonts()
	{
		font(229, 20, 14f, Color.WHITE);
		font(232, 20, 14f, Color.WHITE);
		font(235, 30, 21f, Color.YELLOW);
		font(238, 30, 21f, new Color(0xC8C8C8));
	}

	/**
	 * A bitmap font from DejaVu Sans: id holds the code table, id + 1 the glyph image (one row of
	 * cells, 1 bit per pixel, split by its layout table) and id + 2 its two-colour palette.
	 */
	static void font(int id, int cell, float size, Color colour)
	{
		Font f = dejavu.deriveFont(size);
		BufferedImage probe = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
		FontMetrics fm = probe.createGraphics().getFontMetrics(f);
		int n = 126 - 33 + 1;
		int cw = 0;
		for(char c = 33; c <= 126; c++) cw = Math.max(cw, fm.charWidth(c));
		int width = n * cw;
		BufferedImage img = new BufferedImage(width, cell, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = img.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		g.setFont(f);
		g.setColor(Color.WHITE);
		int baseline = (cell - fm.getAscent() - fm.getDescent()) / 2 + fm.getAscent();
		for(int k = 0; k < n; k++) g.drawString(String.valueOf((char)(33 + k)), k * cw, baseline);
		byte[] bits = new byte[(width * cell + 7) / 8];
		for(int i = 0; i < width * cell; i++)
		{
			if((img.getRGB(i % width, i / width) >>> 24) >= 0x80) bits[i >> 3] |= 1 << (i & 7);
		}
		final int cellWidth = cw;
		res[id] = bytes(out -> {
			out.writeShort(n);
			out.writeShort(1 << 8 | cell / 3);
			for(int k = 0; k < n; k++) out.writeShort(33 + k);
		});
		res[id + 1] = bytes(out -> {
			out.writeByte(0x82);
			out.writeShort(width);
			out.writeShort(cell);
			out.writeShort(n);
			out.writeShort(1);
			for(int k = 0; k < n; k++)
			{
				out.writeShort(k * cellWidth);
				out.writeShort(0);
				out.writeShort(Math.max(1, fm.charWidth((char)(33 + k))));
				out.writeShort(cell);
			}
			out.writeByte(1);
			out.write(bits);
		});
		res[id + 2] = ints(0, 0xFF000000 | colour.getRGB());
	}

	// ---------------------------------------------------------------- tables and defaults

	static void tables()
	{
		res[241] = ints(218 | 1 << 16, 50, 215 | 5 << 16, 51, -1, 52);
		res[242] = ints(-1, 53);
		res[243] = ints(189 | 2 << 16, 54, 190 | 2 << 16, 55, 191 | 2 << 16, 56);
		res[244] = ints(-1, 57);
		res[245] = ints(-1, 58);
		res[246] = ints(-1, 59);
		res[247] = ints(215 | 5 << 16, 60);
		res[248] = ints(-1, 61);
		res[249] = ints(215 | 2 << 16, 62);
		res[250] = ints(-1, 63);
	}

	/** Default high-score names (13 tables of 5 four-char names) and scores, best first. */
	static void defaults()
	{
		String[] names = {"ACE", "BOB", "CAT", "DAN", "EVE"};
		res[263] = bytes(out -> {
			for(int t = 0; t < 13; t++) for(String name : names) out.writeChars(name + "\0");
		});
		res[264] = bytes(out -> {
			for(int r = 0; r < 5; r++) out.writeInt(5000 - 1000 * r);
			for(int t = 1; t < 13; t++) for(int r = 0; r < 5; r++) out.writeInt(1000 - 200 * r);
		});
	}

	// ---------------------------------------------------------------- pictures

	static byte[] png(BufferedImage img)
	{
		try
		{
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(img, "png", out);
			return out.toByteArray();
		}
		catch(IOException e)
		{
			throw new RuntimeException(e);
		}
	}

	static Graphics2D paper(BufferedImage img)
	{
		Graphics2D g = img.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		return g;
	}

	/** Draws word centred in the box, at most size points, shrunk to fit its width. */
	static void word(Graphics2D g, String word, int x, int y, int w, int h, float size, Color colour)
	{
		Font f = dejavu.deriveFont(size);
		FontMetrics fm = g.getFontMetrics(f);
		while(fm.stringWidth(word) > w - 2 && size > 6)
		{
			size -= 1;
			f = dejavu.deriveFont(size);
			fm = g.getFontMetrics(f);
		}
		g.setFont(f);
		g.setColor(colour);
		g.drawString(word, x + (w - fm.stringWidth(word)) / 2, y + (h - fm.getAscent() - fm.getDescent()) / 2 + fm.getAscent());
	}

	/** An opaque picture: a background colour, one lighter shape and a word. */
	static byte[] picture(int w, int h, int bg, int shape, String text)
	{
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = paper(img);
		g.setColor(new Color(bg));
		g.fillRect(0, 0, w, h);
		g.setColor(new Color(shape));
		g.fillRoundRect(w / 8, h / 8, w * 3 / 4, h * 3 / 4, w / 6, h / 6);
		word(g, text, 0, 0, w, h, h / 5f, Color.WHITE);
		return png(img);
	}

	/** A touch button: a rounded square with its word, dark normally and yellow while pressed. */
	static byte[] button(int size, String text, boolean pressed)
	{
		BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = paper(img);
		g.setColor(pressed ? new Color(0xF0D020) : new Color(0x404040));
		g.fillRoundRect(1, 1, size - 2, size - 2, 12, 12);
		g.setColor(pressed ? Color.BLACK : new Color(0xA0A0A0));
		g.setStroke(new BasicStroke(2));
		g.drawRoundRect(1, 1, size - 3, size - 3, 12, 12);
		word(g, text, 2, 2, size - 4, size - 4, 14f, pressed ? Color.BLACK : Color.WHITE);
		return png(img);
	}

	static void pictures()
	{
		String[] buttons = {"Action", "OK", "Left", "Right", "Up", "Down", "Pause", "Up-L", "Up-R"};
		for(int i = 0; i < buttons.length; i++)
		{
			int size = (i < 2 || i == 6) ? 60 : 48;
			res[2 + 2 * i] = button(size, buttons[i], false);
			res[3 + 2 * i] = button(size, buttons[i], true);
		}
		int[] scenes = {29, 43, 44, 45, 46, 47, 48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 58, 59, 60, 61};
		for(int i = 0; i < scenes.length; i++)
		{
			res[scenes[i]] = picture(240, 160, Color.HSBtoRGB(i / 20f, 0.5f, 0.35f), Color.HSBtoRGB(i / 20f, 0.5f, 0.6f), "Scene " + scenes[i]);
		}
		res[251] = picture(480, 320, 0x102030, 0x203850, "");
		String[] items = {"Play", "Options", "Help", "High scores", "About"};
		for(int i = 0; i < 5; i++) res[252 + i] = picture(160, 120, 0x203850, Color.HSBtoRGB(i / 5f, 0.6f, 0.7f), items[i]);
		for(int i = 0; i < 3; i++)
		{
			BufferedImage img = new BufferedImage(400, 10, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = img.createGraphics();
			g.setColor(new Color(0x182838));
			g.fillRect(0, 0, 400, 10);
			g.setColor(new Color(0x8090A0));
			g.fillRect(0, 0, 2, 10);
			g.fillRect(398, 0, 2, 10);
			if(i == 0) g.fillRect(0, 0, 400, 2);
			if(i == 1) g.fillRect(0, 8, 400, 2);
			res[257 + i] = png(img);
		}
		res[260] = picture(480, 320, 0x000000, 0x304070, "Splash 1");
		res[261] = picture(480, 320, 0x000000, 0x307040, "Splash 2");
		res[262] = picture(480, 320, 0x000000, 0x704030, "Splash 3");
	}

	// ---------------------------------------------------------------- animation units

	/** One sequence of a unit: its frame count, colour, shape, word and attack box frames. */
	static class Seq
	{
		int frames;
		int colour;
		char shape;
		String word;
		/** Drawn from its top-left corner (as a UI sprite) instead of from the feet. */
		boolean ui;
		/** Frames with an attack box (box 1), as {first, last}; null for none. */
		int[] attack;
		/** How far the attack box reaches below the feet, in pixels. */
		int below;
		/** The last frame has an empty body (box 2) far aside: what breaks away. */
		boolean vanishes;

		Seq(int frames, int colour, char shape, String word, boolean ui)
		{
			this.frames = frames;
			this.colour = colour;
			this.shape = shape;
			this.word = word;
			this.ui = ui;
		}

		Seq attack(int first, int last)
		{
			attack = new int[] {first, last};
			return this;
		}

		Seq attack(int first, int last, int below)
		{
			this.below = below;
			return attack(first, last);
		}

		Seq vanish()
		{
			vanishes = true;
			return this;
		}
	}

	/**
	 * A unit whose sequences all share one size: descriptor id = [id + 82, id + 128], the data
	 * stream and a PNG strip with one module per distinct (colour, shape, word, frame) cell.
	 */
	static void unit(int id, int w, int h, Seq... seqs)
	{
		List<String> modules = new ArrayList<String>();
		List<int[]> moduleLook = new ArrayList<int[]>();
		List<String> moduleWords = new ArrayList<String>();
		List<String> frames = new ArrayList<String>();
		List<int[]> frameParts = new ArrayList<int[]>();
		List<int[]> entries = new ArrayList<int[]>();
		int[] ranges = new int[seqs.length * 2];
		for(int s = 0; s < seqs.length; s++)
		{
			Seq q = seqs[s];
			ranges[2 * s] = entries.size();
			for(int i = 0; i < q.frames; i++)
			{
				String mk = q.colour + "/" + q.shape + "/" + q.word + "/" + i;
				int module = modules.indexOf(mk);
				if(module < 0)
				{
					module = modules.size();
					modules.add(mk);
					moduleLook.add(new int[] {q.colour, q.shape, i});
					moduleWords.add(q.word);
				}
				boolean hits = q.attack != null && i >= q.attack[0] && i <= q.attack[1];
				boolean gone = q.vanishes && i == q.frames - 1;
				String fk = module + "/" + q.ui + "/" + hits + "/" + gone;
				int frame = frames.indexOf(fk);
				if(frame < 0)
				{
					frame = frames.size();
					frames.add(fk);
					frameParts.add(new int[] {module, q.ui ? 1 : 0, hits ? 1 : 0, gone ? 1 : 0});
				}
				entries.add(new int[] {frame});
			}
			ranges[2 * s + 1] = entries.size() - 1;
		}
		int partCount = 0;
		for(int[] f : frameParts) partCount += 2 + f[2];
		final int parts = partCount;
		int deepest = 0;
		for(Seq q : seqs) deepest = Math.max(deepest, q.below);
		final int below = deepest;
		res[id] = ints(id + 82, id + 128);
		res[id + 82] = bytes(out -> {
			out.writeShort(0);
			out.writeUTF("");
			out.writeByte(seqs.length);
			for(int v : ranges) out.writeShort(v);
			out.writeShort(entries.size());
			for(int[] e : entries)
			{
				out.writeShort(e[0]);
				out.writeByte(2);
				out.writeShort(0);
				out.writeShort(0);
			}
			out.writeShort(4 * parts);
			out.writeShort(frameParts.size());
			for(int[] f : frameParts)
			{
				int x = f[1] == 1 ? 0 : -w / 2;
				int y = f[1] == 1 ? 0 : -h;
				out.writeShort(2 + f[2]);
				// The picture, the body box and, in hitting frames, an attack box reaching past it.
				out.writeShort(f[0]);
				out.writeShort(x);
				out.writeShort(y);
				out.writeByte(0);
				out.writeShort(f[3] == 1 ? 2 : 0);
				out.writeShort(f[3] == 1 ? 10000 : x);
				out.writeShort(f[3] == 1 ? 0 : y);
				out.writeByte(15);
				if(f[2] == 1)
				{
					out.writeShort(1);
					out.writeShort(x - 24);
					out.writeShort(y);
					out.writeByte(15);
				}
			}
			out.writeShort(modules.size());
			out.writeByte(1);
			out.writeShort(modules.size());
			for(int m = 0; m < modules.size(); m++)
			{
				out.writeShort(m * w);
				out.writeShort(0);
				out.writeShort(w);
				out.writeShort(h);
			}
			for(int table = 0; table < 4; table++) out.writeShort(0);
			out.writeShort(3);
			out.writeShort(w);
			out.writeShort(h);
			out.writeShort(w + 48);
			out.writeShort(h + below);
			out.writeShort(0);
			out.writeShort(0);
		});
		BufferedImage img = new BufferedImage(modules.size() * w, h, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = paper(img);
		for(int m = 0; m < modules.size(); m++)
		{
			int[] look = moduleLook.get(m);
			// Frames of one sequence differ a little in shade.
			Color c = new Color(look[0]);
			float[] hsb = Color.RGBtoHSB(c.getRed(), c.getGreen(), c.getBlue(), null);
			Color shade = Color.getHSBColor(hsb[0], hsb[1], Math.max(0.15f, Math.min(1f, hsb[2] - 0.08f * (look[2] % 3))));
			shape(g, (char)look[1], m * w, 0, w, h, shade);
			String text = moduleWords.get(m);
			if(text != null)
			{
				word(g, text, m * w, 0, w, h, h * 0.45f, hsb[2] > 0.6f ? Color.BLACK : Color.WHITE);
			}
		}
		res[id + 128] = png(img);
	}

	/** One solid shape with a darker outline: B box, O oval, and triangles pointing L, R, U, D. */
	static void shape(Graphics2D g, char shape, int x, int y, int w, int h, Color c)
	{
		Polygon p = null;
		switch(shape)
		{
			case 'L': p = new Polygon(new int[] {x, x + w, x + w}, new int[] {y + h / 2, y, y + h}, 3); break;
			case 'R': p = new Polygon(new int[] {x, x + w, x}, new int[] {y, y + h / 2, y + h}, 3); break;
			case 'U': p = new Polygon(new int[] {x, x + w / 2, x + w}, new int[] {y + h, y, y + h}, 3); break;
			case 'D': p = new Polygon(new int[] {x, x + w, x + w / 2}, new int[] {y, y, y + h}, 3); break;
			default: break;
		}
		g.setColor(c);
		if(p != null) g.fillPolygon(p);
		else if(shape == 'O') g.fillOval(x, y, w, h);
		else g.fillRect(x, y, w, h);
		g.setColor(c.darker().darker());
		if(p != null) g.drawPolygon(p);
		else if(shape == 'O') g.drawOval(x, y, w - 1, h - 1);
		else g.drawRect(x, y, w - 1, h - 1);
	}

	/** The same count, colour and shape for sequences 0 to n-1. */
	static Seq[] seqs(int n, int frames, int colour, char shape, boolean ui)
	{
		Seq[] s = new Seq[n];
		for(int i = 0; i < n; i++) s[i] = new Seq(frames, colour, shape, null, ui);
		return s;
	}

	static void units()
	{
		// Soft-key arrows: left, right, down, up.
		unit(218, 16, 16, new Seq(2, 0xFFFFFF, 'L', null, true), new Seq(2, 0xFFFFFF, 'R', null, true),
				new Seq(2, 0xFFFFFF, 'D', null, true), new Seq(2, 0xFFFFFF, 'U', null, true));
		// Pickups: coin, silver, star, heart. Sequence 2 is the tally icon, drawn as a UI sprite.
		int[] pickups = {0xF0D000, 0xC0C0C8, 0xFFA000, 0xE02040};
		for(int i = 0; i < 4; i++)
		{
			unit(189 + i, 16, 16, new Seq(2, pickups[i], 'O', null, false), new Seq(3, pickups[i], 'O', null, false),
					new Seq(1, pickups[i], 'O', null, true), new Seq(1, pickups[i], 'O', null, false));
		}
		// The quick-time cursor: the key to press, the action hand and the miss mark.
		String[] cursor = {"?", "UL", "U", "UR", "L", "ACT", "R", "?", "D", "X"};
		Seq[] cursorSeqs = new Seq[10];
		for(int i = 0; i < 10; i++) cursorSeqs[i] = new Seq(2, i == 9 ? 0xFF4040 : 0xFFFFFF, 'B', cursor[i], true);
		unit(215, 24, 24, cursorSeqs);
		// Faces and portraits: three variants of each player's face.
		int[] players = {0x3060FF, 0x30C060, 0xFF8020, 0x9040E0, 0x20B0B0, 0xFF60B0};
		Seq[] faces = new Seq[18];
		for(int i = 0; i < 18; i++) faces[i] = new Seq(1, players[i / 3], 'O', String.valueOf(i / 3 + 1), true);
		unit(219, 48, 48, faces);
		unit(216, 24, 24, seqs(2, 2, 0xA0D0FF, 'O', true));
		// The switch bar: 0 and 1, and 2 and 3 shown once for a second before their base returns.
		unit(220, 96, 16, new Seq(1, 0x30E0E0, 'B', null, true), new Seq(1, 0x30E0E0, 'B', null, true),
				new Seq(10, 0x30E0E0, 'B', null, true), new Seq(10, 0x30E0E0, 'B', null, true));
		unit(221, 64, 16, seqs(3, 1, 0xFF9030, 'B', true));
		unit(213, 16, 32, new Seq(1, 0xF0F0F0, 'B', null, false), new Seq(4, 0xF0F0F0, 'B', null, false),
				new Seq(1, 0xF0F0F0, 'B', null, false), new Seq(1, 0xF0F0F0, 'B', null, false));
		// Players, variants 0-5.
		int[] counts = {2, 4, 10, 2, 2, 1, 3, 7, 2, 4, 3, 2, 2, 6, 3, 5, 3, 2};
		for(int v = 0; v < 6; v++)
		{
			Seq[] body = new Seq[18];
			for(int q = 0; q < 18; q++) body[q] = new Seq(counts[q], players[v], 'B', String.valueOf(v + 1), false);
			body[13].attack(2, 5);
			unit(183 + v, 20, 40, body);
		}
		// Enemies.
		unit(193, 28, 28, new Seq(2, 0xD02020, 'O', null, false), new Seq(4, 0xD02020, 'O', null, false),
				new Seq(4, 0xD02020, 'O', null, false), new Seq(4, 0xD02020, 'O', null, false).attack(1, 2));
		Seq[] hunter = seqs(13, 3, 0x801010, 'B', false);
		for(int q : new int[] {0, 3, 4}) hunter[q].attack(0, 2);
		unit(200, 48, 48, hunter);
		unit(201, 48, 32, new Seq(2, 0xD020C0, 'O', null, false), new Seq(10, 0xD020C0, 'O', null, false).attack(0, 9),
				new Seq(3, 0xD020C0, 'O', null, false), new Seq(3, 0xD020C0, 'O', null, false), new Seq(28, 0xD020C0, 'O', null, false));
		// The climber's attack lasts six frames: the player strikes it at frame 3 (keys of mode 6) and
		// dashes off at frame 5 (mode 5). Held at the view's middle height while it attacks, it reaches
		// down to the ground below: a player on the raised platform (mode 5) or on the ground (modes 6
		// and 9) is struck. The flyer is three tiles wide, so that its strike, pinned near the view's
		// left edge, reaches the player whom the camera keeps left of the middle.
		unit(202, 40, 60, new Seq(10, 0x805020, 'B', null, false), new Seq(6, 0x805020, 'B', null, false).attack(1, 4, 180),
				new Seq(3, 0x805020, 'B', null, false), new Seq(3, 0x805020, 'B', null, false));
		unit(203, 96, 32, new Seq(2, 0x8030D0, 'O', null, false), new Seq(6, 0x8030D0, 'O', null, false).attack(0, 5),
				new Seq(3, 0x8030D0, 'O', null, false));
		// Rocks and blocks, traps, plates, conveyors, spikes, platforms and the companion.
		int[] rocks = {194, 204, 217, 195};
		int[] greys = {0x909090, 0x707070, 0xB0B0B0, 0x505050};
		for(int i = 0; i < 4; i++)
		{
			int size = rocks[i] == 204 ? 32 : 28;
			unit(rocks[i], size, size, new Seq(1, greys[i], 'O', null, false), new Seq(2, greys[i], 'O', null, false),
					new Seq(3, greys[i], 'O', null, false), new Seq(2, greys[i], 'O', null, false));
		}
		unit(205, 32, 32, new Seq(1, 0xC0A070, 'B', null, false), new Seq(2, 0xC0A070, 'B', null, false),
				new Seq(2, 0xC0A070, 'B', null, false), new Seq(2, 0xC0A070, 'B', null, false));
		// Traps show spikes while they hurt (sequence 1), a flat box while they are off.
		unit(197, 32, 16, new Seq(1, 0xFF7010, 'B', null, false), new Seq(4, 0xFF7010, 'U', null, false),
				new Seq(1, 0xFF7010, 'B', null, false), new Seq(1, 0xFF7010, 'B', null, false));
		int[] traps = {198, 199};
		int[] trapColours = {0xFFB020, 0x8090A8};
		for(int i = 0; i < 2; i++)
		{
			Seq[] trap = seqs(4, 3, trapColours[i], 'B', false);
			trap[1].shape = 'U';
			unit(traps[i], 32, 16, trap);
		}
		int[] plates = {196, 211, 212, 206};
		int[] plateColours = {0x808080, 0xC09020, 0xD0B080, 0x30A040};
		for(int i = 0; i < 4; i++)
		{
			unit(plates[i], 32, 16, new Seq(1, plateColours[i], 'B', null, false), new Seq(3, plateColours[i], 'B', null, false).attack(0, 2),
					new Seq(1, plateColours[i], 'B', null, false), new Seq(1, plateColours[i], 'B', null, false));
		}
		unit(208, 64, 16, new Seq(1, 0x6080A0, 'B', null, false), new Seq(2, 0x6080A0, 'B', ">>", false),
				new Seq(1, 0x6080A0, 'B', null, false), new Seq(1, 0x6080A0, 'B', null, false));
		unit(207, 32, 16, new Seq(1, 0xC02020, 'B', null, false), new Seq(2, 0xC02020, 'U', null, false),
				new Seq(1, 0xC02020, 'B', null, false), new Seq(1, 0xC02020, 'B', null, false));
		// A plain walkway breaks away under a landing flyer (sequence 2).
		Seq[] walkway = seqs(4, 3, 0x808020, 'B', false);
		walkway[2].vanish();
		unit(210, 64, 32, walkway);
		unit(209, 64, 32, seqs(4, 3, 0xC0B070, 'B', false));
		unit(214, 12, 12, seqs(4, 2, 0xFFFF40, 'O', false));
		for(int i = 0; i < 6; i++) unit(222 + i, 120, 120, new Seq(4, Color.HSBtoRGB(i / 6f, 0.7f, 0.8f), 'O', "Intro " + (i + 1), true));
		unit(228, 120, 120, new Seq(6, 0xE0B030, 'O', "The end", true));
	}

	// ---------------------------------------------------------------- tiles and backgrounds

	/** Tile kinds 1-12 of a sheet: ground, ledge corners, ladder, ladder top, stop-climb, hazard, step, slopes, bar, decor. */
	static void tiles()
	{
		float[] hues = {0.25f, 0.6f, 0.12f};
		for(int sheet = 0; sheet < 3; sheet++)
		{
			float hue = hues[sheet];
			BufferedImage img = new BufferedImage(128, 96, BufferedImage.TYPE_INT_ARGB);
			Graphics2D g = paper(img);
			Color ground = Color.getHSBColor(hue, 0.5f, 0.3f);
			Color rung = new Color(0x40C040);
			for(int t = 1; t <= 12; t++)
			{
				int x = (t - 1) % 4 * 32;
				int y = (t - 1) / 4 * 32;
				switch(t)
				{
					case 1: case 8:
						shape(g, 'B', x, y, 32, 32, t == 1 ? ground : ground.brighter());
						break;
					case 2: case 3:
						shape(g, 'B', x, y, 32, 32, ground);
						g.setColor(Color.WHITE);
						g.fillRect(t == 2 ? x : x + 24, y, 8, 4);
						break;
					case 4: case 5: case 6:
						g.setColor(t == 6 ? new Color(0xE0E040) : rung);
						g.fillRect(x + 6, y, 4, 32);
						g.fillRect(x + 22, y, 4, 32);
						for(int r = 4; r < 32; r += 8) g.fillRect(x + 6, y + r, 20, 3);
						if(t == 5) g.fillRect(x, y, 32, 4);
						break;
					case 7:
						g.setColor(new Color(0xFF2020));
						g.fillPolygon(new int[] {x, x + 8, x + 16, x + 24, x + 32, x + 32, x}, new int[] {y + 32, y + 8, y + 32, y + 8, y + 32, y + 32, y + 32}, 7);
						break;
					case 9: case 10:
						g.setColor(ground);
						g.fillPolygon(t == 9 ? new int[] {x, x + 32, x + 32} : new int[] {x, x + 32, x}, new int[] {y + 32, y, y + 32}, 3);
						break;
					case 11:
						g.setColor(new Color(0xE0E040));
						g.fillRect(x, y + 4, 32, 4);
						break;
					default:
						g.setColor(Color.getHSBColor(hue, 0.3f, 0.5f));
						g.fillOval(x + 8, y + 16, 16, 16);
						break;
				}
			}
			res[88 + sheet] = png(img);
		}
		// Backgrounds, two for the first two sheets and one for the third: low-contrast 32-pixel cells.
		int[] backs = {0x304838, 0x283C30, 0x404858, 0x384050, 0x807850};
		for(int i = 0; i < 5; i++)
		{
			BufferedImage img = new BufferedImage(320, 320, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = img.createGraphics();
			Color c = new Color(backs[i]);
			for(int cell = 0; cell < 100; cell++)
			{
				g.setColor((cell + cell / 10) % 2 == 0 ? c : new Color(c.getRed() + 12, c.getGreen() + 12, c.getBlue() + 12));
				g.fillRect(cell % 10 * 32, cell / 10 * 32, 32, 32);
			}
			res[74 + i] = png(img);
		}
		BufferedImage coin = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
		shape(paper(coin), 'O', 0, 0, 16, 16, new Color(0xF0D000));
		res[82] = png(coin);
	}

	// ---------------------------------------------------------------- levels

	/** Marker bit of tile kinds 1-12 (-1: none). */
	static final int[] TILE_BITS = {-1, 1, 4, 5, 2, 8, 9, 3, 10, 6, 7, 11, -1};

	/**
	 * A level: 12 rows, ground on rows 10-11, walls at both ends, objects and triggers as records.
	 * A taller level has more rows above row 0, given as negative rows.
	 */
	static class Level
	{
		final int w, h, above;
		final byte[] base;
		final List<int[]> decor = new ArrayList<int[]>();
		final List<int[]> objects = new ArrayList<int[]>();
		final List<int[]> triggers = new ArrayList<int[]>();

		Level(int w)
		{
			this(w, 0);
		}

		Level(int w, int above)
		{
			this.w = w;
			this.above = above;
			h = 12 + above;
			base = new byte[w * h];
			for(int c = 0; c < w; c++) tile(10, c, 1).tile(11, c, 1);
			for(int r = -above; r < 12; r++) tile(r, 0, 1).tile(r, w - 1, 1);
		}

		Level tile(int row, int col, int kind)
		{
			base[(row + above) * w + col] = (byte)kind;
			return this;
		}

		Level tiles(int row, int from, int to, int kind)
		{
			for(int c = from; c <= to; c++) tile(row, c, kind);
			return this;
		}

		/** A hole through the ground, open to the bottom or with a hazard in it. */
		Level pit(int from, int to, boolean hazard)
		{
			tiles(10, from, to, 0);
			return tiles(11, from, to, hazard ? 7 : 0);
		}

		/** A ladder up to the row above top, where a ladder top stands. */
		Level ladder(int col, int top, int bottom)
		{
			for(int r = top; r <= bottom; r++) tile(r, col, 4);
			return tile(top - 1, col, 5);
		}

		/** A non-trigger record: a spawn (64) or an object. */
		Level obj(int type, int row, int col, int a, int b, int c)
		{
			objects.add(new int[] {row + above, col, type, a, b, c});
			return this;
		}

		Level at(int type, int col, int a, int b, int c)
		{
			return obj(type, 9, col, a, b, c);
		}

		Level player(int variant, int col, int moveMode, boolean first)
		{
			return at(64, col, variant, moveMode, first ? 1 : 0);
		}

		Level trig(int type, int row, int col, int a, int b, int c)
		{
			triggers.add(new int[] {row + above, col, type, a, b, c});
			return this;
		}

		Level on(int type, int col, int a, int b, int c)
		{
			return trig(type, 9, col, a, b, c);
		}

		byte[] bytes()
		{
			return ResourceMaker.bytes(out -> {
				out.writeShort(w);
				out.writeShort(h);
				out.write(base);
				out.writeShort(decor.size());
				for(int[] d : decor)
				{
					out.writeShort(d[0]);
					out.writeShort(d[1]);
					out.writeByte(d[2]);
				}
				int markers = 0;
				for(byte t : base) if(TILE_BITS[t] >= 0) markers++;
				out.writeShort(markers);
				for(int i = 0; i < base.length; i++)
				{
					if(TILE_BITS[base[i]] < 0) continue;
					out.writeShort(i / w);
					out.writeShort(i % w);
					out.writeByte(TILE_BITS[base[i]]);
				}
				out.writeByte(objects.size());
				out.writeByte(triggers.size());
				for(List<int[]> records : List.of(objects, triggers))
				{
					for(int[] r : records) for(int v : r) out.writeShort(v);
				}
			});
		}
	}

	static void levels()
	{
		Level[] m = new Level[12];
		// 1: walking, a pickup row, a step, a patroller, traps, a pit, a ladder and a slope.
		m[0] = new Level(40).player(0, 2, 0, true)
				.at(66, 20, 0, 0, 0).at(69, 5, 0, 0, 0).at(69, 6, 0, 0, 0).at(69, 7, 0, 0, 0).at(69, 12, 1, 0, 0).at(69, 25, 2, 0, 0)
				.obj(69, 5, 32, 3, 0, 0).at(65, 14, 2, 2, 0).at(70, 18, 0, 0, 0).at(73, 24, 0, 0, 0)
				.on(30, 3, 1, 0, 0).on(17, 4, 0, 0, 0).on(17, 19, 1, 0, 0).on(24, 37, 0, 0, 0)
				.tile(9, 8, 8).pit(27, 28, true).ladder(30, 7, 9).tiles(6, 31, 33, 1).tile(9, 34, 9).tile(9, 35, 1).tile(9, 36, 10);
		// 2: two friends, a hanging rock, a block, the small hunter and action prompts; the trap, on until
		// its prompt switches it off, before the hunter, whose defeat ends the level. A hunter drops in
		// 37 columns right of the view: the map runs on past the level's end, as near the map's end wall
		// it would land on the wall and walk in the air.
		m[1] = new Level(60).player(0, 2, 0, true).player(5, 4, 0, false)
				.at(66, 22, 0, 0, 0).at(69, 6, 0, 0, 0).at(69, 7, 0, 0, 0).at(69, 26, 4, 0, 0).at(68, 12, 0, 0, 0).obj(67, 6, 20, 0, 3, 1)
				.at(65, 30, 2, 2, 0).at(73, 23, 1, 0, 2).at(73, 36, 0, 0, 0)
				.on(35, 6, 0, 0, 0).on(22, 17, 1, 0, 0).on(22, 21, 2, 0, 0).on(23, 25, 72, 5, 0).on(24, 41, 0, 0, 0)
				.tile(9, 10, 1).tile(9, 11, 1).tile(8, 10, 2).tile(8, 11, 3);
		// 3: the companion thrower and a rope over a pit.
		m[2] = new Level(40).player(2, 2, 0, true).player(5, 4, 0, false)
				.at(66, 16, 0, 0, 0).at(69, 10, 4, 0, 0).at(69, 20, 0, 0, 0).at(69, 21, 0, 0, 0).at(65, 24, 2, 2, 0).at(68, 28, 0, 0, 0)
				.at(70, 32, 0, 0, 0).at(73, 35, 0, 0, 0)
				.on(17, 5, 5, 0, 0).on(20, 9, 6, 12, 0).trig(18, 7, 18, 0, 1, 0).on(24, 37, 0, 0, 0)
				.pit(12, 13, false);
		// 4: conveyors, spikes and a quick-time event on a side ledge, reached by a jump from two steps.
		m[3] = new Level(44).player(2, 2, 0, true).player(5, 4, 0, false)
				.at(66, 22, 0, 0, 0).at(69, 6, 0, 0, 0).at(69, 7, 0, 0, 0).at(69, 24, 4, 0, 0).at(75, 10, 0, 0, 0).at(65, 13, 1, 1, 0)
				.at(75, 16, 2, 0, 3).at(76, 20, 0, 0, 0).at(76, 27, 1, 0, 4).at(73, 30, 0, 0, 0).at(70, 33, 0, 0, 0).obj(67, 4, 36, 0, 2, 5)
				.on(35, 5, 0, 0, 0).on(22, 14, 3, 0, 0).on(22, 25, 4, 0, 0).trig(19, 6, 35, 7, 5, 0).on(24, 41, 0, 0, 0)
				.tiles(7, 34, 36, 1).tile(9, 31, 8).tile(9, 32, 1).tile(8, 32, 8);
		// 5: three friends (one inactive), the big hunter, an overhead bar, and a conveyor pushing
		// left in a dip (on level ground it would let nobody past: it blocks and pushes back). The
		// map runs on past the level's end for the hunter, as in level 2. The trap and its prompt come
		// before the hunter.
		m[4] = new Level(60).player(0, 2, 0, true).player(2, 3, 0, false).player(3, 4, 3, false)
				.at(66, 15, 0, 0, 0).obj(75, 10, 8, 1, 0, 0).at(76, 12, 0, 0, 0).at(69, 18, 4, 0, 0).at(69, 25, 1, 0, 0).at(65, 20, 2, 2, 0)
				.at(73, 17, 1, 0, 7).at(70, 32, 0, 0, 0)
				.on(26, 6, 5, 30, 0).on(22, 15, 7, 0, 0).on(23, 24, 77, 6, 0).on(24, 41, 0, 0, 0)
				.tiles(6, 33, 36, 11).pit(34, 35, false).tiles(10, 8, 9, 0);
		// 6: the flyer and a climbable wall.
		m[5] = new Level(40).player(3, 2, 0, true)
				.obj(82, 5, 2, 0, 0, 1).at(66, 20, 0, 0, 0).at(69, 8, 0, 0, 0).at(69, 9, 0, 0, 0).at(69, 30, 2, 0, 0)
				.on(32, 10, 1, 1, 0).on(19, 14, 8, 1, 0).on(25, 18, 6, 0, 0).on(32, 28, 0, 1, 0).on(24, 37, 0, 0, 0)
				.ladder(24, 6, 9).tile(5, 24, 6);
		// 7: a lever, a ladder to a platform, a wall and ledge corners; off the route, ladders up to
		// platforms against the map's end walls: a fall of 10 rows from the right one shakes the
		// screen, one of 16 rows from the left one kills.
		m[6] = new Level(40, 10).player(1, 2, 0, true)
				.at(66, 18, 0, 0, 0).at(65, 10, 2, 2, 0).at(65, 26, 2, 2, 0).at(69, 14, 4, 0, 0).at(69, 30, 0, 0, 0).at(73, 22, 0, 0, 0)
				.on(31, 6, 0, 0, 0).on(17, 12, 3, 0, 0).on(28, 20, 15, 0, 0).on(24, 37, 0, 0, 0)
				.ladder(15, 7, 9).tiles(6, 16, 19, 1).tile(9, 32, 1).tile(9, 33, 1).tile(8, 32, 2).tile(8, 33, 3)
				.ladder(3, -5, 9).tile(-6, 2, 1).ladder(35, 1, 9).tiles(0, 36, 37, 1);
		// 8: the climber and, on a side ledge reached by a jump from two steps, a plate with a quick-time
		// event. The climber's keys: mode 5 while it chases, on a raised platform at its height, where
		// a coin lures a jump into the prompt (a player standing in it would be asked again at once);
		// mode 6 past the ledge (it passes and the player runs on by itself, far enough for the
		// climber to come back from the right); and mode 9, whose success ends the level. The runner
		// climbs two steps onto a raised floor and meets the mode-9 keys in the air as it drops off its
		// end: a player struck down there lies below them, and they are asked again when it runs on
		// from the checkpoint past mode 6.
		m[7] = new Level(75).player(4, 2, 0, true)
				.obj(79, 5, 2, 0, 0, 2).at(66, 20, 0, 0, 0).at(69, 12, 4, 0, 0).at(69, 24, 0, 0, 0).at(69, 25, 0, 0, 0).obj(74, 6, 36, 1, 1, 3)
				.obj(69, 2, 16, 0, 0, 0).at(66, 44, 0, 0, 0)
				.on(32, 8, 1, 2, 0).trig(19, 2, 16, 5, 2, 0).on(32, 30, 0, 2, 0).on(17, 34, 6, 0, 0).on(19, 40, 6, 2, 0).trig(19, 7, 68, 9, 2, 0)
				.on(24, 72, 0, 0, 0).ladder(13, 6, 9).tiles(5, 14, 19, 1)
				.tiles(7, 35, 37, 1).tile(9, 32, 8).tile(9, 33, 1).tile(8, 33, 8)
				.tile(9, 50, 8).tiles(9, 51, 66, 1).tile(8, 51, 8).tiles(8, 52, 66, 1);
		// 9: the running land: automatic jumps, a glide and scripted actions.
		m[8] = new Level(48).player(4, 2, 1, true)
				.at(66, 20, 0, 0, 0).at(69, 10, 0, 0, 0).at(69, 11, 0, 0, 0).at(69, 33, 4, 0, 0).at(73, 26, 0, 0, 0).at(74, 42, 0, 0, 3)
				.at(65, 44, 1, 1, 0)
				.on(19, 8, 4, 0, 0).on(29, 17, 0, 0, 0).on(29, 29, 0, 0, 0).on(19, 34, 4, 0, 0).on(27, 38, 0, 0, 0).on(27, 40, 2, 9, 0).on(24, 45, 0, 0, 0)
				.pit(18, 18, false).pit(30, 30, false);
		// 10: parked rocks, the swooper and rocks on ropes. The swooper stands on walkways only: one
		// fills a hole in the floor under it, over spikes. Rock 9, dropped from the prompt at 33,
		// breaks the walkway (and falls on for good with the camera on it); the swooper falls onto
		// the spikes, which ends the level.
		m[9] = new Level(48).player(3, 2, 0, true).player(5, 4, 0, false)
				.at(75, 12, 0, 0, 0).at(69, 16, 4, 0, 0).at(73, 18, 0, 0, 0).at(65, 20, 2, 2, 0).at(66, 22, 0, 0, 0).obj(68, 5, 26, 0, 0, 0)
				.at(81, 30, 0, 0, 0).obj(76, 11, 30, 0, 0, 0).obj(67, 4, 35, 1, 2, 8).obj(67, 3, 30, 3, 3, 9)
				.on(35, 6, 0, 0, 0).on(34, 15, 0, 0, 0).on(22, 33, 9, 0, 0).on(22, 35, 8, 0, 0).on(24, 45, 0, 0, 0)
				.ladder(23, 7, 9).tiles(6, 24, 29, 1).obj(78, 10, 30, 0, 1, 0).pit(30, 30, false);
		for(int i = 0; i < 5; i++) m[9].obj(67, 2, 10 + i, 2, 0, 10 + i);
		// 11: push the block into the dip with the goal plate. A prompt by the start switches on the
		// trap behind the player.
		m[10] = new Level(44).player(1, 2, 0, true)
				.at(69, 5, 0, 0, 0).at(69, 6, 0, 0, 0).at(69, 24, 4, 0, 0).at(68, 10, 1, 0, 0).obj(74, 10, 16, 0, 3, 4).at(66, 18, 0, 0, 0)
				.at(70, 1, 2, 0, 2).at(65, 26, 2, 2, 0).at(74, 30, 0, 0, 3).obj(67, 6, 34, 0, 2, 1).at(73, 36, 0, 0, 0)
				.on(22, 4, 2, 0, 0).on(17, 7, 2, 0, 0).on(31, 8, 0, 0, 0).on(22, 32, 1, 0, 0).on(24, 41, 0, 0, 0)
				.tile(10, 16, 0).tile(10, 17, 0);
		// 12: the flyer falls through the walkway. It flies with its feet on the floor's top, so the
		// walkway bridges a pit flush with the floor, where the flyer is when it falls.
		m[11] = new Level(44).player(5, 2, 0, true)
				.obj(82, 5, 2, 0, 0, 1).at(69, 12, 4, 0, 0).at(69, 20, 0, 0, 0).at(66, 16, 0, 0, 0)
				.obj(78, 10, 20, 0, 0, 0).obj(78, 10, 22, 0, 0, 0).obj(78, 10, 24, 0, 1, 0)
				.on(32, 8, 1, 1, 0).on(33, 28, 0, 1, 0).on(24, 41, 0, 0, 0).pit(20, 24, false);
		for(int i = 0; i < 12; i++) levels[i] = m[i].bytes();
	}

	// ---------------------------------------------------------------- sound

	/** A 1.5 s sine tone: 8 kHz, 8-bit mono WAV. */
	static byte[] tone(int hz)
	{
		int n = 12000;
		return bytes(out -> {
			out.writeBytes("RIFF");
			out.writeInt(Integer.reverseBytes(36 + n));
			out.writeBytes("WAVEfmt ");
			out.writeInt(Integer.reverseBytes(16));
			out.writeShort(Short.reverseBytes((short)1));
			out.writeShort(Short.reverseBytes((short)1));
			out.writeInt(Integer.reverseBytes(8000));
			out.writeInt(Integer.reverseBytes(8000));
			out.writeShort(Short.reverseBytes((short)1));
			out.writeShort(Short.reverseBytes((short)8));
			out.writeBytes("data");
			out.writeInt(Integer.reverseBytes(n));
			for(int i = 0; i < n; i++) out.writeByte(128 + (int)(60 * Math.sin(2 * Math.PI * hz * i / 8000)));
		});
	}
}
