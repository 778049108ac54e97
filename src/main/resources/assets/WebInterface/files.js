// The user's files: a folder's listing (getXMLListing), its folders opened by the address's
// fragment, downloads, uploads into the folder, deletes and the sign-out, each command sent with
// the session's c2f token (getC2F). Not signed in, the sign-in page comes instead.
var c2f = "";

function command(params, files) {
	// an upload is a multipart form whose fields come first: the server reads them before the files
	var form = files ? new FormData() : new URLSearchParams();
	form.append("c2f", c2f);
	Object.keys(params).forEach(function (k) { form.append(k, params[k]); });
	for (var x = 0; files && x < files.length; x++)
		form.append("file", files[x], files[x].name);
	return fetch("/WebInterface/function/", { method: "POST", body: form }).then(function (r) {
		if (r.status === 401)
			location.href = "/WebInterface/login.html";
		return r.text();
	});
}

function response(text) {
	var el = new DOMParser().parseFromString(text, "text/xml").getElementsByTagName("response")[0];
	return el ? decodeURIComponent(el.textContent.replace(/\+/g, " ")) : "";
}

function folder() {
	var p = decodeURIComponent(location.hash.substring(1)) || "/";
	return p.charAt(p.length - 1) === "/" ? p : p + "/";
}

function show(text) {
	document.getElementById("message").textContent = text || "";
}

function cell(tr, content) {
	var td = document.createElement("td");
	if (typeof content === "string")
		td.textContent = content;
	else
		td.appendChild(content);
	tr.appendChild(td);
}

function list() {
	var path = folder();
	return command({ command: "getXMLListing", path: path, format: "JSONOBJ" }).then(function (text) {
		var o = JSON.parse(text), body = document.getElementById("listing");
		document.getElementById("path").textContent = o.path;
		show(o.error_msg);
		body.textContent = "";
		if (path !== "/")
			o.listing.unshift({ name: "..", type: "DIR", href_path: encodeURIComponent(path.replace(/[^\/]+\/$/, "")) });
		o.listing.forEach(function (item) {
			var name = decodeURIComponent(item.name.replace(/\+/g, " "));
			var href = decodeURIComponent(item.href_path.replace(/\+/g, " "));
			var tr = document.createElement("tr"), a = document.createElement("a");
			a.textContent = name + (item.type === "DIR" && name !== ".." ? "/" : "");
			if (item.type === "DIR")
				a.href = "#" + encodeURIComponent(href);
			else
				a.href = "/WebInterface/function/?command=download&path=" + encodeURIComponent(href) + "&c2f=" + encodeURIComponent(c2f);
			cell(tr, a);
			cell(tr, item.type === "DIR" ? "" : item.size);
			cell(tr, item.modified ? new Date(Number(item.modified)).toLocaleString() : "");
			var del = document.createElement("button");
			del.textContent = "Delete";
			del.addEventListener("click", function () {
				if (confirm("Delete " + name + "?"))
					command({ command: "delete", names: href }).then(function (t) { list().then(function () { show(response(t)); }); });
			});
			cell(tr, name === ".." ? "" : del);
			body.appendChild(tr);
		});
	}).catch(function (err) { show(err.message); });
}

document.getElementById("upload").addEventListener("submit", function (ev) {
	ev.preventDefault();
	show("Uploading ...");
	command({ command: "upload", upload_path: folder() }, document.getElementById("files").files).then(function (t) {
		document.getElementById("files").value = "";
		list().then(function () { show(response(t)); });
	}).catch(function (err) { show(err.message); });
});

document.getElementById("logout").addEventListener("click", function () {
	command({ command: "logout" }).then(function () { location.href = "/WebInterface/login.html"; });
});

window.addEventListener("hashchange", list);

command({ command: "getC2F" }).then(function (text) {
	var el = new DOMParser().parseFromString(text, "text/xml").getElementsByTagName("c2f")[0];
	c2f = el ? el.textContent : "";
	if (c2f)
		list();
});
