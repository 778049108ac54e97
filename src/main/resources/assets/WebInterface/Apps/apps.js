// The portal: the signed-in user's apps (gatewayMyApps, sent with the session's c2f token from
// getC2F), each a link to its address, and his files unless the portal leaves their tile off.
// Not signed in, the sign-in page comes instead, and back here after it.
function command(params) {
	var form = new URLSearchParams(params);
	return fetch("/WebInterface/function/", { method: "POST", body: form }).then(function (r) {
		if (r.status === 401)
			location.href = "/WebInterface/login.html?link=" + encodeURIComponent(location.pathname);
		return r.text();
	});
}

function link(name, url, title) {
	var li = document.createElement("li"), a = document.createElement("a");
	a.textContent = name;
	a.href = url;
	a.title = title || "";
	li.appendChild(a);
	document.getElementById("apps").appendChild(li);
}

command({ command: "getC2F" }).then(function (text) {
	var el = new DOMParser().parseFromString(text, "text/xml").getElementsByTagName("c2f")[0];
	return el ? command({ command: "gatewayMyApps", c2f: el.textContent }) : null;
}).then(function (text) {
	if (!text)
		return;
	var o = JSON.parse(text);
	if (!o.ok) {
		document.getElementById("message").textContent = o.message;
		return;
	}
	if (o.title)
		document.getElementById("title").textContent = document.title = o.title;
	document.getElementById("text").textContent = o.text || "";
	o.apps.forEach(function (app) { link(app.name || app.id, app.url, app.description); });
	if (o.files_tile !== "false")
		link("Files", "/WebInterface/", "");
	if (!o.apps.length)
		document.getElementById("message").textContent = "No apps are given to you.";
}).catch(function (err) {
	document.getElementById("message").textContent = err.message;
});
