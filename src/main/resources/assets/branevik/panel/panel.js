// The control panel's page: the start code in the address's fragment is exchanged for the session
// token (/api/session), which goes with every other call in the X-CrushMFT-Panel header.
var token = sessionStorage.getItem("panel_token");
var state = null;

function $(id) {
	return document.getElementById(id);
}

function api(command, args) {
	return fetch("/api/" + command, {
		method: "POST",
		headers: { "Content-Type": "application/json", "X-CrushMFT-Panel": token || "" },
		body: JSON.stringify(args || {})
	}).then(function (r) {
		return r.json();
	}).then(function (o) {
		if (o.ok === false)
			throw new Error(o.message || o.code);
		return o;
	});
}

function show(text) {
	$("message").textContent = text || "";
}

function list(id, items, fill) {
	var el = $(id);
	el.textContent = "";
	(items || []).forEach(function (item) {
		el.appendChild(fill(item));
	});
}

function render(s) {
	state = s;
	document.title = s.app + " " + s.version;
	$("title").textContent = s.app + " " + s.version;
	$("folder").textContent = s.folder;
	list("warnings", s.warnings, function (w) {
		var li = document.createElement("li");
		li.textContent = w;
		return li;
	});
	var e = s.engine || {};
	$("engine").textContent = e.state + (e.state === "running" && e.sessions !== undefined ? " (" + e.sessions + " sessions)" : "");
	$("engine_error").textContent = e.error || "";
	$("engine_start").disabled = e.state !== "off";
	$("engine_stop").disabled = e.state === "off";
	list("web_urls", s.server_running ? s.web_urls : [], function (url) {
		var li = document.createElement("li"), a = document.createElement("a");
		a.href = url;
		a.target = "_blank";
		a.textContent = url;
		a.addEventListener("click", function (ev) {
			// the window opens the server's pages in the default browser
			if (!state.browser_mode) {
				ev.preventDefault();
				api("open_url", { url: url }).catch(function (err) { show(err.message); });
			}
		});
		li.appendChild(a);
		return li;
	});
	var admins = s.admins || {};
	$("admins").textContent = (admins.names || []).length ? "Admins: " + admins.names.join(", ") : "No admin user yet.";
	var group = $("group");
	if (group.options.length !== (admins.groups || []).length)
		list("group", admins.groups, function (g) {
			var o = document.createElement("option");
			o.value = o.textContent = g;
			return o;
		});
	list("ports", s.ports, function (p) {
		var tr = document.createElement("tr");
		[p.type, p.port, p.ip, p.state || "", p.message || ""].forEach(function (v) {
			var td = document.createElement("td");
			td.textContent = v;
			tr.appendChild(td);
		});
		return tr;
	});
	if (s.job)
		job(s.job);
}

function job(j) {
	$("job").textContent = j.done ? (j.success ? j.message || "Done." : "Failed: " + j.message) : j.text + " ...";
}

function refresh() {
	return api("state").then(render).catch(function (err) { show(err.message); });
}

// Starts an action, then asks for it until it is done.
function run(command, args) {
	show("");
	return api(command, args).then(function (o) {
		if (!o.job)
			return refresh();
		var poll = function () {
			return api("job", { id: o.job }).then(function (j) {
				job(j);
				if (!j.done)
					return new Promise(function (res) { setTimeout(res, 1000); }).then(poll);
				return refresh();
			});
		};
		return poll();
	}).catch(function (err) { show(err.message); });
}

function start() {
	$("engine_start").addEventListener("click", function () { run("engine_start"); });
	$("engine_stop").addEventListener("click", function () { run("engine_stop"); });
	$("ports_check").addEventListener("click", function () {
		api("ports_check").then(function (o) { state.ports = o.ports; render(state); }).catch(function (err) { show(err.message); });
	});
	$("admin_form").addEventListener("submit", function (ev) {
		ev.preventDefault();
		run("admin_create", { group: $("group").value, username: $("username").value, password: $("password").value }).then(function () {
			$("password").value = "";
		});
	});
	$("quit").addEventListener("click", function () {
		api("quit").then(function () {
			sessionStorage.removeItem("panel_token");
			document.body.textContent = "The control panel has quit. This page can be closed.";
		}).catch(function (err) { show(err.message); });
	});
	// the panel quits a while after its page has gone, unless the page comes back
	window.addEventListener("pagehide", function () {
		navigator.sendBeacon("/api/bye", JSON.stringify({ token: token }));
	});
	refresh();
	setInterval(refresh, 3000);
}

var code = location.hash.substring(1);
if (code) {
	history.replaceState(null, "", "/");
	api("session", { code: code }).then(function (o) {
		token = o.token;
		sessionStorage.setItem("panel_token", token);
	}).catch(function (err) {
		// a reload: the code was used, the token kept
		if (!token)
			show(err.message);
	}).then(start);
} else if (token)
	start();
else
	show("This page is opened by the control panel, with its start address.");
