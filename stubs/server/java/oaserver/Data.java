// Replacement of the app's OA server, for tests and local runs: the data it holds in memory, loaded
// from stubs/server/seed.txt. Tests read the public fields to see what the server was sent.
package oaserver;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import javax.imageio.ImageIO;

public class Data {
	public static final String PIC = "http://rest.oa-app.example/pic/";

	public static class User {
		public int id, dept, admin, oneLogin, sex;
		public String account, pwd, name, mobile, position, pic, rand;
		/** The last code sent by SMS (getpwd/sendcode), its number and the token handed to the app. */
		public String smsNum, smsCode, smsToken;
		public boolean smsChecked;
	}

	public static class Notice {
		public int id, poster;
		public long time, last;
		public String title, content, depts, staff;
		public final Set<Integer> readers = new HashSet<>();
	}

	public static class Task {
		public int id, from, to, end, lock;
		public long time, last, deadline;
		public String title, content, remark = "";
		public final Set<Integer> readers = new HashSet<>();
	}

	public static class Diary {
		public int id, from, type;
		public long time, last;
		public String title, date, content, address = "", lat = "0", lng = "0";
		public final List<Integer> to = new ArrayList<>();
		public final Map<String, String> tags = new LinkedHashMap<>();
		public final List<String> pics = new ArrayList<>();
		/** name, text, epoch seconds */
		public final List<String[]> replies = new ArrayList<>();
		public final Set<Integer> readers = new HashSet<>();
	}

	public static class Sign {
		public int id, user;
		public long time;
		public String title, lat, lng, address, content;
	}

	public static class Photo {
		public int id, album;
		public String title, content, url;
	}

	public static class Album {
		public int id;
		public String title, content;
		public final List<Photo> photos = new ArrayList<>();
	}

	public static class Field {
		public int id, need, checked;
		public String name, header, box, unit;
		public List<String> choices;
	}

	public static class Form {
		public int type, checked, reply, map, line, image, order;
		public String title, pic;
		public final List<Field> fields = new ArrayList<>();
	}

	public static final Map<String, String> set = new HashMap<>();
	public static final Map<Integer, String> depts = new LinkedHashMap<>();
	public static final List<User> users = new ArrayList<>();
	public static final List<Form> forms = new ArrayList<>();
	public static final List<Notice> notices = new ArrayList<>();
	public static final List<Task> tasks = new ArrayList<>();
	public static final List<Diary> diaries = new ArrayList<>();
	public static final List<Sign> signs = new ArrayList<>();
	public static final List<Album> albums = new ArrayList<>();
	/** Feedback kept by question/post: user_id, title, content, beizhu. */
	public static final List<Map<String, String>> feedback = new ArrayList<>();
	/** Images and uploads served under /pic/, by name. */
	static final Map<String, byte[]> files = new HashMap<>();
	static final byte[] apk = new byte[64 * 1024];
	static int seq = 1000;

	static {
		byte[] head = "PK\3\4".getBytes(StandardCharsets.ISO_8859_1);
		for (int i = 0; i < apk.length; i++) apk[i] = i < head.length ? head[i] : (byte) i;
	}

	static long now() {
		return Instant.now().getEpochSecond();
	}

	public static User user(String account) {
		for (User u : users) if (u.account.equals(account)) return u;
		return null;
	}

	public static User byMobile(String mobile) {
		for (User u : users) if (u.mobile.equals(mobile)) return u;
		return null;
	}

	static User user(int id) {
		for (User u : users) if (u.id == id) return u;
		return null;
	}

	static Form form(int type) {
		for (Form f : forms) if (f.type == type) return f;
		return null;
	}

	/** An image by name; a longer name (the thumbnail suffix appended) gives the image it starts with. */
	static byte[] file(String name) {
		String best = null;
		for (String k : files.keySet()) if (name.startsWith(k) && (best == null || k.length() > best.length())) best = k;
		return best == null ? null : files.get(best);
	}

	static String png(String name, String colour) {
		BufferedImage img = new BufferedImage(160, 160, BufferedImage.TYPE_INT_RGB);
		java.awt.Graphics g = img.getGraphics();
		g.setColor(new Color(Integer.parseInt(colour, 16)));
		g.fillRect(0, 0, 160, 160);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			ImageIO.write(img, "png", out);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		files.put(name, out.toByteArray());
		return PIC + name;
	}

	static void reset() {
		for (List<?> l : Arrays.asList(users, forms, notices, tasks, diaries, signs, albums, feedback)) l.clear();
		set.clear();
		depts.clear();
		files.clear();
		seq = 1000;
		long now = now();
		try {
			for (String line : Files.readAllLines(seedFile().toPath(), StandardCharsets.UTF_8)) {
				if (line.isBlank() || line.startsWith("#")) continue;
				String[] f = line.split("\\|", -1);
				switch (f[0]) {
				case "set" -> set.put(f[1], f[2]);
				case "dept" -> depts.put(Integer.valueOf(f[1]), f[2]);
				case "staff" -> {
					User u = new User();
					u.id = i(f[1]); u.account = f[2]; u.pwd = f[3]; u.name = f[4]; u.dept = i(f[5]);
					u.admin = i(f[6]); u.oneLogin = i(f[7]); u.sex = i(f[8]); u.mobile = f[9]; u.position = f[10];
					u.pic = png("u" + u.id + ".png", f[11]);
					users.add(u);
				}
				case "form" -> {
					Form m = new Form();
					m.type = i(f[1]); m.title = f[2]; m.checked = i(f[3]); m.reply = i(f[4]); m.map = i(f[5]);
					m.line = i(f[6]); m.image = i(f[7]); m.pic = f[8]; m.order = i(f[9]);
					forms.add(m);
				}
				case "field" -> {
					Field d = new Field();
					d.id = i(f[2]); d.name = f[3]; d.header = f[4]; d.box = f[5]; d.unit = f[6];
					d.need = i(f[7]); d.checked = i(f[8]);
					d.choices = f[9].isEmpty() ? List.of() : Arrays.asList(f[9].split(","));
					form(i(f[1])).fields.add(d);
				}
				case "notice" -> {
					Notice n = new Notice();
					n.id = i(f[1]); n.poster = i(f[2]); n.time = n.last = now - 3600L * i(f[3]);
					n.depts = f[4]; n.staff = f[5]; n.title = f[6]; n.content = f[7];
					notices.add(n);
				}
				case "task" -> {
					Task t = new Task();
					t.id = i(f[1]); t.from = i(f[2]); t.to = i(f[3]); t.time = t.last = now - 3600L * i(f[4]);
					t.deadline = now + 3600L * i(f[5]); t.end = i(f[6]); t.title = f[7]; t.content = f[8]; t.remark = f[9];
					tasks.add(t);
				}
				case "diary" -> {
					Diary d = new Diary();
					d.id = i(f[1]); d.from = i(f[2]); d.type = i(f[4]); d.time = now - 3600L * i(f[5]); d.address = f[6];
					for (String s : f[3].split(",")) d.to.add(Integer.valueOf(s));
					for (String s : f[7].split(";")) {
						String v = s.substring(s.indexOf('=') + 1);
						d.tags.put(s.substring(0, s.indexOf('=')), v.startsWith("@") ? String.valueOf(now - 3600L * i(v.substring(1))) : v);
					}
					for (String s : f[9].split(",")) if (!s.isEmpty()) d.pics.add(PIC + s);
					long t = d.time;
					for (String s : f[8].isEmpty() ? new String[0] : f[8].split(";")) {
						String[] r = s.split(":", 2);
						d.replies.add(new String[] {r[0], r[1], String.valueOf(t += 3600)});
					}
					d.last = t;
					d.date = String.valueOf(d.time * 1000);
					Api.describe(d);
					diaries.add(d);
				}
				case "sign" -> {
					Sign s = new Sign();
					s.id = i(f[1]); s.user = i(f[2]); s.time = now - 3600L * i(f[3]); s.lat = f[4]; s.lng = f[5];
					s.address = f[6]; s.content = f[7];
					s.title = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(s.time * 1000));
					signs.add(s);
				}
				case "album" -> {
					Album a = new Album();
					a.id = i(f[1]); a.title = f[2]; a.content = f[3];
					albums.add(a);
				}
				case "photo" -> {
					Photo p = new Photo();
					p.id = i(f[1]); p.album = i(f[2]); p.title = f[3]; p.content = f[4];
					p.url = png("p" + p.id + ".png", f[5]);
					for (Album a : albums) if (a.id == p.album) a.photos.add(p);
				}
				default -> throw new IllegalArgumentException("seed: " + line);
				}
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		set.put("logo", png("logo.png", set.get("logo")));
	}

	private static int i(String s) {
		return Integer.parseInt(s.trim());
	}

	/** stubs/server/seed.txt from the working directory, else from a folder above the compiled classes. */
	private static File seedFile() {
		File f = new File("stubs/server/seed.txt");
		try {
			File dir = new File(Data.class.getProtectionDomain().getCodeSource().getLocation().toURI());
			for (; !f.isFile() && dir != null; dir = dir.getParentFile()) f = new File(dir, "stubs/server/seed.txt");
		} catch (Exception e) {
			// no code source (sandboxed class loader): the working directory is all there is
		}
		return f.isFile() ? f : new File("stubs/server/seed.txt");
	}
}
