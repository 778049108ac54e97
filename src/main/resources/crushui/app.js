// The agent's page: signs in, shows the first tab's two sides, queues transfers between them,
// and shows the tab's jobs and the saved schedules. Every call is a POST of JSON to /api/<command>.
"use strict";

var token = sessionStorage.getItem("crushclient_token") || "";
var session = "";
var sides = { l: { items: [] }, r: { items: [] } };

function $(id) {
	return document.getElementById(id);
}

function el(tag, text) {
	var e = document.createElement(tag);
	if (text !== undefined)
		e.textContent = text;
	return e;
}

function api(command, body) {
	return fetch("/api/" + command, {
		method: "POST",
		headers: { "Content-Type": "application/json", "X-CrushClient-Token": token },
		body: JSON.stringify(body || {})
	}).then(function (r) {
		return r.json();
	}).then(function (o) {
		if (o.code === "not_authenticated")
			showSignIn();
		if (!o.ok)
			throw new Error(o.message || o.code);
		return o;
	});
}

function say(text) {
	$("message").textContent = text || "";
}

function fail(e) {
	say(e.message);
}

// ---- signing in ----

function showSignIn() {
	token = "";
	sessionStorage.removeItem("crushclient_token");
	$("main").hidden = true;
	$("signin").hidden = false;
}

function signIn(password) {
	return api("login", { password: password }).then(function (o) {
		token = o.token;
		sessionStorage.setItem("crushclient_token", token);
		$("signin").hidden = true;
		$("main").hidden = false;
		return refresh(true);
	});
}

// ---- the two sides ----

function buildSide(key) {
	var td = $("side_" + key);
	td.appendChild(el("h2", key === "l" ? "Left" : "Right"));
	var form = el("form");
	var protocol = el("select");
	["file://", "sftp://", "ftp://", "ftps://", "ftpes://", "http://", "https://", "webdav://", "webdavs://", "s3://", "smb://"].forEach(function (p) {
		var o = el("option", p);
		o.value = p;
		protocol.appendChild(o);
	});
	if (key === "r")
		protocol.value = "sftp://";
	var fields = { protocol: protocol };
	form.appendChild(protocol);
	["host", "port", "user", "pass", "path"].forEach(function (name) {
		var i = el("input");
		i.placeholder = name;
		i.size = name === "port" ? 5 : 12;
		if (name === "pass")
			i.type = "password";
		fields[name] = i;
		form.appendChild(i);
	});
	var connect = el("button", "Connect");
	connect.type = "submit";
	form.appendChild(connect);
	var disconnect = el("button", "Disconnect");
	disconnect.type = "button";
	form.appendChild(disconnect);
	td.appendChild(form);
	var status = el("p");
	var question = el("div");
	var nav = el("p");
	var up = el("button", "Up");
	var reload = el("button", "Reload");
	var path = el("span");
	nav.appendChild(up);
	nav.appendChild(reload);
	nav.appendChild(path);
	var table = el("table");
	td.appendChild(status);
	td.appendChild(question);
	td.appendChild(nav);
	td.appendChild(table);
	var side = sides[key];
	side.fields = fields;
	side.status = status;
	side.question = question;
	side.pathText = path;
	side.table = table;
	form.addEventListener("submit", function (ev) {
		ev.preventDefault();
		var body = { session: session, side: key };
		Object.keys(fields).forEach(function (k) {
			if (fields[k].value !== "")
				body[k] = fields[k].value;
		});
		// the side is listed again once this connect has ended
		side.state = "connecting";
		api("connect", body).catch(fail);
	});
	disconnect.addEventListener("click", function () {
		api("disconnect", { session: session, side: key }).then(refresh).catch(fail);
	});
	up.addEventListener("click", function () {
		var p = side.path.replace(/[^\/]*\/$/, "");
		list(key, p === "" ? "/" : p);
	});
	reload.addEventListener("click", function () {
		list(key, side.path);
	});
}

function list(key, path) {
	return api("list", { session: session, side: key, path: path }).then(function (o) {
		var side = sides[key];
		side.path = o.path;
		side.items = o.items;
		side.pathText.textContent = " " + o.path;
		var table = side.table;
		table.textContent = "";
		o.items.forEach(function (item) {
			var tr = el("tr");
			var check = el("input");
			check.type = "checkbox";
			check.value = o.path + item.name + (item.type === "dir" ? "/" : "");
			var td = el("td");
			td.appendChild(check);
			tr.appendChild(td);
			var name = el("td");
			if (item.type === "dir") {
				var a = el("a", item.name + "/");
				a.href = "#";
				a.addEventListener("click", function (ev) {
					ev.preventDefault();
					list(key, check.value);
				});
				name.appendChild(a);
			} else
				name.textContent = item.name;
			tr.appendChild(name);
			tr.appendChild(el("td", item.type === "dir" ? "" : String(item.size)));
			tr.appendChild(el("td", item.modified ? new Date(item.modified).toLocaleString() : ""));
			table.appendChild(tr);
		});
	}).catch(fail);
}

function chosen(key) {
	var out = [];
	sides[key].table.querySelectorAll("input:checked").forEach(function (c) {
		out.push(c.value);
	});
	return out;
}

function transfer(from) {
	var items = chosen(from);
	if (items.length === 0)
		return say("Choose the items to send first.");
	api("transfer", { session: session, from: from, items: items, to: sides[from === "l" ? "r" : "l"].path, policy: $("policy").value }).then(function (o) {
		say(o.queued + " queued" + (o.refused ? ", refused: " + o.refused.join(", ") : ""));
	}).catch(fail);
}

// A side waiting on the user: a password or one-time code, or a host key or certificate to trust.
function showQuestion(key, s) {
	var side = sides[key];
	var r = s.state === "waiting" ? s.request : null;
	var id = r ? r.id : "";
	if (side.question_id === id)
		return;
	side.question_id = id;
	var q = side.question;
	q.textContent = "";
	if (!r)
		return;
	function answer(decision, value) {
		api("answer", { session: session, side: key, request_id: r.id, decision: decision, value: value }).catch(fail);
	}
	if (r.kind === "password" || r.kind === "otp") {
		var input = el("input");
		input.type = r.kind === "password" ? "password" : "text";
		var ok = el("button", "OK");
		ok.addEventListener("click", function () {
			answer("once", input.value);
		});
		var cancel = el("button", "Cancel");
		cancel.addEventListener("click", function () {
			answer("deny");
		});
		q.appendChild(input);
		q.appendChild(ok);
		q.appendChild(cancel);
	} else {
		q.appendChild(el("p", (r.host || "") + " " + (r.algorithm || "") + " " + (r.sha256 || "") + (r.subject ? " " + r.subject : "")));
		[["once", "Trust once"], ["always", "Trust always"], ["deny", "Do not trust"]].forEach(function (d) {
			var b = el("button", d[1]);
			b.addEventListener("click", function () {
				answer(d[0]);
			});
			q.appendChild(b);
		});
	}
}

function showSide(key, s) {
	var side = sides[key];
	side.status.textContent = s.state + (s.display ? " " + s.display : "") + (s.message ? ": " + s.message : "");
	showQuestion(key, s);
	if (s.state === "connected" && side.state !== "connected")
		list(key, s.path);
	if (s.state !== "connected") {
		side.table.textContent = "";
		side.pathText.textContent = "";
	}
	side.state = s.state;
}

// ---- jobs ----

function showJobs() {
	return api("jobs", { session: session, which: "all", max: 100 }).then(function (o) {
		var c = o.counts;
		$("counts").textContent = c.running + " running, " + c.pending + " waiting, " + c.completed + " completed, " + c.failed + " failed";
		var body = $("jobs").tBodies[0];
		body.textContent = "";
		function row(state, j, detail) {
			var tr = el("tr");
			[state, j.name, j.src, j.dst, detail || ""].forEach(function (t) {
				tr.appendChild(el("td", t === undefined ? "" : String(t)));
			});
			body.appendChild(tr);
		}
		o.running.forEach(function (j) {
			row("running", j, j.bytes + " of " + j.total + " bytes");
		});
		o.pending.forEach(function (j) {
			row(j.paused ? "paused" : "waiting", j);
		});
		o.failed.forEach(function (j) {
			row("failed", j, j.error);
		});
		o.completed.forEach(function (j) {
			row(j.skipped ? "skipped" : "completed", j, j.summary);
		});
	});
}

// ---- schedules ----

function days(text) {
	return text.split(/[^0-9]+/).filter(function (d) {
		return d !== "";
	}).map(function (d) {
		return "(" + d + ")";
	}).join("");
}

function timing(s) {
	if (s.scheduleType === "minutely")
		return "every " + (s.minutelyAmount || "1") + " minute(s)";
	return (s.scheduleType || "") + " " + (s.scheduleTime || "") + " " + (s.weekDays || "") + (s.monthDays || "");
}

function showSchedules() {
	return api("schedule_list").then(function (o) {
		var body = $("schedules").tBodies[0];
		body.textContent = "";
		o.schedules.forEach(function (s) {
			var tr = el("tr");
			var next = Number(s.nextRun || -1);
			[s.scheduleName, s.enabled, timing(s), next > 0 ? new Date(next).toLocaleString() : "", (s.running ? "running " : "") + (s.last_result || "")].forEach(function (t) {
				tr.appendChild(el("td", t === undefined ? "" : String(t)));
			});
			var td = el("td");
			var run = el("button", "Run now");
			run.addEventListener("click", function () {
				api("schedule_run", { id: s.id }).then(function (r) {
					say(r.message);
				}).catch(fail);
			});
			var edit = el("button", "Edit");
			edit.addEventListener("click", function () {
				editSchedule(s.id);
			});
			td.appendChild(run);
			td.appendChild(edit);
			tr.appendChild(td);
			body.appendChild(tr);
		});
	});
}

function editSchedule(id) {
	api("schedule_get", { id: id }).then(function (o) {
		var s = o.schedule;
		$("s_id").value = s.id || "";
		$("s_name").value = s.scheduleName || "";
		$("s_enabled").checked = s.enabled !== "false";
		$("s_type").value = s.scheduleType || "minutely";
		$("s_minutes").value = s.minutelyAmount || "1";
		$("s_time").value = s.scheduleTime || "";
		$("s_weekdays").value = (s.weekDays || "").replace(/\)\(/g, ",").replace(/[()]/g, "");
		$("s_monthdays").value = (s.monthDays || "").replace(/\)\(/g, ",").replace(/[()]/g, "");
		$("s_script").value = s.script || "";
	}).catch(fail);
}

function saveSchedule(ev) {
	ev.preventDefault();
	var s = {
		id: $("s_id").value,
		scheduleName: $("s_name").value,
		enabled: $("s_enabled").checked ? "true" : "false",
		scheduleType: $("s_type").value,
		minutelyAmount: $("s_minutes").value,
		scheduleTime: $("s_time").value,
		weekDays: days($("s_weekdays").value),
		monthDays: days($("s_monthdays").value),
		script: $("s_script").value
	};
	api("schedule_save", { schedule: s }).then(function (o) {
		$("s_id").value = o.id;
		say("Schedule saved.");
		return showSchedules();
	}).catch(fail);
}

// ---- keeping up to date ----

function refresh(first) {
	return api("state").then(function (o) {
		session = o.sessions[0].id;
		showSide("l", o.sessions[0].left);
		showSide("r", o.sessions[0].right);
		return Promise.all([showJobs(), first === true ? showSchedules() : null]);
	}).catch(fail);
}

document.addEventListener("DOMContentLoaded", function () {
	buildSide("l");
	buildSide("r");
	$("signin").addEventListener("submit", function (ev) {
		ev.preventDefault();
		signIn($("password").value).catch(function (e) {
			$("signin_message").textContent = e.message;
		});
	});
	$("signout").addEventListener("click", function () {
		api("logout").then(showSignIn, showSignIn);
	});
	$("to_r").addEventListener("click", function () {
		transfer("l");
	});
	$("to_l").addEventListener("click", function () {
		transfer("r");
	});
	$("schedule").addEventListener("submit", saveSchedule);
	$("s_new").addEventListener("click", function () {
		$("schedule").reset();
		$("s_id").value = "";
	});
	var tick = 0;
	setInterval(function () {
		if (token !== "" && !$("main").hidden)
			refresh(++tick % 5 === 0);
	}, 2000);
	// Without an agent password any password signs in, so the page goes straight on.
	api("hello").then(function (o) {
		$("title").textContent = o.app_name;
		if (token !== "")
			return api("state").then(function () {
				$("main").hidden = false;
				return refresh(true);
			});
		if (!o.password_set)
			return signIn("");
		showSignIn();
	}).catch(function (e) {
		$("signin_message").textContent = e.message;
		showSignIn();
	});
});
