// Stands in for the app's server: answers every call the app makes (POST /<string resource name>, the geocoder
// and the images it hands out) from stubs/data.json, on 127.0.0.1 only, and keeps what the app changes while it runs.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StandInServer
{
	private static final String[] LOGIN = { "USERNAME", "USERSEX", "MARRYCNT", "USERLEVEL", "SERVICEGUBUN", "MANAGERC",
			"MANAGERM", "INSYEAR", "INSMONTH", "REMAINMEETCNT", "VERSION", "NOTCONFIRMCNT14", "NOTCONFIRMCNT48", "DDAY",
			"NEXTMEETDAY", "NEXTMEETTIME", "EVENTDAM", "EVENTTEL", "EVENTMAIL", "G_YN", "MEMBERS", "MEMBERS_CNT", "MAIN_POP" };
	private static final String[] PROFILE = { "T_BIRTHY", "T_MARRYCNT", "T_USER_BONKWAN", "T_USERNAME", "T_USERRECOMCONT",
			"T_USERRECOMA", "T_USERRECOMB", "T_USERRECOMC", "T_USERRECOMD", "T_USERRECOME", "T_USERADDR", "T_USERHEIGHT",
			"T_USERRELIGION", "T_USEREYEWEAR", "T_USERBLOODTYPE", "T_USERSMOKINGTYPE", "T_USERSCHOOLINFO", "T_USERINTEREST",
			"T_USERTEMPER", "T_USERBROTHERS", "T_USERFAMILY_INFO", "T_USERFAMILY_CHILD", "T_USERFAMILYCON", "T_JOBNAME",
			"T_JOBFIELD", "T_JOBCATE", "T_JOBPOSITION", "T_JOBDETAIL" };
	private static final String[] MEETING = { "IDX", "MT_DAY", "MT_STATE", "M_ADDR", "NOTE_CD", "MT_PLACE", "B_ADDR", "B_SHOP", "SHOWMSG" };
	private static final String[] JUNG = { "MATCHINGMINCNT", "JUNGSETPRICE", "AGREEJUNGYN", "AGREEJUNGDATE", "AGREECERTYN",
			"AGREECERTDATE", "AGREESAFEYN", "AGREESAFEDATE", "REJOIN", "SERVICEGUBUN_G", "MATCHINGMINCNT_G", "JUNGSETPRICE_G",
			"JUNGSETPRICE_G2", "AGREEGYN", "AGREEGYNDATE" };
	private static final String[] PUSH = { "PROFILE", "MEETING", "COUNSEL", "PARTY", "EVENT" };
	private static final Set<String> CALLS = Set.of("url_login", "rest_user", "api_read_main", "api_set_pushtoken",
			"urlAddAlarmListCount", "urlCounselView", "urlCounselSubmit", "urlCounselContent", "notice_uri", "noticecontent_uri",
			"partylist_uri", "URL_PHP_SETTING_EACH", "URL_PHP_RECOMM", "URL_PHP_AI_AGREE", "url_user_profile_info",
			"url_consult_manager", "ws_meeting_list", "ws_meeting_write", "redirect_chat_messages", "redirect_chat_send",
			"host_page_get_jung_info", "host_page_send_jung_agree", "url_jungveiw", "url_jungveiw_check", "profilePhotoViewUrl");
	private static final Pattern PART_NAME = Pattern.compile("name=\"([^\"]*)\"");

	private final HttpServer server;
	private final SecretKeySpec key;
	private final JSONObject data;
	private final String base;
	private final Map<String, byte[]> uploads = new HashMap<>();
	private final Map<String, String> messages = new ConcurrentHashMap<>();
	private final SecureRandom random = new SecureRandom();

	private StandInServer(int port, String key) throws Exception
	{
		this.key = new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES");
		// data.json is read once and then changed only in memory. Nothing is written back, so
		// every change the app makes is lost at stop and is absent on the next start.
		data = new JSONObject(Files.readString(Path.of("stubs/data.json")));
		base = "http://127.0.0.1:" + port;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::exchange);
		server.start();
	}

	public static StandInServer start(int port, String key)
	{
		try {
			return new StandInServer(port, key);
		} catch (Exception e) {
			throw new IllegalStateException("stand-in server: " + e, e);
		}
	}

	public void stop() { server.stop(0); }

	public JSONObject data() { return data; }

	// The last certification number sent to this phone, or null.
	public String lastMessageTo(String phone) { return messages.get(digits(phone)); }

	/**
	 * Exchanges are handled one at a time, so the shared JSON tables need no other locking. The
	 * request method is never checked, so a GET to a call's path gets the same answer as a POST.
	 */
	private synchronized void exchange(HttpExchange ex) throws IOException
	{
		String path = ex.getRequestURI().getPath().substring(1);
		byte[] body = ex.getRequestBody().readAllBytes();
		String type = "application/json; charset=utf-8";
		byte[] out;
		try {
			if (path.startsWith("img/")) {
				// Any path under img/ that was not uploaded gets a generated placeholder with
				// status 200. A missing or never-issued image therefore never gives 404 here.
				out = uploads.containsKey(path) ? uploads.get(path) : placeholder(path);
				type = uploads.containsKey(path) ? "image/jpeg" : "image/png";
			} else if (path.equals("geocode")) {
				out = ascii(geocode(ex.getRequestURI().getRawQuery()));
			} else if (path.equals("profilePhotoUploadUrl")) {
				out = upload(multipart(body)).getBytes(StandardCharsets.UTF_8);
				type = "text/plain; charset=utf-8";
			} else {
				// like a web server, it reads the fields only from a body whose media type is a form
				String media = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type")).split(";")[0].trim();
				boolean form = media.equalsIgnoreCase("application/x-www-form-urlencoded");
				String reply = call(path, params(form ? new String(body, StandardCharsets.UTF_8) : ""));
				out = reply == null ? null : ascii(reply);
			}
		} catch (Exception e) {
			e.printStackTrace();
			out = ascii(fail("서버 오류: " + e));
		}
		// Only a path that call does not know gives 404, with no body. An exception in any handler
		// still gets 200, with a FAIL row that names the exception.
		if (out == null) {
			ex.sendResponseHeaders(404, -1);
			ex.close();
			return;
		}
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(200, out.length);
		ex.getResponseBody().write(out);
		ex.close();
	}

	private String call(String path, String[] p) throws Exception
	{
		switch (path) {
		case "url_main2": return banner("main");
		case "url_event_banner": return banner("event");
		case "rest_loginfind": return certify(digits(dec(p[1])));
		case "rest_loginfind_2": {
			JSONObject m = byPhone(digits(dec(p[1])));
			if (m == null) return fail("등록된 휴대폰 번호가 아닙니다.");
			if (!messages.containsKey(m.getString("PHONE"))) return fail("인증번호를 먼저 요청하여 주세요.");
			if (!messages.get(m.getString("PHONE")).equals(dec(p[2]))) return fail("인증번호가 일치하지 않습니다.");
			return ok(o("UID", enc(m.getString("ID"))));
		}
		case "url_loginfind_step2": {
			JSONObject m = member(dec(p[2]));
			if (m == null) return fail("회원 정보를 찾을 수 없습니다.");
			String name = dec(p[1]);
			if (!m.getString("USERNAME").equals(name)) return fail("입력하신 이름이 회원 정보와 일치하지 않습니다.");
			return ok(o("UNAME", name));
		}
		case "url_loginfind_step3": {
			JSONObject m = member(dec(p[1]));
			String pw = dec(p[2]);
			if (m == null || !m.getString("USERNAME").equals(p[3])) return fail("회원 정보를 찾을 수 없습니다.");
			if (pw == null || pw.isBlank()) return fail("새 비밀번호를 확인할 수 없습니다.");
			m.put("PW", pw);
			return ok(o("USERID", m.getString("ID")));
		}
		}
		if (!CALLS.contains(path)) return null;
		JSONObject m = member(dec(p[1]));
		boolean idOnly = path.equals("urlCounselSubmit") || path.equals("ws_meeting_write");
		if (m != null && !idOnly && !m.getString("PW").equals(dec(p[2]))) {
			if (path.equals("url_login") || path.equals("rest_user")) return fail("비밀번호가 일치하지 않습니다.");
			m = null;
		}
		if (m == null) {
			if (path.equals("url_login") || path.equals("rest_user")) return fail("등록되지 않은 아이디입니다.");
			if (path.equals("urlCounselView")) return counselView(null);
			return fail("회원 정보가 확인되지 않습니다. 다시 로그인하여 주세요.");
		}
		String id = m.getString("ID");
		JSONObject jung = m.getJSONObject("JUNG");
		JSONObject terms = data.getJSONObject("terms");
		switch (path) {
		case "url_login":
		case "rest_user":
			if (given(p[3])) m.put("PUSHTOKEN", p[3]);
			return ok(loginRow(m));
		case "api_read_main": return ok(o("MSG", enc(m.getString("MAINTEXT"))));
		case "api_set_pushtoken":
			if (!given(p[3])) return fail("푸시 토큰이 없습니다.");
			m.put("PUSHTOKEN", p[3]);
			return ok();
		case "urlAddAlarmListCount": {
			JSONObject alarms = m.getJSONObject("ALARMS");
			alarms.put(p[4], alarms.optInt(p[4]) + 1);
			return ok();
		}
		case "urlCounselView": return counselView(m);
		case "urlCounselSubmit": {
			JSONObject admin = find("managers", "ADMINID", dec(p[2]));
			String title = url(p[3]), contents = url(p[4]);
			if (admin == null) return fail("담당 매니저를 선택하여 주세요.");
			if (!given(title) || !given(contents)) return fail("제목과 내용을 입력하여 주세요.");
			data.getJSONArray("counsels").put(o("IDX", next("counsels"), "MEMBER", id, "ADMINID", admin.getString("ADMINID"),
					"TITLE", title, "CONTENTS", contents, "DATE", now(), "COMMENT", "", "COMMENT_DATE", ""));
			return reply("OK", "상담이 등록되었습니다.");
		}
		case "urlCounselContent": {
			JSONObject c = find("counsels", "IDX", p[3]);
			if (c == null || !id.equals(c.getString("MEMBER"))) return fail("상담 내역을 찾을 수 없습니다.");
			return ok(o("TITLE", c.getString("TITLE"), "CONTENTS", c.getString("CONTENTS"),
					"COMMENT_DATE", c.getString("COMMENT_DATE"), "COMMENT", c.getString("COMMENT")));
		}
		case "notice_uri": {
			List<JSONObject> rows = new ArrayList<>();
			for (JSONObject n : all("notices")) rows.add(0, o("IDX", n.getString("IDX"), "TITLE", n.getString("TITLE"),
					"WRITEDATE", n.getString("WRITEDATE"), "READYN", read(m, n.getString("IDX")) ? "Y" : "X"));
			return rows.isEmpty() ? reply("NONE", "등록된 공지가 없습니다.") : ok(rows);
		}
		case "noticecontent_uri": {
			JSONObject n = find("notices", "IDX", p[3]);
			if (n == null) return fail("공지를 찾을 수 없습니다.");
			if (!read(m, n.getString("IDX"))) m.getJSONArray("READ").put(n.getString("IDX"));
			return ok(o("TITLE", n.getString("TITLE"), "CONTENTS", n.getString("CONTENTS")));
		}
		case "partylist_uri": {
			List<JSONObject> rows = new ArrayList<>();
			for (JSONObject party : all("parties")) rows.add(o("IDX", party.getString("IDX"), "FILENAME", img(party.getString("FILE"))));
			return rows.isEmpty() ? reply("NONE", "예정된 미팅파티가 없습니다.") : ok(rows);
		}
		case "URL_PHP_SETTING_EACH": {
			String k = p[3] == null ? "" : p[3].toUpperCase(Locale.ROOT);
			if (!Arrays.asList(PUSH).contains(k) || !("Y".equals(p[4]) || "N".equals(p[4]))) return fail("알 수 없는 설정입니다.");
			JSONObject push = m.getJSONObject("PUSH");
			push.put(k, p[4]);
			JSONObject row = new JSONObject();
			for (String s : PUSH) row.put(s, push.getString(s));
			return ok(row);
		}
		case "URL_PHP_RECOMM": {
			List<JSONObject> rows = new ArrayList<>();
			for (JSONObject r : mine("recomms", id)) {
				String yn = r.getString("MEETINGYN");
				rows.add(o("IDX", r.getString("IDX"), "NUM", String.valueOf(rows.size() + 1), "INSDATE", insdate(r),
						"MEETINGYN", yn, "MEETINGYNING", yn.equals("O") ? "만남 수락" : yn.equals("X") ? "상담 요청" : yn.equals("R") ? "상대 거절" : "응답 대기",
						"PASSDAYING", r.getInt("DAYS_AGO") > 14 ? "X" : "", "METHOD", r.getString("METHOD"),
						"AIAGREE", m.getString("AIAGREEDATE").isEmpty() ? "N" : "Y", "AIAGREEDATE", m.getString("AIAGREEDATE")));
			}
			return rows.isEmpty() ? reply("NONE", "추천된 회원이 없습니다.") : ok(rows);
		}
		case "URL_PHP_AI_AGREE":
			if (!"Y".equals(p[3])) return fail("동의 여부를 확인할 수 없습니다.");
			if (m.getString("AIAGREEDATE").isEmpty()) m.put("AIAGREEDATE", today());
			return ok(o("INSDATE", m.getString("AIAGREEDATE")));
		case "url_user_profile_info": {
			JSONObject r = find("recomms", "IDX", p[3]);
			if (r == null || !id.equals(r.getString("MEMBER"))) return fail("추천 회원 정보를 찾을 수 없습니다.");
			JSONObject t = data.getJSONObject("profiles").getJSONObject(r.getString("PROFILE"));
			JSONObject row = new JSONObject();
			for (String k : PROFILE) row.put(k, t.optString(k));
			JSONArray photos = t.getJSONArray("PHOTOS");
			row.put("T_USERIMG", photos.optString(0).isEmpty() ? "" : img(photos.getString(0)));
			for (int i = 0; i < 3; i++) row.put("T_USERIMG" + (i + 1), photos.optString(i).isEmpty() ? "" : img(photos.getString(i)));
			row.put("MEETINGYN", r.getString("MEETINGYN"));
			return ok(row);
		}
		case "url_consult_manager": {
			JSONObject r = find("recomms", "IDX", p[3]);
			if (r == null || !id.equals(r.getString("MEMBER"))) return fail("추천 회원 정보를 찾을 수 없습니다.");
			if (!"X".equals(p[4]) && !"O".equals(p[4])) return fail("요청 값이 올바르지 않습니다.");
			if (!r.getString("MEETINGYN").isEmpty()) return fail("이미 응답하신 추천입니다.");
			r.put("MEETINGYN", p[4]).put("ANSWERDATE", now());
			return ok(o("MODE", p[4]));
		}
		case "ws_meeting_list": {
			List<JSONObject> rows = new ArrayList<>();
			for (JSONObject mt : mine("meetings", id)) {
				JSONObject r = find("recomms", "IDX", mt.getString("RECOM"));
				JSONObject t = data.getJSONObject("profiles").getJSONObject(r.getString("PROFILE"));
				JSONObject row = new JSONObject();
				for (String k : MEETING) row.put(k, mt.getString(k));
				List<JSONObject> chat = where("chats", "MEETING", mt.getString("IDX"));
				row.put("USERPROFILE", t.getString("T_BIRTHY") + "년생 / " + t.getString("T_JOBNAME"))
						.put("RECOM_IDX", r.getString("IDX")).put("RECOM_TITLE", insdate(r) + " 추천")
						.put("USERNAME", t.getString("T_USERNAME"))
						.put("LASTMSG", chat.isEmpty() ? "" : chat.get(chat.size() - 1).getString("MSG"));
				rows.add(row);
			}
			return rows.isEmpty() ? reply("NONE", "최근 미팅 내역이 없습니다.") : ok(rows);
		}
		case "ws_meeting_write": {
			JSONObject mt = find("meetings", "IDX", dec(p[2]));
			if (mt == null || !id.equals(mt.getString("MEMBER"))) return fail("미팅 정보를 찾을 수 없습니다.");
			if ("X".equals(mt.getString("NOTE_CD"))) return fail("이미 후기를 작성하셨습니다.");
			if (!given(p[3])) return fail("후기 내용을 입력하여 주세요.");
			mt.put("REVIEW", o("TEXT", p[3], "SATISFACTION", p[4], "PLACE", p[5], "DATE", now())).put("NOTE_CD", "X");
			return reply("OK", "미팅후기가 등록되었습니다.");
		}
		case "redirect_chat_messages": return chat(m, p, false);
		case "redirect_chat_send": return chat(m, p, true);
		case "host_page_get_jung_info": {
			JSONObject row = new JSONObject();
			for (String k : JUNG) row.put(k, jung.optString(k));
			boolean yak = "Y".equals(jung.getString("YAKAGREE"));
			return ok(row.put("SERVICEGUBUN", m.getString("SERVICEGUBUN")).put("CONTENTS", terms.getString("CONTENTS"))
					.put("CONTENTS2", terms.getString("CONTENTS2")).put("CONTENTS3", terms.getString("CONTENTS3"))
					.put("CONTENTS4", terms.getString("CONTENTS4")).put("CONTENTS5", yak ? terms.getString("CONTENTS5") : "")
					.put("YAKJOIN", yak ? "Y" : "N").put("YAKJOINDATE", jung.getString("YAKAGREEDATE")));
		}
		case "host_page_send_jung_agree":
			if (!"y".equals(p[3]) && !"n".equals(p[3])) return fail("동의 값이 올바르지 않습니다.");
			agree(jung, "AGREEJUNGYN", "AGREEJUNGDATE");
			agree(jung, "AGREECERTYN", "AGREECERTDATE");
			if ("Y".equals(m.getString("G_YN"))) agree(jung, "AGREEGYN", "AGREEGYNDATE");
			if ("y".equals(p[3])) agree(jung, "AGREESAFEYN", "AGREESAFEDATE");
			else jung.put("AGREESAFEYN", "N").put("AGREESAFEDATE", "");
			return reply("OK", "약관 동의가 저장되었습니다.");
		case "url_jungveiw":
			return ok(o("REJOIN", jung.getString("REJOIN"), "YAKAGREE", jung.getString("YAKAGREE"),
					"CONTENTS5", terms.getString("CONTENTS5"), "YAKAGREEDATE", jung.getString("YAKAGREEDATE")));
		case "url_jungveiw_check":
			if (!"Y".equals(jung.getString("REJOIN"))) return fail("추가약정 재가입 대상이 아닙니다.");
			if (!"Y".equals(p[3])) return fail("동의 값이 올바르지 않습니다.");
			agree(jung, "YAKAGREE", "YAKAGREEDATE");
			return reply("OK", "재계약 청약서에 동의하였습니다.");
		case "profilePhotoViewUrl": {
			JSONArray photos = m.getJSONArray("PHOTOS");
			return ok(o("PHOTO1", img(photos.optString(0)), "PHOTO2", img(photos.optString(1)), "PHOTO3", img(photos.optString(2)),
					"CONTENT", terms.getString("PHOTO"), "AGREEDATE", m.getString("PHOTOAGREEDATE")));
		}
		}
		throw new IllegalStateException(path);
	}

	private JSONObject loginRow(JSONObject m) throws JSONException
	{
		String id = m.getString("ID");
		JSONObject row = new JSONObject();
		for (String k : LOGIN) row.put(k, m.optString(k));
		List<String> photos = new ArrayList<>();
		JSONArray slots = m.getJSONArray("PHOTOS");
		for (int i = 0; i < slots.length(); i++) if (!slots.getString(i).isEmpty()) photos.add(slots.getString(i));
		int unread = 0;
		for (JSONObject n : all("notices")) if (!read(m, n.getString("IDX"))) unread++;
		row.put("USERPIC", img(photos.isEmpty() ? "" : photos.get(0))).put("DEFAULTIMGCNT", String.valueOf(photos.size()));
		for (int i = 0; i < 3; i++) row.put(i == 0 ? "DEFAULTIMG" : "DEFAULTIMG" + (i + 1), img(i < photos.size() ? photos.get(i) : ""));
		row.put("RECOMMCNT", String.valueOf(mine("recomms", id).size())).put("MEETCNT", String.valueOf(mine("meetings", id).size()))
				.put("DAMCNT", String.valueOf(mine("counsels", id).size())).put("NOTICECNT", String.valueOf(unread))
				.put("EVENTURL", base + data.getString("partyUrl")).put("MAIN_URL", img(m.getString("MAIN_IMG")))
				.put("PUSHREGISTRATIONID", m.getString("PUSHTOKEN"));
		for (String k : PUSH) row.put("PUSH" + k, m.getJSONObject("PUSH").getString(k));
		return row;
	}

	private String certify(String phone) throws JSONException
	{
		JSONObject m = byPhone(phone);
		if (m == null) return fail("등록된 휴대폰 번호가 아닙니다.");
		// No SMS is sent. The number, from 0 to 999999 padded to six digits, is printed to
		// standard output and kept per phone for lastMessageTo. A later request for the same phone
		// replaces the earlier number.
		String number = String.format("%06d", random.nextInt(1000000));
		messages.put(phone, number);
		System.out.println("[stand-in server] SMS to " + phone + ": certification number " + number);
		return ok(o("CNO", enc(number)));
	}

	private String counselView(JSONObject m) throws JSONException
	{
		JSONArray admins = new JSONArray();
		JSONObject manager = o("ADMINNAMECOMTP", "", "COMTP", "");
		String selected = "";
		List<JSONObject> list = all("managers");
		for (int i = 0; i < list.size(); i++) {
			JSONObject a = list.get(i);
			admins.put(o("ADMINID", a.getString("ADMINID"), "ADMINNAME", a.getString("ADMINNAME")));
			if (m != null && a.getString("ADMINID").equals(m.getString("MANAGER"))) {
				manager = o("ADMINNAMECOMTP", a.getString("ADMINNAME") + " 매니저 " + a.getString("COMTP"), "COMTP", a.getString("COMTP"));
				selected = String.valueOf(i);
			}
		}
		String posts;
		if (m == null) posts = fail("회원 정보가 확인되지 않습니다. 다시 로그인하여 주세요.");
		else {
			List<JSONObject> rows = new ArrayList<>();
			for (JSONObject c : mine("counsels", m.getString("ID"))) {
				boolean answered = !c.getString("COMMENT").isEmpty();
				rows.add(0, o("IDX", c.getString("IDX"), "TITLE", c.getString("TITLE"), "COMMENT", answered ? "답변완료" : "답변대기",
						"COMMENTCOLOR", answered ? "#3b8bed" : "#ed3b3b"));
			}
			posts = rows.isEmpty() ? reply("NONE", "상담 내역이 없습니다.") : ok(rows);
		}
		return admins + "%%" + new JSONArray().put(manager) + "%%" + posts + "%%" + new JSONArray().put(o("SELIDX", selected));
	}

	private String chat(JSONObject m, String[] p, boolean send) throws Exception
	{
		JSONObject mt = find("meetings", "IDX", p[3]);
		if (mt == null || !m.getString("ID").equals(mt.getString("MEMBER"))) return fail("미팅 정보를 찾을 수 없습니다.");
		String since = dec(url(p[4]));
		if (since == null) return fail("요청 시각을 확인할 수 없습니다.");
		if (send) {
			String text = dec(url(p[5]));
			if (!given(text)) return fail("메시지를 확인할 수 없습니다.");
			data.getJSONArray("chats").put(o("IDX", next("chats"), "MEETING", mt.getString("IDX"), "FROM", m.getString("ID"),
					"MSG", text, "AT", now(), "VIEWDATE", ""));
		}
		List<JSONObject> rows = new ArrayList<>();
		for (JSONObject c : where("chats", "MEETING", mt.getString("IDX"))) {
			String at = c.getString("AT");
			if (at.compareTo(since) <= 0) continue;
			if (!c.getString("FROM").equals(m.getString("ID")) && c.getString("VIEWDATE").isEmpty()) c.put("VIEWDATE", now());
			rows.add(o("IDX", c.getString("IDX"), "MATCHING_IDX", mt.getString("IDX"), "USERID", enc(c.getString("FROM")),
					"MSG", enc(c.getString("MSG")), "VIEWDATE", c.getString("VIEWDATE"), "INSDATE", at.substring(0, 10), "INSTIME", at.substring(11)));
		}
		return ok(rows);
	}

	private String upload(Map<String, byte[]> parts) throws JSONException
	{
		String[] p = new String[6];
		for (int i = 1; i <= 5; i++) p[i] = parts.containsKey("Param" + i) ? new String(parts.get("Param" + i), StandardCharsets.UTF_8) : null;
		JSONObject m = member(dec(p[1]));
		if (m == null || !m.getString("PW").equals(dec(p[2]))) return "회원 정보가 확인되지 않습니다.";
		if (m.getString("PHOTOAGREEDATE").isEmpty()) {
			if (!"1".equals(p[5])) return "프로필 사진 이용에 동의하여 주세요.";
			m.put("PHOTOAGREEDATE", today());
		}
		int slot = p[3] != null && p[3].matches("[123]") ? Integer.parseInt(p[3]) : 0;
		if (slot == 0) return "사진 위치가 올바르지 않습니다.";
		JSONArray photos = m.getJSONArray("PHOTOS");
		if ("4".equals(p[4])) {
			photos.put(slot - 1, "");
			return "OK";
		}
		byte[] jpeg = parts.get("FileName");
		if (!Arrays.asList("1", "2", "6").contains(p[4]) || jpeg == null || jpeg.length == 0) return "사진을 확인할 수 없습니다.";
		// Uploads live only in memory. The count of all uploads so far makes each path new, so a
		// replaced photo's old path still serves its old bytes.
		String path = "img/upload/" + m.getString("ID") + "_" + slot + "_" + (uploads.size() + 1) + ".jpg";
		uploads.put(path, jpeg);
		photos.put(slot - 1, path);
		return "OK";
	}

	private String geocode(String query) throws JSONException
	{
		String address = "";
		for (String kv : query == null ? new String[0] : query.split("&")) if (kv.startsWith("address=")) address = url(kv.substring(8));
		// Only an address that equals a key of places after URL decoding is found. Any other
		// address gives an empty results array, and the reply never carries a status field.
		JSONObject at = data.getJSONObject("places").optJSONObject(address);
		JSONArray results = new JSONArray();
		if (at != null) results.put(o("geometry", o("location", o("lat", at.getDouble("lat"), "lng", at.getDouble("lng")))));
		return o("results", results).toString();
	}

	private String banner(String which) throws JSONException
	{
		JSONObject b = data.getJSONObject("banners").optJSONObject(which);
		if (b == null) return reply("NONE", "배너가 없습니다.");
		return ok(o("FILE", img(b.getString("FILE")), "URL", base + b.getString("URL")));
	}

	// ---- helpers: reply building, lookups, encryption, wire formats

	private static String reply(String result, String msg, List<JSONObject> rows) throws JSONException
	{
		JSONArray a = new JSONArray().put(o("RESULT", result, "MSG", msg));
		for (JSONObject r : rows) a.put(r);
		return a.toString();
	}

	private static String reply(String result, String msg) throws JSONException { return reply(result, msg, List.of()); }

	private static String ok(List<JSONObject> rows) throws JSONException { return reply("OK", "", rows); }

	private static String ok(JSONObject... rows) throws JSONException { return ok(Arrays.asList(rows)); }

	private static String fail(String msg)
	{
		try {
			return reply("FAIL", msg);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	private static JSONObject o(Object... kv) throws JSONException
	{
		JSONObject o = new JSONObject();
		for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1]);
		return o;
	}

	private List<JSONObject> all(String table) throws JSONException
	{
		List<JSONObject> rows = new ArrayList<>();
		JSONArray a = data.getJSONArray(table);
		for (int i = 0; i < a.length(); i++) rows.add(a.getJSONObject(i));
		return rows;
	}

	private List<JSONObject> where(String table, String field, String value) throws JSONException
	{
		List<JSONObject> rows = new ArrayList<>();
		for (JSONObject r : all(table)) if (r.optString(field).equals(value)) rows.add(r);
		return rows;
	}

	private JSONObject find(String table, String field, String value) throws JSONException
	{
		List<JSONObject> rows = where(table, field, value);
		return rows.isEmpty() ? null : rows.get(0);
	}

	private List<JSONObject> mine(String table, String id) throws JSONException { return where(table, "MEMBER", id); }

	private JSONObject member(String id) throws JSONException { return id == null ? null : find("members", "ID", id); }

	private JSONObject byPhone(String phone) throws JSONException { return phone.isEmpty() ? null : find("members", "PHONE", phone); }

	private String next(String table) throws JSONException
	{
		int max = 0;
		for (JSONObject r : all(table)) max = Math.max(max, Integer.parseInt(r.getString("IDX")));
		return String.valueOf(max + 1);
	}

	private static boolean read(JSONObject m, String idx) throws JSONException
	{
		JSONArray a = m.getJSONArray("READ");
		for (int i = 0; i < a.length(); i++) if (a.getString(i).equals(idx)) return true;
		return false;
	}

	private static void agree(JSONObject o, String yn, String date) throws JSONException
	{
		if (!"Y".equals(o.optString(yn))) o.put(yn, "Y").put(date, today());
	}

	private static String insdate(JSONObject r) throws JSONException
	{
		// Recommendation dates are not stored but counted back DAYS_AGO days from today. The same
		// row therefore shows a later date on each day the server runs.
		return LocalDate.now().minusDays(r.getInt("DAYS_AGO")).toString();
	}

	private String img(String path) { return base + "/" + (path.isEmpty() ? "img/no_img.png" : path); }

	private static boolean given(String s) { return s != null && !s.isBlank() && !s.equals("null"); }

	private static String digits(String s) { return s == null ? "" : s.replaceAll("[^0-9]", ""); }

	private static String today() { return LocalDate.now().toString(); }

	private static String now() { return LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")); }

	private String enc(String s)
	{
		try {
			Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
			c.init(Cipher.ENCRYPT_MODE, key);
			return Base64.getEncoder().encodeToString(c.doFinal(s.getBytes(StandardCharsets.UTF_8)));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private String dec(String s)
	{
		try {
			Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
			c.init(Cipher.DECRYPT_MODE, key);
			return new String(c.doFinal(Base64.getMimeDecoder().decode(s.replace(' ', '+'))), StandardCharsets.UTF_8);
		} catch (Exception e) {
			return null;
		}
	}

	private static String url(String s)
	{
		try {
			return s == null ? null : URLDecoder.decode(s, StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			return s;
		}
	}

	// Param1..Param5 as HttpPostThread writes them: Param1 and Param2 URL-encoded, the rest as the caller gave them.
	private static String[] params(String body)
	{
		String[] p = new String[6];
		int at = 0;
		for (int i = 1; i <= 5; i++) {
			String tag = (i == 1 ? "" : "&") + "Param" + i + "=";
			int start = body.indexOf(tag, at);
			if (start < 0) break;
			start += tag.length();
			int end = i < 5 ? body.indexOf("&Param" + (i + 1) + "=", start) : -1;
			p[i] = body.substring(start, end < 0 ? body.length() : end);
			at = end < 0 ? body.length() : end;
		}
		p[1] = url(p[1]);
		p[2] = url(p[2]);
		return p;
	}

	// multipart/form-data with boundary "*****", as ProfilePhotoView.UploadPhotoTask writes it.
	private static Map<String, byte[]> multipart(byte[] body)
	{
		Map<String, byte[]> parts = new HashMap<>();
		byte[] all = new byte[body.length + 2];
		all[0] = '\r';
		all[1] = '\n';
		System.arraycopy(body, 0, all, 2, body.length);
		// The boundary is fixed instead of being read from the Content-Type header. A body framed
		// with any other boundary yields no parts, and upload then refuses it as an unknown
		// member.
		byte[] delim = "\r\n--*****".getBytes(StandardCharsets.US_ASCII);
		int at = indexOf(all, delim, 0);
		while (at >= 0 && at + delim.length + 1 < all.length && all[at + delim.length] != '-') {
			int start = at + delim.length;
			int next = indexOf(all, delim, start);
			int head = indexOf(all, "\r\n\r\n".getBytes(StandardCharsets.US_ASCII), start);
			if (next < 0 || head < 0 || head > next) break;
			Matcher name = PART_NAME.matcher(new String(all, start, head - start, StandardCharsets.UTF_8));
			if (name.find()) parts.put(name.group(1), Arrays.copyOfRange(all, head + 4, next));
			at = next;
		}
		return parts;
	}

	private static int indexOf(byte[] a, byte[] b, int from)
	{
		outer:
		for (int i = from; i <= a.length - b.length; i++) {
			for (int j = 0; j < b.length; j++) if (a[i + j] != b[j]) continue outer;
			return i;
		}
		return -1;
	}

	// JSON with every non-ASCII character as \\uXXXX, so the reply reads the same whatever the client's default charset.
	private static byte[] ascii(String s)
	{
		StringBuilder b = new StringBuilder();
		for (char c : s.toCharArray()) b.append(c < 0x80 ? String.valueOf(c) : String.format("\\u%04x", (int) c));
		return b.toString().getBytes(StandardCharsets.US_ASCII);
	}

	// A small solid PNG whose colour follows the path.
	private static byte[] placeholder(String path) throws IOException
	{
		int rgb = path.contains("no_img") ? 0xdddddd : 0x808080 + (path.hashCode() & 0x7f7f7f);
		BufferedImage image = new BufferedImage(120, 160, BufferedImage.TYPE_INT_RGB);
		int[] pixels = new int[120 * 160];
		Arrays.fill(pixels, rgb);
		image.setRGB(0, 0, 120, 160, pixels, 0, 120);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}
}
