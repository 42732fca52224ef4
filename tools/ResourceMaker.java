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
				String fk = module + "/" + q.ui + "/" + hits;
				int frame = frames.indexOf(fk);
				if(frame < 0)
				{
					frame = frames.size();
					frames.add(fk);
					frameParts.add(new int[] {module, q.ui ? 1 : 0, hits ? 1 : 0});
				}
				entries.add(new int[] {frame});
			}
			ranges[2 * s + 1] = entries.size() - 1;
		}
		int partCount = 0;
		for(int[] f : frameParts) partCount += 2 + f[2];
		final int parts = partCount;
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
				// The picture, the body box and, in hitting frames, the attack box ahead of it.
				out.writeShort(f[0]);
				out.writeShort(x);
				out.writeShort(y);
				out.writeByte(0);
				out.writeShort(0);
				out.writeShort(x);
				out.writeShort(y);
				out.writeByte(15);
				if(f[2] == 1)
				{
					out.writeShort(1);
					out.writeShort(x + w);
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
			out.writeShort(2);
			out.writeShort(w);
			out.writeShort(h);
			out.writeShort(w / 2 + 8);
			out.writeShort(h);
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
		unit(220, 96, 16, seqs(4, 1, 0x30E0E0, 'B', true));
		unit(221, 64, 16, seqs(3, 1, 0xFF9030, 'B', true));
		unit(213, 16, 32, new Seq(1, 0xF0F0F0, 'B', null, false), new Seq(4, 0xF0F0F0, 'B', null, false),
				new Seq(1, 0xF0F0F0, 'B', null, false), new Seq(1, 0xF0F0F0, 'B', null, false));
		for(int i = 0; i < 6; i++) unit(222 + i, 120, 120, new Seq(4, Color.HSBtoRGB(i / 6f, 0.7f, 0.8f), 'O', "Intro " + (i + 1), true));
		unit(228, 120, 120, new Seq(6, 0xE0B030, 'O', "The end", true));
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
