// Replacement of the app's OA server, for tests and local runs: the endpoints (mod/fun), answering
// from what Data holds and what the request sends.
package oaserver;

import static oaserver.Data.*;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.ToIntFunction;
import java.util.stream.Collectors;
import java.util.stream.Stream;

class Api {

	static Map<String, Object> m(Object... kv) {
		Map<String, Object> map = new LinkedHashMap<>();
		for (int i = 0; i < kv.length; i += 2) map.put((String) kv[i], kv[i + 1]);
		return map;
	}

	private static Map<String, Object> code(String code, String msg) {
		return m("code", code, "msg", msg);
	}

	private static Map<String, Object> ok(String code) {
		return m("code", code);
	}

	/** check.php: the newest version against the client's. */
	static Object check(Map<String, String> q) {
		String newest = set.get("newversion");
		boolean newer = compare(newest, q.getOrDefault("versions", "")) > 0;
		return m("code", newer ? "50501" : "50200", "versions", newest, "content", set.get("newcontent"), "newsurl", apkUrl());
	}

	private static String apkUrl() {
		return "http://oa-update.example/mobilesoft/oa-" + set.get("newversion") + ".apk";
	}

	private static int compare(String a, String b) {
		String[] x = a.split("\\."), y = b.split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			int c = Integer.compare(i < x.length ? num(x[i]) : 0, i < y.length ? num(y[i]) : 0);
			if (c != 0) return c;
		}
		return 0;
	}

	private static int num(String s) {
		try {
			return Integer.parseInt(s.trim());
		} catch (RuntimeException e) {
			return 0;
		}
	}

	private static int num(Map<String, String> q, String key) {
		return num(q.getOrDefault(key, ""));
	}

	private static String str(Map<String, String> q, String key) {
		return q.getOrDefault(key, "").trim();
	}

	private static int ver(String key) {
		return num(set.get(key));
	}

	private static String token() {
		return UUID.randomUUID().toString().replace("-", "").substring(0, 16);
	}

	static Object call(Map<String, String> q, Map<String, byte[]> parts) {
		String mod = str(q, "mod"), fun = str(q, "fun"), v = str(q, "versions");
		if (!v.isEmpty() && compare(v, set.get("minversion")) < 0) {
			return m("code", "50501", "msg", "客户端版本过低，请升级", "newsurl", apkUrl());
		}
		if (mod.equals("login")) return login(q);
		if (mod.equals("getpwd") && fun.equals("sendcode")) return sendCode(q);
		User u = user(num(q, "user_id"));
		if (u == null || u.rand == null || !u.rand.equals(q.get("rand_code"))) return code(denied(mod, fun), "用户校验错误");
		switch (mod + "/" + fun) {
		case "loginout/":
			u.rand = null;
			return ok("50200");
		case "question/post":
			if (str(q, "question_value[content]").isEmpty()) return code("12403", "反馈内容不能为空");
			feedback.add(Map.of("user_id", String.valueOf(u.id), "title", str(q, "question_value[title]"),
					"content", str(q, "question_value[content]"), "beizhu", str(q, "question_value[beizhu]")));
			return ok("12200");
		case "user/safe":
			if (!u.pwd.equals(q.get("old_pwd"))) return code("50500", "旧密码错误");
			if (str(q, "new_pwd").isEmpty()) return code("50400", "新密码不能为空");
			u.pwd = str(q, "new_pwd");
			u.oneLogin = 1;
			return m("code", "50200", "rand_code", u.rand, "user_info", m("pwd", u.pwd));
		case "user/uploaduserpic":
			if (str(q, "userpic").isEmpty()) return code("50400", "没有头像地址");
			u.pic = str(q, "userpic");
			set.put("userversion", String.valueOf(ver("userversion") + 1));
			return ok("50200");
		case "user/gethome":
			return home(u);
		case "form/get":
			return forms();
		case "commemer/getlist":
			return m("code", "110200", "userversion", ver("userversion"), "list_info",
					keyed(page(users.stream(), x -> x.id, q), x -> x.id, Api::staff));
		case "getpwd/getcode":
			if (u.smsCode == null || !u.smsNum.equals(q.get("codenum")) || !u.smsCode.equals(str(q, "mobilecode"))) return code("70403", "验证码错误");
			u.smsChecked = true;
			return ok("70200");
		case "getpwd/setpwd":
			if (!u.smsChecked || !u.smsNum.equals(q.get("codenum")) || !u.smsToken.equals(q.get("mobilecode"))) return code("70403", "验证码错误");
			if (str(q, "new_pwd").isEmpty()) return code("70400", "新密码不能为空");
			u.pwd = str(q, "new_pwd");
			u.smsCode = u.smsNum = u.smsToken = null;
			u.smsChecked = false;
			return ok("70200");
		case "myphoto/post":
			return upload(q, parts);
		case "notice/get_list":
			return m("code", "60200", "list_info", keyed(page(notices.stream().filter(n -> sees(u, n)), n -> n.id, q), n -> n.id,
					n -> m("id", n.id, "title", n.title, "posttime", n.time, "lastdotime", n.last, "is_read", read(u, n) ? 1 : 0)));
		case "notice/get":
			return notice(u, num(q, "id"));
		case "notice/addpost":
			return addNotice(u, q);
		case "task/get_list":
			return m("code", "80200", "list_info", keyed(page(tasks.stream().filter(t -> t.from == u.id || t.to == u.id), t -> t.id, q),
					t -> t.id, t -> task(u, t, false)));
		case "task/get":
			return getTask(u, num(q, "taskid"));
		case "task/addtask":
		case "task/edittask":
			return saveTask(u, q, fun.equals("addtask"));
		case "task/locktask":
		case "task/post":
			return endTask(u, q, fun.equals("post"));
		case "diary/get_listx":
			List<Diary> l = page(diaries.stream().filter(d -> d.type == num(q, "formtypeid") && involved(u, d)), d -> d.id, q);
			return l.isEmpty() ? ok("30201") : m("code", "30200", "list_info", keyed(l, d -> d.id, d -> diary(u, d)));
		case "diary/get":
			return getDiary(u, num(q, "id"));
		case "diary/postto":
			return postDiary(u, q);
		case "diary/replypost":
			return reply(u, q);
		case "location/get_list":
			List<Sign> s = page(signs.stream(), x -> x.id, q);
			return s.isEmpty() ? ok("40201") : m("code", "40200", "list_info", keyed(s, x -> x.id,
					x -> m("time", x.time, "title", x.title, "address", x.address, "username", user(x.user).name,
							"user_id", String.valueOf(x.user), "latitude", x.lat, "longitude", x.lng)));
		case "location/addsign":
			return addSign(u, q);
		case "location/get":
			Sign g = signs.stream().filter(x -> x.id == num(q, "id")).findFirst().orElse(null);
			return g == null ? ok("40201") : m("code", "40200", "info", m("time", g.time, "username", user(g.user).name,
					"address", g.address, "content", g.content, "latitude", g.lat, "longitude", g.lng));
		case "album/get_list":
			return albums.isEmpty() ? ok("70201") : m("code", "70200", "albumverson", ver("albumversion"), "list_info",
					keyed(albums, a -> a.id, a -> m("albumid", String.valueOf(a.id), "photnum", String.valueOf(a.photos.size()),
							"content", a.content, "title", a.title, "cover", a.photos.isEmpty() ? "" : a.photos.get(0).url)));
		case "album/get_allphoto":
			List<Photo> all = albums.stream().flatMap(a -> a.photos.stream()).collect(Collectors.toList());
			return all.isEmpty() ? ok("70201") : m("code", "70200", "photo_info", keyed(all, p -> p.id, p -> photo(p, true)));
		case "album/get":
			Album a = albums.stream().filter(x -> x.id == num(q, "albumid")).findFirst().orElse(null);
			return a == null || a.photos.isEmpty() ? ok("70201")
					: m("code", "70200", "list_info", m("photo_list", keyed(a.photos, p -> p.id, p -> photo(p, false))));
		default:
			return code("404", "未知接口 " + mod + "/" + fun);
		}
	}

	/** The code each module answers when user_id and rand_code do not match. */
	private static String denied(String mod, String fun) {
		switch (mod) {
		case "loginout": return "20403";
		case "getpwd": return "70403";
		case "question": return "12403";
		case "form": case "commemer": return "110403";
		case "user": return fun.equals("safe") ? "50501" : fun.equals("gethome") ? "50403" : "30403";
		case "notice": return "60403";
		case "task": return "80403";
		case "diary": return "30403";
		case "location": return "40300";
		case "album": return "70300";
		case "myphoto": return "90403";
		default: return "403";
		}
	}

	/** Newest first; minid/maxid exclusive bounds, then offset and limit. */
	private static <T> List<T> page(Stream<T> s, ToIntFunction<T> id, Map<String, String> q) {
		int min = num(q, "minid"), max = num(q, "maxid"), limit = num(q, "limit");
		return s.filter(x -> id.applyAsInt(x) > min && (max <= 0 || id.applyAsInt(x) < max))
				.sorted(Comparator.comparingInt(id).reversed()).skip(num(q, "offset")).limit(limit > 0 ? limit : Long.MAX_VALUE)
				.collect(Collectors.toList());
	}

	/** A JSON object keyed by id, as the app's lists want. */
	private static <T> Map<String, Object> keyed(List<T> l, ToIntFunction<T> id, Function<T, Object> value) {
		Map<String, Object> map = new LinkedHashMap<>();
		l.forEach(x -> map.put(String.valueOf(id.applyAsInt(x)), value.apply(x)));
		return map;
	}

	private static Set<Integer> ids(String list) {
		Set<Integer> s = new LinkedHashSet<>();
		for (String x : list.split(",")) if (num(x) > 0) s.add(num(x));
		return s;
	}

	private static String names(Set<Integer> ids) {
		return ids.stream().map(Data::user).filter(x -> x != null).map(x -> x.name).collect(Collectors.joining(","));
	}

	private static Object login(Map<String, String> q) {
		User u = user(str(q, "user"));
		if (!set.get("com_code").equals(str(q, "com_code"))) return code("20403", "企业编码错误");
		if (u == null) return code("20403", "账号不存在");
		if (!u.pwd.equals(q.get("pwd"))) return code("20403", "密码错误");
		if (u.rand == null) u.rand = token();
		Map<String, Object> info = staff(u);
		info.putAll(m("pwd", u.pwd, "com_id", ver("com_id"), "com_code", set.get("com_code"), "com_name", set.get("com_name"),
				"admin_code", "", "onelogin", u.oneLogin, "logo", set.get("logo"), "sex", u.sex,
				"formversion", ver("formversion"), "userversion", ver("userversion")));
		return m("code", "20200", "rand_code", u.rand, "user_info", info);
	}

	private static Map<String, Object> staff(User u) {
		return m("user", u.account, "partnameid", u.dept, "name", u.name, "isadmin", u.admin, "user_id", u.id,
				"mobile", u.mobile, "userpic", u.pic, "positiontitle", u.position, "department", depts.get(u.dept));
	}

	private static Object sendCode(Map<String, String> q) {
		User u = byMobile(str(q, "mobile"));
		if (u == null) return code("70403", "该手机号未登记");
		u.smsCode = String.valueOf(1000 + (int) (Math.random() * 9000));
		u.smsNum = String.valueOf(++seq);
		u.smsToken = token();
		u.smsChecked = false;
		if (u.rand == null) u.rand = token();
		// The code only goes to standard output here; no text message reaches the phone.
		System.out.println("oaserver: SMS to " + u.mobile + ": code " + u.smsCode + " (no. " + u.smsNum + ")");
		return m("code", "70200", "list_info", m("user", u.account, "com_code", set.get("com_code"), "user_id", u.id,
				"rand_code", u.rand, "com_name", set.get("com_name"), "codenum", u.smsNum, "mobilecode", u.smsToken));
	}

	private static Object forms() {
		Map<String, Object> summary = new LinkedHashMap<>();
		for (Form f : forms) {
			Map<String, Object> layout = m("title", f.title, "is_line", f.line, "checked", f.checked, "is_reply", f.reply,
					"is_map", f.map, "is_mage", f.image, "formpicurl", f.pic, "myorder", f.order);
			if (!f.fields.isEmpty()) layout.put("form", keyed(f.fields, d -> d.id, d -> {
				Map<String, Object> c = m("header", d.header, "textbox", d.box, "unit", d.unit, "formname", d.name,
						"is_need", d.need, "checked", d.checked);
				if (!d.choices.isEmpty()) c.put("formvalue", d.choices);
				return c;
			}));
			summary.put(String.valueOf(f.type), layout);
		}
		return m("code", "110200", "formversion", ver("formversion"), "list_info", m("summary", summary));
	}

	private static Object home(User u) {
		List<Notice> n = page(notices.stream().filter(x -> sees(u, x) && !read(u, x)), x -> x.id, Map.of());
		List<Task> t = page(tasks.stream().filter(x -> x.to == u.id && x.end == 0 && x.lock == 0), x -> x.id, Map.of());
		List<Diary> d = page(diaries.stream().filter(x -> x.to.contains(u.id) && !x.readers.contains(u.id)), x -> x.id, Map.of());
		Map<String, Object> info = m("userversion", ver("userversion"), "formversion", ver("formversion"),
				"albumverson", ver("albumversion"), "is_worklog", d.size(), "is_message", n.size(), "is_task", t.size(), "isforceupgrade", 0);
		if (!n.isEmpty()) info.put("notice", m("id", n.get(0).id, "posttime", n.get(0).time, "title", n.get(0).title));
		if (!t.isEmpty()) info.put("task", m("id", t.get(0).id, "posttime", t.get(0).time, "title", t.get(0).title));
		Map<String, Object> types = new LinkedHashMap<>();
		for (Diary x : d) {
			Form f = form(x.type);
			types.putIfAbsent(String.valueOf(x.type), m("workid", x.id, "num", d.stream().filter(y -> y.type == x.type).count(),
					"title", x.title, "formtypeid", x.type, "formtypepic", num(f.pic) - 1, "formtypetitle", f.title, "posttime", x.time));
		}
		info.put("diary", types);
		info.put("location", page(signs.stream().filter(x -> x.user != u.id), x -> x.id, Map.of("limit", "10")).stream()
				.map(x -> m("address", x.address, "musername", user(x.user).name, "muserid", x.user, "posttime", x.time, "id", x.id))
				.collect(Collectors.toList()));
		return m("code", "50200", "home_info", info);
	}

	private static Object upload(Map<String, String> q, Map<String, byte[]> parts) {
		byte[] photo = parts.get("photo");
		if (photo == null || photo.length == 0) return code("90501", "没有获取到照片数据");
		boolean png = photo[0] == (byte) 0x89, jpeg = photo.length > 1 && photo[0] == (byte) 0xFF && photo[1] == (byte) 0xD8;
		if (!png && !jpeg) return code("90504", "照片数据不是图片");
		String name = "up" + ++seq + (png ? ".png" : ".jpg");
		files.put(name, photo);
		return m("code", "90200", "url", PIC + name);
	}

	private static boolean sees(User u, Notice n) {
		return n.poster == u.id || n.depts.equals("all") || ids(n.depts).contains(u.dept) || ids(n.staff).contains(u.id);
	}

	private static boolean read(User u, Notice n) {
		return n.poster == u.id || n.readers.contains(u.id);
	}

	private static Object notice(User u, int id) {
		Notice n = notices.stream().filter(x -> x.id == id && sees(u, x)).findFirst().orElse(null);
		if (n == null) return code("60201", "通知不存在");
		n.readers.add(u.id);
		String parts = n.depts.equals("all") ? "全公司"
				: ids(n.depts).stream().map(depts::get).filter(x -> x != null).collect(Collectors.joining(","));
		return m("code", "60200", "notice_info", m("id", n.id, "title", n.title, "posttopart", parts, "posttoid", names(ids(n.staff)),
				"post_name", user(n.poster).name, "posttime", n.time, "lastdotime", n.last, "content", n.content));
	}

	private static Object addNotice(User u, Map<String, String> q) {
		Notice n = new Notice();
		n.title = str(q, "notice_value[title]");
		n.content = str(q, "notice_value[content]");
		n.depts = str(q, "notice_value[topartname]");
		n.staff = str(q, "notice_value[toid]");
		if (u.admin != 1) return code("99999", "您没有发布通知的权限");
		if (n.title.isEmpty() || n.content.isEmpty()) return code("99999", "标题和内容不能为空");
		if (!n.depts.equals("all") && ids(n.depts).stream().noneMatch(depts::containsKey) && ids(n.staff).stream().noneMatch(x -> user(x) != null)) {
			return code("99999", "请选择通知范围");
		}
		n.id = ++seq;
		n.poster = u.id;
		n.time = n.last = now();
		notices.add(n);
		return m("code", "60200", "noticeid", n.id, "lastdotime", n.last, "posttime", n.time);
	}

	private static Map<String, Object> task(User u, Task t, boolean full) {
		User from = user(t.from), to = user(t.to);
		boolean mine = t.to == u.id;
		Map<String, Object> map = m("taskid", t.id, "title", t.title, "taskto", mine ? from.name + "指派给我" : "我指派给" + to.name,
				"posttime", t.time, "lastdotime", t.last, "is_end", t.end, "is_read", !mine || t.readers.contains(u.id) ? 1 : 0,
				"is_lock", t.lock, "endtime", t.deadline, "ismine", mine ? 1 : 0, "frommuserid", t.from, "frommusername", from.name,
				"tomuserid", t.to, "tomusername", to.name);
		if (full) map.putAll(m("content", t.content, "endcontent", t.remark));
		return map;
	}

	private static Task findTask(User u, int id) {
		return tasks.stream().filter(x -> x.id == id && (x.from == u.id || x.to == u.id)).findFirst().orElse(null);
	}

	private static Object getTask(User u, int id) {
		Task t = findTask(u, id);
		if (t == null) return code("80201", "任务不存在");
		if (t.to == u.id) t.readers.add(u.id);
		return m("code", "80200", "list_info", task(u, t, true));
	}

	private static Object saveTask(User u, Map<String, String> q, boolean add) {
		Task t = add ? new Task() : findTask(u, num(q, "taskid"));
		String title = str(q, "task_value[title]");
		long deadline = num(q, "task_value[endtime]");
		User to = user(num(q, "task_value[toid]"));
		if (t == null) return code("80201", "任务不存在");
		if (add ? u.admin != 1 : t.from != u.id) return code("99999", "您没有操作此任务的权限");
		if (t.end == 1 || t.lock == 1) return code("99999", "任务已结束");
		if (title.isEmpty() || to == null || deadline <= 0) return code("99999", "标题、接收人和截止日期不能为空");
		t.title = title;
		t.content = str(q, "task_value[content]");
		t.deadline = deadline;
		t.to = to.id;
		t.last = now();
		t.readers.clear();
		if (add) {
			t.id = ++seq;
			t.from = u.id;
			t.time = t.last;
			tasks.add(t);
		}
		return m("code", "80200", "id", t.id, "lastdotime", t.last);
	}

	private static Object endTask(User u, Map<String, String> q, boolean complete) {
		Task t = findTask(u, num(q, "taskid"));
		if (t == null) return code("80201", "任务不存在");
		if (complete ? t.to != u.id : t.from != u.id) return code("99999", complete ? "只有任务接收人可以完成任务" : "只有发布人可以关闭任务");
		if (t.lock == 1) return code("99999", "任务已关闭");
		if (complete) {
			if (t.end == 1) return code("99999", "任务已完成");
			t.end = 1;
			t.remark = str(q, "endcontent");
		} else {
			if (!str(q, "lock").equals("1")) return code("99999", "参数错误");
			t.lock = 1;
		}
		t.last = now();
		return ok("80200");
	}

	private static boolean involved(User u, Diary d) {
		return d.from == u.id || d.to.contains(u.id);
	}

	private static Map<String, Object> diary(User u, Diary d) {
		return m("id", d.id, "ismine", d.from == u.id ? 1 : 0, "title", d.title, "is_read", d.from == u.id || d.readers.contains(u.id) ? 1 : 0,
				"is_reply", d.replies.isEmpty() ? 0 : 1, "formtype", d.type,
				"reply_time", d.replies.isEmpty() ? "" : d.replies.get(d.replies.size() - 1)[2], "fromuserid", d.from,
				"frommusername", user(d.from).name, "replynum", d.replies.size(), "content", d.content,
				"posttime", String.valueOf(d.time), "lastdotime", String.valueOf(d.last));
	}

	private static Object getDiary(User u, int id) {
		Diary d = diaries.stream().filter(x -> x.id == id && involved(u, x)).findFirst().orElse(null);
		if (d == null) return ok("30404");
		if (d.from != u.id) d.readers.add(u.id);
		Map<String, Object> info = diary(u, d);
		List<Object> replies = new ArrayList<>();
		for (String[] r : d.replies) replies.add(m("replyer", r[0], "reply", r[1], "reply_time", r[2]));
		info.putAll(m("date", d.date, "address", d.address, "formuserid", d.from, "formmusername", user(d.from).name, "user_id", d.from,
				"tag", d.tags, "picurl", d.pics.isEmpty() ? "" : d.pics, "replycontent", replies, "toid", names(new LinkedHashSet<>(d.to))));
		return m("code", "30200", "diary_info", info);
	}

	/** Title and content of a seeded report, made the way the compose screen makes them. */
	static void describe(Diary d) {
		Form f = form(d.type);
		SimpleDateFormat day = new SimpleDateFormat("yyyy.MM.dd");
		StringBuilder sb = new StringBuilder();
		for (Field x : f.fields) {
			String v = d.tags.get(x.name);
			if (v != null) sb.append(x.header).append("：").append(x.box.equals("datePicker") ? day.format(new Date(Long.parseLong(v) * 1000)) : v).append(" ");
		}
		d.content = sb.toString();
		d.title = day.format(new Date(d.time * 1000)) + " " + f.title;
	}

	private static Object postDiary(User u, Map<String, String> q) {
		Diary d = new Diary();
		Form f = form(num(q, "diary_value[formtype]"));
		if (f == null) return code("99999", "汇报类型不存在");
		for (int id : ids(str(q, "diary_value[toid]"))) if (user(id) != null) d.to.add(id);
		if (d.to.isEmpty()) return code("99999", "请选择接收人");
		for (Map.Entry<String, String> e : q.entrySet()) {
			String k = e.getKey();
			if (k.startsWith("diary_value[tag][") && k.endsWith("]")) d.tags.put(k.substring(17, k.length() - 1), e.getValue().trim());
		}
		for (Field x : f.fields) {
			if (x.need == 1 && x.checked == 1 && !x.box.equalsIgnoreCase("datePicker") && d.tags.getOrDefault(x.name, "").isEmpty()) {
				return code("99999", x.header + "不能为空");
			}
		}
		for (String p : str(q, "diary_value[picurl]").split("\\|")) if (!p.isEmpty()) d.pics.add(p);
		if (f.image == 2 && d.pics.isEmpty()) return code("99999", "请上传图片");
		d.id = ++seq;
		d.from = u.id;
		d.type = f.type;
		d.time = d.last = now();
		d.title = str(q, "diary_value[title]");
		d.date = str(q, "diary_value[date]");
		d.content = str(q, "diary_value[content]");
		d.address = str(q, "diary_value[address]");
		d.lat = str(q, "diary_value[latitude]");
		d.lng = str(q, "diary_value[longitude]");
		diaries.add(d);
		return m("code", "30200", "id", d.id);
	}

	private static Object reply(User u, Map<String, String> q) {
		Diary d = diaries.stream().filter(x -> x.id == num(q, "id")).findFirst().orElse(null);
		String text = str(q, "diary_value[reply]");
		if (d == null) return ok("30404");
		if (!involved(u, d)) return ok("30403");
		if (form(d.type).reply != 1) return code("99999", "此类汇报不能回复");
		if (text.isEmpty()) return code("99999", "回复内容不能为空");
		d.last = now();
		d.replies.add(new String[] {u.name, text, String.valueOf(d.last)});
		return m("code", "30200", "posttime", String.valueOf(d.last));
	}

	private static Object addSign(User u, Map<String, String> q) {
		Sign s = new Sign();
		s.lat = str(q, "location_value[latitude]");
		s.lng = str(q, "location_value[longitude]");
		try {
			Double.parseDouble(s.lat);
			Double.parseDouble(s.lng);
		} catch (NumberFormatException e) {
			return code("40400", "位置数据错误");
		}
		s.id = ++seq;
		s.user = u.id;
		s.time = num(q, "location_value[time]") > 0 ? num(q, "location_value[time]") : now();
		s.title = str(q, "location_value[title]");
		s.address = str(q, "location_value[address]");
		s.content = str(q, "location_value[content]");
		signs.add(s);
		return m("code", "40200", "id", String.valueOf(s.id));
	}

	private static Map<String, Object> photo(Photo p, boolean album) {
		Map<String, Object> map = m("photoid", String.valueOf(p.id), "title", p.title, "content", p.content, "photourl", p.url);
		if (album) map.put("albumid", String.valueOf(p.album));
		return map;
	}
}
