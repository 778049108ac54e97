// The sign-in page: command=login with the username and password; when the login asks for a
// second factor, its message is shown over a code field, whose value goes with the next try
// under the name the message gives in brackets (otp_token when it gives none).
var codeName = "";

function field(xml, name) {
	var el = xml.getElementsByTagName(name)[0];
	return el ? el.textContent : "";
}

document.getElementById("login").addEventListener("submit", function (ev) {
	ev.preventDefault();
	var form = new URLSearchParams();
	form.append("command", "login");
	form.append("username", document.getElementById("username").value);
	form.append("password", document.getElementById("password").value);
	if (codeName)
		form.append(codeName, document.getElementById("code").value);
	if (codeName && document.getElementById("remember").checked)
		form.append("remember_2fa", "true");
	fetch("/WebInterface/function/", { method: "POST", body: form }).then(function (r) {
		return r.text();
	}).then(function (text) {
		var xml = new DOMParser().parseFromString(text, "text/xml");
		if (field(xml, "response") === "success") {
			// back to the page that sent here (a path of this server), else the start page or the user's files
			var link = new URLSearchParams(location.search).get("link") || "";
			location.href = /^\/(?![\/\\])/.test(link) ? link : field(xml, "start_page") || "/WebInterface/";
			return;
		}
		var message = field(xml, "message") || "Sign in failed.";
		if (/^Second factor/i.test(message) || codeName) {
			var m = /\(([A-Za-z0-9_]+)\)/.exec(message);
			codeName = m ? m[1] : codeName || "otp_token";
			document.getElementById("code_text").textContent = message;
			document.getElementById("code_label").hidden = false;
			document.getElementById("remember_label").hidden = false;
			document.getElementById("code").value = "";
			document.getElementById("code").focus();
			message = "";
		}
		document.getElementById("message").textContent = message;
	}).catch(function (err) {
		document.getElementById("message").textContent = err.message;
	});
});
