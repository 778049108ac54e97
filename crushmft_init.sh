#!/bin/sh
### BEGIN INIT INFO
# Provides:          crushmft
# Required-Start:    $network $remote_fs
# Required-Stop:     $network $remote_fs
# Default-Start:     2 3 4 5
# Default-Stop:      0 1 6
# Short-Description: BraneVik server
### END INIT INFO
# The server's start script on Linux, kept in the server's folder beside BraneVik.jar.
#   sh crushmft_init.sh start|stop|restart|status   the server of CRUSH_DIR, in the background
#   sh crushmft_init.sh install|uninstall           as root: a systemd unit (or /etc/init.d script) that starts it at boot
#   sh crushmft_init.sh migrate <old folder> ...    java -jar BraneVik.jar -migrate ... in CRUSH_DIR
# The migration's cutover and DMZ switch rewrite the CRUSH_DIR, JAVA_OPTS and START_ARGS lines.
CRUSH_DIR=""
JAVA_OPTS="-Xmx1024m"
START_ARGS="-d"
# the java that runs the server: 25 or newer
JAVA="java"
SERVICE="crushmft"

[ -n "$CRUSH_DIR" ] || CRUSH_DIR="$(cd "$(dirname "$0")" && pwd)/"
PID_FILE="${CRUSH_DIR}crushmft.pid"

running() {
	[ -f "$PID_FILE" ] && kill -0 "$(cat "$PID_FILE")" 2>/dev/null
}

case "$1" in
run)
	cd "$CRUSH_DIR" || exit 1
	exec "$JAVA" $JAVA_OPTS -jar "${CRUSH_DIR}BraneVik.jar" $START_ARGS
	;;
start)
	if running; then echo "running (pid $(cat "$PID_FILE"))"; exit 0; fi
	cd "$CRUSH_DIR" || exit 1
	# the console's output goes to nohup.out; a JVM that ends at once (a java older than 25) is told with its last lines
	nohup "$JAVA" $JAVA_OPTS -jar "${CRUSH_DIR}BraneVik.jar" $START_ARGS >"${CRUSH_DIR}nohup.out" 2>&1 &
	echo $! > "$PID_FILE"
	n=0
	while running && [ $n -lt 3 ]; do sleep 1; n=$((n + 1)); done
	if ! running; then rm -f "$PID_FILE"; echo "the start failed; the end of ${CRUSH_DIR}nohup.out:"; tail -n 5 "${CRUSH_DIR}nohup.out"; exit 1; fi
	echo "started (pid $(cat "$PID_FILE"))"
	;;
stop)
	running || { rm -f "$PID_FILE"; echo "not running"; exit 0; }
	# the server stops by itself when crushmft_quit appears in its folder
	touch "${CRUSH_DIR}crushmft_quit"
	n=0
	while running && [ $n -lt 60 ]; do sleep 1; n=$((n + 1)); done
	running && kill "$(cat "$PID_FILE")"
	rm -f "$PID_FILE" "${CRUSH_DIR}crushmft_quit"
	echo "stopped"
	;;
restart)
	sh "$0" stop
	sh "$0" start
	;;
status)
	if running; then echo "running (pid $(cat "$PID_FILE"))"; else echo "not running"; exit 3; fi
	;;
install)
	if [ -d /run/systemd/system ]; then
		cat > "/etc/systemd/system/$SERVICE.service" <<EOF
[Unit]
Description=BraneVik server in $CRUSH_DIR
After=network.target

[Service]
WorkingDirectory=$CRUSH_DIR
ExecStart=/bin/sh ${CRUSH_DIR}crushmft_init.sh run
Restart=on-failure

[Install]
WantedBy=multi-user.target
EOF
		systemctl daemon-reload && systemctl enable "$SERVICE" && systemctl start "$SERVICE"
	else
		sed "s|^CRUSH_DIR=.*|CRUSH_DIR=\"$CRUSH_DIR\"|" "$0" > "/etc/init.d/$SERVICE" || exit 1
		chmod 755 "/etc/init.d/$SERVICE"
		if command -v update-rc.d >/dev/null; then update-rc.d "$SERVICE" defaults >/dev/null
		else for l in 2 3 4 5; do mkdir -p "/etc/rc$l.d" && ln -sf "../init.d/$SERVICE" "/etc/rc$l.d/S99$SERVICE"; done; fi
		sh "/etc/init.d/$SERVICE" start
	fi
	;;
uninstall)
	if [ -f "/etc/systemd/system/$SERVICE.service" ]; then
		systemctl disable --now "$SERVICE"; rm -f "/etc/systemd/system/$SERVICE.service"; systemctl daemon-reload
	fi
	if [ -f "/etc/init.d/$SERVICE" ]; then
		sh "/etc/init.d/$SERVICE" stop
		command -v update-rc.d >/dev/null && update-rc.d -f "$SERVICE" remove >/dev/null
		rm -f "/etc/init.d/$SERVICE" /etc/rc[2345].d/S99"$SERVICE"
	fi
	;;
migrate)
	shift
	cd "$CRUSH_DIR" || exit 1
	exec "$JAVA" $JAVA_OPTS -jar "${CRUSH_DIR}BraneVik.jar" -migrate "$@"
	;;
*)
	echo "usage: sh $0 start|stop|restart|status|install|uninstall|migrate <old folder> ..."
	exit 2
	;;
esac
